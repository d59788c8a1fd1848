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
                assertEquals("fr", GameHarness.get("languageCode"));
                assertEquals("Jouer", ((String[]) GameHarness.get("messages"))[8]);
                command(16);
                assertEquals("Play", ((String[]) GameHarness.get("messages"))[8]);

                // Sound on and off.
                command(6);
                assertEquals(Boolean.TRUE, GameHarness.call("isSoundOn", new Class<?>[0]));
                command(7);
                assertEquals(Boolean.FALSE, GameHarness.call("isSoundOn", new Class<?>[0]));

                // Vibration on and off: the options menu reads the choice back through isVibrationOn.
                command(14);
                assertTrue(GameHarness.canvas.isVibrationOn());
                command(13);
                assertFalse(GameHarness.canvas.isVibrationOn());

                // Choosing a game (28 to 33) and starting it from its level list (40) loads its
                // assets and starts it.
                command(28);
                assertEquals(0, GameHarness.getInt("gameMode"));
                command(40);
                assertTrue(GameHarness.stepUntilScreen(10, 20));
        }

        @Test
        public void onePressOfEightMovesTheOptionsCursorOneRowAndAQuickTapOfDownMovesItToo() throws Exception
        {
                GameHarness.boot();
                // A frame after each key, as the menu takes one key event a frame.
                GameHarness.step();
                GameHarness.hold(GameHarness.RIGHT);
                GameHarness.step();
                GameHarness.hold(GameHarness.FIRE);
                GameHarness.steps(2);
                MenuScreen options = ((GameScreen) GameHarness.get("screenManager")).getCurrentPane();
                // Options: its first row is the sound choice (6 or 7).
                assertEquals(7, options.getActionCodeAt(0) | 1);
                int row = options.getCursor();
                // Held for one frame, as a player presses it; the menu repeats a held 8 every 250 ms.
                Thread.sleep(300);
                GameHarness.hold(56);
                for (int i = 0; i < 3; i++)
                {
                        Thread.sleep(300);
                        GameHarness.step();
                }
                assertEquals(row + 1, options.getCursor());

                // A quick tap of Down, released before the next frame, still moves the cursor.
                Thread.sleep(300);
                GameHarness.tap(GameHarness.DOWN);
                GameHarness.step();
                assertEquals(row + 2, options.getCursor());
        }

        @Test
        public void moreGamesWithALinkButNoAppStateLeavesTheMenuAsItIs() throws Exception
        {
                GameHarness.boot();
                final org.microemu.MicroEmulator phone = org.microemu.MIDletBridge.getMicroEmulator();
                final java.util.Map<String, String> jad = new java.util.HashMap<String, String>();
                jad.put("GMG-Modes", "On");
                jad.put("GMG-Type", "WAP");
                jad.put("GMG-Location", "Menu");
                jad.put("GMG-URLT", "http://localhost:8080/moregames");
                // The descriptor's attributes, with no GMG-AppState among them.
                org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                        phone.getClass().getClassLoader(), new Class<?>[] {org.microemu.MicroEmulator.class},
                        new java.lang.reflect.InvocationHandler()
                        {
                                public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable
                                {
                                        if (method.getName().equals("getAppProperty"))
                                        {
                                                return jad.get(args[0]);
                                        }
                                        return method.invoke(phone, args);
                                }
                        }));
                try
                {
                        GameHarness.boot();
                        GameHarness.step();
                        // More games follows Play in the main menu; Select opens it, and Select again
                        // takes its link.
                        GameHarness.hold(GameHarness.RIGHT);
                        GameHarness.step();
                        GameHarness.hold(GameHarness.FIRE);
                        GameHarness.step();
                        GameScreen menu = (GameScreen) GameHarness.get("screenManager");
                        assertEquals(41, menu.getCurrentPane().getActionCodeAt(0));
                        GameHarness.hold(GameHarness.FIRE);
                        GameHarness.steps(2);
                        GameHarness.assertScreen(7);
                        assertEquals(41, menu.getCurrentPane().getActionCodeAt(0));
                }
                finally
                {
                        org.microemu.MIDletBridge.setMicroEmulator(phone);
                }
        }

        @Test
        public void okOnTheLinksClosingTextReachesTheMenuWithItsFlagAndTheRightSoftKeyClearsIt() throws Exception
        {
                GameHarness.boot();
                GameScreen menu = (GameScreen) GameHarness.get("screenManager");
                // The flag that the first Select on a More games prompt sets.
                menu.closingShown = true;
                GameHarness.tap(GameHarness.FIRE);
                assertTrue(menu.closingShown);
                GameHarness.tap(GameHarness.SOFT_RIGHT);
                assertFalse(menu.closingShown);
        }
}
