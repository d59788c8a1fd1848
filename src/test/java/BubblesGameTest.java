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

        /** Starts a round and steps past its instructions and the 3 s before play (state 40). */
        private static int[] startPlay() throws Exception
        {
                GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 7, false);
                GameHarness.startGame(5);
                GameHarness.tap(GameHarness.FIRE);
                for (int i = 0; i < 20 && GameHarness.getInt("state") != 40; i++)
                {
                        GameHarness.tick(1000);
                }
                assertEquals(40, GameHarness.getInt("state"));
                return (int[]) GameHarness.get("board");
        }

        /** Puts a falling piece (state 5) of the colour into the slot at the column and row. */
        private static void falling(int[] board, int slot, int colour, int column, int row)
        {
                board[slot] = 5;
                board[slot + 32] = colour;
                board[slot + 64] = column;
                board[slot + 96] = row;
        }

        @Test
        public void piecesLandingInOneTickLandOnlyWhereTheyRestAndAnEarlierMatchStartsTheFlashing() throws Exception
        {
                GameHarness.boot();
                int[] board = startPlay();
                java.util.Arrays.fill(board, 0);
                // Column 0 holds two pieces of colour 1 on rows 3 and 4.
                board[15] = 1;
                board[20] = 1;
                // The first slot lands on them and makes three; the second lands on the bottom row
                // with no match; the third, in column 2 on row 0, still has room to fall.
                falling(board, 25, 1, 0, 2);
                falling(board, 26, 2, 4, 4);
                falling(board, 27, 3, 2, 0);
                GameHarness.ageTimer(3, 1000);
                GameHarness.step();
                assertEquals("the third piece still falls", 5, board[27]);
                assertEquals(1, board[27 + 96]);
                assertEquals("nothing lands in its column", 0, board[2]);
                assertEquals(8, board[10] & 8);
                assertTrue("the match flashes", (Boolean) GameHarness.get("actionDone"));
        }

        @Test
        public void aDrawAtTheTopOfTheRandomRangeStillGivesAPieceAColour() throws Exception
        {
                GameHarness.boot();
                int[] board = startPlay();
                // Every draw is 65535 in its low 16 bits.
                GameHarness.set("random", new java.util.Random()
                {
                        @Override
                        public int nextInt()
                        {
                                return -1;
                        }
                });
                GameHarness.tick(10000);
                assertEquals(1, board[25]);
                assertEquals(5, board[25 + 32] & 7);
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
