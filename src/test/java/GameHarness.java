/*
 * Test helper: starts the MIDlet in MicroEmulator's headless emulator once, stops the canvas's own
 * loop, and lets a test step the canvas (updateState) and press keys itself, reading and setting
 * the canvas's fields by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class GameHarness
{
        static ResourceLoader canvas;

        // MicroEmulator's codes for the key table entries (design: /keys.bin).
        static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

        static synchronized ResourceLoader start() throws Exception
        {
                if (canvas == null)
                {
                        System.setProperty("java.awt.headless", "true");
                        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MIDletBase"});
                        for (int i = 0; i < 100 && canvas == null; i++)
                        {
                                Thread.sleep(50);
                                canvas = (ResourceLoader) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                        }
                        // The test steps the game itself.
                        set("running", false);
                        Thread.sleep(300);
                }
                return canvas;
        }

        /** From the first splash to the main menu (7): English, sound off. */
        private static boolean booted = false;

        static void boot() throws Exception
        {
                start();
                if (booted)
                {
                        // Later tests in the same emulator start from the main menu, every game at
                        // its first level.
                        java.util.Arrays.fill((int[]) get("levelInfo"), 0);
                        set("quitPromptShown", false);
                        // The menus open at their root, not at the game last played.
                        set("nextStage", -1);
                        call("setState", new Class<?>[] {int.class, boolean.class}, 6, false);
                        assertTrue(stepUntilScreen(7, 10));
                        return;
                }
                booted = true;
                for (int screen = 0; screen < 3; screen++)
                {
                        age(3000);
                        step();
                }
                step();
                assertScreen(4);
                step();
                hold(FIRE);
                assertTrue(stepUntilScreen(5, 20));
                age(1000);
                tap(SOFT_RIGHT);
                assertTrue(stepUntilScreen(7, 10));
        }

        static void assertScreen(int screen) throws Exception
        {
                org.junit.Assert.assertEquals(screen, getInt("screenState"));
        }

        static void assertTrue(boolean condition)
        {
                org.junit.Assert.assertTrue(condition);
        }

        /** Chooses a game (0 to 5) and steps until its screen (10 + game) shows its instructions. */
        static void startGame(int game) throws Exception
        {
                // The games draw from one random source: a fixed seed makes each round repeatable.
                set("random", new java.util.Random(3L));
                set("gameMode", game);
                call("setState", new Class<?>[] {int.class, boolean.class}, 8, false);
                assertTrue(stepUntilScreen(10 + game, 20));
                step();
        }

        static void ageTimer(int index, long millis) throws Exception
        {
                long[] timers = (long[]) get("timestamps");
                timers[index] -= millis;
        }

        static Field field(String name) throws Exception
        {
                Field f = ResourceLoader.class.getDeclaredField(name);
                f.setAccessible(true);
                return f;
        }

        static Object get(String name) throws Exception
        {
                return field(name).get(canvas);
        }

        static int getInt(String name) throws Exception
        {
                return field(name).getInt(canvas);
        }

        static void set(String name, Object value) throws Exception
        {
                field(name).set(canvas, value);
        }

        static Object call(String name, Class<?>[] types, Object... args) throws Exception
        {
                Method m = ResourceLoader.class.getDeclaredMethod(name, types);
                m.setAccessible(true);
                try
                {
                        return m.invoke(canvas, args);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                        throw (Exception) e.getCause();
                }
        }

        private static javax.microedition.lcdui.Image frame;

        /** One frame of the game, as the loop runs it: an update, then a paint into an image. */
        static void step() throws Exception
        {
                call("updateState", new Class<?>[0]);
                if (frame == null)
                {
                        frame = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
                }
                call("paint", new Class<?>[] {javax.microedition.lcdui.Graphics.class}, frame.getGraphics());
        }

        static void steps(int count) throws Exception
        {
                for (int i = 0; i < count; i++)
                {
                        step();
                }
        }

        static void press(int keyCode) throws Exception
        {
                call("keyPressed", new Class<?>[] {int.class}, keyCode);
        }

        static void release(int keyCode) throws Exception
        {
                call("keyReleased", new Class<?>[] {int.class}, keyCode);
        }

        static void tap(int keyCode) throws Exception
        {
                press(keyCode);
                release(keyCode);
        }

        /** Presses a key for one frame, as a player does, so that the game sees it held. */
        static void hold(int keyCode) throws Exception
        {
                press(keyCode);
                step();
                release(keyCode);
        }

        /**
         * One frame that stands for millis of play: after the frame, the screen's clock and every
         * game timer are moved back by millis, as if that time had passed.
         */
        static void tick(long millis) throws Exception
        {
                step();
                age(millis);
                long[] timers = (long[]) get("timestamps");
                for (int j = 0; timers != null && j < timers.length; j++)
                {
                        timers[j] -= millis;
                }
        }

        /** Moves the clock of the current screen back, as if it had been shown that long. */
        static void age(long millis) throws Exception
        {
                set("stateStartTime", getLong("stateStartTime") - millis);
        }

        static long getLong(String name) throws Exception
        {
                return field(name).getLong(canvas);
        }

        /** Steps until the screen state is the one wanted, at most count frames. */
        static boolean stepUntilScreen(int screen, int count) throws Exception
        {
                for (int i = 0; i < count && getInt("screenState") != screen; i++)
                {
                        step();
                }
                return getInt("screenState") == screen;
        }
}
