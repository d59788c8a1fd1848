/*
 * Checks the two endings of the mop game. play starts game 3 and, while screen 13 shows, ticks 20
 * ms per frame with a short real sleep. When fighting in state 29, it holds RIGHT for the first
 * 200 frames, then taps FIRE on even frames while actions[1] is 4, and otherwise switches lane
 * every seventh frame when both entries of rows match. It returns the final state: 33 for the won
 * fight, 32 for the time limit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The mop game (game 3): striking from the other lane wins the fight; standing still runs out the clock. */
public class MopGameTest
{
        private static int play(boolean fight) throws Exception
        {
                GameHarness.startGame(3);
                GameHarness.tap(GameHarness.FIRE);
                for (int i = 0; i < 5000 && GameHarness.getInt("screenState") == 13; i++)
                {
                        if (fight && GameHarness.getInt("state") == 29)
                        {
                                int[] lanes = (int[]) GameHarness.get("rows");
                                int[] actions = (int[]) GameHarness.get("actions");
                                // i counts frames from the start of the loop, not from reaching
                                // state 29.
                                if (i < 200)
                                {
                                        GameHarness.press(GameHarness.RIGHT);
                                }
                                else if (actions[1] == 4 && i % 2 == 0)
                                {
                                        GameHarness.tap(GameHarness.FIRE);
                                }
                                else if (lanes[0] == lanes[1] && i % 7 == 0)
                                {
                                        // From lane 0 the move is DOWN, from any other lane UP;
                                        // hold also steps one extra frame.
                                        GameHarness.hold(lanes[0] == 0 ? GameHarness.DOWN : GameHarness.UP);
                                }
                        }
                        // A little real time passes each frame besides the 20 ms that tick moves
                        // the clocks.
                        Thread.sleep(3);
                        GameHarness.tick(20);
                }
                GameHarness.assertScreen(18);
                return GameHarness.getInt("state");
        }

        @Test
        public void strikesWinTheFightAndIdlingRunsOutTheClock() throws Exception
        {
                GameHarness.boot();
                assertEquals("the fight won", 33, play(true));
                // After the won fight, board[0] holds 10.
                assertEquals(10, ((int[]) GameHarness.get("board"))[0]);
                GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 7, false);
                assertEquals("the time limit", 32, play(false));
        }
}
