/*
 * Runs three mini games and a team mode on one MIDP canvas. The games are a throw at a target in
 * fake 3D perspective, a puzzle that lays tiles for a timed flow, and a falling-bubble colour
 * matcher; team mode plays the first two in random order. A thread started by start() runs run(),
 * which every 76 ms calls updateState to advance the state machine held in screenState and
 * gameSubState, then repaints; paint dispatches on the same states to the draw methods. keyPressed
 * and keyReleased mostly set flags such as keyAction or keyLeft, which the update methods consume
 * on the next frame. Each game fills the shared fields (posX, board, timers, sprites, images) when
 * it starts, so their meaning changes with the active game, and unloadAssets frees them after the
 * result. Progress is kept in one RMS record written by saveGame and saveState and read by
 * loadSave.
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
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	// Ball sizes (x, y, z) of the coin and of the targets in the coin game.
	private static final int[] COIN_SIZE = new int[] { 0x1000, 0x1000, 0x1000 };
	/**
	 * Sizes use the same fixed-point units as posX, posY and posZ. checkCollision reads only sizeX
	 * of each ball and uses it as the extent on every axis, so the y and z entries matter only for
	 * drawing and depth sorting.
	 */
	private static final int[] BUCKET_SIZE = new int[] { 0x5000, 0x5000, 0x5000 };
	private static final int[] COW_SIZE = new int[] { 0x5800, 0x4000, 0x4000 };
	private static final int[] FROG_SIZE = new int[] { 0x3800, 0x1900, 0x3200 };
	private static final int[] SNAIL_SIZE = new int[] { 0x4000, 0x4000, 0x4000 };

	// Projected size thresholds used to pick the depth frame of the coin and the bucket.
	private static final int[] coinDepthSizes = new int[] { 0x18, 0x14, 0x10 };
	private static final int[] bucketDepthSizes = new int[] { 0x46, 0x3D, 0x35 };

	// Score needed in the coin game per difficulty.
	private static int[] scoreA = new int[] { 500, 1000, 2000, 3500, 5000, 0 };

	// Number of target variants per difficulty.
	private static final int[] rollCountA = new int[] { 1, 2, 2, 3, 3, 3 };
	// Number of bucket distances per difficulty.
	private static final int[] rollCountB = new int[] { 1, 1, 2, 2, 2, 2 };

	// Tiles to pass in the pipe game per difficulty.
	private static int[] scS = { 4, 8, 12, 16, 20, 0 };

	// Tutorial demo of the pipe game: column, row and tile per step.
	private static final int[] pipeDemoTiles = { 0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4 };
	// Bubble spawn interval in milliseconds per goal level.
	private static final int[] bubbleSpawnIntervals = { 5000, 4500, 4000, 3500, 3225, 3000, 3000, 2750, 2500, 2225 };

	// Pipe game time limit in seconds per difficulty.
	private static final int[] pipeTimeLimits = { 180, 140, 120, 120, 120, 120, 10 };

	private static final int[] stepTable = { 5, 7, 10, 12, 15, 10, 5 };
	private static final int[] stepTable2 = { 6, 8, 8, 10, 12, 9, 3 };
	private static final int[] speedTable = { 384, 512, 768, 896, 1124, 1152 };
	private static final int[] delayTable = { 60, 48, 38, 24, 18, 12 };
	private static final int[] stepTable3 = { 10, 10, 10, 12, 15, 15, 5 };
	private static final int[] rangeTable = { 15, 20, 25, 30, 35, 1 };

	// Sine of 0 to 90 degrees in 64 steps, 256 = 1.
	public static final short[] sin =
		   { 0,6,12,18,25,31,37,43,49,56,62,68,74,80,86,92,97,103,109,115,120,126,131,
		    136,142,147,152,157,162,167,171,176,181,185,189,193,197,201,205,209,212,216,
		    219,222,225,228,231,234,236,238,241,243,244,246,248,249,251,252,253,254,254,255,255,255,256};

	// Perspective scale by depth, 256 = 1.
	public static final short[] cos =
			    {256,255,254,253,252,252,251,250,249,248,248,247,246,245,245,244,243,242,241,
			    241,240,239,238,237,237,236,235,234,234,233,232,231,231,230,229,228,227,227,
			    226,225,224,224,223,222,221,221,220,219,218,218,217,216,215,215,214,213,212,
			    212,211,210,209,209,208,207,207,206,205,204,204,203,202,201,201,200,199,199,
			    198,197,197,196,195,194,194,193,192,192,191,190,190,189,188,188,187,186,186,
			    185,184,184,183,182,182,181,181,180,179,179,178,177,177,176,176,175,174,174,
			    173,172,172,171,171,170,170,169,168,168,167,167,166,166,165,164,164,163,163,
			    162,162,161,161,160,160,159,159,158,158,157,157,156,156,155,155,154,154,153,
			    153,152,152,151,151,150,150,150,149,149,148,148,147,147,147,146,146,145,145,
			    145,144,144,143,143,143,142,142,142,141,141,140,140,140,139,139,139,138,138,
			    138,138,137,137,137,136,136,136,136,135,135,135,134,134,134,134,133,133,133,
			    133,133,132,132,132,132,132,131,131,131,131,131,130,130,130,130,130,130,130,
			    129,129,129,129,129,129,129,129,128,128,128,128,128,128,128,128,128,128,128,
			    128,128,128,128,128,128,128,128,128};

	private static final int[] bX = {14,20,44,14,126,128};

	private static final int[] bSizes = {0, 0, 1, 0, 1, 1, 2, 1,
												3, 0, 3, 1, 2, 2, 3, 2,
												4, 2, 3, 3, 2, 5, 4, 3,
												2, 6, 5, 3, 7, 2, 3, 6,
												6, 6, 6, 5, 9, 8, 8, 6,
												3, 1, 7, 4, 5, 2, 9, 5,
												8, 4, 8, 3, 5, 0, 9, 3,
												9, 3, 7, 0, 9, 1, 9, 0,
												0, 4, 1, 1, 1, 2, 1, 2,
												3, 1, 1, 3, 2, 2, 1, 4,
												1, 5, 5, 1, 3, 2, 2, 3,
												1, 7, 2, 4, 1, 8, 9, 1,
												8, 8, 3, 3, 8, 4, 4, 2,
												9, 3, 6, 2, 8, 2, 4, 1,
												8, 2, 5, 1, 6, 1, 6, 1,
												7, 1, 7, 1, 8, 1, 9, 1};

	private static final int[] bArray = { 40, 40, 40, 38, 41, 51, 23, 34,
							39, 39, 40, 43, 43, 53, 18, 43};

	private static final int[] bArray2 = { 6, 5, 6, 4, 3, 12, -11, -5,
							22, 21, 21, 20, 21, 17, -4, 1};

	private static final int[] sX = { 0, 0, 0, 0, 0 };

	private static final int[] sX2 = { 4, 2, 0, 3, 1 };

	private static final int[] sTable = { 3000, 80, 1000, 1250, 80 };

	private static final int[] bTeam = { 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1 };

	private static final int[] bSize5 = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 1, 1 };

	private static final int[] sTable2 = { 2225, 80, 80, 750, 125, 750, 125, 750, 125, 80, 80 };

	private static final int[] bTeam2 = { 0, 0, 1, 1, 1, 1, 0, 0, 0 };

	private static final int[] bSize5_1 = { 4, 2, 0, 3, 0, 3, 0, 3, 1 };

	private static final int[] sTable2_1 = { 2000, 80, 750, 125, 750, 125, 750, 125, 80 };

	private static final int[] bTeam3 = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1 };

	private static final int[] bSize5_2 = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 1 };

	private static final int[] sTable2_2 = { 2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 80 };

	private static final int[] bTeam4 = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};

	private static final int[] bSize5_3 = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 2, 3, 0, 3, 0, 3, 1, 1, 1};

	private static final int[] sTable2_3 = { 2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 80, 125, 500, 125, 500, 125, 80, 80, 80};

	private static final int[] bMap = { 43, 60, 54, 51, 58, 56 };

	private static final int[] bMap2 = { 120, 100, 76, 55, 38, 24 };


	/** Parent MIDlet, used for application properties. */
	private static MIDletBase midlet = null;

	/** Font for titles and numbers. */
	private static AppConfig fontLarge = null;

	/** Font for general text. */
	private static AppConfig fontSmall = null;

	/** Font for the goal level number of the bubble game. */
	private static AppConfig fontAlt = null;

	/** Menu screen currently shown, if any. */
	private static ArrowScreen screen = null;

	/**
	 * Shared by the class. start() creates and starts the thread only while this is null, so a
	 * second call to start() does nothing.
	 */
	private static Thread gameThread = null;

	/**
	 * Loop condition of run(). init sets it once setup succeeds; if init throws before that, the
	 * catch leaves it false and run() exits at once.
	 */
	private boolean running = false;

	/**
	 * Created on demand by nextRandom and dropped by releaseRandom. disposeScreen and the
	 * game-over paths drop it, so the next draw builds a new generator.
	 */
	private static Random random = null;

	/** Frames counted during the last second. */
	private int fpsDisplay = 0;

	/**
	 * frameCounter counts frames since fpsTimestamp. Once more than 1000 ms have passed, run
	 * copies the count to fpsDisplay and starts again, so the overlay shows the frames of the last
	 * full second.
	 */
	private int frameCounter = 0;
	private long fpsTimestamp = 0L;

	/**
	 * getWidth and getHeight return these values instead of the canvas size, and init replaces
	 * them with the FORCE_SCREEN_WIDTH and FORCE_SCREEN_HEIGHT properties when those are set. Much
	 * drawing also uses fixed pixel anchors, such as 64 and 24 in drawBall, or 68 and 108 in
	 * drawBubbleGame.
	 */
	private static int screenWidth = 128;

	private static int screenHeight = 160;

	/** Key codes read from /keys.bin. */
	public static int[] keyCodes = null;

	/** Pending directional and fire key presses. */
	private boolean keyLeft, keyRight, keyUp, keyDown, keyAction;

	/** Logo shown on the startup screens. */
	private Image splashImage = null;

	/** Game title logo. */
	private Image logoImage = null;

	/** Tiled menu background. */
	private Image backgroundImage = null;

	/** Whether the title logo is drawn over the menu. */
	private boolean showTitle;

	private SpriteSet tutorialArrows = null;

	/** Localized texts. */
	private String[] strings = null;

	/**
	 * State numbers read by updateState, paint and keyPressed: 0 to 2 timed logos, 3 loading, 5
	 * sound question, 6 builds the main menu, 7 main menu, 8 loads game assets, 9 and 16 start a
	 * game, 10 to 12 the three games, 17 team screen, 18 result, 19 and 20 the team end texts, 21
	 * pause, 22 exit, 23 and 24 slideshow, -1 the debug levels screen. previousScreenState is what
	 * resumeFromPause returns to.
	 */
	private int screenState, previousScreenState;

	/** Step inside the current screen or game; negative values are tutorials. */
	private int gameSubState;

	/** Selected game: 0 coin, 1 pipe, 2 bubble, 3 team play. */
	public int gameMode;

	/** Whether the quit confirmation is shown. */
	private boolean quitPromptShown;

	/** Flags of tutorials already seen. */
	private int saveFlags;

	/** Index of the tutorial text shown. */
	private int messageIndex;

	/** Offset added to the first tutorial text index. */
	private int messageStep;

	/** Text offset of the tutorial page shown. */
	private int pageOffset;

	/** Text offsets of the tutorial pages already shown. */
	private int[] pageStarts;

	/**
	 * Number of used entries of pageStarts. keyDown pushes on it and keyUp pops from it, so it
	 * works as a stack pointer over the page offsets.
	 */
	private int pageCount;

	/**
	 * Set once the current tutorial has been prepared. The update methods call updateTutorial only
	 * while it is true, and clearTutorial resets it when the text ends.
	 */
	private boolean tutorialStarted;

	private boolean showArrowUp;

	private boolean showArrowDown;

	/**
	 * Both images load on first use in updateTutorial and are dropped by clearTutorial.
	 * drawTutorial draws nothing while tutorialBg is null.
	 */
	private Image tutorialBg;

	private Image tutorialHead;

	/** Order of the games in team play. */
	private int[] teamOrder;

	/**
	 * Position in teamOrder of the team game in progress. updateTeamSelect raises it after each
	 * result, and team play ends once it reaches 2.
	 */
	private int teamIndex;

	/**
	 * Difficulty the team run aims for: the higher of the two levels, or one above them when both
	 * are equal (see shuffleTeams). startRound lowers a game already at this value by one, and a
	 * won game is set back to it.
	 */
	private int maxTeamLevel;

	/**
	 * Lowest difficulty when team play started. Quitting or failing resets both levels to it, and
	 * saveState writes it for both games.
	 */
	private int minTeamLevel;

	/** Whether a team play game is running. */
	private boolean teamRoundActive;

	/**
	 * Reused twice per run. After each team game, state 18 sets it to whether that game reached
	 * its goal. After the second game, updateTeamSelect sets it to whether both levels equal
	 * maxTeamLevel, which chooses the won screen 20 or the lost screen 19.
	 */
	private boolean allEqual;

	/**
	 * nextTeamPending asks updateTeamSelect to load the next game. handleMenuOption sets it
	 * together with teamScreenShown, so the first frame of team play goes straight to loading the
	 * first game.
	 */
	private boolean nextTeamPending;

	private boolean teamScreenShown;

	/**
	 * Set when a team game missed its goal. The next step then goes to the lost screen (19)
	 * instead of loading the next game.
	 */
	private boolean teamFailed;

	private boolean soundOn;

	/** 0 for MIDI, else AMR. */
	private int musicType;

	/**
	 * Folder of the text file read by loadStrings, and suffix for localized lookups in getSetting.
	 * init fixes it to en.
	 */
	private String languageCode;

	/**
	 * Total of team play scores. updateTeamWon adds scoreAccum to it only when the run ends with
	 * both games at the target level, and then saves.
	 */
	private int totalScore;

	/** Scores collected in team play. */
	private int scoreAccum;

	/** Best score per game. */
	private int[] bestScores = null;

	/** Whether the last game set a new best score. */
	private boolean newBestScore = false;

	/**
	 * Per-game timestamps, reallocated by each game: 2 entries for the throw game, 3 for the tile
	 * game and 6 for the bubble game. showNotify and resumeFromPause shift exactly these counts
	 * forward. screenTimer marks when the current screen began and serves short delays; pauseStart
	 * is set on entering state 21.
	 */
	private long screenTimer;
	private long[] timers;
	private long pauseStart;

	/**
	 * When the canvas was hidden. showNotify adds the hidden time plus 2000 ms to the game timers,
	 * so time limits don't run while the app is away.
	 */
	private long hideTime;

	/**
	 * While true, updateState does nothing and paint covers the screen with a paused message. Only
	 * keyCodes entries 12, 5 or 18 clear it, and that key press does nothing else.
	 */
	private boolean hidden = false;

	/**
	 * Lets the exit state save and stop the music once instead of on every frame of its 2-second
	 * wait.
	 */
	private boolean exiting;

	/**
	 * Loading bar: loadSlotWidth is the pixel width of one step, loadProgress the steps done,
	 * loadOffset a partial slot that grows on each repaint, and loadStep its growth per repaint.
	 */
	private int loadSlotWidth;
	private int loadProgress;
	private int loadOffset;
	private int loadStep;

	/** Whether loading screens repaint while assets load. */
	public boolean drawingBusy;

	/**
	 * At most one player exists: playMusic closes the previous one before creating another, and
	 * stopMusic releases it.
	 */
	private Player musicPlayer = null;

	/** Menu history to restore when the menu opens, or -1. */
	private int pendingHistory;

	/** Difficulty per game. */
	public int[] levels = null;

	/**
	 * Backup of levels that restoreLevels copies back. changeLevel also caps levels at it, so it
	 * holds the highest difficulty selectable from the menu.
	 */
	private int[] unlockedLevels = null;

	/**
	 * In the throw game on difficulty 5 it counts misses up to 3. In the bubble game it counts
	 * remaining lives down from 3.
	 */
	private int lives;

	private int score;

	/**
	 * Result of the last effective contact: 0 none, 1 inside the target, 3 on its rim.
	 * checkCollision compares with it so each kind is reported once, and scoring depends on it.
	 */
	private int lastHitType;

	/**
	 * Throw game: fixed-point positions where index 0 is the thrown ball, 1 the target and 3 to 10
	 * the aiming path dots. The tile game reuses posX[0] and posY[0] as the cursor cell, and
	 * entries 1 and 2 as the special cells that were built on.
	 */
	private int[] posX;
	private int[] posY;
	// X velocity in the coin game, paddle column in the bubble game.
	private int velX;
	/**
	 * Vertical velocity of the ball. moveBall subtracts gravity from it after each move; a value
	 * of 0 or less means the ball can land.
	 */
	private int velY;
	/**
	 * Camera offsets added before projection. With viewOffsetY at -53248, a floor point projects
	 * to y 163 at depth 0 and to y 94 at depth 30720, before half the sprite height is subtracted.
	 */
	private int viewOffsetX;
	private int viewOffsetY;
	/**
	 * speed is the horizontal launch speed and angle the direction in sine-table units of 256 per
	 * turn. moveBall turns them into velX and velZ each step and pulls speed 8 closer to 0.
	 */
	private int speed;
	private int angle;

	/** Board state of the pipe and bubble games. */
	private int[] board;

	/**
	 * Used only in the endless tile mode (difficulty 5): entry 0 is the time limit of the current
	 * board and entry 1 the score of completed boards.
	 */
	private int[] bonusTimes;

	/**
	 * Meaning depends on the game. In the throw game it latches a fire press or release; in the
	 * tile game it marks that time is up and the flow runs; in the bubble game it marks that
	 * matched cells are blinking.
	 */
	private boolean triggered;

	/**
	 * Saved animation state of sprites[0] in the tile game. That sprite also draws the queue and
	 * cells, so advanceFlow and updateCellSprite restore this state before animating the cell
	 * holding the flow.
	 */
	private int[] savedAnimation;
	private int[] savedFrame;
	private long[] savedFrameTime;
	private boolean[] savedLooping;

	/**
	 * Depth of each ball. Larger z is farther away and is projected smaller, and sortDrawOrder
	 * compares these values to decide painting order.
	 */
	private int[] posZ;
	private int[] sizeX;
	private int[] sizeY;
	private int[] sizeZ;
	private int velZ;
	/**
	 * gravity is subtracted from velY per step, and groundY is the floor height where moveBall
	 * stops a falling ball.
	 */
	private int gravity;
	private int groundY;
	/**
	 * aimValue swings as the angle in sub-state 3 and then as the power in sub-state 6. aimStep is
	 * the amount added each frame, and it flips sign at the ends of the range.
	 */
	private int aimValue;
	private int aimStep;
	/**
	 * Added to z before projection; the throw game keeps it at 0.
	 */
	private int depthOffset;

	/** Drawing order of the coin game objects. */
	private int[] drawOrder;
	/**
	 * Entries used in drawOrder. queueDraw stops adding at 24.
	 */
	private int drawCount;

	/**
	 * targetX and targetY cache the target's screen point the first time it is projected after
	 * sub-state 1 resets them to -1. The enemy drawing modes paint there. ballScreenY is the
	 * ball's last screen y, compared with targetY by hideSunkCoin.
	 */
	private int targetX;
	private int targetY;
	private int targetOffsetX;
	private int targetOffsetY;
	private int ballScreenY;

	/** Target kind of the coin game. */
	private int variant;

	/**
	 * Bubble game: toggled every 250 ms while a missed bubble flashes. drawBubbleGame then shows
	 * the missed bubble and the last life with their alternate frames.
	 */
	private boolean blink;

	/**
	 * Hides the ball once it sank into the target. In throw sub-state 0, false also means the game
	 * arrays are not built yet.
	 */
	private boolean ballVisible;

	/**
	 * Frames of the team screen blink. updateTeamSelect stops blinking after 10.
	 */
	private int animStep;

	/**
	 * Blink flag with three uses: the target flashing before the 5-second shot limit, the tile
	 * timer flashing in its last 5 seconds, and matched bubbles alternating with their highlighted
	 * frames.
	 */
	private boolean visible;

	private int demoStep;

	/**
	 * Board slot indexes of bubbles held on the paddle, at most 3. bubbleCount says how many, and
	 * the last caught is thrown first.
	 */
	private int[] bubbleSlot;
	private int bubbleCount;

	/**
	 * goalTable holds the matches needed per goal level, where -1 on the last level means no
	 * limit. goalIndex is the level and goalCount the matches made on it. goalTotal adds up
	 * goalCount when a level is passed and is reset when the next level starts. goalReady marks
	 * that the level start has already cleared the board.
	 */
	private int[] goalTable;
	private int goalIndex;
	private int goalCount;
	private int goalTotal;
	private boolean goalReady;

	/**
	 * Assets of the active game, indexed differently by each load method. unloadAssets frees them
	 * when the result screen is reached.
	 */
	private Image[] images;
	private SpriteSet[] sprites;

	/**
	 * Cheat entry state. keyTime is when keyCodes entry 11 was pressed, cheatBuffer holds the
	 * digits typed in the next 2 seconds, and the two flags switch the FPS and memory overlays on
	 * and off.
	 */
	private long keyTime = 0L;
	private String cheatBuffer = null;
	private boolean cheatActive = false;
	private boolean showFps = false;
	private boolean showMemory = false;

	/** Text of the debug level screen. */
	public static String levelDebugText = null;

	public static String debugText = null;

	/**
	 * Screen end points of one floor grid line, written by setDebugPoints and drawn by
	 * drawCoinGame.
	 */
	private int debugX1;
	private int debugY1;
	private int debugX2;
	private int debugY2;

	private boolean debug = false;

	/**
	 * Last key and frames since it. For menu states 7 and 21, run repaints only for two frames
	 * after any key, or when the last key was entry 2, 8, 14 or 15.
	 */
	public int lastKey = 0;
	int idleFrames = 0;

	public GameCanvas(MIDletBase midlet, Display d) {
		GameCanvas.midlet = midlet;
		// The canvas becomes current here; loading happens later in init and in screen state 3.
		d.setCurrent(this);

		// The Cheat property decides whether keyPressed reacts to cheat digits and whether paint
		// may show the overlays.
		FontRenderer.cheatsEnabled = readCheatFlag();
	}

	/**
	 * Switches to another screen and remembers the previous one.
	 *
	 * @param s New screen.
	 * @param b Whether the screen timer, or the pause time for screen 21, is reset.
	 */
	private void setScreenState(int s, boolean b) {
		// The previous state is recorded before switching, so resumeFromPause can return to the
		// game that opened the pause menu.
		this.previousScreenState = this.screenState;
		this.screenState = s;
		if(b) {
			long systemTime = System.currentTimeMillis();
			// Entering the pause state stores pauseStart instead. That leaves screenTimer at the
			// game's value, and resumeFromPause can shift it by the length of the pause.
			if(this.screenState != 21){
				this.screenTimer = systemTime;
				return;
			}
			this.pauseStart = systemTime;
		}
	}

	public final boolean isSoundOn() {
		return this.soundOn;
	}

	/** Copies the difficulties into the backup. */
	private void saveUnlockedLevels() {
		// Only the two game difficulties are copied. Before levels exists, the backup is zeroed
		// instead.
		if(this.unlockedLevels != null && this.levels != null) {
			for(int i = 0; i < 2; i++) {
				this.unlockedLevels[i] = this.levels[i];
			}
			return;
		}
		if(this.unlockedLevels != null) {
			for(int i = 0; i < 2; i++) {
				this.unlockedLevels[i] = 0;
			}
		}
	}

	/** Restores the difficulties from the backup. */
	public final void restoreLevels() {
		if(this.levels != null && this.unlockedLevels != null) {
			for(int i = 0; i < 2; i++) {
				this.levels[i] = this.unlockedLevels[i];
			}
		}
	}

	/**
	 * Same 0 and 1 swap that getLevelAt and getUnlockedLevelAt apply to their index; any other
	 * value maps to -1.
	 */
	public static int opposite(int a) {
		int b = -1;
		if(a == 0) {
			b = 1;
		}
		else if(a == 1) {
			b = 0;
		}
		return b;
	}

	public final int getLevelAt(int a) {
		int b = -1;
		if(a == 1) {
			b = this.levels[0];
		}
		else if(a == 0) {
			b = this.levels[1];
		}
		return b;
	}

	public final int getUnlockedLevelAt(int a) {
		int b = -1;
		// Before loadSave creates the backup, this returns 0 for any index rather than -1.
		if(this.unlockedLevels == null){
			return 0;
		}
		if(a == 1) {
			b = this.unlockedLevels[0];
		}
		else if(a == 0) {
			b = this.unlockedLevels[1];
		}
		return b;
	}

	/** Changes the difficulty of the selected game on the main menu, within 0..5 and the unlocked level. */
	public final void changeLevel(int a) {
		// Acts only on the main menu and only for games 0 to 2. The value is clamped to 0..5 and
		// then to the unlocked level. Example: levels[0] 2, unlocked 3 and a = +2 gives 4, which
		// is capped to 3.
		if(screenState == 7 && gameMode >= 0 && gameMode <= 2){
			levels[gameMode] += a;
			if(levels[gameMode] < 0){levels[gameMode] = 0;}
			if(levels[gameMode] > 5){levels[gameMode] = 5;}
			if(levels[gameMode] > unlockedLevels[gameMode]){levels[gameMode] = unlockedLevels[gameMode];}
		}
	}

	/**
	 * Starts at 3 and drops to 2 at the first level below 3; the loop then stops, so the result is
	 * 2 or 3.
	 */
	public final int countFull() {
		int b = 3;
		for(int i = 0; i < 2; i++) {
			if(levels[i] < 3) {
				b--;
				break;
			}
		}
		return b;
	}

	public final int getTotalScore() {
		return this.totalScore;
	}

	/**
	 * Games and best-score slots are crossed: game 0 uses bestScores[1] and game 1 uses
	 * bestScores[0]. setBestScore, getLevelAt and getUnlockedLevelAt use the same swap, while
	 * getBestScoreAt reads the slot index directly.
	 */
	private int getBestScore(int i) {
		int stars = 0;
		if(i == 0) {
			stars = bestScores[1];
		}
		else if(i == 1) {
			stars = bestScores[0];
		}
		else if(i == 2) {
			stars = bestScores[2];
		}
		return stars;
	}

	private void setBestScore(int i, int a) {
		if(i == 0) {
			bestScores[1] = a;
		}
		else if(i == 1) {
			bestScores[0] = a;
		}
		else if(i == 2) {
			bestScores[2] = a;
		}
		// Also raises newBestScore, which makes drawGameResult add an extra line; startRound
		// clears it for the next game.
		newBestScore = true;
	}

	private int scoreFor(int i) {
		int _score = 0;
		if(i == 0) {
			if(score >= scoreA[levels[0]]) {
				_score = score;
			}
			else {
				_score = score;
			}
		}
		else if(i == 1) {
			if(gameSubState == 37) {
				_score = score;
			}
			else {
				_score = score;
			}
		}
		else if(i == 2) {
			_score = score;
		}
		return _score;
	}

	/**
	 * Throw game: the score reaches the target for the difficulty, which is 0 on difficulty 5, so
	 * that difficulty always counts as reached. Tile game: the round ended in the win state 37.
	 * Bubble game: always true.
	 */
	private boolean reachedGoal(int i) {
		boolean b = false;
		if(i == 0) {
			if(score >= scoreA[levels[0]]) {
				b = true;
			}
		}
		else if(i == 1) {
			if(gameSubState == 37) {
				b = true;
			}
		}
		else if(i == 2) {
			b = true;
		}
		return b;
	}

	/**
	 * The Canvas size methods are overridden with the stored values, so layout follows the
	 * FORCE_SCREEN_* properties rather than the real display size.
	 */
	public final int getWidth() {
		return screenWidth;
	}

	public final int getHeight() {
		return screenHeight;
	}

	/**
	 * Reads a resource of one length byte followed by signed bytes.
	 *
	 * @param f Resource path.
	 * @return The values read.
	 * @throws Exception On read errors.
	 */
	private int[] readSignedBytes(String f) throws Exception {
		// The first byte is the count. Each following byte 128 to 255 is turned into -128 to -1,
		// e.g. 0xFE reads as -2. keyPressed then compares key codes against these values.
		InputStream in = getClass().getResourceAsStream(f);
		int[] b = null;
		try {
			int len = in.read();
			b = new int[len];
			for(int i = 0; i < len; i++) {
				b[i] = in.read();
				if(b[i] > 127) {b[i] = b[i] - 256;}
			}
		}finally {
			if(in != null) {
				in.close();
			}
		}
		return b;
	}

	/**
	 * Loads the texts of the current language, one per line.
	 *
	 * @throws Exception On read errors.
	 */
	private void loadStrings() throws Exception {
		InputStream in = getClass().getResourceAsStream(new
				StringBuffer().append("/").append(languageCode).append("/text").toString());
		DataInputStream data = new DataInputStream(in);

		int i = 0, index = 0;
		// A single line may hold at most 2000 chars.
		char[] _char = new char[400*5];
		char c;
		boolean canContinue = true;

		// The first char of the file is read and dropped before the texts start.
		data.readChar();
		while(canContinue) {
			try{
				// Only '\r' ends a text and '\n' is skipped, so CR LF line ends split correctly. A
				// last line with no '\r' after it is never stored.
				if(((c = data.readChar()) != '\r') && (c != '\n')) {
					_char[index++] = c;
				}
				else if (c == '\r') {
					strings[i++] = new String(_char, 0, index);
					index = 0;
				}
			}
			catch(EOFException eof) {
				canContinue = false;
			}
		}

		// A menu title from the settings replaces text 9.
		String auxiliar = getSetting("GMG-Menu", true);
		if(auxiliar != null && auxiliar.length() != 0) {
			strings[9] = auxiliar;
		}

		// Closing the DataInputStream also closes the resource stream under it.
		data.close();
	}

	/**
	 * Loads an image.
	 *
	 * @param url Resource path.
	 * @return The image, or null if it can't be loaded.
	 */
	public static Image loadImage(String url) {
		Image i = null;
		try {
			// Any failure, a missing resource included, gives null instead of an exception.
			i = Image.createImage(url);
		}
		catch(Exception e) {
			i = null;
		}
		return i;
	}

	/**
	 * Reads a sprite sheet description and its animations.
	 * @param url Image path.
	 * @param in Description stream.
	 * @return The sprite, or null on failure.
	 * @throws Exception On read errors.
	 */
	private SpriteSet readSprite(String url, InputStream in) throws Exception {
		SpriteSet s = new SpriteSet();
		// Description layout read here: two bytes passed to load, a count of animations, then per
		// animation four single bytes and one 16-bit big-endian value. The & binds tighter than |,
		// so the low byte is masked before joining.
		if(s.load(url, in.read(), in.read())) {
			int lenF = in.read();
			for(int i = 0; i < lenF; i++) {
				if(!s.addAnimation(in.read(), in.read(), in.read(), in.read(), in.read() << 8 | in.read() & 0xFFFF))
				{
					return null;
				}

				// While a loading screen is up, every animation read repaints, so the loading bar
				// keeps moving during long sprite loads.
				if(this.drawingBusy) {
					this.repaint();
					this.serviceRepaints();
				}
			}
			return s;
		}
		return null;
	}

	/**
	 * Loads a sprite.
	 * @param url Image path.
	 * @param path Description path.
	 * @param loadPixels Passed to the sprite after loading.
	 * @return The sprite, or null on failure.
	 * @throws Exception On read errors.
	 */
	public final SpriteSet loadSprite(String url, String path, boolean loadPixels) throws Exception {
		InputStream in = getClass().getResourceAsStream(path);
		SpriteSet s = readSprite(url, in);
		in.close();
		if(s == null) return null;
		s.prepare(loadPixels);
		return s;
	}

	/** Loads a font, or returns null on failure. */
	private static AppConfig loadFont(String pngPath, String binPath, String propPath, String key, boolean loadPixels)
	throws Exception {
		AppConfig f = new AppConfig();
		if(!f.load(pngPath, binPath, propPath, key, loadPixels)) {
			return null;
		}
		return f;
	}

	/**
	 * Any exception is swallowed and true is still returned. A failure early in this method, such
	 * as a missing /keys.bin, leaves the later fields at their defaults and running false.
	 */
	public final boolean init() {
		try {
			this.setFullScreenMode(true);

			keyCodes = readSignedBytes("/keys.bin");

			this.splashImage = loadImage("/paramount.png");

			// These properties override the default size of 128 by 160. A value that is not an
			// integer throws NumberFormatException, and the catch below then skips the rest of
			// init.
			String wString = midlet.getAppProperty("FORCE_SCREEN_WIDTH");
			String hString = midlet.getAppProperty("FORCE_SCREEN_HEIGHT");

			if(wString != null)screenWidth = Integer.parseInt(wString);
			if(hString != null)screenHeight = Integer.parseInt(hString);

			// Sound starts off; the sound question in state 5 sets it from the player's answer.
			this.languageCode = "en";
			this.saveFlags = 0;

			// Audio settings.
			this.soundOn = false;
			this.musicType = 0;
			this.drawingBusy = false;
			this.exiting = false;
			this.pendingHistory = -1;

			// First screen.
			this.setScreenState(0, true);
			this.quitPromptShown = false;

			// Two difficulties: entry 0 for the throw game and entry 1 for the tile game. loadSave
			// may overwrite them later from the saved record.
			this.levels = new int[2];
			for(int i = 0; i < levels.length; i++) {
				levels[i] = 0;
			}
			this.teamRoundActive = false;

			this.running = true;
		}
		catch(Exception e) {}
		return true;
	}

	/** Loads the coin game assets. */
	private boolean loadCoinAssets() throws Exception {
		// 13 steps: the 4 images and the first 9 sprites each move the bar, and resetLoadingBar
		// finishes it.
		this.setLoadingBar(13, 3);
		this.drawingBusy = true;
		this.images = new Image[4];

		// Images.
		this.images[0] = loadImage("/gnclock.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[1] = loadImage("/gccow.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[2] = loadImage("/gccoweyes.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[3] = loadImage("/gcbg.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		// Sprites.
		if(levels[0] != 5) {
			this.sprites = new SpriteSet[9];
		}
		else {
			this.sprites = new SpriteSet[10];
		}

		// Sprite roles as used by the code: 0 the thrown ball, 4 its shadow, 3 the path dots, 5
		// the aim marker, 1 and 2 the two parts of target 0, 6 the hit effect, and 7 and 8 targets
		// 2 and 3.
		this.sprites[0] = new SpriteSet();
		this.sprites[0] = this.loadSprite("/gccoin.png", "/gccoin.bin", true);
		this.loadProgress++;

		this.sprites[1] = new SpriteSet();
		this.sprites[1] = this.loadSprite("/gcbucketlow.png", "/gcbucket.bin", false);
		this.loadProgress++;

		this.sprites[2] = new SpriteSet();
		this.sprites[2] = this.loadSprite("/gcbuckethigh.png", "/gcbucket.bin", false);
		this.loadProgress++;

		this.sprites[3] = new SpriteSet();
		this.sprites[3] = this.loadSprite("/gccoinpath.png", "/gccoinpath.bin", false);
		this.loadProgress++;

		this.sprites[4] = new SpriteSet();
		this.sprites[4] = this.loadSprite("/gccoinpathshadow.png", "/gccoinpathshadow.bin", false);
		this.loadProgress++;

		this.sprites[5] = new SpriteSet();
		this.sprites[5] = this.loadSprite("/gcangle.png", "/gcangle.bin", false);
		this.loadProgress++;

		this.sprites[6] = new SpriteSet();
		this.sprites[6] = this.loadSprite("/gcsplash.png", "/gcsplash.bin", false);
		this.loadProgress++;

		this.sprites[7] = new SpriteSet();
		this.sprites[7] = this.loadSprite("/gcfrog.png", "/gcfrog.bin", false);
		this.loadProgress++;

		this.sprites[8] = new SpriteSet();
		this.sprites[8] = this.loadSprite("/gcsnail.png", "/gcsnail.bin", false);
		this.loadProgress++;

		if(levels[0] == 5) {
			this.sprites[9] = new SpriteSet();
			this.sprites[9] = this.loadSprite("/gplife.png", "/gplife.bin", false);
		}

		this.resetLoadingBar();
		this.repaint();
		this.serviceRepaints();
		this.drawingBusy = false;
		return true;
	}

	/** Loads the pipe game assets. */
	private boolean loadTileAssets() throws Exception {
		// Six of the eight steps are advanced here, by the first two sprites and four of the
		// images.
		this.setLoadingBar(8, 3);
		this.drawingBusy = true;
		this.sprites = new SpriteSet[3];

		// Sprites.
		this.sprites[0] = new SpriteSet();
		this.sprites[0] = this.loadSprite("/gttiles.png", "/gttiles.bin", true);
		this.loadProgress++;

		this.sprites[1] = new SpriteSet();
		this.sprites[1] = this.loadSprite("/gtcursor.png", "/gtcursor.bin", false);
		this.loadProgress++;

		this.sprites[2] = new SpriteSet();
		this.sprites[2] = this.loadSprite("/gttilesgui.png", "/gttilesgui.bin", false);

		// Images.
		this.images = new Image[5];
		// images[0] is a blank canvas of 6 by 5 tiles that the board is painted into, sized from
		// the tile sprite, so sprites[0] must load before it.
		this.images[0] = Image.createImage(this.sprites[0].getWidth()*6, this.sprites[0].getHeight()*5);
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[1] = loadImage("/gtbg.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[2] = loadImage("/gnclock.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[3] = loadImage("/gtscroll.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[4] = loadImage("/gtnext.png");

		this.resetLoadingBar();
		this.repaint();
		this.serviceRepaints();
		this.drawingBusy = false;
		return true;
	}

	/** Loads the bubble game assets. */
	private boolean loadPaddleAssets() throws Exception {
		// Images 0 to 3 are the top, left, right and bottom frame pieces placed by drawBubbleGame,
		// image 4 is the paddle and image 5 the star marker.
		this.setLoadingBar(8, 3);
		this.drawingBusy = true;
		this.sprites = new SpriteSet[2];

		// Sprites.
		this.sprites[0] = new SpriteSet();
		this.sprites[0] = this.loadSprite("/gptiles.png", "/gptiles.bin", false);
		this.loadProgress++;

		this.sprites[1] = new SpriteSet();
		this.sprites[1] = this.loadSprite("/gplife.png", "/gplife.bin", false);
		this.loadProgress++;

		// Images.
		this.images = new Image[6];
		for(int i = 0; i < 4; i++) {
			this.images[0+i] = loadImage("/gp" + Integer.toString(i) + ".png");
			this.repaint();
			this.serviceRepaints();
			this.loadProgress++;
		}
		this.images[4] = loadImage("/gppaddle.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		this.images[5] = loadImage("/gpstar.png");
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;

		// fontAlt, used for the goal level number, is simply the small font here.
		fontAlt = fontSmall;

		this.resetLoadingBar();
		this.repaint();
		this.serviceRepaints();
		this.drawingBusy = false;
		return true;
	}

	/**
	 * Loads the assets of the selected game.
	 * @return False if loading failed.
	 */
	private boolean loadLevelAssets() throws Exception {
		int level = 0;
		try {
			// The menu screen is destroyed first so its memory is free before the game assets
			// load.
			disposeScreen();

			this.drawingBusy = false;

			// One more repaint happens while the background still exists, so the loading screen of
			// state 8 shows it before it is dropped.
			if(this.backgroundImage != null) {
				this.repaint();
				this.serviceRepaints();
				backgroundImage = null;
			}

			// In team play the game to load is the current entry of teamOrder, not gameMode.
			if(gameMode != 3){
				 level = gameMode;
			}
			else{
				level = teamOrder[teamIndex];
			}

			if(level == 0) {
				return this.loadCoinAssets();
			}
			if(level == 1) {
				return this.loadTileAssets();
			}
			if(level != 2) {
				return true;
			}
			return this.loadPaddleAssets();
		}
		catch(Exception e) {
			return false;
		}
	}

	/** Frees the assets of the current game. */
	private void unloadAssets() {
		int level = 0;
		if(this.gameMode != 3) {
			level = this.gameMode;
		}
		else {
			level = teamOrder[teamIndex];
		}

		// Both branches free the same things in a different order: sprites are released and the
		// array dropped, while the images array is kept with its entries set to null.
		if((level == 1) || (level == 2)) {

			if(this.sprites != null) {
				for(int i = 0; i < this.sprites.length; i++) {
					this.sprites[i].release();
				}
				this.sprites = null;
			}

			if(this.images != null) {
				for(int i = 0; i < this.images.length; i++) {
					this.images[i] = null;
				}
			}

		}
		else {
			if(this.images != null) {
				for(int i = 0; i < this.images.length; i++) {
					this.images[i] = null;
				}
			}

			if(this.sprites != null) {
				for(int i = 0; i < this.sprites.length; i++) {
					this.sprites[i].release();
				}
				this.sprites = null;
			}

		}

		if(this.backgroundImage != null) {
			this.backgroundImage = null;
		}

		if(this.bonusTimes != null) {
			this.bonusTimes = null;
		}
		// Asked for after dropping all references, since the menu or the next game loads right
		// after.
		System.gc();
	}

	/**
	 * Table sine, 256 = 1.
	 * @param r Angle, 256 = full turn.
	 * @param b Whether the cosine is wanted.
	 * @return The sine or cosine.
	 */
	private static int sineOf(int r, boolean b) {
		// The cosine is the sine taken a quarter turn (64 units) later.
		if(b) r+=64;
		// Folding into the first quarter: r = 32 returns sin[32] = 181, about 0.707 in units of
		// 256, and r = 200 lies in the last quarter and returns -sin[56] = -251.
		r = (r & 0xFF);
		if(r < 64) return (sin[r]);
		if(r == 64) return 256;
		if(r <= 128) return (sin[128-r]);
		if(r < 192) return -(sin[r - 128]);
		if(r == 192) return -256;
		return -(sin[256-r]);
	}

	private static void ensureRandom(){
		if(random == null){
			random = new Random();
		}
	}

	private static void releaseRandom(){
		if(random != null){
			random = null;
		}
	}

	private static int nextRandom(){
		GameCanvas.ensureRandom();
		return random.nextInt();
	}

	/** Stores the animation state of a sprite. */
	private void storeSprite(int i, SpriteSet sprite){
		// Indexes beyond the saved arrays are ignored; the tile game allocates one entry.
		if(i < savedAnimation.length){
			savedAnimation[i] = sprite.getAnimation();
			savedFrame[i] = sprite.getFrame();
			savedFrameTime[i] = sprite.getFrameTime();
			savedLooping[i] = sprite.isLooping();
		}
	}

	/**
	 * Loads the saved progress.
	 * @return Always true.
	 */
	private boolean loadSave(){
		try{
			// Opened without create, so on a first run the store doesn't exist, the exception is
			// caught, and the defaults stay.
			RecordStore r = RecordStore.openRecordStore("gurusave", false);
			if(r.getNumRecords() > 0){
				byte[] b = r.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

				// Record layout shared with saveGame and saveState: flags, total score, two levels
				// and three best scores, all 4-byte ints in that order.
				this.saveFlags = dis.readInt();
				this.totalScore = dis.readInt();
				for(int i = 0; i < 2; i++){
					 levels[i] = dis.readInt();
				}

				for(int i = 0; i < 3; i++){
					 bestScores[i] = dis.readInt();
				}
				dis.close();
			}
			r.closeRecordStore();
		}
		catch (RecordStoreNotFoundException rsnfe){}
		catch(Exception e){}

		if(this.unlockedLevels == null){
			// The backup holds the unlocked difficulty of each game. It is created even without a
			// save, so restoreLevels and changeLevel can always use it.
			this.unlockedLevels = new int[levels.length];
		}
		// Copies the loaded levels into the backup, so the saved difficulties become the highest
		// ones selectable.
		this.saveUnlockedLevels();
		return true;
	}

	/**
	 * Saves the progress.
	 * @return False if saving failed.
	 */
	public final boolean saveGame(){
		// Any failure only makes the method return false; callers carry on either way.
		boolean canContinue = true;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(this.saveFlags);
			dos.writeInt(totalScore);
			for(int i = 0; i < 2; i++){
				dos.writeInt(levels[i]);
			}

			for(int i = 0; i < 3; i++){
				dos.writeInt(bestScores[i]);
			}
			byte[] b = baos.toByteArray();
			// Record 1 is rewritten once it exists. Otherwise addRecord creates it as the first
			// record of the store, which RMS numbers 1, matching the getRecord(1) in loadSave.
			RecordStore r = RecordStore.openRecordStore("gurusave", true);
			if(r.getNumRecords() > 0){
				r.setRecord(1, b, 0, b.length);
			}
			else{
				r.addRecord(b, 0, b.length);
			}
			dos.close();
			baos.close();
			r.closeRecordStore();
		}
		catch(Exception e){
			canContinue = false;
		}
		return canContinue;
	}

	/** Clears the progress, keeping the how-to-play tutorial marked as seen. */
	private boolean resetSave(){
		this.saveFlags = 0;
		this.saveFlags |= 1 << 6;
		for(int i = 0; i < 2; i++){
			 // The backup is zeroed too, so changeLevel caps both games at difficulty 0 again.
			 levels[i] = this.unlockedLevels[i] = 0;
		}
		this.totalScore = 0;
		for(int i = 0; i < 3; i++){
			bestScores[i] = 0;
		}
		return true;
	}

	public final void playerUpdate(Player player, String event, Object eventData){
		// When the audio device becomes available again, the theme restarts only on the main menu.
		// Game states 10 to 15 are left alone.
		if(event == PlayerListener.DEVICE_AVAILABLE){
			if((screenState >= 10) && (screenState <= 15))return;
			if(screenState == 7){playMusic("/theme.mid", -1, -1);}
		}
	}

	private boolean isMusicPlaying(){
		try{
			if(musicPlayer == null){ return false; }
			// Any exception from getState counts as not playing.
			if(musicPlayer.getState() != Player.STARTED) return false;
			return true;
		}
		catch(Exception e){ return false; }
	}

	/**
	 * Plays a music resource if sound is on.
	 * @param resName Resource path.
	 * @param rep Loop count.
	 * @param mt Music type, or -1 for the current one.
	 */
	private void playMusic(String resName, int rep, int mt){
		int aux = musicType;

		// The previous player is always closed first, so at most one player exists at a time.
		if(musicPlayer != null) {
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		}

		if(mt != -1){
			aux = mt;
		}
		// musicPlayer is already null at this point, so only soundOn decides whether a new player
		// starts.
		if(!soundOn || musicPlayer != null) return;
		try{
			InputStream is = getClass().getResourceAsStream(resName);
			String type;

			// Type 0 plays the stream as MIDI and any other value as AMR. mt, when not -1,
			// overrides the stored musicType for this call only.
			if(aux == 0){type = "audio/midi";}
			else{type = "audio/amr";}

			musicPlayer = Manager.createPlayer(is, type);
			// A loop count of -1 repeats without end under MMAPI, which the menu theme uses; the
			// result tunes pass 1.
			musicPlayer.setLoopCount(rep);
			musicPlayer.prefetch();
			musicPlayer.addPlayerListener(this);
			musicPlayer.start();
		} catch (Exception e){
			musicPlayer = null;
			System.gc();
		}
	}

	private void stopMusic(){
		if(musicPlayer != null){
			try{
				// deallocate runs before close, so the device is released before the player is
				// discarded; errors just drop the reference.
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				System.gc();
			} catch (Exception e){
				musicPlayer = null;
				System.gc();
			}
		}
	}

	private void resetMusic(){
		if(musicType == 0){
			String resName = "/gcgt.mid";
			stopMusic();
			if(soundOn){
				if(resName != "/gcgt.mid"){
					this.stopMusic();
					this.playMusic(resName, -1, -1);
				}
			}
		}
	}

	/** Plays the win or fail tune of the finished game. */
	private void playResultMusic(){
		String resName = "/win.mid";
		stopMusic();
		// When levels[0] is 5 outside team play, the fail tune is chosen whatever game ran.
		// Otherwise the result decides: the throw game below its target, the tile game in its lost
		// state 36, or the bubble game in its game-over state 41.
		if((levels[0] == 5 && gameMode != 3)){
			resName = "/fail.mid";
		}
		if((gameMode == 0 && score < scoreA[levels[0]]) ||
			(gameMode == 1 && gameSubState == 36) ||
			(gameMode == 2 && gameSubState == 41)){
			resName = "/fail.mid";
		}
		if(soundOn){
			stopMusic();
			// Always played once and as MIDI (type 0), even when musicType is set to AMR.
			playMusic(resName, 1, 0);
		}
	}

	/** Loads the main menu background and logo. */
	private boolean loadMenuAssets(){
		if(backgroundImage != null){
			backgroundImage = null;
		}

		if(logoImage != null){
			logoImage = null;
		}

		backgroundImage = loadImage("/febg.png");
		logoImage = loadImage("/gurusmall.png");
		this.showTitle = true;
		return true;

	}

	/** Creates and lays out the menu screen. */
	private boolean openScreen(int x, int y, int w, int h, boolean slideshow, boolean pauseMenu, boolean spare, boolean offerMoreGames, boolean progressOnly, boolean loadResources)
	throws Exception{

		boolean showMoreGames = false;

		// Offer more games?
		if(offerMoreGames){
			// The extra menu entry is offered only when the modes setting is present and not Off,
			// and the location setting says Menu.
			String m = this.getSetting("GMG-Modes", false);
			String l = this.getSetting("GMG-Location", false);
			if((m != null && !m.equals("Off")) && (l != null && l.equals("Menu"))){
				this.quitPromptShown = false;
				showMoreGames = true;
			}
			else{
				showMoreGames = false;
			}
		}

		// Six loading steps for the screen's own resources.
		this.setLoadingBar(6, 3);

		// The ArrowScreen object is kept and reused; init and buildLayers then lay it out again
		// for the new size and options.
		if(screen == null){
			screen = new ArrowScreen();
		}

		screen.init(midlet, this, strings, fontLarge, fontSmall);

		if(!screen.buildLayers(x, y, w, h, slideshow, pauseMenu, spare, showMoreGames, progressOnly)){
			return false;
		}

		if(loadResources){
			this.drawingBusy = true;
			if(!screen.loadResources()) return false;
		}

		if(pauseMenu || (slideshow && spare)){
			screen.reloadTutorialSprites();
		}

		if(this.screenState != 21){
			if(this.soundOn){
				this.screenTimer = System.currentTimeMillis() - 1000L;
			}
		}
		else if(this.soundOn){
			// Entering the pause menu stops the music.
			this.stopMusic();
		}

		this.resetLoadingBar();
		this.repaint();
		this.serviceRepaints();

		// A history entry is set when a game starts or team play ends. It rewinds the menu to that
		// entry once and is then cleared; the pause menu leaves it pending for the next menu.
		if((!pauseMenu) && (pendingHistory != -1)){
			screen.rewindHistory(pendingHistory);
			pendingHistory = -1;
		}

		// A negative sub-state, meaning a tutorial, is cleared when a screen other than the pause
		// menu opens. It is kept while pausing, so the game can resume its tutorial.
		if(this.screenState != 21){
			if(gameSubState < 0)this.gameSubState = 0;
		}

		return true;
	}

	/** Shuffles the order of the team play games and finds the lowest and highest difficulty. */
	private void shuffleTeams(){
		int index1 = 0, index2 = 0, max = 0;

		for(int i = 0; i < 2; i++){
			teamOrder[i] = i;
		}

		for(int i = 0; i < 4; i++){
			// Each half of 0..65535 picks index 0 or 1. 65534 and 65535 fall in neither band and
			// keep the previous index, which starts at 0. Four swaps of the two entries leave
			// either order possible.
			int r = GameCanvas.nextRandom() & 0x0000FFFF;
			int limit = 0;
			for(int k = 0; k < 2; k++){
				if(r >= limit && r < limit + 32767){
					index1 = k;
					break;
				}
				limit += 32767;
			}

			r = GameCanvas.nextRandom() & 0x0000FFFF;
			limit = 0;
			for(int k = 0; k < 2; k++){
				if(r >= limit && r < limit + 32767){
					index2 = k;
					break;
				}
				limit += 32767;
			}

			int aux = teamOrder[index1];
			teamOrder[index1] = teamOrder[index2];
			teamOrder[index2] = aux;
		}

		// Finds the range of the two difficulties, which sets the run's minimum and its target.
		minTeamLevel = levels[0];
		for(int i = 0; i < 2; i++){
			if(levels[i] > max){
				max = levels[i];
			}
			if(levels[i] < minTeamLevel){
				minTeamLevel = levels[i];
			}
		}

		// maxTeamLevel is the highest difficulty, or one more when both are equal. Example: {2, 2}
		// gives a minimum of 2 and a maximum of 3, and {1, 3} gives 1 and 3.
		if(levels[0] == max && levels[1] == max) max++;
		this.maxTeamLevel = max;
	}

	/**
	 * Handles the option chosen on the menu.
	 * @param option Option id returned by the menu.
	 */
	private void handleMenuOption(int option) throws Exception {
		// Option 40 loads the chosen game through state 8.
		if(option == 40){
			drawingBusy = false;
			this.setScreenState(8, true);
		}
		else if(option >= 28 && option <= 30){
			// Options 28 to 30 select game 0, 1 or 2. Only 30 starts loading at once; 28 and 29
			// just set gameMode.
			this.gameMode = option - 28;
			if(option == 30){
				this.setScreenState(8, true);
			}
			drawingBusy = false;
		}
		else if(option == 31){
			// Team play.
			if(this.teamOrder != null){
				this.teamOrder = null;
			}
			this.teamOrder = new int[2];
			this.teamIndex = 0;
			shuffleTeams();
			this.scoreAccum = 0;
			teamScreenShown = true;
			nextTeamPending = true;
			this.teamFailed = false;
			this.gameMode = 3;
			this.setScreenState(17, false);
		}
		else if(option == 2){
			// Resume only applies while the pause menu is up.
			if(this.screenState == 21) this.resumeFromPause();
		}
		else if(option != 46 && option != 36){
			// Every option except 46 and 36 reaches this branch; those two only hide the title
			// logo, in the else below.
			if(option == 27){
				showTitle = true;
			}
			else if(option == 23){
				// On the main menu, option 23 exits through state 22, unless the promotional
				// screens are set for the exit; then slideshow 24 runs first.
				if(this.screenState == 7){
					if(!checkLaunchMode(false)){
						this.setScreenState(22, true);
					}
					else{
						showTitle = false;
						this.setScreenState(24, false);
					}
				}
				else{
					// Outside the main menu, option 23 leaves the game for the menu. Team play
					// resets both levels to the minimum and makes that the backup; a single game
					// restores the backup levels.
					if(gameMode == 3){
						for(int i = 0; i < 2; i++){
							levels[i] = this.minTeamLevel;
						}
						saveUnlockedLevels();
					}
					else{
						restoreLevels();
					}

					unloadAssets();
					this.setScreenState(6, false);
				}
			}
			else{
				// Option 25 wipes and saves the progress, then rebuilds the menu, and returns
				// before the sound checks below.
				if(option == 25){
					this.resetSave();
					this.saveGame();
					drawingBusy = false;
					this.setScreenState(6, false);
					return;
				}
				// Option 45 leaves a slideshow: the boot one (23) goes on to the sound question,
				// the exit one (24) to the exit screen.
				if(option == 45){
					if(this.screenState == 23){
						this.setScreenState(5, true);
					}
					else if(this.screenState == 24){
						this.setScreenState(22, true);
					}
				}
			}
		}
		else{
			showTitle = false;
		}

		// Sound options 6 and 7 are checked after the branches above. On the main menu the theme
		// starts or stops at once.
		if(option == 6){
			soundOn = true;
			if(this.screenState == 7) {
				playMusic("/theme.mid", -1, -1);
				return;
			}
		}
		else if (option == 7){
			soundOn = false;
			if(this.screenState == 7) stopMusic();
		}
	}

	private static void disposeScreen(){
		// Also drops the random generator, so the next nextRandom call creates a new one.
		if(screen != null){
			screen.destroy();
			screen = null;
		}
		GameCanvas.releaseRandom();
		System.gc();
	}

	/** Replaces \\uXXXX escapes with their characters. */
	private static String decodeUnicode(String input) {
		int i = 0, len = input.length();
		StringBuffer sb = new StringBuffer();
		while(i < len) {
			char c = input.charAt(i);
			if((c == '\\') && (i + 6 <= len) && (input.charAt(i + 1) == 'u')) {
				c = (char)Integer.parseInt(input.substring(i + 2, i + 6), 16);
				i += 6;
			} else {
				i++;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Reads a value from /GMG/GMG_settings.txt, where each key is written in brackets
	 * and followed by its value up to the end of the line.
	 *
	 * @param key Key to find.
	 * @return The value, or null if the key isn't found.
	 * @throws Exception On read errors.
	 */
	private String readSetting(String key) throws Exception {
		InputStream input = getClass().getResourceAsStream("/GMG/GMG_settings.txt");
		DataInputStream data = new DataInputStream(input);

		StringBuffer sbAux = new StringBuffer();
		StringBuffer sbValue = new StringBuffer();
		String value = null;

		boolean valid = true;
		boolean inVar = false;
		boolean readVar = false;
		while(valid)
		{
			try
			{
				int ch = data.read();
				if(ch == -1)
				{
					// End of the file.
					valid = false;
					continue;
				}
				// A byte above 127 starts a two-byte UTF-8 sequence. (b1 - 194) * 64 + b2 equals
				// the code point, e.g. 0xC3 0xA9 gives 64 + 169 = 233.
				if(ch > 127)
				{
					ch = (((ch - 194)) * 64);
					ch += data.read();
				}

				// Until the key is found, text between '[' and ']' is collected, and at the ']' it
				// is compared with the wanted key and then emptied.
				if(!readVar)
				{
					if(ch == '[')
					{
						inVar = true;
						continue;
					}
					else if(ch == ']')
					{
						inVar = false;
					}

					if(inVar)
					{
						sbAux.append((char)ch);
					}
					else
					{
						String auxValue = sbAux.toString();
						sbAux.delete(0,sbAux.length());
						if(key.equals(auxValue))
						{
							readVar = true;
						}
					}
				}
				else
				{
					// After the key, a leading '=' is skipped and the value runs to the end of the
					// line with spaces kept. Example: '[Mode]=On' gives On. A file ending before a
					// line break after the value returns null.
					if(ch == '\r' || ch == '\n')
					{
						value = decodeUnicode(sbValue.toString());
						sbValue = null;
						sbAux = null;
						valid = false;
					}
					else if(ch != '=' || sbValue.length() != 0)
					{
						sbValue.append((char)ch);
					}
				}
			}
			catch(EOFException eof)
			{
				// DataInputStream.read returns -1 at the end instead of throwing, so this catch is
				// rarely the path that ends the loop.
				valid = false;
			}
		}
		data.close();
		return value;
	}

	/**
	 * Reads a setting from the application properties, or else from the settings file.
	 *
	 * @param property Key.
	 * @param localized Whether the "-gn" and language specific keys are tried.
	 * @return The value, or null.
	 * @throws Exception On read errors.
	 */
	public final String getSetting(String property, boolean localized) throws Exception{
		String _return = null, auxiliar = null;
		auxiliar = property;

		// Localized lookups try the property with -gn first, then with -<languageCode>; plain
		// lookups try the property itself.
		if(localized){
			_return = midlet.getAppProperty(property + "-gn");
		}

		// The condition reduces to localized && _return != null.
		if ((localized && (!localized || _return != null))){
			_return = decodeUnicode(_return);
		}
		else{
			if(localized){
				auxiliar = property + "-" + languageCode;
			}
			_return = midlet.getAppProperty(auxiliar);

			if(localized && _return != null){
				_return = decodeUnicode(_return);
			}
			else if(_return == null){
				// Only a missing property falls back to the settings file, under the same key,
				// including the language suffix; readSetting decodes escapes itself.
				_return = readSetting(auxiliar);
			}
		}
		return _return;
	}

	/** Opens a URL on the platform as the "GMG-AppState" setting says, closing the game for "Close". */
	public final void openPlatformUrl(String key) throws Exception{
		String value = getSetting("GMG-AppState", false);

		if(value == null) return;
		if(key == null) return;

		if(value.equals("Open")){
			stopMusic();
			midlet.platformRequest(key);
		}
		else if(value.equals("Close")){
			// For Close, the URL is requested and the MIDlet is then destroyed even if the request
			// throws.
			stopMusic();
			try{
				midlet.platformRequest(key);
			}
			catch(Exception e){}
			midlet.destroyApp(true);
		}
	}

	/** Whether the promotional screens are set for the boot or for the exit. */
	private boolean checkLaunchMode(boolean orientation) throws Exception{
		String value = getSetting("GMG-Modes", false);

		if(value == null) return false;

		if(value.equals("On") || value.equals("Slideshow")){
			value = getSetting("GMG-Location", false);
			if(value == null) return false;

			// && binds tighter than ||, so this reads: (boot asked and location Boot) or (exit
			// asked and location Exit).
			if(orientation && value.equals("Boot") || (!orientation && value.equals("Exit"))){
				return true;
			}
		}
		return false;
	}

	/** Runs the promotional slideshow screen, creating it the first time. */
	private void updateSlideshow() throws Exception{
		// The first call builds the slideshow screen and returns. Later calls feed keys to it and
		// pass the chosen option to handleMenuOption.
		if(screen != null){
			int action = screen.processKey();
			this.handleMenuOption(action);
			// Leaving to the sound question destroys the slideshow screen and its images.
			if(this.screenState == 5){
				disposeScreen();
			}
			return;
		}
		stopMusic();
		screen = new ArrowScreen();
		screen.init(midlet, this, strings, fontLarge, fontSmall);
		screen.initSlideshow(0, 0, this.getWidth(), this.getHeight());
		screen.releaseResources();
		screen.loadSlideImages();
	}

	/** Returns from the pause menu to the game, moving its timers forward by the paused time. */
	private void resumeFromPause(){
		int state = this.previousScreenState;
		int limit = 0;

		// A pause opened from the team screen returns to the game state of the current team entry,
		// 10 plus its game number.
		if(state == 17) state = 10 + teamOrder[teamIndex];

		disposeScreen();

		long time = System.currentTimeMillis();
		// These counts match the timers arrays: the throw game has 2, the tile game 3 and the
		// bubble game 6.
		if(state == 10) limit = 2;
		else if(state == 11) limit = 3;
		else if(state == 12) limit = 6;

		for(int i = 0; i < limit; i++){
			// Example: paused at 10000 ms and resumed at 13000 ms moves every timer and
			// screenTimer on by 3000 ms, so limits and intervals ignore the pause.
			timers[i] += time - this.pauseStart;
		}

		this.screenTimer += time - this.pauseStart;
		this.setScreenState(state, false);
	}

	/**
	 * Best score of a game.
	 * @param level Index in the score table.
	 * @return The score, or 0 for an invalid index.
	 */
	public final int getBestScoreAt(int level){
		// Reads the slot directly, without the game swap that getBestScore applies.
		if(level >= 0 && level < 3) return this.bestScores[level];
		return 0;
	}

	/** Repaints and advances the loading bar. */
	public final void refresh(){
		// Each call fills one more slot of the loading bar after repainting.
		this.repaint();
		this.serviceRepaints();
		this.loadProgress++;
	}

	private void setBallPosition(int index, int x, int y, int z){
		posX[index] = x;
		posY[index] = y;
		posZ[index] = z;
	}

	private void setBallSizes(int index, int[] b){
		sizeX[index] = b[0];
		sizeY[index] = b[1];
		sizeZ[index] = b[2];
	}

	private void copyBall(int s, int d){
		posX[d] = posX[s];
		posY[d] = posY[s];
		posZ[d] = posZ[s];
		sizeX[d] = sizeX[s];
		sizeY[d] = sizeY[s];
		sizeZ[d] = sizeZ[s];
	}

	/**
	 * Moves a ball one step.
	 * @param index Ball index.
	 * @param m Bit 1 applies speed and friction, bit 2 applies gravity.
	 * @return 2 if the ball landed, else 0.
	 */
	private int moveBall(int index, int m){
		int ar = 0;

		if((m & 1) == 1){
			// Example: speed 2048 at angle 0 gives velX 0 and velZ 2048. At angle 32, an eighth of
			// a turn, both are 2048 * 181 >> 8 = 1448.
			velX = speed*sineOf(angle, false) >> 8;
			velZ = speed*sineOf(angle, true) >> 8;

			// Friction of 8 per step pulls speed toward 0 from either sign; checkCollision can
			// make it negative on a rim bounce.
			if(speed > 0){
				speed -= 8;
				if(speed < 0){
					speed = 0;
				}
			}
			else{
				speed += 8;
				if(speed > 0){
					speed = 0;
				}
			}
		}

		posX[index] += velX;
		posY[index] += velY;
		posZ[index] += velZ;

		// With velY 3192 and gravity 256, the ball rises on its first 13 moves (down to a velY of
		// 120) and then falls.
		if((m & 2) == 2){
			velY -= gravity;
		}

		// Only a ball moving down can land. The ball (index 0) is placed sizeY below groundY, and
		// both vertical and horizontal speed stop. The return value 2 is what moveBallSteps passes
		// on.
		if(velY < 0 && (posY[index] <= groundY)){
			ar = 2;
			posY[index] = groundY;
			if(index == 0){
				posY[index] -= sizeY[index];
			}

			velY = 0;
			speed = 0;
		}

		return ar;
	}

	/**
	 * Tests the coin against the target.
	 * @return 5 when the coin fell below the target, 3 for a rim hit, 1 for a hit inside, else 0.
	 */
	private int checkCollision(){
		int ax1 = posX[0], ay1 = posY[0];
		int az1 = posZ[0], size1 = sizeX[0], ax2 = posX[1], ay2 = posY[1];
		int az2 = posZ[1], size2 = sizeX[1];

		// The ball at or below the target's base height, which is the floor, ends the shot with 5.
		if(ay1 <= ay2){
			return 5;
		}
		// size1 and size2 are each ball's sizeX, used on every axis. This test asks whether the
		// ball's far z edge has reached the target's near edge.
		if(az1 + size1 >= az2){
			// The ball must lie fully within the target's x span. Then crossing the near z edge or
			// the far edge is a rim hit (3), and lying wholly between them is an inside hit (1).
			if(ax1 > ax2 && (ax1 + size1 < ax2 + size2)){
				if(ay1 < ay2 + size2){
					if(az1 + size1 >= az2 && az1 <= az2){

						// A rim hit on the near edge bounces: speed becomes an eighth of its value
						// with the sign reversed, so 2048 becomes -256.
						if(speed > 0){
							speed = -speed>>3;
						}

						// Each kind is reported only when it differs from the last one, so a
						// contact lasting several frames scores once.
						if(lastHitType != 3){
							 return 3;
						}
					}
					else if(az1 + size1 >= az2 + size2 && az1 <= az2 + size2){
						if(lastHitType != 3){
							 return 3;
						}
					}
					else if(az1 > az2 && az1 + size1 < az2 + size2 && lastHitType != 1){
						 return 1;
					}
				}
			}
			else if(lastHitType == 1 && (ax1 < ax2) && (ax1 + size1 > ax2)){
				// After an inside hit, a ball overlapping the target's left edge is turned to a
				// positive angle, moving right, and one over the right edge to a negative angle,
				// moving left, so it stays within the target.
				if(angle < 0){
					angle = -angle;
				}
			}
			else if((lastHitType == 1) && (ax1 < ax2 + size2) && (ax1 + size1 > ax2 + size2) && angle > 0){
				angle = -angle;
			}
		}
		return 0;
	}

	/**
	 * Picks the depth frame of a ball from its projected size.
	 * @param index Ball index.
	 * @param zRange Size thresholds.
	 * @param size Number of thresholds.
	 * @return The frame.
	 */
	private int depthFrame(int index, int[] zRange, int size){
		int d = 0, md = 0;

		// Example: posZ 30720 with no offset gives table index 30, sine 171, md = 256 - 42*3 = 130
		// and a factor of 130*171 >> 8 = 86. From depth 65536 on, md stays at 96.
		if(posZ[index] + depthOffset < 65536){
			md = 256 - (sineOf(posZ[index] + depthOffset >> 10, false)>>2)*3;
		}
		else{
			md = 96;
		}

		// With factor 86, target 0 (sizeX 20480) projects to 20480*86 >> 16 = 26; the ball (4096)
		// at depth 0 gives 4096*171 >> 16 = 10.
		int au = sizeX[index] * (md*171 >> 8) >> 16;

		// The thresholds descend, so the result is the last index whose threshold still reaches
		// the projected size, which is the smallest frame that fits. With bucketDepthSizes {70, 61, 53} and
		// size 25 that is frame 2. A size above every threshold keeps frame 0.
		for(int i = 0; i < size; i++){
			if(zRange[i] >= au){
				d = i;
			}
		}
		return d;
	}

	/** Sets the depth frame of a sprite if it changed and returns the frame. */
	private int updateDepthFrame(int index, int sprite, int[] zRange, int size, int d, boolean trigger){

		int r = d;
		int f = depthFrame(index, zRange, size);
		if(r != f){

			// In flight, setState keeps the current frame position and its time, so the animation
			// carries on at the new size; otherwise the animation restarts.
			if(trigger){
				sprites[sprite].setState(f, sprites[sprite].getFrame(), sprites[sprite].getFrameTime(), sprites[sprite].isLooping());
			}
			else{
				sprites[sprite].setAnimation(f);
			}

			r = f;
		}
		return r;
	}

	/** Appends an object to the drawing order. */
	private void queueDraw(int operation) throws Exception{
		// Entries beyond 24 are dropped silently.
		if(drawCount < 24){
			drawOrder[drawCount++] = operation;
		}
	}

	private int moveBallSteps(int index, int operation){
		int ar = 0;
		for(int i = 0; i < operation; i++){
			ar  = moveBall(index, 3);
		}
		return ar;
	}

	/** Computes the aiming path preview in balls 3 to 10. */
	private void computeAimPath() throws Exception{
		// Ball 3 starts as a copy of the ball and moves 1 step. Each ball from 4 to 10 copies the
		// one before and moves 4 more steps, so the 8 dots sit 1, 5, 9 … 29 steps along the
		// flight.
		copyBall(0, 3);
		if(this.gameSubState == 3){
			speed = 4096;
		}
		else speed = aimValue;
		if(this.gameSubState == 3){
			angle = aimValue;
		}

		// moveBall changes the shared speed, velX, velY and velZ. That is why sub-state 6 resets
		// velY before each preview and sets speed, gravity and velY again at release.
		moveBall(3, 3);
		for(int i = 0; i < 7; i++){
			copyBall(3+i, 3+i+1);
			moveBallSteps(3+i+1, 4);
		}
	}

	/** Sorts the coin game objects by depth for drawing. */
	private void sortDrawOrder(boolean team) throws Exception{
		drawCount = 0;
		for(int i = 0; i < 24; i++){
			drawOrder[i] = 0;
		}

		// Entries are painted in queue order. A target farther than the ball goes first; a ball
		// within the target's depth span goes first and the target after it; a ball beyond the
		// target's far edge goes first as well. Equal depths, or a ball exactly at the far edge,
		// queue neither.
		if(posZ[1] > posZ[0]){
			if(variant == 0) queueDraw(2);
			queueDraw(1);
			// With team set, the ball is left out here and queued last, after the path dots from
			// the farthest (10) to the nearest (3).
			if(!team) queueDraw(0);
		}
		else if(posZ[0] > posZ[1] && (posZ[0] < (posZ[1] + sizeZ[1]))){
			if(variant == 0) queueDraw(2);
			queueDraw(0);
			queueDraw(1);
		}
		else if(posZ[0] > posZ[1] + sizeZ[1]){
			queueDraw(0);
			if(variant == 0) queueDraw(2);
			queueDraw(1);
		}

		if(team){
			for(int i = 7; i >= 0; i--){
				queueDraw(3+i);
			}
			queueDraw(0);
		}
	}

	/** Hides the coin once it fell into the target. */
	private void hideSunkCoin(int collision){
		// Only after an inside hit: once the ball's screen y reaches the cached target y, or the
		// shot ended below the target (5), the ball stops being drawn.
		if(lastHitType == 1 && targetY != -1 && ballScreenY != -1 && (ballScreenY >= targetY || collision == 5)){
			ballVisible = false;
		}
	}

	/** Prepares and starts a game. */
	private void startRound(int lastMode){
		int mode = 0;

		if(this.gameMode != 3) mode = this.gameMode;
		else mode = lastMode;

		score = 0;
		lastHitType = 0;
		// Clears any key flags left over from the menu, so no stray press acts in the first frame.
		keyAction = keyRight = keyLeft = keyDown = keyUp = false;
		this.quitPromptShown = false;
		this.newBestScore = false;

		if(this.board != null){
			this.board = null;
		}
		if(backgroundImage != null){
			backgroundImage = null;
		}

		switch(mode){
			case 0:
				// Bit 0 marks the throw tutorial as seen, 0x10 the tile one and 0x20 the bubble
				// one. An unseen tutorial starts in sub-state -1, -5 or -6.
				if((this.saveFlags & 1) == 1){
					gameSubState = 0;
					ballVisible = false;
				}
				else{
					this.tutorialStarted = false;
					this.pageOffset = 0;
					this.messageIndex = 0;
					this.messageStep = 0;
					this.tutorialBg = null;
					this.pageStarts = null;
					this.pageCount = 0;
					gameSubState = -1;
				}
				// Menu entry to return to after this game; openScreen rewinds the menu to it.
				pendingHistory = 4;
				break;
			case 1:
				if((this.saveFlags & 0x10) == 16){
					gameSubState = 34;
				}
				else{
					this.tutorialStarted = false;
					this.pageOffset = 0;
					this.messageIndex = 0;
					this.messageStep = 0;
					this.tutorialBg = null;
					this.pageStarts = null;
					this.pageCount = 0;
					gameSubState = -5;
				}
				pendingHistory = 3;
				break;
			case 2:
				if((this.saveFlags & 0x20) == 32){
					gameSubState = 38;
				}
				else{
					this.tutorialStarted = false;
					this.pageOffset = 0;
					this.messageIndex = 0;
					this.messageStep = 0;
					this.tutorialBg = null;
					this.pageStarts = null;
					this.pageCount = 0;
					gameSubState = -6;
				}
				pendingHistory = 5;
				break;
			default:
				break;
		}

		if(this.gameMode == 3){
			// In team play, a game already at the target level is lowered by one; updateTeamSelect
			// sets it back to maxTeamLevel when the game is won.
			if(levels[mode] == this.maxTeamLevel) levels[mode]--;
			this.pendingHistory = 1;
			this.teamRoundActive = true;
		}

		stopMusic();
		resetMusic();
		// Game states are 10 plus the game: 10 throw, 11 tile, 12 bubble.
		this.setScreenState(10 + mode, false);
	}

	private void setLoadingBar(int tags, int speed){
		// Example: width 128 gives a padding of 8, a bar of 112 and, with 13 steps, slots of 8
		// pixels.
		int padding = getWidth() >> 4;
		loadSlotWidth = ((getWidth() - (padding << 1)) / tags);
		loadProgress = 0;
		loadOffset = 0;
		loadStep = speed;
		drawingBusy = false;
	}

	private void resetLoadingBar(){
		int padding = getWidth() >> 4;
		// drawLoadingBar caps the offset at one slot, so after this the bar shows all loaded steps
		// plus one full slot.
		loadOffset = (getWidth() - (padding << 1));
	}

	private void drawLoadingBar(Graphics g){
		int padding = getWidth() >> 4;
		int width = getWidth() - (padding << 1);
		int height = getHeight() >> 4;

		int barWidth = (loadSlotWidth * loadProgress);

		// The partial slot grows by loadStep on each repaint, up to one slot, so the bar moves
		// even while a single asset loads. Example: slot 8, 3 steps done, loadStep 3: the first
		// draw is 24 + 3 = 27 pixels and later draws reach 32.
		loadOffset = loadOffset + loadStep;
		if(loadOffset > loadSlotWidth) loadOffset = loadSlotWidth;

		barWidth = (barWidth + loadOffset);
		// Clipped to the bar's full width.
		if(barWidth > width) barWidth = width;

		g.setColor(0x1F003F);
		g.fillRect(padding, getHeight() - (height << 1), width, height);

		g.setColor(0x630BB8);
		g.fillRect(padding, getHeight() - (height << 1), barWidth, height);

		g.setColor(0xF8C600);
		g.drawRect(padding, getHeight() - (height << 1), barWidth, height);
	}

	/**
	 * Tutorial text of the current game.
	 * @return The text.
	 */
	public final String getMessage(){
		String message = null;
		// The separator is the characters backslash and n written twice, the same form used for
		// line breaks in levelDebugText.
		String description_separator = "\\n\\n";

		int mode = 0;

		if(this.gameMode != 3) mode = this.gameMode;
		else mode = teamOrder[teamIndex];

		switch(mode){
			case 0:
				message = strings[74] + description_separator + strings[75];
				break;
			case 1:
				message = strings[76] + description_separator + strings[77];
				break;
			case 2:
				message =  strings[78] + description_separator + strings[79];
				break;
			default:
				break;
		}

		// The how-to-play tutorial (-7) uses texts 72 and 73 whatever the game.
		if(this.gameSubState == -7){
			message = strings[72] + description_separator + strings[73];
		}
		return message;
	}

	/** Whether the how-to-play tutorial hasn't been seen yet. */
	public final boolean isSaveValid(){
		if(((this.saveFlags & (1 << 6)) != (1 << 6))) return true;
		return false;
	}

	/**
	 * Picks the tutorial text and ends the tutorial when all pages were shown.
	 * @return False when the tutorial ended.
	 */
	private boolean updateTutorialStage(){
		// Sub-states -7, -8 and -9 are the how-to-play, team won and team lost texts; every other
		// sub-state is a game tutorial.
		if(this.gameSubState != -7 && this.gameSubState != -8 && this.gameSubState != -9){
			int mode = 0;

			if(this.gameMode != 3) mode = this.gameMode;
			else mode = teamOrder[teamIndex];

			// Each game tutorial shows one combined message and ends only when keyPressed sets
			// messageStep high: 76 gives messageIndex 150, past 75.
			if(mode == 0){
				this.messageIndex = 74 + this.messageStep;
				if(this.messageIndex > 75){
					// Setting the bit here is what skips the tutorial next time, as startRound
					// tests it. It is written to the record at the next save.
					saveFlags |= 1;
					this.gameSubState = 0;
					this.ballVisible = true;
					// timers[0] restarts the 2-second goal display of sub-state 0; the arrays were
					// already built while the tutorial started.
					timers[0] = System.currentTimeMillis();
					return false;
				}
			}
			else if(mode == 1){
				this.messageIndex = 76 + this.messageStep;
				if(this.messageIndex > 77){
					saveFlags |= 0x10;
					this.gameSubState = 34;
					return false;
				}
			}
			else if(mode == 2){
				this.messageIndex = 78 + this.messageStep;
				if(this.messageIndex > 79){
					saveFlags |= 0x20;
					this.gameSubState = 38;
					return false;
				}
			}
		}
		else if(this.gameSubState == -8){
			// In the team play end tutorial the page is 80 + levels[0] - messageStep. updateTeamWon
			// starts messageStep at 1, and any larger messageStep ends the tutorial.
			if(this.allEqual){
				this.messageIndex = 80 + (this.levels[0] - this.messageStep);
			}
			else {
				this.messageIndex = 85;
			}

			if(this.allEqual && this.messageIndex < 80 + (this.levels[0] - 1)){
				this.clearTutorial();
				this.setScreenState(6, false);
				return false;
			}
		}
		else if(this.gameSubState == -9){
			// Skipping sets messageStep to 87, which gives 173, past 86, and moves on to sub-state
			// 48.
			this.messageIndex = 86 + this.messageStep;
			if(this.messageIndex > 86){
				this.gameSubState = 48;
				return false;
			}
		}
		else if(this.gameSubState == -7){
			// Skipping sets messageStep to 74, which gives 146. Bit 0x40 then keeps this tutorial
			// from being offered again.
			this.messageIndex = 72 + this.messageStep;
			if(this.messageIndex > 73){
				saveFlags |= 0x40;
				this.gameSubState = 0;
				this.showTitle = true;
				return false;
			}
		}

		return true;
	}

	private void resetChoiceStack(){
		// Every entry becomes unvisited and the first page, offset 0, is pushed.
		for(int i = 0; i < this.pageStarts.length; i++){
			this.pageStarts[i] = -1;
		}
		this.pageCount = 0;
		this.pageStarts[this.pageCount++] = 0;
	}

	/** Pages the tutorial text up and down. */
	private void updateTutorial() throws Exception{
		// When the stage has ended, the tutorial assets are dropped and nothing else runs this
		// frame.
		if(!updateTutorialStage()){
			clearTutorial();
			return;
		}

		if(this.tutorialBg == null){
			this.tutorialBg = loadImage("/tutbg.png");
		}

		if(this.tutorialHead == null){
			this.tutorialHead = loadImage("/tuthead.png");
		}

		if(this.tutorialArrows == null){
			this.tutorialArrows = loadSprite("/tutarrows.png", "/tutarrows.bin", false);
		}

		if(this.pageStarts == null){
			// pageStarts holds the start offsets of the pages seen so far, with -1 marking
			// entries not yet visited. It grows by one entry whenever it is full.
			this.pageStarts = new int[116];
			this.resetChoiceStack();
			this.showArrowUp = false;
			this.showArrowDown = true;
		}

		// Paging down relies on drawText with a null Graphics only measuring and returning the
		// text offset where the following page begins. A returned offset equal to its start means
		// no text is left.
		if(this.keyDown){
			boolean defaultFormat = false;

			if(this.gameSubState == -8 || this.gameSubState == -9){
				defaultFormat = true;
			}

			this.showArrowUp = true;
			if(this.pageCount == this.pageStarts.length){
				int[] newStack = new int[this.pageStarts.length+1];
				System.arraycopy(this.pageStarts, 0, newStack, 0, this.pageStarts.length);
				this.pageStarts = newStack;
				this.pageStarts[this.pageCount] = -1;
			}

			// The next page has not been measured yet: measure from the last start and push the
			// new offset, then measure once more to learn whether a further page exists, and hide
			// the down arrow if not.
			if(this.pageStarts[this.pageCount] == -1){
				int x = ((getWidth()) >> 1) - (this.tutorialBg.getWidth() >> 1);
				int y = (getHeight()) - (this.tutorialBg.getHeight() + (this.tutorialBg.getHeight() >> 1));
				int w = this.tutorialBg.getWidth();
				int h = this.tutorialBg.getHeight();

				int indent = fontSmall.stringWidth("M");
				int choice = this.pageStarts[this.pageCount-1];
				int y2 = h - fontSmall.lineHeight() * (h/fontSmall.lineHeight() - 1) >> 1;

				if(defaultFormat){
					this.pageOffset = fontSmall.drawText(null, this.strings[this.messageIndex], choice, x + indent, y, w - (indent<<1), h, y2, false);
				}
				else {
					this.pageOffset = fontSmall.drawText(null, this.getMessage(), choice, x + indent, y, w - (indent<<1), h, y2, false);
				}

				if(this.pageOffset != choice || defaultFormat){
					if(this.pageOffset != choice){
						 this.pageStarts[this.pageCount++] = this.pageOffset;
					}
					int next;
					if(defaultFormat){
						next = fontSmall.drawText(null, this.strings[this.messageIndex], this.pageOffset, x + indent, y, w - (indent<<1), h, y2, false);
					}
					else{
						next = fontSmall.drawText(null, this.getMessage(), this.pageOffset, x + indent, y, w - (indent<<1), h, y2, false);
					}

					if(next == this.pageOffset){
						this.showArrowDown = false;
					}
				}
			}
			else{

				// The page is already known: step to the stored offset. Meeting an unvisited (-1)
				// entry undoes the step and stays on the current page.
				int choice = this.pageStarts[this.pageCount++];
				if(this.pageOffset == choice && (choice = this.pageStarts[this.pageCount++]) == -1){
					this.pageCount--;
					choice = this.pageOffset;
					if(defaultFormat){this.showArrowDown = false;}
				}

				this.pageOffset = choice;

				// At the end of the stack, the following page is probed the same way to set the
				// down arrow.
				if(this.pageCount < this.pageStarts.length){
					if(this.pageStarts[this.pageCount] == -1){
						int x = ((getWidth()) >> 1) - (this.tutorialBg.getWidth() >> 1);
						int y = (getHeight()) - (this.tutorialBg.getHeight() + (this.tutorialBg.getHeight() >> 1));
						int w = this.tutorialBg.getWidth();
						int h = this.tutorialBg.getHeight();

						int indent = fontSmall.stringWidth("M");

						int y2 = h - fontSmall.lineHeight() * (h/fontSmall.lineHeight() - 1) >> 1;

						int next;
						if(defaultFormat){
							next = fontSmall.drawText(null, this.strings[this.messageIndex], this.pageOffset, x + indent, y, w - (indent<<1), h, y2, false);
						}
						else{
							next = fontSmall.drawText(null, this.getMessage(), this.pageOffset, x + indent, y, w - (indent<<1), h, y2, false);
						}

						if(next == this.pageOffset){
							this.showArrowDown = false;
						}
					}
				}
				else{
					this.showArrowDown = false;
				}

				// Back at offset 0 there is nothing above, so the up arrow is hidden.
				if(this.pageOffset == 0){
					this.showArrowUp = false;
				}
			}
			// Key flags are consumed here, so one press moves one page.
			this.keyAction = false;
			this.keyDown = false;
			return;
		}

		if(this.keyUp){
			this.showArrowDown = true;
			// Paging up pops offsets. pageStarts[1] still at -1 means only one page was ever seen,
			// so the offset stays.
			if(this.pageCount > 0 &&
			this.pageStarts[1] != -1){
				int choice = this.pageStarts[--this.pageCount];
				if(this.pageOffset == choice && this.pageCount > 0){
					choice = this.pageStarts[--this.pageCount];
				}
				this.pageOffset = choice;

				if(this.pageCount == 0) this.showArrowUp = false;
			}
			else {
				this.showArrowUp = false;
			}
			this.keyUp = false;
		}
	}

	private void clearTutorial(){
		// Drops the tutorial images for reclaiming and returns every paging field to the values
		// updateTutorial expects before its first call.
		this.tutorialBg = null;
		this.tutorialHead = null;
		this.tutorialArrows  = null;
		this.pageStarts = null;
		this.pageOffset = 0;
		this.messageIndex = 0;
		this.messageStep = 0;
		this.pageCount = 0;
		this.tutorialStarted = false;
		this.showArrowDown = false;
		this.showArrowUp = false;
	}

	/** Random number from 1 to range, where 10 becomes 0. */
	private static int randomDigit(int range){
		// The low 16 bits (0..65535) are cut into `range` bands of 65535/range each. Example:
		// range 6 gives bands of 10922, and the leftover 65532..65535 falls in the last band. A
		// result of 10 becomes 0.
		int random = GameCanvas.nextRandom() & 0x0000FFFF;
		int aux = 65535/range;
		int startRange = 0;
		int r = 0;

		for(int i = 1; i <= range; i++){
			if((random >= startRange) && (random < startRange + aux || i == range)){
				r = i;
				break;
			}
			startRange += aux;
		}
		// So range 10 gives 0 to 9, and range 30 gives 0 to 9 and 11 to 30; ranges below 10 never
		// reach this case.
		if(r == 10) r = 0;

		return r;
	}

	/** Picks the target kind for the current difficulty. */
	private int pickVariant(){
		// Example: difficulty 0 has rollCountA 1, so randomDigit(2) is 1 or 2 and the target is 0
		// or 1. Difficulties 3 to 5 give 0 to 3.
		return randomDigit(rollCountA[levels[0]] + 1) - 1;
	}

	/** Places the target at a random side position and a distance fitting its kind. */
	private void placeTarget(){
		int distance = 0;
		// The low 4 random bits give 16 x positions 2560 apart, from -30720 to 7680.
		int originX = -30720 + 2560*(GameCanvas.nextRandom() & 0x0F);

		if(variant == 0){
			// Target 0 distance: difficulties 0 and 1 pick 30720 or 40960, and higher ones can
			// also pick 61440. The distance then sets the points, 300, 500 or 1000.
			int r = randomDigit(rollCountB[levels[0]] + 1);

			r--;

			if(r == 0) distance = 30720;
			else if(r == 1) distance = 40960;
			else distance = 61440;
		}
		else if(variant == 1){
			distance = 40960;
		}
		else if(variant == 2){
			distance = 40960;
		}
		else distance = 61440;

		setBallPosition(1, originX, groundY, distance);
	}

	/** Runs the coin game. */
	private void updateCoinGame() throws Exception{
		// Sub-states: 0 shows the goal for 2 s, 1 places a new target, 2 and 3 aim, 5 and 6 set
		// the power, 7 flies the ball and 8 shows the shot's result; -1 is the tutorial. Sub-state
		// 4 is never used.
		if((this.gameSubState != 0) && (this.gameSubState != -1)){
			switch(this.gameSubState){
				case 1:
				{
					angle = 0;
					speed = 0;
					gravity = 0;
					groundY = 0;
					ballScreenY = -1;
					targetY = -1;
					targetX = -1;
					targetOffsetY = 0;
					targetOffsetX = 0;
					blink = false;
					ballVisible = true;
					lastHitType = 0;
					debug = false;

					// Positions and sizes.
					this.setBallPosition(0, -2048, 10240, 0);
					this.setBallSizes(0, GameCanvas.COIN_SIZE);
					// Passing the current animation means the frame is set only when the depth
					// frame differs from it.
					this.updateDepthFrame(0, 0, coinDepthSizes, 3, sprites[0].getAnimation(), false);

					// On difficulty 4, a shot after any target other than 3 always gets target 3;
					// after a target 3 a random pick follows.
					if((levels[0] == 4) && (this.levels[0] != 4 || this.variant != 3)){
						 variant = 3;
					}
					else {
						variant = this.pickVariant();
					}

					this.placeTarget();

					// Every target except 1 is a sprite; target 1 is an image drawn by drawBubble.
					// These calls with a null Graphics only compute and cache the target's screen
					// point.
					if(variant != 1){
						int sprite;
						if(variant == 0){
							this.setBallSizes(1, GameCanvas.BUCKET_SIZE);
							this.updateDepthFrame(1, 1, bucketDepthSizes, 3, -1, false);
							sprite = 1;

							// Passing -1 forces target 0's frame to be set, and its second part
							// then copies the same depth frame.
							sprites[2].setAnimation(sprites[1].getAnimation());
						}
						else if(variant == 2){
							this.setBallSizes(1, GameCanvas.FROG_SIZE);
							sprite = 7;
						}
						else{
							this.setBallSizes(1, GameCanvas.SNAIL_SIZE);
							sprite = 8;
						}

						if(variant != 0){
							 sprites[sprite].setAnimation(0);
						}

						drawBall(null, 1, sprite, false, false);
					}
					else {
						this.setBallSizes(1, GameCanvas.COW_SIZE);
						drawBubble(null, 1, 1, false);
					}

					// timers[1] starts the 5-second shot window checked after the switch.
					this.timers[1] = System.currentTimeMillis();
					this.gameSubState = 2;
					break;
				}
				case 2:
					sprites[0].setAnimation(0);
					aimValue = 0;
					this.aimStep = 6;
					this.triggered = false;
					this.gameSubState = 3;
					break;
				case 3:
					// Aiming the angle.
					if(!this.triggered && !this.keyAction){
						// A fire press in keyPressed (sub-state 3) sets triggered and keyAction,
						// which fixes the angle.
						aimValue += aimStep;

						// Example with step 6 from 0: 30 becomes 36, the step flips to -6 and the
						// value is set to 26. The swing then runs down through -28 to -34, which
						// resets it to -26.
						if(aimValue <= -32 || aimValue >= 32){
							aimStep = -aimStep;

							if(aimValue > 0){
								aimValue = 32 + aimStep;
							}
							else{
								aimValue = -32 + aimStep;
							}
						}

						this.sortDrawOrder(false);
						break;
					}

					// Angle in sine-table units: ±32 is an eighth of a turn either side of
					// straight ahead.
					angle = aimValue;
					this.gameSubState = 5;
					this.triggered = false;
					break;
				case 5:
					aimValue = 0;
					aimStep = 256;
					// Launch height speed and gravity are fixed; only the horizontal speed comes
					// from the power.
					velY = 3192;
					gravity = 256;
					blink = true;
					triggered = false;
					this.gameSubState = 6;
					break;
				case 6:
					// Charging the power while the fire key is held.
					if(!this.triggered && this.keyAction){
						// The power rises by 256 per frame while fire is held and bounces between
						// 0 and 3584. keyReleased in sub-state 6 sets triggered, which fires.
						aimValue += aimStep;
						if(aimValue <= 0 || aimValue >= 3584){
							aimStep = -aimStep;
						}

						velY = 3192;
						computeAimPath();
						this.sortDrawOrder(true);
						break;
					}

					this.triggered = false;
					// At release the power becomes speed, and velY is reset because computeAimPath
					// changed it.
					speed = aimValue;
					gravity = 256;
					velY = 3192;
					this.gameSubState = 7;
					break;
				case 7:
				{
					moveBall(0, 3);
					// true keeps the ball's animation position while its size frame changes.
					updateDepthFrame(0, 0, coinDepthSizes, 3, sprites[0].getAnimation(), true);

					sprites[0].update();
					// The shadow follows the ball's depth frame.
					sprites[4].setAnimation(sprites[0].getAnimation());

					int hit = this.checkCollision();

					// Once an inside hit is recorded, nothing more scores for this shot. For
					// target 0 only an inside hit scores; other targets also score on a rim hit.
					if((lastHitType != 1) && (hit != 0) && (hit != 5)){
						lastHitType = hit;

						if(lastHitType == 1 || (variant != 0 && lastHitType == 3)){
							if(variant == 0){
								// Target 0 points grow with distance: 300 at 30720, 500 at 40960
								// and 1000 beyond.
								if(posZ[1] == 30720) score += 300;
								else if(posZ[1] == 40960) score += 500;
								else score += 1000;
							}
							else if(variant == 1){
								score += 400;
							}
							else if(variant == 2){
								score += 750;
							}
							else if(variant == 3){
								score += 1500;
							}
						}
					}

					// Coming down below the target ends the flight; the result display is timed
					// from screenTimer.
					if(hit == 5){
						sprites[0].setPlayMode(1);
						this.screenTimer = System.currentTimeMillis();
						this.visible = true;

						this.gameSubState = 8;
					}

					this.sortDrawOrder(false);

					this.hideSunkCoin(hit);
					break;
				}
				case 8:
				{
					boolean canContinue = false;
					int sprite = 6;

					// The result shows for one second. While visible, a hit target's sprite is
					// updated each frame until update() returns true; target 1 only waits.
					if(variant != 1){
						if(variant == 2){
							sprite = 7;
						}
						else if(variant == 3){
							sprite = 8;
						}

						if(System.currentTimeMillis() > this.screenTimer + 1000L){
							canContinue = true;
						}
						else if(((lastHitType == 1) || (variant != 0 && lastHitType == 3)) && this.visible && sprites[sprite].update()){
							this.visible = false;
						}
					}
					else {
						if(System.currentTimeMillis() > this.screenTimer + 1000L){
							canContinue = true;
						}
					}

					if(canContinue){
						this.visible = false;
						sprites[sprite].setAnimation(0);
						this.gameSubState = 1;

						// On the last difficulty three misses end the game.
						if(levels[0] == 5 && ((variant == 0 && lastHitType != 1) ||
							(variant != 0 && lastHitType != 3 && lastHitType != 1))){
							lives++;
							if(lives == 3){
								GameCanvas.releaseRandom();
								backgroundImage = null;
								this.playResultMusic();
								this.setScreenState(18, true);
							}
						}
					}
					break;
				}
				default:
					break;
			}

			long time = System.currentTimeMillis();
			// More than 5 s spent aiming and setting power drops this shot and places a new
			// target, without counting a miss.
			if((this.gameSubState == 2 || this.gameSubState == 3 || this.gameSubState == 5 || this.gameSubState == 6) && time > this.timers[1] + 5000L){
				this.gameSubState = 1;
				this.triggered = false;
				this.keyAction = false;
			}

			// From 4.5 s on, the target flashes as a warning during aiming; in flight it stays
			// visible and the result sub-state handles it itself.
			if(time >= this.timers[1] + 4500L && this.gameSubState != 7){
				if(this.gameSubState != 8){
					this.visible = !this.visible;
				}
			}
			else{
				this.visible = true;
			}

			// 45 seconds limit.
			if(levels[0] < 5 && this.gameSubState == 1 && time > this.timers[0] + 45000L){
				// The limit is checked only when a new shot is about to be set up, so a shot in
				// progress always finishes. Difficulty 5 has no limit.
				GameCanvas.releaseRandom();
				backgroundImage = null;
				this.playResultMusic();
				this.setScreenState(18, true);
				return;
			}
		}
		else if(this.gameSubState == 0){
			// ballVisible false here means the round's arrays are not built yet. They are made
			// once, and sub-state 0 then waits 2 s while the goal shows.
			if(!this.ballVisible){
				lives = 0;
				posZ = null;
				posY = null;
				posX = null;
				sizeZ = null;
				sizeY = null;
				sizeX = null;
				velZ = 0;
				velY = 0;
				velX = 0;
				speed = 0;
				angle = 0;
				groundY = 0;
				drawOrder = null;
				drawCount = 0;
				ballScreenY = -1;
				targetY = -1;
				targetX = -1;
				targetOffsetY = 0;
				targetOffsetX = 0;
				ballVisible = true;
				blink = false;
				triggered = false;
				viewOffsetX = 0;
				viewOffsetY = -53248;
				depthOffset = 0;
				posX = new int[12];
				posY = new int[12];
				posZ = new int[12];
				sizeX = new int[12];
				sizeY = new int[12];
				sizeZ = new int[12];
				drawOrder = new int[24];
				this.timers = new long[2];
				this.timers[0] = System.currentTimeMillis();
				return;
			}

			if(System.currentTimeMillis() > this.timers[0] + 2000L){
				this.timers[0] = System.currentTimeMillis();
				this.gameSubState = 1;
				return;
			}
		}
		else if(this.gameSubState == -1){
			if(this.tutorialStarted){
				this.updateTutorial();
				return;
			}

			// To build the scene shown behind the tutorial, the method runs itself twice. The
			// first call allocates in sub-state 0; the second finds the 2-second wait not over and
			// changes nothing. The tutorial sub-state is then restored.
			this.gameSubState = 0;
			this.ballVisible = false;
			updateCoinGame();
			updateCoinGame();
			this.gameSubState = -1;
			this.tutorialStarted = true;
		}
	}

	/** Picks a random pipe tile. */
	private static int pickTileType(){
		int t = 0;
		int n = GameCanvas.nextRandom() & 0x0000FFFF;

		// 9362 is about a seventh of 65536. Tiles 5, 4, 7, 6, 9 and 8 get one band each, and 10
		// takes the rest, 56172 to 65535, which is 9364 values.
		if(n < 9362){
			t = 5;
		}
		else if(n >= 9362 && n < 18724){
			t = 4;
		}
		else if (n >= 18724 && n < 28086){
			t = 7;
		}
		else if(n >= 28086 && n < 9362 * 4){
			t = 6;
		}
		else if(n >= 9362 * 4 && n < 9362 * 5){
			t = 9;
		}
		else if(n >= 9362 * 5 && n < 9362 * 6){
			t = 8;
		}
		else t = 10;

		return t;
	}

	/** Moves the pipe game cursor, wrapping around the 6x5 board. */
	private void moveCursor(){
		// Each pending direction moves one cell and is consumed. Example of wrapping: x -1 becomes
		// 5 and x 6 becomes 0; y -1 becomes 4 and y 5 becomes 0.
		if(keyLeft){this.posX[0]--; keyLeft = false;}
		if(keyRight){this.posX[0]++; keyRight = false;}
		if(keyUp){this.posY[0]--; keyUp = false;}
		if(keyDown){this.posY[0]++; keyDown = false;}

		// Horizontal movement.
		if(this.posX[0] < 0){
			this.posX[0] = 6 + this.posX[0];
		}
		else if(this.posX[0] > 5){
			this.posX[0] = this.posX[0] - 6;
		}

		// Vertical movement.
		if(this.posY[0] < 0){
			this.posY[0] = 5 + this.posY[0];
			return;
		}
		if(this.posY[0] > 4){
			this.posY[0] = this.posY[0] - 5;
		}
	}

	/** Places the next tile under the cursor if the cell allows it. */
	private boolean placeTile(){
		// board[34] is the front of the queue, the tile placed next.
		int bAux = board[34];
		int x = this.posX[0];
		int y = this.posY[0];

		int index = y*6 + x;

		// Placement needs a tile from 4 to 10 in the queue. It works on empty cells (0), special
		// cells (1) and cells with an unused tile, which is replaced. It is refused on the start
		// (2), the end (3), cells the flow has left (negative values) and the cell the flow is in.
		if((bAux > 3) && (bAux <= 10) && board[index] != 2 && board[index] != 3 && board[index] != -1 && board[index] != -2 && board[index] != -3
			&& (x != board[36] || y != board[37])){
			// A tile placed on a special cell records that cell, so advanceFlow counts it twice
			// when the flow passes.
			if(board[index] == 1){
				if(this.posX[1] == -1){
					posX[1] = x;
					posY[1] = y;
				}
				else{
					posX[2] = x;
					posY[2] = y;
				}
			}
			board[index] = bAux;
			// timers[2] starts the one-second slide of the queue drawn by drawPipeGame.
			timers[2] = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/** Advances the queue of next tiles. */
	private void advanceTileQueue(){
		// Entries 30 to 33 move up to 31 to 34, so the old 33 becomes the next tile, and a new
		// random tile enters at 30.
		for(int i = 34; i > 30; i--){
			board[i] = board[i-1];
		}
		board[30] = pickTileType();
	}

	/** Whether the flow can pass from one tile into the next in the current direction. */
	private boolean canFlowInto(int aux, int next){
		// The rules give these openings: 4 top and bottom, 5 left and right, 6 right and bottom, 7
		// left and bottom, 8 right and top, 9 left and top, 10 all four. -2 passes left and right
		// only and -3 up and down only. Leaving a cell needs an opening on the exit side; entering
		// one needs an opening on the side it is entered from.
		boolean b = false;

		int direction = this.board[39];
		if(direction == 0){ // Left.
			if((aux == 5 || aux == 7 || aux == 9 || aux == 10 || aux == -2) || (aux == 2)){
				if((next == 5 || next == 6 || next == 8 || next == 10 || next == -2) || (next == 3 && this.board[40] == 1)){
					b = true;
				}
			}
		}
		else if(direction == 1){ // Right.
			if((aux == 5 || aux == 6 || aux == 8 || aux == 10 || aux == -2)){
				if((next == 5 || next == 7 || next == 9 || next == 10 || next == -2)){
					b = true;
				}
			}
		}
		else if(direction == 2){ // Up.
			if((aux == 4 || aux == 8 || aux == 9 || aux == 10 || aux == -3) || (aux == 2)){
				if((next == 4 || next == 6 || next == 7 || next == 10 || next == -3) || (next == 3 && this.board[40] == 3)){
					b = true;
				}
			}
		}
		else{ // Down.
			if((aux == 4 || aux == 6 || aux == 7 || aux == 10 || aux == -3) || (aux == 2) || (aux == 3)){
				if((next == 4 || next == 8 || next == 9 || next == 10 || next == -3) || (next == 3 && this.board[40] == 2)){
					b = true;
				}
			}
		}

		return b;
	}

	/** Flow direction after entering a tile. */
	private int nextDirection(int next){
		// Corners turn the flow: flowing left into 6 turns down, and flowing up into 6 turns
		// right. Straights and crosses keep the direction, and the end tile takes board[40].
		int direction = this.board[39];

		if(next == 3){
			direction = this.board[40];
		}
		else{
			if(direction == 0){ // Left.
				if(next == 6){direction = 3; }
				else if(next == 8){direction = 2;}
			}
			else if(direction == 1){ // Right.
				if(next == 7){direction = 3;}
				else if(next == 9){direction = 2;}
			}
			else if(direction == 2){ // Up.
				if(next == 6){direction = 1;}
				else if(next == 7){direction = 0;}
			}
			else{ // Down.
				if(next == 8){direction = 1;}
				else if(next == 9){direction = 0;}
			}
		}
		return direction;
	}

	/**
	 * Advances the flow through the pipes.
	 * @return 1 when the flow is blocked, 2 when it reached the end with all tiles passed, else 0.
	 */
	private int advanceFlow(){
		int gameState = 0;

		// The flow moves one step per 250 ms. board[38] counts the steps inside the current cell,
		// and the flow leaves after one more step than animation 8 has frames: with 4 frames a
		// cell takes 5 steps, 1.25 s.
		if(System.currentTimeMillis() > this.timers[1] + 250L){
			int x = this.board[36];
			int y = this.board[37];
			int direction = this.board[39];

			int length = sprites[0].getFrameCount(8);

			board[38]++;
			if(board[38] > length){

				int index = y*6 + x;
				int aux = board[index];

				// Cells the flow left become -1. A cross (10) becomes -3 after a horizontal pass
				// and -2 after a vertical one. canFlowInto still lets the other direction
				// through, and that second pass turns it into -1.
				if(aux != 10){
					board[index] = -1;
				}
				else if(direction != 2 && direction != 3){
					board[index] = -3;
				}
				else{
					board[index] = -2;
				}

				// Special cells count twice.
				if(((x == posX[1]) && (y == posY[1])) ||
					((x == posX[2]) && (y == posY[2]))){
					board[41]++; board[41]++;
				}
				else{
					board[41]++;
				}

				// Next tile.
				if(direction == 0) x--;
				else if(direction == 1) x++;
				else if(direction == 2) y--;
				else y++;

				// Leaving the board, or reaching a cell that doesn't connect, ends the game as
				// blocked (1).
				if(x >= 0 && x < 6 && y >= 0 && y < 5){
					int next = board[(y*6 + x)];

					if(canFlowInto(aux, next)){
						board[39] = nextDirection(next);
						board[36] = x;
						board[37] = y;

						// board[35], the cells still to pass, stops at 0.
						if(board[35] > 0){
							board[35]--;
						}

						// Corners use animation 8, then 9 after one run; straights and crosses use
						// 7 and the end tile 10. The state is saved because the same sprite also
						// paints other cells and the queue.
						if(next > 5 && next < 10){
							sprites[0].setAnimation(8);
						}
						else if(next != 3){
							sprites[0].setAnimation(7);
						}
						else{
							sprites[0].setAnimation(10);
						}

						storeSprite(0, sprites[0]);
					}
					else{
						gameState = 1;
					}
				}
				else{
					gameState = 1;
				}
				board[38] = 0;
			}
			else{

				int index = y*6 + x;
				// Inside a corner the saved animation is advanced; when animation 8 finishes it
				// switches to 9.
				if(board[index] > 5 && board[index] < 10){
					sprites[0].setState(savedAnimation[0], savedFrame[0], savedFrameTime[0], savedLooping[0]);
					if(sprites[0].animate(true) && savedAnimation[0] == 8){
						 sprites[0].setAnimation(9);
					}
					storeSprite(0, sprites[0]);
				}

				// On the end tile, one step before the cell would be left, the game ends: won (2)
				// if enough cells were passed, blocked (1) if not.
				if(board[(y*6 + x)] == 3 && board[38] == (length - 1)){
					if(board[35] == 0){
						 return 2;
					}
					return 1;
				}
			}

			// The current cell is repainted into the board image on every flow step.
			updateCellSprite();
			this.timers[1] = System.currentTimeMillis();
		}
		return gameState;
	}

	/** Runs the pipe game. */
	private void updatePipeGame() throws Exception{

		// Sub-states: 34 builds a board, 35 plays, 36 is lost and 37 won; -5 is the tutorial.
		if(this.gameSubState == 35){

			int bonusTime = pipeTimeLimits[levels[1]];
			// The endless mode uses its own shrinking limit instead of the table value.
			if(levels[1] == 5){
				bonusTime = this.bonusTimes[0];
			}

			moveCursor();

			sprites[1].update();

			if(this.keyAction){
				if(placeTile()){
					paintPlacedTile();
					advanceTileQueue();
				}
				this.keyAction = false;
			}

			int state;
			// The flow runs only after the placement time is over (triggered); a result of 1 or 2
			// ends the board.
			if(this.triggered && ((state = advanceFlow()) == 1 || state == 2)){
				this.gameSubState = 36;
				// Each passed cell is worth 10 and special cells twice; a completed board doubles
				// that and adds 2500. Example: 12 passes including one special cell make board[41]
				// 13, a bonus of 130 and 2500 + 260 = 2760.
				int bonus = this.board[41]*10;
				if(state == 2){
					if(levels[1] == 5){
						// Endless mode: next board.
						this.score += 2500 + (bonus << 1);
						// On difficulty 5 a completed board leads straight to a new one, with no
						// result screen. bonusTimes[1] adds up the boards' scores, and the next
						// board counts from 0.
						this.bonusTimes[1] += this.score;
						this.score = 0;
						this.gameSubState = 34;
						return;
					}
					this.gameSubState = 37;
					this.score += 2500 + (bonus << 1);
					this.board[41] = 0;
				}
				else if(levels[1] != 5){
					// A blocked flow still scores its passes. In endless mode the total of earlier
					// boards is added as well.
					score += bonus;
				}
				else{
					score += bonus;
					score += this.bonusTimes[1];
					if(this.bonusTimes != null){
						this.bonusTimes = null;
					}
				}

				this.playResultMusic();
				this.setScreenState(18, true);
			}

			// When the limit passes, the flow starts and the clock hides. In the last 5 seconds
			// the clock flashes.
			if(!this.triggered && System.currentTimeMillis() > this.timers[0] + bonusTime*1000L){
				this.triggered = true;
				visible = false;
			}
			else if(!this.triggered && System.currentTimeMillis() > this.timers[0] + (bonusTime-5)*1000L){
				this.visible = !this.visible;
			}
			else if(!this.triggered){
				this.visible = true;
			}
			else visible = false;
			return;
		}

		if(this.gameSubState == 34){
			triggered = false;

			if(this.posX != null){
				this.posX = null;
			}

			if(this.posY != null){
				this.posY = null;
			}
			this.posX = new int[3];
			this.posY = new int[3];

			// The cursor starts at column 2, row 3, and -1 marks both special cell slots as
			// unused.
			this.posX[0] = 2;
			this.posY[0] = 3;
			this.posX[2] = this.posX[1] = -1;
			this.posY[2] = this.posY[1] = -1;

			if(timers != null){timers = null;}
			timers = new long[3];

			// In the endless mode each board has less time.
			if(this.levels[1] == 5){
				// The first endless board gets the full difficulty 5 time of 120 s.
				if(this.bonusTimes == null){
					this.bonusTimes = new int[2];
					this.bonusTimes[1] = this.bonusTimes[0] = 0;

					this.bonusTimes[0] = pipeTimeLimits[this.levels[1]];
				}
				else{
					// Each further endless board gets 10 seconds less (pipeTimeLimits[6]), down to a
					// minimum of 10: 120, 110, 100 and so on.
					this.bonusTimes[0] -= pipeTimeLimits[this.levels[1]+1];
					if(this.bonusTimes[0] < pipeTimeLimits[this.levels[1]+1]){
						this.bonusTimes[0] = pipeTimeLimits[this.levels[1]+1];
					}
				}
			}

			if(savedAnimation != null){savedAnimation = null;}
			if(savedFrame != null){savedFrame = null;}
			if(savedFrameTime != null){savedFrameTime = null;}
			if(savedLooping != null){savedLooping = null;}

			savedAnimation = new int[1];
			savedFrame = new int[1];
			savedFrameTime = new long[1];
			savedLooping = new boolean[1];

			// The saved flow animation starts as animation 10 of the tile sprite.
			this.sprites[0].setAnimation(10);
			storeSprite(0, sprites[0]);

			if(this.board != null){
				this.board = null;
			}

			this.board = new int[42];

			// Special cells on higher difficulties.
			if(this.levels[1] >= 3){
				int teamND = 0;
				// randomDigit(30) never returns 10, so cell 10 is never chosen as special.
				int aux = randomDigit(30);
				if(this.levels[1] == 4){
					teamND = randomDigit(30);
				}

				if(aux == teamND){
					for(; aux == teamND; teamND = randomDigit(30)){}
				}

				// A pick on the start cell 14 or the end cell 15 is moved one row up for the first
				// special cell (to 8 or 9) and one row down for the second (to 20 or 21).
				if(aux == 14 || aux == 15){
					aux -= 6;
				}
				if(this.levels[1] == 4 && (teamND == 14 || teamND == 15)){
					teamND += 6;
				}

				this.board[aux] = 1;
				if(this.levels[1] == 4){
					this.board[teamND] = 1;
				}
			}

			// Cell 14 (column 2, row 2) is the start and cell 15 (column 3, row 2) the end. Every
			// other cell is emptied unless it is special.
			int i;
			for(i = 0; i < 30; i++){
				if(i == 14){
					this.board[i] = 2;
				}
				else if(i == 15){
					this.board[i] = 3;
				}
				else if(this.board[i] != 1){
					this.board[i] = 0;
				}
			}

			// Entries 30 to 34 hold the queue of five random tiles.
			for(; i < 35; i++){
				this.board[i] = pickTileType();
			}

			// Then, in order: 35 the cells to pass, from scS; 36 and 37 the flow cell, column 2
			// and row 2, the start; 38 the step counter; 39 the flow direction 3, down; 40 the end
			// tile's direction 3.
			this.board[i++] = scS[this.levels[1]];
			this.board[i++] = 2;
			this.board[i++] = 2;
			this.board[i++] = 0;
			this.board[i++] = 3;
			this.board[i] = 3;

			// Background.
			Graphics g = images[0].getGraphics();

			// images[0] holds the board, drawn in full once here. Afterwards only changed cells
			// are painted into it, through paintCell and updateCellSprite, and drawPipeGame copies
			// it to the screen whole.
			for(int h = 0; h < images[0].getHeight(); h+=images[1].getHeight()){
				for(int w = 0; w < images[0].getWidth(); w+=images[1].getWidth()){
					g.drawImage(images[1], w, h, Graphics.TOP | Graphics.LEFT);
				}
			}

			for(int h = 0; h < 5; h++){
				for(int w = 0; w < 6; w++){
					paintCell(board[h*6+w], w, h);
				}
			}

			// board[41] counts passed cells for the bonus.
			this.board[41] = 0;
			// timers[0] starts the placement time that runs before the flow.
			this.timers[0] = System.currentTimeMillis();
			this.gameSubState = 35;
			return;
		}

		if(this.gameSubState == -5){
			if(this.tutorialStarted){

				this.updateTutorial();

				if(System.currentTimeMillis() > this.screenTimer + 500L){
					demoStep++;
					// pipeDemoTiles holds column, row and tile triples. drawPipeGame draws the entries
					// before index demoStep, and one more entry becomes visible every 500 ms. The
					// index wraps at the table length.
					if(demoStep >= pipeDemoTiles.length){
						 demoStep = 0;
					}
					this.screenTimer = System.currentTimeMillis();
					return;
				}
			}
			else{
				// On the first frame, a real board is built through sub-state 34, so the tutorial
				// draws over it, and the sub-state is set back to -5.
				this.gameSubState = 34;
				this.updatePipeGame();
				this.gameSubState = -5;
				this.tutorialStarted = true;
				demoStep = 0;
			}
		}
	}

	/** Moves the bubble game paddle and the bubbles it holds. */
	private void movePaddle(){
		if(keyLeft){
			// The paddle column runs from 0 to 4, and held bubbles take the same column, so a
			// throw starts where the paddle is.
			if(this.velX > 0) this.velX--;
			keyLeft = false;
		}

		if(keyRight){
			if(this.velX < 4) this.velX++;
			keyRight = false;
		}

		for(int i = 0; i < this.bubbleCount; i++){
			this.board[(this.bubbleSlot[i]+(32*2))] = velX;
		}
	}

	/**
	 * The 32 bubble slots are four parallel arrays starting at index, index+32, index+64 and
	 * index+96: state, type, column and row.
	 */
	private void clearCell(int index, boolean b1, boolean b2, boolean b3, boolean b4){
		if(b1){
			this.board[index] = 0;
		}

		if(b2){
			this.board[index+32] = 0;
		}

		if(b3){
			 this.board[index+(32*2)] = 0;
		}

		if(b4){
			 this.board[index+(32*3)] = 0;
		}
	}

	/** Throws the last caught bubble when fire is pressed. */
	private void releaseBubble(){
		if(keyAction){
			// Throws are at least 750 ms apart, and the most recently caught bubble goes first.
			if(System.currentTimeMillis() > timers[5] + 750L){
				bubbleCount--;

				if(bubbleCount >= 0){
					int bubbleIndex = this.bubbleSlot[bubbleCount];
					this.board[bubbleIndex] = 4;

					// With one bubble left after the throw, that bubble moves back up one row,
					// undoing the push from the second catch.
					if(bubbleCount == 1){
						this.board[(this.bubbleSlot[bubbleCount-1]+(32*3))]--;
					}
				}
				else bubbleCount = 0;

				this.timers[5] = System.currentTimeMillis();
			}
			keyAction = false;
		}
	}

	/** Random bubble color, with bit 8 set for a bonus star. */
	private int randomBubbleType(){
		// Colours 1 to 5. randomDigit(10) is spread over 0 to 9, so about one bubble in ten
		// carries the star bit.
		int result = randomDigit(5);

		if(randomDigit(10) == 3){ result |= 0x100; }

		return result;
	}

	/** Random column from 0 to 4. */
	private static int randomColumn(){
		int speed = 0;
		int a = 65535;

		// The first random value is drawn and discarded.
		GameCanvas.nextRandom();

		// Five bands of 13107 map to columns 0 to 4.
		int aux = GameCanvas.nextRandom() & a;

		if(aux >= 13107 && aux < 26214){
			speed = 1;
		}
		else if(aux >= 26214 && aux < 13107 * 3){
			speed = 2;
		}
		else if(aux >= 13107 * 3 && aux < 13107 * 4){
			speed = 3;
		}
		else if(aux >= 13107 * 4){
			speed = 4;
		}

		return speed;
	}

	/** Adds a falling bubble when the spawn interval passed. */
	private void spawnBubble(){
		// The interval shrinks with the goal level, from 5000 ms to 2225 ms. One bubble is added
		// per interval, in the first free slot, and none while all 32 slots are busy.
		if(System.currentTimeMillis() > this.timers[0] + bubbleSpawnIntervals[goalIndex]){
			for(int i = 25; i < (25+32); i++){
				if(this.board[i] == 0){
					this.board[i] = 1;
					this.board[i+32] = randomBubbleType();
					this.board[i+(32*2)] = randomColumn();
					this.board[i+(32*3)] = 0;

					this.timers[0] = System.currentTimeMillis();
					return;
				}
			}
		}
	}

	/** Moves the falling bubbles down; the paddle catches those in its column. */
	private void updateBubbles(){
		// Falling bubbles move one row per second.
		if(System.currentTimeMillis() > this.timers[1] + 1000){

			for(int i = 25; i < (25+32); i++){
				if(this.board[i] == 1){
					this.board[i+(32*3)]++;
					// Row 8 is the paddle row, as drawBubbleGame places the paddle 8 rows down. A
					// bubble reaching it is caught if the paddle is in its column and fewer than
					// three bubbles are held; otherwise it is missed.
					if(this.board[i+(32*3)] >= 8){
						if(this.board[i+(32*2)] == velX && bubbleCount < 3){
							this.board[i] = 2;
							this.bubbleSlot[bubbleCount] = i;

							// Caught bubbles stack downward. The first catch moves its bubble to
							// row 9, and the second moves both down one more; a third catch
							// doesn't move them.
							if(bubbleCount <= 1){
								for(int b = 0; b <= bubbleCount; b++){
									this.board[(this.bubbleSlot[b]+(32*3))]++;
								}
							}
							bubbleCount++;
						}
						else{
							this.board[i] = 3;
							this.timers[4] = System.currentTimeMillis();
						}
					}
				}
			}
			this.timers[1] = System.currentTimeMillis();
		}

		// board[153] is a pixel offset inside the row for smooth drawing. With 10-pixel sprites
		// the step is 100 ms, so 500 ms after a row step the bubbles are drawn 5 pixels lower.
		int elapsed = (int)(System.currentTimeMillis() - this.timers[1]);
		int step = 1000/sprites[0].getHeight();
		board[153] = elapsed/step;
	}

	/** Moves the thrown bubbles up and handles missed bubbles. */
	private void updateFalling(){

		// Every 250 ms, thrown bubbles move one row further, as row numbers grow toward the grid,
		// and missed bubbles are checked.
		if(System.currentTimeMillis() > this.timers[2] + 250L){
			for(int i = 25; i < (25+32); i++){
				if(this.board[i] == 4){
					this.board[i+(32*3)]++;
					// board[column] is the top grid cell of that column. A thrown bubble past row
					// 11 has reached the grid, which drawBubbleGame places 11 rows down, and starts
					// settling from row 0. If the top cell of the column is taken, the bubble is
					// missed at once, whatever its row.
					if(this.board[i+(32*3)] > 11 && this.board[this.board[i+(32*2)]] == 0){
						this.board[i] = 5;
						clearCell(i, false, false, false, true);
					}
					else if(this.board[this.board[i+(32*2)]] != 0){
						this.board[i] = 3;
						this.timers[4] = System.currentTimeMillis();
					}
				}
				else if(this.board[i] == 3){

					// A missed bubble flashes for 1 s, then costs a life and frees its slot; no
					// lives left means game over.
					if(System.currentTimeMillis() < this.timers[4] + 1000L){
						this.blink = !this.blink;
					}
					else{
						this.lives--;
						this.blink = false;

						clearCell(i, true, true, true, true);

						if(this.lives <= 0){
							this.gameSubState = 41;
						}
					}
				}
			}
			this.timers[2] = System.currentTimeMillis();
		}

		// board[154] is the pixel offset of thrown bubbles between steps.
		int elapsed = (int)(System.currentTimeMillis() - this.timers[2]);
		int step = 250/sprites[0].getHeight();
		board[154] = elapsed/step;
	}

	/** Drops the bubbles on the grid until they rest. */
	private boolean updateSettle(){
		boolean b1 = false;

		if(System.currentTimeMillis() > this.timers[3] + 250L){
			for(int i = 25; i < (25+32); i++){
				if(this.board[i] == 5){
					boolean landed = false;
					// The grid index is row*5 + column. A bubble falls while it is above the
					// bottom row 4 and the cell below is empty.
					int index = (this.board[i+(32*3)]*5) + this.board[i+(32*2)];

					if(this.board[i+(32*3)] < 4){
						if(this.board[index + 5] == 0){
							this.board[i+(32*3)]++;
						}
						else landed = true;
					}
					else landed = true;

					if(landed){
						b1 = true;
						// Landing writes the bubble type into the grid and marks the slot 6 for
						// resolveMatches.
						this.board[index] = this.board[i+32];
						this.board[i] = 6;
					}
				}
			}
			this.timers[3] = System.currentTimeMillis();
		}

		int elapsed = (int)(System.currentTimeMillis() - this.timers[3]);
		int step = 250/sprites[0].getHeight();
		board[155] = elapsed/step;
		return b1;
	}

	/** Marks a vertical match of three or four under a bubble. */
	private boolean matchVertical(int bubble, int index){
		// The colour is in bits 0 to 2, and bit 8 is the star, worth 200 for each starred cell
		// checked in a match.
		int value = bubble & 7;
		boolean b = true;
		boolean match5 = false;
		int scoreAux = 0;

		if(((bubble & 0x100) >> 8) == 1){
			scoreAux += 200;
		}

		// Only cells in rows 0 to 2 can start a run of three downward. The landed bubble sits on
		// top of its column, so nothing above it needs checking.
		if(index < 15){
			int row;
			for(row = 1; row < 3; row++){
				int c = this.board[index+(5*row)];
				if(((c & 0x100) >> 8) == 1) scoreAux += 200;
				if((c & 7) != value){
					b = false;
					break;
				}
			}

			// Three in a row were found; a fourth of the same colour below gives 500 instead of
			// 300.
			if(b){
				int next = index+(5*row);
				if(next < 25){
					int c = this.board[next];
					if(((c & 0x100) >> 8) == 1) scoreAux += 200;

					if((c & 7) == value){
						match5 = true;
					}
				}

				int limit = 3;
				if(match5) limit++;

				for(int k = 0; k < limit; k++){
					// Marking sets bit 3 and clears the blink counter bits 4..7, so blinkMatches
					// starts counting from 0.
					this.board[index+(k*5)] |= 8;
					this.board[index+(k*5)] &= ~0xF0;
				}

				if(!match5){
					score += 300;
				}
				else{
					score += 500;
				}
				this.score += scoreAux;
				goalCount++;
			}
			return b;
		}
		return false;
	}

	/**
	 * Counts, or with mark set marks, the bubbles of the same color beside a cell in its row.
	 * @return Length of the run.
	 */
	private int countHorizontal(int bubble, int index, int sIndex, int eIndex, boolean mark){
		int value = bubble & 7;
		int row = 1;
		int scoreAux = 0;
		int cell;

		if(mark){
			if(((bubble & 0x100) >> 8) == 1) scoreAux += 200;
			this.board[index] |= 8;
			this.board[index] &= ~0xF0;
		}

		// At most 4 cells are scanned each way, stopping at the row ends sIndex and eIndex or at
		// another colour; empty cells (colour 0) stop it too. Example: colours 2, 2, empty, 2, 2
		// with the bubble in the second cell gives a run of 2.
		for(int k = 1; k < 5 && (cell = index - k) >= sIndex; k++){
			int c = this.board[cell];
			if(mark && ((c & 0x100) >> 8) == 1) scoreAux += 200;
			if((c & 7) != value){
				break;
			}
			if(!mark){
				row++;
			}
			else{
				this.board[cell] |= 8;
				this.board[cell] &= ~0xF0;
			}
		}

		for(int k = 1; k < 5 && (cell = index + k) < eIndex; k++){
			int c = this.board[cell];
			if(mark && ((c & 0x100) >> 8) == 1) scoreAux += 200;
			if((c & 7) != value){
				break;
			}
			if(!mark){
				row++;
			}
			else{
				this.board[cell] |= 8;
				this.board[cell] &= ~0xF0;
			}
		}

		if(mark) this.score += scoreAux;

		return row;
	}

	/** Clears a horizontal run of three or more, scoring double after another match. */
	private boolean clearHorizontal(int bubble, int index, boolean toComplete){
		// sIndex is the first cell of the bubble's row: index 13 gives cells 10 to 14.
		int sIndex = index/5*5;
		int eIndex = sIndex + 5;
		int ma = 1;

		int row = countHorizontal(bubble, index, sIndex, eIndex, false);
		if(row >= 3){
			// toComplete is true when the vertical check matched, so a second direction doubles
			// its points.
			if(toComplete) ma++;
			countHorizontal(bubble, index, sIndex, eIndex, true);

			// Example: a run of 5 with the double gives 500*2 + 1000*2 = 3000.
			if(row == 3){
				score += 300*ma;
			}
			else{
				score += 500*ma;
				if(row > 4){
					for(int i = 0; i < row - 4; i++){
						score += 1000*ma;
					}
				}
			}
			goalCount++;
			return true;
		}
		return false;
	}

	/**
	 * Counts, or with mark set marks, the bubbles of the same color on a diagonal through a cell.
	 * @return Length of the run.
	 */
	private int countDiagonal(int bubble, int index, int sIndex, int eIndex, boolean toLeft, boolean mark){
		int value = bubble & 7;
		int row = 1;
		int scoreAux = 0;
		int tempIndex;

		if(mark){
			if(((bubble & 0x100) >> 8) == 1) scoreAux += 200;
			this.board[index] |= 8;
			this.board[index] &= ~0xF0;
		}

		// With toLeft, the scan goes up-left (index - 6k) and down-right (index + 6k); without it,
		// down-left (index + 4k) and up-right (index - 4k). sIndex and eIndex bound the columns,
		// and 0 to 24 bounds the rows.
		for(int k = 1; k < 5 && (tempIndex = index - k) >= sIndex; k++){
			int cell;
			if(toLeft){
				cell = tempIndex - 5*k;
			}
			else{
				cell = tempIndex + 5*k;
			}
			if(cell < 0 || cell >= 25){
				break;
			}
			int c = this.board[cell];
			if(mark && ((c & 0x100) >> 8) == 1) scoreAux += 200;
			if((c & 7) != value){
				break;
			}
			if(!mark){
				row++;
			}
			else{
				this.board[cell] |= 8;
				this.board[cell] &= ~0xF0;
			}
		}

		for(int k = 1; k < 5 && (tempIndex = index + k) < eIndex; k++){
			int cell;
			if(!toLeft){
				cell = tempIndex - 5*k;
			}
			else{
				cell = tempIndex + 5*k;
			}
			if(cell < 0 || cell >= 25){
				break;
			}
			int c = this.board[cell];
			if(mark && ((c & 0x100) >> 8) == 1) scoreAux += 200;
			if((c & 7) != value){
				break;
			}
			if(!mark){
				row++;
			}
			else{
				this.board[cell] |= 8;
				this.board[cell] &= ~0xF0;
			}
		}

		if(mark) this.score += scoreAux;

		return row;
	}

	/** Clears diagonal runs of three or more, scoring double after another match. */
	private boolean clearDiagonals(int bubble, int index, boolean toComplete){
		int sIndex = index/5*5;
		int eIndex = sIndex + 5;
		int ma = 1;
		boolean b = false;

		int upterRow = countDiagonal(bubble, index, sIndex, eIndex, true, false);
		int downterRow = countDiagonal(bubble, index, sIndex, eIndex, false, false);

		// Both diagonals share one multiplier, doubled when the horizontal check matched and
		// either diagonal has 3 or more.
		if(toComplete && ((upterRow >= 3) || (downterRow >= 3))) ma++;

		if(upterRow >= 3){
			countDiagonal(bubble, index, sIndex, eIndex, true, true);

			if(upterRow == 3){
				score += 300*ma;
			}
			else{
				score += 500*ma;
				if(upterRow > 4){
					for(int i = 0; i < upterRow - 4; i++){
						score += 1000*ma;
					}
				}
			}
			goalCount++;
			b = true;
		}

		if(downterRow >= 3){
			countDiagonal(bubble, index, sIndex, eIndex, false, true);

			if(downterRow == 3){
				score += 300*ma;
			}
			else{
				score += 500*ma;
				if(downterRow > 4){
					for(int i = 0; i < downterRow - 4; i++){
						score += 1000*ma;
					}
				}
			}
			goalCount++;
			b = true;
		}

		return b;
	}

	/** Checks the rested bubbles for matches. */
	private boolean resolveMatches(){
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		boolean matched = false;

		for(int i = 25; i < (25+32); i++){
			if(this.board[i] == 6){
				int index = (this.board[i+(32*3)]*5) + this.board[i+(32*2)];
				int bubble = this.board[i+32];
				// The checks chain: vertical, then horizontal doubled after a vertical match, then
				// diagonals doubled after a horizontal one.
				b1 = matchVertical(bubble, index);
				b2 = clearHorizontal(bubble, index, b1);
				b3 = clearDiagonals(bubble, index, b2);
				matched |= b1 || b2 || b3;

				// The slot is freed whether or not anything matched; the bubble itself stays in
				// the grid.
				clearCell(i, true, true, true, true);
			}
		}

		if(!matched) return false;
		return true;
	}

	/** Turns the grid bubbles above a cell into settling bubbles. */
	private void dropAbove(int index){
		// Each occupied cell above becomes a settling bubble in a free slot, at its own column and
		// row, so updateSettle lets it fall. With no free slot the cell stays where it is.
		for(int k = 1; k < 5 && index - k*5 >= 0; k++){
			if(board[index-(k*5)] != 0){
				for(int i = 25; i < (25+32); i++){
					if(board[i] == 0){
						board[i] = 5;
						board[i+32] = board[index-(k*5)];
						board[i+(32*2)] = (index-(k*5))%5;
						board[i+(32*3)] = (index-(k*5))/5;

						board[index-(k*5)] = 0;
						break;
					}
				}
			}
		}
	}

	/**
	 * From the bottom up, any empty cell with a bubble directly above it makes the bubbles of that
	 * column fall.
	 */
	private void fillGaps(){
		for(int i = 24; i >= 5; i--){
			if(board[i] == 0 && board[i-5] != 0){
				dropAbove(i);
			}
		}
	}

	/** Blinks the matched bubbles, then removes them or advances the goal level. */
	private void blinkMatches(){
		if(this.triggered){
			boolean g = false;

			for(int i = 0; i < 25; i++){
				if((this.board[i] & 8) == 8){

					// Bits 4 to 7 count blink frames up to 15, about 1.2 s at 76 ms per frame;
					// then the marked cell is removed.
					int count = (this.board[i] & 0xF0) >> 4;
					if(count < 15){
						count++;
						this.board[i] &= ~0xF0;
						this.board[i] |= count << 4;
					}
					else if(goalIndex < 9 && goalCount >= goalTable[goalIndex]){
						// If the goal is met when a cell finishes blinking, the level advances
						// instead of removing the cell; sub-state 39 then clears the whole board.
						this.goalTotal += goalCount;
						this.goalCount = 0;
						goalIndex++;
						timers[1] = timers[2] = System.currentTimeMillis();
						this.goalReady = false;
						this.gameSubState = 39;
					}
					else{
						board[i] = 0;
						dropAbove(i);
					}
					g = true;
				}
			}

			this.visible = !this.visible;
			// Blinking goes on as long as any marked cell remains.
			this.triggered = g;
		}
	}

	/**
	 * Order: the falling, thrown and settling steps come first. Matches found on landing then
	 * start the blink, finished cells are removed, and gaps are filled.
	 */
	private void updateBoard(){
		updateBubbles();
		updateFalling();
		if(updateSettle()){
			boolean b1 = resolveMatches();
			if(!this.triggered && b1){
				this.triggered = b1;
			}
		}
		blinkMatches();
		fillGaps();
	}

	/**
	 * The throw is handled before the board moves, and a new bubble spawns last.
	 */
	private void updateActive(){
		releaseBubble();
		updateBoard();
		spawnBubble();
	}

	/** Runs the bubble game. */
	private void updateBubbleGame() throws Exception{
		// Sub-states: 38 builds the game, 39 shows the goal level, 40 plays and 41 is game over;
		// -6 is the tutorial.
		if(this.gameSubState == 40){
			movePaddle();
			updateActive();
			return;
		}

		if(this.gameSubState == 39){
			// Goal level splash.
			if(System.currentTimeMillis() > timers[1] + 1000L){
				// timers[1] and timers[2] start together. The board is cleared within the first
				// second, the level number shows from 1 second on (in drawBubbleGame), and play starts
				// after 3 seconds.
				if(System.currentTimeMillis() > timers[2] + 3000L){
					this.gameSubState = 40;
					return;
				}
			}
			else if(!this.goalReady){
				// The board is cleared only once per splash, guarded by goalReady.
				int i;
				for(i = 0; i < 25; i++){
					board[i] = 0;
				}
				for(; i < 156; i++){
					board[i] = 0;
				}

				for(int k = 0; k < 3; k++){
					bubbleSlot[k] = 0;
				}

				bubbleCount = 0;
				// The paddle starts in the middle column.
				velX = 2;
				goalTotal = 0;
				goalCount = 0;
				this.triggered = false;
				this.goalReady = true;
				return;
			}
		}
		else{
			if(this.gameSubState == 41){
				// Game over.
				GameCanvas.releaseRandom();
				backgroundImage = null;
				this.playResultMusic();
				this.setScreenState(18, true);
				return;
			}

			if(this.gameSubState == 38){
				if(board != null){
					board = null;
				}

				this.board = new int[156];
				bubbleSlot = new int[3];
				bubbleCount = 0;
				goalTable = new int[10];
				goalIndex = 0;

				// Matches needed per goal level. -1 on the tenth level means no goal, and
				// blinkMatches stops advancing at index 9.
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
				for(i = 0; i < 25; i++){
					board[i] = 0;
				}
				for(; i < 156; i++){
					board[i] = 0;
				}

				for(int k = 0; k < 3; k++){
					bubbleSlot[k] = 0;
				}

				if(timers != null){
					timers = null;
				}

				timers = new long[6];
				velX = 2;

				this.goalTotal = 0;
				this.goalCount = 0;
				// The player starts with three lives.
				this.lives = 3;
				this.goalReady = false;
				this.blink = false;
				timers[1] = timers[2] = System.currentTimeMillis();
				this.gameSubState = 39;
				return;
			}

			if(this.gameSubState == -6){
				if(this.tutorialStarted){
					this.updateTutorial();
					return;
				}
				this.gameSubState = 38;
				updateBubbleGame();
				this.gameSubState = -6;
				this.tutorialStarted = true;
			}
		}
	}

	/** Runs the team play screen between games. */
	private void updateTeamSelect() throws Exception{
		// Nothing advances while the quit prompt is up.
		if(this.quitPromptShown) return;

		// First frame after a result: a won game sets its level to maxTeamLevel and saves with
		// minTeamLevel for both games, while a failed one sets teamFailed. The progress screen
		// then opens.
		if(!teamScreenShown && !nextTeamPending){

			this.repaint();
			this.serviceRepaints();

			if(allEqual){
				if(maxTeamLevel <= 5){
					levels[teamOrder[teamIndex]] = maxTeamLevel;
					saveState();
				}
			}
			else {teamFailed = true;}

			if(screen != null){
				disposeScreen();
			}

			openScreen(0, 0, getWidth(), getHeight(), false, false, false, false, true, true);

			this.animStep = 0;
			teamScreenShown = true;
			this.keyAction = false;
		}

		if(teamScreenShown && !nextTeamPending){

			// Blinks the reached difficulty.
			if(allEqual && (animStep <= 9)){
				// For 10 frames the reached difficulty toggles between maxTeamLevel and one below,
				// as a blink; after that it is set to maxTeamLevel.
				if(levels[teamOrder[teamIndex]] == maxTeamLevel && (this.levels[teamOrder[teamIndex]] > 0)){
					levels[teamOrder[teamIndex]]--;
				}
				else if(maxTeamLevel <= 5){
					levels[teamOrder[teamIndex]] = this.maxTeamLevel;
				}
				this.animStep++;
				return;
			}

			if(allEqual && (this.levels[teamOrder[teamIndex]] != maxTeamLevel) && (maxTeamLevel <= 5)){
				levels[teamOrder[teamIndex]] = maxTeamLevel;
			}

			// After the blink, fire moves on to the next game, or after the second game decides
			// between the won (20) and lost (19) screens.
			if(this.keyAction){
				teamIndex++;
				if(teamIndex >= 2){
					allEqual = true;

					for(int i = 0; i < 2; i++){
						if(levels[teamOrder[i]] != this.maxTeamLevel){
							allEqual = false;
							break;
						}
					}

					if(allEqual){
						this.gameSubState = 43;
						this.setScreenState(20, true);
						return;
					}
					this.gameSubState = 47;
					this.setScreenState(19, false);
					return;
				}
				nextTeamPending = true;
				return;
			}
		}
		else if(nextTeamPending){
			// Load the next game through state 8, or go to the lost screen if the last game
			// failed.
			nextTeamPending = false;
			teamScreenShown = false;
			if(!teamFailed){
				drawingBusy = false;
				setScreenState(8, false);
				return;
			}
			this.gameSubState = 47;
			this.setScreenState(19, false);
		}
	}

	/** Saves the progress with the lowest team play difficulty for both games. */
	private boolean saveState(){
		boolean canContinue = true;

		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(this.saveFlags);
			dos.writeInt(this.totalScore);

			for(int i = 0; i < 2; i++){
				// Same record layout as saveGame, except both difficulties are written as
				// minTeamLevel, the lowest difficulty when team play started.
				dos.writeInt(this.minTeamLevel);
			}

			for(int i = 0; i < 3; i++){
				dos.writeInt(bestScores[i]);
			}
			byte[] b = baos.toByteArray();
			RecordStore r = RecordStore.openRecordStore("gurusave", true);
			if(r.getNumRecords() > 0){
				r.setRecord(1, b, 0, b.length);
			}
			else{
				r.addRecord(b, 0, b.length);
			}

			dos.close();
			baos.close();
			r.closeRecordStore();
		}
		catch(Exception e){
			canContinue = false;
		}
		return canContinue;
	}

	/** Team play won. */
	private void updateTeamWon() throws Exception{
		// 43 frees the screen and makes the reached levels the new backup; 44 waits a second, adds
		// the run's scores and saves; -8 shows the closing text.
		if(this.gameSubState == 43){
			disposeScreen();
			this.saveUnlockedLevels();
			this.screenTimer = System.currentTimeMillis();
			this.gameSubState = 44;
			return;
		}

		if(this.gameSubState == 44){
			if(System.currentTimeMillis() > this.screenTimer + 1000L){
				if(allEqual){
					totalScore += this.scoreAccum;
					saveGame();
				}
				this.tutorialStarted = false;
				keyAction = keyRight = keyLeft = keyDown = keyUp = false;

				this.gameSubState = -8;
				return;
			}
		}
		else if(this.gameSubState == -8){
			if(this.tutorialStarted){
				this.updateTutorial();
				return;
			}

			this.tutorialStarted = true;
			this.pageOffset = 0;
			this.messageIndex = 0;
			this.messageStep = 0;
			// messageStep starts at 1 on a win, which updateTutorialStage expects for the first
			// page.
			if(this.allEqual) this.messageStep++;

			this.tutorialBg = null;
			this.pageStarts = null;
			this.pageCount = 0;
		}
	}

	/** Team play lost. */
	private void updateTeamLost() throws Exception{
		if(this.gameSubState == 47){
			if(screen != null){
				disposeScreen();
			}

			if(backgroundImage != null){
				backgroundImage = null;
			}

			// The lost screen needs a background, since paint in state 19 tiles it.
			backgroundImage = loadImage("/febg.png");
			this.tutorialStarted = false;
			this.keyAction = this.keyRight = this.keyLeft = this.keyDown = this.keyUp = false;
			this.gameSubState = -9;
			return;
		}

		if(this.gameSubState == -9){
			if(!this.tutorialStarted){
				this.pageOffset = 0;
				this.messageIndex = 0;
				this.messageStep = 0;
				this.tutorialBg = null;
				this.pageStarts = null;
				this.pageCount = 0;

				this.tutorialStarted = true;
			}

			if(this.tutorialStarted){
				this.updateTutorial();
				return;
			}
		}
		else if(this.gameSubState == 48){
			// Sub-state 48 returns to the menu at history entry 1.
			backgroundImage = null;
			this.gameSubState = 0;
			this.pendingHistory = 1;
			this.quitPromptShown = false;
			this.setScreenState(6, false);
		}
	}

	/** Updates the current screen once per frame. */
	private void updateState() throws Exception{
		if(this.screenState == -1){
			// The debug level screen only rebuilds its text after a key has cleared it.
			if(levelDebugText == null){
				levelDebugText = new StringBuffer().append("Tea:").append(Integer.toString(levels[1])).append("\\n").append("Coin:").append(Integer.toString(levels[0])).toString();
			}
			return;
		}

		// While hidden, no state advances.
		if(this.hidden) return;

		switch(this.screenState){
			case 0:
				// Three logo screens of 2 s each; a key can skip each one in keyPressed.
				if(System.currentTimeMillis() > this.screenTimer + 2000L){
					this.splashImage = null;
					this.setScreenState(1, true);
					return;
				}
				if(this.splashImage == null){
					this.splashImage = loadImage("/paramount.png");
					return;
				}
				break;
			case 1:
				if(System.currentTimeMillis() > this.screenTimer + 2000L){
					this.splashImage = null;
					this.setScreenState(2, true);
					return;
				}
				if(this.splashImage == null){
					this.splashImage = loadImage("/playerx.png");
					return;
				}
				break;
			case 2:
				if(System.currentTimeMillis() > this.screenTimer + 2000L){
					this.setScreenState(3, false);
					return;
				}
				if(this.splashImage == null){
					this.splashImage = loadImage("/tag.png");
					return;
				}
				break;
			case 3:
				// Loads fonts, logo, save and texts.
				if(this.splashImage == null){this.splashImage = loadImage("/tag.png");}

				// Four loading steps; loadStep 30 makes the partial slot fill quickly.
				this.setLoadingBar(4, 30);
				this.drawingBusy = true;

				this.repaint();
				this.serviceRepaints();

				fontSmall = loadFont("/fontsmall.png", "/fontsmall.bin", "/fontsmall.prop", null, true);
				this.loadProgress++;

				this.repaint();
				this.serviceRepaints();

				// One font serves both roles.
				fontLarge = fontSmall;
				this.loadProgress++;

				this.repaint();
				this.serviceRepaints();

				this.logoImage = loadImage("/gurularge.png");
				this.loadProgress++;

				this.repaint();
				this.serviceRepaints();

				// The best scores must exist before loadSave reads into them.
				bestScores = new int[3];
				for(int i = 0; i < 3; i++){
					bestScores[i] = 0;
				}
				this.resetLoadingBar();
				this.repaint();
				this.serviceRepaints();

				loadSave();

				// With the promotional screens set for boot, the slideshow (23) runs before the
				// sound question.
				if(!checkLaunchMode(true)){
					this.setScreenState(5, true);
				}
				else{
					this.quitPromptShown = false;
					this.setScreenState(23, false);
				}

				if(strings == null){
					// The texts load last, into 92 entries, the range drawTutorial accepts for
					// labels.
					strings = new String[92];
				}

				this.loadStrings();
				this.loadProgress++;

				this.repaint();
				this.serviceRepaints();

				this.drawingBusy = false;
				return;
			case 4:
			case 7:
			case 21:
				// Menu states run the ArrowScreen. During the how-to-play tutorial (-7), keys page
				// the text instead.
				if(screen != null){
					if(this.gameSubState != -7){
						int action = screen.processKey();
						this.handleMenuOption(action);
						if(action == 36){
							// How to play.
							this.tutorialStarted = true;
							this.pageOffset = 0;
							this.messageIndex = 0;
							this.messageStep = 0;
							this.tutorialBg = null;
							this.pageStarts = null;
							this.pageCount = 0;
							this.gameSubState = -7;
						}
						else if(this.screenState == 24){
							disposeScreen();
						}
					}
					else if(this.tutorialStarted){
						this.updateTutorial();
					}

					// The theme restarts whenever it has stopped while the main menu shows with
					// sound on.
					if((this.screenState == 7) && (this.soundOn) && (!this.isMusicPlaying()))
					{
						this.stopMusic();
						this.playMusic("/theme.mid", -1, -1);
						return;
					}
					break;
				}
				if(this.screenState == 21){
					// With no screen yet, the pause menu is built centred, six font lines high.
					int h = 4 * fontLarge.lineHeight() + (fontLarge.lineHeight() << 1);
					openScreen(0, (getHeight() >> 1) - (h >> 1), getWidth(), h, false, true, false, false, false, false);
					return;
				}
				break;
			case 6:
			{
				// Main menu.
				int posY = getHeight() >> 6;
				// The main menu sits below the logo and above the bottom label line.
				disposeScreen();
				this.loadMenuAssets();

				if(this.logoImage != null){
					posY += this.logoImage.getHeight();
				}

				if(openScreen(0, posY, getWidth(),
					getHeight() - posY - fontSmall.lineHeight(), false, false, false, true, false, true)){
					this.setScreenState(7, false);
				}
				return;
			}
			case 8:
				// Games 0 to 2 start through state 9; team play goes through state 16, which
				// starts the current team entry.
				if(this.loadLevelAssets()){
					if((this.gameMode >= 0) && (this.gameMode <= 2)){
						this.setScreenState(9, false);
						return;
					}
					this.setScreenState(16, false);
					return;
				}
				break;
			case 9:
				this.startRound(-1);
				return;
			case 10:
				this.updateCoinGame();
				return;
			case 11:
				this.updatePipeGame();
				return;
			case 12:
				this.updateBubbleGame();
				return;
			case 16:
				this.startRound(teamOrder[teamIndex]);
				return;
			case 17:
				this.updateTeamSelect();
				return;
			case 18:
				// Game result.
				if(backgroundImage == null){
					// The result step runs once. backgroundImage doubles as the done flag and is
					// loaded at the end.
					int mode = 0;

					if(this.gameMode != 3) mode = this.gameMode;
					else mode = teamOrder[teamIndex];

					int aux = scoreFor(mode);

					if(aux > getBestScore(mode)){
						setBestScore(mode, aux);
					}

					// In team play, a missed goal drops both levels back to the minimum.
					if(gameMode == 3){
						allEqual = reachedGoal(mode);
						if(!allEqual) {
							for(int i = 0; i < 2; i++){
								levels[i] = this.minTeamLevel;
							}
						}
						scoreAccum += aux;
						teamRoundActive = false;
					}

					unloadAssets();
					backgroundImage = loadImage("/febg.png");
					return;
				}
				break;
			case 19:
				this.updateTeamLost();
				return;
			case 20:
				this.updateTeamWon();
				return;
			case 22:
				// The exit state saves and stops the music once, then destroys the MIDlet after 2
				// s.
				if(System.currentTimeMillis() > this.screenTimer + 2000L){
					fontLarge.release();
					fontSmall.release();
					midlet.destroyApp(true);
					return;
				}
				if(!exiting){
					saveGame();
					this.stopMusic();
					System.gc();

					exiting = true;
				}

				if(this.splashImage == null){
					this.splashImage = loadImage("/tag.png");
					return;
				}
				break;
			case 23:
			case 24:
				this.updateSlideshow();
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the tutorial balloon.
	 * @param g Graphics.
	 * @param strIndex Text index for the right soft key label, or a value outside 1..91 for none.
	 */
	private void drawTutorial(Graphics g, int strIndex) throws Exception{

		if(this.tutorialBg != null){
			int x = ((getWidth()) >> 1) - (this.tutorialBg.getWidth() >> 1);
			int y = (getHeight()) - (this.tutorialBg.getHeight() + (this.tutorialBg.getHeight() >> 1));
			int w = this.tutorialBg.getWidth();
			int h = this.tutorialBg.getHeight();

			// y2 centres the whole lines that fit in the balloon: with height 60 and 12-pixel
			// lines, 60 - 12*4 = 12, halved to 6.
			int y2 = h - fontSmall.lineHeight() * (h/fontSmall.lineHeight() - 1) >> 1;

			int indent = fontSmall.stringWidth("M");

			String string = null;
			String rightLabel = null;

			// Head.
			if(this.tutorialHead != null){
				// The head sits above the balloon's left edge and overlaps it by an eighth of the
				// head's height.
				int padX = this.tutorialHead.getWidth()>>3;
				int padY = this.tutorialHead.getHeight() - (this.tutorialHead.getHeight()>>3);
				g.drawImage(this.tutorialHead, x + padX, y - padY, Graphics.TOP | Graphics.LEFT);
			}

			// Balloon.
			g.drawImage(this.tutorialBg, x, y, Graphics.TOP | Graphics.LEFT);

			// Message.
			if((this.gameSubState != -8) && (this.gameSubState != -9)){
				fontSmall.drawText(g, this.getMessage(), this.pageOffset,
					x + indent, y, w - (indent<<1), h, y2, false);
			}
			else{
				fontSmall.drawText(g, this.strings[this.messageIndex], this.pageOffset,
					x + indent, y, w - (indent<<1), h, y2, false);
			}

			if(this.showArrowUp && this.tutorialArrows != null){
				int arrowX = ((getWidth()) >> 1) - (this.tutorialArrows.getWidth() >> 1);
				int arrowY = y - (this.tutorialArrows.getHeight() >> 1);

				this.tutorialArrows.setAnimation(0);
				this.tutorialArrows.paint(g, arrowX, arrowY);
			}

			if(this.showArrowDown && this.tutorialArrows != null){
				int arrowX = ((getWidth()) >> 1) - (this.tutorialArrows.getWidth() >> 1);
				int arrowY = y + h - (this.tutorialArrows.getHeight() >> 1);

				this.tutorialArrows.setAnimation(1);
				this.tutorialArrows.paint(g, arrowX, arrowY);
			}

			// The left label is shown except on the team won text.
			if(this.gameSubState != -8) string = this.strings[47];
			if(strIndex > 0 && strIndex < 92){
				rightLabel = this.strings[strIndex];
			}

			if(string != null){
				fontSmall.drawString(g, string, 0, this.getHeight() - fontSmall.lineHeight(), false);
			}

			if(rightLabel != null){
				fontSmall.drawString(g, rightLabel, this.getWidth() - fontSmall.stringWidth(rightLabel), this.getHeight() - fontSmall.lineHeight(), false);
			}
		}
	}

	private void drawSplash(Graphics g){
		if(this.backgroundImage != null){
			g.drawImage(this.backgroundImage, (this.getWidth() >> 1) - (this.backgroundImage.getWidth() >> 1), (this.getHeight() >> 1) - (this.backgroundImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Tiles an image, or the menu background when null, over the screen. */
	private void fillBackground(Graphics g, Image image){
		// null selects the menu background. The tiles start at the top-left corner and repeat
		// across the screen.
		Image background = image;
		if(image == null) background = backgroundImage;

		if(background != null){
			int w = background.getWidth();
			int h = background.getHeight();

			for(int y = 0; y < this.getHeight(); y+=h){
				for(int x = 0; x < this.getWidth(); x+=w){
					g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/** Draws the right soft key label of the game screens. */
	private void drawPauseLabel(Graphics g){
		fontSmall.drawString(g, this.strings[45],
			this.getWidth() - fontSmall.stringWidth(this.strings[45]), this.getHeight() - fontSmall.lineHeight(), false);
	}

	/**
	 * Draws a coin game object in perspective, or with g null only computes its position.
	 * @param g Graphics, or null.
	 * @param index Object index, or -1 for the splash at the target.
	 * @param sprite Sprite index.
	 * @param shadow Whether the shadow on the ground is drawn.
	 * @param enemy Whether the object is drawn at the stored target position.
	 */
	private void drawBall(Graphics g, int index, int sprite, boolean shadow, boolean enemy){
		if(!enemy){
			int scale = 0;
			if(posZ[index] + depthOffset < 65536){
				scale = 256 - (sineOf(posZ[index] + depthOffset >> 10, false)>>2)*3;
			}
			else {scale = 80;}

			// This is the same perspective as depthFrame: the factor is scale·171>>8, which is
			// 171 at depth 0. Screen positions are anchored at x 64 and y 24 plus the projected
			// offsets, not at values taken from the screen size.
			int factor = scale*171 >> 8;

			// Example: the ball at x -2048 with width 4096 has its centre at 0, so x is 64 minus
			// half the sprite width. At y 10240, (12288 - 53248)*171 >> 16 is -107, so y is 131
			// minus half the height.
			int x = 64 + ((posX[index] + (sizeX[index] >> 1) + viewOffsetX)*factor >> 16) -
			(sprites[sprite].getWidth() >> 1);

			int height;
			// The shadow uses the floor height and is moved down a quarter sprite.
			if(shadow) height = this.groundY;
			else height = posY[index] + (sizeY[index] >> 1);

			int y = 24 - ((height + viewOffsetY)*factor >> 16) -
			(sprites[sprite].getHeight() >> 1);

			if(shadow){
				y += sprites[sprite].getHeight()>>2;
			}

			if(g != null)
			{
				sprites[sprite].paint(g, x, y);

				// Aiming angle.
				if(gameSubState == 3 && index == 0 && !shadow){
					// Aim marker frame: aimValue from -32 to 32 is shifted to 0 to 64 and divided
					// by the sprite's step.
					int frame = (aimValue + 32)/sprites[5].getStep();
					x += (sprites[sprite].getWidth()>>1) - (sprites[5].getWidth()>>1);
					y -= sprites[5].getHeight()>>1;
					sprites[5].setAnimation(frame);
					sprites[5].paint(g, x, y);
				}
			}

			// Projected points are cached: the ball's y for hideSunkCoin, and the target's point
			// once per shot for the enemy modes. Target 0 anchors half a sprite lower and target 2
			// a quarter sprite higher.
			if(index == 0){
				ballScreenY = y;
			}
			else if(index == 1 && targetY == -1 && targetX == -1){
				targetX = x;
				targetY = y;

				if(variant == 0){
					targetY += sprites[sprite].getHeight()>>1;
				}
				else if(variant == 2){
					targetY -= sprites[sprite].getHeight()>>2;
				}
			}
			return;
		}

		// The enemy mode paints at the cached point: 1 the target, 2 the second part one sprite
		// higher, and -1 the effect centred over sprite 2.
		if((targetY != -1) && (targetX != -1)){
			if(index == 1){
				sprites[sprite].paint(g, targetX + targetOffsetX, targetY + targetOffsetY);
				return;
			}
			if(index == 2){
				sprites[sprite].paint(g, targetX + targetOffsetX, targetY + targetOffsetY - sprites[sprite].getHeight());
				return;
			}
			if(index == -1){
				int x = targetX + ((sprites[2].getWidth() >> 1) - (sprites[sprite].getWidth() >> 1));
				int y = targetY - sprites[2].getHeight();
				sprites[sprite].paint(g, x, y);
			}
		}
	}

	/** Draws an image object of the coin game in perspective, or with g null only computes its position. */
	private void drawBubble(Graphics g, int index, int image, boolean enemy){
		if(!enemy){
			// Same projection as drawBall but without the far-depth cap; it serves target 1, which
			// sits at depth 40960.
			int scale = 256 - (sineOf(posZ[index] + depthOffset >> 10, false)>>2)*3;
			int factor = scale*171 >> 8;

			int x = 64 + ((posX[index] + (sizeX[index] >> 1) + viewOffsetX)*factor >> 16) -
			(this.images[image].getWidth() >> 1);

			int y = 24 - ((posY[index] + (sizeY[index] >> 1) + viewOffsetY)*factor >> 16) -
			(this.images[image].getHeight() >> 1);

			if(g != null)
			{
				g.drawImage(this.images[image], x, y, Graphics.TOP | Graphics.LEFT);
			}

			if(index == 1 && targetY == -1 && targetX == -1){
				targetX = x;
				targetY = y;
			}
			return;
		}

		if((targetY != -1) && (targetX != -1) && index == -2){
			// The effect image is drawn 24 right and 10 down from the cached target point.
			g.drawImage(this.images[image], targetX+24, targetY+10, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws the coin game. */
	private void drawCoinGame(Graphics g) throws Exception{
		fillBackground(g, this.images[3]);

		// Floor grid.
		if(this.debug){

			// The floor grid is drawn only when debug is set; sub-state 1 clears it.
			g.setColor(0x00FFFF00);
			for(int i = 0; i < 65536; i+=8192){
				setDebugPoints(-32768, groundY, i, false);
				setDebugPoints(-32768, groundY, i+8191, true);
				g.drawLine(this.debugX1, this.debugY1, this.debugX2, this.debugY2);

				setDebugPoints(32768, groundY, i, false);
				setDebugPoints(32768, groundY, i+8191, true);
				g.drawLine(this.debugX1, this.debugY1, this.debugX2, this.debugY2);

				setDebugPoints(-32768, groundY, i+8191, false);
				setDebugPoints(32768, groundY, i+8191, true);
				g.drawLine(this.debugX1, this.debugY1, this.debugX2, this.debugY2);
			}

		}

		// The scene is drawn from aiming to the result, in the order built by sortDrawOrder.
		if(this.gameSubState >= 3 && this.gameSubState <= 8){
			for(int i = 0; i < drawCount; i++){
				if((drawOrder[i] == 0) && (ballVisible))
				{
					// Coin and its shadow.
					if(posY[0] > groundY){
						drawBall(g, drawOrder[i], 4, true, false);
					}

					drawBall(g, drawOrder[i], 0, false, false);
				}
				else if(drawOrder[i] == 1){
					// Target.
					if(variant != 1){
						int sprite = 1;

						if(variant == 2){
							sprite = 7;
						}
						else if(variant == 3){
							sprite = 8;
						}
						if(visible){
							 drawBall(g, drawOrder[i], sprite, false, true);
						}

						if(visible && this.gameSubState == 8 && lastHitType == 1 && variant == 0){
							drawBall(g, -1, 6, false, true);
						}
					}
					else{
						if(visible){
							 drawBubble(g, drawOrder[i], 1, false);
						}

						if(visible && this.gameSubState == 8 && ((lastHitType == 1) || (lastHitType == 3))){
							drawBubble(g, -2, 2, true);
						}
					}

				}
				else if(drawOrder[i] == 2 && variant == 0){
					// Front of the bucket.
					if(visible){
						drawBall(g, drawOrder[i], 2, false, true);
					}
				}
				else if(drawOrder[i] >= 3 && drawOrder[i] < 10){
					// Aiming path.
					int index = drawOrder[i] - 3 >> 1;
					// Dots 3 to 9 use animations 0 to 3, two dots per animation, and dot 10 uses
					// animation 4.
					sprites[3].setAnimation(index);
					drawBall(g, drawOrder[i], 3, false, false);
				}
				else if(drawOrder[i] == 10){
					sprites[3].setAnimation(4);
					drawBall(g, drawOrder[i], 3, false, false);
				}
			}

			if(this.gameSubState == 8 && fontLarge != null){
				// The miss text shows unless target 0 got an inside hit, or another target got any
				// hit.
				if(lastHitType != 1 && (variant == 0 || lastHitType != 3)){
					fontLarge.drawString(g, this.strings[64], (this.getWidth() >> 1) - (fontLarge.stringWidth(this.strings[64]) >> 1), (this.getHeight() >> 1) - (fontLarge.lineHeight() >> 1), false);
				}
				else{
					fontLarge.drawString(g, this.strings[62], (this.getWidth() >> 1) - (fontLarge.stringWidth(this.strings[62]) >> 1), (this.getHeight() >> 1) - (fontLarge.lineHeight() >> 1), false);
				}
			}

			// Score.
			String scoreText;
			if(levels[0] < 5){
				scoreText = new StringBuffer().append(Integer.toString(this.score)).append("/").append(Integer.toString(scoreA[levels[0]])).toString();
			}
			else{
				scoreText = Integer.toString(this.score);
			}

			fontSmall.drawString(g, scoreText, this.getWidth() - fontSmall.stringWidth(scoreText), fontSmall.lineHeight() >> 2, false);

			if(levels[0] < 5){
				// Time left.
				int timer = (int)(45L - (System.currentTimeMillis() - this.timers[0])/1000L);
				// Example: 12.5 s after the start the clock shows 45 - 12 = 33.
				if(timer < 0) timer = 0;

				String timeText = Integer.toString(timer);

				int extra = fontLarge.stringWidth("77");

				// The clock and its digits are centred together, leaving room for two digits.
				int x = (getWidth() >> 1) - (images[0].getWidth() >> 1) - (extra >> 1);
				int baseY = images[0].getHeight();

				g.drawImage(images[0], x, baseY, Graphics.TOP | Graphics.LEFT);

				x += images[0].getWidth();
				int centerY = baseY + (Math.abs(images[0].getHeight() - fontLarge.lineHeight())>>1);

				fontLarge.drawString(g, timeText, x, centerY, true);
			}
			else{
				// Lives left.
				int x = 10;
				// One icon per remaining miss: 3 - lives.
				for(int i = 0; i < 3 - lives; i++){
					sprites[9].paint(g, x, 0);
					x += sprites[9].getWidth();
				}
			}
		}
		else if(this.gameSubState == 0){
			if(levels[0] < 5){
				String text = this.strings[69];
				// The goal text and the target score are centred as a two-line block.
				int jump = (this.getHeight() >> 1) - (fontSmall.lineHeight() + fontLarge.lineHeight() >> 1);

				fontSmall.drawString(g, text, (this.getWidth() >> 1) - (fontSmall.stringWidth(text) >> 1), jump, false);

				String goal = Integer.toString(scoreA[levels[0]]);

				jump += fontSmall.lineHeight();

				fontLarge.drawString(g, goal, (this.getWidth() >> 1) - (fontLarge.stringWidth(goal) >> 1), jump, true);
			}
			else{
				String text = this.strings[70];
				fontSmall.drawText(g, text, 0,
					(this.getWidth() >> 3),
					(this.getHeight() >> 1),
					(this.getWidth() - (this.getWidth() >> 2)),
					(this.getHeight() >> 1),
					0, false);
			}
		}
		else if(this.gameSubState == -1){
			this.drawTutorial(g, 45);
		}

		if(this.gameSubState != -1){
			this.drawPauseLabel(g);
		}
	}

	/** Reads the "Cheat" application property. */
	private static boolean readCheatFlag(){
		String cheat = null;

		try{
			cheat = midlet.getAppProperty("Cheat");
		}
		catch(Exception e){
			return false;
		}

		if(cheat != null){
			// Only the exact text True enables cheats; any other value, a missing property or a
			// failure disables them.
			if(cheat.compareTo("True") == 0){
				return true;
			}
			if(cheat.compareTo("False") == 0){
				return false;
			}
		}
		return false;
	}

	/** Drawing transform of a pipe tile for the current flow direction. */
	private int tileFrame(int tile) {
		int frame = 0;
		// Returns the transform passed to paint for a tile. Several tiles depend on board[39], so
		// the same tile can be drawn differently as the flow direction changes.
		int direction = this.board[39];

		if(tile == 5){
			frame = 5;
		}
		else if(tile == 6){
			if(direction == 3){
				frame = 4;
			}
		}
		else if(tile == 7){
			if(direction != 3){
				frame = 2;
			}
			else frame = 5;
		}
		else if(tile == 8){
			if(direction != 2){
				frame = 1;
			}
			else frame = 6;
		}
		else if(tile == 9){
			if(direction != 2){
				frame = 3;
			}
			else frame = 7;
		}
		else if(tile == 2){
			if(direction == 0){
				frame = 6;
			}
			else if(direction == 3){
				frame = 3;
			}
		}
		else if(tile == 3){
			int aux;
			if((aux = this.board[40]) == 1){
				frame = 5;
			}
			else if(aux == 3){
				frame = 3;
			}
		}
		return frame;
	}

	/** Draws a pipe tile, large or as a small queue tile. */
	private void drawTile(Graphics g, int tile, int x, int y, boolean visible){

		int frame = 4, spriteIndex = 0;
		int tileFrame = tileFrame(tile);

		// Frame choice: 0 empty, 1 special, 2 start, 3 end, 5 corners, 6 cross; any other value,
		// such as the straights and cells the flow left, keeps 4.
		if(tile == 10){
			frame = 6;
		}
		else if(tile > 5){
			frame = 5;
		}
		else if(tile == 0){
			frame = 0;
		}
		else if(tile == 2){
			frame = 2;
		}
		else if(tile == 3){
			frame = 3;
		}
		else if(tile == 1){
			frame = 1;
		}

		if(!visible){
			// Queue tiles other than the front one use the small sprite, whose animations sit 4
			// lower.
			frame -= 4;
			spriteIndex = 2;
		}

		sprites[spriteIndex].setAnimation(frame);
		sprites[spriteIndex].paint(g, x, y, tileFrame);
	}

	/** Paints a cell into the board image. */
	private void paintCell(int item, int x, int y){
		// Values above 10 aren't painted.
		if(item > 10){
			return;
		}

		if (x >= 0 && x < 6 && y >= 0 && y < 5){
			int w = sprites[0].getWidth();
			int px = x * w;
			int py = y * w;

			Graphics g = images[0].getGraphics();

			// The empty background goes first, so the new tile fully replaces the old one.
			drawTile(g, 0, px, py, true);
			drawTile(g, item, px, py, true);
		}
	}

	/** Paints the cell the flow is in, filled as far as the flow went. */
	private void updateCellSprite(){
		int x = board[36];
		int y = board[37];
		int frame = 0;

		if(x >= 0 && x < 6 && y >= 0 && y < 5){
			int tile;
			if((tile = board[6*y + x]) > 10){
				return;
			}

			Graphics g = images[0].getGraphics();
			int w = sprites[0].getWidth();
			int px = x * w;
			int py = y * w;

			if(tile != 4 && tile != 5 && tile != 10 && tile != -2 && tile != -3 && tile != 2 && tile != 3){
				frame = tileFrame(tile);
			}
			else{
				// For straights, crosses, start and end, a clip grows by one step per flow step
				// from the entry side, so the filled image shows as far as the flow has gone.
				// Example: 20-pixel tiles and 4 frames give a step of 5, so after 2 steps 10
				// pixels show.
				int step = sprites[0].getHeight() / sprites[0].getFrameCount(8);
				int direction = board[39];
				int clipH;
				int clipW;
				int clipX;
				int clipY;

				if(tile == 4){
					clipH = board[38] * step;
					clipW = w;
					clipX = px;
					if(direction == 2){
						clipY = py + w - clipH;
					}
					else{
						clipY = py;
					}
				}
				else if(tile == 5){
					frame = 5;
					clipW = board[38] * step;
					clipH = w;
					clipY = py;
					if(direction == 0){
						clipX = px + w - clipW;
					}
					else{
						clipX = px;
					}
				}
				else if(tile != 10 && tile != -2 && tile != -3){
					if(tile == 2){
						if(direction != 2 && direction != 3){
							frame = 6;
							clipW = board[38] * step;
							clipH = w;
							clipY = py;
							clipX = px + w - clipW;
						}
						else{
							clipH = board[38] * step;
							clipW = w;
							clipX = px;
							if(direction == 2){
								clipY = py + w - clipH;
							}
							else{
								clipY = py;
								frame = 3;
							}
						}
					}
					else if(direction != 2 && direction != 3){
						frame = 5;
						clipW = board[38] * step;
						clipH = w;
						clipY = py;
						clipX = px + w - clipW;
					}
					else{
						clipH = board[38] * step;
						clipW = w;
						clipX = px;
						if(direction == 2){
							clipY = py;
						}
						else{
							clipY = py + w - clipH;
							frame = 3;
						}
					}
				}
				else if(direction != 2 && direction != 3){
					frame = 5;
					clipW = board[38] * step;
					clipH = w;
					clipY = py;
					if(direction == 0){
						clipX = px + w - clipW;
					}
					else{
						clipX = px;
					}
				}
				else{
					clipH = board[38] * step;
					clipW = w;
					clipX = px;
					if(direction == 2){
						clipY = py + w - clipH;
					}
					else{
						clipY = py;
						frame = 3;
					}
				}
				// The clip applies to this Graphics only; paintCell asks images[0] for a new
				// Graphics each time.
				g.setClip(clipX, clipY, clipW, clipH);
			}
			// The flow animation state is restored before painting, because drawTile and the queue
			// change the shared sprite's animation.
			sprites[0].setState(savedAnimation[0], savedFrame[0], savedFrameTime[0], savedLooping[0]);
			sprites[0].paint(g, px, py, frame);
		}
	}

	private void paintPlacedTile(){
		paintCell(board[34], this.posX[0], this.posY[0]);
	}

	/** Draws the pipe game. */
	private void drawPipeGame(Graphics g) throws Exception{

		if(this.gameSubState == 35 || this.gameSubState == -5){
			int timer = 0;

			// Layout from top to bottom: the clock row, the board, then the queue.
			int aux = fontLarge.stringWidth("777");
			int tileW = sprites[0].getWidth();
			int w = tileW + (tileW>>3);

			int extra = 0;

			// Tiles still to pass.
			String string = Integer.toString(board[35]);

			fillBackground(g, images[1]);

			if(!triggered){
				int timeLimit = pipeTimeLimits[levels[1]];
				if(levels[1] == 5){
					timeLimit = this.bonusTimes[0];
				}

				if((timer = (int)(timeLimit - (System.currentTimeMillis() - this.timers[0])/1000L)) < 0){
					timer = 0;
				}

				if(timer > pipeTimeLimits[levels[1]]) visible = false;
			}

			// The tutorial shows the full limit as a clock that doesn't move.
			if(this.gameSubState == -5) timer = pipeTimeLimits[levels[1]];

			String timeText = Integer.toString(timer);

			int x = (getWidth() >> 1) + (images[0].getWidth() >> 1) - (images[2].getWidth() + aux);
			int top;
			int y = top = (images[2].getHeight() >> 1) + (images[2].getHeight() >> 4);

			if(visible){
				g.drawImage(images[2], x, y, Graphics.TOP | Graphics.LEFT);
			}

			int textX = x + images[2].getWidth();
			int textY = y + (Math.abs(images[2].getHeight() - fontLarge.lineHeight())>>1);

			if(visible){
				fontLarge.drawString(g, timeText, textX, textY, true);
			}

			// Board.
			int boardX = (getWidth() >> 1) - (images[0].getWidth() >> 1);
			int boardY;
			int queueY = boardY = top + (sprites[0].getHeight() + (sprites[0].getHeight() >> 2));

			g.drawImage(images[0], boardX, boardY, Graphics.TOP | Graphics.LEFT);

			queueY += images[0].getHeight() + (sprites[0].getHeight() >> 2);

			sprites[0].setAnimation(0);
			// Tile sprite animation 0 is the backdrop of the cells-to-pass counter.
			sprites[0].paint(g, boardX, textY);

			int countX = boardX + (Math.abs(sprites[0].getWidth() - fontLarge.stringWidth(string))>>1);
			int countY = textY + (Math.abs(sprites[0].getHeight() - fontLarge.lineHeight())>>1);

			fontLarge.drawString(g, string, countX, countY, true);

			// Queue of next tiles.
			int queueX = boardX + ((images[0].getWidth() >> 1) - (5*w >> 1));

			g.drawImage(images[3], boardX, queueY - (sprites[0].getHeight() >> 2), Graphics.TOP | Graphics.LEFT);

			// The queue slides one tile width over a second after a placement, as extra falls from
			// w to 0. Example: w 22 gives 45 ms per pixel, so at 450 ms extra is 12.
			if(System.currentTimeMillis() < this.timers[2] + 1000L){
				extra = w - (int)(System.currentTimeMillis() - this.timers[2]) / (1000 / w);
			}

			// The front tile (34) is drawn first, leftmost, at full size under the marker image;
			// the others use the small sprite.
			for(int i = 4; i >= 0; i--){
				if(i != 4){
					drawTile(g, this.board[30+i], queueX + extra, queueY, false);
				}
				else{
					drawTile(g, this.board[30+i], queueX + extra, queueY, true);
					g.drawImage(images[4], queueX, queueY, Graphics.TOP | Graphics.LEFT);
				}
				queueX += w;
			}

			// Cursor.
			int cursorX = boardX + posX[0] * sprites[0].getWidth();
			int cursorY = boardY + posY[0] * sprites[0].getHeight();

			// The next tile is previewed under the cursor.
			drawTile(g, this.board[34], cursorX, cursorY, true);
			sprites[1].paint(g, cursorX, cursorY);

			if(this.gameSubState == -5){
				// Tutorial demo tiles.
				int index = 0;
				// Each demo entry takes three table values: column, row and tile.
				while(index < this.demoStep){
					int dx = pipeDemoTiles[index++] * tileW;
					int dy = pipeDemoTiles[index++] * tileW;
					drawTile(g, pipeDemoTiles[index++], boardX + dx, boardY + dy, true);
				}

				this.drawTutorial(g, 45);
			}

			if(this.gameSubState != -5){
				drawPauseLabel(g);
			}
		}
	}

	/** Draws the bubble game. */
	private void drawBubbleGame(Graphics g) throws Exception{
		// Layout: the top strip images[0] holds lives, goal and score. Below it come the side
		// pieces, the falling area of 8 rows down to the paddle, and the 5 by 5 grid 3 rows lower,
		// at row 11.
		int w = sprites[0].getWidth();
		int h = sprites[0].getHeight();
		int paddleW = images[4].getWidth();
		boolean hasThrown = false;

		g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

		if(this.gameSubState != -6){
			// Lives.
			int x = 11;

			for(int i = 0; i < this.lives; i++){
				int graphic = 0;
				if(i == (this.lives - 1) && blink){
					 graphic++;
				}
				sprites[1].setAnimation(graphic);
				sprites[1].paint(g, x, 2);
				x += sprites[1].getWidth() + 1;
			}

			// Goal.
			String goal;
			if(this.goalTable[goalIndex] > 0){
				goal = new StringBuffer().append(Integer.toString(goalCount)).append("/").append(Integer.toString(this.goalTable[goalIndex])).toString();
			}
			else{
				goal = Integer.toString(goalCount);
			}

			// The goal and score positions, 68 and 108, are fixed pixels.
			fontSmall.drawString(g, goal, 68 - (fontSmall.stringWidth(goal) >> 1), 3, false);
		}

		// Score.
		String scoreText;
		// The shown score is capped at 99999.
		if(this.score < 99999){
			scoreText = Integer.toString(this.score);
		}
		else scoreText = Integer.toString(99999);
		fontSmall.drawString(g, scoreText, 108 - (fontSmall.stringWidth(scoreText) >> 1), 3, false);

		int top = 0 + images[0].getHeight();
		g.drawImage(images[1], 0, top, Graphics.TOP | Graphics.LEFT);

		int left = 0 + images[1].getWidth();

		int sideX = images[0].getWidth() - images[2].getWidth();
		g.drawImage(images[2], sideX, top, Graphics.TOP | Graphics.LEFT);

		int paddleY = top + h*8;
		int gridY = paddleY + h*3;

		int bottomY = getHeight() - images[3].getHeight();
		g.drawImage(images[3], 0, bottomY, Graphics.TOP | Graphics.LEFT);

		if(this.gameSubState != -6){
			for(int i = 25; i < (25+32); i++){
				// Falling, caught and missed bubbles are drawn from the top area; settling ones
				// from the grid; thrown ones in a later pass.
				if(this.board[i] != 1 && this.board[i] != 2 && this.board[i] != 3){
					if(this.board[i] == 5){
						// Settling bubble.
						int index = this.board[i+(32*3)]*5 + this.board[i+(32*2)];
						// Only a bubble that will still drop gets the in-row offset.
						boolean moving = this.board[i+(32*3)] < 4 && this.board[index+5] == 0;

						int bx = left + this.board[i+(32*2)]*w;
						int by = gridY + this.board[i+(32*3)]*h;
						if(moving){
							by += this.board[155];
						}

						sprites[0].setAnimation(this.board[i+32] & 7);
						sprites[0].paint(g, bx, by);

						if((this.board[i+32] & 0x100) >> 8 == 1){
							g.drawImage(images[5], bx + ((sprites[0].getWidth()>>1) - (images[5].getWidth()>>1)), by, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if(this.board[i] == 4){
						hasThrown = true;
					}
				}
				else{
					// Falling, caught or missed bubble.
					int bx = left + this.board[i+(32*2)]*w;
					int by = top + this.board[i+(32*3)]*h;
					int graphic = this.board[i+32] & 7;

					// Missed bubbles alternate between their normal and highlighted frames (+6).
					if(this.board[i] == 1) by += this.board[153];
					else if(this.board[i] == 3 && blink){
						 graphic += 6;
					}

					sprites[0].setAnimation(graphic);
					sprites[0].paint(g, bx, by);

					if((this.board[i+32] & 0x100) >> 8 == 1){
						g.drawImage(images[5], bx + ((sprites[0].getWidth()>>1) - (images[5].getWidth()>>1)), by, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// Paddle, lowered by the caught bubbles.
			int py = paddleY;
			// The paddle drops one row per held bubble, at most two.
			if(bubbleCount > 0){
				py += h;
				if(bubbleCount > 1){
					py += h;
				}
			}
			g.drawImage(images[4], left + velX*paddleW, py, Graphics.TOP | Graphics.LEFT);

			// Thrown bubbles are drawn after the paddle, so they appear over it.
			if(hasThrown){
				for(int i = 25; i < (25+32); i++){
					if(this.board[i] == 4){
						int bx = left + this.board[i+(32*2)]*w;
						int by = top + this.board[i+(32*3)]*h + this.board[154];

						sprites[0].setAnimation(this.board[i+32] & 7);
						sprites[0].paint(g, bx, by);

						if((this.board[i+32] & 0x100) >> 8 == 1){
							g.drawImage(images[5], bx + ((sprites[0].getWidth()>>1) - (images[5].getWidth()>>1)), by, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}

			// Grid.
			for(int j = 0; j < 5; j++){
				for(int i = 0; i < 5; i++){
					int cell = j*5 + i;
					if((board[cell] & 7) > 0 && (board[cell] & 7) <= 5){
						int graphic = board[cell] & 7;
						// Matched cells alternate with their highlighted frames (+6) while
						// blinkMatches toggles visible.
						if(visible && (board[cell] & 8) == 8) graphic += 6;

						sprites[0].setAnimation(graphic);
						sprites[0].paint(g, left + i*w, gridY + j*h);

						if((board[cell] & 0x100) >> 8 == 1){
							int offset = (sprites[0].getWidth()>>1) - (images[5].getWidth()>>1);
							g.drawImage(images[5], left + i*w + offset, gridY + j*h, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}

		if(this.gameSubState == 39){
			// Goal level.
			if(System.currentTimeMillis() > this.timers[1] + 1000L){
				String string = Integer.toString(goalIndex + 1);

				int lineH = fontLarge.lineHeight();
				// The title line and the level number are centred as one block.
				int baseY = (getHeight() >> 1) - (fontAlt.lineHeight() >> 1) - (lineH + (lineH>>1));

				fontLarge.drawString(g, this.strings[85], (getWidth() >> 1) - (fontLarge.stringWidth(this.strings[85]) >> 1), baseY, true);
				fontAlt.drawString(g, string, (getWidth() >> 1) - (fontAlt.stringWidth(string) >> 1), baseY + (lineH + (lineH>>1)), false);
			}
		}
		else if(this.gameSubState == -6){
			this.drawTutorial(g, 45);
		}

		if(this.gameSubState != -6){
			this.drawPauseLabel(g);
		}
	}

	/** Draws the team play screen. */
	private void drawTeamScreen(Graphics g) throws Exception{
		fillBackground(g, null);

		// While the progress screen is open, the menu screen object paints it.
		if(teamScreenShown && !this.quitPromptShown){
			if(screen != null){
				screen.paint(g, getWidth(), getHeight());
				return;
			}
		}
		else {
			if(this.quitPromptShown){
				this.drawQuitPrompt(g);
				return;
			}
			// Between screens a waiting text shows.
			if((!teamScreenShown) && (!nextTeamPending)){
				fontSmall.drawString(g, this.strings[88],
					(this.getWidth() >> 1) -
					(fontSmall.stringWidth(this.strings[88]) >> 1), this.getHeight() >> 1, false);
			}
		}
	}

	/** Draws the quit confirmation. */
	private void drawQuitPrompt(Graphics g) throws Exception{
		String string = this.strings[49];

		// Team play uses its own question text.
		if(gameMode == 3){
			string = this.strings[89];
		}

		fontSmall.drawText(g, string, 0, 0, 0, this.getWidth(), this.getHeight(),
			(this.getHeight() >> 1) - fontSmall.lineHeight(), false);

		String left = this.strings[41];
		String right = this.strings[42];
		fontSmall.drawString(g, left, 0, this.getHeight() - fontSmall.lineHeight(), false);

		fontSmall.drawString(g, right, this.getWidth() - fontSmall.stringWidth(right), this.getHeight() - fontSmall.lineHeight(), false);
	}

	/** Draws the result of a game. */
	private void drawGameResult(Graphics g) throws Exception{
		// Drawn only once updateState's result step has loaded the background.
		if(backgroundImage != null && !this.quitPromptShown){
			int mode = 0;

			if(this.gameMode != 3) mode = this.gameMode;
			else mode = teamOrder[teamIndex];

			int score = scoreFor(mode);
			int stars = getBestScore(mode);

			boolean reachedGoal = reachedGoal(mode);

			String message;
			// The throw and tile games below difficulty 5 show goal reached or missed; the bubble
			// game and difficulty 5 show a neutral text.
			if(mode != 2 && this.levels[mode] < 5){
				if(reachedGoal){
					message = this.strings[62];
				}
				else{
					message = this.strings[63];
				}
			}
			else{
				message = this.strings[65];
			}

			this.fillBackground(g, null);

			if(fontSmall != null && fontLarge != null){
				int y = fontSmall.lineHeight() >> 2;

				// Game name.
				fontLarge.drawString(g, this.strings[19 + mode], (this.getWidth() >> 1) - (fontLarge.stringWidth(this.strings[19 + mode]) >> 1), y, false);

				y += fontLarge.lineHeight() + (fontLarge.lineHeight() >> 1);

				fontLarge.drawString(g, message, (this.getWidth() >> 1) - (fontLarge.stringWidth(message) >> 1), y, false);

				y += fontLarge.lineHeight() + (fontLarge.lineHeight() >> 1);

				// Score.
				fontSmall.drawString(g, this.strings[66], (this.getWidth() >> 1) - (fontSmall.stringWidth(this.strings[66]) >> 1), y, false);

				y += fontLarge.lineHeight();
				fontLarge.drawString(g, Integer.toString(score), (this.getWidth() >> 1) - (fontLarge.stringWidth(Integer.toString(score)) >> 1), y, false);

				y += fontLarge.lineHeight() + (fontLarge.lineHeight() >> 1);

				// Best score.
				fontSmall.drawString(g, this.strings[67], (this.getWidth() >> 1) - (fontSmall.stringWidth(this.strings[67]) >> 1), y, false);

				y += fontLarge.lineHeight();
				fontLarge.drawString(g, Integer.toString(stars), (this.getWidth() >> 1) - (fontLarge.stringWidth(Integer.toString(stars)) >> 1), y, false);

				if(this.newBestScore){
					y += fontLarge.lineHeight() + (fontLarge.lineHeight() >> 1);
					fontSmall.drawString(g, this.strings[68], (this.getWidth() >> 1) - (fontSmall.stringWidth(this.strings[68]) >> 1), y, false);
				}

				String left;
				// The left label differs in team play.
				if(this.gameMode != 3) left = this.strings[48];
				else left = this.strings[43];
				String right = this.strings[46];

				fontSmall.drawString(g, left, 0, this.getHeight() - fontSmall.lineHeight(), false);
				fontSmall.drawString(g, right, this.getWidth() - fontSmall.stringWidth(right), this.getHeight() - fontSmall.lineHeight(), false);
			}
			return;
		}

		if(backgroundImage != null && this.quitPromptShown){
			this.fillBackground(g, null);
			this.drawQuitPrompt(g);
		}
	}

	protected final void paint(Graphics g) {
		// The debug level screen is drawn black with the current levels.
		if(this.screenState == -1){
			g.setColor(0x00000000);
			g.fillRect(0, 0, getWidth(), getHeight());

			if(levelDebugText != null){
				try {
					fontSmall.drawText(g, levelDebugText, 0, 0, 0,
						getWidth(), getHeight(), 0, false);
					fontSmall.drawString(g, this.strings[40], 0, this.getHeight() - fontSmall.lineHeight(), false);
					return;
				} catch (Exception e){
					return;
				}
			}
			return;
		}

		try{
			switch(this.screenState){
				case 0:
				case 1:
				case 2:
				case 3:
				case 22:
					g.setColor(0x00FFFFFF);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());

					if(this.splashImage != null){
						g.drawImage(this.splashImage,
							(this.getWidth() >> 1) - (this.splashImage.getWidth() >> 1),
							(this.getHeight() >> 1) - (this.splashImage.getHeight() >> 1),
							Graphics.TOP | Graphics.LEFT);
					}

					// The loading bar appears only while state 3 loads.
					if(this.drawingBusy && (this.screenState == 3)){
						 this.drawLoadingBar(g);
					}
					break;
				case 4:
				case 7:
				case 21:
				case 23:
				case 24:
					// The pause menu uses a flat colour instead of the tiled background.
					if(this.screenState != 21){
						g.setColor(0x00FFFFFF);
						g.fillRect(0, 0, this.getWidth(), this.getHeight());

						this.fillBackground(g, null);

						if(showTitle && this.logoImage != null){
							int posY = this.getHeight() >> 6;
							g.drawImage(this.logoImage, (this.getWidth() >> 1) - (this.logoImage.getWidth() >> 1), posY, Graphics.TOP | Graphics.LEFT);
						}
					}
					else{
						g.setColor(0x00CF30FF);
						g.fillRect(0, 0, this.getWidth(), this.getHeight());
					}

					if(screen != null && this.gameSubState != -7){
						screen.paint(g, this.getWidth(), this.getHeight());
					}

					if(this.gameSubState == -7){
						this.drawTutorial(g, -1);
					}
					break;
				case 5:
				{
					// Sound question.
					g.setColor(0x00C830FF);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());

					if(logoImage != null){
						g.drawImage(this.logoImage,
						(this.getWidth() >> 1) - (this.logoImage.getWidth() >> 1),
						(this.getHeight() >> 1) - (this.logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
					}

					fontLarge.drawText(g, this.strings[7], 0, 0, 0,
								getWidth(), getHeight(), this.getHeight() -
								(fontLarge.lineHeight() << 1) - fontSmall.lineHeight(), true);

					int size = getHeight() - fontSmall.lineHeight();
					fontSmall.drawString(g, this.strings[41], 0, size, false);
					fontSmall.drawString(g, this.strings[42], getWidth() - fontSmall.stringWidth(this.strings[42]), size, false);
					break;
				}
				case 6:
				case 8:
					if(this.backgroundImage != null){
						this.fillBackground(g, null);
						fontSmall.drawString(g, this.strings[88],
							(this.getWidth() >> 1) - (fontSmall.stringWidth(this.strings[88]) >> 1),
							(this.getHeight() >> 1), false);
					}

					// States 6 and 8 show the bar while assets load.
					if(this.drawingBusy){
						this.drawLoadingBar(g);
					}
					break;
				case 10:
					g.setColor(0x00000000);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());

					this.drawCoinGame(g);
					break;
				case 11:
					g.setColor(0x00000000);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());

					this.drawPipeGame(g);
					break;
				case 12:
					g.setColor(0x00000000);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());

					this.drawBubbleGame(g);
					break;
				case 17:
					if(backgroundImage != null){
						g.setColor(0x00000000);
						g.fillRect(0, 0, this.getWidth(), this.getHeight());

						this.drawTeamScreen(g);
					}
					break;
				case 18:
					g.setColor(0x00000000);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());

					this.drawGameResult(g);
					break;
				case 19:
					this.fillBackground(g, null);
					if(this.gameSubState == -9){
						System.out.println("bbbbbbbbbbbbbbbbb");
						this.drawTutorial(g, -1);
						break;
					}
					this.drawSplash(g);
					break;
				case 20:
					this.fillBackground(g, null);
					if(this.gameSubState == -8){
						this.drawTutorial(g, 46);
						break;
					}
					if(this.gameSubState != 45 && this.gameSubState != 46){
						break;
					}
					fontSmall.drawString(g, this.strings[46], this.getWidth() -
						fontSmall.stringWidth(this.strings[46]), this.getHeight() - fontSmall.lineHeight(), false);
					break;
				default:
					break;
			}

			// The paused overlay covers everything drawn before it.
			if(this.hidden){
				this.stopMusic();

				g.setColor(0x00000000);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());

				fontSmall.drawString(g, this.strings[58],
					(this.getWidth() >> 1) - (fontSmall.stringWidth(this.strings[58]) >> 1),
					(this.getHeight() >> 1), false);
				fontSmall.drawString(g, this.strings[44], 0, this.getHeight() - fontSmall.lineHeight(), false);
			}

			// Frames per second.
			if(FontRenderer.cheatsEnabled && FontRenderer.fpsEnabled && this.showFps && (fontSmall != null)){
				// The FPS and memory overlays need both the Cheat property and their codes.
				String string = Integer.toString(fpsDisplay);
				fontSmall.drawString(g, string, 0, 0, false);
			}

			if(FontRenderer.cheatsEnabled && this.showMemory && (fontSmall != null)){
				String strMem = Long.toString(Runtime.getRuntime().totalMemory());
				String strFree = Long.toString(Runtime.getRuntime().freeMemory());

				fontSmall.drawString(g, new StringBuffer().append("Heap:").append(strMem).toString(), 0, 0, false);
				fontSmall.drawString(g, new StringBuffer().append("Free:").append(strFree).toString(), 0, 0 + fontSmall.lineHeight(), false);
			}

			if(debugText != null && (fontSmall != null)){
				fontSmall.drawText(g, debugText, 0, 0, 0, this.getWidth(), (fontSmall.lineHeight() << 2), 0, false);
			}

			if(levelDebugText != null && (fontSmall != null)){
				fontSmall.drawText(g, levelDebugText, 0, 0, 16,
				this.getWidth(), (fontSmall.lineHeight() << 2), 0, false);
			}
		}
		catch(Exception e){}
	}

	protected final void keyPressed(int keyCode) {

		// While ArrowScreen.ready is set, entries 16, 17, 4 and 6 are ignored, and entries 12, 13,
		// 5 and 18 clear the flag before normal handling.
		if(ArrowScreen.ready){
			if(keyCode == GameCanvas.keyCodes[16] ||
				keyCode == GameCanvas.keyCodes[17] ||
				keyCode == GameCanvas.keyCodes[4] ||
				keyCode == GameCanvas.keyCodes[6]) return;
			if(keyCode == GameCanvas.keyCodes[12] ||
				keyCode == GameCanvas.keyCodes[13] || keyCode == GameCanvas.keyCodes[5] || keyCode == GameCanvas.keyCodes[18]){
				ArrowScreen.ready = false;
			}
		}

		// Logo, loading and menu-building states ignore keys entirely.
		if((screenState == 0) || (screenState == 1) || (screenState == 2) || (screenState == 3) ||
			(screenState == 6) || (screenState == 8)) return;

		this.lastKey = keyCode;
		this.idleFrames = 0;

		int ss = this.screenState;

		// While hidden, only entries 12, 5 or 18 dismiss the paused overlay, and that key does
		// nothing else.
		if(this.hidden){
			if((keyCode != GameCanvas.keyCodes[12]) && keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[18]){
				return;
			}
			this.hidden = false;
			return;
		}

		// Tutorial states send keys to paging, skipping and cancelling.
		if((this.gameSubState <= -1 && this.screenState != 21) || this.screenState == 6 || this.screenState == 8){
			// Tutorials.
			switch(this.gameSubState){
				case -9:
				case -8:
				case -7:
				case -6:
				case -5:
				case -4:
				case -3:
				case -2:
				case -1: {
					int okKey, cancelKey;

					if(this.gameSubState == -8){
						okKey = 0;
						cancelKey = GameCanvas.keyCodes[13];
					}
					else{
						okKey = GameCanvas.keyCodes[12];
						cancelKey = GameCanvas.keyCodes[13];
					}

					// Entries 2 and 14 page up; entries 8 and 15 page down.
					if((keyCode == GameCanvas.keyCodes[2]) || (keyCode == GameCanvas.keyCodes[14])){
						keyUp = true;
						keyDown = false;
					}
					else if((keyCode == GameCanvas.keyCodes[8]) || (keyCode == GameCanvas.keyCodes[15])){
						keyUp = false;
						keyDown = true;
					}
					else if((keyCode == okKey) || (keyCode == GameCanvas.keyCodes[5]) || keyCode == GameCanvas.keyCodes[18]){
						// Skips the tutorial.
						if(this.gameSubState == -1){
							this.messageStep = 76;
						}
						else if(this.gameSubState == -5){
							this.messageStep = 78;
						}
						else if(this.gameSubState == -6){
							this.messageStep = 80;
						}
						else if(this.gameSubState == -7){
							this.messageStep = 74;
						}
						else if(this.gameSubState == -9){
							this.messageStep = 87;
						}
					}
					else if(keyCode == cancelKey){
						// Cancel in a game tutorial opens the pause menu.
						if(this.gameSubState > -7){
							setScreenState(21, true);
						}
						else if(this.gameSubState == -8){
							// This makes messageIndex 80 + levels[0] - messageStep equal 0, which
							// is below the last page, so the team play tutorial ends.
							this.messageStep = 80 + this.levels[0];
						}
					}
					break;
				}
				default:
					break;
			}
		}
		else {
			switch(ss){
				case 0:
				case 1:
				case 2:
					if((keyCode != GameCanvas.keyCodes[12] && keyCode != GameCanvas.keyCodes[18] &&
					keyCode != GameCanvas.keyCodes[5]) || splashImage == null){
						break;
					}
					this.repaint();
					this.serviceRepaints();
					splashImage = null;
					setScreenState(screenState + 1, true);
					break;
				case 4:
				case 7:
				case 21:
				case 23:
				case 24:
					if(screen != null) screen.setPendingKey(keyCode);
					break;
				case 5:
					// Keys count only after 500 ms on this screen: fire answers yes to sound and
					// entry 13 no.
					if(System.currentTimeMillis() > this.screenTimer + 500L){
						if(keyCode == GameCanvas.keyCodes[12] || keyCode == GameCanvas.keyCodes[18] || keyCode == GameCanvas.keyCodes[5]){
							soundOn = true;
							setScreenState(6, false);
						}
						else if(keyCode == GameCanvas.keyCodes[13]){
							soundOn = false;
							setScreenState(6, false);
						}
					}
					break;
				case 10:
					// Throw game: a fire press while aiming (sub-state 3) fixes the angle; holding
					// it then charges the power until keyReleased.
					if((keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[18]) || this.gameSubState != 3){
						break;
					}
					triggered = true;
					keyAction = true;
					break;
				case 11:
				case 12:
					// Each direction clears the others, so only one move is pending per frame.
					if(keyCode == GameCanvas.keyCodes[5] || keyCode == GameCanvas.keyCodes[18]){
						keyAction = true;
						keyDown = false;
						keyUp = false;
						keyRight = false;
						keyLeft = false;
					}

					if(keyCode == GameCanvas.keyCodes[4] || keyCode == GameCanvas.keyCodes[16]){
						keyLeft = true;
						keyDown = false;
						keyUp = false;
						keyRight = false;
					}
					else if(keyCode == GameCanvas.keyCodes[6] || keyCode == GameCanvas.keyCodes[17]){
						keyRight = true;
						keyDown = false;
						keyUp = false;
						keyLeft = false;
					}

					if(this.screenState == 11){
						// Vertical movement only in the pipe game.
						if((keyCode == GameCanvas.keyCodes[2]) || (keyCode == GameCanvas.keyCodes[14]))
						{
							keyUp = true;
							keyDown = false;
							keyRight = false;
							keyLeft = false;
						}
						else if ((keyCode == GameCanvas.keyCodes[8]) || (keyCode == GameCanvas.keyCodes[15]))
						{
							keyDown = true;
							keyUp = false;
							keyRight = false;
							keyLeft = false;
						}
						else if(keyCode == GameCanvas.keyCodes[0] && !this.triggered){
							// Starts the flow at once.
							this.timers[0] = 0L;
							keyDown = keyUp = keyRight = keyLeft = false;
						}
					}
					break;
				case 17:
					// Team screen: fire continues when the progress screen is up, and entry 13
					// asks to quit. With the prompt up, entry 13 cancels it, and fire quits to the
					// menu after 1 s on the screen.
					if(!this.quitPromptShown){
						if(keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[12] && keyCode != GameCanvas.keyCodes[18]){
							if(keyCode == GameCanvas.keyCodes[13]){
								this.quitPromptShown = true;
							}
							break;
						}
						if(teamScreenShown){
							keyAction = true;
							break;
						}
						keyAction = false;
						break;
					}
					if(keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[12] && keyCode != GameCanvas.keyCodes[18]){
						if(keyCode == GameCanvas.keyCodes[13]){
							this.quitPromptShown = false;
						}
						break;
					}
					if(System.currentTimeMillis() > this.screenTimer + 1000L){
						if(this.screenState == 17){
							this.pendingHistory = 1;
							for(int i = 0; i < 2; i++){
								levels[i] = this.minTeamLevel;
							}
						}
						this.quitPromptShown = false;
						setScreenState(6, false);
					}
					break;
				case 18:
					// Result: fire after 1 s plays the same game again through state 8, or returns
					// to the team screen. Entry 13 asks to quit; confirming restores and saves the
					// levels outside team play.
					if(!this.quitPromptShown){
						if(keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[12] && keyCode != GameCanvas.keyCodes[18]){
							if(keyCode == GameCanvas.keyCodes[13]){
								this.quitPromptShown = true;
							}
							break;
						}
						if(System.currentTimeMillis() > this.screenTimer + 1000L){
							if(this.gameMode != 3){
								setScreenState(8, false);
								break;
							}
							setScreenState(17, false);
						}
						break;
					}
					if(keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[12] && keyCode != GameCanvas.keyCodes[18]){
						if(keyCode == GameCanvas.keyCodes[13]){
							this.quitPromptShown = false;
						}
						break;
					}
					if(System.currentTimeMillis() > this.screenTimer + 1000L){
						this.quitPromptShown = false;
						if(this.gameMode != 3){
							restoreLevels();
							saveGame();
						}
						else{
							for(int i = 0; i < 2; i++){
								levels[i] = this.minTeamLevel;
							}
						}
						drawingBusy = false;
						setScreenState(6, false);
					}
					break;
				default:
					break;
			}
		}

		// Pause in game.
		if(this.gameSubState > -1 && ((this.screenState >= 10 && this.screenState <= 12) || (this.screenState == 17 && this.teamRoundActive)) && keyCode == GameCanvas.keyCodes[13]){
			// Entry 13 pauses a running game, or the team screen while a team game is active.
			setScreenState(21, true);
		}

		// Debug level screen.
		switch(ss){
			// Debug levels: entry 12 saves and returns to the menu; entries 2 and 4 cycle the tile
			// and throw levels through 0 to 5.
			case -1:
				if(keyCode == GameCanvas.keyCodes[12]){
					levelDebugText = null;
					this.saveUnlockedLevels();
					saveGame();
					setScreenState(7, false);
					break;
				}
				if(keyCode == GameCanvas.keyCodes[2]){
					this.levels[1]++;
					if(this.levels[1] > 5) this.levels[1] = 0;
					levelDebugText = null;
					break;
				}
				if(keyCode == GameCanvas.keyCodes[4]){
					this.levels[0]++;
					if(this.levels[0] > 5) this.levels[0] = 0;
					levelDebugText = null;
				}
				break;
			default:
				break;
		}

		// Cheat codes, typed after the key 11.
		if(FontRenderer.cheatsEnabled){
			// Digits count only within 2 s of pressing entry 11. Each digit extends cheatBuffer,
			// which is compared as a whole every time.
			if(this.cheatActive && System.currentTimeMillis() < this.keyTime + 2000L){
				String key = null;
				if(keyCode == GameCanvas.keyCodes[0]) key = "0";
				if(keyCode == GameCanvas.keyCodes[1]) key = "1";
				if(keyCode == GameCanvas.keyCodes[2]) key = "2";
				if(keyCode == GameCanvas.keyCodes[3]) key = "3";
				if(keyCode == GameCanvas.keyCodes[4]) key = "4";
				if(keyCode == GameCanvas.keyCodes[5]) key = "5";
				if(keyCode == GameCanvas.keyCodes[6]) key = "6";
				if(keyCode == GameCanvas.keyCodes[7]) key = "7";
				if(keyCode == GameCanvas.keyCodes[8]) key = "8";
				if(keyCode == GameCanvas.keyCodes[9]) key = "9";

				if(key == null) return;

				if(this.cheatBuffer != null){
					this.cheatBuffer = new StringBuffer().append(this.cheatBuffer).append(key).toString();
				}
				else{
					this.cheatBuffer = key;
				}

				if(FontRenderer.fpsEnabled){
					if(this.cheatBuffer.equals("200")){
						this.showFps = true;
					}
					else if(this.cheatBuffer.equals("201")){
						this.showFps = false;
					}
				}

				if(this.cheatBuffer.equals("500")){
					this.showMemory = true;
				}
				else if(this.cheatBuffer.equals("501")){
					this.showMemory = false;
				}

				if(this.cheatBuffer.equals("300") && screenState == 7){
					setScreenState(-1, false);
				}

				// Wins the current team play game.
				if(this.cheatBuffer.equals("7547") && screenState >= 9 && screenState < 18 && gameMode == 3 && gameSubState >= 0){
					// In the throw game the target score is added, and in the tile game the win
					// state is set; the result screen then follows.
					int game = teamOrder[teamIndex];
					boolean valid = false;

					switch(game){
						case 0:
							if(gameSubState <= 7){
								this.score += scoreA[levels[0]];
								valid = true;
							}
							break;
						case 1:
							if(gameSubState <= 35){
								this.gameSubState = 37;
								valid = true;
							}
							break;
						default:
							break;
					}

					if(valid){
						this.bonusTimes = null;
						backgroundImage = null;
						setScreenState(18, true);
					}
				}
			}
			else {
				cheatActive = false;
			}

			if(keyCode == GameCanvas.keyCodes[11]){
				this.keyTime = System.currentTimeMillis();
				cheatBuffer = null;
				cheatActive = true;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		try{Thread.sleep(10L);}catch (Exception e){}

		switch(this.screenState){
			case 10:
				// Throw game: releasing fire while charging (sub-state 6) launches the ball.
				if((keyCode != GameCanvas.keyCodes[5] && keyCode != GameCanvas.keyCodes[18]) || this.gameSubState != 6){
					break;
				}
				triggered = true;
				keyAction = false;
				return;
			case 11:
			case 12:
				// Releasing any move or fire key clears all direction flags; keyAction stays until
				// the game consumes it.
				if(keyCode == GameCanvas.keyCodes[5] || keyCode == GameCanvas.keyCodes[18] ||
				keyCode == GameCanvas.keyCodes[4] || keyCode == GameCanvas.keyCodes[16] ||
				keyCode == GameCanvas.keyCodes[6] || keyCode == GameCanvas.keyCodes[17] ||
				keyCode == GameCanvas.keyCodes[2] || keyCode == GameCanvas.keyCodes[14] ||
				keyCode == GameCanvas.keyCodes[8] || keyCode == GameCanvas.keyCodes[15]){
					keyDown = false;
					keyUp = false;
					keyRight = false;
					keyLeft = false;
				}
				break;
			default:
				break;
		}
	}

	protected final void hideNotify(){
		// Hiding during play also stops the music; on the logo screens only the flag and the time
		// are recorded.
		if((screenState != 0) && (screenState != 1) && (screenState != 2)){
			if(!hidden){
				hidden = true;
				hideTime = System.currentTimeMillis();
				stopMusic();
			}
			return;
		}

		if(!hidden){
			hidden = true;
			hideTime = System.currentTimeMillis();
		}
	}

	/** Moves the game timers past the hidden time and opens the pause menu in games. */
	protected final void showNotify(){
		boolean pause = true;

		if(hidden){
			switch(this.screenState){
				case 7:
					// On the main menu, the screen timer restarts.
					this.screenTimer = System.currentTimeMillis();
					break;
				case 10:
				case 11:
				case 12:
				case 17:
				{
					long time = System.currentTimeMillis();
					int mode, limit = 0;

					pause = false;

					if(gameMode != 3){
						mode = gameMode;
					}
					else if(this.teamRoundActive){
						mode = teamOrder[teamIndex];
					}
					else{
						mode = -1;
					}

					if(mode == 0){
						limit = 2;
					}
					else if(mode == 1){
						limit = 3;
					}
					else if(mode == 2){
						limit = 6;
					}

					// Timers per game as in resumeFromPause, plus an extra 2000 ms on top of the
					// hidden time.
					for(int i = 0; i < limit; i++){
						timers[i] += time - hideTime + 2000L;
					}

					this.screenTimer += time - hideTime + 2000L;
					// A running game reopens in the pause menu; the team screen between games
					// keeps the paused overlay instead.
					if(mode != -1){
						setScreenState(21, true);
						break;
					}
					pause = true;
					break;
				}
				case 21:
					pause = false;
					break;
				default:
					break;
			}

			// Keeps the "paused" overlay until a key is pressed.
			if(pause){
				// States after the logos keep the overlay until a key is pressed; the logo screens
				// resume at once.
				if(this.screenState > 2){
					hidden = true;
					return;
				}
				hidden = false;
				return;
			}
			hidden = false;
		}
	}

	/** Game loop, about 13 frames per second. */
	public final void run(){
		while(this.running){
			long start = System.currentTimeMillis();

			try{
				this.updateState();
				// Gameplay states repaint every frame.
				if((screenState != 7) && (screenState != 21)){
					this.repaint();
					this.serviceRepaints();
				}
				else{
					// Menus repaint only after a key.
					this.idleFrames++;

					if((lastKey == GameCanvas.keyCodes[2]) ||
					(lastKey == GameCanvas.keyCodes[8]) ||
					(lastKey == GameCanvas.keyCodes[14]) ||
					(lastKey == GameCanvas.keyCodes[15]) || this.idleFrames < 3){
						this.repaint();
						this.serviceRepaints();
						lastKey = 0;
					}
				}
			}
			catch(Exception e){
			}

			long end = System.currentTimeMillis();

			// Frames per second.
			if(FontRenderer.fpsEnabled){
				// fpsDisplay holds the frames of the last completed second.
				if((end - this.fpsTimestamp) > 1000L){
					this.fpsDisplay = this.frameCounter;
					this.fpsTimestamp = end;
					this.frameCounter = 0;
				}
				else {
					this.frameCounter++;
				}
			}

			long elapsed = end - start;

			// Each frame is padded to 76 ms: a 30 ms frame waits 46 ms, and a slower frame only
			// yields.
			if(elapsed < 76L){
				synchronized(this){
					try{
						wait(76L - elapsed);
					}catch(InterruptedException ie){}
					continue;
				}
			}
			Thread.yield();
		}
	}

	/** Starts the game thread once. */
	public final void start(){
		if(GameCanvas.gameThread == null){
			GameCanvas.gameThread = new Thread(this);
			GameCanvas.gameThread.start();
		}
	}

	/** Projects a floor point for the floor grid. */
	private void setDebugPoints(int x, int y, int z, boolean first){
		short scale;

		// Uses the cos table, indexed by depth >> 8, for the scale instead of the sine formula of
		// drawBall, and 128 past the far end.
		if(z + this.depthOffset > 65536){
			scale = 128;
		}
		else{
			scale = cos[z + this.depthOffset >> 8];
		}
		// Same 171/256 factor and 64, 24 anchors as drawBall, so grid lines meet the sprites'
		// floor.
		int factor = scale*171 >> 8;

		int px = 64 + ((x + this.viewOffsetX)*factor >> 16);
		int py = 24 - ((y + this.viewOffsetY)*factor >> 16);

		if(first){
			this.debugX1 = px;
			this.debugY1 = py;
			return;
		}
		this.debugX2 = px;
		this.debugY2 = py;
	}

}
