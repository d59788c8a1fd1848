/*
 * Sets up the game's full-screen canvas and loads its data from the application's resource files.
 * The constructor makes the canvas the current display and records the cheat setting. initialize()
 * then reads the key table and splash image, applies any forced screen size, and resets the game
 * state. Readers handle three resource formats: count-prefixed byte lists, UTF-16 text split on
 * carriage returns, and animation descriptors parsed frame by frame. Per-slot values live in
 * levelInfo with a saved copy in starCounts; accessors translate external slot numbers to array
 * indices through one fixed permutation, and setState keeps the previous screen state and entry
 * timestamps.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader extends Canvas implements Runnable
{

		private static final int[] baseOffsets            = {4096, 4096, 4096};
		private static final int[] fixedLimits            = {20480, 20480, 20480};
		private static final int[] levelSpeeds            = {22528, 16384, 16384};
		private static final int[] bankOffsets            = {14336, 6400, 12800};
		private static final int[] gridOffsets            = {16384, 16384, 16384};
		private static final int[] levelSizes             = {24, 20, 16};
		private static final int[] loadPlifeAssets        = {70, 61, 53};
		/**
		 * Indexed by levelInfo[0] in the tier-0 checks; adjustSetting keeps that value within
		 * 0..5, so all six entries can be reached, and the last one makes the threshold 0.
		 */
		private static int[] delayMillis                  = {500, 1000, 2000, 3500, 5000, 0};
		private static final int[] releaseAssets          = {1, 2, 2, 3, 3, 3};
		private static final int[] stageIndexB            = {1, 1, 2, 2, 2, 2};
		private static final int[] bonusWeights           = {5, 7, 10, 12, 15, 10, 5};
		private static final int[] bonusTotals            = {6, 8, 8, 10, 12, 9, 3};
		private static int[] frameTable                   = {384, 512, 768, 896, 1124, 1152};
		private static final int[] delayTable             = {60, 48, 38, 24, 18, 12};
		private static int[] delays                       = {10, 10, 10, 12, 15, 15, 5};
		private static int[] bonusOffsets                 = {4, 8, 12, 16, 20, 0};
		private static final int[] pairTable              = {0,0,6,1,0,7,1,1,8,2,1,5,3,1,9,3,0,4};
		private static final int[] pointTable             = {5000,4500,4000,3500,3225,3000,3000,2750,2500,2225};
		private static final int[] levelThresholds        = {15, 20, 25, 30, 35, 1};
		private static final int[] pauseDurations         = {180, 140, 120, 120, 120, 120, 10};
		/**
		 * Holds 65 entries that rise steadily from 0 to 256.
		 */
		public static final short[] sineTable             = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256};
		public static final short[] cosineTable           = {256, 255, 254, 253, 252, 252, 251, 250, 249, 248, 248, 247, 246, 245, 245, 244, 243, 242, 241, 241, 240, 239, 238, 237, 237, 236, 235, 234, 234, 233, 232, 231, 231, 230, 229, 228, 227, 227, 226, 225, 224, 224, 223, 222, 221, 221, 220, 219, 218, 218, 217, 216, 215, 215, 214, 213, 212, 212, 211, 210, 209, 209, 208, 207, 207, 206, 205, 204, 204, 203, 202, 201, 201, 200, 199, 199, 198, 197, 197, 196, 195, 194, 194, 193, 192, 192, 191, 190, 190, 189, 188, 188, 187, 186, 186, 185, 184, 184, 183, 182, 182, 181, 181, 180, 179, 179, 178, 177, 177, 176, 176, 175, 174, 174, 173, 172, 172, 171, 171, 170, 170, 169, 168, 168, 167, 167, 166, 166, 165, 164, 164, 163, 163, 162, 162, 161, 161, 160, 160, 159, 159, 158, 158, 157, 157, 156, 156, 155, 155, 154, 154, 153, 153, 152, 152, 151, 151, 150, 150, 150, 149, 149, 148, 148, 147, 147, 147, 146, 146, 145, 145, 145, 144, 144, 143, 143, 143, 142, 142, 142, 141, 141, 140, 140, 140, 139, 139, 139, 138, 138, 138, 138, 137, 137, 137, 136, 136, 136, 136, 135, 135, 135, 134, 134, 134, 134, 133, 133, 133, 133, 133, 132, 132, 132, 132, 132, 131, 131, 131, 131, 131, 130, 130, 130, 130, 130, 130, 130, 129, 129, 129, 129, 129, 129, 129, 129, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128};
		private static final int[] layoutOffsets          = {14,20,44,14,126,128};

		private static final int[] loMap2                  = {0,0, 1,0, 1,1, 2,1, 3,0, 3,1, 2,2, 3,2, 4,2, 3,3, 2,5, 4,3, 2,6, 5,3, 7,2, 3,6, 6,6, 6,5, 9,8, 8,6, 3,1, 7,4, 5,2, 9,5, 8,4, 8,3, 5,0, 9,3, 9,3, 7,0, 9,1, 9,0, 0,4, 1,1, 1,2, 1,2, 3,1, 1,3, 2,2, 1,4, 1,5, 5,1, 3,2, 2,3, 1,7, 2,4, 1,8, 9,1, 8,8, 3,3, 8,4, 4,2, 9,3, 6,2, 8,2, 4,1, 8,2, 5,1, 6,1, 6,1, 7,1, 7,1, 8,1, 9,1};
		private static final int[] tunCoords = new int[]{40,40,40,38,41,51,23,34,39,39,40,43,43,53,18,43};
		private static final int[] fLoAY =             new int[]{6,5,6,4,3,12,-11,-5,22,21,21,20,21,17,-4,1};

		private static final int[] emptyScores       = new int[] {0, 0, 0, 0, 0};
		private static final int[] orderTable    = new int[] {4, 2, 0, 3, 1};
		private static final int[] delaysA     = new int[] {3000, 80, 1000, 1250, 80};
		private static final int[] enabledFlags   = new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1};
		private static final int[] indexTable = new int[] {4, 2, 2, 0, 3, 0, 3, 0, 3, 1, 1};
		private static final int[] delaysB      = new int[] {2225, 80, 80, 750, 125, 750, 125, 750, 125, 80, 80};
		private static final int[] pathD   = new int[] {0, 0, 1, 1, 1, 1, 0, 0, 0};
		private static final int[] indexTable2   = new int[] {4, 2, 0, 3, 0, 3, 0, 3, 1};
		private static final int[] STEP_TABLE            = new int[] {2000, 80, 750, 125, 750, 125, 750, 125, 80};
		private static final int[] bitTable          = new int[] {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1};
		private static final int[] indexTable3  = new int[] {4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 1};
		private static final int[] delaysD = new int[] {2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 80};
		private static final int[] gapFlags     = new int[] {0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
		private static final int[] gapKinds   = new int[] {4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 2, 3, 0, 3, 0, 3, 1, 1, 1};
		private static final int[] delaysE   = new int[] {2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 80, 125, 500, 125, 500, 125, 80, 80, 80};

		private static int[] cachedSlots;
		private static int[] cellColors;
		private static int[] cellCounts;

		private static final int[] buttonX                    = new int[] {43, 60, 54, 51, 58, 56};
		private static final int[] buttonY                    = new int[] {120, 100, 76, 55, 38, 24};

		/**
		 * Static, so it holds the midlet of the most recently constructed instance; initialize
		 * casts it to MIDlet to read application properties.
		 */
		private static MIDletBase app                       = null;
		private static Listener audioLoader         = null;
		private static Listener effectLoader        = null;
		private static Listener dataLoader          = null;
		private static MenuScreen eventHandler              = null;
		private static Thread renderThread                   = null;
		private boolean running            = false;
		private static Random tileRNG             = null;
		private int currentGoal            = 0;
		private int refreshRate        = 0;
		private long fpsCheckTimestamp         = 0L;
		/**
		 * Defaults of 128 by 160; initialize may replace them from the FORCE_SCREEN_WIDTH and
		 * FORCE_SCREEN_HEIGHT properties, and getWidth/getHeight report these values rather than
		 * the device's.
		 */
		private static int screenWidth          = 128;
		private static int screenHeight         = 160;
		/**
		 * Filled by initialize from /keys.bin, with each byte already converted to a signed value
		 * in -128..127.
		 */
		public static int[] cardOrder               = null;
		private boolean navCheatUnlocked;
		private boolean highlightActive;
		private boolean deleteFlash;
		private boolean actionDone;
		private boolean swapActive;
		private Image paramountImage             = null;
		private Image titleImage               = null;
		private Image background               = null;
		private boolean phaseActive;
		private Animation volumeSprite                  = null;
		/**
		 * Receives one entry per carriage-return-terminated line in loadMessages; index 9 may then
		 * be replaced by the GMG-Menu setting.
		 */
		private String[] messages                 = null;
		private int screenState;
		private int previousState;
		private int state;
		public int gameMode;
		private boolean finished;
		private int bestScore;
		private int failCount;
		private int crushTimer;
		private int wallScroll;
		private int[] loadHistory;
		private int coinCount;
		private boolean timerRunning;
		private boolean imagesReady;
		private boolean animPlaying;
		private Image menuBar;
		private Image logoImage;
		private int[] questFlags;
		private int selectionCounter;
		private int maxOffset;
		public int selectedMode;
		private boolean hasRecord;
		private boolean fpsDiffTested;
		private boolean pauseFrame;
		private boolean valuesLoaded;
		private boolean gridBuilt;
		private boolean confirmed;
		private boolean musicPending;
		private int musicType;
		/**
		 * Names the folder of the text resource, so "en" (set in initialize) makes loadMessages
		 * read /en/text.
		 */
		private String playerName;
		private int totalPoints;
		private int balance;
		/**
		 * Six entries reached only through getBestTime and setBestTime, which apply the remapIndex
		 * permutation for slots 0 to 4 and leave slot 5 at index 5.
		 */
		private int[] bestTimes = null;
		/**
		 * Set to true by every setBestTime call, whether or not the slot number was recognised.
		 */
		private boolean busyFlag = false;
		private long stateStartTime;
		private long[] timestamps;
		private long lastTick;
		private long pauseStartTime;
		private boolean gameOver = false;
		private boolean cleanedUp;
		private int combo;
		private int comboTimer;
		private int musicCountdown;
		private int level;
		public boolean dirty;
		private Player player = null;
		private int nextStage;
		/**
		 * Current value per slot, LEVEL_MAX entries long, created and zeroed by initialize;
		 * adjustSetting keeps each entry between 0 and the matching starCounts entry.
		 */
		public int[] levelInfo = null;
		/**
		 * Saved copy of levelInfo; while it is null, savedValueAt returns 0 and restoreSettings
		 * does nothing.
		 */
		private int[] starCounts = null;
		private int savedLevel;
		private int score;
		private int countdown;
		private int[] cursorX;
		private int[] cursorY;
		private int cursorColumn;
		private int offsetX;
		private int offsetY;
		private int drift;
		private int countA;
		private int spriteD;
		private int[] counters;
		private int[] bonusCounters;
		private boolean startFlag;
		private int[] goals;
		private int[] board;
		private long[] eventTimes;
		private boolean[] pieceFlags;
		private int[] piecePositions;
		private int[] pieceTypes;
		private int[] cardPositions;
		private int[] cardTypes;
		private int lastTile;
		private int floorLevel;
		private int sequenceIndex;
		private int levelIndex;
		private int limitY;
		private int deltaZ;
		private int[] sequence;
		private int countB;
		private int countC;
		private int phase;
		private int mode;
		private int count2;
		private int currentCell;
		private int centerX;
		private boolean moved;
		private boolean scrolling;
		private int centerY;
		private int holdTimer;
		private int baseSpin;
		private int scrollStep;
		private int limit;
		private boolean selecting;
		private boolean firstRound;
		private boolean blinkState;
		private boolean highlight;
		private boolean showFps;
		private boolean debugEnabled;
		private boolean canContinue;
		private int animIndex;
		private int actionPressed;
		private int startTimer;
		private int cycleIndex;
		private int lineX0;
		private int lineY0;
		private int anchorX;
		private int anchorY;
		private String[] labelTexts;
		private int[] cardIndices;
		private int[] startTime;
		private int counter;
		private int[] pieceTimes;
		private int value;
		private int[] cardStates;
		private int currentPieceIndex;
		private int currentColor;
		private int currentMode;
		private boolean releaseFlag;
		private Image[] images;
		private Animation[] sprites;
		private long lastFrameTime = 0L;
		private String statusText = null;
		private boolean mirrored = false;
		private boolean rightActive = false;
		private boolean continueFlag = false;
		public static String appVendor = null;
		public static String localNoticeText = null;
		private int eyeCount;
		private int depthScore;
		private int bonusCounter;
		private int remaining;
		private boolean debugMode = false;
		static boolean paused = false;
		public static int index;

		/**
		 * Serves as the length of levelInfo, the loop bound for copying between levelInfo and
		 * starCounts, and the upper clamp in adjustSetting; countFull starts counting from one
		 * above it.
		 */
		private static final int LEVEL_MAX = 5;

        public ResourceLoader(MIDletBase midlet, Display display)
        {
                // Stored in a static field, so every instance shares the midlet passed in last.
                app = midlet;
                display.setCurrent(this);
                // Both Config fields receive the same startup result, so initialCheatEnabled keeps
                // the original value even if cheatEnabled is changed later.
                Config.cheatEnabled = isCheatEnabled();
                Config.initialCheatEnabled = Config.cheatEnabled;
        }

        private void setState(int newState, boolean flag)
        {
                // previousState is updated on every call, including when flag is false and no
                // timestamp is taken.
                this.previousState = this.screenState;
                this.screenState = newState;
                if (flag)
                {
                        long now = System.currentTimeMillis();
                        // State 21 stamps lastTick instead of stateStartTime; for example,
                        // setState(21, true) leaves stateStartTime at the time of the previous
                        // timed state.
                        if (this.screenState != 21)
                        {
                                this.stateStartTime = now;
                                return;
                        }
                        this.lastTick = now;
                }
        }

        public final boolean isConfirmed() {
                return this.confirmed;
        }

        private void saveSettings() {
                // If levelInfo is missing but starCounts exists, the saved copy is zeroed instead
                // of copied; if starCounts is missing, nothing happens.
                if (starCounts == null || levelInfo == null) {
                        if (starCounts != null) {
                                for (int i = 0; i < LEVEL_MAX; i++) {
                                        starCounts[i] = 0;
                                }
                        }
                        return;
                }
                // Copies exactly LEVEL_MAX entries, so both arrays must hold at least five.
                for (int i = 0; i < LEVEL_MAX; i++) {
                        starCounts[i] = levelInfo[i];
                }
        }

        public final void restoreSettings() {
                // The reverse of saveSettings; it does nothing unless both arrays exist.
                if (starCounts != null && levelInfo != null) {
                        for (int i = 0; i < LEVEL_MAX; i++) {
                                levelInfo[i] = starCounts[i];
                        }
                }
        }

        /**
         * Maps slots 0..4 to indices 3, 0, 2, 4, 1 and any other value to -1; valueAt,
         * savedValueAt and getBestTime use the same pairing, reading index remapIndex(slot) for
         * slot s.
         */
        public static int remapIndex(int slot) {
                int result = -1;
                if (slot == 0) {
                        result = 3;
                } else if (slot == 1) {
                        result = 0;
                } else if (slot == 2) {
                        result = 2;
                } else if (slot == 3) {
                        result = 4;
                } else if (slot == 4) {
                        result = 1;
                }
                return result;
        }

        /**
         * Reading levelInfo[k] for the slot s with remapIndex(s) equal to k works out to
         * levelInfo[remapIndex(slot)]; for example, valueAt(0) reads levelInfo[1] because
         * remapIndex(0) is 1. Unrecognised slots return -1.
         */
        public final int valueAt(int slot) {
                int result = -1;
                if (slot == 3) {
                        result = this.levelInfo[0];
                } else if (slot == 0) {
                        result = this.levelInfo[1];
                } else if (slot == 2) {
                        result = this.levelInfo[2];
                } else if (slot == 4) {
                        result = this.levelInfo[3];
                } else if (slot == 1) {
                        result = this.levelInfo[4];
                }

                return result;
        }

        public final int savedValueAt(int slot) {
                int result = -1;
                // A missing saved copy gives 0 for every slot, while an unrecognised slot with the
                // array present gives -1.
                if (this.starCounts == null) {
                        return 0;
                } else {
                        if (slot == 3) {
                                result = this.starCounts[0];
                        } else if (slot == 0) {
                                result = this.starCounts[1];
                        } else if (slot == 2) {
                                result = this.starCounts[2];
                        } else if (slot == 4) {
                                result = this.starCounts[3];
                        } else if (slot == 1) {
                                result = this.starCounts[4];
                        }

                        return result;
                }
        }

        public final void adjustSetting(int delta) {
                // Acts only while screenState is 7; in any other state the call is ignored.
                if (this.screenState == 7 && this.gameMode >= 0 && this.gameMode <= LEVEL_MAX) {
                        this.levelInfo[this.gameMode] += delta;
                        // Clamps to 0..LEVEL_MAX first and then caps at the saved value; for
                        // example, a current 4 with delta +1 and a starCounts entry of 3 goes to
                        // 5, stays at 5, and ends at 3. This step relies on starCounts having been
                        // filled.
                        if (this.levelInfo[this.gameMode] < 0) {
                                this.levelInfo[this.gameMode] = 0;
                        }

                        if (this.levelInfo[this.gameMode] > LEVEL_MAX) {
                                this.levelInfo[this.gameMode] = LEVEL_MAX;
                        }

                        if (this.levelInfo[this.gameMode] > this.starCounts[this.gameMode]) {
                                this.levelInfo[this.gameMode] = this.starCounts[this.gameMode];
                        }

                }
        }

        public final int countFull() {
                // Starts at 6 and subtracts once, at the first entry below 3, before breaking out;
                // {3, 4, 5, 3, 5} gives 6 and {3, 4, 2, 1, 5} gives 5, so only 5 or 6 can be
                // returned.
                int count = LEVEL_MAX + 1;

                for (int i = 0; i < LEVEL_MAX; i++) {
                        if (this.levelInfo[i] < 3) {
                                --count;
                                break;
                        }
                }

                return count;
        }

        public final int getTotalPoints() {
                return this.totalPoints;
        }

        /**
         * For slots 0..4 reads bestTimes[remapIndex(slot)]; slot 5 reads index 5 and any other
         * slot returns 0 without touching the array.
         */
        private int getBestTime(int slot) {
                int result = 0;
                if (slot == 0) {
                        result = this.bestTimes[3];
                } else if (slot == 1) {
                        result = this.bestTimes[0];
                } else if (slot == 2) {
                        result = this.bestTimes[2];
                } else if (slot == 3) {
                        result = this.bestTimes[4];
                } else if (slot == 4) {
                        result = this.bestTimes[1];
                } else if (slot == 5) {
                        result = this.bestTimes[5];
                }

                return result;
        }

        /**
         * Uses the same slot-to-index mapping as getBestTime, so a value written with a slot is
         * read back with the same slot.
         */
        private void setBestTime(int slot, int time) {
                if (slot == 0) {
                        this.bestTimes[3] = time;
                } else if (slot == 1) {
                        this.bestTimes[0] = time;
                } else if (slot == 2) {
                        this.bestTimes[2] = time;
                } else if (slot == 3) {
                        this.bestTimes[4] = time;
                } else if (slot == 4) {
                        this.bestTimes[1] = time;
                } else if (slot == 5) {
                        this.bestTimes[5] = time;
                }

                this.busyFlag = true;
        }

        /**
         * Gives the current score for tiers 0 to 5 whichever branch is taken, and 0 for any other
         * tier.
         */
        private int getScoreForTier(int tier) {
                int result = 0;
                if (tier == 0) {
                        if (this.score >= delayMillis[this.levelInfo[0]]) {
                                result = this.score;
                        } else {
                                result = this.score;
                        }
                } else if (tier == 1) {
                        if (this.state == 13) {
                                result = this.score;
                        } else {
                                result = this.score;
                        }
                } else if (tier == 2) {
                        if (this.state == 26) {
                                result = this.score;
                        } else {
                                result = this.score;
                        }
                } else if (tier == 3) {
                        if (this.state == 33) {
                                result = this.score;
                        } else {
                                result = this.score;
                        }
                } else if (tier == 4) {
                        if (this.state == 37) {
                                result = this.score;
                        } else {
                                result = this.score;
                        }
                } else if (tier == 5) {
                        result = this.score;
                }
                return result;
        }

        /**
         * Tier 0 unlocks once score reaches delayMillis[levelInfo[0]], so levelInfo[0] = 2 needs
         * 2000 points; tiers 1 to 4 unlock only while state is exactly 13, 26, 33 or 37; tier 5
         * always unlocks and any other tier never does.
         */
        private boolean isTierUnlocked(int tier) {
                boolean unlocked = false;
                if (tier == 0) {
                        if (this.score >= delayMillis[this.levelInfo[0]]) {
                                unlocked = true;
                        }
                } else if (tier == 1) {
                        if (this.state == 13) {
                                unlocked = true;
                        }
                } else if (tier == 2) {
                        if (this.state == 26) {
                                unlocked = true;
                        }
                } else if (tier == 3) {
                        if (this.state == 33) {
                                unlocked = true;
                        }
                } else if (tier == 4) {
                        if (this.state == 37) {
                                unlocked = true;
                        }
                } else if (tier == 5) {
                        unlocked = true;
                }
                return unlocked;
        }

        /**
         * Returns the static size from initialize rather than the size Canvas would report, so a
         * forced width or height applies to every caller.
         */
        public final int getWidth() {
                return screenWidth;
        }

        public final int getHeight() {
                return screenHeight;
        }

        // Reads a length-prefixed list of signed bytes.
        private int[] readIntResource(String path) throws Exception
        {
                // The first byte gives the entry count, 0 to 255; the stream is closed in the
                // finally block whether parsing finishes or throws.
                InputStream reader = this.getClass().getResourceAsStream(path);
                int length = 0;

                try {
                        length = reader.read();
                        int[] result = new int[length];

                        for (int i = 0; i < length; i++) {
                                result[i] = reader.read();
                                // Turns an unsigned byte into a signed one; for example, 200
                                // becomes -56 and 127 stays 127.
                                if (result[i] > 127) {
                                        result[i] = result[i] - 256;
                                }
                        }

                        return result;
                } finally {
                        if (reader != null) {
                                reader.close();
                        }

                }
        }

        private void loadMessages() throws Exception
        {
            // Builds the path from playerName, so it must be set first; initialize sets it to
            // "en", giving /en/text.
            InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.playerName).append("/text").toString());
            DataInputStream reader = new DataInputStream(input);
            String currentLine = "";
            int messageCount = 0;
            int bufferPos = 0;
            // One line may hold at most 2000 characters, since bufferPos is reset only after a
            // carriage return.
            char[] buffer = new char[2000];
            char currentChar = 0;
            boolean continueReading = true;
            // skip the leading character of the file
            reader.readChar();
            while (continueReading) {
                    try
                    {
	                    // readChar takes two bytes, high byte first, so the file is read as
	                    // big-endian UTF-16 characters; any character other than CR or LF is
	                    // buffered and the loop moves on.
	                    if ((char)(currentChar = reader.readChar()) != '\r' && currentChar != '\n')
	                    {
	                            buffer[bufferPos++] = currentChar;
	                            continue;
	                    }

	                    // Only a carriage return ends a line; a line feed is dropped, so CR LF
	                    // pairs give one entry and text after the last CR is discarded when end of
	                    // file is reached.
	                    if (currentChar == '\r')
	                    {
	                            currentLine = new String(buffer, 0, bufferPos);
	                            // messages must already be allocated with room for every line,
	                            // because entries are written by index.
	                            this.messages[messageCount++] = currentLine;
	                            bufferPos = 0;
	                    }
                    }
                    catch (EOFException eof)
                    {
                            continueReading = false;
                    }
            }
            // A non-empty GMG-Menu setting replaces entry 9 after the file is read, so it
            // overrides the tenth line of the text.
            String menuText = this.getSetting("GMG-Menu", true);
            if (menuText != null && menuText.length() != 0)
            {
                this.messages[9] = menuText;
            }

            reader.close();
        }

        /**
         * Codes 16 to 21 select /en, /fr, /it, /de, /es or /pt; for any other code path stays
         * null, and StringBuffer appends it as the text "null", giving "null/text".
         */
        public static String localePath(int language) {
                String path = null;
                if (language == 16) {
                        path = "/en";
                } else if (language == 17) {
                        path = "/fr";
                } else if (language == 18) {
                        path = "/it";
                } else if (language == 19) {
                        path = "/de";
                } else if (language == 20) {
                        path = "/es";
                } else if (language == 21) {
                        path = "/pt";
                }

                path = new StringBuffer().append(path).append("/text").toString();
                return path;
        }

        /**
         * Uses the same UTF-16, CR-terminated format as loadMessages and returns line lineIndex
         * counting from 0; for example, index 2 returns the text between the second and third
         * carriage returns.
         */
        public final String readLine(int lineIndex, String path) throws Exception {
                InputStream resource = this.getClass().getResourceAsStream(path);
                DataInputStream stream = new DataInputStream(resource);
                Object found = null;
                int currentLine = 0;
                int bufferPos = 0;
                // One line may hold at most 1299 characters.
                char[] buffer = new char[1299];
                char currentChar = 0;
                boolean reading = true;
                // Skips the leading character, as loadMessages does.
                stream.readChar();

                String line;
                // line follows found after every pass, so the result is null if the file ends
                // before the requested line is reached.
                for (line = null; reading; line = (String) found) {
                        try {
                                if ((currentChar = (char)stream.readChar()) != '\r' && currentChar != '\n') {
                                        buffer[bufferPos++] = currentChar;
                                } else {
                                        if (currentChar == '\r') {
                                                if (currentLine == lineIndex) {
                                                        found = new String(buffer, 0, bufferPos);
                                                        reading = false;
                                                } else {
                                                        ++currentLine;
                                                }

                                                bufferPos = 0;
                                        }
                                }
                        } catch (EOFException eof) {
                                reading = false;
                        }
                }

                stream.close();
                return line;
        }

        /**
         * Returns null for a missing or unreadable image instead of throwing, so callers must
         * check the result.
         */
        public static Image loadImage(String path) {
        		Image image = null;
                try {
                        image = Image.createImage(path);
                } catch (Exception e) {
                        image = null;
                }

                return image;
        }

        /**
         * The descriptor starts with two bytes for init and a frame count byte, then six bytes per
         * frame: width, height, reference, frames and a two-byte timing value. A failure in init
         * or in any addFrame call abandons the load and returns null.
         */
        private Animation readAnimation(String path, InputStream stream) throws Exception {
        		Animation animation = null;
                int width = 0;
                int height = 0;
                int reference = 0;
                int frames = 0;
                long timing = 0L;
                animation = new Animation();
                // Java evaluates arguments from left to right, so the first byte of the stream is
                // the second init argument and the next byte is the third.
                if (!animation.init(path, stream.read(), stream.read())) {
                        return null;
                } else {
                        int frameCount = stream.read();

                        for (int i = 0; i < frameCount; i++) {
                                width = stream.read();
                                height = stream.read();
                                reference = stream.read();
                                frames = stream.read();
                                // two bytes, high byte first
                                timing = (long)stream.read() << 8 | (long)(stream.read() & 0xffff) & 4294967295L;
                                if (!animation.addFrame(width, height, reference, frames, timing)) {
                                        return null;
                                }

                                // While dirty is set, each parsed frame triggers a repaint and
                                // waits in serviceRepaints before the next frame is read.
                                if (this.dirty) {
                                        this.repaint();
                                        this.serviceRepaints();
                                }
                        }

                        return animation;
                }
        }

        public final Animation loadAnimation(String path, String tag, boolean useTransparency) throws Exception
        {
                Animation animation = null;

                // The resource is opened by tag; path is only passed on to Animation.init.
                java.io.InputStream stream = this.getClass().getResourceAsStream(tag);
                if ((animation = this.readAnimation(path, stream)) == null)
                {
                        return null;
                }
                else
                {
                        // Transparency is applied only after every frame has parsed successfully.
                        animation.setTransparency(useTransparency);
                        return animation;
                }
        }

        /**
         * Returns null when Listener.load reports false; exceptions from load are passed on to the
         * caller.
         */
        private static Listener loadListener(String type, String tag, String basePath, String group, boolean flag) throws Exception
        {
        	Listener loader = null;
            if (!(loader = new Listener()).load(type, tag, basePath, group, flag))
            {
                    return null;
            }
            else
            {
                    return loader;
            }
        }

        /**
         * Each step runs in order inside one try block; any exception jumps to the empty catch, so
         * the steps after it are skipped, yet true is still returned.
         */
        public final boolean initialize() {
                try {
                    this.setFullScreenMode(true);
                    // Reads the key table before any other resource.
                    cardOrder = this.readIntResource("/keys.bin");
                    this.paramountImage = loadImage("/paramount.png");

                    String forcedWidth = ((MIDlet) app).getAppProperty("FORCE_SCREEN_WIDTH");
                    String forcedHeight = ((MIDlet) app).getAppProperty("FORCE_SCREEN_HEIGHT");
                    // A value that is not a number makes parseInt throw, which skips everything
                    // after this point, including setting playerName, levelInfo and running.
                    if (forcedWidth != null) {
                            screenWidth = Integer.parseInt(forcedWidth);
                    }

                    if (forcedHeight != null) {
                            screenHeight = Integer.parseInt(forcedHeight);
                    }

                    this.playerName = "en";

                    this.bestScore = 0;
                    this.musicPending = false;
                    this.confirmed = false;
                    this.musicType = 0;
                    this.dirty = false;
                    this.cleanedUp = false;
                    this.nextStage = -1;

                    // Stamps stateStartTime and copies the old screenState into previousState
                    // before the rest of the state is reset.
                    this.setState(0, true);
                    this.finished = false;

                    // Created with LEVEL_MAX entries, which matches the five slots every accessor
                    // indexes.
                    this.levelInfo = new int[LEVEL_MAX];

                    for (int i = 0; i < this.levelInfo.length; ++i) {
                            this.levelInfo[i] = 0;
                    }

                    this.hasRecord = false;
                    // Set last, so it becomes true only when every earlier step has completed
                    // without an exception.
                    this.running = true;
                } catch (Exception e) {
                }

                return true;
        }
}
