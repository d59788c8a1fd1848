/*
 * Checks that the # codes do nothing while Config.cheatEnabled is false, and that with it set they
 * open the value list (screen -1) and switch on the showFps and showHeap overlays. Keys go
 * straight into the canvas's key handlers through GameHarness. The finally block puts the static
 * switches and overlay flags back, since every test in the JVM shares the one canvas that
 * GameHarness starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The testers' codes, typed after #, work only with the Cheat setting on. */
public class CheatTest
{
        /**
         * Presses and releases each key code in turn with no frame stepped in between, so anything
         * a code does happens inside keyPressed or keyReleased.
         */
        private static void type(int... keys) throws Exception
        {
                for (int key : keys)
                {
                        GameHarness.tap(key);
                }
        }

        @Test
        public void debugScreenAndOverlaysOnlyWithTheCheatSetting() throws Exception
        {
                GameHarness.boot();
                Config.cheatEnabled = false;
                // Key 35 is # and 48 to 57 are the digits, so this types # 3 0 0; with the setting
                // off the main menu (7) stays.
                type(35, 51, 48, 48);
                GameHarness.assertScreen(7);

                Config.cheatEnabled = true;
                Config.showStats = true;
                try
                {
                        // More than two seconds of real time pass before each code is typed.
                        Thread.sleep(2100);
                        type(35, 51, 48, 48);
                        // No frame is stepped after typing, so the key handlers themselves switch
                        // to screen -1.
                        GameHarness.assertScreen(-1);
                        GameHarness.step();
                        assertNotNull("the per-game values are listed", GameHarness.get("statusText"));
                        // Digit 4 steps the fourth game's value; the left soft key stores them.
                        type(52);
                        assertEquals(1, ((int[]) GameHarness.get("levelInfo"))[3]);
                        GameHarness.tap(GameHarness.SOFT_LEFT);
                        GameHarness.assertScreen(7);

                        Thread.sleep(2100);
                        // The same pattern with 2 as the first digit sets showFps, and with 5 sets
                        // showHeap.
                        type(35, 50, 48, 48);
                        assertEquals(Boolean.TRUE, GameHarness.get("showFps"));
                        Thread.sleep(2100);
                        type(35, 53, 48, 48);
                        assertEquals(Boolean.TRUE, GameHarness.get("showHeap"));
                }
                finally
                {
                        // Restores the shared state even when an assertion fails, so later tests
                        // start with the cheats off.
                        Config.cheatEnabled = false;
                        Config.showStats = false;
                        GameHarness.set("showFps", false);
                        GameHarness.set("showHeap", false);
                }
        }
}
