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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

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
		private static int[] scoreTargets                  = {500, 1000, 2000, 3500, 5000, 0};
		private static final int[] releaseAssets          = {1, 2, 2, 3, 3, 3};
		private static final int[] stageIndexB            = {1, 1, 2, 2, 2, 2};
		private static final int[] bonusWeights           = {5, 7, 10, 12, 15, 10, 5};
		private static final int[] bonusTotals            = {6, 8, 8, 10, 12, 9, 3};
		private static int[] frameTable                   = {384, 512, 768, 896, 1124, 1152};
		private static final int[] delayTable             = {60, 48, 38, 24, 18, 12};
		/**
		 * Per-level targets indexed by levelInfo[3]; paintMopGame reads the player's target and the other
		 * side's target from here.
		 */
		private static int[] winTargets                       = {10, 10, 10, 12, 15, 15, 5};
		private static int[] bonusOffsets                 = {4, 8, 12, 16, 20, 0};
		private static final int[] pairTable              = {0,0,6,1,0,7,1,1,8,2,1,5,3,1,9,3,0,4};
		private static final int[] pointTable             = {5000,4500,4000,3500,3225,3000,3000,2750,2500,2225};
		private static final int[] levelThresholds        = {15, 20, 25, 30, 35, 1};
		/**
		 * Countdown lengths in seconds indexed by levelInfo[4]; paintTilesGame counts down from the
		 * selected entry.
		 */
		private static final int[] roundSeconds         = {180, 140, 120, 120, 120, 120, 10};
		/**
		 * Holds 65 entries that rise steadily from 0 to 256.
		 */
		public static final short[] sineTable             = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256};
		public static final short[] cosineTable           = {256, 255, 254, 253, 252, 252, 251, 250, 249, 248, 248, 247, 246, 245, 245, 244, 243, 242, 241, 241, 240, 239, 238, 237, 237, 236, 235, 234, 234, 233, 232, 231, 231, 230, 229, 228, 227, 227, 226, 225, 224, 224, 223, 222, 221, 221, 220, 219, 218, 218, 217, 216, 215, 215, 214, 213, 212, 212, 211, 210, 209, 209, 208, 207, 207, 206, 205, 204, 204, 203, 202, 201, 201, 200, 199, 199, 198, 197, 197, 196, 195, 194, 194, 193, 192, 192, 191, 190, 190, 189, 188, 188, 187, 186, 186, 185, 184, 184, 183, 182, 182, 181, 181, 180, 179, 179, 178, 177, 177, 176, 176, 175, 174, 174, 173, 172, 172, 171, 171, 170, 170, 169, 168, 168, 167, 167, 166, 166, 165, 164, 164, 163, 163, 162, 162, 161, 161, 160, 160, 159, 159, 158, 158, 157, 157, 156, 156, 155, 155, 154, 154, 153, 153, 152, 152, 151, 151, 150, 150, 150, 149, 149, 148, 148, 147, 147, 147, 146, 146, 145, 145, 145, 144, 144, 143, 143, 143, 142, 142, 142, 141, 141, 140, 140, 140, 139, 139, 139, 138, 138, 138, 138, 137, 137, 137, 136, 136, 136, 136, 135, 135, 135, 134, 134, 134, 134, 133, 133, 133, 133, 133, 132, 132, 132, 132, 132, 131, 131, 131, 131, 131, 130, 130, 130, 130, 130, 130, 130, 129, 129, 129, 129, 129, 129, 129, 129, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128};
		/**
		 * Y positions of the six backdrop layers images[7] to images[12], in the same order as the
		 * layers are drawn.
		 */
		private static final int[] layoutOffsets          = {14,20,44,14,126,128};

		private static final int[] PROBLEM_OPERANDS                  = {0,0, 1,0, 1,1, 2,1, 3,0, 3,1, 2,2, 3,2, 4,2, 3,3, 2,5, 4,3, 2,6, 5,3, 7,2, 3,6, 6,6, 6,5, 9,8, 8,6, 3,1, 7,4, 5,2, 9,5, 8,4, 8,3, 5,0, 9,3, 9,3, 7,0, 9,1, 9,0, 0,4, 1,1, 1,2, 1,2, 3,1, 1,3, 2,2, 1,4, 1,5, 5,1, 3,2, 2,3, 1,7, 2,4, 1,8, 9,1, 8,8, 3,3, 8,4, 4,2, 9,3, 6,2, 8,2, 4,1, 8,2, 5,1, 6,1, 6,1, 7,1, 7,1, 8,1, 9,1};
		private static final int[] tunCoords = new int[]{40,40,40,38,41,51,23,34,39,39,40,43,43,53,18,43};
		private static final int[] fLoAY =             new int[]{6,5,6,4,3,12,-11,-5,22,21,21,20,21,17,-4,1};

		/**
		 * There are five scripts, one for each of levels 0 to 4; level 4 and above share the last.
		 * Each script is three arrays of equal length: lane value, kind value and delay. For example,
		 * level 0 has 5 steps and level 4 has 26.
		 */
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

		/**
		 * These three fields hold the script chosen in updateMopGame. They are static, so every instance
		 * shares the one selected last.
		 */
		private static int[] scriptLanes;
		private static int[] scriptActions;
		private static int[] scriptDelays;

		private static final int[] buttonX                    = new int[] {43, 60, 54, 51, 58, 56};
		private static final int[] buttonY                    = new int[] {120, 100, 76, 55, 38, 24};

		/**
		 * Static, so every instance shares it; getSetting and openLink read it, so it must
		 * be set before either is called.
		 */
		/**
		 * Queried by isCheatEnabled through getAppProperty.
		 */
		/**
		 * Static, so it holds the midlet of the most recently constructed instance; initialize
		 * reads application properties from it.
		 */
		private static MIDletBase midlet                       = null;
		/**
		 * State 3 sets this to the same font object as fontSmall, so both names refer to one
		 * loaded font. The exit state releases it through both fields.
		 */
		/**
		 * Fonts are static, so all instances share them; paintCoinGame tests only fontLarge for null,
		 * and only before the centred state-8 message.
		 */
		/**
		 * fontLarge, fontSmall and fontAlt are used only through drawText, drawTextBox, stringWidth and
		 * lineHeight; callers in this class assume they are loaded before a screen that uses them is
		 * painted.
		 */
		private static Listener fontLarge         = null;
		/**
		 * The three asset loaders for games 1 to 3 and the one for game 5 copy fontSmall into fontAlt after
		 * their sprites are loaded.
		 */
		private static Listener fontSmall        = null;
		private static Listener fontAlt          = null;
		/**
		 * Shared by all instances; created lazily by showScreen or toggleScreen and set back to null
		 * by releaseScreen so the next use builds a fresh one.
		 */
		/**
		 * Holds the open MenuScreen. It is non-null while a menu is shown, and states 4, 7 and 21 poll
		 * it for a selection. Several handlers check it before calling releaseScreen.
		 */
		private static GameScreen screenManager              = null;
		private static Thread gameThread                   = null;
		private boolean running            = false;
		/**
		 * Created lazily by ensureRandom and dropped by releaseRandom, so the next nextRandom call
		 * builds a fresh generator.
		 */
		private static Random random             = null;
		private int fps            = 0;
		private int frameCount        = 0;
		private long fpsWindowStart         = 0L;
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
		public static int[] keyCodes               = null;
		/**
		 * Input flags; startGame clears all of them before each game starts.
		 */
		private boolean upPressed;
		private boolean downPressed;
		private boolean leftPressed;
		private boolean rightPressed;
		private boolean firePressed;
		private Image splashImage             = null;
		private Image titleImage               = null;
		private Image background               = null;
		private boolean showTitle;
		private Animation pageArrows                  = null;
		/**
		 * Receives one entry per carriage-return-terminated line in loadMessages; index 9 may then
		 * be replaced by the GMG-Menu setting.
		 */
		private String[] messages                 = null;
		/**
		 * counter holds the card id that resumeFromPause returns to; a negative state is the
		 * not-yet-set-up value written by startGame, and showScreen raises it to 0 unless screenState
		 * is 21.
		 */
		/**
		 * The current top-level screen that updateState switches on. The value -1 only builds
		 * strFGonmenu, and any other value is ignored while suspended is set.
		 */
		/**
		 * Selects the paint branch; -1 is a special value that draws only statusText on black and
		 * returns before the switch.
		 */
		private int screenState;
		private int previousState;
		/**
		 * Negative values select text screens (-1 startup, -7, -8, -9); 0..8 are the throw-round steps
		 * run by updateCoinGame.
		 */
		/**
		 * Current state of updateNutsGame; setup modes (14, 15, 18, 21, 23, 24) run once and move to
		 * their running mode.
		 */
		/**
		 * A sub-phase code within the current screen. The sixth game uses -6 and 38 to 41, the menu
		 * dialog uses -7, the enlighten screen uses 43 to 45 and -8, and the final screen uses 47, 48
		 * and -9. The draw code also tests this field, so changing a code affects both update and
		 * drawing.
		 */
		/**
		 * Screen code that selects both the paint routine's branch and whether drawPauseLabel runs;
		 * negative values mark dialog screens.
		 */
		/**
		 * Sub-state inside a screen: -6, -7, -8 and -9 switch a screen to a dialog, while
		 * STATE_LEVEL_CAPTION, STATE_WON_BLINK and ZEN_GAME_OPTIONS enable timed captions and soft-key
		 * labels.
		 */
		private int state;
		public int gameMode;
		private boolean quitPromptShown;
		/**
		 * Bit flags tested by startGame, one per game id: 0x01 for game 0, 0x04 for game 1, 0x02 for
		 * game 2, then 0x08, 0x10 and 0x20 for games 3 to 5.
		 */
		/**
		 * Used as a bit set of finished instruction screens: advanceState sets 1, 4, 2, 8, 16 and 32
		 * for modes 0..5 and 64 for state -7.
		 */
		private int tutorialFlags;
		/**
		 * Index into messages of the text shown now, recomputed by advanceState as a base index plus
		 * messageStep.
		 */
		private int messageIndex;
		private int messageStep;
		/**
		 * Start offset, in the text, of the panel page shown now; 0 is the first page.
		 */
		private int pageOffset;
		/**
		 * Start offsets of the text pages seen so far, with -1 marking a slot not yet measured;
		 * pageCount points one past the current page's entry.
		 */
		private int[] pageStarts;
		private int pageCount;
		private boolean initialized;
		private boolean hasPreviousPage;
		/**
		 * True while more text may follow the current page; cleared once wrapping from the current
		 * offset yields no new offset.
		 */
		private boolean hasNextPage;
		private Image dialogImage;
		private Image dialogPortrait;
		/**
		 * When gameMode is 6, gameOrder[gameIndex] gives the game id that is loaded and released in
		 * place of gameMode.
		 */
		/**
		 * Used when gameMode is 6 in place of gameMode, indexed by gameIndex.
		 */
		/**
		 * The game numbers played in challenge mode. gameIndex counts how many have been completed and
		 * reaches 5 when the challenge is over.
		 */
		private int[] gameOrder;
		private int gameIndex;
		/**
		 * Highest of the five levelInfo entries, computed by randomizeOrder; startGame lowers an
		 * entry that equals it.
		 */
		/**
		 * The medal value that every challenge game must end with for the whole challenge to count as
		 * won.
		 */
		private int targetMedal;
		/**
		 * Lowest of the five levelInfo entries; command 23 in gameMode 6 writes it back into all five.
		 */
		/**
		 * Written into all five medal slots of the save, and copied back into medals[0..4] when a
		 * challenge game is lost.
		 */
		public int initialMedal;
		private boolean levelPending;
		private boolean challengeWon;
		private boolean awaitingNext;
		private boolean resultShown;
		private boolean challengeFailed;
		/**
		 * Music is started only while this is true; both music methods check it before calling
		 * playMusic.
		 */
		private boolean soundOn;
		private boolean musicPending;
		/**
		 * 0 makes playMusic use the MIDI content type and anything else AMR; playLevelMusic does
		 * nothing unless it is 0.
		 */
		private int musicType;
		/**
		 * Names the folder of the text resource, so "en" (set in initialize) makes loadMessages
		 * read /en/text.
		 */
		private String languageCode;
		private int totalPoints;
		private int runScore;
		/**
		 * Six entries reached only through getBestScore and setBestScore, which apply the remapIndex
		 * permutation for slots 0 to 4 and leave slot 5 at index 5.
		 */
		private int[] bestScores = null;
		/**
		 * Set to true by every setBestScore call, whether or not the slot number was recognised.
		 */
		private boolean newBestScore = false;
		private long stateStartTime;
		/**
		 * Per-card timers that resumeFromPause moves forward by the paused time; the card decides how
		 * many are moved.
		 */
		/**
		 * Slot 0 is the session clock behind the 45 s limit and the scoring window; slot 1 is when the
		 * current throw or balance phase started.
		 */
		/**
		 * Index 0 marks the start of play, 1 the start of the current phase and 2 the release time used
		 * for the 2000 ms release window.
		 */
		/**
		 * Reallocated by each setup mode with a mode-specific length, so a slot's meaning depends on
		 * the current mode.
		 */
		/**
		 * Slot 0 holds the start of play for the 60-second limit, slot 1 the time of the last script
		 * or flow step, and slot 2 the start of the ending sequence or of the last placement.
		 */
		/**
		 * Allocated with six slots in the sixth game's setup. Only slots 1 and 2 are read here, both
		 * as start times for the phase-39 waits.
		 */
		/**
		 * Millisecond start times: [0] drives the playfield and run timers and the state-16 countdown,
		 * [1] the state-19 countdown and the state-22 delay, [3] the moment a grid cell was hit.
		 */
		/**
		 * timestamps[0] marks when the current countdown began and timestamps[2] when the queue
		 * slide-in began; both are compared against System.currentTimeMillis().
		 */
		private long[] timestamps;
		private long lastTick;
		private long pauseStartTime;
		private boolean hidden = false;
		private boolean exitPrepared;
		/**
		 * Loading bar state: segmentWidth is one segment's width, loadStep the number of finished
		 * segments, barOffset the partial fill of the current one and barSpeed the pixels added per
		 * draw.
		 */
		private int segmentWidth;
		/**
		 * Advanced once per loaded resource so that each forced repaint during loading sees how far
		 * loading has gone.
		 */
		private int loadStep;
		private int barOffset;
		private int barSpeed;
		/**
		 * True for the whole time a loader runs and cleared only after its final repaint.
		 */
		public boolean loading;
		private Player player = null;
		/**
		 * Stage handed to screenManager.restoreStage by showScreen; -1 means nothing is pending.
		 */
		private int nextStage;
		/**
		 * Entry 0 equal to 5 adds the extra sprite in the coin game and picks the fail tune; the first
		 * five entries are saved and restored.
		 */
		/**
		 * Must hold at least five entries; randomizeOrder and handleCommand read and write indices 0
		 * to 4.
		 */
		/**
		 * Entry 0 selects the throw-round difficulty tables and entry 1 the balance tables and scoring
		 * window.
		 */
		/**
		 * Indexed by game number. strFGonmenu reads indices 0 to 4, and challenge mode indexes it
		 * through gameOrder.
		 */
		/**
		 * [0] is the playfield level, [1] the run level and [2] the grid-stage variant, each used as
		 * an index into the goal and duration tables.
		 */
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
		private int failCount;
		private int score;
		/**
		 * contactMode 1 or 3 stops checkCollision from returning that same result again.
		 */
		/**
		 * Result of the last checkCollision that counted in flight; 1 sticks for the rest of the
		 * throw, and 1, or 3 with a non-zero markerMode, counts as a hit.
		 */
		private int contactMode;
		/**
		 * Index pairs shared with cursorY: [0]+[1] give the hero position, [2] the bout object, [3]
		 * the image shown once actionDone is set, and [4] the marker that scrolls near the end of a
		 * run.
		 */
		/**
		 * In paintMopGame these hold pixel positions of the two characters; paintTilesGame and
		 * drawPlacedPiece read cursorX[0] and cursorY[0] as grid coordinates instead.
		 */
		private int[] cursorX;
		private int[] cursorY;
		private int cursorColumn;
		private int offsetX;
		private int offsetY;
		private int drift;
		/**
		 * Slot indices of caught pieces in catch order; heldCount says how many are held, from 0 to
		 * 3.
		 */
		private int[] heldSlots;
		/**
		 * Slot 0 is the level-5 target. It carries over from round to round, because the array is
		 * allocated only once.
		 */
		/**
		 * Used only when levelInfo[4] is 5: [0] is the current round length in seconds, [1] carries
		 * the score from one bonus round into the next.
		 */
		private int[] bonusCounters;
		private boolean startFlag;
		/**
		 * Number of matches needed per level before updateFlashing advances levelIndex.
		 */
		private int[] goalTable;
		/**
		 * Grid cells in mode 19 (0 empty, 1 lit, 2 hit), item sequence in mode 22 (-1 cleared, 10
		 * missed), and hit and combo counters in the fighting helpers.
		 */
		/**
		 * Shared game array; see the overview for its slot layout. board[41] holds a count that is
		 * scored at ten points each when a round ends.
		 */
		/**
		 * Shared game data: paintMopGame reads board[0] and board[1] as the two sides' counts, and the
		 * board painters read cells 0 to 29 (row * 6 + column), queue slots 30 to 34, score 35, cursor
		 * 36 and 37, step count 38, direction 39 and board[40].
		 */
		/**
		 * Read by paintBubblesGame as a packed array: 0..24 are the 5x5 grid row by row, 25..56 are 32
		 * moving-tile slots with their frame bits at +32, column at +64 and row at +96, and 153..155
		 * hold pixel offsets for the three kinds of moving tile.
		 */
		private int[] board;
		private long[] savedFrameTimes;
		private boolean[] savedLooping;
		private int[] piecePositions;
		private int[] pieceTypes;
		private int[] savedAnimFrames;
		/**
		 * savedAnimations, savedAnimFrames, savedFrameTimes and savedLooping are parallel arrays that saveAnimationState
		 * fills at one shared index.
		 */
		/**
		 * These four arrays save each lane's animation state (sequence, frame, frame time, looping)
		 * after it is advanced. tickBoard restores lane 0 from them.
		 */
		private int[] savedAnimations;
		/**
		 * A value of -1 in both targetScreenX and targetScreenY means no anchor has been captured. The first
		 * projected draw of object 1 fills them, and atAnchor draws are skipped until then.
		 */
		private int targetScreenX;
		private int floorLevel;
		private int sequenceIndex;
		private int levelIndex;
		private int targetScreenY;
		private int deltaZ;
		private int[] sequence;
		private int countC;
		private int phase;
		private int mode;
		/**
		 * Matches scored since the last level change; it is added to goalTotal and reset when the
		 * level advances.
		 */
		private int goalCount;
		private int challenge;
		private int centerX;
		private boolean moved;
		private boolean scrolling;
		private int centerY;
		private int shakeX;
		/**
		 * Horizontal scroll offset in 8.8 fixed point; >> 8 gives pixels.
		 */
		private int baseSpin;
		private int scrollStep;
		private int limit;
		private boolean selecting;
		private boolean firstRound;
		private boolean blinkState;
		private boolean highlight;
		private boolean showFps;
		private boolean showHeap;
		private boolean canContinue;
		private int animIndex;
		private int actionPressed;
		private int startTimer;
		private int goalTotal;
		/**
		 * Written by projectPoint and read straight afterwards by drawLine in the grid overlay.
		 */
		private int lineX0;
		private int lineY0;
		private int lineX1;
		private int lineY1;
		private String[] labelTexts;
		/**
		 * Lane of each fighter, 0 or 1; added to sprite indices to pick that lane's sprites.
		 */
		private int[] rows;
		private int[] startTime;
		private int counter;
		private int value;
		/**
		 * Action code per fighter; 4 and 5 are set as stances when idle or hit, 3 means attacking.
		 */
		private int[] actions;
		private int currentPieceIndex;
		private int currentColor;
		private int currentMode;
		private boolean releaseFlag;
		private Image[] images;
		private Animation[] sprites;
		private long cheatStartTime = 0L;
		private String cheatBuffer = null;
		private boolean mirrored = false;
		private boolean rightActive = false;
		private boolean continueFlag = false;
		public static String debugText = null;
		public static String localNoticeText = null;
		private int eyeCount;
		private int depthScore;
		private int depthOffset;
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
                ResourceLoader.midlet = midlet;
                display.setCurrent(this);
                // Both Config fields receive the same startup result, so initialCheatEnabled keeps
                // the original value even if cheatEnabled is changed later.
                Config.cheatEnabled = isCheatEnabled();
                Config.initialCheatEnabled = Config.cheatEnabled;
                // The overlays are the testers' too.
                Config.debugMode = Config.cheatEnabled;
                Config.showStats = Config.cheatEnabled;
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

        public final boolean isSoundOn() {
                return this.soundOn;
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
         * savedValueAt and getBestScore use the same pairing, reading index remapIndex(slot) for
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
                if (this.screenState == 7 && this.gameMode >= 0 && this.gameMode < LEVEL_MAX) {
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
         * For slots 0..4 reads bestScores[remapIndex(slot)]; slot 5 reads index 5 and any other
         * slot returns 0 without touching the array.
         */
        private int getBestScore(int slot) {
                int result = 0;
                if (slot == 0) {
                        result = this.bestScores[3];
                } else if (slot == 1) {
                        result = this.bestScores[0];
                } else if (slot == 2) {
                        result = this.bestScores[2];
                } else if (slot == 3) {
                        result = this.bestScores[4];
                } else if (slot == 4) {
                        result = this.bestScores[1];
                } else if (slot == 5) {
                        result = this.bestScores[5];
                }

                return result;
        }

        /**
         * Uses the same slot-to-index mapping as getBestScore, so a value written with a slot is
         * read back with the same slot.
         */
        private void setBestScore(int slot, int time) {
                if (slot == 0) {
                        this.bestScores[3] = time;
                } else if (slot == 1) {
                        this.bestScores[0] = time;
                } else if (slot == 2) {
                        this.bestScores[2] = time;
                } else if (slot == 3) {
                        this.bestScores[4] = time;
                } else if (slot == 4) {
                        this.bestScores[1] = time;
                } else if (slot == 5) {
                        this.bestScores[5] = time;
                }

                this.newBestScore = true;
        }

        /**
         * Gives the current score for tiers 0 to 5 whichever branch is taken, and 0 for any other
         * tier.
         */
        private int getGameScore(int tier) {
                int result = 0;
                if (tier == 0) {
                        if (this.score >= scoreTargets[this.levelInfo[0]]) {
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
         * Tier 0 unlocks once score reaches scoreTargets[levelInfo[0]], so levelInfo[0] = 2 needs
         * 2000 points; tiers 1 to 4 unlock only while state is exactly 13, 26, 33 or 37; tier 5
         * always unlocks and any other tier never does.
         */
        private boolean isGameWon(int tier) {
                boolean unlocked = false;
                if (tier == 0) {
                        if (this.score >= scoreTargets[this.levelInfo[0]]) {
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
            // Builds the path from languageCode, so it must be set first; initialize sets it to
            // "en", giving /en/text.
            InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.languageCode).append("/text").toString());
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
	                    if ((currentChar = reader.readChar()) != '\r' && currentChar != '\n')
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
                                if ((currentChar = stream.readChar()) != '\r' && currentChar != '\n') {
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
         * or in any addAnimation call abandons the load and returns null.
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
                                timing = (long)stream.read() << 8 | (long)(stream.read() & 0xffff);
                                if (!animation.addAnimation(width, height, reference, frames, timing)) {
                                        return null;
                                }

                                // While loading is set, each parsed frame triggers a repaint and
                                // waits in serviceRepaints before the next frame is read.
                                if (this.loading) {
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
                animation = this.readAnimation(path, stream);
                stream.close();
                if (animation == null)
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
        private static Listener loadFont(String type, String tag, String basePath, String group, boolean flag) throws Exception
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
                    keyCodes = this.readIntResource("/keys.bin");
                    this.splashImage = loadImage("/paramount.png");

                    String forcedWidth = midlet.getAppProperty("FORCE_SCREEN_WIDTH");
                    String forcedHeight = midlet.getAppProperty("FORCE_SCREEN_HEIGHT");
                    // A value that is not a number makes parseInt throw, which skips everything
                    // after this point, including setting languageCode, levelInfo and running.
                    if (forcedWidth != null) {
                            screenWidth = Integer.parseInt(forcedWidth);
                    }

                    if (forcedHeight != null) {
                            screenHeight = Integer.parseInt(forcedHeight);
                    }

                    this.languageCode = "en";

                    this.tutorialFlags = 0;
                    this.musicPending = false;
                    this.soundOn = false;
                    this.musicType = 0;
                    this.loading = false;
                    this.exitPrepared = false;
                    this.nextStage = -1;

                    // Stamps stateStartTime and copies the old screenState into previousState
                    // before the rest of the state is reset.
                    this.setState(0, true);
                    this.quitPromptShown = false;

                    // Created with LEVEL_MAX entries, which matches the five slots every accessor
                    // indexes.
                    this.levelInfo = new int[LEVEL_MAX];

                    for (int i = 0; i < this.levelInfo.length; ++i) {
                            this.levelInfo[i] = 0;
                    }

                    this.levelPending = false;
                    // Set last, so it becomes true only when every earlier step has completed
                    // without an exception.
                    this.running = true;
                } catch (Exception e) {
                }

                return true;
        }
    /*
     * Loads each mini-game's images and sprite animations into the shared `images` and `sprites`
     * arrays, frees them again, saves player progress to a record store, and plays music.
     * loadLevelAssets chooses a game id, either gameMode or, when gameMode is 6,
     * gameOrder[gameIndex], and calls one per-game loader. releaseAssets later chooses the same id
     * to decide the order in which it frees things. Each loader sets `loading` to true, calls
     * startLoadingBar, and then after every resource forces a synchronous repaint and advances `loadStep`.
     * It ends with fillLoadingBar, a last repaint and `loading` set to false. loadProgress and
     * saveProgress share one record layout: a UTF name, tutorialFlags, totalPoints, five levelInfo ints
     * and six bestScores ints.
     */

    private static final int [] FRAME_SIZES_B = {20*1024, 20*1024, 20*1024};
    private static final int [] FRAME_OFFSETS_A = {22*1024, 16*1024, 16*1024};
    private static final int [] FRAME_OFFSETS_B = {14*1024, 6400, 12800};
    private static final int [] FRAME_SPACING = {16*1024, 16*1024, 16*1024};
    private static final int [] ROW_HEIGHTS = {24, 20, 16};
    private static final int [] COL_WIDTHS = {70, 61, 53};
    /**
     * Indexed by levelInfo[0] in playResultMusic: in game mode 0 a score below the entry picks the
     * fail tune. The last entry is 0, so no non-negative score fails that test at index 5.
     */
    private static int [] LEVEL_THRESHOLDS = {500, 1000, 2000, 3500, 5000, 0};
    private static final int [] LEVEL_COUNTS = {1, 2, 2, 3, 3, 3};
    private static final int [] LEVEL_STEPS = {1, 1, 2, 2, 2, 2};
    private static final int [] GAME_SPEEDS = {5, 7, 10, 12, 15, 10, 5};
    private static final int [] GAME_LIMITS = {6, 8, 8, 10, 12, 9, 3};
    private static int [] levelDistances = {384, 512, 768, 896, 1124, 1152};
    private static final int [] LEVEL_DELAYS = {60, 48, 38, 24, 18, 12};
    private static int [] gameRounds = {10, 10, 10, 12, 15, 15, 5};
    private static int [] levelBonuses = {4, 8, 12, 16, 20, 0};

    public static int counter2;

    private boolean loadCoinAssets() throws Exception
    {
        // The loadStep increments below add up to 13: four images and nine sprites. The optional
        // tenth sprite adds none.
        startLoadingBar(13, 3);
        loading = true;
        images = new Image[4];
        images[0] = loadImage("/gnclock.png"); repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gccow.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gccoweyes.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gcbg.png"); repaint(); serviceRepaints(); ++loadStep;
        // The array gets a tenth slot only when levelInfo[0] is 5, which is the same test that
        // guards the load of sprites[9] below.
        if(levelInfo[0] != 5)
            sprites = new Animation[9];
        else
            sprites = new Animation[10];
        sprites[0] = loadAnimation("/gccoin.png", "/gccoin.bin", true); ++loadStep;
        sprites[1] = loadAnimation("/gcbucketlow.png", "/gcbucket.bin", false); ++loadStep;
        sprites[2] = loadAnimation("/gcbuckethigh.png", "/gcbucket.bin", false); ++loadStep;
        sprites[3] = loadAnimation("/gccoinpath.png", "/gccoinpath.bin", false); ++loadStep;
        sprites[4] = loadAnimation("/gccoinpathshadow.png", "/gccoinpathshadow.bin", false); ++loadStep;
        sprites[5] = loadAnimation("/gcangle.png", "/gcangle.bin", false); ++loadStep;
        sprites[6] = loadAnimation("/gcsplash.png", "/gcsplash.bin", false); ++loadStep;
        sprites[7] = loadAnimation("/gcfrog.png", "/gcfrog.bin", false); ++loadStep;
        sprites[8] = loadAnimation("/gcsnail.png", "/gcsnail.bin", false); ++loadStep;
        if(levelInfo[0] == 5)
        {
            sprites[9] = loadAnimation("/gplife.png", "/gplife.bin", false);
        }
        fillLoadingBar();
        repaint(); serviceRepaints(); loading = false;
        return true;
    }

    private boolean loadElephantAssets() throws Exception
    {
        // The loadStep increments below add up to 19: nine single images, six backgrounds and four
        // sprites.
        startLoadingBar(19, 3);
        loading = true;
        images = new Image[15];
        images[0] = loadImage("/gepitkafeet.png"); repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gelog.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gedoughnut.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gestick.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gebar.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gebarfill.png"); repaint(); serviceRepaints(); ++loadStep;
        images[6] = loadImage("/gebarmarker.png"); repaint(); serviceRepaints(); ++loadStep;
        images[7] = loadImage("/gepitkafall.png"); repaint(); serviceRepaints(); ++loadStep;
        images[8] = loadImage("/gefinish.png"); repaint(); serviceRepaints(); ++loadStep;
        // Loads gebg0.png to gebg5.png into slots 9 to 14.
        for(int i = 0;i < 6;i++)
        {
            images[9 + i] = loadImage("/gebg" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        sprites = new Animation[4];
        sprites[0] = loadAnimation("/geelephant.png", "/geelephant.bin", false); ++loadStep;
        sprites[1] = loadAnimation("/gepitkabody.png", "/gepitkabody.bin", false); ++loadStep;
        sprites[2] = loadAnimation("/gemouse.png", "/gemouse.bin", false); ++loadStep;
        sprites[3] = loadAnimation("/gecrow.png", "/gecrow.bin", false); ++loadStep;
        fontAlt = fontSmall;
        fillLoadingBar();
        repaint(); serviceRepaints(); loading = false;
        return true;
    }

    private boolean loadNutAssets() throws Exception
    {
        startLoadingBar(20, 3);
        loading = true;
        images = new Image[14];
        images[0] = loadImage("/gntable.png"); repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gnbowl.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gcbar.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gcbarfill.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gnmixer.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gnicons.png"); repaint(); serviceRepaints(); ++loadStep;
        images[6] = loadImage("/gnclock.png"); repaint(); serviceRepaints(); ++loadStep;
        images[7] = loadImage("/gnplate.png"); repaint(); serviceRepaints(); ++loadStep;
        images[8] = loadImage("/gnkey.png"); repaint(); serviceRepaints(); ++loadStep;
        images[9] = loadImage("/gnchips.png"); repaint(); serviceRepaints(); ++loadStep;
        images[10] = loadImage("/gntarget.png"); repaint(); serviceRepaints(); ++loadStep;
        // Slots 11 and 12 are never filled here and stay null; releaseAssets still walks the whole
        // array.
        images[13] = loadImage("/gcbg.png"); repaint(); serviceRepaints(); ++loadStep;
        sprites = new Animation[6];
        sprites[0] = loadAnimation("/gnmix.png", "/gnmix.bin", false); ++loadStep;
        sprites[1] = loadAnimation("/gnmallet.png", "/gnmallet.bin", false); ++loadStep;
        sprites[2] = loadAnimation("/gnnuts.png", "/gnnuts.bin", false); ++loadStep;
        sprites[3] = loadAnimation("/gnspudc.png", "/gnspudc.bin", false); ++loadStep;
        sprites[4] = loadAnimation("/gnknife.png", "/gnknife.bin", false); ++loadStep;
        sprites[5] = loadAnimation("/fearrows.png", "/fearrows.bin", false); ++loadStep;
        fontAlt = fontSmall;
        fillLoadingBar();
        repaint(); serviceRepaints(); loading = false;
        return true;
    }

    private boolean loadMopAssets() throws Exception
    {
        startLoadingBar(20, 3);
        loading = true;
        images = new Image[13];
        // This loop runs once, so it loads only gmbar0.png into slot 0; the next loop likewise
        // loads only gmbarfill0.png.
        for(int i = 0;i < 1;i++)
        {
            images[0 + i] = loadImage("/gmbar" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        for(int i = 0;i < 1;i++)
        {
            images[1 + i] = loadImage("/gmbarfill" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        images[2] = loadImage("/gmwin1.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gmwin2.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gmloser1.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gmloser2.png"); repaint(); serviceRepaints(); ++loadStep;
        images[6] = loadImage("/gmhit.png"); repaint(); serviceRepaints(); ++loadStep;
        // The same six backgrounds as the elephant game, here in slots 7 to 12, bringing the
        // increments to 20 with the seven sprites.
        for(int i = 0;i < 6;i++)
        {
            images[7 + i] = loadImage("/gebg" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        sprites = new Animation[7];
        sprites[0] = loadAnimation("/gmpitka0.png", "/gmpitka0.bin", false); ++loadStep;
        sprites[1] = loadAnimation("/gmpitka1.png", "/gmpitka1.bin", false); ++loadStep;
        sprites[2] = loadAnimation("/gmopponent0.png", "/gmopponent0.bin", false); ++loadStep;
        sprites[3] = loadAnimation("/gmopponent1.png", "/gmopponent1.bin", false); ++loadStep;
        sprites[4] = loadAnimation("/gmmop0.png", "/gmmop0.bin", true); ++loadStep;
        sprites[5] = loadAnimation("/gmmop1.png", "/gmmop1.bin", true); ++loadStep;
        sprites[6] = loadAnimation("/gmwin0.png", "/gmwin0.bin", false); ++loadStep;
        fontAlt = fontSmall;
        fillLoadingBar();
        repaint(); serviceRepaints(); loading = false;
        return true;
    }

    private boolean loadTileAssets() throws Exception
    {
        startLoadingBar(8, 3);
        loading = true;
        sprites = new Animation[3];
        sprites[0] = loadAnimation("/gttiles.png", "/gttiles.bin", true); ++loadStep;
        sprites[1] = loadAnimation("/gtcursor.png", "/gtcursor.bin", false); ++loadStep;
        sprites[2] = loadAnimation("/gttilesgui.png", "/gttilesgui.bin", false);
        // The images are allocated after the sprites because the size of the off-screen board in
        // slot 0 comes from the frame size of sprites[0].
        images = new Image[5];
        // Off-screen board of 6 x 5 tiles
        images[0] = Image.createImage(sprites[0].getWidth() * 6, sprites[0].getHeight() * 5);
        repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gtbg.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gnclock.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gtscroll.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gtnext.png");
        fillLoadingBar();
        repaint(); serviceRepaints(); loading = false;
        return true;
    }

    private boolean loadPlifeAssets() throws Exception
    {
        // The loadStep increments below add up to 8: two sprites and six images.
        startLoadingBar(8, 3);
        loading = true;
        sprites = new Animation[2];
        sprites[0] = loadAnimation("/gptiles.png", "/gptiles.bin", false); ++loadStep;
        sprites[1] = loadAnimation("/gplife.png", "/gplife.bin", false); ++loadStep;
        images = new Image[6];
        for(int i = 0;i < 4;i++)
        {
            images[0 + i] = loadImage("/gp" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        images[4] = loadImage("/gppaddle.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gpstar.png"); repaint(); serviceRepaints(); ++loadStep;
        fontAlt = fontSmall;
        fillLoadingBar();
        repaint(); serviceRepaints(); loading = false;
        return true;
    }

    /**
     * Returns false if any loader throws, and true with nothing loaded for a game id outside 0 to
     * 5.
     */
    private boolean loadLevelAssets() throws Exception
    {
        int gameID = 0;
        try
        {
            releaseScreen();
            loading = false;
            if(background != null)
            {
                // When an old background exists, one more repaint is forced before the reference
                // is dropped.
                repaint(); serviceRepaints(); background = null;
            }
            if(gameMode != 6) gameID = gameMode;
                else gameID = gameOrder[gameIndex];
            if(gameID == 0)
            {
                return loadCoinAssets();
            }
            if(gameID == 1)
            {
                return loadElephantAssets();
            }
            if(gameID == 2)
            {
                return loadNutAssets();
            }
            if(gameID == 3)
            {
                return loadMopAssets();
            }
            if(gameID == 4)
            {
                return loadTileAssets();
            }
            if(gameID == 5)
            {
                return loadPlifeAssets();
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Picks the game id the same way as loadLevelAssets. Games 4 and 5 release their sprites
     * before clearing the images, and all others clear the images first. The images array itself
     * is kept with null slots, while the sprites array is set to null.
     */
    private void releaseAssets()
    {
        int gameID = 0;
        if(gameMode != 6) gameID = gameMode;
            else gameID = gameOrder[gameIndex];
        if(gameID == 4 || gameID == 5)
        {
            if(sprites != null)
            {
                for(int i = 0;i < sprites.length;i++)
                {
                    sprites[i].release();
                }
                sprites = null;
            }
            if(images != null)
            {
                for(int i = 0;i < images.length;i++)
                {
                    images[i] = null;
                }
            }
        }
        else
        {
            if(images != null)
            {
                for(int i = 0;i < images.length;i++)
                {
                    images[i] = null;
                }
            }
            if(sprites != null)
            {
                for(int i = 0;i < sprites.length;i++)
                {
                    sprites[i].release();
                }
                sprites = null;
            }
        }
        if(background != null)
        {
            background = null;
        }
        if(bonusCounters != null)
        {
            bonusCounters = null;
        }
        // Runs after every reference has been dropped so the freed bitmaps can be reclaimed before
        // the next loader allocates.
        System.gc();
    }

    // Sine lookup over a 256-step circle, scaled by 256; flag shifts by a quarter turn (cosine)
    static int trigLookup(int angle, boolean flag)
    {
        int idx;
        // For example, angle 0 with flag set becomes 64, which returns 256, while angle 100
        // without it falls in the second quadrant and reads sineTable[28].
        if(flag) angle += 64;
        // Masking with 255 also wraps negative angles: -1 becomes 255, which returns
        // -sineTable[1]. Only sineTable indexes 0 to 63 are ever read.
        idx = angle & 255;
        if(idx < 64) return sineTable[idx];
        if(idx == 64) return 256;
        if(idx <= 128) return sineTable[128 - idx];
        if(idx < 192) return -sineTable[idx - 128];
        if(idx == 192) return -256;
        return -sineTable[256 - idx];
    }

    private static void ensureRandom()
    {
        if(random == null)
            random = new Random();
    }

    private static void releaseRandom()
    {
        if(random != null)
        {
            random = null;
        }
    }

    static int nextRandom()
    {
        ensureRandom();
        return random.nextInt();
    }

    /**
     * Copies the animation's type, position, time and flag into slot idx of the four parallel
     * arrays. An idx at or beyond savedAnimations.length is ignored.
     */
    private void saveAnimationState(int idx, Animation animation)
    {
        if(idx < savedAnimations.length)
        {
            savedAnimations[idx] = animation.getAnimation();
            savedAnimFrames[idx] = animation.getFrame();
            savedFrameTimes[idx] = animation.getFrameTime();
            savedLooping[idx] = animation.isLooping();
        }
    }

    /**
     * Bounds are inclusive on both sides: a rectangle at x 10 with width 5 accepts x from 10 to
     * 15.
     */
    private static boolean pointInRect(int x_a, int y_a, int x_b, int y_b, int x_d, int y_d)
    {
        if((x_a >= x_b) && (x_a <= x_b + x_d) &&
           (y_a >= y_b) && (y_a <= y_b + y_d)) return true;
        return false;
    }

    /**
     * True when any of the four corners of the first rectangle, (x, y) plus its x_d and y_d
     * extents, lies inside the second one, using pointInRect's inclusive test.
     */
    private static boolean anyCornerInRect(int x, int y, int x_d, int y_d, int x_a, int y_a, int x_b, int y_b)
    {
        if(pointInRect(x, y, x_a, y_a, x_b, y_b)) return true;
        if(pointInRect(x + x_d, y, x_a, y_a, x_b, y_b)) return true;
        if(pointInRect(x, y + y_d, x_a, y_a, x_b, y_b)) return true;
        if(pointInRect(x + x_d, y + y_d, x_a, y_a, x_b, y_b)) return true;
        return false;
    }

    /**
     * Returns false only when the store does not exist; any other failure is swallowed and true is
     * returned. levelInfo must hold at least five entries and bestScores six before this runs.
     * starCounts is allocated once, sized to levelInfo, and saveSettings runs on both paths.
     */
    private boolean loadProgress()
    {
        try
        {
            RecordStore rs = null;
            // Passing false opens an existing store without creating one, so a first run throws
            // RecordStoreNotFoundException.
            rs = RecordStore.openRecordStore("gurusave", false);
            if(rs.getNumRecords() > 0)
            {
                // The whole save is one record, id 1, in the field order saveProgress writes.
                byte [] rec = rs.getRecord(1);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(rec));
                languageCode = dataIn.readUTF();
                tutorialFlags = dataIn.readInt();
                totalPoints = dataIn.readInt();
                for(int i = 0;i < LEVEL_MAX;i++)
                {
                    levelInfo[i] = dataIn.readInt();
                }
                for(int i = 0;i < 6;i++)
                {
                    bestScores[i] = dataIn.readInt();
                }
                dataIn.close();
            }
            rs.closeRecordStore();
        }
        catch(RecordStoreNotFoundException e)
        {
            if(starCounts == null)
            {
                starCounts = new int[levelInfo.length];
            }
            saveSettings();
            return false;
        }
        catch(Exception e)
        {
        }
        if(starCounts == null)
        {
            starCounts = new int[levelInfo.length];
        }
        saveSettings();
        return true;
    }

    /**
     * Serializes in the same order loadProgress reads, so adding a field means changing both
     * methods together. Returns false on any exception, for example a null languageCode in writeUTF.
     */
    public final boolean saveProgress()
    {
        RecordStore rs = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        boolean isSave = true;
        byte [] rec;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(languageCode);
            dos.writeInt(tutorialFlags);
            dos.writeInt(totalPoints);
            for(int i = 0;i < LEVEL_MAX;i++)
            {
                dos.writeInt(levelInfo[i]);
            }
            for(int i = 0;i < 6;i++)
            {
                dos.writeInt(bestScores[i]);
            }
            rec = baos.toByteArray();
            rs = RecordStore.openRecordStore("gurusave", true);
            // An existing record 1 is overwritten; otherwise the record is added, which in a new
            // record store receives id 1.
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, rec, 0, rec.length);
            else
                rs.addRecord(rec, 0, rec.length);
            dos.close();
            baos.close();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            isSave = false;
        }
        return isSave;
    }

    /**
     * Resets only the fields in memory; nothing reaches the record store until saveProgress runs.
     * starCounts must already be allocated, as loadProgress does.
     */
    private boolean resetProgress()
    {
        tutorialFlags = 0;
        // After the reset tutorialFlags equals 64, not 0.
        tutorialFlags |= 64;
        for(int i = 0;i < LEVEL_MAX;i++)
        {
            starCounts[i] = 0;
            levelInfo[i] = 0;
        }
        totalPoints = 0;
        for(int i = 0;i < 6;i++)
        {
            bestScores[i] = 0;
        }
        return true;
    }

    private void playMusic(String path, int loopCount, int formatOverride)
    {
        InputStream is = null;
        String type = null;
        int musicFormat = musicType;
        if(player != null)
        {
            player.close();
            player = null;
            System.gc();
        }
        // Any formatOverride other than -1 overrides musicType for this call only, where 0 selects MIDI.
        if(formatOverride != -1)
        {
            musicFormat = formatOverride;
        }
        // The earlier player reference has already been dropped just above, so this test depends
        // only on soundOn.
        if(soundOn && player == null)
        {
            try
            {
                is = getClass().getResourceAsStream(path);
                if(musicFormat == 0)
                    type = "audio/midi";
                else
                    type = "audio/amr";
                player = Manager.createPlayer(is, type);
                // With MMAPI a loop count of -1 repeats without end, which playLevelMusic passes;
                // playResultMusic passes 1 to play once.
                player.setLoopCount(loopCount);
                player.prefetch();
                player.start();
            }
            catch(Exception e)
            {
                // On any failure while creating or starting the player, the reference is cleared
                // so the next call starts from nothing.
                player = null;
                System.gc();
            }
        }
    }

    private void stopMusic()
    {
        // The player is stopped, deallocated and closed in that order, and the reference is
        // cleared even when one of those calls throws.
        if(player != null)
        {
            try
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                System.gc();
            }
            catch(Exception e)
            {
                player = null;
                System.gc();
            }
        }
    }

    /**
     * Modes 3 and 5 use gmgp.mid, modes 1 and 2 gegn.mid, and every other mode, mode 6 included,
     * gcgt.mid.
     */
    private void playLevelMusic()
    {
        String path = "/gcgt.mid";
        if(musicType == 0)
        {
            stopMusic();
            if(gameMode == 3 || gameMode == 5)
                path = "/gmgp.mid";
            else
            {
                if((gameMode == 1) || (gameMode == 2))
                    path = "/gegn.mid";
            }
            if(soundOn)
            {
                stopMusic();
                playMusic(path, -1, -1);
            }
        }
    }

    private void playResultMusic()
    {
        String path = "/win.mid";
        stopMusic();
        // Outside mode 6, level value 5 always picks the fail tune.
        if(levelInfo[0] == 5 && gameMode != 6)
        {
            path = "/fail.mid";
        }
        // Each mode has its own loss test: for example, in mode 0 with levelInfo[0] at 2 the
        // threshold is 2000, so a score of 1500 picks the fail tune; modes 1 to 5 lose on one
        // particular state value each.
        if((gameMode == 0 && score < LEVEL_THRESHOLDS[levelInfo[0]]) ||
           (gameMode == 1 && state == 12) || (gameMode == 2 && state == 25) || (gameMode == 3 && state == 32) ||
           (gameMode == 4 && state == 36) || (gameMode == 5 && state == STATE_GAMEOVERLEV1))
        {
            path = "/fail.mid";
        }
        if(soundOn)
        {
            stopMusic();
            // The last argument 0 forces the MIDI content type whatever musicType is, since
            // win.mid and fail.mid are MIDI files.
            playMusic(path, 1, 0);
        }
    }

    /**
     * Drops any previous menu background and title before loading them again, then sets showTitle.
     */
    private boolean loadMenuImages()
    {
        if(background != null)
        {
            background = null;
        }
        if(titleImage != null)
        {
            titleImage = null;
        }
        background = loadImage("/febg.png");
        titleImage = loadImage("/gurusmall.png");
        showTitle = true;
        return true;
    }
    /*
     * A Canvas that runs menu screens, reads settings, simulates simple sprite motion and draws a
     * loading bar. showScreen resets the bar with startLoadingBar, creates or reuses the shared static
     * MenuScreen, configures it and then fills the bar with fillLoadingBar. handleCommand turns the
     * numeric actions polled from that screen into mode changes, language reloads and setState
     * transitions. getSetting looks in the app properties first and then in a bundled settings text
     * file. The sprite code keeps parallel per-index arrays plus shared velocity fields that
     * updateSprite, checkCollision and initPhysics all change, so the order of their calls changes the
     * results.
     */

    private static final int[] SPARROWBITMAPSIZE = {4096, 4096, 4096};

    private static final int[] CUDOKUBITMAPSIZE = {20480, 20480, 20480};

    private static final int[] STEP_COUNTS = {1, 2, 2, 3, 3, 3};

    private static final int[] ENEMYANIMATIONCOUNTS = {5, 7, 10, 12, 15, 10, 5};

    private static final int[] MAXENEMIES = {6, 8, 8, 10, 12, 9, 3};

    private static final int[] LEVELTIMERS = {60, 48, 38, 24, 18, 12};
    private static int[] BONUSVALUES = {10, 10, 10, 12, 15, 15, 5};
    /**
     * Indexed by levelInfo[4]; the chosen value is written to board[35] when a board is built.
     */
    private static int[] PENALTIES = {4, 8, 12, 16, 20, 0};

    private static final int[] enemySpeed = {15, 20, 25, 30, 35, 1};
    private static final int[] RESULTTIMEOUTS = {180, 140, 120, 120, 120, 120, 10};
    private static final int[] LEVELTILEMAP = {0x0E, 0x14, 0x2C, 0x0E, 0x7E, 0x80};
    private static final int[] OFFSET_X = {0x28, 0x28, 0x28, 0x26, 0x29, 0x33, 0x17, 0x22, 0x27, 0x27, 0x28, 0x2B, 0x2B, 0x35, 0x12, 0x2B};
    private static final int[] OFFSET_Y = {0x06, 0x05, 0x06, 0x04, 0x03, 0x0C, -0x0B, -0x05, 0x16, 0x15, 0x15, 0x14, 0x15, 0x11, -0x04, 0x01};
    private static final int[] ZERO_TABLE = {0x00, 0x00, 0x00, 0x00, 0x00};

    private int offsetY2;
    private int count;
    /**
     * Per-object depth, size and position arrays that drawSprite and drawMarker project to the
     * screen. Index 0 is treated as the player and index 1 as the anchor source.
     */
    private int[] posZ, sizeX, sizeY, sizeZ;
    private int gravity;
    /**
     * Holds at most 24 actions; drawCount is the next write position.
     */
    private int[] drawOrder;
    private int drawCount;
    private int coinScreenY;
    /**
     * Target tier 0..3 for the current throw: it picks the size table, the sprite, the spawn
     * height and the points.
     */
    private int markerMode;
    private boolean animating;

    /**
     * Returns false as soon as configure or loadResources fails, leaving the later steps undone.
     * With testDemo set, the demo variant is chosen only when GMG-Modes is present and not "Off"
     * and GMG-Location is "Menu".
     */
    private boolean showScreen(int cardId, int top, int carousel, int screenSize, boolean isFirstTime, boolean isDemo, boolean fake3d, boolean testDemo, boolean suppressIntro, boolean useScreenSize) throws Exception {
        boolean isDemoEx = false;
        String modes = null;
        if (testDemo) {
            modes = getSetting("GMG-Modes", false);
            String loc = getSetting("GMG-Location", false);
            if (modes != null && !modes.equals("Off") && loc != null && loc.equals("Menu")) {
                quitPromptShown = false;
                isDemoEx = true;
            } else {
                isDemoEx = false;
            }
        }

        // Resets the loading bar to six segments growing 3 pixels per draw; on a 240-pixel-wide
        // canvas the margin is 15 and each segment is (240 - 30) / 6 = 35 pixels.
        startLoadingBar(6, 3);

        if (screenManager == null) {
            screenManager = new GameScreen();
        }
        // init runs on every call, even for a reused manager, so the manager always gets the
        // current messages array after a language change.
        screenManager.init(midlet, this, messages, fontLarge, fontSmall);
        if (!screenManager.build(cardId, top, carousel, screenSize, isFirstTime, isDemo, fake3d, isDemoEx, suppressIntro)) {
            return false;
        }

        if (useScreenSize) {
            loading = true;
            if (!screenManager.loadAllResources()) {
                return false;
            }
        }

        if (isDemo || (isFirstTime && fake3d)) {
            screenManager.reloadTutorialArrows();
        }

        // Outside screen 21, enabled sound only marks music as pending and backdates
        // stateStartTime by 1000 ms; on screen 21 the music is stopped instead.
        if (screenState != 21) {
            if (soundOn) {
                musicPending = true;
                stateStartTime = System.currentTimeMillis() - 1000;
            }
        } else if (soundOn) {
            stopMusic();
        }

        // Raises barOffset above one segment width, so the next drawLoadingBar clamps it to segmentWidth
        // and shows the current segment complete.
        fillLoadingBar();

        repaint();
        // serviceRepaints makes the repaint finish before the saved stage is restored.
        serviceRepaints();

        // The pending stage is used only outside demo mode and is then cleared to -1 so it is
        // applied once.
        if (!isDemo && nextStage != -1) {
            int playerIndex = 0;
            screenManager.restoreStage(nextStage);

            nextStage = -1;
        }

        if (screenState != 21 && state < 0) {
            state = 0;
        }
        return true;
    }

    /**
     * Needs gameOrder to hold at least five entries and levelInfo at least five values; starts from
     * the identity order 0 to 4 before shuffling.
     */
    private void randomizeOrder() {
        int r, bucketStart;
        // kept across rounds: a value outside every bucket reuses the previous index
        int source = 0, target = 0;
        for (int t = 0; t < 5; t++) {
            gameOrder[t] = t;
        }

        // shuffle the order with 10 random swaps
        for (int t = 0; t < 10; t++) {
            r = nextRandom() & 0xFFFF; // 0 ~ 65535
            bucketStart = 0;

            for (int bucket = 0; bucket < 5; bucket++) {
                // Each bucket spans 65536 / 5 = 13107 values, so r = 30000 falls in bucket 2
                // (26214 to 39320); r = 65535 matches no bucket.
                if (r >= bucketStart && r < bucketStart + 65536 / 5) {
                    source = bucket;
                    break;
                }
                bucketStart += 65536 / 5;
            }

            r = nextRandom() & 0xFFFF; // 0 ~ 65535
            bucketStart = 0;

            for (int bucket = 0; bucket < 5; bucket++) {
                if (r >= bucketStart && r < bucketStart + 65536 / 5) {
                    target = bucket;
                    break;
                }
                bucketStart += 65536 / 5;
            }

            // swap 'source' and 'target'
            int swap = gameOrder[source];
            gameOrder[source] = gameOrder[target];
            gameOrder[target] = swap;
        }

        // check for min/max score
        initialMedal = levelInfo[0];
        int maxScore = 0;
        for (int index = 0; index < LEVEL_MAX; index++) {
            if (levelInfo[index] > maxScore) {
                maxScore = levelInfo[index];
            }
            if (levelInfo[index] < initialMedal) {
                initialMedal = levelInfo[index];
            }
        }

        // add 1 if all score equal max
        if (levelInfo[0] == maxScore
                && levelInfo[1] == maxScore
                && levelInfo[2] == maxScore
                && levelInfo[3] == maxScore
                && levelInfo[4] == maxScore) {
            // When all five are equal, for example all 4, maxScore becomes 5, so no entry equals
            // it and startGame lowers none of them.
            maxScore++;
        }

        // save max score
        targetMedal = maxScore;
    }

    /**
     * Two independent checks run in sequence: the first chain handles modes, screens and
     * languages, and the second handles sound on and off; command 25 returns before the second
     * chain.
     */
    private void handleCommand(int x) throws Exception {
        if (x == 40) {

            loading = false;
            setState(8, true);
        } else if (x >= 28 && x <= 33) {
            // Codes 28 to 33 map to game modes 0 to 5, so 30 gives mode 2.
            gameMode = x - 28;
            if (x == 33) {
                setState(8, true);
            }

            loading = false;
        } else if (x == 34) {
            if (gameOrder != null) {
                gameOrder = null;
            }
            // A fresh array of five is needed because randomizeOrder writes indices 0 to 4;
            // gameMode 6 then marks the run through all games.
            gameOrder = new int[5];
            gameIndex = 0;
            randomizeOrder();
            runScore = 0;
            resultShown = true;
            awaitingNext = true;
            challengeFailed = false;

            gameMode = 6;
            setState(17, false);
        } else if (x == 2) {
            if (screenState == 21) {
                resumeFromPause();
            }
        } else if (x == 46 || x == 36) {
            showTitle = false;
        } else if (x == 27) {
            showTitle = true;
        } else if (x == 23) {
            // On screen 7, isLaunchMode(false) is true only for the "Exit" location, which leads
            // to screen 24 rather than 22.
            if (screenState == 7) {
                if (!isLaunchMode(false)) {
                    setState(22, true);
                } else {
                    showTitle = false;
                    setState(24, false);
                }
            } else {

                // In gameMode 6 every game's entry is set to the lowest value before
                // saveSettings runs.
                if (gameMode == 6) {
                    for (int t = 0; t < LEVEL_MAX; t++) {
                        levelInfo[t] = initialMedal;
                    }
                    saveSettings();
                } else {
                    restoreSettings();
                }
                releaseAssets();
                setState(6, false);
            }
        } else if (x == 25) {
            // Progress is reset before it is saved, so the cleared values are what gets stored.
            resetProgress();
            saveProgress();
            loading = false;

            setState(6, false);
            return;
        } else if (x >= 16 && x <= 21) {
            // The language code stored in languageCode is also the suffix that getSetting adds to
            // localized property names.
            if (x == 16) {
                languageCode = "en";
            } else if (x == 17) {
                languageCode = "fr";
            } else if (x == 18) {
                languageCode = "it";
            } else if (x == 19) {
                languageCode = "de";
            } else if (x == 20) {
                languageCode = "es";
            } else if (x == 21) {
                languageCode = "pt";
            }

            // reload texts for the new language
            if (messages != null) {
                // All 116 slots are cleared, then a new array is filled by loadMessages and passed
                // to MenuScreen.setup so the menus use the new texts.
                for (int t = 0; t < 116; t++) {
                    messages[t] = null;
                }
                messages = null;
            }
            messages = new String[116];
            loadMessages();

            GameScreen.initLabels(messages);

            // Screen 7 saves and stays put; screen 4 saves and moves on to screen 5.
            if (screenState == 7) {
                saveProgress();
                screenManager.goBack();
            } else {
                if (screenState == 4) {
                    saveProgress();
                    setState(5, true);
                }

            }
        } else if (x == 45) {
            if (screenState == 23) {
                setState(5, true);
            } else if (screenState == 24) {
                setState(22, true);
            }
        }

        if (x == 6) {
            soundOn = true;
            if (screenState == 7) {
                playMusic("/theme.mid", -1, -1);
            }
        } else if (x == 7) {
            soundOn = false;
            if (screenState == 7) {
                stopMusic();
            }
        } else if (x == 13 || x == 14) {
            vibration = x == 14;
        }
    }

    /**
     * Clearing screenManager makes the next showScreen or toggleScreen build a new one; random
     * state is released and a collection is requested afterwards.
     */
    private static void releaseScreen() {
        if (screenManager != null) {
            screenManager.dispose();
            screenManager = null;
        }

        releaseRandom();
        System.gc();
    }

    /**
     * Replaces every \\uXXXX escape in the text with its character.
     */
    private static String decodeUnicodeEscapes(String template) {
        int offset = 0;
        int totalLength = template.length();

        StringBuffer unescapedString = new StringBuffer();
        char ch;

        while (offset < totalLength) {
            ch = template.charAt(offset);
            // An escape needs all six characters (backslash, 'u', four hex digits), so a cut-off
            // escape at the end of the text is copied as-is.
            if (ch == '\\' && offset + 6 <= totalLength && template.charAt(offset + 1) == 'u') {
                String unicodePattern = template.substring(offset + 2, offset + 6);
                // The four digits are read as hex, so "0041" becomes 'A'; a non-hex digit makes
                // Integer.parseInt throw NumberFormatException.
                unescapedString.append((char) Integer.parseInt(unicodePattern, 16));
                offset += 6;
            } else {
                unescapedString.append(ch);
                ++offset;
            }
        }

        return unescapedString.toString();
    }

    /**
     * Reads the line after the [configName] tag in /GMG/GMG_settings.txt.
     */
    private String readSettingFromFile(String configName) throws Exception {
        InputStream inStream = this.getClass().getResourceAsStream("/GMG/GMG_settings.txt");
        DataInputStream inData = new DataInputStream(inStream);

        StringBuffer sbTag = new StringBuffer();
        StringBuffer sbInfo = new StringBuffer();
        String adImages = null;

        boolean bootFlag = false;
        boolean endLoop = false;
        boolean found = false;

        while (!endLoop) {
            try {
                int utfValue;
                char type;
                utfValue = inData.read();
                if (utfValue == -1) {
                    throw new EOFException();
                }
                // A byte above 127 is merged with the next byte as (first - 194) * 64 + second, so
                // every character after that is read one byte later.
                if (utfValue > 127) {
                    utfValue = (utfValue - 194) * 64;
                    utfValue += inData.read();
                }
                type = (char) utfValue;

                // look for the [tag] first
                if (!found) {
                    // The '[' itself is skipped through continue, so only the characters inside
                    // the brackets build the tag.
                    if (type == '[') {
                        bootFlag = true;
                        continue;
                    } else if (type == ']') {
                        bootFlag = false;
                    }

                    if (bootFlag) {
                        sbTag.append(type);
                    } else {
                        String tag = sbTag.toString();
                        sbTag.delete(0, sbTag.length());

                        if (configName.equals(tag)) {
                            found = true;
                        }
                    }
                } else { // tag found, read its value up to the end of the line
                    // The value ends at the first CR or LF; if the file ends first, adImages stays
                    // null and null is returned.
                    if (type == '\r' || type == '\n') {
                        adImages = decodeUnicodeEscapes(sbInfo.toString());
                        sbTag = null;
                        sbInfo = null;
                        endLoop = true;
                    } else if (type != '=' || sbInfo.length() != 0) {
                        sbInfo.append(type);
                    }
                }
            } catch (EOFException ex) {
                endLoop = true;
                break;
            }
        }

        inData.close();
        return adImages;
    }

    /**
     * Example with suffixLocale, name "Title" and languageCode "fr": it tries property "Title-gn",
     * then "Title-fr", then tag [Title-fr] in the settings file. Property values are unescaped
     * only in the suffixed lookups; file values are always unescaped.
     */
    public final String getSetting(String name, boolean suffixLocale) throws Exception {
        String setting = null;
        String property = name;
        String value = null;

        if (suffixLocale) {
            value = midlet.getAppProperty(property + "-gn");
        }

        if (suffixLocale && value != null) {
            setting = value;
            setting = decodeUnicodeEscapes(setting);
            return setting;
        } else {
            if (suffixLocale) { // query with language suffix
                property = name + "-" + languageCode;
            }
            value = midlet.getAppProperty(property);

            if (suffixLocale && value != null) {
                value = decodeUnicodeEscapes(value);
            } else if (value == null) { // look up information from GMG_settings.txt
                value = readSettingFromFile(property);
            }
            return value;
        }
    }

    /**
     * Does nothing when the URL or the GMG-AppState setting is null or the state is neither "Open"
     * nor "Close"; music is stopped before the request in both handled cases.
     */
    public final void openLink(String strURL) throws Exception {
        String appState = getSetting("GMG-AppState", false);
        if (appState == null || strURL == null) {
            return;
        }

        if (appState.equals("Open")) { // open the link
            stopMusic();
            System.out.println("Alex 1:" + strURL);
            midlet.platformRequest(strURL);
        } else if (appState.equals("Close")) { // open then close
            stopMusic();

            // Errors from the request are swallowed so that destroyApp still runs in "Close" mode.
            try {
                System.out.println("Alex 2:" + strURL);
                Thread.yield();
                Thread.sleep(10);
                midlet.platformRequest(strURL);
            } catch (Exception ex) {
            }

            midlet.destroyApp(true);
        }
    }

    /**
     * && binds tighter than ||, so the result is true only when the modes are "On" or "Slideshow"
     * and the location is "Boot" when opening or "Exit" when not.
     */
    private boolean isLaunchMode(boolean opening) throws Exception {
        String appMode = getSetting("GMG-Modes", false);
        if (appMode != null && (appMode.equals("On") || appMode.equals("Slideshow"))) {
            String location = getSetting("GMG-Location", false);
            if (location == null) {
                return false;
            } else if (opening && location.equals("Boot") || (!opening && location.equals("Exit"))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * With a manager, its polled action goes to handleCommand, and reaching screen 5 releases the
     * manager; without one, a manager covering the full canvas is built for the slideshow.
     */
    private void toggleScreen() throws Exception {
        if (screenManager != null) {
            handleCommand(screenManager.processInput());

            if (screenState == 5) {
                releaseScreen();
            }
        } else {
            stopMusic();

            screenManager = new GameScreen();
            screenManager.init(midlet, this, messages, fontLarge, fontSmall);
            screenManager.showMoreGames(0, 0, getWidth(), getHeight());
            screenManager.releaseResources();
            screenManager.loadMoreGamesImages();
        }
    }

    // Resume the game flow from pause
    private void resumeFromPause() {
        // Card 17 is mapped through the shuffled order to the screen of the game to resume.
        int cardId = previousState;
        int playerIndex = 0;

        if (cardId == 17) {
            cardId = 10 + gameOrder[gameIndex];
        }

        // The screen is released and state reset before the timers are moved, and setState runs
        // last.
        releaseScreen();
        playLevelMusic();

        long traceStamp = System.currentTimeMillis();

        // number of timers to shift for the resumed card
        if (cardId == 10) {
            // Cards 10 to 15 set how many timestamps to move; card 12 depends on state (16, 19 or
            // 22), and any other card or state moves none.
            playerIndex = 2;
        } else if (cardId == 11) {
            playerIndex = 3;
        } else if (cardId == 13) {
            playerIndex = 3;
        } else if (cardId == 12) {
            if (state == 16) {
                playerIndex = 2;
            } else if (state == 19) {
                playerIndex = 4;
            } else if (state == 22) {
                playerIndex = 2;
            }
        } else if (cardId == 14) {
            playerIndex = 3;
        } else if (cardId == 15) {
            playerIndex = 6;
        }

        // shift timers by the time spent paused
        for (int t = 0; t < playerIndex; t++) {
            // Example: paused at lastTick 10000 ms and resumed at 13500 ms, each moved timer and
            // stateStartTime gains 3500 ms, so elapsed times leave out the pause.
            timestamps[t] += traceStamp - lastTick;
        }
        stateStartTime += traceStamp - lastTick;

        setState(cardId, false);
    }

    /**
     * Any index outside 0 to 5 returns 0 without reading bestScores.
     */
    public final int getScoreEntry(int index) {
        if (index < 0 || index >= 6) {
            return 0;
        }
        return bestScores[index];
    }

    // Repaint now and advance the progress bar by one step
    public final void pump() {
        repaint();
        serviceRepaints();
        loadStep++;
    }

    /**
     * The same index addresses cursorX, cursorY, posZ, sizeX, sizeY and sizeZ; slots 3 to 10 hold
     * the trail built by initPhysics.
     */
    private void setPosition(int index, int x, int y, int z) {
        this.cursorX[index] = x;
        this.cursorY[index] = y;
        this.posZ[index] = z;
    }

    /**
     * box must hold at least three values, stored as sizeX, sizeY and sizeZ.
     */
    private void setSpriteBox(int index, int[] box) {
        this.sizeX[index] = box[0];
        this.sizeY[index] = box[1];
        this.sizeZ[index] = box[2];
    }

    /**
     * Copies all six columns, so the target slot becomes an exact copy of the source.
     */
    private void copySprite(int source, int target) {
        cursorX[target] = cursorX[source];
        cursorY[target] = cursorY[source];
        posZ[target] = posZ[source];
        sizeX[target] = sizeX[source];
        sizeY[target] = sizeY[source];
        sizeZ[target] = sizeZ[source];
    }

    /**
     * @param flags bit0 = movement, bit1 = gravity
     * @return 2 when the floor is reached, else 0
     */
    private int updateSprite(int index, int flags) {
        // Position changes by the shared velocities, so calls for different indices affect one
        // another through cursorColumn, offsetY2, deltaZ and count.
        int status = 0;

        if ((flags & 1) == 1) {
            // trigLookup is scaled by count and shifted right 8: count 4096 with a lookup of 128
            // gives (4096 * 128) >> 8 = 2048.
            cursorColumn = (count * trigLookup(drift, false)) >> 8;
            deltaZ = (count * trigLookup(drift, true)) >> 8;

            // decay the speed toward zero
            if (count > 0) {
                // Speed moves 8 toward zero per call without passing it: 20 becomes 12, then 4,
                // then 0, and -5 becomes 0.
                count -= 8;
                if (count < 0) {
                    count = 0;
                }
            } else {
                count += 8;
                if (count > 0) {
                    count = 0;
                }
            }
        }

        cursorX[index] += cursorColumn;
        cursorY[index] += offsetY2;
        posZ[index] += deltaZ;

        // Acceleration from gravity
        if ((flags & 2) == 2) {
            // Gravity is applied after the move, so it only affects the next call.
            offsetY2 -= gravity;
        }

        // Test ground
        if ((offsetY2 < 0) && (cursorY[index] <= floorLevel)) {
            status = 2;

            cursorY[index] = floorLevel;

            if (index == 0) {
                cursorY[index] = cursorY[index] - sizeY[index];
            }

            offsetY2 = 0;
            count = 0;
        }

        return status;
    }

    /**
     * @return 5 when sprite 0 is not above sprite 1, 3 or 1 on a new contact, else 0
     */
    private int checkCollision() {
        // Compares sprite 0 with sprite 1, using cursorX and posZ as positions and sizeX as the
        // extent on both axes.
        int col;

        int l1, r1, b1, t1;	// Sprite 1
        int l2, r2, b2, t2;	// Sprite 2
        l1 = cursorX[0];
        b1 = cursorY[0];
        t1 = posZ[0];
        r1 = sizeX[0];

        l2 = cursorX[1];
        b2 = cursorY[1];
        t2 = posZ[1];
        r2 = sizeX[1];

        // Stop processing if no collision at all
        if (b1 <= b2) {
            col = 5;
            return col;
        }

        // Contact needs sprite 0's posZ span to reach sprite 1 and sprite 0's cursorX span to lie
        // strictly inside sprite 1's.
        if ((t1 + r1) >= t2) {
            // If they are vertically ranged
            if ((l1 > l2) && ((l1 + r1) < (l2 + r2))) {
                if (b1 < (b2 + r2)) {
                    if (((t1 + r1) >= t2) && (t1 <= t2)) {
                        if (count > 0) {
                            // A positive speed is reversed and cut to an eighth: count 80 becomes
                            // -10.
                            count = -count >> 3;
                        }

                        // Result 3 or 1 is returned only when contactMode is not already that
                        // value, so the same contact is not reported twice.
                        if (contactMode != 3) {
                            col = 3;
                            return col;
                        }
                    } else if ((((t1 + r1) >= (t2 + r2)) && (t1 <= (t2 + r2)))) {
                        if (contactMode != 3) {
                            col = 3;
                            return col;
                        }
                    } // Sidecol
                    else if ((t1 > t2) && ((t1 + r1) < (t2 + r2))) {
                        if (contactMode != 1) {
                            col = 1;
                            return col;
                        }
                    }
                }
            } // Test for wedging between sprites
            else if ((contactMode == 1) && ((l1 < l2) && ((l1 + r1) > l2))) {
                // With contactMode 1, overlapping sprite 1's near edge makes drift positive and
                // its far edge makes it negative.
                if (drift < 0) {
                    drift = -drift;
                }
            } else if ((contactMode == 1) && ((l1 < (l2 + r2)) && ((l1 + r1) > (l2 + r2)))) {
                if (drift > 0) {
                    drift = -drift;
                }
            }
        }

        col = 0;
        return col;
    }

    /**
     * Picks the last row whose base is at least the scaled width of the sprite.
     */
    private int depthFrame(int index, int[] rowBase, int channelCount) {
        int row = 0;
        int rowWidth = 0;

        // The + binds tighter than >>, so the lookup uses (posZ + depthOffset) >> 10; at 65536 or
        // more the factor is fixed at 96.
        int scale = (posZ[index] + depthOffset) < 65536 ? 256 - 3 * (trigLookup(posZ[index] + depthOffset >> 10, false) >> 2) : 96;
        rowWidth = (scale * 171) >> 8;
        // Example: factor 96 gives 96 * 171 >> 8 = 64, and sizeX of 65536 leaves 64; with rowBase
        // {100, 80, 60} rows 0 and 1 qualify, so row 1 is returned, and 0 if none qualify.
        rowWidth = (rowWidth * sizeX[index]) >> 16;

        for (int t = 0; t < channelCount; t++) {
            if ((rowBase[t] >= rowWidth)) {
                row = t;
            }
        }
        return row;
    }

    /**
     * Returns the row to keep; on a change, outro restarts the animation on the new row with the
     * same speed, start time and looping, otherwise it jumps straight to the frame.
     */
    private int updateDepthFrame(int index, int spriteIndex, int[] rowBase, int channelCount, int cId, boolean outro) {
        int newRow = 0;
        long timeStamp = 0;
        boolean loop = false;
        int avSpeed = 0;

        int level = cId;
        newRow = depthFrame(index, rowBase, channelCount);

        if ((level != newRow)) {
            if (outro) { // restart the animation on the new row
                avSpeed = sprites[spriteIndex].getFrame();
                timeStamp = sprites[spriteIndex].getFrameTime();
                loop = sprites[spriteIndex].isLooping();
                sprites[spriteIndex].setAnimationState(newRow, avSpeed, timeStamp, loop);
            } else { // Change instantly
                sprites[spriteIndex].setAnimation(newRow);
            }
            level = newRow;
        }

        return level;
    }

    /**
     * Actions beyond the 24th are dropped without notice.
     */
    private void queueDraw(int action) throws Exception {
        if (drawCount < 24) {
            drawOrder[drawCount++] = action;
        }
    }

    /**
     * Moves with both movement and gravity delta times and returns only the last step's status, so
     * an earlier landing result 2 is lost.
     */
    private int stepSprite(int index, int delta) {
        int status = 0;
        for (int t = 0; t < delta; t++) {
            status = updateSprite(index, 3);
        }
        return status;
    }

    /**
     * The shared velocity fields are not reset between slots, so each of slots 4 to 10 continues
     * from where the previous one ended, giving eight predicted positions four updates apart.
     * Needs arrays of at least 11 entries.
     */
    private void initPhysics() throws Exception {
        copySprite(0, 3);
        if (state == 3) {
            count = 4096;
        } else {
            count = baseSpin;
        }
        if (this.state == 3) {
            drift = baseSpin;
        }

        updateSprite(3, 3);

        for (int t = 0; t < 7; t++) {
            copySprite(3 + t, 3 + t + 1);
            stepSprite(3 + t + 1, 4);
        }
    }

    /**
     * The order of actions 0, 1 and 2 depends on where posZ[0] lies against sprite 1's span;
     * action 2 is added only when markerMode is 0.
     */
    private void buildDrawOrder(boolean multiCombo) throws Exception {
        drawCount = 0;
        for (int t = 0; t < 24; t++) {
            drawOrder[t] = 0;
        }

        if (posZ[1] > posZ[0]) {
            if (markerMode == 0) {
                queueDraw(2);
            }
            queueDraw(1);
            if (!multiCombo) {
                queueDraw(0);
            }
        } else if ((posZ[0] > posZ[1]) && (posZ[0] < (posZ[1] + sizeZ[1]))) {
            if (markerMode == 0) {
                queueDraw(2);
            }
            queueDraw(0);
            queueDraw(1);
        } else if (posZ[0] > (posZ[1] + sizeZ[1])) {
            queueDraw(0);
            if (markerMode == 0) {
                queueDraw(2);
            }
            queueDraw(1);
        }

        if (multiCombo) {
            // The trail slots are queued from 10 down to 3, then action 0 closes the combo.
            for (int t = 7; t >= 0; t--) {
                queueDraw(3 + t);
            }

            queueDraw(0);
        }
    }

    private void updatePendingClear(int status) {
        // Animation stops only in contactMode 1 with targetScreenY and coinScreenY both set, once coinScreenY reaches
        // targetScreenY or the collision result is 5.
        if ((contactMode == 1) && (targetScreenY != -1) && (coinScreenY != -1)) {
            if (((coinScreenY >= targetScreenY) || (status == 5))) {
                animating = false;
            }
        }
    }

    private void startGame(int taskId) {
        int gameId = 0;
        // In gameMode 6 the task id picks the game, otherwise the current mode does; example:
        // gameMode 3 gives gameId 3 and screen 13.
        if (this.gameMode == 6)
        {
            gameId = taskId;
        } else {
            gameId = this.gameMode;
        }

        score = 0;
        contactMode = 0;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;

        upPressed = false;
        quitPromptShown = false;
        newBestScore = false;

        if (board != null) {
            board = null;
        }

        if (background != null) {
            background = null;
        }

        // A set tutorialFlags bit jumps straight to that game's fixed state; a clear one wipes the
        // counters, panel and pageStarts and sets a negative state from -1 to -6. A gameId outside 0
        // to 5 leaves state and nextStage unchanged.
        switch (gameId) {
            case 0:
                if ((this.tutorialFlags & 0x01) == 0x01) {
                    state = 0;
                    animating = false;
                } else {
                    initialized = false;
                    messageIndex = messageStep = pageOffset = 0;
                    dialogImage = null;

                    pageStarts = null;
                    pageCount = 0;

                    state = -1;
                }

                nextStage = 6;
                break;

            case 1:

                if ((this.tutorialFlags & 0x04) == 0x04) {
                    state = 9;
                } else {
                    initialized = false;
                    messageIndex = messageStep = pageOffset = 0;
                    dialogImage = null;

                    pageStarts = null;
                    pageCount = 0;

                    state = -2;
                }

                nextStage = 3;
                break;

            case 2:

                if ((this.tutorialFlags & 0x02) == 0x02) {
                    state = 14;
                } else {
                    initialized = false;
                    messageIndex = messageStep = pageOffset = 0;
                    dialogImage = null;

                    pageStarts = null;
                    pageCount = 0;

                    state = -3;
                }

                nextStage = 5;
                break;

            case 3:
                if ((this.tutorialFlags & 0x08) == 0x08) {
                    state = 27;
                } else {
                    initialized = false;
                    messageIndex = messageStep = pageOffset = 0;
                    dialogImage = null;

                    pageStarts = null;
                    pageCount = 0;

                    state = -4;
                }

                nextStage = 7;
                break;

            case 4:

                if ((this.tutorialFlags & 0x10) == 0x10) {
                    state = STATE_INIT;
                } else {
                    initialized = false;
                    messageIndex = messageStep = pageOffset = 0;
                    dialogImage = null;

                    pageStarts = null;
                    pageCount = 0;

                    state = -5;
                }

                nextStage = 4;
                break;

            case 5:

                if ((this.tutorialFlags & 0x20) == 0x20) {
                    state = 38;
                } else {
                    initialized = false;
                    messageIndex = messageStep = pageOffset = 0;
                    dialogImage = null;

                    pageStarts = null;
                    pageCount = 0;

                    state = -6;
                }

                nextStage = 8;
                break;
        }

        if (this.gameMode == 6)
        {
            // An entry at the current maximum is lowered by one, and nextStage is forced to 1 for
            // the sequence.
            if (levelInfo[gameId] == targetMedal) {
                levelInfo[gameId] -= 1;
            }

            nextStage = 1;
            levelPending = true;
        }

        this.stopMusic();

        // Music is stopped and state reset before the screen for game 10 + gameId is shown.
        playLevelMusic();

        setState(10 + gameId, false);
    }

    // Start loading sequence, call before screen transition
    private void startLoadingBar(int loadCount, int loadDelay) {
        int tempBarWidth = getWidth() >> 4; // Margin

        // Two margins of width / 16 are taken off, then the rest is split into loadCount segments.
        segmentWidth = (getWidth() - (tempBarWidth << 1)) / loadCount;
        loadStep = 0;
        barOffset = 0;
        barSpeed = loadDelay;

        loading = false;
    }

    /**
     * Setting barOffset to the full width only matters because drawLoadingBar later clamps it to one
     * segment.
     */
    private void fillLoadingBar() {
        int tempBarWidth = getWidth() >> 4; // Margin
        barOffset = getWidth() - (tempBarWidth << 1);
    }

    // Draw progress bar based on current load step
    private void drawLoadingBar(Graphics graphics) {
        // Example on 240x320: margin 15, full width 210, bar height 20, top at 320 - 40 = 280;
        // segmentWidth 35, loadStep 2 and barOffset 12 give 82 pixels filled.
        int xpos, ypos;
        int tempWidth = getWidth() >> 4;
        int barWidthTemp = getWidth() - (tempWidth << 1); // Same as fillLoadingBar

        ypos = getHeight() >> 4;

        xpos = segmentWidth * loadStep;

        // barOffset is reset only by startLoadingBar, so once it reaches segmentWidth each later step shows
        // its segment already full.
        barOffset += barSpeed;

        if (barOffset > segmentWidth) {
            barOffset = segmentWidth;
        }

        xpos += barOffset;

        // The fill is clamped to the full width, so extra stepProgress calls never overflow the
        // base.
        if (xpos > barWidthTemp) {
            xpos = barWidthTemp;
        }

        graphics.setColor(2031679);

        // Fill base
        graphics.fillRect(tempWidth, getHeight() - (ypos << 1), barWidthTemp, ypos);

        // Fill bar
        graphics.setColor(6491064);
        graphics.fillRect(tempWidth, getHeight() - (ypos << 1), xpos, ypos);

        // Draw outline
        graphics.setColor(16303616);
        // The outline uses the fill width, so it outlines only the filled part.
        graphics.drawRect(tempWidth, getHeight() - (ypos << 1), xpos, ypos);
    }
    /*
     * Runs one canvas minigame through a single integer `state` that updateCoinGame reads once per call.
     * Negative states page instruction text through a panel, and updateDialog caches where each page
     * starts in `pageStarts`. States 0 to 8 run a throw round: an aim value swings until fire is pressed,
     * a power value swings while fire is held, and the locked values fly until checkCollision ends the
     * throw and it is scored. updateHolds, updateBalance, updateScore and rollNextPhase drive a
     * balance value that must stay within 0..100. State 0, or the state -1 start, must allocate the
     * per-entity arrays and `timestamps` before any round state reads them.
     */

    /**
     * Passed to setSize for entity 0 each time a round starts in state 1.
     */
    private static final int[] PLAYER_SIZE =
        { 4096, 4096, 4096 };

    /**
     * State 1 passes one of the four TARGET_SIZE_MODE tables to setSize for entity 1, picked by
     * markerMode 0..3.
     */
    private static final int[] TARGET_SIZE_MODE_0 =
        { 20480, 20480, 20480 };

    private static final int[] TARGET_SIZE_MODE_1 =
        { 22528, 16384, 16384 };

    private static final int[] TARGET_SIZE_MODE_2 =
        { 14336, 6400, 12800 };

    private static final int[] TARGET_SIZE_MODE_3 =
        { 16384, 16384, 16384 };

    /**
     * Passed to updateDepthFrame with a count of 3: this table is used for the player,
     * TARGET_FRAME_OFFSETS for target mode 0.
     */
    private static final int[] PLAYER_FRAME_OFFSETS =
        { 24, 20, 16 };

    private static final int[] TARGET_FRAME_OFFSETS =
        { 70, 61, 53 };

    /**
     * Indexed by levelInfo[0] (0..5): pickTier turns entry n into a random tier in 0..n, so level
     * 0 gives tiers 0 and 1 and levels 3 to 5 give tiers 0..3.
     */
    private static final int[] TARGET_TYPE_COUNTS =
        { 1, 2, 2, 3, 3, 3 };

    /**
     * Indexed by levelInfo[0] in spawnTarget: entry 1 allows heights 30720 and 40960 for tier 0,
     * and entry 2 also allows 61440.
     */
    private static final int[] TARGET_HEIGHT_COUNTS =
        { 1, 1, 2, 2, 2, 2 };

    private static final int[] STAGE_STEPS =
        { 5, 7, 10, 12, 15, 10, 5 };

    private static final int[] STAGE_SPANS =
        { 6, 8, 8, 10, 12, 9, 3 };

    private static final int[] LAYOUT_TRIPLES =
        { 0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4 };

    /**
     * Scoring window in seconds, indexed by levelInfo[1]; updateScore reads it only while
     * levelInfo[1] is below 5.
     */
    private static final int[] SCORING_SECONDS =
        { 15, 20, 25, 30, 35, 1 };

    private static final int[] POINT_OFFSETS_X =
        { 40, 40, 40, 38, 41, 51, 23, 34, 39, 39, 40, 43, 43, 53, 18, 43 };

    private static final int[] POINT_OFFSETS_Y =
        { 6, 5, 6, 4, 3, 12, -11, -5, 22, 21, 21, 20, 21, 17, -4, 1 };

    /**
     * Each script has FRAMES and TIMES arrays of equal length (5 here; 11, 9 and 24 below), and
     * the longer scripts also have a FLAGS array of that length.
     */
    private static final int[] SHORT_SCRIPT_FRAMES =
        { 4, 2, 0, 3, 1 };

    private static final int[] SHORT_SCRIPT_TIMES =
        { 3000, 80, 1000, 1250, 80 };

    private static final int[] LONG_SCRIPT_FLAGS =
        { 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1 };

    private static final int[] LONG_SCRIPT_FRAMES =
        { 4, 2, 2, 0, 3, 0, 3, 0, 3, 1, 1 };

    private static final int[] LONG_SCRIPT_TIMES =
        { 2225, 80, 80, 750, 125, 750, 125, 750, 125, 80, 80 };

    private static final int[] MEDIUM_SCRIPT_FLAGS =
        { 0, 0, 1, 1, 1, 1, 0, 0, 0 };

    private static final int[] MEDIUM_SCRIPT_FRAMES =
        { 4, 2, 0, 3, 0, 3, 0, 3, 1 };

    private static final int[] MEDIUM_SCRIPT_TIMES =
        { 2000, 80, 750, 125, 750, 125, 750, 125, 80 };

    private static final int[] DOUBLE_SCRIPT_FLAGS =
        { 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1 };

    private static final int[] DOUBLE_SCRIPT_FRAMES =
        { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 1 };

    private static final int[] DOUBLE_SCRIPT_TIMES =
        { 2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 80 };
    /**
     * Set when the round clock runs out or when matches are found; while it is set the clock stops
     * and updateFlashing animates marked cells.
     */
    private boolean actionDone;
    private int markerOffsetX;
    private int markerOffsetY;
    /**
     * Starts at 50 and leans the catch point in phase 2. Divided by 20 it also picks the sprites[1]
     * animation.
     */
    /**
     * Kept within 0..100; touching either limit sets state 12 in updateScore.
     */
    private int balance;
    private int combo;
    private int level;
    /**
     * Countdown value in mode 100, and the first submitted answer (-1 when none yet) in the quiz.
     */
    private int countdown;

    public static String titleText = null;
    public static String subtitleText = null;

    /**
     * Returns null for a mode outside 0..5 unless state is -7, which always wins with its own
     * three messages.
     */
    public final String buildInstructionText() {
        String s2 = null;

        String s3 = "\\n\\n";

        int i = 0;

        // In gameMode 6 the mode comes from the sequence, so each step of the sequence gets its
        // own instructions.
        if (gameMode != 6) {
            i = gameMode;
        } else {
            i = gameOrder[gameIndex];
        }

        switch (i) {
            case 0:
                s2 = messages[89] + s3
                    + messages[90];
                break;

            case 1:
                s2 = messages[91] + s3
                    + messages[92];
                break;

            case 2:
                s2 = messages[93] + s3
                    + messages[94];
                break;

            case 3:
                s2 = messages[95] + s3
                    + messages[96];
                break;

            case 4:
                s2 = messages[97] + s3
                    + messages[98];
                break;

            case 5:
                s2 = messages[99] + s3
                    + messages[100];
                break;

            default:
                break;
        }

        // Checked after the switch so the -7 text replaces whatever the mode chose.
        if (state == -7) {
         s2 = messages[86] + s3 + messages[87] + s3 + messages[88];
        }

        return s2;
    }

    /**
     * Returns false only once bit 64 is set, which happens when the -7 screen's pages are used up
     * in advanceState.
     */
    public final boolean isActive() {
        if ((tutorialFlags & 64) != 64) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the current text screen is finished, after marking it in tutorialFlags and
     * choosing the next state, and true while text remains. updateDialog calls clearResources on
     * false.
     */
    private boolean advanceState() {
        if (state != -7 && state != -8 && state != -9) {
            int i = 0; 
            
            if (gameMode != 6) {
                i = gameMode;
            } else {
                i = gameOrder[gameIndex];
            }

            // Each mode owns two messages, so with messageStep at 0 messageIndex is the first index and the
            // screen ends only once messageIndex passes the second: mode 0 uses 89 and 90 and ends at
            // 91.
            if (i == 0) {
                messageIndex = 89 + messageStep;
                if (messageIndex > 90) {
                    tutorialFlags |= 1;
                    state = 0;
                    animating = true;
                    // Mode 0 goes straight to state 0 with animating already true, so updateCoinGame
                    // skips the reset there and only waits out its 2 s before state 1.
                    timestamps[0] = System.currentTimeMillis();
                    return false;
                }
            } else if (i == 1) {
                messageIndex = 91 + messageStep;
                if (messageIndex > 92) {
                    tutorialFlags |= 4;
                    state = 9;
                    return false;
                }
            } else if (i == 2) {
                messageIndex = 93 + messageStep;
                if (messageIndex > 94) {
                    tutorialFlags |= 2;
                    state = 14;
                    return false;
                }
            } else if (i == 3) {
                messageIndex = 95 + messageStep;
                if (messageIndex > 96) {
                    tutorialFlags |= 8;
                    state = 27;
                    return false;
                }
            } else if (i == 4) {
                messageIndex = 97 + messageStep;
                if (messageIndex > 98) {
                    tutorialFlags |= 16;
                    state = STATE_INIT;
                    return false;
                }
            } else if (i == 5) {
                messageIndex = 99 + messageStep;
                if (messageIndex > 100) {
                    tutorialFlags |= 32;
                    state = 38;
                    return false;
                }
            }
        } else if (state == -8) {
            // Example: levelInfo[0] of 3 and messageStep of 0 gives messageIndex 104, which is not below 101
            // + 2, so the text stays. With messageStep of 2, messageIndex is 102 and the code moves to state
            // 45.
            if (challengeWon) {
                messageIndex = 101 + (levelInfo[0] - messageStep);
            } else {
                messageIndex = 106;
            }
            if (challengeWon && messageIndex < 101 + (levelInfo[0] - 1)) {
                state = STATE_WON_BLINK;
                stateStartTime = System.currentTimeMillis();
                highlight = true;
                return false;
            }
        } else if (state == -9) {
            // The -9 screen has the single message 110 and ends at 111 with state 48.
            messageIndex = 110 + messageStep;
            if (messageIndex > 110) {
                state = 48;
                return false;
            }
        } else if (state == -7) {
            messageIndex = 86 + messageStep;
            if (messageIndex > 88) {
                tutorialFlags |= 64;
                state = 0;
                showTitle = true;
                return false;
            }
        }
        // Reached for every state with no finishing rule, so the text screen keeps showing.
        return true;
    }

    /**
     * Leaves pageStarts as [0, -1, -1, ...] with pageCount 1, so the first page starts at offset 0
     * and the next is unmeasured.
     */
    private void resetHistory() {
        for (int i = 0; i < pageStarts.length; i++) {
            pageStarts[i] = -1;
        }

        pageCount = 0;
        pageStarts[pageCount++] = 0;
    }

    /**
     * Handles one tick of a text screen. It loads the panel art on first use, then moves one page
     * forward on down or one page back on back. Down is handled first and returns, so a back press
     * in the same tick waits for the next call.
     */
    private void updateDialog() throws Exception {
        if (!advanceState()) {
            clearResources();
            return;
        }

        boolean bFlag = false;
        if (dialogImage == null) {
            dialogImage = loadImage("/tutbg.png");
        }
        if (dialogPortrait == null) {
            dialogPortrait = loadImage("/tuthead.png");
        }
        if (pageArrows == null) {
            pageArrows = loadAnimation("/tutarrows.png", "/tutarrows.bin", false);
        }

        // pageStarts is null after clearResources, so a new screen always restarts at the first page.
        if (pageStarts == null) {
            pageStarts = new int[116];
            resetHistory();
            hasPreviousPage = false;
            hasNextPage = true;
        }
        
        if (downPressed) {
            // States -8 and -9 show the single message messages[messageIndex] instead of the two-part
            // mode text, and at the last page they clear hasNextPage even on the cached path.
            if (state == -8 || state == -9) {
                bFlag = true;
            }
            hasPreviousPage = true;
            // Grows the array by one slot when the index reaches the last slot, so
            // pageStarts[pageCount] can still be read below.
            if (pageCount == pageStarts.length - 1) {
                int[] grown = new int[pageStarts.length + 1];
                System.arraycopy(pageStarts, 0, grown, 0, pageStarts.length);
                pageStarts = grown;
                pageStarts[pageCount] = -1;
            }
            // This page start was never measured: wrap the text from the previous start to get the
            // next offset, and record it.
            if (pageStarts[pageCount] == -1) {
                // The panel is centred horizontally, with its bottom half a panel height above the
                // screen bottom: a 320-high screen and an 80-high panel give panelY 320 - 120 =
                // 200.
                int panelX = (getWidth() >> 1) - (dialogImage.getWidth() >> 1);
                int panelY = getHeight() - (dialogImage.getHeight() + (dialogImage.getHeight() >> 1));
                int panelWidth = dialogImage.getWidth();
                int panelHeight = dialogImage.getHeight();
                int margin = fontSmall.stringWidth("M");
                int start = pageStarts[pageCount - 1];
                // Shift binds looser than minus, so padding is (panelHeight - lines * lineHeight)
                // / 2. For example, 80 and 12 give 5 lines and a padding of 10. The width handed
                // to wrapText leaves one "M" width on each side.
                int lines = panelHeight / fontSmall.getLineHeight() - 1;
                int padding = panelHeight - lines * fontSmall.getLineHeight() >> 1;
                if (bFlag) {
                    pageOffset = fontSmall.drawTextBox(null, messages[messageIndex], start, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                } else {
                    pageOffset = fontSmall.drawTextBox(null, buildInstructionText(), start, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                }
                // An offset equal to start means the wrap made no progress, so nothing is
                // recorded.
                if (pageOffset != start || bFlag) {
                    int next;
                    if (pageOffset != start) {
                        pageStarts[pageCount++] = pageOffset;
                    }
                    if (bFlag) {
                        next = fontSmall.drawTextBox(null, messages[messageIndex], pageOffset, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                    } else {
                        next = fontSmall.drawTextBox(null, buildInstructionText(), pageOffset, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                    }
                    // Wrapping once more from the new offset shows whether any text follows; if
                    // the offset does not change, this was the last page.
                    if (next == pageOffset) {
                        hasNextPage = false;
                    }
                }
            } else {
                // The cached path reads the recorded start. If that is the page already shown, it
                // reads one further, and a -1 there means nothing is measured beyond, so the index
                // steps back and the page stays.
                int offset = pageStarts[pageCount++];
                if (pageOffset == offset) {
                    offset = pageStarts[pageCount++];
                    if (offset == -1) {
                        pageCount--;
                        offset = pageOffset;
                        if (bFlag) {
                            hasNextPage = false;
                        }
                    }
                }
                pageOffset = offset;
                // When the next slot is still unmeasured, look ahead as above so hasNextPage is
                // right for the page just reached.
                if (pageCount < pageStarts.length) {
                    if (pageStarts[pageCount] == -1) {
                        int panelX = (getWidth() >> 1) - (dialogImage.getWidth() >> 1);
                        int panelY = getHeight() - (dialogImage.getHeight() + (dialogImage.getHeight() >> 1));
                        int panelWidth = dialogImage.getWidth();
                        int panelHeight = dialogImage.getHeight();
                        int margin = fontSmall.stringWidth("M");
                        int lines = panelHeight / fontSmall.getLineHeight() - 1;
                        int padding = panelHeight - lines * fontSmall.getLineHeight() >> 1;
                        int next;
                        if (bFlag) {
                            next = fontSmall.drawTextBox(null, messages[messageIndex], pageOffset, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                        } else {
                            next = fontSmall.drawTextBox(null, buildInstructionText(), pageOffset, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                        }
                        if (next == pageOffset) {
                            hasNextPage = false;
                        }
                    }
                } else {
                    hasNextPage = false;
                }
                // Back at offset 0 means the first page, where there is no earlier page to return
                // to.
                if (pageOffset == 0) {
                    hasPreviousPage = false;
                }
            }
            // Both presses are consumed here so one key press turns exactly one page.
            firePressed = false;
            downPressed = false;
            return;
        }
        if (upPressed) {
            hasNextPage = true;
            // pageStarts[1] of -1 means no second page was ever measured, so there is nothing to go
            // back to.
            if (pageCount > 0 && pageStarts[1] != -1) {
                int j = pageStarts[--pageCount];
                // Trace: pageStarts [0, 40], pageCount 2, pageOffset 40. The first pop gives 40,
                // the current page, so the code pops again to 0 and leaves pageCount at 0,
                // which clears hasPreviousPage.
                if (pageOffset == j && pageCount > 0) {
                    j = pageStarts[--pageCount];
                }
                pageOffset = j;
                if (pageCount == 0) {
                    hasPreviousPage = false;
                }
            } else {
                hasPreviousPage = false;
            }
            upPressed = false;
        }
    }

    /**
     * Drops the panel art and the paging state, so the next text screen reloads both. Clearing
     * initialized makes state -1 run its setup again.
     */
    private void clearResources() {
        dialogImage = null;
        dialogPortrait = null;
        pageArrows = null;
        pageStarts = null;
        pageOffset = 0;
        messageIndex = 0;
        messageStep = 0;
        pageCount = 0;
        initialized = false;
        hasNextPage = false;
        hasPreviousPage = false;
    }

    // Maps a 16-bit random value onto 1..count; a result of 10 wraps to 0.
    private static int randomIndex(int count) {
        // Splits 0..65535 into count bands of 65535/count values and returns the 1-based band.
        // With count 3 the width is 21845, so 30000 lands in band 2. Values past the last band's
        // width, such as 65535, fall in the last band.
        int value = nextRandom() & 65535;
        int step = 65535 / count;
        int result = 0;
        int lower = 0;
        for (int n = 1; n <= count; n++) {
            if (value >= lower && (value < lower + step || n == count)) {
                result = n;
                break;
            }
            lower += step;
        }

        if (result == 10) {
            result = 0;
        }
        return result;
    }

    /**
     * Example: levelInfo[0] of 3 gives randomIndex(4), which returns 1..4, so the tier is 0..3.
     */
    private int pickTier() {
        return randomIndex(TARGET_TYPE_COUNTS[levelInfo[0]] + 1) - 1;
    }

    private void spawnTarget() {
        // nextRandom & 15 picks one of 16 slots 2560 apart, so x lies between -30720 and 7680;
        // slot 12 gives 0.
        int x = -30720 + 2560 * (nextRandom() & 15);
        int height;

        // Tier 0 heights are random: the count from TARGET_HEIGHT_COUNTS plus one, minus one,
        // picks 0, 1 or 2, mapped to 30720, 40960 or 61440. State 7 scores these heights through
        // posZ[1] as 300, 500 or 1000.
        if (markerMode == 0) {
            int choice = randomIndex(TARGET_HEIGHT_COUNTS[levelInfo[0]] + 1);
            if (--choice == 0) {
                height = 30720;
            } else if (choice == 1) {
                height = 40960;
            } else {
                height = 61440;
            }
        } else if (markerMode == 1) {
            height = 40960;
        } else if (markerMode == 2) {
            height = 40960;
        } else {
            height = 61440;
        }
        setPosition(1, x, floorLevel, height);
    }

    /**
     * One tick of the game. States 1..8 are the throw cycle, followed by shared timeout and blink
     * checks; state 0 resets and waits; state -1 pages the text, or sets the session up on its
     * first call.
     */
    private void updateCoinGame() throws Exception {
        if (state != 0 && state != -1) {
            switch (state) {
                // Starts a throw: clears the flight values, places the player, picks a tier,
                // spawns the target and records the throw start in timestamps[1].
                case 1: {
                    drift = 0;
                    count = 0;
                    gravity = 0;
                    floorLevel = 0;
                    coinScreenY = -1;
                    targetScreenY = -1;
                    targetScreenX = -1;
                    markerOffsetY = 0;
                    markerOffsetX = 0;
                    blinkState = false;
                    animating = true;
                    contactMode = 0;
                    debugMode = false;
                    setPosition(0, -2048, 10240, 0);
                    setSpriteBox(0, PLAYER_SIZE);
                    updateDepthFrame(0, 0, PLAYER_FRAME_OFFSETS, 3, sprites[0].getAnimation(), false);
                    // At level 4 the inner test reduces to markerMode != 3, so tier 3 comes
                    // whenever the previous throw was not tier 3, and a random tier follows it.
                    if (levelInfo[0] == 4) {
                        if (levelInfo[0] != 4 || markerMode != 3) {
                            markerMode = 3;
                        } else {
                            markerMode = pickTier();
                        }
                    } else {
                        markerMode = pickTier();
                    }
                    spawnTarget();
                    if (markerMode == 1) {
                        setSpriteBox(1, TARGET_SIZE_MODE_1);
                        drawMarker(null, 1, 1, false);
                    } else {
                        // Tier 0 uses sprite 1, with sprite 2 set to the same frame; tiers 2 and 3
                        // use sprites 7 and 8 reset to frame 0; tier 1 is drawn by drawTarget
                        // above.
                        int j;
                        if (markerMode == 0) {
                            setSpriteBox(1, TARGET_SIZE_MODE_0);
                            updateDepthFrame(1, 1, TARGET_FRAME_OFFSETS, 3, -1, false);
                            j = 1;
                            sprites[2].setAnimation(sprites[1].getAnimation());
                        } else if (markerMode == 2) {
                            setSpriteBox(1, TARGET_SIZE_MODE_2);
                            j = 7;
                        } else {
                            setSpriteBox(1, TARGET_SIZE_MODE_3);
                            j = 8;
                        }
                        if (markerMode != 0) {
                            sprites[j].setAnimation(0);
                        }
                        drawSprite(null, 1, j, false, false);
                    }
                    timestamps[1] = System.currentTimeMillis();
                    state = 2;
                    break;
                }

                // Starts the aim swing at 0 moving by 6 per tick; the first scrollStep assignment
                // is overwritten by the second.
                case 2:
                    sprites[0].setAnimation(0);
                    scrollStep = baseSpin = 0;
                    scrollStep = 6;
                    actionDone = false;
                    state = 3;
                    break;

                case 3:
                    if (!actionDone && !firePressed) {
                        baseSpin += scrollStep;
                        // The aim bounces between -32 and 32. Example: 30 goes to 36, the step
                        // flips to -6, and the value becomes 32 - 6 = 26.
                        if (baseSpin <= -32 || baseSpin >= 32) {
                            scrollStep = -scrollStep;
                            if (baseSpin > 0) {
                                baseSpin = 32 + scrollStep;
                            } else {
                                baseSpin = -32 + scrollStep;
                            }
                        }
                        buildDrawOrder(false);
                    } else {
                        // The aim locks on the fire press. State 6 then continues only while
                        // firePressed stays true, so pressing sets the aim, holding charges the
                        // power and releasing throws.
                        drift = baseSpin;
                        state = 5;
                        actionDone = false;
                    }
                    break;

                case 5:
                    baseSpin = 0;
                    scrollStep = 256;
                    offsetY2 = 3192;
                    gravity = 256;
                    blinkState = true;
                    actionDone = false;
                    state = 6;
                    break;

                // Power swings 0..3584 by 256 while fire is held, turning at each end; on release
                // the current value is locked into count.
                case 6:
                    if (!actionDone && firePressed) {
                        baseSpin += scrollStep;
                        if (baseSpin <= 0 || baseSpin >= 3584) {
                            scrollStep = -scrollStep;
                        }
                        offsetY2 = 3192;
                        initPhysics();
                        buildDrawOrder(true);
                    } else {
                        actionDone = false;
                        count = baseSpin;
                        gravity = 256;
                        offsetY2 = 3192;
                        state = 7;
                    }
                    break;

                // Flight step: moves the player, re-aligns it, advances its frame and copies that
                // frame to sprite 4.
                case 7: {
                    updateSprite(0, 3);
                    updateDepthFrame(0, 0, PLAYER_FRAME_OFFSETS, 3, sprites[0].getAnimation(), true);

                    sprites[0].nextFrame();
                    sprites[4].setAnimation(sprites[0].getAnimation());

                    int result = checkCollision();
                    // Once contactMode is 1 it is never overwritten. The points depend on the
                    // tier: tier 0 by spawn height, then 400, 750 and 1500 for tiers 1 to 3.
                    if (contactMode != 1 && result != 0 && result != 5) {
                        contactMode = result;
                        if (contactMode == 1 || markerMode != 0 && contactMode == 3) {
                            if (markerMode == 0) {
                                if (posZ[1] == 30720) {
                                    score += 300;
                                } else if (posZ[1] == 40960) {
                                    score += 500;
                                } else {
                                    score += 1000;
                                }
                            } else if (markerMode == 1) {
                                score += 400;
                            } else if (markerMode == 2) {
                                score += 750;
                            } else if (markerMode == 3) {
                                score += 1500;
                            }
                        }
                    }
                    // Result 5 ends the throw: the 1 s result display in state 8 starts here.
                    if (result == 5) {
                        sprites[0].setMode(1);
                        stateStartTime = System.currentTimeMillis();
                        highlight = true;
                        state = 8;
                    }
                    buildDrawOrder(false);
                    updatePendingClear(result);
                    break;
                }

                // Shows the result for 1 s, then goes back to state 1 for the next throw. Tier 0
                // uses sprite 6 and tier 1 animates nothing.
                case 8: {
                    boolean flag = false;
                    int k = 6;
                    if (markerMode == 1) {
                        if (System.currentTimeMillis() > stateStartTime + 1000L) {
                            flag = true;
                        }
                    } else {
                        if (markerMode == 2) {
                            k = 7;
                        } else if (markerMode == 3) {
                            k = 8;
                        }
                        if (System.currentTimeMillis() > stateStartTime + 1000L) {
                            flag = true;
                        } else if ((contactMode == 1 || markerMode != 0 && contactMode == 3) && highlight && sprites[k].nextFrame()) {
                            highlight = false;
                        }
                    }
                    if (flag) {
                        highlight = false;
                        sprites[k].setAnimation(0);
                        state = 1;
                        // Only level 5 counts misses, and the third miss ends the session through
                        // setState(18, true).
                        if (levelInfo[0] == 5 && (markerMode == 0 && contactMode != 1 || markerMode != 0 && contactMode != 3 && contactMode != 1)) {
                            failCount++;
                            if (failCount == 3) {
                                releaseRandom();
                                background = null;
                                playResultMusic();
                                setState(18, true);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            long currentTime = System.currentTimeMillis();
            // The aim and power steps may take at most 5 s from the throw start; after that the
            // throw restarts and held input is dropped.
            if ((state == 2 || state == 3 || state == 5 || state == 6) && currentTime > timestamps[1] + 5000L) {
                state = 1;
                actionDone = false;
                firePressed = false;
            }
            // After 4.5 s without a throw, highlight flips every tick as a warning. State 8 is
            // left alone because it uses highlight for its own animation.
            if (currentTime >= timestamps[1] + 4500L && state != 7) {
                if (state != 8) {
                    highlight = !highlight;
                }
            } else {
                highlight = true;
            }
            // Below level 5 the session ends 45 s after timestamps[0], checked only at state 1, so
            // a throw already in progress finishes first.
            if (levelInfo[0] < 5 && state == 1 && currentTime > timestamps[0] + 45000L) {
                releaseRandom();
                background = null;
                playResultMusic();
                setState(18, true);
                return;
            }
        } else if (state == 0) {
            // With animating false, resets every round value, allocates arrays for 12 entities and
            // a 24-entry action queue, and sets animating so that later ticks only wait.
            if (!animating) {
                failCount = 0;
                posZ = null;
                cursorY = null;
                cursorX = null;
                sizeZ = null;
                sizeY = null;
                sizeX = null;
                deltaZ = 0;
                offsetY2 = 0;
                cursorColumn = 0;
                count = 0;
                drift = 0;
                floorLevel = 0;
                drawOrder = null;
                drawCount = 0;
                coinScreenY = -1;
                targetScreenY = -1;
                targetScreenX = -1;
                markerOffsetY = 0;
                markerOffsetX = 0;
                animating = true;
                blinkState = false;
                actionDone = false;
                offsetX = 0;
                offsetY = -53248;
                depthOffset = 0;
                cursorX = new int[12];
                cursorY = new int[12];
                posZ = new int[12];
                sizeX = new int[12];
                sizeY = new int[12];
                sizeZ = new int[12];
                drawOrder = new int[24];
                timestamps = new long[2];
                timestamps[0] = System.currentTimeMillis();
                return;
            }

            // After a 2 s pause the round begins; timestamps[0] is reset here, so the 45 s limit
            // counts from this moment.
            if (System.currentTimeMillis() > timestamps[0] + 2000L) {
                timestamps[0] = System.currentTimeMillis();
                state = 1;
                return;
            }
        } else if (state == -1) {
            // The first call runs state 0 twice: the first pass allocates, and the second sees
            // less than 2 s elapsed and does nothing. state then returns to -1 with initialized
            // set, so later calls only page the text.
            if (initialized) {
                updateDialog();
                return;
            }
            state = 0;
            animating = false;
            updateCoinGame();
            updateCoinGame();
            state = -1;
            initialized = true;
        }
    }

    private boolean updateHolds() {
        // Left, or an automatic push 1 s into phase 4 unless right is held, raises combo up to
        // level and lowers count no lower than 0. Example: level 3 with both at 0 gives combo 1,
        // 2, 3, so updateScore moves balance by -1, -2, -3.
        if (leftPressed || phase == 4 && System.currentTimeMillis() > timestamps[1] + 1000L && !rightPressed) {
            combo++;
            count--;
            if (combo > level) {
                combo = level;
            }
            if (count < 0) {
                count = 0;
            }
        }
        // The mirror case: right, or phase 3 after 1 s, lowers combo down to -level and raises
        // count no higher than 0, pushing balance up.
        if (rightPressed || phase == 3 && System.currentTimeMillis() > timestamps[1] + 1000L && !leftPressed) {
            combo--;
            count++;
            if (combo < -level) {
                combo = -level;
            }
            if (count > 0) {
                count = 0;
            }
        }
        // Back is taken only while cursorY[1] is 0. Down sets releaseFlag once and records its
        // time; further presses are ignored while releaseFlag stays set.
        if (upPressed && cursorY[1] == 0) {
            scrolling = true;
            upPressed = false;
        } else if (downPressed && !releaseFlag) {
            releaseFlag = true;
            downPressed = false;
            timestamps[2] = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Outside phases 3 and 4 the balance drifts away from 50, and the testers' cheat setting blocks that in
     * updateScore. countdown set to 1 makes this act on every other call.
     */
    private void updateBalance() {
        if (phase != 3 && phase != 4) {
            if (countdown > 0) {
                countdown--;
                return;
            }
            // Example: balance 60, count and combo 0, level 2. count becomes 1 and combo -1; combo
            // below 0 zeroes count, so updateScore adds 0 - (-1) = +1, giving 61.
            if (balance >= 50 && !leftPressed) {
                count++;
                combo--;
                if (count > level) {
                    count = level;
                }
                if (combo < 0) {
                    count = 0;
                }
            } else if (balance < 50 && !rightPressed) {
                count--;
                combo++;
                if (count < -level) {
                    count = -level;
                }
                if (combo > 0) {
                    count = 0;
                }
            }
            countdown = 1;
        }
    }

    /**
     * Applies count - combo to balance. Reaching either limit clamps it and sets state 12. At most
     * 100 points are awarded per second, with stateStartTime holding the last award.
     */
    private void updateScore() {
        if (Config.cheatEnabled) {
            balance = 50;
        } else {
            balance += count - combo;
        }
        if (balance < 0) {
            balance = 0;
            state = 12;
        }
        if (balance > 100) {
            balance = 100;
            state = 12;
        }
        long l1 = System.currentTimeMillis();
        // Below level 5 the points stop SCORING_SECONDS seconds after timestamps[0]; for
        // levelInfo[1] of 2 that is 25 s, about 2500 points at most.
        if (levelInfo[1] < 5) {
            if (l1 > stateStartTime + 1000L && l1 < timestamps[0] + 1000L * SCORING_SECONDS[levelInfo[1]]) {
                score += 100;
                stateStartTime = l1;
            }
        } else if (l1 > stateStartTime + 1000L) {
            score += 100;
            stateStartTime = l1;
        }
    }

    /**
     * From phase 0, rolls up to three times for a new phase and stops at the first roll that gives
     * one; from any other phase, clears count and combo and returns to phase 0.
     */
    private void rollNextPhase() {
        int i = 0;
        if (phase == 0) {
            for (int j = 0; j < 3; j++) {
                int range = 65535;
                int roll = nextRandom() & range;
                // The roll is split into bands of 65535 / (levelInfo[1] + 1). With levelInfo[1] of
                // 3 the width is 16383: below 16383 gives phase 3 (only on the first round), then
                // phase 2, then phase 4 from 32766, then phase 1 from 49149, and phase 0 from
                // 65532.
                int divisions = levelInfo[1] + 1;
                int band = 2;
                if (roll < range / divisions) {
                    // Only the first band keeps the earlier i when firstRound is false, so it can
                    // give a phase-0 roll that tries again.
                    if (firstRound) {
                        i = 3;
                        cursorX[2] = (getWidth() >> 1) + (getWidth() >> 2);
                        cursorY[2] = getHeight();
                        sprites[2].setAnimation(0);
                        firstRound = false;
                    }
                } else if (roll >= range / divisions && roll < range / divisions * 2) {
                    i = 2;
                    cursorX[2] = getWidth();
                    cursorY[2] = 48;
                    sprites[3].setAnimation(0);
                    sprites[0].setAnimation(0);
                } else if (roll >= range / divisions * 2 && roll < range / divisions * 3) {
                    i = 4;
                    cursorX[2] = getWidth();
                    cursorY[2] = cursorY[0] + cursorY[1];
                    sprites[0].setAnimation(0);
                } else if (roll >= range / divisions * (band + 1) && roll < range / divisions * (band + 2)) {
                    i = 1;
                    cursorX[2] = getWidth();
                    cursorY[2] = 120;
                    sprites[0].setAnimation(0);
                } else {
                    i = 0;
                    sprites[0].setAnimation(0);
                }
                if (phase != i) {
                    break;
                }
            }
        } else {
            count = 0;
            combo = 0;
            sprites[0].setAnimation(0);
        }
        // timestamps[1] marks the phase start; updateHolds waits 1 s past it before the automatic
        // pushes of phases 3 and 4.
        phase = i;
        timestamps[1] = System.currentTimeMillis();
    }
    /*
     * Runs a timed canvas mini-game as an integer state machine: setup (state 9, or once through -2),
     * a one-second-per-tick countdown (10), live play (11), a catch animation (12) and a timeout
     * finish (13), with both endings entering state 18. Each updateElephantGame call advances one step, and
     * during play it runs the timer, balance, score, hazard and scrolling updates in that order. These
     * steps share the cursorX/cursorY slot arrays, phase, balance and timestamps. Slot 0 is the player
     * base, slot 1 its offset, slot 2 the hazard, slot 3 the result item and slot 4 a further image.
     * Helpers also build a random track with -1 gaps and pick packed tile values.
     */

  private static final int[] ENEMY_LIMITS = { 6, 8, 8, 10, 12, 9, 3 };
  private static final int[] TIMER_LIMITS = { 60, 48, 38, 24, 18, 12 };
  private static final int[] SPAWN_TABLE = { 0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1,
      5, 3, 1, 9, 3, 0, 4 };
  private static final int[] SPEED_TABLE = { 15, 20, 25, 30, 35, 1 };
  // Vertical position of each scenery layer
  private static final int[] LAYER_Y = { 14, 20, 44, 14, 126, 128 };
  private static final int[] FLAG_TABLE = { 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1 };
  private static final int[] STEP_DELAYS = { 2000, 80, 750, 125, 750, 125,
      750, 125, 80 };
  private static final int[] PHASE_TABLE = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0,
      0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1 };
  private static final int[] ACTION_TABLE = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3,
      1, 4, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 1 };
  private static final int[] DURATION_TABLE = { 2000, 80, 80, 500, 125, 500,
      125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 125, 500, 125, 500,
      125, 80, 80 };
  private static final int[] VISIBLE_TABLE = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 1,
      1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
  private static final int[] LAYOUT_TABLE = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3,
      1, 4, 2, 0, 3, 0, 2, 3, 0, 3, 0, 3, 1, 1, 1 };
  private static final int[] EXTRA_TABLE = { 2000, 80, 80, 500, 125, 500, 125,
      500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 80, 125, 500, 125, 500,
      125, 80, 80, 80 };
  private static int[] cachedTableY;
  private static int[] cachedTableZ;
  private static int[] cachedTableAa;
  private static final int[] MARKER_X = { 43, 60, 54, 51, 58, 56 };

  /**
   * Moves the current phase's hazard one frame. It sets state 12 on contact, or sets hit once the
   * hazard has left the screen or its time is up. Hit rolls the next phase, and a catch places the
   * result item.
   */
  private void updateHazards() {
    long now = System.currentTimeMillis();
    boolean hit = false;
    if ((phase == 1) || (phase == 2)) {
      int spriteWidth = 0;
      if (phase == 1) {
        spriteWidth = images[1].getWidth();
        int frameWidth = sprites[0].getWidth();
        int frameHeight = sprites[0].getHeight();
        cursorX[2] -= 9;
        // The hazard's hit box is the central half of its image, inset by a quarter on each side.
        int hitX = cursorX[2] + (spriteWidth >> 2);
        int hitY = cursorY[2] + (spriteWidth >> 2);
        int hitW = spriteWidth >> 1;
        int hitH = spriteWidth >> 1;
        // The player box is a quarter of the frame wide, centred on the frame, and covers the
        // middle half of its height. A 40-pixel frame gives 40 - (20 + 10) = 10.
        int boxW = frameWidth - ((frameWidth >> 1) + (frameWidth >> 2));
        if (anyCornerInRect(hitX, hitY, hitW, hitH, cursorX[0] + cursorX[1] + (frameWidth >> 1) - (boxW >> 1), cursorY[0] + cursorY[1] + (frameHeight >> 2), boxW, frameHeight - (frameHeight >> 1))) {
          state = 12;
        }
      }
      else if (phase == 2) {
        spriteWidth = sprites[3].getWidth();
        int targetX = cursorX[0] + cursorX[1] + (sprites[0].getWidth() >> 1);
        int targetY = ((cursorY[0] + cursorY[1]) - sprites[1].getHeight());
        cursorX[2] -= 7;
        // shift the catch point towards the side the balance leans to
        if (balance > 50) {
          if (balance > 80) {
            targetX += 50;
          } else if (balance > 60) {
            targetX += 25;
          }
        } else if (balance < 20) {
          targetX -= 50;
        } else if (balance < 40) {
          targetX -= 25;
        }
        int px = cursorX[2];
        int py = cursorY[2];
        int halfW = spriteWidth >> 1;
        int spriteHeight = sprites[3].getHeight();
        int probeX = targetX;
        int probeY = targetY;
        // While released, the probe point sits one hazard frame height plus one pixel lower.
        if (releaseFlag) {
          probeY += (sprites[3].getHeight() + 1);
        }
        if (pointInRect(probeX, probeY, px, py, halfW, spriteHeight)) {
          sprites[3].setAnimation(1);
          state = 12;
        }
        sprites[3].nextFrame();
      }
      // A hazard whose right edge has passed x = 0 counts as cleared, not caught.
      if ((cursorX[2] + spriteWidth) < 0) {
        hit = true;
      }
    } else if (phase == 3) {
      if (sprites[2].getAnimation() == 0) {
        int spriteHeight = sprites[2].getHeight();
        // Phase 3 rises by half its frame height per call until it reaches limitY. It then
        // switches to animation 1 and slides left 6 pixels per call until it is off screen.
        int limitY = LAYER_Y[3] + images[12].getHeight() - spriteHeight;
        cursorX[2]++;
        cursorY[2] -= spriteHeight >> 1;
        if (cursorY[2] <= limitY) {
          cursorY[2] = limitY;
          sprites[2].setAnimation(1);
        }
      } else {
        cursorX[2] -= 6;
        if ((cursorX[2] + sprites[2].getWidth()) < 0) {
          hit = true;
        }
      }
    } else if (phase == 4) {
      // Phase 4 slides in from the right for 4000 ms after the phase began, stopping once
      // images[3] fits at the right edge. After that it slides back out and is cleared past width
      // plus the images[2] width.
      if ((now) < (timestamps[1] + 4000L)) {
        cursorX[2] -= 4;
        if ((cursorX[2]) < (getWidth() - images[3].getWidth())) {
          cursorX[2] = (getWidth() - images[3].getWidth());
        }
      } else {
        cursorX[2] += 4;
        if ((cursorX[2]) > (getWidth() + images[2].getWidth())) {
          hit = true;
        }
      }
    } else if (phase == 0 && now > timestamps[1] + 8000L) {
      hit = true;
    }
    if ((hit) && state != 12) {
      releaseFlag = false;
      rollNextPhase();
      return;
    } else if (state == 12) {
      // The result item is centred horizontally on the player frame and sits directly above it.
      int baseX = cursorX[0] + cursorX[1];
      int baseY = cursorY[0] + cursorY[1];
      int resultX = baseX + (sprites[0].getWidth() >> 1) - (sprites[1].getWidth() >> 1);
      int resultY = baseY - sprites[1].getHeight();
      cursorX[3] = resultX;
      cursorY[3] = resultY;
      actionDone = true;
      sprites[0].setAnimation(0);
    }
  }

  /**
   * Eases the player offset in cursorX[1] toward each phase's resting spot and handles the
   * vertical lift. It also ends the release window.
   */
  private void updateScrolling() {
    if (phase == 1 || phase == 2 || phase == 0) {
      if (cursorX[1] < 0) {
        // Steps are a sixteenth of the frame width, for example 4 pixels for a 64-pixel frame, and
        // are clamped so the offset never overshoots 0.
        cursorX[1] += sprites[0].getWidth() >> 4;
        if (cursorX[1] > 0) {
          cursorX[1] = 0;
        }
      } else if (cursorX[1] > 0) {
        cursorX[1] -= sprites[0].getWidth() >> 4;
        if (cursorX[1] < 0) {
          cursorX[1] = 0;
        }
      }
      if (sprites[0].getAnimation() != 0) {
        sprites[0].setAnimation(0);
      }
    } else if (phase == 3) {
      int target = -(sprites[0].getWidth() >> 2);
      if (cursorX[1] != target) {
        cursorX[1] -= sprites[0].getWidth() >> 4;
        if (cursorX[1] < target) {
          cursorX[1] = target;
        }
      }
      if (sprites[0].getAnimation() != 1 && state != 12) {
        sprites[0].setAnimation(1);
      }
    } else if (phase == 4) {
      int frameWidth = sprites[0].getWidth();
      int headWidth = images[2].getWidth();
      int sheetWidth = images[3].getWidth();
      // The target leaves room at the right for the player frame, both images and half their
      // combined width. An offset above the target snaps straight onto it, because the step only
      // adds and is then clamped.
      int target = (getWidth() - (frameWidth + headWidth + sheetWidth + ((headWidth + sheetWidth) >> 1)));
      if (cursorX[1] != target) {
        cursorX[1] += sprites[0].getWidth() >> 4;
        if (cursorX[1] > target) {
          cursorX[1] = target;
        }
      }
      if (sprites[0].getAnimation() != 0) {
        sprites[0].setAnimation(0);
      }
    }
    // A lift climbs 8 pixels per call to -48, which takes six calls, then drops back to 0 at the
    // same rate.
    if (scrolling && cursorY[1] > -48) {
      cursorY[1] -= 8;
      if (cursorY[1] <= -48) {
        scrolling = false;
      }
    } else if (!scrolling && cursorY[1] != 0) {
      cursorY[1] += 8;
      if (cursorY[1] >= 0) {
        cursorY[1] = 0;
      }
    }
    // In phase 2 the release flag stays set here, and only the cleared-hazard path in
    // updateHazards resets it.
    if (releaseFlag && phase != 2) {
      if (System.currentTimeMillis() > (timestamps[2] + 2000L)) {
        releaseFlag = false;
      }
    }
  }

  /**
   * Advances the game by one state step. It then counts baseSpin down and sets the balance and
   * player animations, unless a setup branch returned early.
   */
  private void updateElephantGame() throws Exception {
    if (state == 9 || state == -2) {
      if (state == 9) {
        count = 1;
        combo = 0;
        int difficulty = levelInfo[1];
        level = difficulty;
        // Difficulty values 5 and 0 both start at level 1.
        if (difficulty == 5) {
          level = 1;
        }
        if (level == 0) {
          level++;
        }
        countdown = 3;
        phase = 0;
        balance = 50;
        baseSpin = getWidth();
        actionDone = false;
        scrolling = false;
        releaseFlag = false;
        if (cursorX != null) {
          cursorX = null;
        }
        cursorX = new int[5];
        if (cursorY != null) {
          cursorY = null;
        }
        cursorY = new int[5];
        cursorX[0] = getWidth() >> 3;
        cursorY[0] = getHeight() - (getHeight() >> 3) - sprites[0].getHeight();
        cursorX[1] = 0;
        cursorY[1] = 0;
        cursorX[2] = (getWidth());
        cursorY[2] = 120;
        cursorX[3] = 0;
        cursorY[3] = 0;
        cursorX[4] = (getWidth() + images[8].getWidth());
        cursorY[4] = (getHeight() >> 1) + ((images[8].getHeight() >> 1) + (images[8].getHeight() >> 2));
        if (board != null) {
          board = null;
        }
        board = new int[13];
        if (timestamps != null) {
          timestamps = null;
        }
        if (timestamps == null) {
          timestamps = new long[3];
        }
        // All three clocks start together, so the countdown and the first phase share one origin.
        for (int i = 0; i < 3; i++) {
          timestamps[i] = System.currentTimeMillis();
        }
        sprites[0].setAnimation(0);
        sprites[1].setAnimation(2);
        state = 10;
        stateStartTime = System.currentTimeMillis();
        firstRound = true;
      } else if (state == -2) {
        // State -2 runs the state 9 setup only on its first call and afterwards keeps calling
        // updateDialog.
        if ((initialized)) {
          updateDialog();
        } else {
          // run the setup of state 9 once, then come back to state -2
          state = 9;
          updateElephantGame();
          state = -2;
          initialized = true;
        }
      }
      return;
    }
    if (state == 11) {
      updateHolds();
      updateBalance();
      updateScore();
      updateHazards();
      updateScrolling();
      // Levels below 5 end after SPEED_TABLE seconds, for example 25 s at index 2, and then go to
      // state 13. Level 5 has no limit and raises level whenever more than 10000 ms have passed
      // since timestamps[0].
      if (levelInfo[1] < 5) {
        if (System.currentTimeMillis() > (timestamps[0] + (1000L * (SPEED_TABLE[levelInfo[1]])))) {
          state = 13;
        }
      } else if (System.currentTimeMillis() > (timestamps[0] + 10000L)) {
        level++;
      }
    } else if (state == 10) {
      if (System.currentTimeMillis() > (stateStartTime + 1000L)) {
        boolean reset = false;
        countdown--;
        // After three one-second ticks play begins. Countdown is then set to 52 and both play
        // clocks restart from that moment.
        if (countdown < 1) {
          countdown = 52;
          state = 11;
          reset = true;
        }
        stateStartTime = System.currentTimeMillis();
        if (reset) {
          timestamps[0] = timestamps[1] = stateStartTime;
        }
      }
    } else if (state == 12) {
      if (cursorY[1] < 0) {
        cursorY[1] += 8;
        if (cursorY[1] > 0) {
          cursorY[1] = 0;
        }
      }
      // The result item flies left, rising while it is right of an eighth of the width and falling
      // after that. Meanwhile the player slides right 16 pixels per call until it leaves the
      // screen.
      cursorX[3] -= 8;
      if (cursorX[3] > (getWidth() >> 3)) {
        cursorY[3] -= 8;
      } else {
        cursorY[3] += 8;
      }
      cursorX[1] += 16;
      if (cursorX[1] > getWidth()) {
        cursorX[1] = getWidth();
        background = null;
        playResultMusic();
        setState(18, true);
      }
      if (phase == 1) {
        cursorX[2] -= 12;
      }
      if (phase == 2) {
        cursorX[2] = -getWidth();
      }
    } else if (state == 13) {
      score += 100;
      background = null;
      playResultMusic();
      setState(18, true);
    }
    // Shifting up by 8, subtracting 256 and shifting back subtracts 1 when there is no overflow,
    // so 240 becomes 239. The value runs from the width down to 1 and then restarts.
    baseSpin = ((baseSpin << 8) - 256) >> 8;
    if (baseSpin < 1) {
      baseSpin = getWidth();
    }
    int frame;
    if (!releaseFlag) {
      // Balance 0–19 gives frame 0 and 80–99 gives frame 4. Anything higher is capped at 4, and
      // frame 5 is used only while released.
      frame = balance / 20;
      if (frame >= 5) {
        frame = 4;
      }
    } else {
      frame = 5;
    }
    sprites[1].setAnimation(frame);
    // The player animates only when it is not lifted.
    if (cursorY[1] == 0) {
      sprites[0].nextFrame();
    }
  }

  private void computeScroll() {
    // The low 8 bits of drift form the lookup index. Each result is scaled by 3072 and shifted
    // down 16, and the vertical value is halved again.
    final int index = drift & 0xff;
    cursorColumn = (trigLookup(index, false) * 3072) >> 16;
    offsetY2 = (((trigLookup(index, true) * 3072) >> 16) >> 1);
  }

  /**
   * Sorts in place and returns the same array. Every pair (i, j) is visited, and a swap happens
   * whenever values[i] > values[j]; for [1, 2] the swap at i = 1, j = 0 gives [2, 1].
   */
  private static int[] sortDescending(int[] values) {
    for (int i = 0; i < values.length; i++) {
      for (int j = 0; j < values.length; j++) {
        if (values[i] > values[j]) {
          int temp = values[i];
          values[i] = values[j];
          values[j] = temp;
        }
      }
    }
    return values;
  }

  private void buildTrack() {
    int count;
    // Lower levelInfo[2] values give more gaps. For example, 3 gives 4 picks and a 24-entry board
    // before insertion.
    final int[] picks = new int[count = ((5 - levelInfo[2]) << 1)];
    if (board != null) {
      board = null;
    }
    board = new int[20 + count];
    for (int i = 0; i < board.length; i++) {
      board[i] = randomIndex(10);
    }
    for (int i = 0; i < picks.length; i++) {
      picks[i] = randomIndex(board.length) - 1;
    }
    final int[] sortedPicks = sortDescending(picks);
    for (int i = 0; i < sortedPicks.length - 1; i++) {
      // Of two equal adjacent picks the first becomes -1. The second sort moves these to the end,
      // and since -1 matches no index they insert nothing.
      if (sortedPicks[i] == sortedPicks[i + 1]) {
        sortedPicks[i] = -1;
      }
    }
    final int[] uniquePicks = sortDescending(sortedPicks);
    // insert a -1 gap into the board at every picked position
    for (int i = 0; i < uniquePicks.length; i++) {
      for (int j = 0; j < board.length; j++) {
        if (uniquePicks[i] == j) {
          int[] grown = new int[board.length + 1];
          System.arraycopy(board, 0, grown, 0, uniquePicks[i]);
          grown[uniquePicks[i]] = -1;
          System.arraycopy(board, uniquePicks[i], grown, uniquePicks[i] + 1, board.length - uniquePicks[i]);
          board = grown;
        }
      }
    }
  }

  /**
   * Cycles countdown through 0–4 and returns true on the call that wraps 4 back to 0. The matching
   * TIMER_LIMITS entry goes into cursorColumn, and the last table entry is never reached.
   */
  private boolean advanceTick() {
    boolean wrapped = false;
    countdown++;
    if (countdown >= 5) {
      countdown = 0;
      wrapped = true;
    }
    cursorColumn = TIMER_LIMITS[countdown];
    return wrapped;
  }

  private static int randomOperator() {
    int band = 0;
    // Bands are 16383 wide, so 0–16382 gives band 0 and 49149–65531 gives band 3. Rolls
    // 65532–65535 match no band and fall back to 0.
    final int roll = nextRandom() & 0xffff;
    int base = 0;
    for (int step = 0; step <= 3; step++) {
      if ((roll >= base) && (roll < (base + 16383))) {
        band = step;
        break;
      }
      base += 16383;
    }
    return band;
  }

  /**
   * Band 16 only consumes a random draw and returns 0. Any other band outside 0–3 is replaced by a
   * random band.
   */
  private int makeProblem(int band, final int offset) {
    int result = 0;
    if (band == 16) {
      randomIndex(offset);
    } else {
      int chosenBand;
      if ((band < 0) || (band > 3)) {
        chosenBand = randomOperator();
      } else {
        chosenBand = band;
      }
      // Each band owns 32 table entries, two per offset. Band 1 with offset 2 reads entries 36 and
      // 37, shifts them by 9 and 3, and ORs in the band number.
      int index = (chosenBand * 32) + (offset * 2);
      result = PROBLEM_OPERANDS[(index++)] << 9 | PROBLEM_OPERANDS[index] << 3 | chosenBand;
    }
    return result;
  }
    /*
     * Runs a tick-driven state machine of mini-games on a Canvas, with helpers for a two-fighter
     * brawl. Each updateNutsGame call advances one step of the mode held in state. The order is
     * intro (-3), setup (14), countdown (100), arithmetic quiz (15/16), grid memory game (18/19),
     * scrolling timing game (21/22), then a win or lose screen (24/26 or 23/25) that hands off through
     * setState. Fields such as answer, cells, timers, hits and secondTarget are reused with
     * different meanings in each mode, so each setup mode reinitialises them before its running mode
     * reads them. The fighting helpers share posX, posY, rows, actions, poses and cells, indexed by
     * fighter 0 (player) or 1 (opponent).
     */

    private static final int[] SPEED_FACTORS = {22528, 16384, 16384};
    /**
     * Correct answers needed in the quiz, indexed by level levelInfo[2]; index 6 is only read as
     * the per-pass increment at level 5.
     */
    private static final int[] QUIZ_TARGETS = {5, 7, 10, 12, 15, 10, 5};
    /**
     * Grid hits needed per level; index 6 is only read as the level-5 increment.
     */
    private static final int[] GRID_TARGETS = {6, 8, 8, 10, 12, 9, 3};
    /**
     * Per-level scroll step in 8.8 fixed point, subtracted from scrollPos each scrolling tick; 384
     * moves items 1.5 pixels per tick.
     */
    private static int[] scrollSpeeds = {384, 512, 768, 896, 1124, 1152};
    /**
     * Only element 0 is read here, as the starting markerX of mode 21.
     */
    private static final int[] LEVEL_POINTS = {60, 48, 38, 24, 18, 12};
    private static final int[] FRAME_TABLE = {0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4};
    /**
     * Hand x offset per punch pose: entries 0-7 serve row 0 and entries 8-15 serve row 1, because
     * checkCollision adds 8 to the pose for row 1.
     */
    private static final int[] PUNCH_OFFSET_X = {40, 40, 40, 38, 41, 51, 23, 34, 39, 39, 40, 43, 43, 53, 18, 43};
    /**
     * Hand y offset per pose, indexed the same way as PUNCH_OFFSET_X.
     */
    private static final int[] PUNCH_OFFSET_Y = {6, 5, 6, 4, 3, 12, -11, -5, 22, 21, 21, 20, 21, 17, -4, 1};
    private static final int[] SPRITE_FLAGS = {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1};
    private static int[] savedOffsets;
    private static int[] savedSizes;
    private static int[] savedFrames;
    private static final int[] TIME_LIMITS = {120, 100, 76, 55, 38, 24};
    private static Listener gL = null;
    private boolean introStarted;
    private int roundTicks;
    /**
     * Allocated only at level 5: slot 0 holds the growing quiz target, slot 1 the growing grid
     * target.
     */
    private int[] bonusTargets;
    private boolean roundDone;
    private int scrollSpeed;
    private boolean inputReady;
    private boolean targetShown;
    private boolean cursorMoved;
    private int selected;
    private int challengeCopy;
    private int targetX;
    private int targetY;
    private int shakeY;
    private int secondTarget;
    private String[] hints;
    public static String msg_usage = null;

    /**
     * Advances the current mode by one step; setup branches reset shared fields and return right
     * away, so the running mode first executes on the next call.
     */
    private void updateNutsGame() throws Exception {
        if (state != 14 && state != -3) {
            if (state == 15) {
                int seed = randomIndex(15);
                challenge = makeProblem(levelInfo[2], seed);
                countdown = -1;
                count = 0;
                // Level 5 keeps a growing target: the first pass uses QUIZ_TARGETS[5] = 10,
                // each later pass adds QUIZ_TARGETS[6] = 5, giving 10, 15, 20.
                combo = QUIZ_TARGETS[levelInfo[2]];
                if (levelInfo[2] == 5) {
                    if (bonusTargets[0] == 0) {
                        bonusTargets[0] = combo;
                    } else {
                        bonusTargets[0] += QUIZ_TARGETS[levelInfo[2] + 1];
                    }
                    combo = bonusTargets[0];
                }
                // 255 means no fade is running; a correct answer sets 0, and the branch below
                // raises it by 16 per tick until it passes 255 after 16 ticks.
                drift = 255;
                offsetY2 = 0;
                cursorColumn = 0;
                shakeX = 0;
                shakeY = 0;
                selected = -1;
                secondTarget = 0;
                inputReady = false;
                highlight = true;
                mirrored = true;
                if (timestamps != null) {
                    timestamps = null;
                }
                timestamps = new long[2];
                timestamps[0] = System.currentTimeMillis();
                // Set a second in the past so the 500 ms feedback window tested below has already
                // ended on the first tick.
                timestamps[1] = System.currentTimeMillis() - 1000L;
                state = 16;
                return;
            }
            if (state == 16) {
                if (drift < 255) {
                    drift += 16;
                    computeScroll();
                    sprites[0].nextFrame();
                }
                // For 500 ms after an answer is decided, input is ignored and the display blinks
                // only if the answer was right.
                if (System.currentTimeMillis() < timestamps[1] + 500L) {
                    // the challenge packs two operands and an operator
                    int left = (challenge & 0x7e00) >> 9;
                    int right = (challenge & 0x1f8) >> 3;
                    int operator = challenge & 7;
                    int result = 0;
                    if (operator == 0) {
                        result = left + right;
                    } else if (operator == 1) {
                        result = left - right;
                    } else if (operator == 2) {
                        result = left * right;
                    } else if (operator == 3) {
                        result = left / right;
                    }
                    if (countdown == result) {
                        highlight = !highlight;
                    }
                    return;
                }
                highlight = true;
                // Once feedback ends, either the target is met and the grid game starts, or a
                // fresh problem is drawn and the input state is cleared.
                if (roundDone) {
                    if (count >= combo) {
                        count = combo;
                        state = 18;
                        return;
                    }
                    int seed = randomIndex(15);
                    mirrored = !mirrored;
                    challenge = makeProblem(levelInfo[2], seed);
                    countdown = -1;
                    selected = -1;
                    inputReady = false;
                    roundDone = false;
                }
                if (inputReady) {
                    if (selected != -1) {
                        int left = (challenge & 0x7e00) >> 9;
                        int right = (challenge & 0x1f8) >> 3;
                        int operator = challenge & 7;
                        int result = 0;
                        int firstInput = 0;
                        int decided = 0;
                        if (operator == 0) {
                            result = left + right;
                        } else if (operator == 1) {
                            result = left - right;
                        } else if (operator == 2) {
                            result = left * right;
                        } else if (operator == 3) {
                            result = left / right;
                        }
                        // The first selection becomes the answer; a match adds a hit and 100
                        // points and restarts the fade, anything else removes a hit and 100
                        // points, each clamped at 0.
                        if (countdown == -1) {
                            countdown = selected;
                            firstInput = 1;
                        }
                        if (countdown == result) {
                            count++;
                            drift = 0;
                            score += 100;
                            decided = 1;
                        } else if (firstInput != 0 || countdown > result) {
                            count--;
                            if (count < 0) {
                                count = 0;
                            }
                            score -= 100;
                            if (score < 0) {
                                score = 0;
                            }
                            decided = 1;
                        }
                        if (decided != 0) {
                            // Starts the 500 ms feedback window and marks the problem as finished.
                            timestamps[1] = System.currentTimeMillis();
                            roundDone = true;
                        }
                    }
                    selected = -1;
                    inputReady = false;
                }
                // timers[0] is set only in mode 15, so the 30-second limit covers the whole quiz,
                // not one problem.
                if (System.currentTimeMillis() > timestamps[0] + 30000L) {
                    state = 23;
                }
                return;
            }
            // Sets up the grid game: timers[0] marks phase start, timers[1] game start, timers[2]
            // last cursor move, timers[3] last hit.
            if (state == 18) {
                shakeX = 0;
                shakeY = 0;
                if (board != null) {
                    board = null;
                }
                board = new int[9];
                for (int i = 0; i < 9; i++) {
                    board[i] = 0;
                }
                if (timestamps != null) {
                    timestamps = null;
                }
                timestamps = new long[4];
                timestamps[0] = timestamps[1] = System.currentTimeMillis();
                if (hints == null) {
                    hints = new String[8];
                    for (int i = 0; i < hints.length; i++) {
                        // Hint strings are taken from titleText entries 78 to 85 and are built
                        // only once.
                        hints[i] = messages[78 + i];
                    }
                }
                targetShown = false;
                inputReady = false;
                challenge = 0;
                highlight = false;
                cursorMoved = false;
                offsetY2 = 0;
                cursorColumn = 0;
                targetX = getWidth() >> 1;
                targetY = getHeight() >> 1;
                count = 0;
                secondTarget = 0;
                // The level-5 grid target lives in bonusTargets[1] and is read in place of
                // GRID_TARGETS in mode 19.
                if (levelInfo[2] == 5) {
                    if (bonusTargets[0] == 0) {
                        bonusTargets[1] = GRID_TARGETS[levelInfo[2]];
                    } else {
                        bonusTargets[1] += GRID_TARGETS[levelInfo[2] + 1];
                    }
                }
                state = 19;
                return;
            }
            if (state == 19) {
                int reset = 0;
                int requiredHits = GRID_TARGETS[levelInfo[2]];
                long showTime = 1500L;
                long now = System.currentTimeMillis();
                if (levelInfo[2] == 5) {
                    requiredHits = bonusTargets[1];
                }
                // A cursor change counts as a move only after a selection exists; a hit needs that
                // move.
                if (cursorColumn != targetX || offsetY2 != targetY) {
                    cursorColumn = targetX;
                    offsetY2 = targetY;
                    if (selected != -1) {
                        cursorMoved = true;
                        timestamps[2] = System.currentTimeMillis();
                    }
                }
                // A cell marked 2 means a hit just landed: it shakes and blinks for 500 ms, then a
                // new target is drawn or, with enough hits, the timing game starts.
                if (challenge > 0 && board[challenge] == 2) {
                    if (now < timestamps[3] + 500L) {
                        highlight = !highlight;
                        shakeX = nextRandom() & 7;
                    } else if (count < requiredHits) {
                        reset = 1;
                    } else {
                        state = 21;
                    }
                } else if (inputReady && targetShown && now < timestamps[0] + showTime) {
                    // A hit needs the lit cell selected plus a cursor move; it counts only after
                    // sprite 1 finishes action 1, within the 1.5 s show time.
                    if (selected == challenge && cursorMoved) {
                        if (sprites[1].getAnimation() != 1) {
                            sprites[1].setAnimation(1);
                        }
                        if (sprites[1].isFinished()) {
                            count++;
                            board[challenge] = 2;
                            score += 100;
                            shakeX = 0;
                            shakeY = 0;
                            sprites[1].setAnimation(0);
                            timestamps[3] = System.currentTimeMillis();
                        }
                    }
                } else if (targetShown && now > timestamps[0] + showTime) {
                    reset = 1;
                } else if (!targetShown && now > timestamps[0] + showTime) {
                    // A draw of 0 is moved to 1, so cell 0 is never lit; a challenge of 0 would
                    // also fail the challenge > 0 test above.
                    challengeCopy = challenge = randomIndex(9) - 1;
                    if (challenge == 0) {
                        challenge++;
                        challengeCopy++;
                    }
                    // Levels below 3 light the drawn cell; levels 4 and up keep the first draw in
                    // secondTarget and light a second draw; level 3 lights the mirrored cell.
                    if (levelInfo[2] != 3) {
                        if (levelInfo[2] < 4) {
                            board[challenge] = 1;
                        } else {
                            secondTarget = challenge;
                            challenge = randomIndex(9) - 1;
                            if (challenge == 0) {
                                challenge++;
                            }
                            board[challenge] = 1;
                        }
                    } else {
                        if (challenge == 8) {
                            challenge--;
                            challengeCopy--;
                        }
                        // mirrored cell
                        challenge = 4 + (4 - challenge);
                        board[challenge] = 1;
                    }
                    targetShown = true;
                    inputReady = false;
                    timestamps[0] = System.currentTimeMillis();
                }
                // Clears the lit cell, returns the cursor to the centre and sets challenge to -1
                // so the cell-2 test above stays false until a new target.
                if (reset != 0) {
                    board[challenge] = 0;
                    secondTarget = -1;
                    selected = -1;
                    challenge = -1;
                    sprites[1].setAnimation(0);
                    targetX = getWidth() >> 1;
                    targetY = getHeight() >> 1;
                    shakeX = 0;
                    shakeY = 0;
                    cursorMoved = false;
                    inputReady = false;
                    targetShown = false;
                    timestamps[0] = System.currentTimeMillis();
                }
                // Fails the grid game 45 s after timers[1] was set in mode 18 if the hit target is
                // not reached.
                if (now > timestamps[1] + 45000L && count < requiredHits) {
                    state = 23;
                }
                return;
            }
            if (state == 21) {
                cursorColumn = LEVEL_POINTS[0];
                offsetY2 = (getHeight() >> 1) - (sprites[4].getHeight() >> 1);
                countdown = 0;
                count = 0;
                // Starts items at mid-screen in 8.8 fixed point: a 240-pixel width gives 120 << 8
                // = 30720.
                baseSpin = getWidth() >> 1 << 8;
                scrollSpeed = scrollSpeeds[levelInfo[2]];
                sequenceIndex = 0;
                secondTarget = 0;
                markerMode = -1;
                shakeX = 0;
                shakeY = 0;
                roundDone = false;
                sprites[4].setAnimation(0);
                sprites[3].setAnimation(0);
                selected = -1;
                inputReady = false;
                // Fills cells with the item sequence that mode 22 walks with sequenceIndex.
                buildTrack();
                if (timestamps != null) {
                    timestamps = null;
                }
                timestamps = new long[2];
                timestamps[0] = System.currentTimeMillis();
                timestamps[1] = System.currentTimeMillis();
                state = 22;
                if (hints == null) {
                    hints = new String[8];
                    for (int i = 0; i < hints.length; i++) {
                        hints[i] = messages[78 + i];
                    }
                    return;
                }
            } else {
                if (state == 22) {
                    // The hit zone is one image wide, centred on a quarter of the screen width: a
                    // 16-pixel image on a 240-pixel screen gives halfWidth 8, spacing 24 and zone
                    // 52 to 68.
                    int halfWidth = images[8].getWidth() >> 1;
                    int spacing = images[8].getWidth() + halfWidth;
                    int zoneLeft = (getWidth() >> 2) - halfWidth;
                    int zoneRight = (getWidth() >> 2) + halfWidth;
                    int scrolling = 1;
                    // 500 ms after a round is cleared, four rounds finish the game (level 5 loops
                    // back to the quiz), otherwise the next round starts with a fresh pause.
                    if (roundDone && System.currentTimeMillis() > timestamps[1] + 500L) {
                        scrolling = 0;
                        if (count >= 4) {
                            if (levelInfo[2] < 5) {
                                state = 24;
                            } else {
                                state = 15;
                            }
                        } else {
                            sprites[3].setAnimation(0);
                            roundDone = false;
                            timestamps[1] = System.currentTimeMillis();
                        }
                    }
                    // Input counts only once a 1 s pause after timers[1] has passed.
                    if (inputReady && System.currentTimeMillis() > timestamps[1] + 1000L) {
                        if (selected != -1 && sequenceIndex < board.length) {
                            // Centre x in pixels of the item currently due.
                            int itemX = (baseSpin >> 8) + (sequenceIndex * spacing + halfWidth);
                            // Grading by distance from the zone centre, with halfWidth 8: centres
                            // 57-63 rate 107 for 200 points, 55-56 and 64-65 rate 108 for 150, the
                            // outer pixels play the animation but score nothing and leave the item
                            // uncleared.
                            if (selected == board[sequenceIndex] && itemX > zoneLeft && itemX < zoneRight) {
                                if (itemX > zoneLeft + (halfWidth >> 2) && itemX < zoneRight - (halfWidth >> 2)) {
                                    if (itemX > zoneLeft + (halfWidth >> 1) && itemX < zoneRight - (halfWidth >> 1)) {
                                        markerMode = 107;
                                        score += 100;
                                    } else {
                                        markerMode = 108;
                                        score += 50;
                                    }
                                    score += 100;
                                    // Marking the item -1 stops the scroll step from flagging it
                                    // as missed.
                                    board[sequenceIndex] = -1;
                                } else {
                                    markerMode = -1;
                                }
                                sprites[4].setAnimation(1);
                            } else {
                                selected = -1;
                            }
                        }
                        inputReady = false;
                    } else {
                        // During the 1 s pause after timers[1], items blink and do not scroll.
                        if (!roundDone && System.currentTimeMillis() < timestamps[1] + 1000L) {
                            highlight = !highlight;
                        } else {
                            highlight = true;
                        }
                        if (System.currentTimeMillis() < timestamps[1] + 1000L) {
                            scrolling = 0;
                        }
                    }
                    if (scrolling != 0) {
                        baseSpin -= scrollSpeed;
                        // When the due item's centre passes the zone's left edge it is flagged 10
                        // unless cleared, and the next item becomes due.
                        if ((baseSpin >> 8) + sequenceIndex * spacing + halfWidth < zoneLeft) {
                            if (sequenceIndex < board.length && board[sequenceIndex] > -1) {
                                board[sequenceIndex] = 10;
                            }
                            sequenceIndex++;
                            // sequenceIndex is clamped at cells.length so the array reads above
                            // stay in range; the lose check runs once the last item has scrolled
                            // past.
                            if (sequenceIndex >= board.length) {
                                if ((baseSpin >> 8) + sequenceIndex * spacing < images[8].getWidth()) {
                                    state = 23;
                                }
                                sequenceIndex = board.length;
                            }
                        }
                        if ((baseSpin >> 8) + secondTarget * spacing + (spacing << 1) < images[8].getWidth()) {
                            secondTarget++;
                        }
                    }
                    // When the hit animation ends, a cleared sequence counts as a won round and
                    // starts the 500 ms wait before the next.
                    if (sprites[4].getAnimation() != 0 && sprites[4].isFinished()) {
                        if (advanceTick()) {
                            count++;
                            roundDone = true;
                            timestamps[1] = System.currentTimeMillis();
                        }
                        selected = -1;
                        markerMode = -1;
                        sprites[4].setAnimation(0);
                        sprites[3].nextFrame();
                    }
                    return;
                }
                // Loads the ending images, with suffix 0 for a win (24) and 1 for a loss (23), and
                // puts markerY one screen height above so they slide in.
                if (state == 24 || state == 23) {
                    int imageIndex = 0;
                    if (state == 23) {
                        imageIndex++;
                    }
                    images[11] = loadImage(new StringBuffer().append("/gnball").append(Integer.toString(imageIndex)).append(".png")
                            .toString());
                    images[12] = loadImage(new StringBuffer().append("/gngherkin").append(Integer.toString(imageIndex)).append(".png")
                            .toString());
                    offsetY2 = -getHeight();
                    if (state == 24) {
                        state = 26;
                    } else if (state == 23) {
                        state = 25;
                    }
                    if (timestamps != null) {
                        timestamps = null;
                    }
                    timestamps = new long[1];
                    timestamps[0] = System.currentTimeMillis();
                    return;
                }
                if (state != 26 && state != 25) {
                    // Counts 3, 2, 1 at one-second steps, then starts the quiz when the value
                    // drops below 1.
                    if (state == 100 && System.currentTimeMillis() > lastTick + 1000L) {
                        // countdown before the mini-game starts
                        countdown--;
                        if (countdown < 1) {
                            state = 15;
                            return;
                        }
                        lastTick = System.currentTimeMillis();
                        return;
                    }
                } else {
                    if (bonusTargets != null) {
                        bonusTargets = null;
                    }
                    if (offsetY2 < 0) {
                        // Slides the ending in by half the height of images[12] per call, stopping
                        // at 0; after 4 s images and hints are released and screen 18 is shown.
                        offsetY2 += images[12].getHeight() >> 1;
                        if (offsetY2 > 0) {
                            offsetY2 = 0;
                            return;
                        }
                    } else if (System.currentTimeMillis() > timestamps[0] + 4000L) {
                        if (hints != null) {
                            for (int i = 0; i < hints.length; i++) {
                                hints[i] = null;
                            }
                            hints = null;
                        }
                        splashImage = null;
                        playResultMusic();
                        setState(18, true);
                        return;
                    }
                }
            }
        } else {
            // Resets shared counters; level 5 gets a zeroed bonusTargets that later passes add to.
            if (state == 14) {
                count = 0;
                drift = 0;
                secondTarget = 0;
                baseSpin = 0;
                roundTicks = 0;
                if (levelInfo[2] == 5) {
                    bonusTargets = new int[3];
                    for (int i = 0; i < 3; i++) {
                        bonusTargets[i] = 0;
                    }
                }
                inputReady = false;
                lastTick = System.currentTimeMillis();
                countdown = 3;
                state = 100;
                return;
            }
            // The first call runs the mode 14 setup by recursion, then restores -3 so only its
            // field resets survive; later calls run updateDialog.
            if (state == -3) {
                if (introStarted) {
                    updateDialog();
                    return;
                }
                state = 14;
                updateNutsGame();
                state = -3;
                introStarted = true;
            }
        }
    }

    /**
     * Handles one key per call with priority fire, left, right, up, down, then idle. Fire attacks
     * only while the opponent's action is 4 and is consumed either way; left stops at minus a
     * quarter of the screen width, right has no bound. Up and down move between lanes 0 and 1 by 8
     * pixels and reset the combo counter cells[2]. With no key, the action becomes 4, or 0 while
     * the opponent is in 4, unless it is already 4 or 5.
     */
    private boolean handlePlayerInput() {
        boolean attacking = false;
        if (firePressed) {
            if (actions[1] == 4) {
                actions[0] = 3;
                attacking = true;
            }
            firePressed = false;
        } else if (leftPressed) {
            int minX = -getWidth() >> 2;
            actions[0] = 1;
            cursorX[0] -= sprites[1].getWidth() >> 3;
            if (cursorX[0] < minX) {
                cursorX[0] = minX;
            }
        } else if (rightPressed) {
            actions[0] = 2;
            cursorX[0] += sprites[1].getWidth() >> 3;
        } else if (upPressed) {
            if (rows[0] > 0) {
                rows[0]--;
                cursorY[0] -= 8;
                sprites[rows[0]].setAnimation(actions[0]);
                board[2] = 0;
            }
        } else if (downPressed) {
            if (rows[0] < 1) {
                rows[0]++;
                cursorY[0] += 8;
                sprites[rows[0]].setAnimation(actions[0]);
                board[2] = 0;
            }
        } else if (actions[0] != 4 && actions[0] != 5) {
            if (actions[1] != 4) {
                actions[0] = 4;
            } else {
                actions[0] = 0;
            }
        }
        return attacking;
    }

    /**
     * Picks the sprite for the fighter's lane (baseSprite + row) and calls setAction only when the
     * wanted action differs from the one it reports.
     */
    private void syncAnimation(int player, int baseSprite) {
        int current = sprites[baseSprite + rows[player]].getAnimation();
        int wanted = actions[player];
        if (wanted != current) {
            sprites[baseSprite + rows[player]].setAnimation(wanted);
        }
    }

    /**
     * The opponent's codes move it the other way from the player's: 2 moves left and 1 right, by a
     * quarter sprite width. Attacking (3) resets the player's combo.
     */
    private boolean updateOpponent() {
        boolean attacking = false;
        if (actions[1] == 2) {
            cursorX[1] -= sprites[1].getWidth() >> 2;
        } else if (actions[1] == 1) {
            cursorX[1] += sprites[1].getWidth() >> 2;
        } else if (actions[1] == 3) {
            attacking = true;
            board[2] = 0;
        }
        return attacking;
    }

    /**
     * Shrinks both bodies to their middle half (a 64-pixel-wide sprite gives a 16-pixel inset and
     * a 32-pixel box) and pushes the attacker to the defender's side if they overlap. With
     * checkHit, places the attacker's hand from the pose tables and reports whether it falls in
     * the defender's box. The player's hand is measured from the left, the opponent's mirrored
     * from its body width.
     */
    private boolean checkCollision(int attacker, int defender, boolean checkHit) {
        int attackerSprite = 0 + rows[attacker];
        int attackerInsetX = sprites[attackerSprite].getWidth() >> 2;
        int attackerInsetY = sprites[attackerSprite].getHeight() >> 2;
        int attackerX = cursorX[attacker] + attackerInsetX;
        int attackerY = cursorY[attacker] + attackerInsetY;
        int attackerWidth = sprites[attackerSprite].getWidth() - (attackerInsetX << 1);
        int attackerHeight = sprites[attackerSprite].getHeight() - (attackerInsetY << 1);
        int defenderSprite = 2 + rows[defender];
        int defenderInsetX = sprites[defenderSprite].getWidth() >> 2;
        int defenderInsetY = sprites[defenderSprite].getHeight() >> 2;
        int defenderX = cursorX[defender] + defenderInsetX;
        int defenderY = cursorY[defender] + defenderInsetY;
        int defenderWidth = sprites[defenderSprite].getWidth() - (defenderInsetX << 1);
        int defenderHeight = sprites[defenderSprite].getHeight() - (defenderInsetY << 1);
        // keep the fighters from overlapping
        if (anyCornerInRect(attackerX, attackerY, attackerWidth, attackerHeight, defenderX, defenderY, defenderWidth, defenderHeight)) {
            if (attackerX < defenderX) {
                cursorX[attacker] = cursorX[defender] - (attackerWidth + 1);
            } else {
                cursorX[attacker] = cursorX[defender] + (defenderWidth + 1);
            }
        }
        if (checkHit) {
            int hitX;
            int handX;
            int handY;
            if (attacker == 0) {
                hitX = defenderX + defenderInsetX;
                // The player's target box is widened by one inset to the right to catch punches
                // that reach past the body.
                defenderWidth += defenderInsetX;
                int pose = savedAnimFrames[attacker];
                int armWidth = sprites[4 + rows[attacker]].getWidth();
                if (rows[attacker] == 1) {
                    pose += 8;
                }
                int offsetX = PUNCH_OFFSET_X[pose] + (armWidth - (armWidth >> 3));
                int offsetY = PUNCH_OFFSET_Y[pose];
                handX = cursorX[attacker] + offsetX;
                handY = cursorY[attacker] + offsetY + (sprites[4 + rows[attacker]].getHeight() >> 1);
            } else {
                hitX = defenderX - defenderInsetX;
                int pose = savedAnimFrames[1];
                int bodySprite = 2 + rows[1];
                if (rows[1] == 1) {
                    pose += 8;
                }
                int offsetX = sprites[bodySprite].getWidth() - PUNCH_OFFSET_X[pose] - sprites[4 + rows[1]].getWidth();
                int offsetY = PUNCH_OFFSET_Y[pose];
                handX = cursorX[attacker] + offsetX;
                handY = cursorY[attacker] + offsetY + (sprites[4 + rows[attacker]].getHeight() >> 1);
            }
            if (pointInRect(handX, handY, hitX, defenderY, defenderWidth, defenderHeight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A punch lands only when the fighters are in different lanes; the attacker's hit count in
     * cells goes up and the defender is set to action 5. The player lands at most two in a row
     * (cells[2] below 2) for 100 points each; a third moves the opponent into the player's lane.
     * An opponent hit resets the combo. In the same lane the defender just takes action 4.
     */
    private void resolveHit(int attacker, int defender) {
        if (rows[attacker] != rows[defender]) {
            if (attacker == 0 && board[2] < 2 || attacker == 1) {
                board[0 + attacker]++;
                actions[defender] = 5;
                if (attacker == 0) {
                    board[2]++;
                    score += 100;
                    return;
                }
                board[2] = 0;
                return;
            }
            rows[defender] = rows[attacker];
            actions[defender] = 4;
            return;
        }
        actions[defender] = 4;
    }
    /*
     * Runs a timed two-lane mini game as a state machine on the state field: 27 sets up a round, 28
     * counts down, 29 plays, 30 runs a four-second ending, and 32 or 33 leave for the result screen.
     * In play, lane 1 follows a per-level script held in three parallel static tables (lane value,
     * kind value, delay in milliseconds), moving one step each time the current delay runs out. A grid
     * mode keeps, in board, a 6x5 grid of piece types in cells 0–29, a queue of upcoming pieces in
     * 30–34, and flow state in 35–41 (counter, column, row, tick, direction, a second direction,
     * score). placePiece, shiftHistory and tickBoard work on that layout, and canMove and nextDirection
     * decide how the flow passes from cell to cell. The timestamps array is shared by all these steps
     * to pace them.
     */

    private static final int[] levelValues = {14336, 6400, 12800};
    /**
     * Indexed by levelInfo[3]. It gives the targets that board[0] and board[1] must reach in play.
     * For level 5 it also gives the first bonus target and the amount added each later round. It
     * is not final, so any code that writes to it changes every instance.
     */
    private static int[] mopWinTargets = {10, 10, 10, 12, 15, 15, 5};
    private static final int[] laneFlagsB = {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1};
    private static final int[] delaysC = {2000, 80, 750, 125, 750, 125, 750, 125, 80};
    public boolean enabled;
    public static String statusText = null;

    /**
     * Each call advances the state machine by one step for the current state. States 28 to 30
     * depend on the timestamps set during setup.
     */
    private void updateMopGame() throws Exception {
        int spriteWidth;
        int spriteHeight;
        if (this.state == 27 || this.state == -4) {
            if (this.state == 27) {
                int topBarHeight = this.sprites[0].getHeight();
                int exitSpriteWidth = this.sprites[2].getWidth();
                int exitSpriteHeight = this.sprites[2].getHeight();
                // The arrays are allocated only on the first setup, so later rounds reuse them and
                // only overwrite the values.
                if (this.cursorX == null && this.cursorY == null) {
                    this.cursorX = new int[4];
                    this.cursorY = new int[4];
                }
                this.cursorX[0] = this.sprites[0].getWidth() >> 3;
                // The layout follows the sprite sizes. For example, with a 240-pixel-high screen
                // and a 32-pixel top sprite, cursorY[0] is 240 - (32 + 16) = 192.
                this.cursorY[0] = (getHeight() - (topBarHeight + (topBarHeight >> 1)));
                this.cursorX[1] = (getWidth() - (exitSpriteWidth + (exitSpriteWidth >> 3)));
                this.cursorY[1] = (getHeight() - (exitSpriteHeight + (exitSpriteHeight >> 1)));
                if (this.rows == null && this.actions == null) {
                    this.rows = new int[2];
                    this.actions = new int[2];
                }
                for (spriteHeight = 0; spriteHeight < 2; ++spriteHeight) {
                    this.rows[spriteHeight] = 0;
                    this.actions[spriteHeight] = 0;
                }
                if (this.board == null) {
                    this.board = new int[3];
                }
                // Only level 5 keeps its bonus counters between rounds. Every other level starts
                // with a zeroed board.
                if (this.levelInfo[3] != 5) {
                    for (spriteHeight = 0; spriteHeight < 3; ++spriteHeight) {
                        this.board[spriteHeight] = 0;
                    }
                } else {
                    if (this.bonusCounters == null) {
                        this.bonusCounters = new int[2];
                        this.bonusCounters[1] = (this.bonusCounters[0] = 0);
                        // On the first level-5 round the target becomes mopWinTargets[5] = 9.
                        this.bonusCounters[0] = mopWinTargets[this.levelInfo[3]];
                        for (spriteHeight = 0; spriteHeight < 3; ++spriteHeight) {
                            this.board[spriteHeight] = 0;
                        }
                    } else {
                        int[] cards = this.bonusCounters;
                        // Each later level-5 round adds mopWinTargets[6] = 5, capped at 30, so the
                        // targets run 9, 14, 19, 24, 29, 30.
                        cards[0] += mopWinTargets[this.levelInfo[3] + 1];
                        if (this.bonusCounters[0] > 30) {
                            this.bonusCounters[0] = 30;
                        }
                    }
                    this.board[0] = (this.board[2] = (this.board[1] = 0));
                }
                this.sequenceIndex = 0;
                // The else branch also catches level 5 and any out-of-range value, which all use
                // the last script.
                if (this.levelInfo[3] == 0) {
                    scriptLanes = emptyScores;
                    scriptActions = orderTable;
                    scriptDelays = delaysA;
                } else if (this.levelInfo[3] == 1) {
                    scriptLanes = laneFlagsB;
                    scriptActions = indexTable;
                    scriptDelays = delaysB;
                } else if (this.levelInfo[3] == 2) {
                    scriptLanes = pathD;
                    scriptActions = indexTable2;
                    scriptDelays = delaysC;
                } else if (this.levelInfo[3] == 3) {
                    scriptLanes = bitTable;
                    scriptActions = indexTable3;
                    scriptDelays = delaysD;
                } else {
                    scriptLanes = gapFlags;
                    scriptActions = gapKinds;
                    scriptDelays = delaysE;
                }
                if (this.savedAnimations != null) {
                    this.savedAnimations = null;
                }
                if (this.savedAnimFrames != null) {
                    this.savedAnimFrames = null;
                }
                if (this.savedFrameTimes != null) {
                    this.savedFrameTimes = null;
                }
                if (this.savedLooping != null) {
                    this.savedLooping = null;
                }
                this.savedAnimations = new int[2];
                this.savedAnimFrames = new int[2];
                this.savedFrameTimes = new long[2];
                this.savedLooping = new boolean[2];
                // Lane 0 is synced with frame 0 and lane 1 with frame 2, matching the sprite
                // indices used in play: 0 for lane 0, and 2 plus the lane value for lane 1.
                syncAnimation(0, 0);
                syncAnimation(1, 2);
                this.offsetX = 0;
                // State 28 lowers this once per second, so play starts after about three seconds.
                this.countdown = 3;
                this.actionDone = false;
                this.timestamps = new long[3];
                this.stateStartTime = System.currentTimeMillis();
                this.state = 28;
            } else if (this.state == -4) {
                // The first call under state -4 runs the full setup by briefly switching to state
                // 27, then restores -4. The setup therefore happens once, and every later call
                // goes to updateDialog.
                if (this.initialized) {
                    updateDialog();
                } else {
                    this.state = 27;
                    updateMopGame();
                    this.state = -4;
                    this.initialized = true;
                }
            }
        } else if (this.state == 29) {
            int i = 0;
            boolean z = false;
            int middleX = this.sprites[0].getWidth() >> 1;
            int previousX = this.cursorX[0] + middleX;
            int previousLane = this.rows[1];
            // With quickWin set, a single point on board[0] meets the target.
            int playerWinTarget = Config.cheatEnabled ? 1 : mopWinTargets[this.levelInfo[3]];
            int aiWinTarget = mopWinTargets[this.levelInfo[3]];
            // Levels 4 and 5 use mopWinTargets[3] = 12 as the board[1] target. Level 5 replaces the
            // board[0] target with the carried-over bonus target.
            if (this.levelInfo[3] > 3) {
                aiWinTarget = mopWinTargets[3];
                if (this.levelInfo[3] == 5) {
                    playerWinTarget = this.bonusCounters[0];
                }
            }
            boolean moved = handlePlayerInput();
            syncAnimation(0, 0);
            // The current step lasts scriptDelays[sequenceIndex] milliseconds. Level 0, for example,
            // stays 3000 ms on step 0, then 80, 1000, 1250 and 80 ms, and then wraps back to step
            // 0.
            if (System.currentTimeMillis() > this.timestamps[1] + scriptDelays[this.sequenceIndex]) {
                ++this.sequenceIndex;
                if (this.sequenceIndex >= scriptLanes.length) {
                    this.sequenceIndex = 0;
                }
                this.rows[1] = scriptLanes[this.sequenceIndex];
                this.actions[1] = scriptActions[this.sequenceIndex];
                // The result of updateOpponent is kept and later passed as the movement flag for lane
                // 1's collision check.
                z = updateOpponent();
                this.timestamps[1] = System.currentTimeMillis();
            }
            syncAnimation(1, 2);
            spriteHeight = this.rows[0];
            // When advance returns true, lane 0 kinds 3 and 5 drop back to 0.
            if (this.sprites[spriteHeight].nextFrame()) {
                if (this.actions[0] == 3 || this.actions[0] == 5) {
                    this.actions[0] = 0;
                }
            }
            this.savedAnimations[0] = this.sprites[spriteHeight].getAnimation();
            this.savedAnimFrames[0] = this.sprites[spriteHeight].getFrame();
            this.savedFrameTimes[0] = this.sprites[spriteHeight].getFrameTime();
            this.savedLooping[0] = this.sprites[spriteHeight].isLooping();
            // The lane value picks the sprite: a lane value of 0 uses sprite 2 and a value of 1
            // uses sprite 3.
            spriteWidth = 2 + this.rows[1];
            if (this.sprites[spriteWidth].nextFrame()) {
                // When advance returns true, lane 1 kinds 4 and 5 settle on 4, and every other
                // kind returns to 0.
                if (this.actions[1] == 4 || this.actions[1] == 5) {
                    this.actions[1] = 4;
                } else {
                    this.actions[1] = 0;
                }
            }
            this.savedAnimations[1] = this.sprites[spriteWidth].getAnimation();
            this.savedAnimFrames[1] = this.sprites[spriteWidth].getFrame();
            this.savedFrameTimes[1] = this.sprites[spriteWidth].getFrameTime();
            this.savedLooping[1] = this.sprites[spriteWidth].isLooping();
            if (checkCollision(0, 1, moved)) {
                resolveHit(0, 1);
            }
            if (checkCollision(1, 0, z)) {
                resolveHit(1, 0);
            }
            // A change of lane moves lane 1's y by 8 pixels: up when it moves to lane 0, down
            // otherwise.
            if (this.rows[1] != previousLane) {
                if (this.rows[1] == 0) {
                    int[] cursorYRow = this.cursorY;
                    cursorYRow[1] -= 8;
                } else {
                    int[] cursorYRow = this.cursorY;
                    cursorYRow[1] += 8;
                }
            }
            // Scroll the view to keep the player within the visible band
            int deltaX = Math.abs(this.cursorX[0] + middleX - previousX);
            // The band runs from width/8 to width/2. On a 240-wide screen, a player centre less
            // than 30 pixels past offsetX, or more than 120, shifts the offset by the distance
            // just moved.
            if (this.cursorX[0] + middleX - this.offsetX < getWidth() >> 3) {
                this.offsetX -= deltaX;
            } else if (this.cursorX[0] + middleX - this.offsetX > getWidth() >> 1) {
                this.offsetX += deltaX;
            }
            // This timeout is checked before the targets, so a target reached in the same call
            // still wins and the state becomes 30.
            if (System.currentTimeMillis() > this.timestamps[0] + 60000L) {
                this.state = 32;
            }
            if (this.board[0] >= playerWinTarget || this.board[1] >= aiWinTarget) {
                this.state = 30;
                this.actionDone = true;
                // Both slot 1 and slot 2 start at this moment, so the ending lasts four seconds
                // from here.
                this.timestamps[1] = (this.timestamps[2] = System.currentTimeMillis());
            }
        } else if (this.state == 28) {
            long nowTime;
            // The countdown drops once for each full second. At zero, play starts, and the
            // 60-second limit and the script delays are both counted from that moment.
            if ((nowTime = System.currentTimeMillis()) > this.stateStartTime + 1000L) {
                boolean shouldSpawnPiece = false;
                --this.countdown;
                if (this.countdown < 1) {
                    this.countdown = 52;
                    this.state = 29;
                    shouldSpawnPiece = true;
                }
                this.stateStartTime = nowTime;
                if (shouldSpawnPiece) {
                    this.timestamps[1] = (this.timestamps[0] = this.stateStartTime);
                }
            }
        } else if (this.state == 30) {
            int playerWinTarget = Config.cheatEnabled ? 1 : mopWinTargets[this.levelInfo[3]];
            int aiWinTarget = mopWinTargets[this.levelInfo[3]];
            if (this.levelInfo[3] > 2) {
                aiWinTarget = mopWinTargets[3];
                if (this.levelInfo[3] == 5) {
                    playerWinTarget = this.bonusCounters[0];
                }
            }
            long nowTime;
            if ((nowTime = System.currentTimeMillis()) < this.timestamps[2] + 4000L) {
                int i = 0;
                // The sprite that falls is index 1 when board[0] hit its target exactly, and index
                // 0 otherwise.
                if (this.board[0] == playerWinTarget) {
                    i = 1;
                }
                int[] cursorYRow = this.cursorY;
                cursorYRow[i] += this.sprites[0].getHeight() >> 3;
                // Each call the sprite drops by one eighth of the sprite height, but it never goes
                // below height - height/8 - spriteHeight/2.
                if (this.cursorY[i] > getHeight() - (getHeight() >> 3) - (this.sprites[0].getHeight() >> 1)) {
                    this.cursorY[i] = getHeight() - (getHeight() >> 3) - (this.sprites[0].getHeight() >> 1);
                }
                this.sprites[6].nextFrame();
                long[] tableFlag = this.timestamps;
                // Pushing timestamps[0] forward by the time that has passed holds the 60-second
                // limit still during the ending.
                tableFlag[0] += nowTime - this.timestamps[1];
                this.timestamps[1] = nowTime;
            } else {
                boolean exitLevel = true;
                // These checks use equality. A level-5 win returns to state 27 for another round,
                // with a larger target, instead of leaving for the result screen.
                if (this.board[0] == playerWinTarget && this.levelInfo[3] < 5) {
                    this.state = 33;
                } else if (this.board[1] == aiWinTarget) {
                    this.state = 32;
                } else if (this.board[0] == playerWinTarget && this.levelInfo[3] == 5) {
                    exitLevel = false;
                    this.state = 27;
                }
                if (exitLevel) {
                    background = null;
                    playResultMusic();
                    setState(18, true);
                }
            }
        } else if (this.state == 33 || this.state == 32) {
            // States 32 and 33 leave for the result screen on the very next call.
            background = null;
            playResultMusic();
            setState(18, true);
        }
    }

    // Splits the 16-bit random range into seven nearly equal buckets, one per piece type
    private static int randomPieceType() {
        int chance;
        int level;
        // The mask keeps the value between 0 and 65535. Since 9362 × 7 = 65534, the last bucket
        // takes two values more than the others. For example, 20000 falls in 18724–28085 and gives
        // 7. The results run from 4 to 10, the range that placePiece accepts.
        if ((chance = nextRandom() & '\uffff') < 9362) {
            level = 5;
        } else if (chance >= 9362 && chance < 18724) {
            level = 4;
        } else if (chance >= 18724 && chance < 28086) {
            level = 7;
        } else if (chance >= 28086 && chance < 9362 * 4) {
            level = 6;
        } else if (chance >= 9362 * 4 && chance < 9362 * 5) {
            level = 9;
        } else if (chance >= 9362 * 5 && chance < 9362 * 6) {
            level = 8;
        } else {
            level = 10;
        }
        return level;
    }

    private void moveCursor() {
        // Each pressed flag is cleared once it is read, so one press moves the cursor one cell.
        if (this.leftPressed) {
            this.leftPressed = false;
            --this.cursorX[0];
        }
        if (this.rightPressed) {
            this.rightPressed = false;
            ++this.cursorX[0];
        }
        if (this.upPressed) {
            this.upPressed = false;
            --this.cursorY[0];
        }
        if (this.downPressed) {
            this.downPressed = false;
            ++this.cursorY[0];
        }
        // Wrap around the 6x5 grid
        if (this.cursorX[0] < 0) {
            // For example, a column of -1 becomes 5 and a column of 6 becomes 0. Because each move
            // is a single step, one correction is always enough.
            this.cursorX[0] = 6 + this.cursorX[0];
        } else if (this.cursorX[0] > 5) {
            this.cursorX[0] = this.cursorX[0] - 6;
        }
        if (this.cursorY[0] < 0) {
            this.cursorY[0] = 5 + this.cursorY[0];
        } else if (this.cursorY[0] > 4) {
            this.cursorY[0] = this.cursorY[0] - 5;
        }
    }

    private boolean placePiece() {
        // board[34] is the queue entry that shiftHistory fills from slot 33, and it is the piece
        // placed next.
        int level = this.board[34];
        int column = this.cursorX[0];
        int row = this.cursorY[0];
        int cellIndex = column + row * 6;
        boolean timePressed = false;
        // Only types 4 to 10 can be placed, and never on cells holding 2, 3 or -1 to -3, nor on
        // the flow's current cell (board[36], board[37]).
        if (level > 3 && level <= 10 && this.board[cellIndex] != 2 && this.board[cellIndex] != 3 && this.board[cellIndex] != -1 && this.board[cellIndex] != -2 && this.board[cellIndex] != -3) {
            timePressed = column != this.board[36] || row != this.board[37];
        } else {
            timePressed = false;
        }
        if (timePressed) {
            // Covering a cell that holds 1 records its position in slot 1 of cursorX and cursorY,
            // or in slot 2 if slot 1 is already taken (slot 1 counts as free when cursorX[1] is
            // -1). tickBoard scores these cells double.
            if (this.board[cellIndex] == 1) {
                if (this.cursorX[1] == -1) {
                    this.cursorX[1] = column;
                    this.cursorY[1] = row;
                } else {
                    this.cursorX[2] = column;
                    this.cursorY[2] = row;
                }
            }
            this.board[cellIndex] = level;
            this.timestamps[2] = System.currentTimeMillis();
        }
        return timePressed;
    }

    private void shiftHistory() {
        // The queue moves one place toward slot 34, dropping the old board[34], and a new random
        // piece goes into slot 30.
        for (int index = 34; index > 30; index--) {
            this.board[index] = this.board[index - 1];
        }
        this.board[30] = randomPieceType();
    }

    /**
     * Directions follow tickBoard's moves: 0 is left, 1 right, 2 up, 3 down. The current cell must
     * be open on the side the flow leaves by, and the next cell open on the side it enters by. A
     * cell of -2 stays open only across and -3 only up and down. A type-3 target is accepted only
     * when board[40] equals the value that branch names.
     */
    private boolean canMove(int currentType, int type2) {
        boolean flag;
        if (this.board[39] == 0) {
            flag = (currentType == 5 || currentType == 7 || currentType == 9 || currentType == 10 || currentType == -2 || currentType == 2) && (type2 == 5 || type2 == 6 || type2 == 8 || type2 == 10 || type2 == -2 || type2 == 3 && this.board[40] == 1);
        } else if (this.board[39] == 1) {
            flag = (currentType == 5 || currentType == 6 || currentType == 8 || currentType == 10 || currentType == -2) && (type2 == 5 || type2 == 7 || type2 == 9 || type2 == 10 || type2 == -2);
        } else if (this.board[39] == 2) {
            flag = (currentType == 4 || currentType == 8 || currentType == 9 || currentType == 10 || currentType == -3 || currentType == 2) && (type2 == 4 || type2 == 6 || type2 == 7 || type2 == 10 || type2 == -3 || type2 == 3 && this.board[40] == 3);
        } else {
            flag = (currentType == 4 || currentType == 6 || currentType == 7 || currentType == 10 || currentType == -3 || currentType == 2 || currentType == 3) && (type2 == 4 || type2 == 8 || type2 == 9 || type2 == 10 || type2 == -3 || type2 == 3 && this.board[40] == 2);
        }
        return flag;
    }

    /**
     * Corner types 6 to 9 turn the flow, type 3 takes its direction from board[40], and every
     * other type keeps the current direction. For example, moving left into a 6 turns down, and
     * moving up into a 6 turns right.
     */
    private int nextDirection(int currentType) {
        int s = this.board[39];
        if (currentType == 3) {
            s = this.board[40];
        } else if (s == 0) {
            if (currentType == 6) {
                s = 3;
            } else if (currentType == 8) {
                s = 2;
            }
        } else if (s == 1) {
            if (currentType == 7) {
                s = 3;
            } else if (currentType == 9) {
                s = 2;
            }
        } else if (s == 2) {
            if (currentType == 6) {
                s = 1;
            } else if (currentType == 7) {
                s = 0;
            }
        } else if (currentType == 8) {
            s = 1;
        } else if (currentType == 9) {
            s = 0;
        }
        return s;
    }

    // Returns 0 while the flow goes on, 1 when it stops, 2 when it reaches the end with board[35] at zero
    private int tickBoard() {
        boolean action = false;
        // The flow steps once every 250 ms. It leaves a cell only after board[38] exceeds the
        // frame count of sequence 8, so with 6 frames it takes 7 ticks, about 1.75 s.
        if (System.currentTimeMillis() > this.timestamps[1] + 250L) {
            int i = this.board[36];
            int j = this.board[37];
            int dir = this.board[39];
            int maxTicks = this.sprites[0].getFrameCount(8);
            this.board[38] += 1;
            if (this.board[38] > maxTicks) {
                int index = i + j * 6;
                int k = this.board[index];
                // The cell being left is marked as used. A cross becomes -2 after vertical travel
                // and -3 after horizontal travel, so its other arm stays open. Any other cell
                // becomes -1.
                if (k == 10) {
                    if (dir == 2 || dir == 3) {
                        this.board[index] = -2;
                    } else {
                        this.board[index] = -3;
                    }
                } else {
                    this.board[index] = -1;
                }
                // A cell recorded by placePiece adds 2 to board[41]; any other cell adds 1.
                if (i == this.cursorX[1] && j == this.cursorY[1] || i == this.cursorX[2] && j == this.cursorY[2]) {
                    int[] arrayDirection = this.board;
                    arrayDirection[41] += 1;
                    this.board[41] += 1;
                } else {
                    int[] arrayDirection = this.board;
                    arrayDirection[41] += 1;
                }
                if (dir == 0) {
                    --i;
                } else if (dir == 1) {
                    ++i;
                } else if (dir == 2) {
                    --j;
                } else {
                    ++j;
                }
                // Leaving the grid stops the flow, and the method returns 1.
                if (i < 0 || i >= 6 || j < 0 || j >= 5) {
                    action = true;
                } else {
                    int type1 = this.board[6 * j + i];
                    // k still holds the type of the cell just left, read before it was
                    // overwritten, so canMove checks the original piece.
                    if (canMove(k, type1)) {
                        this.board[39] = nextDirection(type1);
                        this.board[36] = i;
                        this.board[37] = j;
                        // board[35] counts down with each cell entered but never drops below zero.
                        // tickBoard checks whether it has reached zero when the flow ends on a
                        // type-3 cell.
                        if (this.board[35] > 0) {
                            --this.board[35];
                        }
                        // The sequence chosen depends on the new cell: a corner uses sequence 8,
                        // type 3 uses sequence 10, and any other piece uses 7.
                        if (type1 > 5 && type1 < 10) {
                            this.sprites[0].setAnimation(8);
                        } else if (type1 != 3) {
                            this.sprites[0].setAnimation(7);
                        } else {
                            this.sprites[0].setAnimation(10);
                        }
                        saveAnimationState(0, this.sprites[0]);
                    } else {
                        action = true;
                    }
                }
                this.board[38] = 0;
            } else {
                int index = i + j * 6;
                // While the flow waits on a corner, sprite 0 is restored from lane 0's snapshot
                // and stepped. When step returns true during sequence 8, it moves to sequence 9,
                // and then goes back to saveAnimationState.
                if (this.board[index] > 5 && this.board[index] < 10) {
                    this.sprites[0].setAnimationState(this.savedAnimations[0], this.savedAnimFrames[0], this.savedFrameTimes[0], this.savedLooping[0]);
                    if (this.sprites[0].nextFrame()) {
                        if (this.savedAnimations[0] == 8) {
                            this.sprites[0].setAnimation(9);
                        }
                    }
                    saveAnimationState(0, this.sprites[0]);
                }
                // On a type-3 cell one tick before leaving, the method returns at once with 2 if
                // board[35] is zero, and 1 otherwise. This skips drawFlowCell and the timestamp
                // reset.
                if (this.board[i + j * 6] == 3 && this.board[38] == maxTicks - 1) {
                    if (this.board[35] == 0) {
                        return 2;
                    }
                    return 1;
                }
            }
            drawFlowCell();
            // Resetting the timestamp after each step spaces the next tick 250 ms from this
            // moment.
            this.timestamps[1] = System.currentTimeMillis();
        }
        return action ? 1 : 0;
    }
    /*
     * Runs a puzzle game on a canvas, where pieces are spawned, caught under a movable column cursor,
     * released into a 5-wide grid and cleared when they form lines of one colour. updateState is a
     * state machine that builds a fresh board, runs a timed round or shows an intro loop.
     * updateAllTimers drives the drop game through a fixed chain of timed phases. All of them share
     * one int array: grid cells 0..24, moving-piece slots 25..56 with type, column and row at +32, +64
     * and +96, and animation frame indices at 153..155. Each phase fires when its own timestamps entry
     * plus its delay has passed, then resets that entry.
     */

	/**
	 * STATE_INIT builds a board and switches to STATE_PLAY; updateState also uses the literal
	 * states 36, 37 and -5.
	 */
	public static final int STATE_INIT = 34;

	public static final int STATE_PLAY = 35;

	public static final int STATE_CYCLECHANGE = 39;

	public static final int STATE_GAMEOVERLEV1 = 41;

	/**
	 * Milliseconds per advance step of spawned pieces in advanceSpawnedPieces; divided by the sprite
	 * frame count it also yields board[153].
	 */
	private static final int DELAY_NEW = 1000;

	/**
	 * Tick period of released pieces in updateReleasedPieces, which also drives the blink of missed
	 * pieces.
	 */
	private static final int DELAY_COLLAPSE = 250;

	/**
	 * How long a missed piece blinks before it is removed and a fail is counted.
	 */
	private static final int DELAY_WAIT = 1000;

	/**
	 * Period at which a falling piece moves down one grid row in updateFallingPieces.
	 */
	private static final int DELAY_SWAP = 250;

	/**
	 * Minimum gap between two fire-triggered releases in releaseHeldPiece.
	 */
	private static final int DELAY_RELEASE = 750;

	/**
	 * Spawn interval in ms, indexed by levelIndex; updateFlashing only raises levelIndex while it
	 * is below 9, so the index stays within 0..9.
	 */
	private static final int[] DELAY_TABLE = { 5000, 4500, 4000, 3500, 3225,
			3000, 3000, 2750, 2500, 2225 };

	/**
	 * Round length in seconds, indexed by levelInfo[4]; for kind 5 the next entry (10) is the
	 * per-round reduction and floor, so bonus rounds run 120, 110, 100 ... seconds and never drop
	 * below 10.
	 */
	private static final int[] HIT_TABLE = { 180, 140, 120, 120, 120, 120, 10 };

	private int heldCount;

	private boolean roundReset;

	private void updateTilesGame() throws Exception {
		// Play state: advances animations, handles fire, scores the round once it has ended, and
		// updates the clock highlight.
		if (state == STATE_PLAY) {
			// time limit of the round in seconds
			int timeLimit = HIT_TABLE[levelInfo[4]];
			if (levelInfo[4] == 5) {
				timeLimit = bonusCounters[0];
			}
			moveCursor();
			sprites[1].nextFrame();
			if (firePressed) {
				if (placePiece()) {
					drawPlacedPiece();
					shiftHistory();
				}
				firePressed = false;
			}
			int result;
			// Round scoring runs only after the clock has stopped. With board[41] = 3 the bonus is
			// 30: result 1 adds 30, result 2 adds 2500 + 60 = 2560.
			if (actionDone && ((result = tickBoard()) == 1 || result == 2)) {
				state = 36;
				int bonus = board[41] * 10;
				if (result == 2) {
					if (levelInfo[4] == 5) {
						score += 2500 + (bonus << 1);
						bonusCounters[1] += score;
						score = 0;
						// In the bonus kind a result of 2 saves the score and restarts at once,
						// and STATE_INIT then shortens the round.
						state = STATE_INIT;
						return;
					}
					state = 37;
					score += 2500 + (bonus << 1);
					board[41] = 0;
				} else if (levelInfo[4] != 5) {
					score += bonus;
				} else {
					score += bonus;
					// The bonus score carried in bonusCounters[1] is added back, and the array is
					// dropped so the next bonus round starts again from HIT_TABLE[5].
					score += bonusCounters[1];
					if (bonusCounters != null) {
						bonusCounters = null;
					}
				}
				playResultMusic();
				setState(18, true);
			}
			// Example with a 120 s limit: after 115 s the highlight toggles on every update, and
			// after 120 s the round ends and the highlight turns off.
			if (!actionDone && System.currentTimeMillis() > timestamps[0] + timeLimit * 1000L) {
				actionDone = true;
				highlight = false;
			} else if (!actionDone && System.currentTimeMillis() > timestamps[0] + (timeLimit - 5) * 1000L) {
				// blink during the last five seconds
				highlight = !highlight;
			} else if (!actionDone) {
				highlight = true;
			} else {
				highlight = false;
			}
			return;
		}
		if (state == STATE_INIT) {
			actionDone = false;
			if (cursorX != null) {
				cursorX = null;
			}
			if (cursorY != null) {
				cursorY = null;
			}
			cursorX = new int[3];
			cursorY = new int[3];
			// The cursor starts at (2, 3); entries set to -1 mark the unused second and third
			// positions.
			cursorX[0] = 2;
			cursorY[0] = 3;
			cursorX[1] = cursorX[2] = -1;
			cursorY[1] = cursorY[2] = -1;
			if (timestamps != null) {
				timestamps = null;
			}
			timestamps = new long[3];
			// The first bonus round gets HIT_TABLE[5] seconds; each later one takes away
			// HIT_TABLE[6], with the same value as the lower limit.
			if (levelInfo[4] == 5) {
				if (bonusCounters == null) {
					bonusCounters = new int[2];
					bonusCounters[0] = bonusCounters[1] = 0;
					bonusCounters[0] = HIT_TABLE[levelInfo[4]];
				} else {
					bonusCounters[0] -= HIT_TABLE[levelInfo[4] + 1];
					if (bonusCounters[0] < HIT_TABLE[levelInfo[4] + 1]) {
						bonusCounters[0] = HIT_TABLE[levelInfo[4] + 1];
					}
				}
			}
			if (savedAnimations != null) {
				savedAnimations = null;
			}
			if (savedAnimFrames != null) {
				savedAnimFrames = null;
			}
			if (savedFrameTimes != null) {
				savedFrameTimes = null;
			}
			if (savedLooping != null) {
				savedLooping = null;
			}
			savedAnimations = new int[1];
			savedAnimFrames = new int[1];
			savedFrameTimes = new long[1];
			savedLooping = new boolean[1];
			sprites[0].setFrameCount(10);
			saveAnimationState(0, sprites[0]);
			if (board != null) {
				board = null;
			}
			board = new int[42];
			// Kinds 3 and 4 place one or two blocker cells, valued 1, among cells 0..29.
			if (levelInfo[4] >= 3) {
				int second = 0;
				int first = randomIndex(30);
				if (levelInfo[4] == 4) {
					second = randomIndex(30);
				}
				// The second draw is repeated until it differs from the first; in kind 3 it starts
				// at 0 and is never placed, so this only uses up random draws when the first draw
				// is 0.
				if (first == second) {
					for (; first == second; second = randomIndex(30)) {
					}
				}
				// cells 14 and 15 are reserved
				if (first == 14 || first == 15) {
					// A blocker on a reserved cell moves up a row (14 becomes 8); the second one
					// moves down a row (15 becomes 21).
					first -= 6;
				}
				if (levelInfo[4] == 4 && (second == 14 || second == 15)) {
					second += 6;
				}
				board[first] = 1;
				if (levelInfo[4] == 4) {
					board[second] = 1;
				}
			}
			int i;
			// Cells 0..29 are reset, except that 14 and 15 get their fixed values 2 and 3 and
			// blocker cells keep 1.
			for (i = 0; i < 30; i++) {
				if (i == 14) {
					board[i] = 2;
				} else if (i == 15) {
					board[i] = 3;
				} else if (board[i] != 1) {
					board[i] = 0;
				}
			}
			// Cells 30..34 get random special pieces; the five entries after them hold the fixed
			// settings, starting with the penalty at 35.
			for (; i < 35; i++) {
				board[i] = randomPieceType();
			}
			board[i++] = PENALTIES[levelInfo[4]];
			board[i++] = 2;
			board[i++] = 2;
			board[i++] = 0;
			board[i++] = 3;
			board[i] = 3;
			// tile the background image
			Graphics graphics = images[0].getGraphics();
			// Steps by the tile size; a tile that passes the right or bottom edge is clipped by
			// the target image.
			for (int y = 0; y < images[0].getHeight(); y += images[1].getHeight()) {
				for (int x = 0; x < images[0].getWidth(); x += images[1].getWidth()) {
					graphics.drawImage(images[1], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Draws 5 rows of 6 cells, reading the board row by row at row * 6 + col.
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 6; col++) {
					drawCellAt(board[row * 6 + col], col, row);
				}
			}
			board[41] = 0;
			// The round clock starts only after the board is drawn, so setup time does not count
			// against the limit.
			timestamps[0] = System.currentTimeMillis();
			state = STATE_PLAY;
			return;
		}
		// Intro state: the first pass builds a board, and later passes step animIndex every 500 ms
		// through the 18 SPAWN_TABLE entries, wrapping to 0.
		if (state == -5) {
			if (initialized) {
				updateDialog();
				if (System.currentTimeMillis() > stateStartTime + 500L) {
					animIndex++;
					if (animIndex >= SPAWN_TABLE.length) {
						animIndex = 0;
					}
					stateStartTime = System.currentTimeMillis();
					return;
				}
			} else {
				// build a board once, then stay in this state
				state = STATE_INIT;
				// The nested call takes the STATE_INIT branch and returns, leaving the state at
				// STATE_PLAY, so -5 is restored right after.
				updateTilesGame();
				state = -5;
				initialized = true;
				animIndex = 0;
			}
		}
	}

	/**
	 * Moves the cursor within columns 0..4, and clears each key flag so that one press moves one
	 * column.
	 */
	private void updateCursor() {
		if (leftPressed) {
			if (cursorColumn > 0) {
				--cursorColumn;
			}
			leftPressed = false;
		}

		if (rightPressed) {
			if (cursorColumn < 4) {
				++cursorColumn;
			}
			rightPressed = false;
		}
		// Pieces that are held follow the cursor, because their column entry at +64 is rewritten
		// every call.
		for (int i = 0; i < heldCount; i++) {
			board[heldSlots[i] + 64] = cursorColumn;
		}
	}

	/**
	 * Each flag zeroes one of the four entries of moving-piece slot piece, in order: the slot
	 * itself, then +32, +64 and +96.
	 */
	private void clearCellFlags(int piece, boolean type, boolean color, boolean timer, boolean flags) {
		if (type) {
			board[piece] = 0; // state
		}
		if (color) {
			board[piece + 32] = 0; // type
		}
		if (timer) {
			board[piece + 64] = 0; // column
		}
		if (flags) {
			board[piece + 96] = 0; // row / counter
		}
	}

	/**
	 * Fire releases the most recently caught piece by setting it to state 4, at most once per
	 * DELAY_RELEASE.
	 */
	private void releaseHeldPiece() {
		if (firePressed) {
			if (System.currentTimeMillis() > timestamps[5] + DELAY_RELEASE) {
				if (--heldCount >= 0) {
					int piece = heldSlots[heldCount];
					board[piece] = 4;
					// When two pieces were held, releasing the second lowers the first one's row
					// count by one, undoing the raise it got when the second was caught.
					if (heldCount == 1) {
						--board[heldSlots[heldCount - 1] + 96];
					}
				} else {
					// Pressing fire with nothing held leaves heldCount at 0 rather than
					// negative.
					heldCount = 0;
				}
				timestamps[5] = System.currentTimeMillis();
			}
			firePressed = false;
		}
	}

	/**
	 * Colour 1..5 in bits 0-2; when randomIndex(10) returns 3, bit 8 also marks a bonus piece.
	 */
	private int randomCellType() {
		int cellType = randomIndex(5);
		int blitz;

		if ((blitz = randomIndex(10)) == 3) {
			cellType |= 256; // bonus piece
		}
		return cellType;
	}

	/**
	 * One random draw is thrown away and the low 16 bits of the next are split into five bands of
	 * 13107. For example, 30000 lies in [26214, 39321) and gives 2, and anything below 13107 gives
	 * 0. spawnPiece stores the result as the column.
	 */
	private static int randomColumn() {
		int cellColor = 0;
		long n = 65536;
		nextRandom();
		int colorChance = 0;
		colorChance = nextRandom() & 0xffff;
		if (colorChance >= n / 5 && colorChance < n / 5 * 2) {
			cellColor = 1;
		} else if (colorChance >= n / 5 * 2 && colorChance < n / 5 * 3) {
			cellColor = 2;
		} else if (colorChance >= n / 5 * 3 && colorChance < n / 5 * 4) {
			cellColor = 3;
		} else if (colorChance >= n / 5 * 4) {
			cellColor = 4;
		}
		return cellColor;
	}

	/**
	 * After DELAY_TABLE[levelIndex] ms, puts one new piece into the first free slot with state 1
	 * and row 0. If every slot is busy the timer is not reset, so it tries again on every call.
	 */
	private void spawnPiece() {
		if (System.currentTimeMillis() > timestamps[0] + DELAY_TABLE[levelIndex]) {
			// moving pieces use slots 25..56; their type, column and row
			// are kept 32, 64 and 96 slots further on
			for (int i = 25; i < 57; i++) {
				if (board[i] == 0) {
					board[i] = 1;
					board[i + 32] = randomCellType();
					board[i + 64] = randomColumn();
					board[i + 96] = 0;
					timestamps[0] = System.currentTimeMillis();
					return;
				}
			}
		}
	}

	/**
	 * On each DELAY_NEW step, pieces in state 1 advance one row. At row 8 a piece is caught if it
	 * is in the cursor column and fewer than three are held; otherwise it is missed and gets state
	 * 3.
	 */
	private void advanceSpawnedPieces() {
		if (System.currentTimeMillis() > timestamps[1] + DELAY_NEW) {
			for (int i = 25; i < 57; i++) {
				if (board[i] == 1) {
					++board[i + 96];
					if (board[i + 96] >= 8) {
						if (board[i + 64] == cursorColumn
								&& heldCount < 3) {
							board[i] = 2; // selected
							heldSlots[heldCount] = i;
							// Held pieces stack up: catching the first raises its row from 8 to 9,
							// and catching a second raises the first to 10 and the new one to 9.
							if (heldCount <= 1) {
								for (int k = 0; k <= heldCount; k++) {
									++board[heldSlots[k] + 96];
								}
							}
							heldCount++;
						} else {
							board[i] = 3; // missed
							timestamps[4] = System.currentTimeMillis();
						}
					}
				}
			}
			timestamps[1] = System.currentTimeMillis();
		}
		// Frame index within the current step: DELAY_NEW is shared by as many frames as
		// sprites[0] is pixels high, so each lasts DELAY_NEW / getHeight() ms.
		int progress = (int) (System.currentTimeMillis() - timestamps[1]);
		int frameTime = DELAY_NEW / sprites[0].getHeight();
		board[153] = progress / frameTime;
	}

	/**
	 * Pieces released to state 4 count up every DELAY_COLLAPSE. Past 11, if the top grid cell of
	 * their column is empty, they start falling (state 5) from row 0. If that cell is occupied,
	 * they are missed instead.
	 */
	private void updateReleasedPieces() {
		if (System.currentTimeMillis() > timestamps[2] + DELAY_COLLAPSE) {
			for (int i = 25; i < 57; i++) {
				if (board[i] == 4) {
					++board[i + 96];
					if ((board[i + 96] > 11)
							&& board[board[i + 64]] == 0) {
						board[i] = 5; // for animation
						clearCellFlags(i, false, false, false, true);
					} else if (board[board[i + 64]] != 0) {
						// column is full
						board[i] = 3;
						timestamps[4] = System.currentTimeMillis();
					}
				} else if (board[i] == 3) {
					// A missed piece blinks once per tick until DELAY_WAIT has passed, then its
					// slot is freed and failCount drops; at zero the game is over.
					if (System.currentTimeMillis() < timestamps[4] + DELAY_WAIT) {
						blinkState = !blinkState;
					} else {
						--failCount;
						blinkState = false;
						clearCellFlags(i, true, true, true, true);
						if (failCount <= 0) {
							state = STATE_GAMEOVERLEV1;
						}
					}
				}
			}
			timestamps[2] = System.currentTimeMillis();
		}
		int progress = (int) (System.currentTimeMillis() - timestamps[2]);
		int frameTime = DELAY_COLLAPSE / sprites[0].getHeight();
		board[154] = progress / frameTime;
	}

	/**
	 * Falling pieces move down one grid row per DELAY_SWAP. A piece lands at row 4 or on an
	 * occupied cell below, and landing copies its type into grid cell k and sets state 6 for
	 * resolveMatches.
	 */
	private boolean updateFallingPieces() {
		boolean isCascade = false;
		if (System.currentTimeMillis() > timestamps[3] + DELAY_SWAP) {
			for (int i = 25; i < 57; i++) {
				if (board[i] == 5) {
					boolean landed = false;
					// Grid index from row and column; column 2 on row 3 gives k = 17, and the cell
					// below is 22.
					int k = board[i + 96] * 5 + board[i + 64];
					if (board[i + 96] < 4) { // not on the bottom row yet
						if (board[k + 5] == 0) { // cell below is free
							++board[i + 96];
						} else {
							landed = true;
						}
					} else {
						landed = true;
					}
					if (landed) {
						isCascade = true;
						board[k] = board[i + 32];
						board[i] = 6;
					}
				}
			}
			timestamps[3] = System.currentTimeMillis();
		}
		int progress = (int) (System.currentTimeMillis() - timestamps[3]);
		int frameTime = DELAY_SWAP / sprites[0].getHeight();
		board[155] = progress / frameTime;
		return isCascade;
	}

	// cell bits: 0-2 color, 3 matched, 4-7 flash counter, 8 bonus piece
	private boolean matchVertical(int type, int piece) {
		int color = type & 7; // cell color
		int n = piece; // piece index
		int subPiece = 0;
		int flagBonus = 0;
		boolean verticalMatch = true; // match flag
		boolean squareMatch = false; // fourth piece in the column
		if ((type & 256) >> 8 == 1) {
			flagBonus += 200;
		}
		if (n < 15) {
			int i;
			for (i = 1; i < 3; i++) { // for vertical match check
				if (((type = board[n + 5 * i]) & 256) >> 8 == 1) {
					flagBonus += 200;
				}
				if ((type & 7) != color) {
					verticalMatch = false;
					break;
				}
			}
			if (verticalMatch) { // check for a fourth piece below
				subPiece = n + 5 * i;
				if (subPiece < 25) {
					if (((type = board[subPiece]) & 256) >> 8 == 1) {
						flagBonus += 200;
					}
					if ((type & 7) == color) {
						squareMatch = true;
					}
				}
				int bounds = 3 + (squareMatch ? 1 : 0); // n of pieces to match (3/4)
				for (int i2 = 0; i2 < bounds; i2++) {
					board[n + 5 * i2] |= 8;
					board[n + 5 * i2] &= ~(15 << 4);
				}
				if (squareMatch == false) {
					score += 300; // 3 piece vertical
				} else {
					score += 500; // 4 piece vertical
				}
				score += flagBonus;

				goalCount++;
			}
		} else {
			verticalMatch = false;
		}
		return verticalMatch;
	}

	/**
	 * In counting mode (mark false) returns the length of the same-colour run through n within
	 * [bounds, end). In marking mode it flags that run and adds bonus points, and the returned
	 * count stays 1.
	 */
	private int scanLine(int type, int piece, int bounds, int end, boolean mark) {
		int color = type & 7; // cell color
		int n = piece; // piece index
		int matchCount = 1;
		int flagBonus = 0;

		if (mark) {
			if ((type & 256) >> 8 == 1) {
				flagBonus += 200;
			}
			board[n] |= 8;
			board[n] &= ~(15 << 4);

		}
		for (int i = 1; i < 5; i++) { // scan to the left

			if (n - i >= bounds) {

				if (mark && ((type = board[n - i]) & 256) >> 8 == 1) {
					flagBonus += 200;
				} else {
					type = board[n - i]; // type
				}
				if ((type & 7) != color) {
					break;
				}
				if (mark == false) {
					++matchCount;
				} else {
					board[n - i] |= 8;
					board[n - i] &= ~(15 << 4);
				}
			}
		}
		for (int i = 1; i < 5; i++) { // scan to the right
			if (n + i < end) {

				if (mark && ((type = board[n + i]) & 256) >> 8 == 1) {
					flagBonus += 200;
				} else {
					type = board[n + i]; // type
				}
				if ((type & 7) != color) {
					break;
				}
				if (mark == false) {
					++matchCount;
				} else {
					board[n + i] |= 8;
					board[n + i] &= ~(15 << 4);
				}
			}
		}
		if (mark) {
			score += flagBonus;
		}
		return matchCount;
	}

	/**
	 * Keeps the scan inside the piece's own row; piece 13 is on row 2, so the range is cells
	 * 10..14. A vertical match found first doubles the points. Since a row holds five cells, at
	 * most one extra piece can score 1000.
	 */
	private boolean scoreLine(int type, int piece, boolean isVerticalMatch) {
		int n = piece;
		int row = n / 5; // row number
		int rowStart = row * 5; // start num of row
		int bounds = rowStart;
		int end = rowStart + 5;
		int k = 0;
		int multiplier = 1;
		int horizontalMatch = 0;
		if ((horizontalMatch = scanLine(type, n, bounds, end, false)) >= 3) {
			if (isVerticalMatch) {
				++multiplier;
			}
			scanLine(type, n, bounds, end, true);
			if (horizontalMatch == 3) {
				score += 300 * multiplier; // 3 piece horizontal
			} else {
				score += 500 * multiplier; // 4 piece horizontal
				if (horizontalMatch > 4) {
					for (k = 0; k < (horizontalMatch - 4); k++) {
						score += 1000 * multiplier; // extra piece
					}
				}
			}
			goalCount++;
		} else {
			horizontalMatch = 0;
		}
		return (horizontalMatch >= 3);
	}

	/**
	 * With type1 the scan steps -6 to the upper left and +6 to the lower right; otherwise +4 to
	 * the lower left and -4 to the upper right. Row bounds limit the column, and leaving 0..24
	 * ends a direction.
	 */
	private int scanDirectionalLine(int type, int piece, int bounds, int end,
			boolean type1, boolean mark) {
		int color = type & 7; // cell color
		int n = piece; // piece index
		int matchCount = 1;
		int x = 0;
		int A = 0;
		int B = 0;
		int flagBonus = 0;

		int targetPosition = 0;

		if (mark) {
			if ((type & 256) >> 8 == 1) {
				flagBonus += 200;
			}
			board[n] |= 8;
			board[n] &= ~(15 << 4);

		}

		for (int i = 1; i < 5; i++) { // diagonal towards the left

			if (n - i >= bounds) {
				if (type1)
					targetPosition = n - i - 5 * i;
				else
					targetPosition = n - i + 5 * i;
				if ((targetPosition < 0) || (targetPosition >= 25))
					break;

				if (mark && ((type = board[targetPosition]) & 256) >> 8 == 1) {
					flagBonus += 200;
				} else {
					type = board[targetPosition]; // type
				}
				if ((type & 7) != color) {
					break;
				}
				if (mark == false) {
					++matchCount;
				} else {
					board[targetPosition] |= 8;
					board[targetPosition] &= ~(15 << 4);

				}
			}
		}
		for (int i = 1; i < 5; i++) { // diagonal towards the right

			if (n + i < end) {
				if (type1)
					targetPosition = n + i + 5 * i;
				else
					targetPosition = n + i - 5 * i;

				if ((targetPosition < 0) || (targetPosition >= 25))
					break;

				if (mark && ((type = board[targetPosition]) & 256) >> 8 == 1) {
					flagBonus += 200;
				} else {
					type = board[targetPosition]; // type
				}
				if ((type & 7) != color) {
					break;
				}
				if (mark == false) {
					++matchCount;
				} else {
					board[targetPosition] |= 8;
					board[targetPosition] &= ~(15 << 4);
				}
			}
		}
		if (mark) {
			score += flagBonus;
		}
		return matchCount;
	}

	/**
	 * Each diagonal is scored on its own, and both are doubled when a horizontal match was found
	 * before and either diagonal has three or more cells.
	 */
	private boolean scoreBothDirections(int type, int piece,
			boolean isDiagonalMatch) {
		int n = piece;
		int bounds = (piece / 5) * 5;
		int end = bounds + 5;
		int k = 0;
		int l = 0;
		int l2 = 0;
		int multiplier = 1;
		boolean isLineMatch = false;
		l = scanDirectionalLine(type, n, bounds, end, true, false);
		l2 = scanDirectionalLine(type, n, bounds, end, false, false);
		if (isDiagonalMatch && (l >= 3 || l2 >= 3)) {
			++multiplier;
		}

		if (l >= 3) {
			scanDirectionalLine(type, n, bounds, end, true,
					true);

			if (l == 3) {
				score += 300 * multiplier; // 3 piece diagonal
			} else {
				score += 500 * multiplier; // 4 piece diagonal
				if (l > 4) {
					for (k = 0; k < (l - 4); k++) {
						score += 1000 * multiplier; // extra piece
					}
				}
			}
			goalCount++;
			isLineMatch = true;
		}
		if (l2 >= 3) {
			scanDirectionalLine(type, n, bounds, end, false,
					true);

			if (l2 == 3) {
				score += 300 * multiplier; // 3 piece diagonal
			} else {
				score += 500 * multiplier; // 4 piece diagonal
				if (l2 > 4) {
					for (k = 0; k < (l2 - 4); k++) {
						score += 1000 * multiplier; // extra piece
					}
				}
			}
			goalCount++;
			isLineMatch = true;
		}

		return isLineMatch;
	}

	/**
	 * For each landed slot, checks the vertical run, then horizontal, then diagonal, each passing
	 * its result on as the next one's doubling flag, and then frees the slot.
	 */
	private boolean resolveMatches() {
		boolean verticalMatch = false;
		boolean horizontalMatch = false;
		boolean diagonalMatch = false;
		boolean anyMatch = false;
		for (int i = 25; i < 57; i++) {
			if (board[i] == 6) {
				int p = board[i + 96] * 5 + board[i + 64];
				int type = board[i + 32];

				verticalMatch = matchVertical(type, p);
				horizontalMatch = scoreLine(type, p, verticalMatch);
				diagonalMatch = scoreBothDirections(type, p, horizontalMatch);
				anyMatch |= verticalMatch || horizontalMatch || diagonalMatch;

				clearCellFlags(i, true, true, true, true);
			}
		}
		return anyMatch;
	}

	/**
	 * Lifts each occupied cell among the four above piece out of the grid into a free slot as a
	 * falling piece, keeping its column and row, so updateFallingPieces drops it again. If no slot is
	 * free, the cell stays in place.
	 */
	private void dropCellsAbove(int piece) {
		for (int i = 1; i < 5; i++) {
			// check if any pieces directly above
			if ((piece - 5 * i) >= 0) {
				if (board[piece - 5 * i] != 0) {
					for (int n = 25; n < 57; n++) {
						if (board[n] == 0) {
							board[n] = 5;
							board[n + 32] = board[piece - 5 * i]; // type
							board[n + 64] = ((piece - 5 * i) % 5); // x
							board[n + 96] = ((piece - 5 * i) / 5); // y
							board[piece - 5 * i] = 0;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Scans from the bottom-right cell upward, so any empty cell under an occupied one sets the
	 * column above it falling.
	 */
	private void fillGaps() {
		for (int i = 24; i >= 5; i--) {
			if (board[i] == 0 && board[i - 5] != 0) {
				dropCellsAbove(i);
			}
		}
	}

	/**
	 * On every call each marked cell's flash counter in bits 4-7 goes up until it reaches 15. The
	 * cell is then either removed, with the cells above falling, or the level advances if its goal
	 * is met. actionDone stays set while any marked cell is left.
	 */
	private void updateFlashing() {
		if (actionDone) {
			int d = 0;
			boolean processFlag = false;
			for (int i = 0; i < 25; i++) {
				if (((board[i] & 8) == 8)) {
					d = (board[i] & (15 << 4)) >> 4;
					if (d < 15) {
						++d;
						board[i] &= ~(15 << 4);
						board[i] |= d << 4;
					} else {
						// levelIndex only grows while below 9, which keeps DELAY_TABLE and goals
						// within their indices; advancing also restarts the step timers and
						// switches to STATE_CYCLECHANGE.
						if ((levelIndex < 9) && goalCount >= goalTable[levelIndex]) {
							goalTotal += goalCount;

							goalCount = 0;
							levelIndex++;
							timestamps[1] = timestamps[2] = System
									.currentTimeMillis();

							roundReset = false;
							state = STATE_CYCLECHANGE;
						} else {
							board[i] = 0; // clear cell
							dropCellsAbove(i);
						}
					}
					processFlag = true;
				}
			}

			highlight = !highlight;
			actionDone = processFlag;
		}
	}

	/**
	 * Order matters: held and released pieces advance first, then falls; matches are resolved only
	 * on a tick where something landed, then flashing runs and gaps are refilled.
	 */
	private void updateGameLogic() {
		advanceSpawnedPieces();

		updateReleasedPieces();

		if (updateFallingPieces()) { // pieces have landed

			boolean foundMatch = resolveMatches();
			if (!actionDone && foundMatch) {
				actionDone = foundMatch;
			}

		}
		updateFlashing();
		fillGaps();
	}

	/**
	 * Per-frame entry for the drop game: a fire release is handled before the logic, and spawning
	 * comes last so a new piece waits a full step before it moves.
	 */
	private void updateAllTimers() {
		releaseHeldPiece();
		updateGameLogic();
		spawnPiece();
	}
    /*
     * A full-screen MIDP canvas that runs the game as a state machine. updateState is called once per
     * tick and switches on screenState to run splash screens, a loading step, menus, the per-game
     * update methods, the result, challenge and ending screens, and an exit sequence. Handlers move to
     * another screen by calling setState. Within a screen they step through sub-phases stored in
     * state, and those values are checked again on later ticks. In challenge mode the games are
     * played in gameOrder via gameIndex, medals are compared against targetMedal, and progress is
     * written to the "gurusave" record store. The draw helpers project world positions through the
     * camera offsets and a depth-based scale, and record anchor points that later overlay draws reuse.
     */

    private static final int[] DATA_ARR_4096_4096 = {4096, 4096, 4096};
    private static final int[] DATA_ARR_20480_20480_35_1 = {20480, 20480, 20480};
    private static int[] LEVEL_TARGET_SCORES = {500, 1000, 2000, 3500, 5000, 0};
    private static final int[] LEVEL_STAGE_COUNT = {1, 2, 2, 3, 3, 3};
    private static final int[] ENEMY_LEVEL_PROG = {5, 7, 10, 12, 15, 10, 5};
    private static int[] MEDAL_SCORE_STARS = {384, 512, 768, 896, 1124, 1152};
    private static int[] DATA_ARR_5X7 = {10, 10, 10, 12, 15, 15, 5};
    private static final int[] DATA_ARR_00_01_02_03_05_17_03_04_16_05_14_00_06_10 = {
        0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4
    };
    private static final int[] DATA_ARR_5000_4500_4000_3500_225 = {
        5000, 4500, 4000, 3500, 3225, 3000, 3000, 2750, 2500, 2225
    };
    private static final int[] DATA_ARR_180_140_120 = {
        180, 140, 120, 120, 120, 120, 10
    };
    private static final int[] DATA_ARR_14_20_44_14_126_128 = {14, 20, 44, 14, 126, 128};
    private static final int[] DATA_ARR_ZERO5 = {0, 0, 0, 0, 0};
    private static final int[] DATA_ARR_ONE2_ZERO3_ONE2_ZERO2 = {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1};
    private static final int[] DATA_ARR_4230313312 = {
        4, 2, 0, 3, 0, 3, 0, 3, 1
    };
    private static final int[] DATA_ARR_2000S50S_12 = {
        2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 80, 125, 500, 125, 500, 125, 80, 80, 80
    };
    private static final int[] SCALE_STEPS = {120, 100, 76, 55, 38, 24};
    private int blinkCount;
    private boolean blinkOn;
    static boolean init = false;
    public static int halfProgress;

    /**
     * Runs state 15 by phase. -6 plays a dialog and performs setup once the dialog is inactive. 38
     * allocates and clears the round data. 39 clears again once and waits. 40 ends and resets the
     * round. 41 unloads the game and moves to the results state 18.
     */
    private void updateBubblesGame() throws Exception {
        if (state == 40) {
            updateCursor();
            updateAllTimers();
            return;
        }
        if (state == STATE_CYCLECHANGE) {
            // Suppose setup set both timers to T. Between T and T+1000 ms the reset block below
            // runs once, because roundReset guards it. From T+1000 to T+3000 ms nothing happens.
            // After T+3000 ms the phase becomes 40.
            if (System.currentTimeMillis() > timestamps[1] + 1000L) {
                if (System.currentTimeMillis() > timestamps[2] + 3000L) {
                    state = 40;
                    return;
                }
            } else if (!roundReset) {
                int first = 0;
                int i;
                // The two loops together zero all 156 cells, splitting at index 25.
                for (i = 0; i < 25; i++) {
                    board[i] = 0;
                }
                for (; i < 156; i++) {
                    board[i] = 0;
                }
                for (int k = 0; k < 3; k++) {
                    heldSlots[k] = 0;
                }
                heldCount = 0;
                cursorColumn = 2;
                goalTotal = 0;
                goalCount = 0;
                actionDone = false;
                // Setting roundReset stops this block from repeating on later ticks inside the
                // first second.
                roundReset = true;
                return;
            }
        } else {
            if (state == STATE_GAMEOVERLEV1) {
                // Drops the game data and the overlay image before the menu graphics are reloaded.
                // Leaving background null also lets state 18's one-time block run.
                releaseRandom();
                background = null;
                playResultMusic();
                setState(18, true);
                return;
            }
            if (state == 38) {
                int first = 0;
                if (board != null) {
                    // A fresh grid, counters, thresholds and timers are allocated on every setup,
                    // so no values carry over from an earlier round.
                    board = null;
                }
                board = new int[156];
                heldSlots = new int[3];
                heldCount = 0;
                goalTable = new int[10];
                levelIndex = 0;
                // The thresholds run in ascending order from 1 to 75, and the last slot holds -1.
                goalTable[0] = 1;
                goalTable[1] = 3;
                goalTable[2] = 5;
                goalTable[3] = 10;
                goalTable[4] = 15;
                goalTable[5] = 25;
                goalTable[6] = 35;
                goalTable[7] = 50;
                goalTable[8] = 75;
                goalTable[9] = -1;
                int i;
                for (i = 0; i < 25; i++) {
                    board[i] = 0;
                }
                for (; i < 156; i++) {
                    board[i] = 0;
                }
                for (int k = 0; k < 3; k++) {
                    heldSlots[k] = 0;
                }
                if (timestamps != null) {
                    timestamps = null;
                }
                timestamps = new long[6];
                cursorColumn = 2;
                goalTotal = 0;
                goalCount = 0;
                failCount = 3;
                roundReset = false;
                blinkState = false;
                // Both timers start at the same instant, and phase 39 measures its 1 s and 3 s
                // waits from this point.
                timestamps[1] = timestamps[2] = System.currentTimeMillis();
                state = STATE_CYCLECHANGE;
                return;
            }
            if (state == -6) {
                if (initialized) {
                    updateDialog();
                    return;
                }
                // run the setup step once, then come back to the dialog state
                state = 38;
                // The recursive call takes the 38 branch, which leaves state at 39. The next
                // line overwrites that, so the phase stays -6 with initialized set, and later
                // ticks keep calling updateDialog.
                updateBubblesGame();
                state = -6;
                initialized = true;
            }
        }
    }

    /**
     * Runs state 17, the per-game result step in challenge mode. The first pass records or rejects
     * the medal, saves, and opens a menu. The next ten passes blink the medal. A fire press then
     * either ends the challenge or sets awaitingNext, and the following pass returns to level
     * select or goes to the failure screen.
     */
    private void updateChallengeStep() throws Exception {
        if (!quitPromptShown) {
            if (!resultShown && !awaitingNext) {
                repaint();
                serviceRepaints();
                if (challengeWon) {
                    // The medal is only stored and saved when targetMedal is at most 5. A larger
                    // target leaves medals untouched.
                    if (targetMedal <= 5) {
                        levelInfo[gameOrder[gameIndex]] = targetMedal;
                        saveGame();
                    }
                } else {
                    // challengeFailed stays set, and the awaitingNext path sends play to the final
                    // screen instead of level select.
                    challengeFailed = true;
                }
                if (screenManager != null) {
                    releaseScreen();
                }
                showScreen(0, 0, getWidth(), getHeight(), false, false, false, false, true, true);
                blinkCount = 0;
                resultShown = true;
                // The fire flag is cleared here so that a press made before the results appeared
                // does not skip them.
                firePressed = false;
            }
            if (resultShown && !awaitingNext) {
                // blink the medal for a few frames
                if (challengeWon && blinkCount <= 9) {
                    // The medal alternates between target-1 and target on each tick. With
                    // targetMedal 3, blinkCount 0 shows 2, blinkCount 1 shows 3, and so on for ten
                    // ticks. When the target is 0, the value stays 0.
                    if (levelInfo[gameOrder[gameIndex]] == targetMedal && levelInfo[gameOrder[gameIndex]] > 0) {
                        levelInfo[gameOrder[gameIndex]]--;
                    } else if (targetMedal <= 5) {
                        levelInfo[gameOrder[gameIndex]] = targetMedal;
                    }
                    blinkCount++;
                    return;
                }
                // Restores the target value in case the blink left the medal at the lowered value.
                if (challengeWon && levelInfo[gameOrder[gameIndex]] != targetMedal && targetMedal <= 5) {
                    levelInfo[gameOrder[gameIndex]] = targetMedal;
                }
                if (firePressed) {
                    gameIndex++;
                    // After the fifth game the challenge is won only if every game's medal equals
                    // targetMedal. A win goes to state 20 at phase 43; otherwise play goes to
                    // state 19 at phase 47.
                    if (gameIndex >= 5) {
                        challengeWon = true;
                        for (int i = 0; i < 5; i++) {
                            if (levelInfo[gameOrder[i]] != targetMedal) {
                                challengeWon = false;
                                break;
                            }
                        }
                        if (challengeWon) {
                            state = 43;
                            setState(20, true);
                            return;
                        }
                        state = 47;
                        setState(19, false);
                        return;
                    }
                    // One more tick passes through the awaitingNext branch before the next game
                    // starts.
                    awaitingNext = true;
                    return;
                }
            } else if (awaitingNext) {
                awaitingNext = false;
                resultShown = false;
                if (!challengeFailed) {
                    // Clears loading before returning to level select (state 8), which then starts
                    // gameOrder[gameIndex] through state 16.
                    loading = false;
                    setState(8, false);
                    return;
                }
                state = 47;
                setState(19, false);
            }
        }
    }

    /**
     * Serializes the player name, tutorialFlags, totalPoints, five medal ints and six high scores,
     * in that order, into one byte array. That array is stored as the single record of "gurusave".
     * Any exception, including one from an unallocated bestScores, makes the method return false.
     */
    private boolean saveGame() {
        boolean saved = true;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(stream)).writeUTF(languageCode);
            dataStream.writeInt(tutorialFlags);
            dataStream.writeInt(totalPoints);
            for (int i = 0; i < LEVEL_MAX; i++) {
                // All five medal slots receive the same value, initialMedal.
                dataStream.writeInt(initialMedal);
            }
            for (int i = 0; i < 6; i++) {
                dataStream.writeInt(bestScores[i]);
            }
            byte[] data = stream.toByteArray();
            RecordStore store;
            // In a new record store the first record added gets id 1, so later saves overwrite
            // that same record with setRecord.
            if ((store = RecordStore.openRecordStore("gurusave", true)).getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            dataStream.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            saved = false;
        }
        return saved;
    }

    /**
     * Runs state 20 by phase. 43 swaps in the enlighten images and stamps stateStartTime. 44 waits
     * one second, then banks runScore on a win. -8 starts and then drives the dialog. 45 flashes
     * blinkOn for two seconds.
     */
    private void updateEnlightenScreen() throws Exception {
        if (state == 43) {
            releaseScreen();
            saveSettings();
            if (background != null) {
                background = null;
            }
            background = loadImage("/enlightenbg.png");
            images = new Image[2];
            images[0] = loadImage("/enlightmarker.png");
            images[1] = loadImage("/enlighthead.png");
            stateStartTime = System.currentTimeMillis();
            state = 44;
            return;
        }
        if (state == 44) {
            if (System.currentTimeMillis() > stateStartTime + 1000L) {
                if (challengeWon) {
                    // runScore is added to totalPoints only after a won challenge, and
                    // saveProgress persists the new total.
                    totalPoints += runScore;
                    saveProgress();
                }
                initialized = false;
                // Input flags are cleared so that a key held since the previous screen does not
                // advance the dialog.
                firePressed = false;
                rightPressed = false;
                leftPressed = false;
                downPressed = false;
                upPressed = false;
                state = -8;
                return;
            }
        } else {
            if (state == -8) {
                if (initialized) {
                    updateDialog();
                    return;
                }
                initialized = true;
                pageOffset = 0;
                messageIndex = 0;
                messageStep = 0;
                if (challengeWon) {
                    // The dialog starts at step 1 after a win and at step 0 otherwise. The text
                    // itself is taken from messages[messageIndex] by drawDialog.
                    messageStep++;
                }
                dialogImage = null;
                pageStarts = null;
                pageCount = 0;
                return;
            }
            if (state == STATE_WON_BLINK) {
                // blinkOn flips on every call until two seconds after stateStartTime, and is then
                // forced on so the flashing ends in the visible state.
                if (System.currentTimeMillis() < stateStartTime + 2000L) {
                    blinkOn = !blinkOn;
                    return;
                }
                if (!blinkOn) {
                    blinkOn = true;
                }
            }
        }
    }

    /**
     * Runs state 19. 47 loads the ending background and clears input. -9 plays the dialog. 48
     * drops the background and returns to the main menu state 6 with nextStage set to 1.
     */
    private void updateFinalScreen() throws Exception {
        if (state == 47) {
            if (screenManager != null) {
                releaseScreen();
            }
            if (background != null) {
                background = null;
            }
            background = loadImage("/febg.png");
            initialized = false;
            firePressed = false;
            rightPressed = false;
            leftPressed = false;
            downPressed = false;
            upPressed = false;
            state = -9;
            return;
        }
        if (state == -9) {
            // The first pass resets the dialog fields, and updateDialog then runs in the same call
            // because initialized is always true by the next check.
            if (!initialized) {
                pageOffset = 0;
                messageIndex = 0;
                messageStep = 0;
                dialogImage = null;
                pageStarts = null;
                pageCount = 0;
                initialized = true;
            }
            if (initialized) {
                updateDialog();
                return;
            }
        } else if (state == 48) {
            background = null;
            state = 0;
            nextStage = 1;
            quitPromptShown = false;
            setState(6, false);
        }
    }

    /**
     * The per-tick dispatcher. Each case either finishes its work and returns, or sets up a screen
     * and lets later ticks continue it. Most waits compare the current time with stateStartTime.
     */
    private void updateState() throws Exception {
        if (screenState == -1) {
            if (statusText == null) {
                // Lists the medals in the order 1, 4, 2, 0, 3. The separator is the two characters
                // backslash and n, not a newline character. The string is built only once, while
                // it is null.
                statusText = new StringBuffer().append("Elephant:").append(Integer.toString(levelInfo[1])).append("\\n").append("Tea:")
                        .append(Integer.toString(levelInfo[4])).append("\\n").append("Nuts:").append(Integer.toString(levelInfo[2]))
                        .append("\\n").append("Coin:").append(Integer.toString(levelInfo[0])).append("\\n").append("Mop:")
                        .append(Integer.toString(levelInfo[3])).toString();
            }
            return;
        }
        if (hidden) {
            return;
        }
        switch (screenState) {
            case 0:
                // Each splash screen loads its image on the first tick and returns, shows it until
                // two seconds have passed since stateStartTime, then clears it so the next state
                // loads its own.
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    splashImage = null;
                    setState(1, true);
                    return;
                }
                if (splashImage == null) {
                    splashImage = loadImage("/paramount.png");
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    splashImage = null;
                    setState(2, true);
                    return;
                }
                if (splashImage == null) {
                    splashImage = loadImage("/playerx.png");
                    return;
                }
                break;
            case 2:
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    // The tag image is not cleared here, so state 3 reuses it and loads it only
                    // when it is null.
                    setState(3, false);
                    return;
                }
                if (splashImage == null) {
                    splashImage = loadImage("/tag.png");
                    return;
                }
                break;
            case 3:
                // load fonts, logo and texts while showing progress
                if (splashImage == null) {
                    splashImage = loadImage("/tag.png");
                }
                // Each loading step below is followed by repaint and serviceRepaints, so that a
                // progress frame is drawn between the blocking loads.
                startLoadingBar(4, 30);
                this.loading = true;
                repaint();
                serviceRepaints();
                fontSmall = loadFont("/fontsmall.png", "/fontsmall.bin", "/fontsmall.prop", null, true);
                loadStep++;
                repaint();
                serviceRepaints();
                fontLarge = fontSmall;
                loadStep++;
                repaint();
                serviceRepaints();
                titleImage = loadImage("/gurularge.png");
                loadStep++;
                repaint();
                serviceRepaints();
                // High scores start at zero before the options and any save are read.
                bestScores = new int[6];
                for (int i = 0; i < 6; i++) {
                    bestScores[i] = 0;
                }
                fillLoadingBar();
                repaint();
                serviceRepaints();
                // When a save is found, a failed loadSavedGame leads to state 5 and a successful
                // one to the resume prompt in state 23. Without a save, a menu is opened and play
                // goes to state 4 if showScreen reports success.
                if (loadProgress()) {
                    if (!isLaunchMode(true)) {
                        setState(5, true);
                    } else {
                        quitPromptShown = false;
                        setState(23, false);
                    }
                } else {
                    // The menu is placed four line heights above the screen centre. For example,
                    // with a height of 320 and a line height of 12, top is 160 - 48 = 112.
                    int top = (getHeight() >> 1) - fontLarge.getLineHeight() * 4;
                    if (messages == null) {
                        messages = new String[116];
                    }
                    loadMessages();
                    loadStep++;
                    repaint();
                    serviceRepaints();
                    if (showScreen(0, top, getWidth(), getHeight() - fontLarge.getLineHeight() - top, true, false, true, false, false, false)) {
                        setState(4, false);
                    }
                }
                // This block is reached by every branch above, so the texts are loaded here
                // whatever path was taken.
                if (messages == null) {
                    messages = new String[116];
                }
                loadMessages();
                loadStep++;
                repaint();
                serviceRepaints();
                this.loading = false;
                return;
            case 4:
            case 7:
            case 21:
                if (screenManager != null) {
                    if (state != -7) {
                        int selection = screenManager.processInput();
                        handleCommand(selection);
                        // Selection 36 opens a dialog in phase -7. Later ticks skip menu polling
                        // and call updateDialog while initialized remains set.
                        if (selection == 36) {
                            initialized = true;
                            pageOffset = 0;
                            messageIndex = 0;
                            messageStep = 0;
                            dialogImage = null;
                            pageStarts = null;
                            pageCount = 0;
                            state = -7;
                        } else if (screenState == 24) {
                            releaseScreen();
                        }
                    } else if (initialized) {
                        updateDialog();
                    }
                    // The theme is restarted once, one second after entering state 7, if music is
                    // pending and enabled. musicPending is cleared even when music is disabled.
                    if (musicPending && !hidden && screenState == 7 && System.currentTimeMillis() > stateStartTime + 1000L) {
                        musicPending = false;
                        if (soundOn) {
                            stopMusic();
                            playMusic("/theme.mid", -1, -1);
                            return;
                        }
                    }
                    break;
                }
                if (screenState == 21) {
                    // The box is six line heights tall and centred vertically. With a line height
                    // of 12 it is 72 pixels tall, and its top is half the screen height minus 36.
                    int boxHeight = 4 * fontLarge.getLineHeight() + (fontLarge.getLineHeight() << 1);
                    showScreen(0, (getHeight() >> 1) - (boxHeight >> 1), getWidth(), boxHeight, false, true, false, false, false, false);
                    return;
                }
                break;
            case 6:
                {
                    // The menu starts at 1/64 of the height plus the logo height. For example, 320
                    // >> 6 = 5 plus a 60-pixel logo gives 65. It extends to one small-font line
                    // above the bottom.
                    int top = getHeight() >> 6;
                    releaseScreen();
                    loadMenuImages();
                    if (titleImage != null) {
                        top += titleImage.getHeight();
                    }
                    if (showScreen(0, top, getWidth(), getHeight() - top - fontSmall.getLineHeight(), false, false, true, true, false, true)) {
                        setState(7, false);
                    }
                    return;
                }
            case 8:
                if (loadLevelAssets()) {
                    // Values 0 to 5 run that single game through state 9. Any other value,
                    // including 6 which state 18 resolves through gameOrder, runs the current
                    // challenge game through state 16.
                    if (this.gameMode >= 0 && this.gameMode <= 5) {
                        setState(9, false);
                        return;
                    }
                    setState(16, false);
                    return;
                }
                break;
            case 9:
                startGame(-1);
                return;
            case 10:
                updateCoinGame();
                return;
            case 11:
                updateElephantGame();
                return;
            case 12:
                updateNutsGame();
                return;
            case 13:
                updateMopGame();
                return;
            case 14:
                updateTilesGame();
                return;
            case 15:
                updateBubblesGame();
                return;
            case 16:
                startGame(gameOrder[gameIndex]);
                return;
            case 17:
                updateChallengeStep();
                return;
            case 18:
                // The block runs once, because it ends by loading background. It scores the
                // finished game, keeps the higher best score, and in challenge mode decides the
                // result and adds the score to runScore.
                if (background == null) {
                    int game;
                    if (this.gameMode != 6) {
                        game = this.gameMode;
                    } else {
                        game = gameOrder[gameIndex];
                    }
                    int score = getGameScore(game);
                    if (score > getBestScore(game)) {
                        setBestScore(game, score);
                    }
                    if (this.gameMode == 6) {
                        challengeWon = isGameWon(game);
                        if (!challengeWon) {
                            // A lost challenge game resets all five medals to initialMedal.
                            for (int i = 0; i < LEVEL_MAX; i++) {
                                levelInfo[i] = initialMedal;
                            }
                        }
                        runScore += score;
                        levelPending = false;
                    }
                    releaseAssets();
                    background = loadImage("/febg.png");
                    return;
                }
                break;
            case 19:
                updateFinalScreen();
                return;
            case 20:
                // The right soft key on the marker (state 48) leaves as the lost challenge's end does.
                if (state == 48) {
                    updateFinalScreen();
                    return;
                }
                updateEnlightenScreen();
                return;
            case 22:
                // The exit screen stores progress, releases both fonts and stops music once. It
                // then shows the tag image and destroys the MIDlet two seconds after
                // stateStartTime.
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    midlet.destroyApp(true);
                    return;
                }
                if (!exitPrepared) {
                    saveProgress();
                    fontLarge.release();
                    fontSmall.release();
                    stopMusic();
                    System.gc();
                    exitPrepared = true;
                }
                if (splashImage == null) {
                    splashImage = loadImage("/tag.png");
                    return;
                }
                break;
            case 23:
            case 24:
                toggleScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing until dialogImage is set. The box is centred horizontally, with its top one and
     * a half box heights above the screen bottom. The portrait is drawn first so the box covers
     * its lower edge.
     */
    private void drawDialog(Graphics graphics, int rightLabelIndex) throws Exception {
        if (dialogImage != null) {
            int x = (getWidth() >> 1) - (dialogImage.getWidth() >> 1);
            int y = getHeight() - (dialogImage.getHeight() + (dialogImage.getHeight() >> 1));
            int width = dialogImage.getWidth();
            int height;
            // Padding splits the space left over after one fewer whole line than fits. For
            // example, a box height of 60 with a line height of 12 gives 60 - 12 * 4 = 12, shifted
            // right to 6.
            int padding = (height = dialogImage.getHeight()) - fontSmall.getLineHeight() * (height / fontSmall.getLineHeight() - 1) >> 1;
            int margin = fontSmall.stringWidth("M");
            String rightLabel = null;
            if (dialogPortrait != null) {
                int portraitX = dialogPortrait.getWidth() >> 3;
                int portraitY = dialogPortrait.getHeight() - (dialogPortrait.getHeight() >> 3);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The portrait sits one eighth of its
                // width in from the box edge and seven eighths of its height above the box top.
                graphics.drawImage(dialogPortrait, x + portraitX, y - portraitY, 20);
            }
            graphics.drawImage(dialogImage, x, y, 20);
            // Phases -8 and -9 take text directly from messages[messageIndex]; every other
            // phase uses buildInstructionText.
            if (state != -8 && state != -9) {
                fontSmall.drawTextBox(graphics, buildInstructionText(), pageOffset, x + margin, y, width - (margin << 1), height, padding, false);
            } else {
                fontSmall.drawTextBox(graphics, messages[messageIndex], pageOffset, x + margin, y, width - (margin << 1), height, padding, false);
            }
            // The arrows are centred horizontally on the top edge (frame 0) and the bottom edge
            // (frame 1) of the box.
            if (hasPreviousPage && pageArrows != null) {
                int arrowX = (getWidth() >> 1) - (pageArrows.getWidth() >> 1);
                int arrowY = y - (pageArrows.getHeight() >> 1);
                pageArrows.setAnimation(0);
                pageArrows.draw(graphics, arrowX, arrowY);
            }
            if (hasNextPage && pageArrows != null) {
                int arrowX = (getWidth() >> 1) - (pageArrows.getWidth() >> 1);
                int arrowY = y + height - (pageArrows.getHeight() >> 1);
                pageArrows.setAnimation(1);
                pageArrows.draw(graphics, arrowX, arrowY);
            }
            String leftLabel = messages[50];
            // The right-hand label is drawn only for indices 1 to 115, which are within the
            // 116-slot text table. messages[50] is always used for the left label.
            if (rightLabelIndex > 0 && rightLabelIndex < 116) {
                rightLabel = messages[rightLabelIndex];
            }
            if (leftLabel != null) {
                fontSmall.drawText(graphics, leftLabel, 0, getHeight() - fontSmall.getLineHeight(), false);
            }
            if (rightLabel != null) {
                fontSmall.drawText(graphics, rightLabel, getWidth() - fontSmall.stringWidth(rightLabel), getHeight() - fontSmall.getLineHeight(), false);
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, (getWidth() >> 1) - (background.getWidth() >> 1), (getHeight() >> 1) - (background.getHeight() >> 1),
                    20);
        }
    }

    /**
     * Tiles the image from the top-left corner until it covers the screen, falling back to
     * background when the argument is null.
     */
    private void drawTiledBackground(Graphics graphics, Image image) {
        Image tile = image;
        if (image == null) {
            tile = background;
        }
        if (tile != null) {
            int width = tile.getWidth();
            int height = tile.getHeight();
            for (int y = 0; y < getHeight(); y += height) {
                for (int x = 0; x < getWidth(); x += width) {
                    graphics.drawImage(tile, x, y, 20);
                }
            }
        }
    }

    private void drawPauseLabel(Graphics graphics) {
        // Right-aligned at the bottom, two pixels lower than a full line from the edge.
        fontSmall.drawText(graphics, messages[48], getWidth() - fontSmall.stringWidth(messages[48]), getHeight() - fontSmall.getLineHeight() + 2, false);
    }

    /**
     * In projected mode this places a sprite from its world position, camera and depth, then
     * records the player's screen y and, once, object 1's anchor. Passing null graphics computes
     * those positions without drawing. In atAnchor mode it draws relative to the captured anchor
     * instead.
     */
    private void drawSprite(Graphics graphics, int index, int frame, boolean useMarkerY, boolean atAnchor) {
        if (!atAnchor) {
            int scale;
            // perspective scale from the object's depth
            if (posZ[index] + depthOffset < 65536) {
                scale = 256 - (trigLookup(posZ[index] + depthOffset >> 10, false) >> 2) * 3;
            } else {
                // Depths at or beyond 65536 use a fixed scale of 80 instead of the table lookup.
                scale = 80;
            }
            // factor is about two thirds of scale. A scale of 80 gives 80 * 171 >> 8 = 53.
            int factor = scale * 171 >> 8;
            // World coordinates carry 16 fractional bits and are centred on screen point (64, 24).
            // With factor 53, an object centre at 65536 lands 53 pixels right of 64, less half the
            // sprite width.
            int x = 64 + ((cursorX[index] + (sizeX[index] >> 1) + offsetX) * factor >> 16) - (sprites[frame].getWidth() >> 1);
            int baseY;
            if (useMarkerY) {
                baseY = this.floorLevel;
            } else {
                baseY = cursorY[index] + (sizeY[index] >> 1);
            }
            int y = 24 - ((baseY + offsetY) * factor >> 16) - (sprites[frame].getHeight() >> 1);
            if (useMarkerY) {
                // Marker placement sits one quarter of the sprite height lower than the centred
                // position.
                y += sprites[frame].getHeight() >> 2;
            }
            if (graphics != null) {
                sprites[frame].draw(graphics, x, y);
                if (state == 3 && index == 0 && !useMarkerY) {
                    // In phase 3 the player gets the frame-5 overlay, centred above it, with its
                    // frame stepped from baseSpin by that animation's frame delay.
                    int overlayFrame = (baseSpin + 32) / sprites[5].getFrameDelay();
                    x += (sprites[frame].getWidth() >> 1) - (sprites[5].getWidth() >> 1);
                    y -= sprites[5].getHeight() >> 1;
                    sprites[5].setAnimation(overlayFrame);
                    sprites[5].draw(graphics, x, y);
                }
            }
            if (index == 0) {
                coinScreenY = y;
            } else if (index == 1 && targetScreenY == -1 && targetScreenX == -1) {
                targetScreenX = x;
                targetScreenY = y;
                // Anchor mode 0 moves the anchor down half the sprite height, mode 2 moves it up a
                // quarter, and other modes keep the top-left position.
                if (markerMode == 0) {
                    targetScreenY += sprites[frame].getHeight() >> 1;
                } else if (markerMode == 2) {
                    targetScreenY -= sprites[frame].getHeight() >> 2;
                }
            }
            return;
        }
        if (targetScreenY != -1 && targetScreenX != -1) {
            if (index == 1) {
                sprites[frame].draw(graphics, targetScreenX + markerOffsetX, targetScreenY + markerOffsetY);
                return;
            }
            if (index == 2) {
                // Index 2 is drawn with its bottom edge on the anchor point.
                sprites[frame].draw(graphics, targetScreenX + markerOffsetX, targetScreenY + markerOffsetY - sprites[frame].getHeight());
                return;
            }
            if (index == -1) {
                // Index -1 is centred on frame 2's width and placed one frame-2 height above the
                // anchor.
                int x = targetScreenX + ((sprites[2].getWidth() >> 1) - (sprites[frame].getWidth() >> 1));
                int y = targetScreenY - sprites[2].getHeight();
                sprites[frame].draw(graphics, x, y);
            }
        }
    }

    /**
     * Uses the same projection as drawSprite but draws plain images from images and records
     * object 1's anchor without adjustment. In atAnchor mode only index -2 is drawn, offset 24
     * right and 10 down from the anchor.
     */
    private void drawMarker(Graphics graphics, int index, int imageIndex, boolean atAnchor) {
        if (!atAnchor) {
            int scale;
            // Unlike drawSprite, the depth is not capped at 65536 here, so trigLookup always
            // receives the full depth shifted right by 10.
            int factor = (scale = 256 - (trigLookup(posZ[index] + depthOffset >> 10, false) >> 2) * 3) * 171 >> 8;
            int x = 64 + ((cursorX[index] + (sizeX[index] >> 1) + offsetX) * factor >> 16) - (images[imageIndex].getWidth() >> 1);
            int y = 24 - ((cursorY[index] + (sizeY[index] >> 1) + offsetY) * factor >> 16) - (images[imageIndex].getHeight() >> 1);
            if (graphics != null) {
                graphics.drawImage(images[imageIndex], x, y, 20);
            }
            if (index == 1 && targetScreenY == -1 && targetScreenX == -1) {
                targetScreenX = x;
                targetScreenY = y;
            }
            return;
        }
        if (targetScreenY != -1 && targetScreenX != -1 && index == -2) {
            graphics.drawImage(images[imageIndex], targetScreenX + 24, targetScreenY + 10, 20);
        }
    }
    /*
     * Draws the screens of a MIDP game canvas. paintCoinGame, paintElephantGame (which calls paintBoard
     * and drawWrapped) and paintNutsGame each pick what to draw from the shared state code. They all read
     * the same fields, which they do not set themselves: the images and sprites arrays, the three
     * static fonts, levelInfo, the cursor arrays and the timestamps array. Countdowns are worked out
     * on every paint by comparing System.currentTimeMillis() with a stored timestamp, so the painted
     * numbers move on even when no field changes. Each paint method ends with drawPauseLabel unless its
     * own dialog state is active, in which case drawDialog takes its place.
     */

    /**
     * Score goal for each playfield level, indexed by levelInfo[0]; it is read only while that
     * index is below 5, so the last entry is never shown.
     */
    private static int[] levelGoals = { 500, 1000, 2000, 3500, 5000, 0 };

    /**
     * Target count for the grid stage, indexed by levelInfo[2]; variant 5 reads gridSettings[1]
     * instead.
     */
    private static final int[] gridGoals = { 6, 8, 8, 10, 12, 9, 3 };

    // Run length in seconds per level
    private static final int[] runDurations = { 15, 20, 25, 30, 35, 1 };

    /**
     * Render the game screen based on the current {@code state}.
     */
    private void paintCoinGame(Graphics g) throws Exception {
        // Background
        drawTiledBackground(g, images[3]);
        // Grid lines
        if (debugMode) {
            // 16776960 is 0xFFFF00, yellow.
            g.setColor(16776960);
            // Eight strips, each 8192 units deep, cover 0 to 65535; each strip draws both side
            // edges at x = -32768 and x = 32768 plus a cross line at its far end.
            for (int i = 0; i < 65536; i += 8192) {
                // Both projectPoint calls must come before drawLine, because drawLine reads the
                // four fields those calls leave behind.
                projectPoint(-32768, floorLevel, i, false);
                projectPoint(-32768, floorLevel, i + 8191, true);
                g.drawLine(lineX0, lineY0, lineX1, lineY1);
                projectPoint(32768, floorLevel, i, false);
                projectPoint(32768, floorLevel, i + 8191, true);
                g.drawLine(lineX0, lineY0, lineX1, lineY1);
                projectPoint(-32768, floorLevel, i + 8191, false);
                projectPoint(32768, floorLevel, i + 8191, true);
                g.drawLine(lineX0, lineY0, lineX1, lineY1);
            }
        }
        // States 3 to 8 are the active playfield; each queued action from 0 to drawCount-1 is drawn by
        // its code.
        if (state >= 3 && state <= 8) {
            for (int i = 0; i < drawCount; i++) {
                // Code 0 is drawn only while animating; the extra kind-4 layer goes first, and
                // only when cursorY[0] is past floorLevel.
                if (drawOrder[i] == 0 && animating) {
                    if (cursorY[0] > floorLevel)
                        drawSprite(g, drawOrder[i], 4, true, false);
                    drawSprite(g, drawOrder[i], 0, false, false);
                } else if (drawOrder[i] == 1) {
                    if (markerMode != 1) {
                        // markerMode picks the character kind: 2 gives 7, 3 gives 8, and 0 or any
                        // other value gives 1; markerMode 1 uses drawIcon instead.
                        int kind = 1;
                        if (markerMode == 2)
                            kind = 7;
                        else if (markerMode == 3)
                            kind = 8;
                        // highlight gates these draws, so the marker blinks whenever highlight
                        // toggles between paints.
                        if (highlight)
                            drawSprite(g, drawOrder[i], kind, false, true);
                        if (highlight && state == 8 && contactMode == 1 && markerMode == 0)
                            drawSprite(g, -1, 6, false, true);
                    } else {
                        if (highlight)
                            drawMarker(g, drawOrder[i], 1, false);
                        if (highlight && state == 8 && (contactMode == 1 || contactMode == 3))
                            drawMarker(g, -2, 2, true);
                    }
                } else if (drawOrder[i] == 2 && markerMode == 0) {
                    if (highlight)
                        drawSprite(g, drawOrder[i], 2, false, true);
                } else if (drawOrder[i] >= 3 && drawOrder[i] < 10) {
                    // Codes 3 to 9 share frames in pairs: 3 and 4 give frame 0, 5 and 6 give 1, 7
                    // and 8 give 2, and 9 gives 3; code 10 sets frame 4 explicitly.
                    int frame = (drawOrder[i] - 3) >> 1;
                    sprites[3].setAnimation(frame);
                    drawSprite(g, drawOrder[i], 3, false, false);
                } else if (drawOrder[i] == 10) {
                    sprites[3].setAnimation(4);
                    drawSprite(g, drawOrder[i], 3, false, false);
                }
            }

            if (state == 8 && fontLarge != null) {
                // Both messages are centred by subtracting half the string width and half the font
                // height from the canvas centre.
                if (contactMode == 1 || (markerMode != 0 && contactMode == 3))
                    fontLarge.drawText(g, messages[68], (getWidth() >> 1)
                            - (fontLarge.stringWidth(messages[68]) >> 1),
                            (getHeight() >> 1) - (fontLarge.fontHeight() >> 1),
                            false);
                else
                    fontLarge.drawText(g, messages[70], (getWidth() >> 1)
                            - (fontLarge.stringWidth(messages[70]) >> 1),
                            (getHeight() >> 1) - (fontLarge.fontHeight() >> 1),
                            false);
            }

            String scoreText = null;
            // Timed levels show progress as score/goal, for example "320/500" on level 0; later
            // levels show the bare score.
            if (levelInfo[0] < 5)
                scoreText = new StringBuffer().append(Integer.toString(score))
                        .append("/")
                        .append(
                                Integer
                                        .toString(levelGoals[levelInfo[0]]))
                        .toString();
            else
                scoreText = Integer.toString(score);
            // Right-aligned at the canvas edge and pushed down by a quarter of the font height.
            fontSmall.drawText(g, scoreText, getWidth()
                    - fontSmall.stringWidth(scoreText),
                    fontSmall.fontHeight() >> 2, false);
            // Remaining time
            if (levelInfo[0] < 5) {
                // Whole seconds left from a fixed 45: 12.4 s elapsed gives 45 - 12 = 33, and 50 s
                // gives -5, which is clamped to 0.
                int remaining = (int) (45L - (System.currentTimeMillis() - timestamps[0]) / 1000L);
                if (remaining < 0)
                    remaining = 0;
                String time = Integer.toString(remaining);
                // Room for two digits is reserved, so the icon plus number stay centred as a group
                // whatever the digit count.
                int timerBoxWidth = fontLarge.stringWidth("77");
                int timeX = (getWidth() >> 1)
                        - (images[0].getWidth() >> 1) - (timerBoxWidth >> 1);
                int timeY = images[0].getHeight();
                g.drawImage(images[0], timeX, timeY, 20);
                timeX += images[0].getWidth();
                // The digits are pushed down by half the height difference between the icon and
                // the font.
                timeY += (Math.abs(images[0].getHeight()
                        - fontLarge.fontHeight()) >> 1);
                fontLarge.drawText(g, time, timeX, timeY, true);
            } else {
                // Remaining lives
                int healthX = 10;
                // Lives left are 3 - failCount icons placed side by side from x = 10; nothing is
                // drawn once failCount reaches 3.
                for (int i = 0; i < 3 - failCount; i++) {
                    sprites[9].draw(g, healthX, 0);
                    healthX += sprites[9].getWidth();
                }
            }
        } else if (state == 0) {
            String str = null;
            if (levelInfo[0] < 5) {
                str = messages[75];
                // Starts half of the two lines' combined height above the middle, so the label and
                // the goal below it are centred as a pair.
                int y = (getHeight() >> 1)
                        - ((fontSmall.fontHeight() + fontLarge
                                .fontHeight()) >> 1);
                fontSmall.drawText(g, str, (getWidth() >> 1)
                        - (fontSmall.stringWidth(str) >> 1), y, false);

                // Level goal
                str = Integer.toString(levelGoals[levelInfo[0]]);
                y += fontSmall.fontHeight();
                fontLarge.drawText(g, str, (getWidth() >> 1)
                        - (fontLarge.stringWidth(str) >> 1),
                        y, true);
            } else {
                str = messages[76];
                // Wrapped into a box that starts one eighth of the width in, is three quarters of
                // the width wide and fills the lower half.
                fontSmall.drawTextBox(g, str, 0, getWidth() >> 3,
                        getHeight() >> 1, getWidth() - (getWidth() >> 2),
                        getHeight() >> 1, 0, false);
            }
        } else if (state == -1) {
            drawDialog(g, 48);
        }
        // A dialog screen draws no footer.
        if (state != -1) drawPauseLabel(g);
    }

    /**
     * Draws a wrapping background image. If the horizontal position is not in the visible width of the device,
     * a copy is drawn before or after the image so that it is perceived as if it were infinite.
     */
    private void drawWrapped(Graphics g, javax.microedition.lcdui.Image img, int x, int y) {
        // With width 240, x = 500 gives wrapped 20 and a copy at -220; x = 100 draws at 100 and
        // -140; x = -100 draws at -100 and 140; x = -500 gives -20 (Java's % keeps the sign) and
        // 220. Exactly 0 matches no branch, so the image is drawn once.
        int dx = x, dy = y;
        if (dx >= getWidth()) {
            // Positions more than one width to the right are folded back into the screen first.
            int wrapped = dx % getWidth();
            dx = wrapped - getWidth();
            g.drawImage(img, wrapped, dy, 20);
        } else if (dx > 0 && dx < getWidth()) {
            g.drawImage(img, dx, dy, 20);
            dx = dx - getWidth();
        } else if (dx >= -getWidth() && dx < 0) {
            g.drawImage(img, dx, dy, 20);
            dx = dx + getWidth();
        } else if (dx < -getWidth()) {
            // Because % keeps the dividend's sign, wrapped lands between -getWidth() and 0 here,
            // and the copy goes one width to its right.
            int wrapped = dx % getWidth();
            dx = wrapped + getWidth();
            g.drawImage(img, wrapped, dy, 20);
        }
        // The second copy always goes at the adjusted dx; anchor 20 is TOP | LEFT.
        g.drawImage(img, dx, dy, 20);
    }

    /**
     * Draws the characters and items of the scrolling scene.
     */
    private void paintBoard(Graphics g) {
        // The hero position is a base plus an offset; the object above the hero is centred on the
        // hero sprite and sits one frame height above it.
        int heroX = cursorX[0] + cursorX[1];
        int heroY = cursorY[0] + cursorY[1];
        int slX = heroX
                + (sprites[0].getWidth() >> 1) - (sprites[1].getWidth() >> 1);
        int slY = heroY - sprites[1].getHeight();
        // phase picks what is drawn at cursorX[2], cursorY[2]; any value outside 1 to 4 draws
        // nothing there.
        if (phase == 1)
            g.drawImage(images[1], cursorX[2], cursorY[2], 20);
        else if (phase == 2)
            sprites[3].draw(g, cursorX[2], cursorY[2]);
        else if (phase == 3)
            sprites[2].draw(g, cursorX[2], cursorY[2]);
        else if (phase == 4) {
            // The hanging item is a white line of images[2]'s height, dropped from a quarter of
            // the way across images[3]'s bottom edge, with images[2] centred at its lower end.
            int x = cursorX[2] + (images[3].getWidth() >> 2);
            int y = cursorY[2] + images[3].getHeight();
            int z = images[2].getHeight();
            g.setColor(16777215);
            g.drawLine(x, y, x, y + z);
            g.drawImage(images[3], cursorX[2], cursorY[2], 20);
            g.drawImage(images[2], x - (images[2].getWidth() >> 1), y + z, 20);
        }
        sprites[0].draw(g, heroX, heroY);
        // Until actionDone is set, images[0] is centred under the sprites[1] object, starting
        // three quarters down its frame; after that only images[7] is drawn.
        if (!actionDone) {
            g.drawImage(images[0], slX + ((sprites[1].getWidth() >> 1) - (images[0]
                    .getWidth() >> 1)), slY + sprites[1].getHeight()
                    - (sprites[1].getHeight() >> 2), 20);
            sprites[1].draw(g, slX, slY);
        } else {
            g.drawImage(images[7], cursorX[3], cursorY[3], 20);
        }

        // During the last second of the run the marker scrolls to the left
        if (levelInfo[1] < 5 && state != -2
                && System.currentTimeMillis() > timestamps[0]
                        + (runDurations[levelInfo[1]] - 1) * 1000L) {
            // cursorX[4] is changed inside paint, so the marker moves 8 pixels per repaint; for
            // run level 0 (15 s) this begins 14000 ms after timestamps[0].
            cursorX[4] -= 8;
            g.drawImage(images[8], cursorX[4], cursorY[4], 20);
        }
    }

    /**
     * Draws the scrolling scene together with its balance meter and timer bar.
     */
    private void paintElephantGame(Graphics g) throws Exception {
        int w = images[4].getWidth();
        int h = images[4].getHeight();
        int x = (getWidth() >> 1) - (w >> 1);
        int y = h << 1;
        // 8.8 fixed point puts balance (0 to 100) across the meter width: for w = 60 and balance
        // 50, 15360/100 = 153, times 50 = 7650, shifted right by 8 gives 29, where the exact value
        // is 30.
        int wSc = (((w << 8) / 100) * balance) >> 8;
        // Sky and ground
        g.setColor(9223416);
        g.fillRect(0, 0, getWidth(), getHeight() >> 1);
        g.setColor(10514456);
        g.fillRect(0, getHeight() >> 1, getWidth(), getHeight() >> 1);
        // Scenery layers; the scene objects are drawn before the last one
        for (int i = 0; i < 6; i++) {
            // The scene objects are painted just before layer 5, so that layer covers them; layer
            // 0 stays fixed at x = 92.
            if (i == 5) paintBoard(g);
            // Layer i scrolls by baseSpin * i, so nearer layers move faster, which gives the
            // parallax effect.
            if (i > 0)
                drawWrapped(g, images[9 + i], baseSpin * i, LAYER_Y[i]);
            else
                g.drawImage(images[9 + i], 92, LAYER_Y[i], 20);
        }
        // The meter back (images[5]) and its frame (images[4]) share an origin two frame heights
        // down, and the needle images[6] is centred on x + wSc.
        g.drawImage(images[5], x, y, 20);
        g.drawImage(images[4], x, y, 20);
        g.drawImage(images[6], x + wSc - (images[6].getWidth() >> 1), y
                + (h >> 1) - (images[6].getHeight() >> 1), 20);

        // levelInfo[1] below 5 keeps runDurations in range and shows the timer bar; other levels
        // show the score instead.
        if (levelInfo[1] < 5) {
            // Timer bar
            int segmentWidth = images[5].getWidth();
            int duration = 1000 * runDurations[levelInfo[1]];
            int elapsed = (int) (System.currentTimeMillis() - timestamps[0]);
            int move = 0;
            // The bar stays at 0 in states 9, 10 and -2. Otherwise, for segmentWidth 100 and a 15000
            // ms run, (100000 << 8) / 15000 = 1706; at 7500 ms this becomes 1706 * 7500 >> 8 =
            // 49980.
            if (state != 9 && state != 10 && state != -2)
                // bar width in 1/1000 units, scaled by the elapsed part of the run
                move = ((((segmentWidth * 1000) << 8) / duration) * elapsed) >> 8;
            // Dropping the extra factor of 1000 turns 49980 into 49 pixels; the repeated
            // truncation keeps the result just below the exact half of 50.
            move = move / 1000;

            y += h << 1;
            // Black shadow shapes are drawn 2 pixels right and below first; then come the white
            // bar and a 0xC00000 dot offset by -2.
            g.setColor(0);
            g.fillRect(x + 2, y + 2, segmentWidth, 4);
            g.fillArc(x + move, y, 8, 8, 0, 360);
            g.setColor(16777215);
            g.fillRect(x, y, segmentWidth, 4);
            g.setColor(12582912);
            g.fillArc(x + move - 2, y - 2, 8, 8, 0, 360);
        } else {
            String scoreText = Integer.toString(score);
            fontSmall.drawText(g, scoreText, (getWidth() >> 1)
                    - (fontSmall.stringWidth(scoreText) >> 1), y + (h + fontSmall.fontHeight()), false);
        }

        // The countdown digit is centred on the canvas in state 10 and only while it is positive.
        if (state == 10 && countdown > 0) {
            String str = Integer.toString(countdown);
            fontAlt.drawText(g, str, (getWidth() >> 1)
                    - (fontAlt.stringWidth(str) >> 1), (getHeight() >> 1)
                    - (fontAlt.fontHeight() >> 1), false);
        }
        if (state == -2) {
            drawDialog(g, 48);
        }
        if (state != -2) drawPauseLabel(g);
    }

    /**
     * Draws a text centred on the label background. Nothing is drawn for a null text.
     */
    private void drawLabel(Graphics g, int x, int y, String str) {
        if (str == null) return;
        // The text is centred on images[8] by subtracting half its width and half the font height
        // from the image's centre.
        int relx = x
                + ((images[8].getWidth() >> 1) - (fontSmall
                        .stringWidth(str) >> 1));
        int rely = y
                + ((images[8].getHeight() >> 1) - (fontSmall.fontHeight() >> 1));
        g.drawImage(images[8], x, y, 20);
        fontSmall.drawText(g, str, relx, rely, false);
    }

    /**
     * Draw the stage and its stage-specific UI.
     */
    private void paintNutsGame(Graphics g) throws Exception {
        boolean left = false, right = false;
        int meterWidth = 0;
        String secondLine = null;
        // Background
        drawTiledBackground(g, images[13]);
        // holdTimer and jitter move the bottom image sideways and up or down from its centred
        // position.
        g.drawImage(images[0], (getWidth() >> 1)
                - (images[0].getWidth() >> 1) + shakeX,
                getHeight() - images[0].getHeight() + shakeY, 20);

        // State 16 is the arithmetic screen: a framed sprite carrying a box, and an expression or
        // countdown shown as labels.
        if (state == 16) {
            int screenHeight = images[1].getHeight();
            int x = (getWidth() >> 1) - (images[1].getWidth() >> 1);
            int y = (getHeight() >> 1) - (screenHeight >> 3);
            g.drawImage(images[1], x, y, 20);
            x += (images[1].getWidth() >> 1)
                    - (sprites[0].getWidth() >> 1);
            y += ((screenHeight >> 2) + (screenHeight >> 3) - images[4].getHeight());
            // cursorColumn and offsetY2 move the sprite and its box together.
            sprites[0].draw(g, x + cursorColumn, y + images[4].getHeight()
                    - (sprites[0].getHeight() >> 1) + offsetY2);
            int boxWidth = images[4].getWidth();
            x += ((sprites[0].getWidth() >> 1) - (boxWidth >> 1));
            g.drawImage(images[4], x + cursorColumn, y + offsetY2, 20);
            int labelWidth = images[8].getWidth();
            int maxW = labelWidth * 3;
            // Two operands and the operator are packed into currentCell
            int code1 = (this.challenge & 32256) >> 9;
            int code2 = (this.challenge & 504) >> 3;
            int op = this.challenge & 7;

            String opText = "+";
            if (op == 0) {
                opText = "+";
            } else if (op == 1) {
                opText = "-";
            } else if (op == 2) {
                opText = "x";
            } else if (op == 3) {
                opText = "\u00f7";
            }

            // A countdown of -1 shows the three expression labels; any other value shows the
            // countdown as one blinking label in the same area.
            if (countdown == -1) {
                int labelX;
                if (mirrored) {
                    labelX = labelWidth;
                } else {
                    // Without mirroring the three labels are right-aligned with one label width of
                    // margin: width 240 and label 30 give x = 120, 150 and 180.
                    labelX = getWidth() - (maxW + labelWidth);
                }
                drawLabel(g, labelX, y, Integer.toString(code1));
                // labelX is advanced inside the argument, so each label is drawn one label width
                // to the right of the one before.
                drawLabel(g, labelX += labelWidth, y, opText);
                drawLabel(g, labelX += labelWidth, y, Integer.toString(code2));
            } else {
                int labelX;
                if (mirrored) {
                    labelX = labelWidth
                            + ((maxW >> 1) - (labelWidth >> 1));
                } else {
                    labelX = getWidth()
                            - ((maxW >> 1) + (labelWidth >> 1) + labelWidth);
                }
                if (highlight)
                    drawLabel(g, labelX, y, Integer.toString(countdown));
            }
            // Remaining seconds
            int remaining = (int) (30L - (System.currentTimeMillis() - timestamps[0]) / 1000L);
            // Unlike the playfield timer, this 30-second count is not clamped, so it can go
            // negative.
            secondLine = Integer.toString(remaining);
            left = true;
            // Energy meter
            meterWidth = (images[2].getWidth() << 8) / combo * count >> 8;
            // The energy meter just computed fills count/combo of images[2]'s width in 8.8 fixed
            // point: width 80, combo 10 and count 3 give 20480/10 = 2048, times 3 = 6144, shifted
            // right by 8 gives 24.
            right = true;
        } else if (state == 19) {
            boolean namedLabels = false;
            int frameRow = 2;
            int z = 0;
            String labelText = null;

            int cellSize = sprites[2].getWidth();
            // The 3x3 grid spreads its leftover space into four gaps; for width 240 and cells of
            // 40, (180 - 120) / 4 = 15.
            int gapX = ((getWidth() - (getWidth() >> 2)) - cellSize * 3) / (3 + 1);
            int gapY = ((getHeight() - (getHeight() >> 1)) - cellSize * 3) / (3 + 1);
            int rowStartX;
            // With those numbers rowStartX = 120 - 82 + 7 = 45, so the columns fall at 45, 100 and
            // 155.
            int x = rowStartX = (getWidth() >> 1)
                    - (((cellSize + (gapX)) * 3) >> 1)
                    + (gapX >> 1);
            int y = (getHeight() >> 1)
                    - (((cellSize + (gapY)) * 3) >> 1)
                    + (gapY >> 1);
            if (levelInfo[2] == 2)
                namedLabels = true;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // An empty cell (0) still advances x, so every column keeps its position.
                    if (board[i * 3 + j] == 0) {
                        x += cellSize + (gapX);
                        continue;
                    }
                    // Value 1 uses frame column 1; value 2 uses column 2 and appears only while
                    // highlight is on within 500 ms of timestamps[3], otherwise it is skipped like
                    // an empty cell.
                    if (board[i * 3 + j] == 1)
                        z = 1;
                    else if (board[i * 3 + j] == 2) {
                        // Flashes briefly after being hit
                        if (highlight
                                && System.currentTimeMillis() < timestamps[3] + 500L)
                            z = 2;
                        else {
                            x += cellSize + (gapX);
                            continue;
                        }
                    }
                    // frameRow counts down from 2, so the top row uses frames 6 to 8 and the
                    // bottom row frames 0 to 2.
                    sprites[2].setAnimation((frameRow * 3) + z);
                    sprites[2].draw(g, x + shakeX, y + shakeY);
                    // Variant 1 draws no labels; variant 2 takes names from
                    // cellLabels[currentCellAlt - 1]; the rest show currentCellAlt + 1.
                    // currentCellAlt is read once per cell, so every cell in a pass gets the same
                    // text.
                    if (levelInfo[2] != 1) {
                        if (!namedLabels) {
                            labelText = Integer.toString(challengeCopy + 1);
                        } else if (hints != null) {
                            labelText = hints[challengeCopy - 1];
                        }
                        drawLabel(g, x, y, labelText);
                    }
                    int cell;
                    if (levelInfo[2] != 4) {
                        cell = this.challenge;
                    } else {
                        cell = this.challenge;
                    }
                    // When currentCell equals pressedCell, the target becomes the centre of the
                    // cell being drawn; later drawn cells overwrite it, so the last one wins.
                    if (cell == selected) {
                        targetX = x + (sprites[2]
                                .getWidth() >> 1);
                        targetY = y
                                + (sprites[2].getHeight() >> 1);
                    }
                    x += cellSize + (gapX);
                }
                x = rowStartX;
                y += cellSize + (gapY);
                frameRow--;
            }
            // sprites[1] is drawn at cursorColumn, offsetY2, raised by three quarters of its frame
            // height.
            sprites[1].draw(g, cursorColumn
                    - (sprites[1].getWidth() >> 3), offsetY2
                    - ((sprites[1].getHeight() >> 1)
                    + (sprites[1].getHeight() >> 2)));
            // Remaining seconds
            int remaining = (int) (45L - (System.currentTimeMillis() - timestamps[1]) / 1000L);
            // This count runs from timestamps[1] over 45 seconds and is not clamped.
            secondLine = Integer.toString(remaining);
            left = true;
            // The goal for variant 5 comes from gridSettings[1]; the meter below fills count/goal
            // of the meter width, the same way as in state 16.
            int goal;
            if (levelInfo[2] != 5)
                goal = gridGoals[levelInfo[2]];
            else
                goal = bonusTargets[1];
            // Energy meter
            meterWidth = (images[2].getWidth() << 8) / goal
                    * count >> 8;
            right = true;
        } else if (state == 22) {
            int spriteX = (getWidth() >> 1)
                    - (sprites[3].getWidth() >> 1);
            int spriteY = (getHeight() >> 1)
                    - (sprites[3].getHeight() >> 1);

            // Icon slots are spaced 9/8 of an icon width apart, and the row start centres four
            // slots, so fewer than four icons are left-aligned in that space.
            int stepX = (images[9].getWidth() + (images[9].getWidth() >> 3));
            int startX = (getWidth() >> 1) - ((stepX * 4) >> 1);
            int rowY = getHeight() >> 2;
            images[5].getWidth();
            int labelStep = images[8].getWidth() + (images[8].getWidth() >> 1);

            for (int i = 0; i < count; i++) {
                g.drawImage(images[9], startX + (stepX * i), rowY, 20);
            }

            if (highlight)
                sprites[3].draw(g, spriteX, spriteY);

            // The pointer and the dashed line appear only once more than 1000 ms have passed since
            // timestamps[1].
            if (System.currentTimeMillis() > timestamps[1] + 1000L) {
                sprites[4].draw(g, spriteX + cursorColumn
                        - (sprites[4].getWidth() >> 2), offsetY2);
                g.setColor(0xFFFFFF);

                int dashWidth = getWidth() >> 6;
                // Dashes are an eighth of the sprite height tall with a step of one and a half
                // dashes: a 64-pixel frame gives 8-pixel dashes at 0, 12, 24, 36, 48 and 60.
                int dashHeight = sprites[3].getHeight() >> 3;

                // Dashed vertical line through the sprite
                for (int y = spriteY;
                        y < spriteY + sprites[3].getHeight();
                        y += (dashHeight >> 1) + dashHeight) {

                    g.fillRect((spriteX + cursorColumn)
                            - (dashWidth >> 1), y, dashWidth, dashHeight);
                }
            }

            int labelY = offsetY2 + sprites[4].getHeight() + (images[8].getHeight() >> 1);
            // baseSpin is read in 8.8 fixed point (>> 8) as the row's scroll offset, and the first
            // label starts labelOffset steps in.
            int labelX = (baseSpin >> 8) + (secondTarget * labelStep);
            for (int i = secondTarget; i < board.length; i++) {
                String str = null;
                // Negative entries leave an empty slot, entries of 10 or more show a blank label,
                // and 0 to 9 show the digit; labelX still advances for each entry.
                if (board[i] >= 0) {
                    if (board[i] < 10) {
                        str = Integer.toString(board[i]);
                    } else {
                        str = " ";
                    }
                    drawLabel(g, labelX, labelY, str);
                }
                labelX += labelStep;
            }

            g.drawImage(
                    images[10],
                    (getWidth() >> 2) - (images[10].getWidth() >> 1),
                    labelY - (Math.abs(images[8].getHeight() - images[10].getHeight()) >> 1),
                    20);

            // markerMode doubles as a message index; -1 hides the caption.
            if (markerMode != -1)
                fontSmall.drawText(g, messages[markerMode],
                        (getWidth() >> 1) -
                                (fontSmall.stringWidth(messages[markerMode])
                                        >> 1),
                        labelY + images[8].getHeight(), false);

            // The meter here is always measured against 4: count 2 fills half of images[2]'s
            // width.
            meterWidth = (images[2].getWidth() << 8) / 4 * count >> 8;
            right = true;
        } else if (state == 26 || state == 25) {
            g.drawImage(
                    images[7],
                    (getWidth() >> 1) - (images[7].getWidth() >> 1),
                    (getHeight() >> 1) - (images[7].getHeight() >> 1),
                    20);
            // centerX works out to exactly getWidth() >> 1, and centerY is five eighths of the way
            // down images[7].
            int centerX = ((getWidth() >> 1) - (images[7].getWidth() >> 1)) + (images[7].getWidth() >> 1);
            int centerY = ((getHeight() >> 1) - (images[7].getHeight() >> 1)) + ((images[7].getHeight() >> 1) + (images[7].getHeight() >> 3));
            g.drawImage(
                    images[9],
                    centerX - (images[9].getWidth() >> 1),
                    centerY - ((images[9].getHeight() >> 1) + (images[9].getHeight() >> 3)),
                    20);
            g.drawImage(
                    images[11],
                    centerX - (images[11].getWidth() + (images[11]
                            .getWidth() >> 4)),
                    centerY - (images[11].getHeight() + (images[11]
                            .getHeight() >> 3)),
                    20);
            // Only images[12] follows offsetY2; the two images[11] pieces stay fixed around the
            // centre.
            g.drawImage(
                    images[12],
                    centerX - (images[12].getWidth() - (images[12]
                            .getWidth() >> 4)),
                    offsetY2 + (centerY - images[12].getHeight()),
                    20);
            g.drawImage(
                    images[11],
                    centerX + (images[11].getWidth() >> 4),
                    centerY - (images[11].getHeight() - (images[11]
                            .getHeight() >> 3)),
                    20);
        } else if (state == -3) {
            drawDialog(g, 48);
        } else if (state == 100 && countdown > 0) {
            String str = Integer.toString(countdown);
            fontAlt.drawText(g, str, (getWidth() >> 1)
                    - (fontAlt.stringWidth(str) >> 1), (getHeight() >> 1)
                    - (fontAlt.fontHeight() >> 1), false);
        }
        // The timer (left) and meter (right) are drawn only for states 16, 19 and 22 that set the
        // flags, and never for 14 or -3.
        if (state != 14 && state != -3) {
            if (left) {
                // The icon plus the two-digit field are centred, as on the playfield, but a
                // quarter of the icon height from the top.
                int digitsWidth = fontLarge.stringWidth("77");
                int str_x = ((getWidth() >> 1) - (images[6].getWidth() >> 1)) - (digitsWidth >> 1);
                int str_y = images[6].getHeight() >> 2;
                g.drawImage(images[6], str_x, str_y, 20);
                str_x += images[6].getWidth();
                str_y += (Math.abs(images[6].getHeight() - fontLarge.fontHeight()) >> 1);
                fontLarge.drawText(g, secondLine, str_x, str_y, true);
            }
            if (right) {
                int meterBgWidth = images[2].getWidth();
                int str_x = ((getWidth() >> 1) - (meterBgWidth >> 1));
                // The meter sits below the timer icon row, with an extra eighth of its own height
                // as spacing.
                int str_y = (images[6].getHeight() + (images[6].getHeight() >> 2)) + (images[2].getHeight() >> 3);
                g.drawImage(images[2], str_x, str_y, 20);
                // Energy meter, clipped to the current fill
                g.setClip(str_x, str_y, meterWidth, images[2].getHeight());
                g.drawImage(images[3], str_x, str_y, 20);
                // The clip must go back to the full canvas; otherwise drawPauseLabel and later paints
                // would be cut to the meter's fill width.
                g.setClip(0, 0, getWidth(), getHeight());
            }
        }
        if (state != -3)
            drawPauseLabel(g);
    }
    /*
     * Draws two screens from fields that the rest of the class fills in: a timed two-sided match and a
     * card-placement board. paintMopGame renders a layered, horizontally scrolled backdrop with two
     * characters, two progress bars toward per-level targets and a 60-second timer, and switches to a
     * winner scene in state 30. paintTilesGame draws the board image, a row of queued cards, the held
     * card at the cursor and a countdown. drawCellAt and drawFlowCell paint single cells straight into
     * images[0], so the result persists into every later frame that draws that image. All painters
     * branch on state and read the shared board array, whose slots hold grid cells, the card queue,
     * cursor coordinates and direction values.
     */

    /**
     * Horizontal offset of the overlay sprite for each pose: entries 0 to 7 are for character
     * variant 0 and entries 8 to 15 for variant 1.
     */
    private static final int overlayOffsetX[] = {0x28, 0x28, 0x28, 0x26, 0x29, 0x33, 0x17, 0x22, 0x27, 0x27, 0x28, 0x2b, 0x2b, 0x35, 0x12, 0x2b};
    /**
     * Vertical offset of the overlay sprite, indexed the same way as overlayOffsetX.
     */
    private static final int overlayOffsetY[] = {0x6, 0x5, 0x6, 0x4, 0x3, 0xc, 0xfffffff5, 0xfffffffb, 0x16, 0x15, 0x15, 0x14, 0x15, 0x11, 0xfffffffc, 0x1};

    /**
     * Only the exact property text "True" enables the mode. A missing property, any other text or
     * any exception, including the NullPointerException raised while midlet is still null, yields
     * false.
     */
    private static boolean isCheatEnabled() {
        String cheatValue = null;
        try {
            cheatValue = midlet.getAppProperty("Cheat");
        } catch (Exception exception) {
            return false;
        }
        if (cheatValue != null) {
            if (cheatValue.compareTo("True") == 0) {
                return true;
            }
            if (cheatValue.compareTo("False") == 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * State 27 draws nothing at all. Otherwise the backdrop is drawn first, then the bars, the
     * timer and the dialog or footer, so that later elements overlap earlier ones.
     */
    private void paintMopGame(Graphics graphics) throws Exception {
        if (state != 27) {
            int blockHeight = images[0].getHeight();
            int barTop = images[0].getHeight();
            int barHeight = images[0].getHeight();
            // With cheatEnabled the player needs a single win, so the right bar is full after one
            // win.
            int playerWinTarget = Config.cheatEnabled ? 1 : winTargets[levelInfo[3]];
            int aiWinTarget = winTargets[levelInfo[3]];
            // The first character drawn is mirrored, the second is not
            int transform = 2;
            // Levels above 3 cap the other side's target at delays[3]; on level 5 the player's
            // target comes from bonusCounters[0] when that array exists.
            if (levelInfo[3] > 3) {
                aiWinTarget = winTargets[3];
                if (levelInfo[3] == 5) {
                    if (bonusCounters != null) {
                        playerWinTarget = bonusCounters[0];
                    }
                }
            }
            graphics.setColor(0x8cbcf8);
            // Sky colour fills the top half and ground colour the bottom half; getHeight() >> 1 is
            // the split, e.g. 160 on a 320-pixel canvas.
            graphics.fillRect(0, 0, getWidth(), getHeight() >> 1);
            graphics.setColor(0xa07018);
            graphics.fillRect(0, getHeight() >> 1, getWidth(), getHeight() >> 1);
            if (state != 30) {
                // Layers 0 and 1 are drawn fixed at x 0, and layers 2 to 5 go through drawWrapped
                // with a scroll of -offsetX. The characters are drawn inside the pass for layer 5,
                // just before that layer's image, so layer 5 is painted over them.
                for (int tileIndex = 0; tileIndex < 6; tileIndex++) {
                    if (tileIndex == 5) {
                        int animFrame = 2 + rows[1];
                        // Side 1 is painted before side 0, so side 0 overlaps it; cardIndices
                        // selects which of the two body sprites each side uses.
                        sprites[animFrame].draw(graphics, cursorX[1] - offsetX, cursorY[1]);
                        if (actions[1] == 5) {
                            // images[6] is centred on the body sprite by subtracting half its size
                            // from half the sprite's size; anchor 0x14 is Graphics.TOP |
                            // Graphics.LEFT.
                            graphics.drawImage(images[6], cursorX[1] - offsetX + ((sprites[animFrame].getWidth() >> 1) - (images[6].getWidth() >> 1)), cursorY[1] + ((sprites[animFrame].getHeight() >> 1) - (images[6].getHeight() >> 1)), 0x14);
                        }
                        animFrame = 0 + rows[0];
                        sprites[animFrame].draw(graphics, cursorX[0] - offsetX, cursorY[0]);
                        if (actions[0] == 5) {
                            graphics.drawImage(images[6], cursorX[0] - offsetX + ((sprites[animFrame].getWidth() >> 1) - (images[6].getWidth() >> 1)), cursorY[0] + ((sprites[animFrame].getHeight() >> 1) - (images[6].getHeight() >> 1)), 0x14);
                        }
                        // Runs for side 1 first, so side 1 takes transform 2 and side 0 takes 0
                        // after the reset at the bottom of the loop.
                        for (int looping = 1; looping >= 0; looping--) {
                            int cardIndex = savedAnimFrames[looping];
                            if (rows[looping] == 1) {
                                // Variant 1 uses the second half of overlayOffsetX and overlayOffsetY;
                                // e.g. pose 3 on variant 1 reads entry 11.
                                cardIndex += 8;
                            }
                            // Side 0 adds the table offset directly. Side 1 is mirrored, so its
                            // offset is measured from the body's right edge: body width minus
                            // table offset minus overlay width.
                            int randomTilePosition = looping == 0 ? overlayOffsetX[cardIndex] : (((sprites[0 + rows[looping]].getWidth() - overlayOffsetX[cardIndex]) - sprites[4 + rows[looping]].getWidth()));
                            int verticalJitter = overlayOffsetY[cardIndex];
                            sprites[4 + rows[looping]].setAnimationState(savedAnimations[looping], savedAnimFrames[looping], savedFrameTimes[looping], savedLooping[looping]);
                            sprites[4 + rows[looping]].paintTransformed(graphics, cursorX[looping] + randomTilePosition - offsetX, cursorY[looping] + verticalJitter, transform);
                            transform = 0;
                        }
                    }
                    if (tileIndex > 1) {
                        drawWrapped(graphics, images[7 + tileIndex], -offsetX, layoutOffsets[tileIndex]);
                        continue;
                    }
                    graphics.drawImage(images[7 + tileIndex], 0, layoutOffsets[tileIndex], 0x14);
                }
            } else if (state == 30) {
                // The side whose count board[0] equals the player's target is treated as the
                // winner. playerSide picks which of images[4] and images[5] is drawn, and aiSide
                // gets the animated sprites[6] with a label image under it.
                int aiSide = 0;
                int playerSide = 0;
                if (board[0] == playerWinTarget) {
                    aiSide = 0;
                    playerSide = 1;
                } else {
                    aiSide = 1;
                    playerSide = 0;
                }
                for (int backgroundIndex = 0; backgroundIndex < 6; backgroundIndex++) {
                    if (backgroundIndex == 5) {
                        graphics.drawImage(images[4 + playerSide], cursorX[playerSide], cursorY[playerSide], 0x14);
                        if (actionDone) {
                            graphics.drawImage(images[6], cursorX[playerSide] + ((images[4].getWidth() >> 1) - (images[6].getWidth() >> 1)), cursorY[playerSide] + ((images[4].getHeight() >> 1) - (images[6].getHeight() >> 1)), 0x14);
                            // The images[6] marker is drawn once per set of actionDone, because
                            // painting clears the flag.
                            actionDone = false;
                        }
                        sprites[6].draw(graphics, cursorX[aiSide], cursorY[aiSide]);
                        graphics.drawImage(images[2 + aiSide], cursorX[aiSide] + 8, cursorY[aiSide] + sprites[6].getHeight(), 0x14);
                    }
                    if (backgroundIndex > 1) {
                        drawWrapped(graphics, images[7 + backgroundIndex], -offsetX, layoutOffsets[backgroundIndex]);
                        continue;
                    }
                    graphics.drawImage(images[7 + backgroundIndex], 0, layoutOffsets[backgroundIndex], 0x14);
                }
            }
            // Two progress bars; the left one is mirrored and fills from its right end
            for (int barIndex = 0; barIndex < 2; barIndex++) {
                int maxWidth = images[0].getWidth();
                int maxHeight = images[0].getHeight();
                // Shift binds after subtraction, so the result is (width - 2 * segmentWidth) / 4. For
                // example, a 240-pixel canvas with 80-pixel bars gives a margin of 20, with bar 0
                // at x 20 and bar 1 at x 140.
                int margin = getWidth() - (maxWidth << 1) >> 2;
                int startX;
                int frameX;
                if (barIndex == 0) {
                    startX = margin;
                    frameX = margin;
                } else {
                    frameX = startX = getWidth() - (maxWidth + margin);
                }
                int fillWidth;
                int barTransform;
                if (barIndex == 0) {
                    if (board[1] == aiWinTarget) {
                        fillWidth = maxWidth;
                    } else {
                        // The division is done before the multiply, so the fill grows in whole
                        // steps. With an 80-pixel bar and a target of 15, each win adds 5 pixels
                        // (70 after 14 wins), and the equality branch makes the bar full at 15.
                        fillWidth = maxWidth / aiWinTarget * board[1];
                    }
                    // The left bar is drawn with transform 2 (Sprite.TRANS_MIRROR) and shifted
                    // right by the unfilled part, so it fills from its right end toward the
                    // centre.
                    startX += maxWidth - fillWidth;
                    barTransform = 2;
                } else {
                    if (board[0] == playerWinTarget) {
                        fillWidth = maxWidth;
                    } else {
                        fillWidth = maxWidth / playerWinTarget * board[0];
                    }
                    barTransform = 0;
                }
                // Clamps the fill width so drawRegion never reads past the bar image's width.
                if (fillWidth > maxWidth) {
                    fillWidth = maxWidth;
                }
                // images[1] is the fill, clipped to fillWidth; images[0] is the full-width frame
                // drawn over it.
                graphics.drawRegion(images[1], 0, 0, fillWidth, barHeight, barTransform, startX, barTop, 0x14);
                graphics.drawRegion(images[0], 0, 0, maxWidth, maxHeight, barTransform, frameX, blockHeight, 0x14);
            }
            // Seconds left out of 60 since timestamps[0]; for example, 45 seconds elapsed shows
            // 15. The value can go negative if the state does not change.
            int scoreLimit = (int) (60L - (System.currentTimeMillis() - timestamps[0]) / 1000L);
            if (state == 28) {
                // During state 28 the countdown digit is centred on the canvas in fontAlt, and the
                // timer stays at 60.
                if (countdown > 0) {
                    String countdownText = Integer.toString(countdown);
                    int countdownX = (getWidth() >> 1) - (fontAlt.stringWidth(countdownText) >> 1);
                    int countdownY = (getHeight() >> 1) - (fontAlt.fontHeight() >> 1);
                    fontAlt.drawText(graphics, countdownText, countdownX, countdownY, false);
                }
                scoreLimit = 60;
            } else if (state == -4) {
                scoreLimit = 60;
            }
            String timeText = Integer.toString(scoreLimit);
            int timeX = (getWidth() >> 1) - (fontLarge.stringWidth(timeText) >> 1);
            int timeY = images[0].getHeight();
            fontLarge.drawText(graphics, timeText, timeX, timeY, true);
            // State -4 shows the dialog in place of the footer, and its timer also stays at 60.
            if (state == -4) {
                drawDialog(graphics, 48);
            }
            if (state != -4) {
                drawPauseLabel(graphics);
            }
        }
    }

    /**
     * Maps a cell value to the transform used when painting it, depending on direction board[39];
     * value 3 uses board[40] instead. For example, value 8 gives 6 when board[39] is 2 and 1
     * otherwise. Unmatched cases give 0.
     */
    private int getTileTransform(int value) {
        int tileValue = board[39];
        int tileFrame = 0;
        if (value == 5) {
            tileFrame = 5;
        } else if (value == 6) {
            if (tileValue == 3) {
                tileFrame = 4;
            }
        } else if (value == 7) {
            if (tileValue == 3) {
                tileFrame = 5;
            } else {
                tileFrame = 2;
            }
        } else if (value == 8) {
            if (tileValue == 2) {
                tileFrame = 6;
            } else {
                tileFrame = 1;
            }
        } else if (value == 9) {
            if (tileValue == 2) {
                tileFrame = 7;
            } else {
                tileFrame = 3;
            }
        } else if (value == 2) {
            if (tileValue == 0) {
                tileFrame = 6;
            } else if (tileValue == 3) {
                tileFrame = 3;
            }
        } else if (value == 3) {
            int cardState = board[40];
            if (cardState == 1) {
                tileFrame = 5;
            } else if (cardState == 3) {
                tileFrame = 3;
            }
        }
        return tileFrame;
    }

    /**
     * Picks a frame from the value: 10 gives frame 6, values 0 to 3 keep their own number, other
     * values up to 5 (including negatives) give frame 4, and values above 5 give frame 5. The
     * transform comes from getTileTransform.
     */
    private void drawCard(Graphics graphics, int cardValue, int x, int y, boolean reveal) {
        int tileFrame = getTileTransform(cardValue);
        int imageBankIndex = 0;
        int cardFrame = 4;
        if (cardValue == 10) {
            cardFrame = 6;
        } else if (cardValue <= 5) {
            if (cardValue == 0) {
                cardFrame = 0;
            } else if (cardValue == 2) {
                cardFrame = 2;
            } else if (cardValue == 3) {
                cardFrame = 3;
            } else if (cardValue == 1) {
                cardFrame = 1;
            }
        } else {
            cardFrame = 5;
        }
        // Unrevealed cards use sprite bank 2 with the frame lowered by 4; e.g. a hidden 10 shows
        // frame 2 of sprites[2].
        if (!reveal) {
            cardFrame -= 4;
            imageBankIndex = 2;
        }
        sprites[imageBankIndex].setAnimation(cardFrame);
        sprites[imageBankIndex].paintTransformed(graphics, x, y, tileFrame);
    }

    /**
     * Values above 10 and positions outside the 6 by 5 grid are ignored.
     */
    private void drawCellAt(int cardValue, int gridX, int gridY) {
        if (cardValue > 10) {
            return;
        }
        if ((gridX < 0) || (gridX >= 6) || (gridY < 0) || (gridY >= 5)) {
            return;
        }
        int cellSize = sprites[0].getWidth();
        int x = gridX * cellSize;
        int y = gridY * cellSize;
        // Draws into images[0], so the change persists in the board image rather than only on
        // screen.
        Graphics graphics = images[0].getGraphics();
        // Value 0 is drawn first as the empty base, so the new card covers whatever the cell
        // showed before.
        drawCard(graphics, 0, x, y, true);
        drawCard(graphics, cardValue, x, y, true);
    }

    /**
     * Repaints the cell at board[36], board[37] in images[0]. Growing values are clipped to a
     * strip whose length is board[38] steps, and other values are painted whole with the
     * getTileTransform transform.
     */
    private void drawFlowCell() {
        Graphics graphics = null;
        int gridX = board[36];
        int gridY = board[37];
        int cardValue = 0;
        int progressWidth = 0;
        int sliceHeight = 0;
        int targetHeight = 0;
        int tileValue = 0;
        int tileFrame = 0;
        if ((gridX < 0) || (gridX >= 6) || (gridY < 0) || (gridY >= 5)) {
            return;
        }
        // The grid is stored row-major, six cells per row; e.g. column 2 of row 3 is board[20].
        cardValue = board[(gridY * 6) + gridX];
        if (cardValue > 10) {
            return;
        }
        graphics = images[0].getGraphics();
        int cellSize = sprites[0].getWidth();
        int x = gridX * cellSize;
        int y = gridY * cellSize;
        if ((cardValue == 4) || (cardValue == 5) || (cardValue == 10) || (cardValue == -2) || (cardValue == -3) || (cardValue == 2) || (cardValue == 3)) {
            // Clip the cell to a strip of board[38] steps on the side given by board[39]
            progressWidth = (sprites[0].getHeight() / sprites[0].getFrameCount(8));
            tileValue = board[39];
            int clipX = x;
            int clipY = y;
            if (cardValue == 4) {
                sliceHeight = cellSize;
                targetHeight = progressWidth * board[38];
                if (tileValue == 2) {
                    // Direction 2 anchors the vertical strip at the bottom of the cell, so it
                    // grows upward.
                    clipY = (y + cellSize) - targetHeight;
                }
            } else if (cardValue == 5) {
                tileFrame = 5;
                sliceHeight = progressWidth * board[38];
                targetHeight = cellSize;
                if (tileValue == 0) {
                    // Direction 0 anchors the horizontal strip at the cell's right edge.
                    clipX = (x + cellSize) - sliceHeight;
                }
            } else if ((cardValue == 10) || (cardValue == -2) || (cardValue == -3)) {
                if ((tileValue == 2) || (tileValue == 3)) {
                    sliceHeight = cellSize;
                    targetHeight = progressWidth * board[38];
                    if (tileValue == 2) {
                        clipY = (y + cellSize) - targetHeight;
                    } else {
                        tileFrame = 3;
                    }
                } else {
                    tileFrame = 5;
                    sliceHeight = progressWidth * board[38];
                    targetHeight = cellSize;
                    if (tileValue == 0) {
                        clipX = (x + cellSize) - sliceHeight;
                    }
                }
            } else if (cardValue == 2) {
                if ((tileValue == 2) || (tileValue == 3)) {
                    sliceHeight = cellSize;
                    targetHeight = progressWidth * board[38];
                    if (tileValue == 2) {
                        clipY = (y + cellSize) - targetHeight;
                    } else {
                        tileFrame = 3;
                    }
                } else {
                    tileFrame = 6;
                    sliceHeight = progressWidth * board[38];
                    targetHeight = cellSize;
                    clipX = (x + cellSize) - sliceHeight;
                }
            } else {
                if ((tileValue == 2) || (tileValue == 3)) {
                    sliceHeight = cellSize;
                    targetHeight = progressWidth * board[38];
                    if (tileValue != 2) {
                        clipY = (y + cellSize) - targetHeight;
                        tileFrame = 3;
                    }
                } else {
                    tileFrame = 5;
                    sliceHeight = progressWidth * board[38];
                    targetHeight = cellSize;
                    clipX = (x + cellSize) - sliceHeight;
                }
            }
            // MIDP's Image.getGraphics returns a new Graphics object on each call, so this clip
            // affects only this one paint.
            graphics.setClip(clipX, clipY, sliceHeight, targetHeight);
        } else {
            tileFrame = getTileTransform(cardValue);
        }
        sprites[0].setAnimationState(savedAnimations[0], savedAnimFrames[0], savedFrameTimes[0], savedLooping[0]);
        sprites[0].paintTransformed(graphics, x, y, tileFrame);
    }

    /**
     * Paints the held card board[34] into images[0] at the grid position in cursorX[0],
     * cursorY[0].
     */
    private void drawPlacedPiece() {
        int cardValue = board[34];
        drawCellAt(cardValue, cursorX[0], cursorY[0]);
    }

    /**
     * Drawn only in state 35 or -5.
     */
    private void paintTilesGame(Graphics graphics) throws Exception {
        if ((state == STATE_PLAY) || (state == -5)) {
            int pauseSeconds = 0;
            // Width of three digits, reserved to the right of the timer icon.
            int spaceParts = fontLarge.stringWidth("777");
            int cardSize = sprites[0].getWidth();
            // Queue cards are spaced one-eighth of a card apart; e.g. a 16-pixel card gives an
            // 18-pixel step.
            int discardX = cardSize + (cardSize >> 3);
            int boardOffsetY = 0;
            String scoreText = Integer.toString(board[35]);
            drawTiledBackground(graphics, images[1]);
            // The countdown is computed only while actionDone is false; otherwise it shows 0.
            if (!actionDone) {
                pauseSeconds = roundSeconds[levelInfo[4]];
                if (levelInfo[4] == 5) {
                    pauseSeconds = bonusCounters[0];
                }
                // Seconds left since timestamps[0], floored at 0; e.g. a 120-second level with 30
                // seconds elapsed shows 90.
                pauseSeconds = (int) (pauseSeconds - (System.currentTimeMillis() - timestamps[0]) / 1000L);
                if (pauseSeconds < 0) {
                    pauseSeconds = 0;
                }
                // Can only be reached when bonusCounters[0] is larger than the level's duration;
                // it then hides the timer icon and text.
                if (pauseSeconds > roundSeconds[levelInfo[4]]) {
                    highlight = false;
                }
            }
            if (state == -5) {
                pauseSeconds = roundSeconds[levelInfo[4]];
            }
            String timerText = Integer.toString(pauseSeconds);
            // Right-aligns the icon and the reserved digit width against the right edge of the
            // centred board image.
            int timerX = ((getWidth() >> 1) + (images[0].getWidth() >> 1)) - (images[2].getWidth() + spaceParts);
            int timerY = (images[2].getHeight() >> 1) + (images[2].getHeight() >> 4);
            if (highlight) {
                graphics.drawImage(images[2], timerX, timerY, 0x14);
            }
            int timerTextX = timerX + images[2].getWidth();
            int timerTextY = timerY + (Math.abs(images[2].getHeight() - fontLarge.fontHeight()) >> 1);
            if (highlight) {
                fontLarge.drawText(graphics, timerText, timerTextX, timerTextY, true);
            }
            // The board image is centred horizontally, and it starts one and a quarter sprite
            // heights below the timer.
            int boardX = (getWidth() >> 1) - (images[0].getWidth() >> 1);
            int boardStartY = timerY + (sprites[0].getHeight() + (sprites[0].getHeight() >> 2));
            graphics.drawImage(images[0], boardX, boardStartY, 0x14);
            int rowY = boardStartY + (images[0].getHeight() + (sprites[0].getHeight() >> 2));
            sprites[0].setAnimation(0);
            sprites[0].draw(graphics, boardX, timerTextY);
            int labelX = boardX + (Math.abs(sprites[0].getWidth() - fontLarge.stringWidth(scoreText)) >> 1);
            int labelY = timerTextY + (Math.abs(sprites[0].getHeight() - fontLarge.fontHeight()) >> 1);
            fontLarge.drawText(graphics, scoreText, labelX, labelY, true);
            // Start x that centres a five-card row under the board.
            int scoreWidth = boardX + ((images[0].getWidth() >> 1) - ((5 * discardX) >> 1));
            graphics.drawImage(images[3], boardX, rowY - (sprites[0].getHeight() >> 2), 0x14);
            // The row of upcoming cards slides in during the first second after timestamps[2]
            if (System.currentTimeMillis() < (timestamps[2] + 1000L)) {
                // The offset starts at one card step and drops to about 0 after a second. With a
                // step of 18, the divisor is 55, so at 550 ms the offset is 8.
                boardOffsetY = discardX - (int) (System.currentTimeMillis() - timestamps[2]) / (1000 / discardX);
            }
            // Queue slot 34, the held card, is drawn leftmost, face up and framed by images[4].
            // Slots 33 down to 30 follow to the right face down.
            for (int placement = 4; placement >= 0; placement--) {
                if (placement != 4) {
                    drawCard(graphics, board[30 + placement], scoreWidth + boardOffsetY, rowY, false);
                } else {
                    drawCard(graphics, board[30 + placement], scoreWidth + boardOffsetY, rowY, true);
                    // The frame is drawn at the unshifted x, so during the slide-in the card moves
                    // under a fixed frame.
                    graphics.drawImage(images[4], scoreWidth, rowY, 0x14);
                }
                scoreWidth += discardX;
            }
            // Grid coordinates are scaled by the sprite size and added to the board's on-screen
            // origin.
            int selectionX = boardX + cursorX[0] * sprites[0].getWidth();
            int selectionY = boardStartY + cursorY[0] * sprites[0].getHeight();
            drawCard(graphics, board[34], selectionX, selectionY, true);
            sprites[1].draw(graphics, selectionX, selectionY);
            if (state == -5) {
                int placement = 0;
                // pairTable holds triples of column, row and value. animIndex counts the integers
                // consumed, so 6 draws the first two triples and 18 draws all six.
                while (placement < animIndex) {
                    int cellX = pairTable[placement++] * cardSize;
                    int cellY = pairTable[placement++] * cardSize;
                    int cardValue = pairTable[placement++];
                    drawCard(graphics, cardValue, boardX + cellX, boardStartY + cellY, true);
                }
                drawDialog(graphics, 48);
            }
            if (state != -5) {
                drawPauseLabel(graphics);
            }
        }
    }
    /*
     * Draws every screen of the game onto an MIDP canvas. paint picks a branch from screenState,
     * clears or tiles the background, then hands off to helpers such as paintBubblesGame, drawChallengeStep and
     * drawGameResult. Those helpers read shared fields set by other code: state, board, images,
     * sprites, messages and the three static text banks. The separate state field then picks dialogs,
     * blinking effects and timed captions inside a screen. Overlays for game over, debug stats and
     * status text are drawn after the switch, and any exception ends the frame quietly, so a failed
     * draw just leaves the frame incomplete.
     */

	/* Screen defines */

	public static final int SCREEN_STARTING = 0;
	public static final int SCREEN_SECOND_SPLASH = 1;
	public static final int SCREEN_PARAMOUNT = 2;
	public static final int SCREEN_LOADING = 3;
	public static final int SCREEN_LANGUAGE_MENU = 4;
	public static final int SCREEN_SOUND_PROMPT = 5;
	public static final int SCREEN_BUILD_MAIN_MENU = 6;
	public static final int SCREEN_MAIN_MENU = 7;
	/**
	 * Values 8 and 21 have no constant but are handled as extra cases in paint, so a new constant
	 * must not reuse them.
	 */
	public static final int SCREEN_COIN_GAME = 10;
	public static final int SCREEN_ELEPHANT_GAME = 11;
	public static final int SCREEN_NUTS_GAME = 12;
	public static final int SCREEN_MOP_GAME = 13;
	public static final int SCREEN_TILES_GAME = 14;
	public static final int SCREEN_BUBBLES_GAME = 15;
	public static final int SCREEN_RESULT = 18;
	public static final int SCREEN_CHALLENGE_LOST = 19;
	public static final int SCREEN_CHALLENGE_STEP = 17;
	public static final int SCREEN_CHALLENGE_WON = 20;
	public static final int SCREEN_EXIT = 22;
	public static final int SCREEN_RESUME_PROMPT = 23;
	public static final int SCREEN_EXIT_PROMPT = 24;

	/* State defines */

	public static final int STATE_LEVEL_CAPTION = 39;

	public static final int STATE_WON_BLINK = 45;
	public static final int ZEN_GAME_OPTIONS = 46;

	private static final int[] FRAME_SIZES_A = new int[] { 4096, 4096, 4096 };
	private static final int[] MARKER_Y = new int[] { 120, 100, 76, 55, 38, 24 };

	/**
	 * Game screen
	 * 
	 * @param graphics
	 *            Canvas
	 * @throws Exception
	 *             if drawing fails
	 */
	private void paintBubblesGame(final Graphics graphics) throws Exception {
		String text = null;

		// These locals are reused for unrelated x, y, frame and flag values in the loops below, so
		// read each use against its own assignment.
		int indTop = 0;
		int indLeft = 0;
		int indRight = 0;
		int indBottom = 0;

		int indTopLeft = 0;
		int indTopRight = 0;
		int indTopIcon = 0;

		int xOffset = 0;

		int elementW = this.sprites[0].getWidth();
		int elementH = this.sprites[0].getHeight();
		
		int cursorW = this.images[4].getWidth();
		int cursorYOffset = 0; 

		Image temp = null;
		boolean specialTile = false;
		boolean fallingTile = false;

		// draw background
		graphics.drawImage(this.images[0], 0, 0, Graphics.LEFT | Graphics.TOP);

		// Bottom of the header image; the moving tiles and the grid are positioned relative to
		// this y.
		int middle = 0 + this.images[0].getHeight();

		// State -6 hides the whole HUD and board and shows only dialog 48 further down.
		if (this.state != -6) {
			int leftX = 11;

			// One icon per fail; with blinkState set, only the last icon switches to frame 1. Each
			// icon starts at frameWidth + 1 past the previous one, so with a frame width of 10
			// they sit at x = 11, 22, 33.
			for (int i = 0; i < this.failCount; i++) {
				int fToUse = 0;

				if (i == (this.failCount - 1) && this.blinkState) {
					fToUse++;
				}

				this.sprites[1].setAnimation(fToUse);
				this.sprites[1].draw(graphics, leftX, 2);

				leftX = leftX + this.sprites[1].getWidth() + 1;
			}

			// A positive goal shows progress as count/goal, e.g. "3/10"; a goal of zero or less
			// shows only the count.
			if (this.goalTable[this.levelIndex] > 0) {
				text = new StringBuffer().append(java.lang.Integer.toString(this.goalCount)).append("/")
						.append(java.lang.Integer.toString(this.goalTable[this.levelIndex])).toString();
			} else {
				text = java.lang.Integer.toString(this.goalCount);
			}

			// Centers the text on x = 68 by subtracting half its width; the score below is
			// centered on x = 108 the same way.
			this.fontSmall.drawText(graphics, text, 68 - (this.fontSmall.stringWidth(text) >> 1), 3, false);
		}

		// Scores of 99999 or more are shown as 99999 so the text fits its slot.
		if (this.score < 99999) {
			text = java.lang.Integer.toString(this.score);
		} else {
			text = java.lang.Integer.toString(99999);
		}

		this.fontSmall.drawText(graphics, text, 108 - (this.fontSmall.stringWidth(text) >> 1), 3, false);

		graphics.drawImage(this.images[1], 0, middle, Graphics.LEFT | Graphics.TOP);

		// The board's left edge is the right edge of the left border image; every column x below
		// is xOffset + column * elementW.
		xOffset = 0 + this.images[1].getWidth();
		// Right border is placed so it ends at the header's right edge.
		indTopRight = this.images[0].getWidth() - this.images[2].getWidth();

		graphics.drawImage(this.images[2], indTopRight, middle, Graphics.LEFT | Graphics.TOP);

		// top of the cursor row and top of the 5x5 grid below it
		indTopRight = middle + (elementH * 8);
		// The cursor row sits 8 tile heights below the header and the grid 3 tile heights below
		// that, i.e. 11 tile heights below middle.
		indTopIcon = indTopRight + (elementH * 3);

		graphics.drawImage(this.images[3], 0, this.getHeight() - this.images[3].getHeight(), Graphics.LEFT
				| Graphics.TOP);

		if (this.state != -6) {
			// Walks the 32 slots from 25 to 56; kind 4 is deferred and drawn after the cursor so
			// it appears on top.
			for (int i = 25; i < 57; i++) {
				if (this.board[i] == 1 || this.board[i] == 2 || this.board[i] == 3) {
					indTop = xOffset + ((this.board[i + 64]) * elementW);
					indBottom = middle + ((this.board[i + 96]) * elementH);
					// Low 3 bits pick the sprite frame and bit 256 marks tiles that get the
					// images[5] overlay.
					indLeft = (this.board[i + 32]) & 7;
					indRight = ((this.board[i + 32]) & 256) >> 8;

					if (this.board[i] == 1) {
						// Kind 1 moves by the shared offset board[153]; kind 3 instead blinks by
						// using the frame 6 higher, the same +6 used for highlighted grid cells.
						indBottom = indBottom + this.board[153];
					} else {
						if (this.board[i] == 3) {
							if (this.blinkState) {
								indLeft = indLeft + 6;
							}
						}
					}

					this.sprites[0].setAnimation(indLeft);
					this.sprites[0].draw(graphics, indTop, indBottom);

					if (indRight == 1) {
						// Centers the overlay horizontally on the tile: half the frame width minus
						// half the overlay width.
						indTopLeft = indTop + ((this.sprites[0].getWidth() >> 1) - (this.images[5].getWidth() >> 1));
						graphics.drawImage(this.images[5], indTopLeft, indBottom, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					if (this.board[i] == 5) {
						indTop = this.board[i + 96];
						// Turns the slot's row and column into a grid index, e.g. row 2, column 3
						// gives 13; board[index + 5] is then the cell directly below, 18.
						indBottom = (indTop * 5) + this.board[i + 64];
						indLeft = (this.board[i + 32]) & 7;
						indRight = ((this.board[i + 32]) & 256) >> 8;
						
						// A kind-5 tile falls only while above the bottom row (row < 4) and the
						// cell below is empty; it is then shifted down by board[155].
						if (this.board[i + 96] < 4 && this.board[indBottom + 5] == 0) {
							fallingTile = true;
						} else {
							fallingTile = false;
						}
						
						indTop = xOffset + (this.board[i + 64] * elementW);
						// Unlike kinds 1 to 4, kind 5 is positioned from the grid top rather than
						// from middle.
						indBottom = indTopIcon + (this.board[i + 96]) * elementH;
						
						if (fallingTile){
							indBottom = indBottom + this.board[155];
						}

						this.sprites[0].setAnimation(indLeft);
						this.sprites[0].draw(graphics, indTop, indBottom);

						if (indRight == 1) {
							indTopLeft = indTop + ((this.sprites[0].getWidth() >> 1) - (this.images[5].getWidth() >> 1));
							graphics.drawImage(this.images[5], indTopLeft, indBottom, Graphics.LEFT | Graphics.TOP);
						}
					} else {
						if (this.board[i] == 4) {
							specialTile = true;
						}
					}
				}
			}
			
			// Cursor y moves down one tile height for heldCount 1 and two for any value of 2 or
			// more, e.g. heldCount 5 still gives indTopRight + 2 * elementH.
			cursorYOffset = indTopRight;
			
			if (this.heldCount > 0){
				cursorYOffset = indTopRight + elementH;
				
				if (this.heldCount > 1){
					cursorYOffset = cursorYOffset + elementH;
				}
			}
			
			// The cursor steps by its own image width, not by elementW, so column x is xOffset +
			// cursorColumn * cursorW.
			graphics.drawImage(this.images[4], xOffset + (this.cursorColumn * cursorW), cursorYOffset, Graphics.LEFT
					| Graphics.TOP);

			if (specialTile) {
				for (int i = 25; i < 57; i++) {
					if (this.board[i] == 4) {
						indTop = xOffset + ((this.board[i + 64]) * elementW);
						// Deferred kind-4 tiles get the vertical offset board[154].
						indBottom = middle + ((this.board[i + 96]) * elementH) + this.board[154];
						indLeft = (this.board[i + 32]) & 7;
						indRight = ((this.board[i + 32]) & 256) >> 8;

						this.sprites[0].setAnimation(indLeft);
						this.sprites[0].draw(graphics, indTop, indBottom);

						if (indRight == 1) {
							indTopLeft = indTop + ((this.sprites[0].getWidth() >> 1) - (this.images[5].getWidth() >> 1));
							graphics.drawImage(this.images[5], indTopLeft, indBottom, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}

			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					// Grid cell index for row i, column j; only kinds 1 to 5 in the low 3 bits are
					// drawn and 0 leaves the cell empty.
					indTop = (i * 5) + j;

					if ((((this.board[indTop]) & 7) > 0 && ((this.board[indTop]) & 7) <= 5)) {
						indLeft = (this.board[indTop]) & 7;
						indRight = ((this.board[indTop]) & 256) >> 8;

						if (this.highlight) {
							// Bit 8 marks a cell for highlighting; while highlight is set it uses
							// the frame 6 higher.
							if ((this.board[indTop] & 8) == 8) {
								indLeft = indLeft + 6;
							}
						}

						this.sprites[0].setAnimation(indLeft);
						this.sprites[0].draw(graphics, xOffset + (j * elementW), indTopIcon + (i * elementH));

						if (indRight == 1) {
							indTopLeft = (this.sprites[0].getWidth() >> 1) - (this.images[5].getWidth() >> 1);
							graphics.drawImage(this.images[5], xOffset + (j * elementW) + indTopLeft, indTopIcon + (i * elementH), Graphics.LEFT
									| Graphics.TOP);
						}
					}
				}
			}
		}

		if (this.state == STATE_LEVEL_CAPTION) {
			// The level caption appears only once a second has passed since timestamps[1].
			if (java.lang.System.currentTimeMillis() > (this.timestamps[1] + 1000L)) {
				// Shown level is one-based: levelIndex 0 prints "1".
				text = java.lang.Integer.toString(this.levelIndex + 1);

				indTopIcon = this.fontLarge.getLineHeight();

				xOffset = (this.getHeight() >> 1) - (this.fontAlt.getLineHeight() >> 1) - (indTopIcon + (indTopIcon >> 1));

				this.fontLarge.drawText(graphics, this.messages[109], (this.getWidth() >> 1) - (this.fontLarge.stringWidth(this.messages[109]) >> 1), xOffset, true);
				this.fontAlt.drawText(graphics, text, (this.getWidth() >> 1) - (this.fontAlt.stringWidth(text) >> 1), xOffset
						+ (indTopIcon + (indTopIcon >> 1)), false);
			}
		} else {
			if (this.state == -6) {
				this.drawDialog(graphics, 48);
			}
		}

		if (this.state != -6) {
			// The footer is drawn last so it stays above the board and captions.
			drawPauseLabel(graphics);
		}
	}

	/**
	 * Intro Screen
	 * 
	 * @param graphics
	 *            Canvas
	 * @throws Exception
	 *             if drawing fails
	 */
	private void drawChallengeStep(final Graphics graphics) throws Exception {
		// The tiled background is always drawn first, even when nothing else follows.
		drawTiledBackground(graphics, null);

		// The menu is painted only while continuing is allowed and the round is not finished; a
		// finished round shows the game-over text instead, and otherwise messages[112] is shown at
		// mid-height unless startFlag is set.
		if (this.resultShown && !this.quitPromptShown) {
			if (screenManager != null) {
				screenManager.paint(graphics, this.getWidth(), this.getHeight());
			}
		} else {
			if (quitPromptShown) {
				drawQuitPrompt(graphics);
			} else {
				if (!this.resultShown && !this.awaitingNext) {
					this.fontSmall.drawText(graphics, this.messages[112], (this.getWidth() >> 1)
							- (this.fontSmall.stringWidth(this.messages[112]) >> 1), (this.getHeight() >> 1), false);
				}
			}
		}
	}

	/**
	 * Intro GAME OVER screen
	 * 
	 * @param graphics
	 *            Canvas
	 * @throws Exception
	 *             if drawing fails
	 */
	private void drawQuitPrompt(final Graphics graphics) throws Exception {
		// Mode 6 uses its own game-over text, messages[113], in place of messages[52].
		String text = messages[52];

		if (this.gameMode == 6) {
			text = messages[113];
		}

		String tempText = null;
		String tempTwo = null;

		// The text box spans the whole canvas and starts one line above mid-height.
		this.fontSmall.drawTextBox(graphics, text, 0, 0, 0, this.getWidth(), this.getHeight(), (this.getHeight() >> 1)
				- this.fontSmall.getLineHeight(), false);

		tempText = messages[44];
		tempTwo = messages[45];

		// Soft-key labels: messages[44] on the bottom left and messages[45] right-aligned on the
		// bottom right.
		this.fontSmall.drawText(graphics, tempText, 0, this.getHeight() - this.fontSmall.getLineHeight(), false);
		this.fontSmall.drawText(graphics, tempTwo, this.getWidth() - this.fontSmall.stringWidth(tempTwo), this.getHeight()
				- this.fontSmall.getLineHeight(), false);
	}

	/**
	 * Intro Level Select screen
	 * 
	 * @param graphics
	 *            Canvas
	 * @throws Exception
	 *             if drawing fails
	 */
	private void drawGameResult(final Graphics graphics) throws Exception {
		// Needs the background loaded; a finished round shows the game-over screen over the tiles
		// instead of the stats.
		if (this.background != null && !this.quitPromptShown) {
			String text = null;
			String tempText = null;

			int indOne = 0;
			int indTwo = 0;
			int indThree = 0;

			int gameMode = 0;
			boolean bState = false;

			// In mode 6 the stats shown are for the mode at gameOrder[gameIndex], not for mode
			// 6 itself.
			if (this.gameMode != 6) {
				gameMode = this.gameMode;
			} else {
				gameMode = this.gameOrder[this.gameIndex];
			}

			indTwo = this.getGameScore(gameMode);
			indThree = this.getBestScore(gameMode);
			bState = this.isGameWon(gameMode);

			// Mode 5, or any mode whose levelInfo entry is 5 or more, gets messages[71]; otherwise
			// isGameWon picks messages[68] or messages[69].
			if (gameMode == 5 || levelInfo[gameMode] >= 5) {
				tempText = messages[71];
			} else {
				if (bState) {
					tempText = messages[68];
				} else {
					tempText = messages[69];
				}
			}

			drawTiledBackground(graphics, null);

			if (this.fontSmall != null) {
				if (this.fontLarge != null) {
					// Lines are stacked down from a quarter of a fontSmall line; headings advance by
					// one and a half fontLarge lines and labels by one fontLarge line, so the value sits
					// just under its label.
					indOne = this.fontSmall.getLineHeight() >> 2;
					// Mode title comes from messages[19 + mode], e.g. mode 2 uses messages[21].
					this.fontLarge.drawText(graphics, this.messages[19 + gameMode], (this.getWidth() >> 1)
							- (this.fontLarge.stringWidth(this.messages[19 + gameMode]) >> 1), indOne, false);
					indOne = indOne + (this.fontLarge.getLineHeight() + (this.fontLarge.getLineHeight() >> 1));
					this.fontLarge.drawText(graphics, tempText, (this.getWidth() >> 1)
							- (this.fontLarge.stringWidth(tempText) >> 1), indOne, false);
					indOne = indOne + (this.fontLarge.getLineHeight() + (this.fontLarge.getLineHeight() >> 1));
					this.fontSmall.drawText(graphics, this.messages[72], (this.getWidth() >> 1)
							- (this.fontSmall.stringWidth(this.messages[72]) >> 1), indOne, false);
					indOne = indOne + this.fontLarge.getLineHeight();
					this.fontLarge.drawText(graphics, java.lang.Integer.toString(indTwo), (this.getWidth() >> 1)
							- (this.fontLarge.stringWidth(java.lang.Integer.toString(indTwo)) >> 1), indOne, false);
					indOne = indOne + (this.fontLarge.getLineHeight() + (this.fontLarge.getLineHeight() >> 1));
					this.fontSmall.drawText(graphics, this.messages[73], (this.getWidth() >> 1)
							- (this.fontSmall.stringWidth(this.messages[73]) >> 1), indOne, false);
					indOne = indOne + this.fontLarge.getLineHeight();
					this.fontLarge.drawText(graphics, java.lang.Integer.toString(indThree), (this.getWidth() >> 1)
							- (this.fontLarge.stringWidth(java.lang.Integer.toString(indThree)) >> 1), indOne, false);
					// While newBestScore is set an extra line, messages[74], is added under the second
					// stat.
					if (this.newBestScore) {
						indOne = indOne + (this.fontLarge.getLineHeight() + (this.fontLarge.getLineHeight() >> 1));
						this.fontSmall.drawText(graphics, this.messages[74], (this.getWidth() >> 1)
								- (this.fontSmall.stringWidth(this.messages[74]) >> 1), indOne, false);
					}

					// Left soft key reads messages[51] normally and messages[46] in mode 6; the
					// right key is always messages[49].
					if (this.gameMode != 6) {
						text = messages[51];
					} else {
						text = messages[46];
					}

					tempText = messages[49];

					this.fontSmall.drawText(graphics, text, 0, this.getHeight() - this.fontSmall.getLineHeight(), false);
					this.fontSmall.drawText(graphics, tempText, this.getWidth() - this.fontSmall.stringWidth(tempText), this
							.getHeight() - this.fontSmall.getLineHeight(), false);

				}
			}

		} else {
			if (this.background != null && quitPromptShown) {
				drawTiledBackground(graphics, null);
				this.drawQuitPrompt(graphics);
			}
		}
	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	@Override
	protected final void paint(final Graphics graphics) {
		int indOne = 0;
		int indTwo = 0;
		int indThree = 0;

		// Status-only mode: a black screen with statusText and the messages[43] soft key,
		// returning before any screen or overlay is drawn.
		if (this.screenState == -1) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

			if (statusText != null) {
				try {
					this.fontSmall.drawTextBox(graphics, statusText, 0, 0, 0, this.getWidth(), this.getHeight(), 0, false);
					this.fontSmall.drawText(graphics, this.messages[43], 0, this.getHeight() - this.fontSmall.getLineHeight(), false);
				} catch (Exception e) {

				}
			}

			return;
		}

		try {
			switch (this.screenState) {
			case SCREEN_STARTING:
			case SCREEN_SECOND_SPLASH:
			case SCREEN_PARAMOUNT:
			case SCREEN_LOADING:
			case SCREEN_EXIT:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				// Splash-type screens center splashImage on white; only SCREEN_LOADING adds the
				// progress bar, and only while loading is set.
				if (this.splashImage != null) {
					graphics.drawImage(this.splashImage, (this.getWidth() >> 1)
							- (this.splashImage.getWidth() >> 1), (this.getHeight() >> 1)
							- (this.splashImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
				}

				if (this.loading) {
					if (this.screenState == SCREEN_LOADING) {
						this.drawLoadingBar(graphics);
					}
				}

				break;

			case SCREEN_LANGUAGE_MENU:
			case SCREEN_MAIN_MENU:
			case 21:
			case SCREEN_RESUME_PROMPT:
			case SCREEN_EXIT_PROMPT:
				// Screen 21 skips the tiles and title and keeps only the flat fill.
				if (this.screenState != 21) {
					graphics.setColor(207, 48, 255);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					this.drawTiledBackground(graphics, null);

					if (this.showTitle) {
						if (this.titleImage != null) {
							// Title y is 1/64 of the height, e.g. 5 on a 320-pixel screen.
							indTwo = this.getHeight() >> 6;
							graphics.drawImage(this.titleImage, (this.getWidth() >> 1)
									- (this.titleImage.getWidth() >> 1), indTwo, Graphics.LEFT | Graphics.TOP);
						}
					}
				} else {
					graphics.setColor(207, 48, 255);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				}

				// State -7 replaces the menu with dialog -1.
				if (screenManager != null && this.state != -7) {
					screenManager.paint(graphics, this.getWidth(), this.getHeight());
				}

				if (this.state == -7) {
					this.drawDialog(graphics, -1);
				}

				break;

			case SCREEN_SOUND_PROMPT:
				graphics.setColor(0xC830FF);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				if (this.titleImage != null) {
					graphics.drawImage(this.titleImage, (this.getWidth() >> 1)
							- (this.titleImage.getWidth() >> 1), (this.getHeight() >> 1)
							- (this.titleImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
				}

				// Text box is placed so it ends two fontLarge lines plus one fontSmall line above the
				// bottom, leaving room for the soft keys.
				this.fontLarge.drawTextBox(graphics, this.messages[7], 0, 0, 0, this.getWidth(), this.getHeight(), this
						.getHeight()
						- (this.fontLarge.getLineHeight() << 1) - this.fontSmall.getLineHeight(), true);

				indTwo = this.getHeight() - this.fontSmall.getLineHeight();

				this.fontSmall.drawText(graphics, this.messages[44], 0, indTwo, false);
				this.fontSmall.drawText(graphics, this.messages[45], this.getWidth() - this.fontSmall.stringWidth(this.messages[45]), indTwo, false);

				break;

			case SCREEN_BUILD_MAIN_MENU:
			case 8:
				// Loading text needs the background; the progress bar is drawn independently
				// whenever loading is set.
				if (this.background != null) {
					this.drawTiledBackground(graphics, null);
					this.fontSmall.drawText(graphics, this.messages[112], (this.getWidth() >> 1)
							- (this.fontSmall.stringWidth(this.messages[112]) >> 1), (this.getHeight() >> 1), false);
				}

				if (this.loading) {
					drawLoadingBar(graphics);
				}

				break;

			case SCREEN_COIN_GAME:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintCoinGame(graphics);

				break;

			case SCREEN_ELEPHANT_GAME:
				graphics.setColor(0x40B4C0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintElephantGame(graphics);

				break;

			case SCREEN_NUTS_GAME:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintNutsGame(graphics);

				break;

			case SCREEN_MOP_GAME:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintMopGame(graphics);

				break;

			case SCREEN_TILES_GAME:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintTilesGame(graphics);

				break;

			case SCREEN_BUBBLES_GAME:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.paintBubblesGame(graphics);

				break;

			case SCREEN_CHALLENGE_STEP:
				if (this.background != null) {
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					this.drawChallengeStep(graphics);
				}

				break;

			case SCREEN_RESULT:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				drawGameResult(graphics);

				break;

			case SCREEN_CHALLENGE_LOST:
				this.drawTiledBackground(graphics, null);

				// State -9 shows dialog -1; any other state draws drawBackground over the tiles.
				if (this.state == -9) {
					this.drawDialog(graphics, -1);
				} else {
					this.drawBackground(graphics);
				}
				break;

			case SCREEN_CHALLENGE_WON:
				this.drawTiledBackground(graphics, null);

				indOne = 0;
				indTwo = 0;

				// Half of images[0]'s size, so each copy is centered on its point below.
				indOne = this.images[0].getWidth() >> 1;
				indTwo = this.images[0].getHeight() >> 1;

				// Index of the point to highlight is targetMedal - 1, e.g. targetMedal 3 gives index 2.
				indThree = this.targetMedal - 1;

				// After one second in STATE_WON_BLINK with challengeWon set, the highlight moves to
				// the next point, e.g. from 2 to 3.
				if (java.lang.System.currentTimeMillis() > (this.stateStartTime + 1000L)) {
					if (this.state == STATE_WON_BLINK && this.challengeWon) {
						indThree++;
					}
				}

				// MARKER_X and MARKER_Y are used as the x and y of six points; the highlighted one
				// swaps images[0] for images[1], centered on the same point.
				for (int i = 0; i <= 5; i++) {
					if (i != indThree || !this.highlight) {
						graphics.drawImage(this.images[0], MARKER_X[i] - indOne, MARKER_Y[i] - indTwo, Graphics.LEFT | Graphics.TOP);
					} else {
						if (this.highlight) {
							graphics.drawImage(this.images[1], MARKER_X[i] - (this.images[1].getWidth() >> 1), MARKER_Y[i]
									- (this.images[1].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
						}
					}
				}

				// State -8 shows dialog 49; the pause and options states instead show the
				// messages[49] soft key at the bottom right.
				if (this.state == -8) {
					this.drawDialog(graphics, 49);
				} else {
					if (this.state == STATE_WON_BLINK || this.state == ZEN_GAME_OPTIONS) {
						this.fontSmall.drawText(graphics, this.messages[49], this.getWidth()
								- this.fontSmall.stringWidth(this.messages[49]), this.getHeight()
								- this.fontSmall.getLineHeight(), false);

					}
				}

				break;

			default:
				break;
			}

			// The game-over overlay is drawn after the switch so it covers any screen except the
			// splash, which clears the flag instead.
			if (this.hidden && this.screenState != SCREEN_EXIT) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.fontSmall.drawText(graphics, this.messages[61], (this.getWidth() >> 1)
						- (this.fontSmall.stringWidth(this.messages[61]) >> 1), (this.getHeight() >> 1), false);

				this.fontSmall.drawText(graphics, this.messages[47], 0, this.getHeight() - this.fontSmall.getLineHeight(), false);
			}

			if (this.hidden && this.screenState == SCREEN_EXIT) {
				this.hidden = false;
			}
			
			// Debug text is drawn at the top left; both the stat value and the heap line use y =
			// 0, so turning both on overlaps them.
			if (Config.debugMode) {
				if (Config.showStats) {
					if (this.showFps) {
						if (this.fontSmall != null) {
							String value = java.lang.Integer.toString(this.fps);

							this.fontSmall.drawText(graphics, value, 0, 0, false);
						}
					}
				}

				if (this.showHeap) {
					if (this.fontSmall != null) {
						String heap = "Heap:";
						String free = "Free:";

						// Heap shows Runtime total memory and Free shows free memory, each as a
						// plain byte count.
						heap = heap.concat(java.lang.Long.toString(java.lang.Runtime.getRuntime().totalMemory()));
						free = free.concat(java.lang.Long.toString(java.lang.Runtime.getRuntime().freeMemory()));

						this.fontSmall.drawText(graphics, heap, 0, 0, false);
						this.fontSmall.drawText(graphics, free, 0, this.fontSmall.getLineHeight(), false);
					}
				}
			}

			// debugText and statusText both get a box four fontSmall lines tall at the top, drawn last
			// so they sit over everything else.
			if (this.debugText != null) {
				if (this.fontSmall != null) {
					this.fontSmall.drawTextBox(graphics, this.debugText, 0, 0, 0, this.getWidth(), this.fontSmall.getLineHeight() << 2, 0, false);
				}
			}

			if (this.statusText != null) {
				if (this.fontSmall != null) {
					this.fontSmall.drawTextBox(graphics, this.statusText, 0, 0, Graphics.TOP, this.getWidth(), this.fontSmall
							.getLineHeight() << 2, 0, false);
				}
			}
		} catch (Exception e) {

		}
	}

    // ---- the game loop, key input and pause on hide ----

    /** The key last pressed; menus repaint only after a key. */
    public int lastKey = 0;
    private int idleFrames = 0;
    private boolean cheatActive = false;

    protected final void keyPressed(int keyCode) {
        // While the menu is marked ready (the link's closing text shows), the left and right key
        // codes (4, 6, 16, 17) are ignored here, and the right soft key (13) clears the flag; OK
        // reaches the menu with the flag set, so that it opens the link.
        if (screenManager != null && screenManager.closingShown) {
            if (keyCode == keyCodes[16] || keyCode == keyCodes[17] || keyCode == keyCodes[4] || keyCode == keyCodes[6]) {
                return;
            }
            if (keyCode == keyCodes[13]) {
                screenManager.closingShown = false;
            }
        }

        if (screenState == 0 || screenState == 1 || screenState == 2 || screenState == 3 || screenState == 6 || screenState == 8) {
            return;
        }

        this.lastKey = keyCode;
        this.idleFrames = 0;
        int digit = digitOf(keyCode);

        int ss = this.screenState;

        // After a hide, the game waits for the left soft key or fire.
        if (this.hidden) {
            if (keyCode != keyCodes[12] && keyCode != keyCodes[5] && keyCode != keyCodes[18]) {
                return;
            }
            this.hidden = false;
            return;
        }

        if ((this.state <= -1 && this.screenState != 21) || this.screenState == 6 || this.screenState == 8) {
            // Instructions: up and down page, the left soft key or fire skips, the right soft key
            // pauses.
            if (this.state >= -9) {
                int okKey = keyCodes[12];
                int cancelKey = keyCodes[13];
                if (this.state == -8) {
                    okKey = 0;
                }

                if (keyCode == keyCodes[2] || keyCode == keyCodes[14]) {
                    upPressed = true;
                    downPressed = false;
                } else if (keyCode == keyCodes[8] || keyCode == keyCodes[15]) {
                    upPressed = false;
                    downPressed = true;
                } else if (keyCode == okKey || keyCode == keyCodes[5] || keyCode == keyCodes[18]) {
                    // Skipping sets messageStep far enough that the next check in advanceState goes
                    // past the last page and ends the instructions.
                    if (this.state >= -6) {
                        this.messageStep = 2;
                    } else if (this.state == -7) {
                        this.messageStep = 3;
                    } else if (this.state == -9) {
                        this.messageStep = 1;
                    }
                } else if (keyCode == cancelKey) {
                    if (this.state > -7) {
                        setState(21, true);
                    } else if (this.state == -8) {
                        this.messageStep = 2;
                    }
                }
            }
        } else {
            switch (ss) {
                case 4:
                case 7:
                case 21:
                case 23:
                case 24:
                    if (screenManager != null) {
                        screenManager.setPendingKey(keyCode);
                    }
                    break;
                case 5:
                    if (System.currentTimeMillis() > this.stateStartTime + 500L) {
                        if (keyCode == keyCodes[12] || keyCode == keyCodes[18] || keyCode == keyCodes[5]) {
                            soundOn = true;
                            setState(6, false);
                        } else if (keyCode == keyCodes[13]) {
                            soundOn = false;
                            setState(6, false);
                        }
                    }
                    break;
                case 10:
                    // Fire fixes the aim; holding it then sets the power.
                    if ((keyCode != keyCodes[5] && keyCode != keyCodes[18]) || this.state != 3) {
                        break;
                    }
                    actionDone = true;
                    firePressed = true;
                    break;
                case 12:
                    // The digit keys answer: the result of the sum, the cell of the grid (1 to 9
                    // for cells 0 to 8) or the number that is passing.
                    if (digit >= 0) {
                        selected = (this.state == 19) ? digit - 1 : digit;
                        inputReady = true;
                    }
                    break;
                case 11:
                case 13:
                case 14:
                case 15:
                    if (keyCode == keyCodes[5] || keyCode == keyCodes[18]) {
                        firePressed = true;
                        downPressed = false;
                        upPressed = false;
                        rightPressed = false;
                        leftPressed = false;
                    }

                    if (keyCode == keyCodes[4] || keyCode == keyCodes[16]) {
                        leftPressed = true;
                        downPressed = false;
                        upPressed = false;
                        rightPressed = false;
                    } else if (keyCode == keyCodes[6] || keyCode == keyCodes[17]) {
                        rightPressed = true;
                        downPressed = false;
                        upPressed = false;
                        leftPressed = false;
                    }

                    if (this.screenState != 15) {
                        // Up and down are read by the elephant, mop and tile games.
                        if (keyCode == keyCodes[2] || keyCode == keyCodes[14]) {
                            upPressed = true;
                            downPressed = false;
                            rightPressed = false;
                            leftPressed = false;
                        } else if (keyCode == keyCodes[8] || keyCode == keyCodes[15]) {
                            downPressed = true;
                            upPressed = false;
                            rightPressed = false;
                            leftPressed = false;
                        } else if (this.screenState == 14 && keyCode == keyCodes[0] && !this.actionDone) {
                            // Starts the flow at once.
                            this.timestamps[0] = 0L;
                            downPressed = upPressed = rightPressed = leftPressed = false;
                        }
                    }
                    break;
                case 17:
                    if (!this.quitPromptShown) {
                        if (keyCode != keyCodes[5] && keyCode != keyCodes[12] && keyCode != keyCodes[18]) {
                            if (keyCode == keyCodes[13]) {
                                this.quitPromptShown = true;
                            }
                            break;
                        }
                        firePressed = resultShown;
                        break;
                    }
                    if (keyCode != keyCodes[5] && keyCode != keyCodes[12] && keyCode != keyCodes[18]) {
                        if (keyCode == keyCodes[13]) {
                            this.quitPromptShown = false;
                        }
                        break;
                    }
                    if (System.currentTimeMillis() > this.stateStartTime + 1000L) {
                        // Leaving the challenge sets every game back to its starting value.
                        this.nextStage = 1;
                        for (int i = 0; i < LEVEL_MAX; i++) {
                            levelInfo[i] = this.initialMedal;
                        }
                        this.quitPromptShown = false;
                        setState(6, false);
                    }
                    break;
                case 20:
                    // The right soft key under messages[49] leaves the marker screen.
                    if (this.state == STATE_WON_BLINK && keyCode == keyCodes[13]) {
                        this.state = 48;
                    }
                    break;
                case 18:
                    if (!this.quitPromptShown) {
                        if (keyCode != keyCodes[5] && keyCode != keyCodes[12] && keyCode != keyCodes[18]) {
                            if (keyCode == keyCodes[13]) {
                                this.quitPromptShown = true;
                            }
                            break;
                        }
                        if (System.currentTimeMillis() > this.stateStartTime + 1000L) {
                            if (this.gameMode != 6) {
                                setState(8, false);
                                break;
                            }
                            setState(17, false);
                        }
                        break;
                    }
                    if (keyCode != keyCodes[5] && keyCode != keyCodes[12] && keyCode != keyCodes[18]) {
                        if (keyCode == keyCodes[13]) {
                            this.quitPromptShown = false;
                        }
                        break;
                    }
                    if (System.currentTimeMillis() > this.stateStartTime + 1000L) {
                        this.quitPromptShown = false;
                        if (this.gameMode != 6) {
                            restoreSettings();
                            saveProgress();
                        } else {
                            for (int i = 0; i < LEVEL_MAX; i++) {
                                levelInfo[i] = this.initialMedal;
                            }
                        }
                        loading = false;
                        setState(6, false);
                    }
                    break;
                default:
                    break;
            }
        }

        // The right soft key pauses a game.
        if (this.state > -1 && ((this.screenState >= 10 && this.screenState <= 15) || (this.screenState == 17 && this.levelPending)) && keyCode == keyCodes[13]) {
            setState(21, true);
        }

        // The testers' screen of per-game values: the left soft key stores them and returns,
        // the digits 1 to 5 step the value of one game.
        if (ss == -1) {
            if (keyCode == keyCodes[12]) {
                statusText = null;
                this.saveSettings();
                saveProgress();
                setState(7, false);
            } else if (digit >= 1 && digit <= LEVEL_MAX) {
                this.levelInfo[digit - 1]++;
                if (this.levelInfo[digit - 1] > 5) {
                    this.levelInfo[digit - 1] = 0;
                }
                statusText = null;
            }
        }

        // Cheat codes, typed after the key 11.
        if (Config.cheatEnabled) {
            // Digits count toward a code only within 2 seconds of pressing key 11. The buffer is
            // compared as a whole string, so after a wrong digit key 11 must be pressed again.
            if (this.cheatActive && System.currentTimeMillis() < this.cheatStartTime + 2000L) {
                if (digit < 0) {
                    return;
                }
                String key = Integer.toString(digit);

                if (this.cheatBuffer != null) {
                    this.cheatBuffer = new StringBuffer().append(this.cheatBuffer).append(key).toString();
                } else {
                    this.cheatBuffer = key;
                }

                if (Config.showStats) {
                    if (this.cheatBuffer.equals("200")) {
                        this.showFps = true;
                    } else if (this.cheatBuffer.equals("201")) {
                        this.showFps = false;
                    }
                }

                if (this.cheatBuffer.equals("500")) {
                    this.showHeap = true;
                } else if (this.cheatBuffer.equals("501")) {
                    this.showHeap = false;
                }

                if (this.cheatBuffer.equals("300") && screenState == 7) {
                    setState(-1, false);
                }

                // Wins the current challenge game.
                if (this.cheatBuffer.equals("7547") && screenState >= 9 && screenState < 18 && gameMode == 6 && state >= 0) {
                    int game = gameOrder[gameIndex];
                    boolean valid = false;

                    if (game == 0 && state <= 7) {
                        this.score += scoreTargets[levelInfo[0]];
                        valid = true;
                    } else if (game == 1 && state <= 12) {
                        this.state = 13;
                        valid = true;
                    } else if (game == 2 && (state <= 22 || state == 100)) {
                        this.state = 26;
                        valid = true;
                    } else if (game == 3 && state <= 32) {
                        this.state = 33;
                        valid = true;
                    } else if (game == 4 && state <= STATE_PLAY) {
                        this.state = 37;
                        valid = true;
                    }

                    if (valid) {
                        background = null;
                        setState(18, true);
                    }
                }
            } else {
                cheatActive = false;
            }

            // Pressing key 11 restarts the 2 second window with an empty buffer.
            if (keyCode == keyCodes[11]) {
                this.cheatStartTime = System.currentTimeMillis();
                cheatBuffer = null;
                cheatActive = true;
            }
        }
    }

    /** The digit (0 to 9) that the key code stands for in the key table, or -1. */
    private static int digitOf(int keyCode) {
        for (int digit = 0; digit <= 9; digit++) {
            if (keyCode == keyCodes[digit]) {
                return digit;
            }
        }
        return -1;
    }

    protected final void keyReleased(int keyCode) {
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }

        switch (this.screenState) {
            case 4:
            case 7:
            case 21:
            case 23:
            case 24:
                // Only keypad 2 and 8 stay pending until released (hold to scroll).
                if (screenManager != null && (keyCode == keyCodes[2] || keyCode == keyCodes[8])) {
                    screenManager.setReleasedKey(keyCode);
                }
                break;
            case 10:
                // Releasing fire while the power swings (6) throws the coin on the next frame.
                if ((keyCode != keyCodes[5] && keyCode != keyCodes[18]) || this.state != 6) {
                    break;
                }
                actionDone = true;
                firePressed = false;
                return;
            case 11:
            case 13:
            case 14:
            case 15:
                if (keyCode == keyCodes[5] || keyCode == keyCodes[18] || keyCode == keyCodes[4] || keyCode == keyCodes[16]
                        || keyCode == keyCodes[6] || keyCode == keyCodes[17] || keyCode == keyCodes[2] || keyCode == keyCodes[14]
                        || keyCode == keyCodes[8] || keyCode == keyCodes[15]) {
                    downPressed = false;
                    upPressed = false;
                    rightPressed = false;
                    leftPressed = false;
                }
                break;
            default:
                break;
        }
    }

    protected final void hideNotify() {
        // Outside the splash screens music stops while hidden. pauseStartTime is kept from the
        // first hide only.
        if (!hidden) {
            hidden = true;
            pauseStartTime = System.currentTimeMillis();
            if (screenState != 0 && screenState != 1 && screenState != 2) {
                stopMusic();
            }
        }
    }

    /** Opens the pause menu in games, so that resumeFromPause moves the timers past the hidden time. */
    protected final void showNotify() {
        boolean pause = true;

        if (hidden) {
            switch (this.screenState) {
                case 7:
                    this.stateStartTime = System.currentTimeMillis();
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                    if (this.screenState != 17 || this.levelPending) {
                        pause = false;
                        setState(21, true);
                        // The pause counts from the hide, plus 2 seconds.
                        this.lastTick = this.pauseStartTime - 2000L;
                    }
                    break;
                case 21:
                    pause = false;
                    break;
                default:
                    break;
            }

            // Keeps the "paused" overlay until a key is pressed.
            if (pause && this.screenState > 2) {
                return;
            }
            hidden = false;
        }
    }

    /** Game loop, about 13 frames per second. */
    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();

            try {
                this.updateState();
                if (screenState != 7 && screenState != 21) {
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    // On menu screens a frame repaints only during the first 3 frames after any
                    // key, or after an up or down key.
                    this.idleFrames++;
                    if (lastKey == keyCodes[2] || lastKey == keyCodes[8] || lastKey == keyCodes[14] || lastKey == keyCodes[15] || this.idleFrames < 3) {
                        this.repaint();
                        this.serviceRepaints();
                        lastKey = 0;
                    }
                }
            } catch (Exception e) {
            }

            long end = System.currentTimeMillis();

            // Frames per second.
            if (Config.showStats) {
                if (end - this.fpsWindowStart > 1000L) {
                    this.fps = this.frameCount;
                    this.fpsWindowStart = end;
                    this.frameCount = 0;
                } else {
                    this.frameCount++;
                }
            }

            long elapsed = end - start;

            // Each frame lasts at least 76 ms; a slower frame only yields.
            if (elapsed < 76L) {
                synchronized (this) {
                    try {
                        wait(76L - elapsed);
                    } catch (InterruptedException ie) {
                    }
                    continue;
                }
            }
            Thread.yield();
        }
    }

    /** Starts the game thread once. */
    public final void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /** Projects a floor point of the coin game for the floor grid that paintCoinGame draws. */
    private void projectPoint(int x, int y, int z, boolean first) {
        short scale;

        if (z + this.depthOffset >= 65536) {
            scale = 128;
        } else {
            scale = cosineTable[z + this.depthOffset >> 8];
        }
        int factor = scale * 171 >> 8;

        int px = 64 + ((x + this.offsetX) * factor >> 16);
        int py = 24 - ((y + this.offsetY) * factor >> 16);

        if (first) {
            this.lineX0 = px;
            this.lineY0 = py;
            return;
        }
        this.lineX1 = px;
        this.lineY1 = py;
    }

    /** The options' vibration choice (menu codes 13 off and 14 on); nothing vibrates the phone. */
    private boolean vibration;

    public final boolean isVibrationOn() {
        return vibration;
    }

    /** How many best scores the records list shows. */
    public final int getScoreCount() {
        return bestScores.length;
    }
}
