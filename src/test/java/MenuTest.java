import static org.junit.Assert.*;

import org.junit.Test;

/** From the start to the main menu and the menu's actions, through the key handling and handleCommand. */
public class MenuTest
{
        private static void command(int code) throws Exception
        {
                GameHarness.call("handleCommand", new Class<?>[] {int.class}, code);
        }

        @Test
        public void languageSoundAndAHarmlessKey() throws Exception
        {
                GameHarness.boot();
                GameHarness.assertScreen(7);
                assertEquals("Play", ((String[]) GameHarness.get("messages"))[8]);

                // A key that the menu does not use changes nothing.
                GameHarness.tap(57);
                GameHarness.steps(2);
                GameHarness.assertScreen(7);

                // Language: the texts reload.
                command(17);
                assertEquals("fr", GameHarness.get("playerName"));
                assertEquals("Jouer", ((String[]) GameHarness.get("messages"))[8]);
                command(16);
                assertEquals("Play", ((String[]) GameHarness.get("messages"))[8]);

                // Sound on and off.
                command(6);
                assertEquals(Boolean.TRUE, GameHarness.call("isConfirmed", new Class<?>[0]));
                command(7);
                assertEquals(Boolean.FALSE, GameHarness.call("isConfirmed", new Class<?>[0]));

                // Choosing a game (28 to 33) and starting it from its level list (40) loads its
                // assets and starts it.
                command(28);
                assertEquals(0, GameHarness.getInt("gameMode"));
                command(40);
                assertTrue(GameHarness.stepUntilScreen(10, 20));
        }
}
