/*
 * Checks that saveProgress writes the level values, the best score of game 0 and the language, and
 * that loadProgress brings them back after they are changed in memory. Both calls must return
 * true. Command 25 then clears the save, so loading again gives zeros. The language is set back to
 * English at the end for later tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The progress in the record store "gurusave": saved, loaded back, and cleared by reset. */
public class SaveTest
{
        private static void call(String name) throws Exception
        {
                GameHarness.call(name, new Class<?>[0]);
        }

        @Test
        public void progressSavedIsLoadedBackAndResetClearsIt() throws Exception
        {
                GameHarness.boot();
                // The array is the canvas's own, so writing into it changes the game's state
                // directly.
                int[] values = (int[]) GameHarness.get("levelInfo");
                values[0] = 2;
                values[3] = 4;
                GameHarness.call("setBestScore", new Class<?>[] {int.class, int.class}, 0, 1234);
                GameHarness.set("languageCode", "fr");
                assertEquals(Boolean.TRUE, GameHarness.call("saveProgress", new Class<?>[0]));

                values[0] = 0;
                values[3] = 0;
                GameHarness.call("setBestScore", new Class<?>[] {int.class, int.class}, 0, 0);
                GameHarness.set("languageCode", "en");
                assertEquals(Boolean.TRUE, GameHarness.call("loadProgress", new Class<?>[0]));
                // Read again, so the checks hold whether loading fills the old array or replaces
                // it.
                values = (int[]) GameHarness.get("levelInfo");
                assertEquals(2, values[0]);
                assertEquals(4, values[3]);
                assertEquals(1234, GameHarness.call("getBestScore", new Class<?>[] {int.class}, 0));
                assertEquals("fr", GameHarness.get("languageCode"));

                // Reset progress (menu code 25).
                GameHarness.call("handleCommand", new Class<?>[] {int.class}, 25);
                // The return value is not checked here; only the cleared values are.
                call("loadProgress");
                assertEquals(0, ((int[]) GameHarness.get("levelInfo"))[0]);
                assertEquals(0, GameHarness.call("getBestScore", new Class<?>[] {int.class}, 0));
                // Later tests sharing the canvas expect English texts.
                GameHarness.set("languageCode", "en");
        }
}
