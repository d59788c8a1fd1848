/*
 * Checks the pause menu. The right soft key during the elephant game opens screen 21, and command
 * 2 resumes with timer 0 moved later by about the paused time. hideNotify then showNotify opens
 * the same menu, and resuming adds the hidden time plus 2 s. Command 23 from the pause menu goes
 * to screen 6, which steps on to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu: opened by the right soft key and by a hide; resume keeps the game's clock, quit returns to the menu. */
public class PauseTest
{
        private static void pause() throws Exception
        {
                // setState with 21 puts the canvas straight into the pause menu, with true as its
                // second argument.
                GameHarness.call("setState", new Class<?>[] {int.class, boolean.class}, 21, true);
        }

        @Test
        public void rightSoftKeyPausesAndResumeMovesTheTimersPastThePause() throws Exception
        {
                GameHarness.boot();
                GameHarness.startGame(1);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.steps(3);
                GameHarness.tap(GameHarness.SOFT_RIGHT);
                GameHarness.assertScreen(21);
                // Timer 0's value when paused, to measure how far resuming moves it.
                long before = ((long[]) GameHarness.get("timestamps"))[0];
                Thread.sleep(300);
                GameHarness.call("handleCommand", new Class<?>[] {int.class}, 2);
                GameHarness.assertScreen(11);
                long moved = ((long[]) GameHarness.get("timestamps"))[0] - before;
                // The 300 ms real sleep must show as a later timestamp, between 300 and 2000 ms.
                assertTrue("the timer moved by the pause, " + moved + " ms", moved >= 300 && moved < 2000);
        }

        @Test
        public void hidingTheGameOpensThePauseMenuCountingTheHiddenTime() throws Exception
        {
                GameHarness.boot();
                GameHarness.startGame(0);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.steps(3);
                long before = ((long[]) GameHarness.get("timestamps"))[0];
                GameHarness.call("hideNotify", new Class<?>[0]);
                Thread.sleep(200);
                GameHarness.call("showNotify", new Class<?>[0]);
                GameHarness.assertScreen(21);
                GameHarness.call("handleCommand", new Class<?>[] {int.class}, 2);
                GameHarness.assertScreen(10);
                long moved = ((long[]) GameHarness.get("timestamps"))[0] - before;
                // The 200 ms hidden plus the 2 s give at least 2200 ms; 4000 is the upper bound.
                assertTrue("the timer moved by the hidden time and 2 s, " + moved + " ms", moved >= 2200 && moved < 4000);
        }

        @Test
        public void quitFromThePauseMenuReturnsToTheMainMenu() throws Exception
        {
                GameHarness.boot();
                GameHarness.startGame(2);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.steps(3);
                pause();
                GameHarness.call("handleCommand", new Class<?>[] {int.class}, 23);
                GameHarness.assertScreen(6);
                // Screen 6 leads to the main menu within 10 frames, the same path boot takes for
                // later tests.
                assertTrue(GameHarness.stepUntilScreen(7, 10));
        }
}
