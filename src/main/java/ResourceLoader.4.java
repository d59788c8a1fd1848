/*
 * Runs one canvas minigame through a single integer `state` that runState reads once per call.
 * Negative states page instruction text through a panel, and updateHistory caches where each page
 * starts in `history`. States 0 to 8 run a throw round: an aim value swings until fire is pressed,
 * a power value swings while fire is held, and the locked values fly until checkCollision ends the
 * throw and it is scored. updateHolds, updateBalance, updateScore and rollNextPhase drive a
 * balance value that must stay within 0..100. State 0, or the state -1 start, must allocate the
 * per-entity arrays and `timestamps` before any round state reads them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {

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
     * Passed to alignSprite with a count of 3: this table is used for the player,
     * TARGET_FRAME_OFFSETS for target mode 0.
     */
    private static final int[] PLAYER_FRAME_OFFSETS =
        { 24, 20, 16 };

    private static final int[] TARGET_FRAME_OFFSETS =
        { 70, 61, 53 };

    /**
     * Indexed by levelInfo[0] (0..5): pickTier turns entry n into a random tier in 0..n, so level
     * 0 gives only tier 0 and levels 3 to 5 give tiers 0..3.
     */
    private static final int[] TARGET_TYPE_COUNTS =
        { 1, 2, 2, 3, 3, 3 };

    /**
     * Indexed by levelInfo[0] in spawnBonus: entry 1 allows heights 30720 and 40960 for tier 0,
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

    private static Listener sheetSecondary = null;

    public static int[] cardOrder = null;

    private boolean backRequested;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private Image background = null;
    private boolean flagCheck;
    private Animation arrowSprites = null;
    private String[] messages = null;
    /**
     * Negative values select text screens (-1 startup, -7, -8, -9); 0..8 are the throw-round steps
     * run by runState.
     */
    private int state;
    public int gameMode;
    /**
     * Used as a bit set of finished instruction screens: advanceState sets 1, 4, 2, 8, 16 and 32
     * for modes 0..5 and 64 for state -7.
     */
    private int bestScore;
    /**
     * Index into messages of the text shown now, recomputed by advanceState as a base index plus
     * countB.
     */
    private int countA;
    private int countB;
    /**
     * Start offset, in the text, of the panel page shown now; 0 is the first page.
     */
    private int multiplier;
    /**
     * Start offsets of the text pages seen so far, with -1 marking a slot not yet measured;
     * historyIndex points one past the current page's entry.
     */
    private int[] history;
    private int historyIndex;
    private boolean initialized;
    private boolean hasHistory;
    /**
     * True while more text may follow the current page; cleared once wrapping from the current
     * offset yields no new offset.
     */
    private boolean redrawPending;
    private Image panelImage;
    private Image headerImage;
    /**
     * Used when gameMode is 6 in place of gameMode, indexed by modeSequenceIndex.
     */
    private int[] modeSequence;
    private int modeSequenceIndex;
    private boolean allMatched;
    private long stateStartTime;
    /**
     * Slot 0 is the session clock behind the 45 s limit and the scoring window; slot 1 is when the
     * current throw or balance phase started.
     */
    private long[] timestamps;
    /**
     * Entry 0 selects the throw-round difficulty tables and entry 1 the balance tables and scoring
     * window.
     */
    public int[] levelInfo = null;
    private int failCount;
    private int score;
    /**
     * Result of the last checkCollision that counted in flight; 1 sticks for the rest of the
     * throw, and 1, or 3 with a non-zero markerMode, counts as a hit.
     */
    private int contactMode;
    private int[] cursorX;
    private int[] cursorY;
    private int cursorColumn;
    private int offsetY2;
    private int offsetX;
    private int offsetY;
    private int count;
    private int drift;
    private boolean actionDone;
    private int[] colA;
    private int[] colB;
    private int[] colC;
    private int[] spriteD;
    private int deltaZ;
    private int gravity;
    private int floorLevel;
    private int baseSpin;
    private int scrollStep;
    private int bonusCounter;
    private int[] actionQueue;
    private int dropX;
    private int lastTile;
    private int limitY;
    private int markerOffsetX;
    private int markerOffsetY;
    private int headY;
    /**
     * Target tier 0..3 for the current throw: it picks the size table, the sprite, the spawn
     * height and the points.
     */
    private int markerMode;
    private boolean blinkState;
    private boolean animating;
    /**
     * Kept within 0..100; touching either limit sets state 12 in updateScore.
     */
    private int balance;
    private int combo;
    private int level;
    private int countdown;
    private int phase;
    private boolean scrolling;
    private boolean releaseFlag;
    private boolean firstRound;
    private boolean highlight;
    private Animation[] sprites;

    public static String titleText = null;
    public static String subtitleText = null;

    private boolean roundFlag = false;

    // When set, the balance stays centred instead of drifting.
    static boolean debugMode = false;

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
            i = modeSequence[modeSequenceIndex];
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
        if ((bestScore & 64) != 64) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the current text screen is finished, after marking it in bestScore and
     * choosing the next state, and true while text remains. updateHistory calls clearResources on
     * false.
     */
    private boolean advanceState() {
        if (state != -7 && state != -8 && state != -9) {
            int i = 0; 
            
            if (gameMode != 6) {
                i = gameMode;
            } else {
                i = modeSequence[modeSequenceIndex];
            }

            // Each mode owns two messages, so with countB at 0 countA is the first index and the
            // screen ends only once countA passes the second: mode 0 uses 89 and 90 and ends at
            // 91.
            if (i == 0) {
                countA = 89 + countB;
                if (countA > 90) {
                    bestScore |= 1;
                    state = 0;
                    animating = true;
                    // Mode 0 goes straight to state 0 with animating already true, so runState
                    // skips the reset there and only waits out its 2 s before state 1.
                    timestamps[0] = System.currentTimeMillis();
                    return false;
                }
            } else if (i == 1) {
                countA = 91 + countB;
                if (countA > 92) {
                    bestScore |= 4;
                    state = 9;
                    return false;
                }
            } else if (i == 2) {
                countA = 93 + countB;
                if (countA > 94) {
                    bestScore |= 2;
                    state = 14;
                    return false;
                }
            } else if (i == 3) {
                countA = 95 + countB;
                if (countA > 96) {
                    bestScore |= 8;
                    state = 27;
                    return false;
                }
            } else if (i == 4) {
                countA = 97 + countB;
                if (countA > 98) {
                    bestScore |= 16;
                    state = 34;
                    return false;
                }
            } else if (i == 5) {
                countA = 99 + countB;
                if (countA > 100) {
                    bestScore |= 32;
                    state = 38;
                    return false;
                }
            }
        } else if (state == -8) {
            // Example: levelInfo[0] of 3 and countB of 0 gives countA 104, which is not below 101
            // + 2, so the text stays. With countB of 2, countA is 102 and the code moves to state
            // 45.
            if (allMatched) {
                countA = 101 + (levelInfo[0] - countB);
            } else {
                countA = 106;
            }
            if (allMatched && countA < 101 + (levelInfo[0] - 1)) {
                state = 45;
                stateStartTime = System.currentTimeMillis();
                highlight = true;
                return false;
            }
        } else if (state == -9) {
            // The -9 screen has the single message 110 and ends at 111 with state 48.
            countA = 110 + countB;
            if (countA > 110) {
                state = 48;
                return false;
            }
        } else if (state == -7) {
            countA = 86 + countB;
            if (countA > 88) {
                bestScore |= 64;
                state = 0;
                flagCheck = true;
                return false;
            }
        }
        // Reached for every state with no finishing rule, so the text screen keeps showing.
        return true;
    }

    /**
     * Leaves history as [0, -1, -1, ...] with historyIndex 1, so the first page starts at offset 0
     * and the next is unmeasured.
     */
    private void resetHistory() {
        for (int i = 0; i < history.length; i++) {
            history[i] = -1;
        }

        historyIndex = 0;
        history[historyIndex++] = 0;
    }

    /**
     * Handles one tick of a text screen. It loads the panel art on first use, then moves one page
     * forward on down or one page back on back. Down is handled first and returns, so a back press
     * in the same tick waits for the next call.
     */
    private void updateHistory() throws Exception {
        if (!advanceState()) {
            clearResources();
            return;
        }

        boolean bFlag = false;
        if (panelImage == null) {
            panelImage = loadImage("/tutbg.png");
        }
        if (headerImage == null) {
            headerImage = loadImage("/tuthead.png");
        }
        if (arrowSprites == null) {
            arrowSprites = loadAnimation("/tutarrows.png", "/tutarrows.bin", false);
        }

        // history is null after clearResources, so a new screen always restarts at the first page.
        if (history == null) {
            history = new int[116];
            resetHistory();
            hasHistory = false;
            redrawPending = true;
        }
        
        if (downPressed) {
            // States -8 and -9 show the single message messages[countA] instead of the two-part
            // mode text, and at the last page they clear redrawPending even on the cached path.
            if (state == -8 || state == -9) {
                bFlag = true;
            }
            hasHistory = true;
            // Grows the array by one slot when the index reaches the last slot, so
            // history[historyIndex] can still be read below.
            if (historyIndex == history.length - 1) {
                int[] grown = new int[history.length + 1];
                System.arraycopy(history, 0, grown, 0, history.length);
                history = grown;
                history[historyIndex] = -1;
            }
            // This page start was never measured: wrap the text from the previous start to get the
            // next offset, and record it.
            if (history[historyIndex] == -1) {
                // The panel is centred horizontally, with its bottom half a panel height above the
                // screen bottom: a 320-high screen and an 80-high panel give panelY 320 - 120 =
                // 200.
                int panelX = (getWidth() >> 1) - (panelImage.getWidth() >> 1);
                int panelY = getHeight() - (panelImage.getHeight() + (panelImage.getHeight() >> 1));
                int panelWidth = panelImage.getWidth();
                int panelHeight = panelImage.getHeight();
                int margin = sheetSecondary.charWidth("M");
                int start = history[historyIndex - 1];
                // Shift binds looser than minus, so padding is (panelHeight - lines * lineHeight)
                // / 2. For example, 80 and 12 give 5 lines and a padding of 10. The width handed
                // to wrapText leaves one "M" width on each side.
                int lines = panelHeight / sheetSecondary.lineHeight() - 1;
                int padding = panelHeight - lines * sheetSecondary.lineHeight() >> 1;
                if (bFlag) {
                    multiplier = sheetSecondary.wrapText(null, messages[countA], start, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                } else {
                    multiplier = sheetSecondary.wrapText(null, buildInstructionText(), start, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                }
                // An offset equal to start means the wrap made no progress, so nothing is
                // recorded.
                if (multiplier != start || bFlag) {
                    int next;
                    if (multiplier != start) {
                        history[historyIndex++] = multiplier;
                    }
                    if (bFlag) {
                        next = sheetSecondary.wrapText(null, messages[countA], multiplier, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                    } else {
                        next = sheetSecondary.wrapText(null, buildInstructionText(), multiplier, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                    }
                    // Wrapping once more from the new offset shows whether any text follows; if
                    // the offset does not change, this was the last page.
                    if (next == multiplier) {
                        redrawPending = false;
                    }
                }
            } else {
                // The cached path reads the recorded start. If that is the page already shown, it
                // reads one further, and a -1 there means nothing is measured beyond, so the index
                // steps back and the page stays.
                int offset = history[historyIndex++];
                if (multiplier == offset) {
                    offset = history[historyIndex++];
                    if (offset == -1) {
                        historyIndex--;
                        offset = multiplier;
                        if (bFlag) {
                            redrawPending = false;
                        }
                    }
                }
                multiplier = offset;
                // When the next slot is still unmeasured, look ahead as above so redrawPending is
                // right for the page just reached.
                if (historyIndex < history.length) {
                    if (history[historyIndex] == -1) {
                        int panelX = (getWidth() >> 1) - (panelImage.getWidth() >> 1);
                        int panelY = getHeight() - (panelImage.getHeight() + (panelImage.getHeight() >> 1));
                        int panelWidth = panelImage.getWidth();
                        int panelHeight = panelImage.getHeight();
                        int margin = sheetSecondary.charWidth("M");
                        int lines = panelHeight / sheetSecondary.lineHeight() - 1;
                        int padding = panelHeight - lines * sheetSecondary.lineHeight() >> 1;
                        int next;
                        if (bFlag) {
                            next = sheetSecondary.wrapText(null, messages[countA], multiplier, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                        } else {
                            next = sheetSecondary.wrapText(null, buildInstructionText(), multiplier, panelX + margin, panelY, panelWidth - (margin << 1), panelHeight, padding, false);
                        }
                        if (next == multiplier) {
                            redrawPending = false;
                        }
                    }
                } else {
                    redrawPending = false;
                }
                // Back at offset 0 means the first page, where there is no earlier page to return
                // to.
                if (multiplier == 0) {
                    hasHistory = false;
                }
            }
            // Both presses are consumed here so one key press turns exactly one page.
            firePressed = false;
            downPressed = false;
            return;
        }
        if (backRequested) {
            redrawPending = true;
            // history[1] of -1 means no second page was ever measured, so there is nothing to go
            // back to.
            if (historyIndex > 0 && history[1] != -1) {
                int j = history[--historyIndex];
                // Trace: history [0, 40], historyIndex 2, multiplier 40. The first pop gives 40,
                // the current page, so the code pops again to 0 and leaves historyIndex at 0,
                // which clears hasHistory.
                if (multiplier == j && historyIndex > 0) {
                    j = history[--historyIndex];
                }
                multiplier = j;
                if (historyIndex == 0) {
                    hasHistory = false;
                }
            } else {
                hasHistory = false;
            }
            backRequested = false;
        }
    }

    /**
     * Drops the panel art and the paging state, so the next text screen reloads both. Clearing
     * initialized makes state -1 run its setup again.
     */
    private void clearResources() {
        panelImage = null;
        headerImage = null;
        arrowSprites = null;
        history = null;
        multiplier = 0;
        countA = 0;
        countB = 0;
        historyIndex = 0;
        initialized = false;
        redrawPending = false;
        hasHistory = false;
    }

    // Maps a 16-bit random value onto 1..count; a result of 10 wraps to 0.
    private static int randomIndex(int count) {
        // Splits 0..65535 into count bands of 65535/count values and returns the 1-based band.
        // With count 3 the width is 21845, so 30000 lands in band 2. The value 65535 lies past the
        // last band and leaves 0.
        int value = nextRandom() & 65535;
        int step = 65535 / count;
        int result = 0;
        int lower = 0;
        for (int n = 1; n <= count; n++) {
            if (value >= lower && value < lower + step) {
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

    private void spawnBonus() {
        // nextRandom & 15 picks one of 16 slots 2560 apart, so x lies between -30720 and 7680;
        // slot 12 gives 0.
        int x = -30720 + 2560 * (nextRandom() & 15);
        int height;

        // Tier 0 heights are random: the count from TARGET_HEIGHT_COUNTS plus one, minus one,
        // picks 0, 1 or 2, mapped to 30720, 40960 or 61440. State 7 scores these heights through
        // colA[1] as 300, 500 or 1000.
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
    private void runState() throws Exception {
        if (state != 0 && state != -1) {
            switch (state) {
                // Starts a throw: clears the flight values, places the player, picks a tier,
                // spawns the target and records the throw start in timestamps[1].
                case 1: {
                    drift = 0;
                    count = 0;
                    gravity = 0;
                    floorLevel = 0;
                    headY = -1;
                    limitY = -1;
                    lastTile = -1;
                    markerOffsetY = 0;
                    markerOffsetX = 0;
                    blinkState = false;
                    animating = true;
                    contactMode = 0;
                    roundFlag = false;
                    setPosition(0, -2048, 10240, 0);
                    setSize(0, PLAYER_SIZE);
                    alignSprite(0, 0, PLAYER_FRAME_OFFSETS, 3, sprites[0].frameIndex(), false);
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
                    spawnBonus();
                    if (markerMode == 1) {
                        setSize(1, TARGET_SIZE_MODE_1);
                        drawTarget(null, 1, 1, false);
                    } else {
                        // Tier 0 uses sprite 1, with sprite 2 set to the same frame; tiers 2 and 3
                        // use sprites 7 and 8 reset to frame 0; tier 1 is drawn by drawTarget
                        // above.
                        int j;
                        if (markerMode == 0) {
                            setSize(1, TARGET_SIZE_MODE_0);
                            alignSprite(1, 1, TARGET_FRAME_OFFSETS, 3, -1, false);
                            j = 1;
                            sprites[2].setFrame(sprites[1].frameIndex());
                        } else if (markerMode == 2) {
                            setSize(1, TARGET_SIZE_MODE_2);
                            j = 7;
                        } else {
                            setSize(1, TARGET_SIZE_MODE_3);
                            j = 8;
                        }
                        if (markerMode != 0) {
                            sprites[j].setFrame(0);
                        }
                        drawEntity(null, 1, j, false, false);
                    }
                    timestamps[1] = System.currentTimeMillis();
                    state = 2;
                    break;
                }

                // Starts the aim swing at 0 moving by 6 per tick; the first scrollStep assignment
                // is overwritten by the second.
                case 2:
                    sprites[0].setFrame(0);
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
                        buildActions(false);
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
                        buildActions(true);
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
                    alignSprite(0, 0, PLAYER_FRAME_OFFSETS, 3, sprites[0].frameIndex(), true);

                    sprites[0].advanceFrame();
                    sprites[4].setFrame(sprites[0].frameIndex());

                    int result = checkCollision();
                    // Once contactMode is 1 it is never overwritten. The points depend on the
                    // tier: tier 0 by spawn height, then 400, 750 and 1500 for tiers 1 to 3.
                    if (contactMode != 1 && result != 0 && result != 5) {
                        contactMode = result;
                        if (contactMode == 1 || markerMode != 0 && contactMode == 3) {
                            if (markerMode == 0) {
                                if (colA[1] == 30720) {
                                    score += 300;
                                } else if (colA[1] == 40960) {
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
                    buildActions(false);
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
                        } else if ((contactMode == 1 || markerMode != 0 && contactMode == 3) && highlight && sprites[k].advanceFrame()) {
                            highlight = false;
                        }
                    }
                    if (flag) {
                        highlight = false;
                        sprites[k].setFrame(0);
                        state = 1;
                        // Only level 5 counts misses, and the third miss ends the session through
                        // enterScreen(18, true).
                        if (levelInfo[0] == 5 && (markerMode == 0 && contactMode != 1 || markerMode != 0 && contactMode != 3 && contactMode != 1)) {
                            failCount++;
                            if (failCount == 3) {
                                releaseRandom();
                                background = null;
                                playResultMusic();
                                enterScreen(18, true);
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
                enterScreen(18, true);
                return;
            }
        } else if (state == 0) {
            // With animating false, resets every round value, allocates arrays for 12 entities and
            // a 24-entry action queue, and sets animating so that later ticks only wait.
            if (!animating) {
                failCount = 0;
                colA = null;
                cursorY = null;
                cursorX = null;
                spriteD = null;
                colC = null;
                colB = null;
                deltaZ = 0;
                offsetY2 = 0;
                cursorColumn = 0;
                count = 0;
                drift = 0;
                floorLevel = 0;
                actionQueue = null;
                dropX = 0;
                headY = -1;
                limitY = -1;
                lastTile = -1;
                markerOffsetY = 0;
                markerOffsetX = 0;
                animating = true;
                blinkState = false;
                actionDone = false;
                offsetX = 0;
                offsetY = -53248;
                bonusCounter = 0;
                cursorX = new int[12];
                cursorY = new int[12];
                colA = new int[12];
                colB = new int[12];
                colC = new int[12];
                spriteD = new int[12];
                actionQueue = new int[24];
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
                updateHistory();
                return;
            }
            state = 0;
            animating = false;
            runState();
            runState();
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
        if (backRequested && cursorY[1] == 0) {
            scrolling = true;
            backRequested = false;
        } else if (downPressed && !releaseFlag) {
            releaseFlag = true;
            downPressed = false;
            timestamps[2] = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Outside phases 3 and 4 the balance drifts away from 50, and debugMode blocks that in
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
        long l = 0L;
        if (debugMode) {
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
                        sprites[2].setFrame(0);
                        firstRound = false;
                    }
                } else if (roll >= range / divisions && roll < range / divisions * 2) {
                    i = 2;
                    cursorX[2] = getWidth();
                    cursorY[2] = 48;
                    sprites[3].setFrame(0);
                    sprites[0].setFrame(0);
                } else if (roll >= range / divisions * 2 && roll < range / divisions * 3) {
                    i = 4;
                    cursorX[2] = getWidth();
                    cursorY[2] = cursorY[0] + cursorY[1];
                    sprites[0].setFrame(0);
                } else if (roll >= range / divisions * (band + 1) && roll < range / divisions * (band + 2)) {
                    i = 1;
                    cursorX[2] = getWidth();
                    cursorY[2] = 120;
                    sprites[0].setFrame(0);
                } else {
                    i = 0;
                    sprites[0].setFrame(0);
                }
                if (phase != i) {
                    break;
                }
            }
        } else {
            count = 0;
            combo = 0;
            sprites[0].setFrame(0);
        }
        // timestamps[1] marks the phase start; updateHolds waits 1 s past it before the automatic
        // pushes of phases 3 and 4.
        phase = i;
        timestamps[1] = System.currentTimeMillis();
    }

}
