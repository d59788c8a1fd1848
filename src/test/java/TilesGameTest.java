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
}
