import static org.junit.Assert.*;

import org.junit.Test;

/** The challenge: the five games in a shuffled order; one lost game ends it, all passed win it. */
public class ChallengeTest
{
        private static int[] start(long seed) throws Exception
        {
                GameHarness.boot();
                GameHarness.set("random", new java.util.Random(seed));
                GameHarness.call("handleCommand", new Class<?>[] {int.class}, 34);
                return ((int[]) GameHarness.get("gameOrder")).clone();
        }

        /** Steps, confirming the screen between games, until the next game's screen. */
        private static void stepToGame() throws Exception
        {
                for (int i = 0; i < 60 && (GameHarness.getInt("screenState") < 10 || GameHarness.getInt("screenState") > 15); i++)
                {
                        if (GameHarness.getInt("screenState") == 17)
                        {
                                GameHarness.age(1100);
                                GameHarness.tap(GameHarness.FIRE);
                        }
                        GameHarness.step();
                }
        }

        /** Fire on the result and on the screen between games, after the second that each waits. */
        private static void confirmUntil(int screen) throws Exception
        {
                for (int i = 0; i < 40 && GameHarness.getInt("screenState") != screen; i++)
                {
                        GameHarness.age(1100);
                        GameHarness.tap(GameHarness.FIRE);
                        GameHarness.step();
                }
                GameHarness.assertScreen(screen);
        }

        @Test
        public void aLostGameEndsTheChallengeOnTheFinalScreen() throws Exception
        {
                int[] order = start(1L);
                int[] other = start(2L);
                assertFalse("the order is shuffled", java.util.Arrays.equals(order, other));
                stepToGame();
                GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 18, true);
                GameHarness.steps(2);
                confirmUntil(17);
                assertEquals(Boolean.TRUE, GameHarness.get("challengeFailed"));
                confirmUntil(19);
        }

        @Test
        public void passingAllFiveWinsItOnTheEnlightenScreen() throws Exception
        {
                start(3L);
                // The testers' setting, as the Cheat attribute gives it.
                Config.cheatEnabled = true;
                try
                {
                        for (int game = 0; game < 5; game++)
                        {
                                stepToGame();
                                GameHarness.tap(GameHarness.FIRE);
                                GameHarness.steps(3);
                                // The testers' code that wins the current game: # then 7547, after the
                                // 2 seconds that the previous code's window lasts.
                                Thread.sleep(2100);
                                for (int key : new int[] {35, 55, 53, 52, 55})
                                {
                                        GameHarness.tap(key);
                                }
                                GameHarness.steps(3);
                                GameHarness.assertScreen(18);
                                confirmUntil(game < 4 ? 17 : 20);
                        }
                        int target = GameHarness.getInt("targetMedal");
                        for (int value : (int[]) GameHarness.get("levelInfo"))
                        {
                                assertEquals(target, value);
                        }
                        // The right soft key ends the dialog on the marker, and there leads to the main menu.
                        for (int i = 0; i < 20 && GameHarness.getInt("state") != 45; i++)
                        {
                                GameHarness.age(1100);
                                GameHarness.tap(GameHarness.SOFT_RIGHT);
                                GameHarness.step();
                        }
                        GameHarness.tap(GameHarness.SOFT_RIGHT);
                        assertTrue(GameHarness.stepUntilScreen(7, 10));
                }
                finally
                {
                        Config.cheatEnabled = false;
                }
        }
}
