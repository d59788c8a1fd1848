import static org.junit.Assert.*;

import org.junit.Test;

/** The tea game (game 4): the tile placed where the flow starts carries it and scores; the flow then spills. */
public class TilesGameTest
{
        @Test
        public void placedTileCarriesTheFlowUntilItSpills() throws Exception
        {
                GameHarness.boot();
                GameHarness.startGame(4);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.steps(3);
                int[] board = (int[]) GameHarness.get("board");
                int placed = 0;
                for (int cell = 0; cell < 30; cell++)
                {
                        placed += board[cell] > 3 ? 1 : 0;
                }
                // Fire places the next tile of the queue under the cursor, where the cell takes one.
                int after = placed;
                for (int move = 0; move < 6 && after == placed; move++)
                {
                        GameHarness.hold(GameHarness.FIRE);
                        GameHarness.steps(2);
                        after = 0;
                        for (int cell = 0; cell < 30; cell++)
                        {
                                after += board[cell] > 3 ? 1 : 0;
                        }
                        GameHarness.hold(GameHarness.RIGHT);
                }
                assertEquals(placed + 1, after);
                // 0 starts the flow at once.
                GameHarness.hold(48);
                for (int i = 0; i < 5000 && GameHarness.getInt("screenState") == 14; i++)
                {
                        GameHarness.tick(30);
                }
                GameHarness.assertScreen(18);
                assertTrue("the flow scored", GameHarness.getInt("score") > 0);
        }

        @Test
        public void theEndlessLevelCountsEachBoardsScoreOnce() throws Exception
        {
                GameHarness.boot();
                ((int[]) GameHarness.get("levelInfo"))[4] = 5;
                GameHarness.startGame(4);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.steps(3);
                int[] board = (int[]) GameHarness.get("board");
                // From the start tile (column 2, row 2) the flow goes down, then a corner turns it
                // right and another up into the end tile beside the start: three cells passed, and
                // no more tiles are needed.
                board[20] = 8;
                board[21] = 9;
                board[35] = 0;
                GameHarness.hold(48);
                for (int i = 0; i < 500 && GameHarness.get("board") == board; i++)
                {
                        GameHarness.tick(300);
                }
                // The completed board (2500 and twice its 30 bonus) leads to a new one, whose flow
                // spills after the start tile (10).
                GameHarness.steps(2);
                GameHarness.hold(48);
                for (int i = 0; i < 500 && GameHarness.getInt("screenState") == 14; i++)
                {
                        GameHarness.tick(300);
                }
                GameHarness.assertScreen(18);
                assertEquals(2560 + 10, GameHarness.getInt("score"));
        }
}
