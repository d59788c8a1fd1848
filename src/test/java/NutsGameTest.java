/*
 * Plays the nuts game with and without answers. While screen 12 shows, each frame reads the state.
 * State 16 decodes challenge into two operands and an operator and types the result. State 19
 * types the cell shown in challenge when that board entry is 1. State 22 types the board digit
 * whose scrolling item is near the quarter-width point. play returns the final state: 26 for a
 * win, 25 for a loss.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The nuts game (game 2): its three stages answered right end in a win, no answers in a loss. */
public class NutsGameTest
{
        private static int digit(int value)
        {
                // MIDP digit key codes run from 48 for 0 to 57 for 9.
                return 48 + value;
        }

        /** Plays with the clock moved on each frame, answering each stage when answer is set. */
        private static int play(boolean answer) throws Exception
        {
                GameHarness.startGame(2);
                GameHarness.tap(GameHarness.FIRE);
                for (int i = 0; i < 6000 && GameHarness.getInt("screenState") == 12; i++)
                {
                        int state = GameHarness.getInt("state");
                        // roundDone stops the answer being typed again in the same round.
                        if (answer && state == 16 && !((Boolean) GameHarness.get("roundDone")))
                        {
                                int challenge = GameHarness.getInt("challenge");
                                // Bits 9 to 14 give left, bits 3 to 8 right, bits 0 to 2 the
                                // operator. For example, 3601 is 7<<9 | 2<<3 | 1, so it means 7 -
                                // 2 and key 53 (5) is tapped.
                                int left = (challenge & 0x7e00) >> 9, right = (challenge & 0x1f8) >> 3, op = challenge & 7;
                                int result = op == 0 ? left + right : op == 1 ? left - right : op == 2 ? left * right : left / right;
                                GameHarness.tap(digit(result));
                        }
                        // Checked every fifth frame; cell 4 with board[4] == 1 taps the key for 5.
                        if (answer && state == 19 && i % 5 == 0)
                        {
                                int cell = GameHarness.getInt("challenge");
                                if (cell >= 0 && ((int[]) GameHarness.get("board"))[cell] == 1)
                                {
                                        GameHarness.tap(digit(cell + 1));
                                }
                        }
                        if (answer && state == 22)
                        {
                                int index = GameHarness.getInt("sequenceIndex");
                                int[] board = (int[]) GameHarness.get("board");
                                int width = ((javax.microedition.lcdui.Image[]) GameHarness.get("images"))[8].getWidth();
                                int half = width >> 1;
                                // Item x is baseSpin shifted down by 8, plus index items of width
                                // and a half, plus a half width. With width 32 and baseSpin 0,
                                // index 2 sits at 0 + 96 + 16 = 112.
                                int itemX = (GameHarness.getInt("baseSpin") >> 8) + index * (width + half) + half;
                                int centre = GameHarness.canvas.getWidth() >> 2;
                                // The digit is tapped only while the item is within a quarter
                                // width of the centre; on a 240-wide canvas the centre is 60, so
                                // 112 is too far.
                                if (index < board.length && board[index] >= 0 && board[index] <= 9 && Math.abs(itemX - centre) < (half >> 1))
                                {
                                        GameHarness.tap(digit(board[index]));
                                }
                        }
                        // The two stages timed against real input get 20 ms of real time per
                        // frame; the others get 2 ms.
                        Thread.sleep(state == 19 || state == 22 ? 20 : 2);
                        GameHarness.tick(20);
                }
                GameHarness.assertScreen(18);
                return GameHarness.getInt("state");
        }

        @Test
        public void rightAnswersWinAndNoAnswersLose() throws Exception
        {
                GameHarness.boot();
                assertEquals("the win ending", 26, play(true));
                assertTrue(GameHarness.getInt("score") > 0);
                GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 7, false);
                assertEquals("the loss ending", 25, play(false));
        }
}
