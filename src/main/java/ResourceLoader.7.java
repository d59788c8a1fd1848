/*
 * Runs a timed two-lane mini game as a state machine on the state field: 27 sets up a round, 28
 * counts down, 29 plays, 30 runs a four-second ending, and 32 or 33 leave for the result screen.
 * In play, lane 1 follows a per-level script held in three parallel static tables (lane value,
 * kind value, delay in milliseconds), moving one step each time the current delay runs out. A grid
 * mode keeps, in board, a 6x5 grid of piece types in cells 0–29, a queue of upcoming pieces in
 * 30–34, and flow state in 35–41 (counter, column, row, tick, direction, a second direction,
 * score). placeCard, shiftHistory and tickBoard work on that layout, and canMove and nextDirection
 * decide how the flow passes from cell to cell. The timestamps array is shared by all these steps
 * to pace them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    private static final int[] levelValues = {14336, 6400, 12800};
    private final static int[] bonusTotals = {6, 8, 8, 10, 12, 9, 3};
    /**
     * Indexed by levelInfo[3]. It gives the targets that board[0] and board[1] must reach in play.
     * For level 5 it also gives the first bonus target and the amount added each later round. It
     * is not final, so any code that writes to it changes every instance.
     */
    private static int[] delayTables = {10, 10, 10, 12, 15, 15, 5};
    private static final int[] pairTable = {0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4};
    /**
     * There are five scripts, one for each of levels 0 to 4; level 4 and above share the last.
     * Each script is three arrays of equal length: lane value, kind value and delay. For example,
     * level 0 has 5 steps and level 4 has 26.
     */
    private static final int[] emptyScores = {0, 0, 0, 0, 0};
    private static final int[] orderTable = {4, 2, 0, 3, 1};
    private static final int[] delaysA = {3000, 80, 1000, 1250, 80};
    private static final int[] laneFlagsB = {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1};
    private static final int[] indexTable = {4, 2, 2, 0, 3, 0, 3, 0, 3, 1, 1};
    private static final int[] delaysB = {2225, 80, 80, 750, 125, 750, 125, 750, 125, 80, 80};
    private static final int[] pathD = {0, 0, 1, 1, 1, 1, 0, 0, 0};
    private static final int[] indexTable2 = {4, 2, 0, 3, 0, 3, 0, 3, 1};
    private static final int[] delaysC = {2000, 80, 750, 125, 750, 125, 750, 125, 80};
    private static final int[] bitTable = {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1};
    private static final int[] indexTable3 = {4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 1};
    private static final int[] delaysD = {2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 80};
    private static final int[] gapFlags = {0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    private static final int[] gapKinds = {4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 2, 0, 3, 0, 2, 3, 0, 3, 0, 3, 1, 1, 1};
    private static final int[] delaysE = {2000, 80, 80, 500, 125, 500, 125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 80, 125, 500, 125, 500, 125, 80, 80, 80};
    /**
     * These three fields hold the script chosen in updateLevel. They are static, so every instance
     * shares the one selected last.
     */
    private static int[] cachedSlots;
    private static int[] cellColors;
    private static int[] cellCounts;
    private static MIDletBase midlet = null;
    private static Listener bankA = null;
    private static Listener bankB = null;
    private static Listener bankC = null;
    private static MenuScreen screenManager = null;
    private static Thread gameThread = null;
    private boolean running = false;
    private static Random random = null;
    public static int[] cardOrder = null;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private Image background = null;
    private int state;
    private int countA;
    private boolean initialized;
    private long stateStartTime;
    /**
     * Slot 0 holds the start of play for the 60-second limit, slot 1 the time of the last script
     * or flow step, and slot 2 the start of the ending sequence or of the last placement.
     */
    private long[] timestamps;
    public boolean enabled;
    public int[] levelInfo = null;
    private int[] cursorX;
    private int[] cursorY;
    private int offsetX;
    private int[] board;
    /**
     * Slot 0 is the level-5 target. It carries over from round to round, because the array is
     * allocated only once.
     */
    private int[] bonusCounters;
    private boolean actionDone;
    /**
     * These four arrays save each lane's animation state (sequence, frame, frame time, looping)
     * after it is advanced. tickBoard restores lane 0 from them.
     */
    private int[] cardTypes;
    private int[] cardPositions;
    private long[] pieceTimes;
    private boolean[] pieceFlags;
    private int countdown;
    private int[] cardIndices;
    private int[] cardStates;
    private int sequenceIndex;
    private Animation[] sprites;
    public static String statusText = null;
    public static String appVendor = null;
    static boolean quickWin = false;

    /**
     * Each call advances the state machine by one step for the current state. States 28 to 30
     * depend on the timestamps set during setup.
     */
    private void updateLevel() throws Exception {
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
                if (this.cardIndices == null && this.cardStates == null) {
                    this.cardIndices = new int[2];
                    this.cardStates = new int[2];
                }
                for (spriteHeight = 0; spriteHeight < 2; ++spriteHeight) {
                    this.cardIndices[spriteHeight] = 0;
                    this.cardStates[spriteHeight] = 0;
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
                        // On the first level-5 round the target becomes delayTables[5] = 9.
                        this.bonusCounters[0] = delayTables[this.levelInfo[3]];
                        for (spriteHeight = 0; spriteHeight < 3; ++spriteHeight) {
                            this.board[spriteHeight] = 0;
                        }
                    } else {
                        int[] cards = this.bonusCounters;
                        // Each later level-5 round adds delayTables[6] = 5, capped at 30, so the
                        // targets run 9, 14, 19, 24, 29, 30.
                        cards[0] += delayTables[this.levelInfo[3] + 1];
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
                    cachedSlots = emptyScores;
                    cellColors = orderTable;
                    cellCounts = delaysA;
                } else if (this.levelInfo[3] == 1) {
                    cachedSlots = laneFlagsB;
                    cellColors = indexTable;
                    cellCounts = delaysB;
                } else if (this.levelInfo[3] == 2) {
                    cachedSlots = pathD;
                    cellColors = indexTable2;
                    cellCounts = delaysC;
                } else if (this.levelInfo[3] == 3) {
                    cachedSlots = bitTable;
                    cellColors = indexTable3;
                    cellCounts = delaysD;
                } else {
                    cachedSlots = gapFlags;
                    cellColors = gapKinds;
                    cellCounts = delaysE;
                }
                if (this.cardTypes != null) {
                    this.cardTypes = null;
                }
                if (this.cardPositions != null) {
                    this.cardPositions = null;
                }
                if (this.pieceTimes != null) {
                    this.pieceTimes = null;
                }
                if (this.pieceFlags != null) {
                    this.pieceFlags = null;
                }
                this.cardTypes = new int[2];
                this.cardPositions = new int[2];
                this.pieceTimes = new long[2];
                this.pieceFlags = new boolean[2];
                // Lane 0 is synced with frame 0 and lane 1 with frame 2, matching the sprite
                // indices used in play: 0 for lane 0, and 2 plus the lane value for lane 1.
                syncLaneFrame(0, 0);
                syncLaneFrame(1, 2);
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
                // goes to updateHistory.
                if (this.initialized) {
                    updateHistory();
                } else {
                    this.state = 27;
                    updateLevel();
                    this.state = -4;
                    this.initialized = true;
                }
            }
        } else if (this.state == 29) {
            int i = 0;
            boolean z = false;
            int middleX = this.sprites[0].getWidth() >> 1;
            int previousX = this.cursorX[0] + middleX;
            int previousLane = this.cardIndices[1];
            // With quickWin set, a single point on board[0] meets the target.
            int barValue = quickWin ? 1 : delayTables[this.levelInfo[3]];
            int exitValue = delayTables[this.levelInfo[3]];
            // Levels 4 and 5 use delayTables[3] = 12 as the board[1] target. Level 5 replaces the
            // board[0] target with the carried-over bonus target.
            if (this.levelInfo[3] > 3) {
                exitValue = delayTables[3];
                if (this.levelInfo[3] == 5) {
                    barValue = this.bonusCounters[0];
                }
            }
            boolean moved = handleInput();
            syncLaneFrame(0, 0);
            // The current step lasts cellCounts[sequenceIndex] milliseconds. Level 0, for example,
            // stays 3000 ms on step 0, then 80, 1000, 1250 and 80 ms, and then wraps back to step
            // 0.
            if (System.currentTimeMillis() > this.timestamps[1] + cellCounts[this.sequenceIndex]) {
                ++this.sequenceIndex;
                if (this.sequenceIndex >= cachedSlots.length) {
                    this.sequenceIndex = 0;
                }
                this.cardIndices[1] = cachedSlots[this.sequenceIndex];
                this.cardStates[1] = cellColors[this.sequenceIndex];
                // The result of updateSlide is kept and later passed as the movement flag for lane
                // 1's collision check.
                z = updateSlide();
                this.timestamps[1] = System.currentTimeMillis();
            }
            syncLaneFrame(1, 2);
            spriteHeight = this.cardIndices[0];
            // When advance returns true, lane 0 kinds 3 and 5 drop back to 0.
            if (this.sprites[spriteHeight].advance()) {
                if (this.cardStates[0] == 3 || this.cardStates[0] == 5) {
                    this.cardStates[0] = 0;
                }
            }
            this.cardTypes[0] = this.sprites[spriteHeight].getSequence();
            this.cardPositions[0] = this.sprites[spriteHeight].getFrame();
            this.pieceTimes[0] = this.sprites[spriteHeight].getFrameTime();
            this.pieceFlags[0] = this.sprites[spriteHeight].isLooping();
            // The lane value picks the sprite: a lane value of 0 uses sprite 2 and a value of 1
            // uses sprite 3.
            spriteWidth = 2 + this.cardIndices[1];
            if (this.sprites[spriteWidth].advance()) {
                // When advance returns true, lane 1 kinds 4 and 5 settle on 4, and every other
                // kind returns to 0.
                if (this.cardStates[1] == 4 || this.cardStates[1] == 5) {
                    this.cardStates[1] = 4;
                } else {
                    this.cardStates[1] = 0;
                }
            }
            this.cardTypes[1] = this.sprites[spriteWidth].getSequence();
            this.cardPositions[1] = this.sprites[spriteWidth].getFrame();
            this.pieceTimes[1] = this.sprites[spriteWidth].getFrameTime();
            this.pieceFlags[1] = this.sprites[spriteWidth].isLooping();
            if (resolveCollision(0, 1, moved)) {
                moveLane(0, 1);
            }
            if (resolveCollision(1, 0, z)) {
                moveLane(1, 0);
            }
            // A change of lane moves lane 1's y by 8 pixels: up when it moves to lane 0, down
            // otherwise.
            if (this.cardIndices[1] != previousLane) {
                if (this.cardIndices[1] == 0) {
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
            if (this.board[0] >= barValue || this.board[1] >= exitValue) {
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
            int barValue = quickWin ? 1 : delayTables[this.levelInfo[3]];
            int exitValue = delayTables[this.levelInfo[3]];
            if (this.levelInfo[3] > 2) {
                exitValue = delayTables[3];
                if (this.levelInfo[3] == 5) {
                    barValue = this.bonusCounters[0];
                }
            }
            long nowTime;
            if ((nowTime = System.currentTimeMillis()) < this.timestamps[2] + 4000L) {
                int i = 0;
                // The sprite that falls is index 1 when board[0] hit its target exactly, and index
                // 0 otherwise.
                if (this.board[0] == barValue) {
                    i = 1;
                }
                int[] cursorYRow = this.cursorY;
                cursorYRow[i] += this.sprites[0].getHeight() >> 3;
                // Each call the sprite drops by one eighth of the sprite height, but it never goes
                // below height - height/8 - spriteHeight/2.
                if (this.cursorY[i] > getHeight() - (getHeight() >> 3) - (this.sprites[0].getHeight() >> 1)) {
                    this.cursorY[i] = getHeight() - (getHeight() >> 3) - (this.sprites[0].getHeight() >> 1);
                }
                this.sprites[6].advance();
                long[] tableFlag = this.timestamps;
                // Pushing timestamps[0] forward by the time that has passed holds the 60-second
                // limit still during the ending.
                tableFlag[0] += nowTime - this.timestamps[1];
                this.timestamps[1] = nowTime;
            } else {
                boolean exitLevel = true;
                // These checks use equality. A level-5 win returns to state 27 for another round,
                // with a larger target, instead of leaving for the result screen.
                if (this.board[0] == barValue && this.levelInfo[3] < 5) {
                    this.state = 33;
                } else if (this.board[1] == exitValue) {
                    this.state = 32;
                } else if (this.board[0] == barValue && this.levelInfo[3] == 5) {
                    exitLevel = false;
                    this.state = 27;
                }
                if (exitLevel) {
                    background = null;
                    playResultMusic();
                    startScreen(18, true);
                }
            }
        } else if (this.state == 33 || this.state == 32) {
            // States 32 and 33 leave for the result screen on the very next call.
            background = null;
            playResultMusic();
            startScreen(18, true);
        }
    }

    // Splits the 16-bit random range into seven nearly equal buckets, one per piece type
    private static int pickSpawnTier() {
        int chance;
        int level;
        // The mask keeps the value between 0 and 65535. Since 9362 × 7 = 65534, the last bucket
        // takes two values more than the others. For example, 20000 falls in 18724–28085 and gives
        // 7. The results run from 4 to 10, the range that placeCard accepts.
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

    private boolean placeCard() {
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
        this.board[30] = pickSpawnTier();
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
                // A cell recorded by placeCard adds 2 to board[41]; any other cell adds 1.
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
                            this.sprites[0].setSequence(8);
                        } else if (type1 != 3) {
                            this.sprites[0].setSequence(7);
                        } else {
                            this.sprites[0].setSequence(10);
                        }
                        storeAnimation(0, this.sprites[0]);
                    } else {
                        action = true;
                    }
                }
                this.board[38] = 0;
            } else {
                int index = i + j * 6;
                // While the flow waits on a corner, sprite 0 is restored from lane 0's snapshot
                // and stepped. When step returns true during sequence 8, it moves to sequence 9,
                // and then goes back to storeAnimation.
                if (this.board[index] > 5 && this.board[index] < 10) {
                    this.sprites[0].restoreState(this.cardTypes[0], this.cardPositions[0], this.pieceTimes[0], this.pieceFlags[0]);
                    if (this.sprites[0].step(true)) {
                        if (this.cardTypes[0] == 8) {
                            this.sprites[0].setSequence(9);
                        }
                    }
                    storeAnimation(0, this.sprites[0]);
                }
                // On a type-3 cell one tick before leaving, the method returns at once with 2 if
                // board[35] is zero, and 1 otherwise. This skips drawCursor and the timestamp
                // reset.
                if (this.board[i + j * 6] == 3 && this.board[38] == maxTicks - 1) {
                    if (this.board[35] == 0) {
                        return 2;
                    }
                    return 1;
                }
            }
            drawCursor();
            // Resetting the timestamp after each step spaces the next tick 250 ms from this
            // moment.
            this.timestamps[1] = System.currentTimeMillis();
        }
        return action ? 1 : 0;
    }
}
