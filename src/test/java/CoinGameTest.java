/*
 * Plays one round of the coin game against the shared canvas. throwCoin ages the clocks until
 * state 3, steps until baseSpin equals the aim and presses fire, waits for state 6, steps until
 * baseSpin equals the power and releases, then waits for state 8. The test first checks that a
 * throw with zero power scores nothing. It then sweeps aims and powers until a throw scores, ages
 * the round timer past its end, and expects the result screen and the updated best score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The coin game (game 0) played from the game list to the result screen. */
public class CoinGameTest
{
        /** Fixes the aim at the given value with fire, holds fire until the power reaches power, and lets the coin fly. */
        private static void throwCoin(int aim, int power) throws Exception
        {
                // Each frame ages timer 1 and the screen clock by 100 ms, so timed waits pass
                // without real time; after 400 frames the loop gives up.
                for (int i = 0; i < 400 && GameHarness.getInt("state") != 3; i++)
                {
                        GameHarness.step();
                        GameHarness.ageTimer(1, 100);
                        GameHarness.age(100);
                }
                // baseSpin is read once a frame, so the match needs it to land exactly on the
                // value; after 200 frames fire is pressed anyway.
                for (int i = 0; i < 200 && GameHarness.getInt("baseSpin") != aim; i++)
                {
                        GameHarness.step();
                }
                GameHarness.press(GameHarness.FIRE);
                for (int i = 0; i < 50 && GameHarness.getInt("state") != 6; i++)
                {
                        GameHarness.step();
                }
                for (int i = 0; i < 200 && GameHarness.getInt("baseSpin") != power; i++)
                {
                        GameHarness.step();
                }
                GameHarness.release(GameHarness.FIRE);
                for (int i = 0; i < 400 && GameHarness.getInt("state") != 8; i++)
                {
                        GameHarness.step();
                }
        }

        @Test
        public void throwsScoreAndTheRoundEndsOnTheResultScreenWithTheBestScore() throws Exception
        {
                GameHarness.boot();
                // Best score of game 0 before the round, for the final maximum check.
                int bestBefore = (Integer) GameHarness.call("getBestScore", new Class<?>[] {int.class}, 0);
                GameHarness.startGame(0);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.steps(3);
                // Moves timer 0 three seconds into the past.
                GameHarness.ageTimer(0, 3000);

                throwCoin(-30, 0);

                assertEquals("a throw with no power misses", 0, GameHarness.getInt("score"));
                // The target stands where chance puts it: throws sweep the aim until one lands.
                for (int power = 1024; power <= 3072 * 4 && GameHarness.getInt("score") == 0; power += 512)
                {
                        // Eleven aims per power: -30, -24, up to 30.
                        for (int aim = -30; aim <= 30 && GameHarness.getInt("score") == 0; aim += 6)
                        {
                                // A negative amount moves timer 0 three seconds later, giving time
                                // back so the sweep does not end the round.
                                GameHarness.ageTimer(0, -3000);
                                // The power sent cycles in steps of 512 through 1024 to 3072: loop
                                // power 1024 gives 2048, 2048 gives 3072, 2560 gives 1024, 3072
                                // gives 1536.
                                throwCoin(aim, 1024 + power % 2560);
                        }
                }
                int score = GameHarness.getInt("score");
                assertTrue("one of the throws hits the target", score > 0);

                // The 45 seconds run out.
                GameHarness.ageTimer(0, 100000);
                // Screen 10 is the coin game; frames are stepped with the screen clock aged until
                // it leaves, at most 100.
                for (int i = 0; i < 100 && GameHarness.getInt("screenState") == 10; i++)
                {
                        GameHarness.step();
                        GameHarness.age(100);
                }
                GameHarness.assertScreen(18);
                GameHarness.steps(2);
                // The stored best is the larger of the old best and this round's score, read after
                // two frames on the result screen.
                assertEquals(Math.max(bestBefore, score), GameHarness.call("getBestScore", new Class<?>[] {int.class}, 0));
        }
}
