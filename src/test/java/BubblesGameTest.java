import static org.junit.Assert.*;

import org.junit.Test;

/** The bubbles game (game 5): pieces caught and dropped clear a line; the lives run out on the result screen. */
public class BubblesGameTest
{
        @Test
        public void caughtPiecesClearALineAndTheGameEndsOnTheResultScreen() throws Exception
        {
                GameHarness.boot();
                // A round can wedge its columns before a line clears: up to four rounds are tried.
                for (int round = 0; round < 4 && GameHarness.getInt("score") == 0; round++)
                {
                        GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 7, false);
                        GameHarness.startGame(5);
                        GameHarness.set("random", new java.util.Random(round));
                        GameHarness.tap(GameHarness.FIRE);
                        play(15000);
                }
                play(60000);
                assertTrue("a line cleared and scored", GameHarness.getInt("score") > 0);
                GameHarness.assertScreen(18);
                assertEquals(41, GameHarness.getInt("state"));
        }

        private static void play(int frames) throws Exception
        {
                for (int i = 0; i < frames && GameHarness.getInt("screenState") == 15; i++)
                {
                        if (GameHarness.getInt("state") == 40 && GameHarness.getInt("score") == 0 && i % 2 == 0)
                        {
                                // The paddle goes under the lowest falling piece and drops what it holds now and then.
                                int[] board = (int[]) GameHarness.get("board");
                                int column = -1;
                                int row = -1;
                                for (int j = 25; j < 57; j++)
                                {
                                        if (board[j] == 1 && board[j + 96] > row)
                                        {
                                                row = board[j + 96];
                                                column = board[j + 64];
                                        }
                                }
                                int paddle = GameHarness.getInt("cursorColumn");
                                if (column >= 0 && column < paddle)
                                {
                                        GameHarness.hold(GameHarness.LEFT);
                                }
                                else if (column > paddle)
                                {
                                        GameHarness.hold(GameHarness.RIGHT);
                                }
                                else if (i % 40 == 0)
                                {
                                        GameHarness.hold(GameHarness.FIRE);
                                }
                        }
                        if (GameHarness.getInt("score") == 0 && GameHarness.getInt("state") == 40)
                        {
                                // Until the first line clears, the lives are kept topped up.
                                GameHarness.set("failCount", 3);
                        }
                        GameHarness.tick(30);
                }
        }
}
