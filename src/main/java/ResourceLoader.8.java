/*
 * Runs a puzzle game on a canvas, where pieces are spawned, caught under a movable column cursor,
 * released into a 5-wide grid and cleared when they form lines of one colour. updateState is a
 * state machine that builds a fresh board, runs a timed round or shows an intro loop.
 * updateAllTimers drives the drop game through a fixed chain of timed phases. All of them share
 * one int array: grid cells 0..24, moving-piece slots 25..56 with type, column and row at +32, +64
 * and +96, and animation frame indices at 153..155. Each phase fires when its own timestamps entry
 * plus its delay has passed, then resets that entry.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
	/**
	 * STATE_INIT builds a board and switches to STATE_PLAY; updateState also uses the literal
	 * states 36, 37 and -5.
	 */
	public static final int STATE_INIT = 34;

	public static final int STATE_PLAY = 35;

	public static final int STATE_CYCLECHANGE = 39;

	public static final int STATE_GAMEOVERLEV1 = 41;

	private static final int[] FRAME_OFFSETS_A = { 22528, 16384, 16384 };

	private static final int[] FRAME_SPACING = { 16384, 16384, 16384 };

	/**
	 * Milliseconds per advance step of spawned pieces in collectReadyCells; divided by the sprite
	 * frame count it also yields board[153].
	 */
	private static final int DELAY_NEW = 1000;

	/**
	 * Tick period of released pieces in updateMatchTimers, which also drives the blink of missed
	 * pieces.
	 */
	private static final int DELAY_COLLAPSE = 250;

	/**
	 * How long a missed piece blinks before it is removed and a fail is counted.
	 */
	private static final int DELAY_WAIT = 1000;

	/**
	 * Period at which a falling piece moves down one grid row in updateSwaps.
	 */
	private static final int DELAY_SWAP = 250;

	/**
	 * Minimum gap between two fire-triggered releases in removeSelection.
	 */
	private static final int DELAY_YELLBOX = 750;

	private static final int[] ENEMY_LIMITS = { 6, 8, 8, 10, 12, 9, 3 };

	/**
	 * Indexed by levelInfo[4]; the chosen value is written to board[35] when a board is built.
	 */
	private static int[] PENALTIES = { 4, 8, 12, 16, 20, 0 };

	private static final int[] SPAWN_TABLE = { 0, 0, 6, 1, 0, 7,
			1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4 };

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

	private static final int[] FLAG_TABLE = { 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1 };

	private static Listener bankC = null;

	private static MenuScreen screenManager = null;

	private static Thread gameThread = null;

	private boolean running = false;

	private static Random random = null;

	private int debugValue = 0;

	private int frameCount = 0;

	private long fpsWindowStart = 0L;

	private static int screenWidth = 128;

	private static int screenHeight = 160;

	public static int[] sharedData = null;

	private boolean upPressed;

	private boolean downPressed;

	private boolean leftPressed;

	private boolean rightPressed;

	private boolean firePressed;

	private Image backgroundImage = null;

	private Image overlayImage = null;

	private Image bufferImage = null;

	private boolean ready;

	private int state;

	private int countA;

	private boolean initialized;

	private long stateStartTime;

	private long[] timestamps;

	public int[] levelInfo = null;

	private int failCount;

	private int score;

	private int[] cursorX;

	private int[] cursorY;

	private int cursorColumn;

	/**
	 * Shared game array; see the overview for its slot layout. board[41] holds a count that is
	 * scored at ten points each when a round ends.
	 */
	private int[] board;

	/**
	 * Used only when levelInfo[4] is 5: [0] is the current round length in seconds, [1] carries
	 * the score from one bonus round into the next.
	 */
	private int[] bonusCounters;

	/**
	 * Set when the round clock runs out or when matches are found; while it is set the clock stops
	 * and updateFlashing animates marked cells.
	 */
	private boolean actionDone;

	private int[] cardTypes;

	private int[] cardPositions;

	private long[] pieceTimes;

	private boolean[] pieceFlags;

	private boolean blinkState;

	private boolean highlight;

	private int animIndex;

	/**
	 * Slot indices of caught pieces in catch order; counterIndex says how many are held, from 0 to
	 * 3.
	 */
	private int[] counters;

	private int counterIndex;

	/**
	 * Number of matches needed per level before updateFlashing advances levelIndex.
	 */
	private int[] goals;

	private int levelIndex;

	/**
	 * Matches scored since the last level change; it is added to cycleIndex and reset when the
	 * level advances.
	 */
	private int count2;

	private int cycleIndex;

	private boolean initialized2;

	private Image[] images;

	private Animation[] sprites;

	public static String statusText = null;

	static boolean cheatEnabled = false;

	private void updateState() throws Exception {
		// Play state: advances animations, handles fire, scores the round once it has ended, and
		// updates the clock highlight.
		if (state == STATE_PLAY) {
			// time limit of the round in seconds
			int timeLimit = HIT_TABLE[levelInfo[4]];
			if (levelInfo[4] == 5) {
				timeLimit = bonusCounters[0];
			}
			updateAnimations();
			sprites[1].nextFrame();
			if (firePressed) {
				if (validateSwap()) {
					drawSelection();
					startSwapAnimation();
				}
				firePressed = false;
			}
			int result;
			// Round scoring runs only after the clock has stopped. With board[41] = 3 the bonus is
			// 30: result 1 adds 30, result 2 adds 2500 + 60 = 2560.
			if (actionDone && ((result = updateSwapAnimation()) == 1 || result == 2)) {
				state = 36;
				int bonus = board[41] * 10;
				if (result == 2) {
					if (levelInfo[4] == 5) {
						score += 2500 + (bonus << 1);
						bonusCounters[1] = score;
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
				commitScore();
				playSound(18, true);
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
			if (cardTypes != null) {
				cardTypes = null;
			}
			if (cardPositions != null) {
				cardPositions = null;
			}
			if (pieceTimes != null) {
				pieceTimes = null;
			}
			if (pieceFlags != null) {
				pieceFlags = null;
			}
			cardTypes = new int[1];
			cardPositions = new int[1];
			pieceTimes = new long[1];
			pieceFlags = new boolean[1];
			sprites[0].setFrameCount(10);
			setAnimation(0, sprites[0]);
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
				board[i] = randomSpecialPiece();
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
					placeTile(board[row * 6 + col], col, row);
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
				updateIntro();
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
				updateState();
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
		for (int i = 0; i < counterIndex; i++) {
			board[counters[i] + 64] = cursorColumn;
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
	 * DELAY_YELLBOX.
	 */
	private void removeSelection() {
		if (firePressed) {
			if (System.currentTimeMillis() > timestamps[5] + DELAY_YELLBOX) {
				if (--counterIndex >= 0) {
					int piece = counters[counterIndex];
					board[piece] = 4;
					// When two pieces were held, releasing the second lowers the first one's row
					// count by one, undoing the raise it got when the second was caught.
					if (counterIndex == 1) {
						--board[counters[counterIndex - 1] + 96];
					}
				} else {
					// Pressing fire with nothing held leaves counterIndex at 0 rather than
					// negative.
					counterIndex = 0;
				}
				timestamps[5] = System.currentTimeMillis();
			}
			firePressed = false;
		}
	}

	/**
	 * Colour 0..4 in bits 0-2; when randomIndex(10) returns 3, bit 8 also marks a bonus piece.
	 */
	private int randomCellType() {
		int A = 0;
		int B = 0;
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
	private static int randomWeightedType() {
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
					board[i + 64] = randomWeightedType();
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
	private void collectReadyCells() {
		if (System.currentTimeMillis() > timestamps[1] + DELAY_NEW) {
			for (int i = 25; i < 57; i++) {
				if (board[i] == 1) {
					++board[i + 96];
					if (board[i + 96] >= 8) {
						if (board[i + 64] == cursorColumn
								&& counterIndex < 3) {
							board[i] = 2; // selected
							counters[counterIndex] = i;
							// Held pieces stack up: catching the first raises its row from 8 to 9,
							// and catching a second raises the first to 10 and the new one to 9.
							if (counterIndex <= 1) {
								for (int k = 0; k <= counterIndex; k++) {
									++board[counters[k] + 96];
								}
							}
							counterIndex++;
						} else {
							board[i] = 3; // missed
							timestamps[4] = System.currentTimeMillis();
						}
					}
				}
			}
			timestamps[1] = System.currentTimeMillis();
		}
		// Frame index within the current step; with 10 frames each lasts 100 ms, so 350 ms in
		// gives frame 3.
		int progress = (int) (System.currentTimeMillis() - timestamps[1]);
		int frameTime = DELAY_NEW / sprites[0].getFrameCount();
		board[153] = progress / frameTime;
	}

	/**
	 * Pieces released to state 4 count up every DELAY_COLLAPSE. Past 11, if the top grid cell of
	 * their column is empty, they start falling (state 5) from row 0. If that cell is occupied,
	 * they are missed instead.
	 */
	private void updateMatchTimers() {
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
		int frameTime = DELAY_COLLAPSE / sprites[0].getFrameCount();
		board[154] = progress / frameTime;
	}

	/**
	 * Falling pieces move down one grid row per DELAY_SWAP. A piece lands at row 4 or on an
	 * occupied cell below, and landing copies its type into grid cell k and sets state 6 for
	 * resolveMatches.
	 */
	private boolean updateSwaps() {
		boolean isCascade = false;
		if (System.currentTimeMillis() > timestamps[3] + DELAY_SWAP) {
			for (int i = 25; i < 57; i++) {
				if (board[i] == 5) {
					// Grid index from row and column; column 2 on row 3 gives k = 17, and the cell
					// below is 22.
					int k = board[i + 96] * 5 + board[i + 64];
					if (board[i + 96] < 4) { // not on the bottom row yet
						if (board[k + 5] == 0) { // cell below is free
							++board[i + 96];
						} else {
							isCascade = true;
						}
					} else {
						isCascade = true;
					}
					if (isCascade) {
						board[k] = board[i + 32];
						board[i] = 6;
					}
				}
			}
			timestamps[3] = System.currentTimeMillis();
		}
		int progress = (int) (System.currentTimeMillis() - timestamps[3]);
		int frameTime = DELAY_SWAP / sprites[0].getFrameCount();
		board[155] = progress / frameTime;
		return isCascade;
	}

	// cell bits: 0-2 color, 3 matched, 4-7 flash counter, 8 bonus piece
	private boolean matchVertical(int type, int piece) {
		int color = type & 7; // cell color
		int n = piece; // piece index
		int x = 0;
		int subPiece = 0;
		int A = 0;
		int B = 0;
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

				count2++;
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
		int x = 0;
		int A = 0;
		int B = 0;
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
			count2++;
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
			count2++;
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
			count2++;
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
		for (int i = 25; i < 57; i++) {
			if (board[i] == 6) {
				int p = board[i + 96] * 5 + board[i + 64];
				int type = board[i + 32];

				verticalMatch = matchVertical(type, p);
				horizontalMatch = scoreLine(type, p, verticalMatch);
				diagonalMatch = scoreBothDirections(type, p, horizontalMatch);

				clearCellFlags(i, true, true, true, true);
			}
		}
		return verticalMatch || horizontalMatch || diagonalMatch;
	}

	/**
	 * Lifts each occupied cell among the four above piece out of the grid into a free slot as a
	 * falling piece, keeping its column and row, so updateSwaps drops it again. If no slot is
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
						if ((levelIndex < 9) && count2 >= goals[levelIndex]) {
							cycleIndex += count2;

							count2 = 0;
							levelIndex++;
							timestamps[1] = timestamps[2] = System
									.currentTimeMillis();

							initialized2 = false;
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
		int n = 0;
		collectReadyCells();

		updateMatchTimers();

		if (updateSwaps()) { // pieces have landed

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
		removeSelection();
		updateGameLogic();
		spawnPiece();
	}

}
