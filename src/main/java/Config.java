/*
 * Switches that the canvas reads: the testers' cheat setting, read once from the Cheat attribute at
 * start, and the two debug overlays that paint draws while they are on.
 */
public final class Config
{
        // When set, the balance stays centred instead of drifting.
        public static boolean cheatEnabled = false;
        public static boolean initialCheatEnabled = false;
        public static boolean debugMode = false;
        public static boolean showStats = false;
}
