/*
 * Draws every screen of the game onto an MIDP canvas. paint picks a branch from screenState,
 * clears or tiles the background, then hands off to helpers such as drawGame, drawIntro and
 * drawLevelSelect. Those helpers read shared fields set by other code: state, board, images,
 * sprites, messages and the three static text banks. The separate state field then picks dialogs,
 * blinking effects and timed captions inside a screen. Overlays for game over, debug stats and
 * status text are drawn after the switch, and any exception ends the frame quietly, so a failed
 * draw just leaves the frame incomplete.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <b>Main Class</b><br>
 * Game canvas; paints the current screen<br>
 */
public final class ResourceLoader extends Canvas implements Runnable {
	/* Screen defines */

	public static final int SCREEN_STARTING = 0;
	public static final int SCREEN_LOADING = 1;
	public static final int SCREEN_PARAMOUNT = 2;
	public static final int SCREEN_DEMO = 3;
	public static final int SCREEN_MAINMENU = 4;
	public static final int SCREEN_MAINMENU_PAUSE = 5;
	public static final int SCREEN_GAME_LOADING = 6;
	public static final int SCREEN_GAME_RELOAD = 7;
	/**
	 * Values 8 and 21 have no constant but are handled as extra cases in paint, so a new constant
	 * must not reuse them.
	 */
	public static final int SCREEN_GAME = 10;
	public static final int SCREEN_GAME_HUD = 11;
	public static final int SCREEN_GAME_STAGE = 12;
	public static final int SCREEN_GAME_MODE = 13;
	public static final int SCREEN_GAME_RESULTS = 14;
	public static final int SCREEN_GAME_OVER = 15;
	public static final int SCREEN_GAME_LEVELS = 18;
	public static final int SCREEN_GAME_COMPLETE = 19;
	public static final int SCREEN_GAME_INTRO = 17;
	public static final int SCREEN_GAME_CREDITS = 20;
	public static final int SCREEN_GAME_SPLASH = 22;
	public static final int SCREEN_GAME_LEADER = 23;
	public static final int SCREEN_GAME_ENTER = 24;

	/* Zen Screen defines */

	public static final int ZEN_GAME_OVER = 39;

	public static final int ZEN_GAME_PAUSE = 45;
	public static final int ZEN_GAME_OPTIONS = 46;

	private static final int[] FRAME_SIZES_A = new int[] { 4096, 4096, 4096 };

	private static final int[] FRAME_SIZES_B = new int[] { 20480, 20480, 20480 };

	private static final int[] COLOR_R = new int[] { 43, 60, 54, 51, 58, 56 };
	private static final int[] COLOR_G = new int[] { 120, 100, 76, 55, 38, 24 };

	/**
	 * bankA, bankB and bankC are used only through drawText, drawTextBox, stringWidth and
	 * lineHeight; callers in this class assume they are loaded before a screen that uses them is
	 * painted.
	 */
	private static Listener bankA = null;
	private static Listener bankB = null;
	private static Listener bankC = null;
	private static MenuScreen screenManager = null;

	private int debugValue = 0;

	public static int[] cardOrder = null;

	private Image paramountImage = null;

	private Image titleImage = null;
	private Image background = null;
	private boolean flagCheck;

	private String[] messages = null;

	/**
	 * Selects the paint branch; -1 is a special value that draws only statusText on black and
	 * returns before the switch.
	 */
	private int screenState;
	/**
	 * Sub-state inside a screen: -6, -7, -8 and -9 switch a screen to a dialog, while
	 * ZEN_GAME_OVER, ZEN_GAME_PAUSE and ZEN_GAME_OPTIONS enable timed captions and soft-key
	 * labels.
	 */
	private int state;

	public int gameMode;
	private boolean finished;

	private int[] sequence;
	private int sequenceIndex;
	private int maxValue;
	private boolean allMatched;
	private boolean startFlag;
	private boolean canContinue;
	private boolean busyFlag = false;

	private long stateStartTime;
	private long[] timestamps;
	private boolean gameOver = false;

	public boolean dirty;
	public int[] levelInfo = null;

	private int failCount;
	private int score;

	private int cursorColumn;
	/**
	 * Read by drawGame as a packed array: 0..24 are the 5x5 grid row by row, 25..56 are 32
	 * moving-tile slots with their frame bits at +32, column at +64 and row at +96, and 153..155
	 * hold pixel offsets for the three kinds of moving tile.
	 */
	private int[] board;

	private boolean blinkState;
	private boolean highlight;
	private int counterIndex;

	private int[] goals;
	private int levelIndex;
	private int count2;

	private Image[] images;
	private Animation[] sprites;

	private boolean showFps = false;
	private boolean debugEnabled = false;

	public static String statusText = null;
	public static String appVendor = null;

	static boolean cheatEnabled = false;
	public static int counter2;

	/**
	 * Game screen
	 * 
	 * @param graphics
	 *            Canvas
	 * @throws Exception
	 *             if drawing fails
	 */
	private void drawGame(final Graphics graphics) throws Exception {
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

		int elementW = this.sprites[0].getFrameWidth();
		int elementH = this.sprites[0].getFrameHeight();
		
		int cursorW = this.images[4].getWidth();
		int cursorH = 0;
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

				this.sprites[1].setFrame(fToUse);
				this.sprites[1].drawAt(graphics, leftX, 2);

				leftX = leftX + this.sprites[1].getFrameWidth() + 1;
			}

			// A positive goal shows progress as count/goal, e.g. "3/10"; a goal of zero or less
			// shows only the count.
			if (this.goals[this.levelIndex] > 0) {
				text = new StringBuffer().append(java.lang.Integer.toString(this.count2)).append("/")
						.append(java.lang.Integer.toString(this.goals[this.levelIndex])).toString();
			} else {
				text = java.lang.Integer.toString(this.count2);
			}

			// Centers the text on x = 68 by subtracting half its width; the score below is
			// centered on x = 108 the same way.
			this.bankB.drawText(graphics, text, 68 - (this.bankB.stringWidth(text) >> 1), 3, false);
		}

		// Scores of 99999 or more are shown as 99999 so the text fits its slot.
		if (this.score < 99999) {
			text = java.lang.Integer.toString(this.score);
		} else {
			text = java.lang.Integer.toString(99999);
		}

		this.bankB.drawText(graphics, text, 108 - (this.bankB.stringWidth(text) >> 1), 3, false);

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

					this.sprites[0].setFrame(indLeft);
					this.sprites[0].drawAt(graphics, indTop, indBottom);

					if (indRight == 1) {
						// Centers the overlay horizontally on the tile: half the frame width minus
						// half the overlay width.
						indTopLeft = indTop + ((this.sprites[0].getFrameWidth() >> 1) - (this.images[5].getWidth() >> 1));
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

						this.sprites[0].setFrame(indLeft);
						this.sprites[0].drawAt(graphics, indTop, indBottom);

						if (indRight == 1) {
							indTopLeft = indTop + ((this.sprites[0].getFrameWidth() >> 1) - (this.images[5].getWidth() >> 1));
							graphics.drawImage(this.images[5], indTopLeft, indBottom, Graphics.LEFT | Graphics.TOP);
						}
					} else {
						if (this.board[i] == 4) {
							specialTile = true;
						}
					}
				}
			}
			
			// Cursor y moves down one tile height for counterIndex 1 and two for any value of 2 or
			// more, e.g. counterIndex 5 still gives indTopRight + 2 * elementH.
			cursorYOffset = indTopRight;
			
			if (this.counterIndex > 0){
				cursorYOffset = indTopRight + elementH;
				
				if (this.counterIndex > 1){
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

						this.sprites[0].setFrame(indLeft);
						this.sprites[0].drawAt(graphics, indTop, indBottom);

						if (indRight == 1) {
							indTopLeft = indTop + ((this.sprites[0].getFrameWidth() >> 1) - (this.images[5].getWidth() >> 1));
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

						this.sprites[0].setFrame(indLeft);
						this.sprites[0].drawAt(graphics, xOffset + (j * elementW), indTopIcon + (i * elementH));

						if (indRight == 1) {
							indTopLeft = (this.sprites[0].getFrameWidth() >> 1) - (this.images[5].getWidth() >> 1);
							graphics.drawImage(this.images[5], xOffset + (j * elementW) + indTopLeft, indTopIcon + (i * elementH), Graphics.LEFT
									| Graphics.TOP);
						}
					}
				}
			}
		}

		if (this.state == ZEN_GAME_OVER) {
			// The level caption appears only once a second has passed since timestamps[1].
			if (java.lang.System.currentTimeMillis() > (this.timestamps[1] + 1000L)) {
				// Shown level is one-based: levelIndex 0 prints "1".
				text = java.lang.Integer.toString(this.levelIndex + 1);

				indTopIcon = this.bankA.lineHeight();

				xOffset = (this.getHeight() >> 1) - (this.bankC.lineHeight() >> 1) - (indTopIcon + (indTopIcon >> 1));

				this.bankA.drawText(graphics, this.messages[109], (this.getWidth() >> 1) - (this.bankA.stringWidth(this.messages[109]) >> 1), xOffset, true);
				this.bankC.drawText(graphics, text, (this.getWidth() >> 1) - (this.bankC.stringWidth(text) >> 1), xOffset
						+ (indTopIcon + (indTopIcon >> 1)), false);
			}
		} else {
			if (this.state == -6) {
				this.drawDialog(graphics, 48);
			}
		}

		if (this.state != -6) {
			// The footer is drawn last so it stays above the board and captions.
			drawFooter(graphics);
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
	private void drawIntro(final Graphics graphics) throws Exception {
		// The tiled background is always drawn first, even when nothing else follows.
		drawTiledBackground(graphics, null);

		// The menu is painted only while continuing is allowed and the round is not finished; a
		// finished round shows the game-over text instead, and otherwise messages[112] is shown at
		// mid-height unless startFlag is set.
		if (this.canContinue && !this.finished) {
			if (screenManager != null) {
				screenManager.paint(graphics, this.getWidth(), this.getHeight());
			}
		} else {
			if (finished) {
				drawGameOver(graphics);
			} else {
				if (!this.canContinue && !this.startFlag) {
					this.bankB.drawText(graphics, this.messages[112], (this.getWidth() >> 1)
							- (this.bankB.stringWidth(this.messages[112]) >> 1), (this.getHeight() >> 1), false);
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
	private void drawGameOver(final Graphics graphics) throws Exception {
		// Mode 6 uses its own game-over text, messages[113], in place of messages[52].
		String text = messages[52];

		if (this.gameMode == 6) {
			text = messages[113];
		}

		String tempText = null;
		String tempTwo = null;

		// The text box spans the whole canvas and starts one line above mid-height.
		this.bankB.drawTextBox(graphics, text, 0, 0, 0, this.getWidth(), this.getHeight(), (this.getHeight() >> 1)
				- this.bankB.lineHeight(), false);

		tempText = messages[44];
		tempTwo = messages[45];

		// Soft-key labels: messages[44] on the bottom left and messages[45] right-aligned on the
		// bottom right.
		this.bankB.drawText(graphics, tempText, 0, this.getHeight() - this.bankB.lineHeight(), false);
		this.bankB.drawText(graphics, tempTwo, this.getWidth() - this.bankB.stringWidth(tempTwo), this.getHeight()
				- this.bankB.lineHeight(), false);
	}

	/**
	 * Intro Level Select screen
	 * 
	 * @param graphics
	 *            Canvas
	 * @throws Exception
	 *             if drawing fails
	 */
	private void drawLevelSelect(final Graphics graphics) throws Exception {
		// Needs the background loaded; a finished round shows the game-over screen over the tiles
		// instead of the stats.
		if (this.background != null && !this.finished) {
			String text = null;
			String tempText = null;
			String tempTwo = null;

			int indOne = 0;
			int indTwo = 0;
			int indThree = 0;
			int indFour = 0;

			int gameMode = 0;
			boolean bState = false;

			// In mode 6 the stats shown are for the mode at sequence[sequenceIndex], not for mode
			// 6 itself.
			if (this.gameMode != 6) {
				gameMode = this.gameMode;
			} else {
				gameMode = this.sequence[this.sequenceIndex];
			}

			indTwo = this.getFirstStat(gameMode);
			indThree = this.getSecondStat(gameMode);
			bState = this.hasFlag(gameMode);

			// Mode 5, or any mode whose levelInfo entry is 5 or more, gets messages[71]; otherwise
			// hasFlag picks messages[68] or messages[69].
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

			if (this.bankB != null) {
				if (this.bankA != null) {
					// Lines are stacked down from a quarter of a bankB line; headings advance by
					// one and a half bankA lines and labels by one bankA line, so the value sits
					// just under its label.
					indOne = this.bankB.lineHeight() >> 2;
					// Mode title comes from messages[19 + mode], e.g. mode 2 uses messages[21].
					this.bankA.drawText(graphics, this.messages[19 + gameMode], (this.getWidth() >> 1)
							- (this.bankA.stringWidth(this.messages[19 + gameMode]) >> 1), indOne, false);
					indOne = indOne + (this.bankA.lineHeight() + (this.bankA.lineHeight() >> 1));
					this.bankA.drawText(graphics, tempText, (this.getWidth() >> 1)
							- (this.bankA.stringWidth(tempText) >> 1), indOne, false);
					indOne = indOne + (this.bankA.lineHeight() + (this.bankA.lineHeight() >> 1));
					this.bankB.drawText(graphics, this.messages[72], (this.getWidth() >> 1)
							- (this.bankB.stringWidth(this.messages[72]) >> 1), indOne, false);
					indOne = indOne + this.bankA.lineHeight();
					this.bankA.drawText(graphics, java.lang.Integer.toString(indTwo), (this.getWidth() >> 1)
							- (this.bankA.stringWidth(java.lang.Integer.toString(indTwo)) >> 1), indOne, false);
					indOne = indOne + (this.bankA.lineHeight() + (this.bankA.lineHeight() >> 1));
					this.bankB.drawText(graphics, this.messages[73], (this.getWidth() >> 1)
							- (this.bankB.stringWidth(this.messages[73]) >> 1), indOne, false);
					indOne = indOne + this.bankA.lineHeight();
					this.bankA.drawText(graphics, java.lang.Integer.toString(indThree), (this.getWidth() >> 1)
							- (this.bankA.stringWidth(java.lang.Integer.toString(indThree)) >> 1), indOne, false);
					// While busyFlag is set an extra line, messages[74], is added under the second
					// stat.
					if (this.busyFlag) {
						indOne = indOne + (this.bankA.lineHeight() + (this.bankA.lineHeight() >> 1));
						this.bankB.drawText(graphics, this.messages[74], (this.getWidth() >> 1)
								- (this.bankB.stringWidth(this.messages[74]) >> 1), indOne, false);
					}

					// Left soft key reads messages[51] normally and messages[46] in mode 6; the
					// right key is always messages[49].
					if (this.gameMode != 6) {
						text = messages[51];
					} else {
						text = messages[46];
					}

					tempText = messages[49];

					this.bankB.drawText(graphics, text, 0, this.getHeight() - this.bankB.lineHeight(), false);
					this.bankB.drawText(graphics, tempText, this.getWidth() - this.bankB.stringWidth(tempText), this
							.getHeight() - this.bankB.lineHeight(), false);

				}
			}

		} else {
			if (this.background != null && finished) {
				drawTiledBackground(graphics, null);
				this.drawGameOver(graphics);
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
					this.bankB.drawTextBox(graphics, statusText, 0, 0, 0, this.getWidth(), this.getHeight(), 0, false);
					this.bankB.drawText(graphics, this.messages[43], 0, this.getHeight() - this.bankB.lineHeight(), false);
				} catch (Exception e) {

				}
			}

			return;
		}

		try {
			switch (this.screenState) {
			case SCREEN_STARTING:
			case SCREEN_LOADING:
			case SCREEN_PARAMOUNT:
			case SCREEN_DEMO:
			case SCREEN_GAME_SPLASH:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				// Splash-type screens center paramountImage on white; only SCREEN_DEMO adds the
				// progress bar, and only while dirty is set.
				if (this.paramountImage != null) {
					graphics.drawImage(this.paramountImage, (this.getWidth() >> 1)
							- (this.paramountImage.getWidth() >> 1), (this.getHeight() >> 1)
							- (this.paramountImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
				}

				if (this.dirty) {
					if (this.screenState == SCREEN_DEMO) {
						this.drawProgress(graphics);
					}
				}

				break;

			case SCREEN_MAINMENU:
			case SCREEN_GAME_RELOAD:
			case 21:
			case SCREEN_GAME_LEADER:
			case SCREEN_GAME_ENTER:
				// Screen 21 skips the tiles and title and keeps only the flat fill.
				if (this.screenState != 21) {
					graphics.setColor(207, 48, 255);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					this.drawTiledBackground(graphics, null);

					if (this.flagCheck) {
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

			case SCREEN_MAINMENU_PAUSE:
				graphics.setColor(0xC830FF);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				if (this.titleImage != null) {
					graphics.drawImage(this.titleImage, (this.getWidth() >> 1)
							- (this.titleImage.getWidth() >> 1), (this.getHeight() >> 1)
							- (this.titleImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
				}

				// Text box is placed so it ends two bankA lines plus one bankB line above the
				// bottom, leaving room for the soft keys.
				this.bankA.drawTextBox(graphics, this.messages[7], 0, 0, 0, this.getWidth(), this.getHeight(), this
						.getHeight()
						- (this.bankA.lineHeight() << 1) - this.bankB.lineHeight(), true);

				indTwo = this.getHeight() - this.bankB.lineHeight();

				this.bankB.drawText(graphics, this.messages[44], 0, indTwo, false);
				this.bankB.drawText(graphics, this.messages[45], this.getWidth() - this.bankB.stringWidth(this.messages[45]), indTwo, false);

				break;

			case SCREEN_GAME_LOADING:
			case 8:
				// Loading text needs the background; the progress bar is drawn independently
				// whenever dirty is set.
				if (this.background != null) {
					this.drawTiledBackground(graphics, null);
					this.bankB.drawText(graphics, this.messages[112], (this.getWidth() >> 1)
							- (this.bankB.stringWidth(this.messages[112]) >> 1), (this.getHeight() >> 1), false);
				}

				if (this.dirty) {
					drawProgress(graphics);
				}

				break;

			case SCREEN_GAME:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintPlayfield(graphics);

				break;

			case SCREEN_GAME_HUD:
				graphics.setColor(0x40B4C0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintTimerBar(graphics);

				break;

			case SCREEN_GAME_STAGE:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintStage(graphics);

				break;

			case SCREEN_GAME_MODE:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintGame(graphics);

				break;

			case SCREEN_GAME_RESULTS:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.paintResults(graphics);

				break;

			case SCREEN_GAME_OVER:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.drawGame(graphics);

				break;

			case SCREEN_GAME_INTRO:
				if (this.background != null) {
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					this.drawIntro(graphics);
				}

				break;

			case SCREEN_GAME_LEVELS:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				drawLevelSelect(graphics);

				break;

			case SCREEN_GAME_COMPLETE:
				this.drawTiledBackground(graphics, null);

				// State -9 shows dialog -1; any other state draws drawBackground over the tiles.
				if (this.state == -9) {
					this.drawDialog(graphics, -1);
				} else {
					this.drawBackground(graphics);
				}
				break;

			case SCREEN_GAME_CREDITS:
				this.drawTiledBackground(graphics, null);

				indOne = 0;
				indTwo = 0;

				// Half of images[0]'s size, so each copy is centered on its point below.
				indOne = this.images[0].getWidth() >> 1;
				indTwo = this.images[0].getHeight() >> 1;

				// Index of the point to highlight is maxValue - 1, e.g. maxValue 3 gives index 2.
				indThree = this.maxValue - 1;

				// After one second in ZEN_GAME_PAUSE with allMatched set, the highlight moves to
				// the next point, e.g. from 2 to 3.
				if (java.lang.System.currentTimeMillis() > (this.stateStartTime + 1000L)) {
					if (this.state == ZEN_GAME_PAUSE && this.allMatched) {
						indThree++;
					}
				}

				// COLOR_R and COLOR_G are used as the x and y of six points; the highlighted one
				// swaps images[0] for images[1], centered on the same point.
				for (int i = 0; i <= 5; i++) {
					if (i != indThree || !this.highlight) {
						graphics.drawImage(this.images[0], COLOR_R[i] - indOne, COLOR_G[i] - indTwo, Graphics.LEFT | Graphics.TOP);
					} else {
						if (this.highlight) {
							graphics.drawImage(this.images[1], COLOR_R[i] - (this.images[1].getWidth() >> 1), COLOR_G[i]
									- (this.images[1].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
						}
					}
				}

				// State -8 shows dialog 49; the pause and options states instead show the
				// messages[49] soft key at the bottom right.
				if (this.state == -8) {
					this.drawDialog(graphics, 49);
				} else {
					if (this.state == ZEN_GAME_PAUSE || this.state == ZEN_GAME_OPTIONS) {
						this.bankB.drawText(graphics, this.messages[49], this.getWidth()
								- this.bankB.stringWidth(this.messages[49]), this.getHeight()
								- this.bankB.lineHeight(), false);

					}
				}

				break;

			default:
				break;
			}

			// The game-over overlay is drawn after the switch so it covers any screen except the
			// splash, which clears the flag instead.
			if (this.gameOver && this.screenState != SCREEN_GAME_SPLASH) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

				this.bankB.drawText(graphics, this.messages[61], (this.getWidth() >> 1)
						- (this.bankB.stringWidth(this.messages[60]) >> 1), (this.getHeight() >> 1), false);

				this.bankB.drawText(graphics, this.messages[47], 0, this.getHeight() - this.bankB.lineHeight(), false);
			}

			if (this.gameOver && this.screenState == SCREEN_GAME_SPLASH) {
				this.gameOver = false;
			}
			
			// Debug text is drawn at the top left; both the stat value and the heap line use y =
			// 0, so turning both on overlaps them.
			if (Config.debugMode) {
				if (Config.showStats) {
					if (this.showFps) {
						if (this.bankB != null) {
							String value = java.lang.Integer.toString(this.debugValue);

							this.bankB.drawText(graphics, value, 0, 0, false);
						}
					}
				}

				if (this.debugEnabled) {
					if (this.bankB != null) {
						String heap = "Heap:";
						String free = "Free:";

						// Heap shows Runtime total memory and Free shows free memory, each as a
						// plain byte count.
						heap = heap.concat(java.lang.Long.toString(java.lang.Runtime.getRuntime().totalMemory()));
						free = free.concat(java.lang.Long.toString(java.lang.Runtime.getRuntime().freeMemory()));

						this.bankB.drawText(graphics, heap, 0, 0, false);
						this.bankB.drawText(graphics, free, 0, this.bankB.lineHeight(), false);
					}
				}
			}

			// appVendor and statusText both get a box four bankB lines tall at the top, drawn last
			// so they sit over everything else.
			if (this.appVendor != null) {
				if (this.bankB != null) {
					this.bankB.drawTextBox(graphics, this.appVendor, 0, 0, 0, this.getWidth(), this.bankB.lineHeight() << 2, 0, false);
				}
			}

			if (this.statusText != null) {
				if (this.bankB != null) {
					this.bankB.drawTextBox(graphics, this.statusText, 0, 0, Graphics.TOP, this.getWidth(), this.bankB
							.lineHeight() << 2, 0, false);
				}
			}
		} catch (Exception e) {

		}
	}

}
