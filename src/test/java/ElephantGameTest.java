/*
 * Checks the two endings of the elephant game. play starts game 1 and runs frames through
 * tick(25), each standing for 25 ms on the screen clock and all timers, while screen 11 shows. In
 * state 11 it tracks the lowest and highest balance and, when balancing, steers every fourth
 * frame. It returns the final state: 13 for the time-out, 12 for the fall. The second run is
 * expected to score less than the first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The elephant game (game 1): kept in balance it runs to the time-out, left alone the rider falls. */
public class ElephantGameTest
{
        /** Plays with the clock moved on each frame; with balancing the keys push the needle back to the middle. */
        private static int play(boolean balancing) throws Exception
        {
                GameHarness.startGame(1);
                GameHarness.tap(GameHarness.FIRE);
                // Start outside the 0 to 100 range so the first reading sets both bounds.
                int lowest = 100;
                int highest = 0;
                // 3000 frames at 25 ms cap the run at 75 s of game time.
                for (int i = 0; i < 3000 && GameHarness.getInt("screenState") == 11; i++)
                {
                        if (GameHarness.getInt("state") == 11)
                        {
                                int balance = GameHarness.getInt("balance");
                                lowest = Math.min(lowest, balance);
                                highest = Math.max(highest, balance);
                                // LEFT is released first, then pressed again only above 55; below
                                // 45 RIGHT is pressed. For example, balance 60 presses LEFT, 40
                                // presses RIGHT, and 50 leaves no key pressed.
                                if (balancing && i % 4 == 0)
                                {
                                        GameHarness.release(GameHarness.LEFT);
                                        if (balance > 55)
                                        {
                                                GameHarness.press(GameHarness.LEFT);
                                        }
                                        else if (balance < 45)
                                        {
                                                GameHarness.press(GameHarness.RIGHT);
                                        }
                                }
                        }
                        GameHarness.tick(25);
                }
                assertTrue("the balance stays within 0 to 100", lowest >= 0 && highest <= 100);
                GameHarness.assertScreen(18);
                return GameHarness.getInt("state");
        }

        @Test
        public void balancedRunEndsByTimeOutAndAFallEndsEarlier() throws Exception
        {
                GameHarness.boot();
                assertEquals("the time-out ending", 13, play(true));
                int timeOutScore = GameHarness.getInt("score");
                // State 7 is the main menu, which startGame needs before choosing the game again.
                GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 7, false);
                assertEquals("the fall ending", 12, play(false));
                assertTrue(GameHarness.getInt("score") < timeOutScore);
        }
}
