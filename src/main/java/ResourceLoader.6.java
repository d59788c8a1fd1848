/*
 * Runs a tick-driven state machine of mini-games on a Canvas, with helpers for a two-fighter
 * brawl. Each updateMiniGame call advances one step of the mode held in gameMode. The order is
 * intro (-3), setup (14), countdown (100), arithmetic quiz (15/16), grid memory game (18/19),
 * scrolling timing game (21/22), then a win or lose screen (24/26 or 23/25) that hands off through
 * switchScreen. Fields such as answer, cells, timers, hits and secondTarget are reused with
 * different meanings in each mode, so each setup mode reinitialises them before its running mode
 * reads them. The fighting helpers share posX, posY, rows, actions, poses and cells, indexed by
 * fighter 0 (player) or 1 (opponent).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    private static final int[] SPEED_FACTORS = {22528, 16384, 16384};
    /**
     * Correct answers needed in the quiz, indexed by level gameArgs[2]; index 6 is only read as
     * the per-pass increment at level 5.
     */
    private static final int[] GINGER_PENTAGON = {5, 7, 10, 12, 15, 10, 5};
    /**
     * Grid hits needed per level; index 6 is only read as the level-5 increment.
     */
    private static final int[] FROST_SIZE = {6, 8, 8, 10, 12, 9, 3};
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
    private static MIDletBase gMD = null;
    private static Listener gL = null;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;
    private Image bgImage = null;
    private String[] titleText = null;
    /**
     * Current state of updateMiniGame; setup modes (14, 15, 18, 21, 23, 24) run once and move to
     * their running mode.
     */
    private int gameMode;
    private boolean introStarted;
    private long lastTick;
    /**
     * Reallocated by each setup mode with a mode-specific length, so a slot's meaning depends on
     * the current mode.
     */
    private long[] timers;
    public boolean animating;
    public int[] gameArgs = null;
    private int roundTicks;
    private int score;
    private int[] posX;
    private int[] posY;
    private int markerX;
    private int markerY;
    private int hits;
    private int fadeLevel;
    /**
     * Grid cells in mode 19 (0 empty, 1 lit, 2 hit), item sequence in mode 22 (-1 cleared, 10
     * missed), and hit and combo counters in the fighting helpers.
     */
    private int[] cells;
    /**
     * Allocated only at level 5: slot 0 holds the growing quiz target, slot 1 the growing grid
     * target.
     */
    private int[] bonusTargets;
    private boolean roundDone;
    private int[] poses;
    /**
     * Horizontal scroll offset in 8.8 fixed point; >> 8 gives pixels.
     */
    private int scrollPos;
    private int scrollSpeed;
    private int rating;
    private int targetCount;
    /**
     * Countdown value in mode 100, and the first submitted answer (-1 when none yet) in the quiz.
     */
    private int answer;
    private boolean inputReady;
    private boolean targetShown;
    private boolean cursorMoved;
    private boolean blinkOn;
    private boolean problemVariant;
    private int challenge;
    private int selected;
    private int challengeCopy;
    private int cursorX;
    private int cursorY;
    private int shakeY;
    private int shakeX;
    private int secondTarget;
    private String[] hints;
    /**
     * Lane of each fighter, 0 or 1; added to sprite indices to pick that lane's sprites.
     */
    private int[] rows;
    /**
     * Action code per fighter; 4 and 5 are set as stances when idle or hit, 3 means attacking.
     */
    private int[] actions;
    private int sequenceIndex;
    private Image[] images;
    private Animation[] aniSprites;
    public static String msg_usage = null;

    /**
     * Advances the current mode by one step; setup branches reset shared fields and return right
     * away, so the running mode first executes on the next call.
     */
    private void updateMiniGame() throws Exception {
        if (gameMode != 14 && gameMode != -3) {
            if (gameMode == 15) {
                int seed = randomInt(15);
                challenge = generateProblem(gameArgs[2], seed);
                answer = -1;
                hits = 0;
                // Level 5 keeps a growing target: the first pass uses GINGER_PENTAGON[5] = 10,
                // each later pass adds GINGER_PENTAGON[6] = 5, giving 10, 15, 20.
                targetCount = GINGER_PENTAGON[gameArgs[2]];
                if (gameArgs[2] == 5) {
                    if (bonusTargets[0] == 0) {
                        bonusTargets[0] = targetCount;
                    } else {
                        bonusTargets[0] += GINGER_PENTAGON[gameArgs[2] + 1];
                    }
                    targetCount = bonusTargets[0];
                }
                // 255 means no fade is running; a correct answer sets 0, and the branch below
                // raises it by 16 per tick until it passes 255 after 16 ticks.
                fadeLevel = 255;
                markerY = 0;
                markerX = 0;
                shakeX = 0;
                shakeY = 0;
                selected = -1;
                secondTarget = 0;
                inputReady = false;
                blinkOn = true;
                problemVariant = true;
                if (timers != null) {
                    timers = null;
                }
                timers = new long[2];
                timers[0] = System.currentTimeMillis();
                // Set a second in the past so the 500 ms feedback window tested below has already
                // ended on the first tick.
                timers[1] = System.currentTimeMillis() - 1000L;
                gameMode = 16;
                return;
            }
            if (gameMode == 16) {
                int reserved1 = 0;
                int reserved2 = 0;
                int reserved3 = 0;
                int reserved4 = 0;
                if (fadeLevel < 255) {
                    fadeLevel += 16;
                    updateFade();
                    aniSprites[0].update(true);
                }
                // For 500 ms after an answer is decided, input is ignored and the display blinks
                // only if the answer was right.
                if (System.currentTimeMillis() < timers[1] + 500L) {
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
                    if (answer == result) {
                        blinkOn = !blinkOn;
                    }
                    return;
                }
                blinkOn = true;
                // Once feedback ends, either the target is met and the grid game starts, or a
                // fresh problem is drawn and the input state is cleared.
                if (roundDone) {
                    if (hits >= targetCount) {
                        hits = targetCount;
                        gameMode = 18;
                        return;
                    }
                    int seed = randomInt(15);
                    problemVariant = !problemVariant;
                    challenge = generateProblem(gameArgs[2], seed);
                    answer = -1;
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
                        if (answer == -1) {
                            answer = selected;
                            firstInput = 1;
                        }
                        if (answer == result) {
                            hits++;
                            fadeLevel = 0;
                            score += 100;
                            decided = 1;
                        } else if (firstInput != 0 || answer > result) {
                            hits--;
                            if (hits < 0) {
                                hits = 0;
                            }
                            score -= 100;
                            if (score < 0) {
                                score = 0;
                            }
                            decided = 1;
                        }
                        if (decided != 0) {
                            // Starts the 500 ms feedback window and marks the problem as finished.
                            timers[1] = System.currentTimeMillis();
                            roundDone = true;
                        }
                    }
                    selected = -1;
                    inputReady = false;
                }
                // timers[0] is set only in mode 15, so the 30-second limit covers the whole quiz,
                // not one problem.
                if (System.currentTimeMillis() > timers[0] + 30000L) {
                    gameMode = 23;
                }
                return;
            }
            // Sets up the grid game: timers[0] marks phase start, timers[1] game start, timers[2]
            // last cursor move, timers[3] last hit.
            if (gameMode == 18) {
                shakeX = 0;
                shakeY = 0;
                if (cells != null) {
                    cells = null;
                }
                cells = new int[9];
                for (int i = 0; i < 9; i++) {
                    cells[i] = 0;
                }
                if (timers != null) {
                    timers = null;
                }
                timers = new long[4];
                timers[0] = timers[1] = System.currentTimeMillis();
                if (hints == null) {
                    hints = new String[8];
                    for (int i = 0; i < hints.length; i++) {
                        // Hint strings are taken from titleText entries 78 to 85 and are built
                        // only once.
                        hints[i] = titleText[78 + i];
                    }
                }
                targetShown = false;
                inputReady = false;
                challenge = 0;
                blinkOn = false;
                cursorMoved = false;
                markerY = 0;
                markerX = 0;
                cursorX = getWidth() >> 1;
                cursorY = getHeight() >> 1;
                hits = 0;
                secondTarget = 0;
                // The level-5 grid target lives in bonusTargets[1] and is read in place of
                // FROST_SIZE in mode 19.
                if (gameArgs[2] == 5) {
                    if (bonusTargets[0] == 0) {
                        bonusTargets[1] = FROST_SIZE[gameArgs[2]];
                    } else {
                        bonusTargets[1] += FROST_SIZE[gameArgs[2] + 1];
                    }
                }
                gameMode = 19;
                return;
            }
            if (gameMode == 19) {
                int reset = 0;
                int reserved2 = 0;
                int reserved3 = 0;
                int requiredHits = FROST_SIZE[gameArgs[2]];
                long showTime = 1500L;
                long now = System.currentTimeMillis();
                if (gameArgs[2] == 5) {
                    requiredHits = bonusTargets[1];
                }
                // A cursor change counts as a move only after a selection exists; a hit needs that
                // move.
                if (markerX != cursorX || markerY != cursorY) {
                    markerX = cursorX;
                    markerY = cursorY;
                    if (selected != -1) {
                        cursorMoved = true;
                        timers[2] = System.currentTimeMillis();
                    }
                }
                // A cell marked 2 means a hit just landed: it shakes and blinks for 500 ms, then a
                // new target is drawn or, with enough hits, the timing game starts.
                if (challenge > 0 && cells[challenge] == 2) {
                    if (now < timers[3] + 500L) {
                        blinkOn = !blinkOn;
                        shakeX = nextRandom() & 7;
                    } else if (hits < requiredHits) {
                        reset = 1;
                    } else {
                        gameMode = 21;
                    }
                } else if (inputReady && targetShown && now < timers[0] + showTime) {
                    // A hit needs the lit cell selected plus a cursor move; it counts only after
                    // sprite 1 finishes action 1, within the 1.5 s show time.
                    if (selected == challenge && cursorMoved) {
                        int reserved5 = 0;
                        if (aniSprites[1].getAction() != 1) {
                            aniSprites[1].setAction(1);
                        }
                        if (aniSprites[1].isFinished()) {
                            hits++;
                            cells[challenge] = 2;
                            score += 100;
                            shakeX = 0;
                            shakeY = 0;
                            aniSprites[1].setAction(0);
                            timers[3] = System.currentTimeMillis();
                        }
                    }
                } else if (targetShown && now > timers[0] + showTime) {
                    reset = 1;
                } else if (!targetShown && now > timers[0] + showTime) {
                    // A draw of 0 is moved to 1, so cell 0 is never lit; a challenge of 0 would
                    // also fail the challenge > 0 test above.
                    challengeCopy = challenge = randomInt(9) - 1;
                    if (challenge == 0) {
                        challenge++;
                        challengeCopy++;
                    }
                    // Levels below 3 light the drawn cell; levels 4 and up keep the first draw in
                    // secondTarget and light a second draw; level 3 lights the mirrored cell.
                    if (gameArgs[2] != 3) {
                        if (gameArgs[2] < 4) {
                            cells[challenge] = 1;
                        } else {
                            secondTarget = challenge;
                            challenge = randomInt(9) - 1;
                            if (challenge == 0) {
                                challenge++;
                            }
                            cells[challenge] = 1;
                        }
                    } else {
                        if (challenge == 8) {
                            challenge--;
                            challengeCopy--;
                        }
                        // mirrored cell
                        challenge = 4 + (4 - challenge);
                        cells[challenge] = 1;
                    }
                    targetShown = true;
                    inputReady = false;
                    timers[0] = System.currentTimeMillis();
                }
                // Clears the lit cell, returns the cursor to the centre and sets challenge to -1
                // so the cell-2 test above stays false until a new target.
                if (reset != 0) {
                    cells[challenge] = 0;
                    secondTarget = -1;
                    selected = -1;
                    challenge = -1;
                    aniSprites[1].setAction(0);
                    cursorX = getWidth() >> 1;
                    cursorY = getHeight() >> 1;
                    shakeX = 0;
                    shakeY = 0;
                    cursorMoved = false;
                    inputReady = false;
                    targetShown = false;
                    timers[0] = System.currentTimeMillis();
                }
                // Fails the grid game 45 s after timers[1] was set in mode 18 if the hit target is
                // not reached.
                if (now > timers[1] + 45000L && hits < requiredHits) {
                    gameMode = 23;
                }
                return;
            }
            if (gameMode == 21) {
                markerX = LEVEL_POINTS[0];
                markerY = (getHeight() >> 1) - (aniSprites[4].getHeight() >> 1);
                answer = 0;
                hits = 0;
                // Starts items at mid-screen in 8.8 fixed point: a 240-pixel width gives 120 << 8
                // = 30720.
                scrollPos = getWidth() >> 1 << 8;
                scrollSpeed = scrollSpeeds[gameArgs[2]];
                sequenceIndex = 0;
                secondTarget = 0;
                rating = -1;
                shakeX = 0;
                shakeY = 0;
                roundDone = false;
                aniSprites[4].setAction(0);
                aniSprites[3].setAction(0);
                selected = -1;
                inputReady = false;
                // Fills cells with the item sequence that mode 22 walks with sequenceIndex.
                buildSequence();
                if (timers != null) {
                    timers = null;
                }
                timers = new long[2];
                timers[0] = System.currentTimeMillis();
                timers[1] = System.currentTimeMillis();
                gameMode = 22;
                if (hints == null) {
                    hints = new String[8];
                    for (int i = 0; i < hints.length; i++) {
                        hints[i] = titleText[78 + i];
                    }
                    return;
                }
            } else {
                if (gameMode == 22) {
                    // The hit zone is one image wide, centred on a quarter of the screen width: a
                    // 16-pixel image on a 240-pixel screen gives halfWidth 8, spacing 24 and zone
                    // 52 to 68.
                    int halfWidth = images[8].getWidth() >> 1;
                    int spacing = images[8].getWidth() + halfWidth;
                    int zoneLeft = (getWidth() >> 2) - halfWidth;
                    int zoneRight = (getWidth() >> 2) + halfWidth;
                    int reserved5 = 0;
                    int scrolling = 1;
                    // 500 ms after a round is cleared, four rounds finish the game (level 5 loops
                    // back to the quiz), otherwise the next round starts with a fresh pause.
                    if (roundDone && System.currentTimeMillis() > timers[1] + 500L) {
                        scrolling = 0;
                        if (hits >= 4) {
                            if (gameArgs[2] < 5) {
                                gameMode = 24;
                            } else {
                                gameMode = 15;
                            }
                        } else {
                            aniSprites[3].setAction(0);
                            roundDone = false;
                            timers[1] = System.currentTimeMillis();
                        }
                    }
                    // Input counts only once a 1 s pause after timers[1] has passed.
                    if (inputReady && System.currentTimeMillis() > timers[1] + 1000L) {
                        if (selected != -1 && sequenceIndex < cells.length) {
                            // Centre x in pixels of the item currently due.
                            int itemX = (scrollPos >> 8) + (sequenceIndex * spacing + halfWidth);
                            // Grading by distance from the zone centre, with halfWidth 8: centres
                            // 57-63 rate 107 for 200 points, 55-56 and 64-65 rate 108 for 150, the
                            // outer pixels play the animation but score nothing and leave the item
                            // uncleared.
                            if (selected == cells[sequenceIndex] && itemX > zoneLeft && itemX < zoneRight) {
                                if (itemX > zoneLeft + (halfWidth >> 2) && itemX < zoneRight - (halfWidth >> 2)) {
                                    if (itemX > zoneLeft + (halfWidth >> 1) && itemX < zoneRight - (halfWidth >> 1)) {
                                        rating = 107;
                                        score += 100;
                                    } else {
                                        rating = 108;
                                        score += 50;
                                    }
                                    score += 100;
                                    // Marking the item -1 stops the scroll step from flagging it
                                    // as missed.
                                    cells[sequenceIndex] = -1;
                                } else {
                                    rating = -1;
                                }
                                aniSprites[4].setAction(1);
                            } else {
                                selected = -1;
                            }
                        }
                        inputReady = false;
                    } else {
                        // During the 1 s pause after timers[1], items blink and do not scroll.
                        if (!roundDone && System.currentTimeMillis() < timers[1] + 1000L) {
                            blinkOn = !blinkOn;
                        } else {
                            blinkOn = true;
                        }
                        if (System.currentTimeMillis() < timers[1] + 1000L) {
                            scrolling = 0;
                        }
                    }
                    if (scrolling != 0) {
                        scrollPos -= scrollSpeed;
                        // When the due item's centre passes the zone's left edge it is flagged 10
                        // unless cleared, and the next item becomes due.
                        if ((scrollPos >> 8) + sequenceIndex * spacing + halfWidth < zoneLeft) {
                            if (sequenceIndex < cells.length && cells[sequenceIndex] > -1) {
                                cells[sequenceIndex] = 10;
                            }
                            sequenceIndex++;
                            // sequenceIndex is clamped at cells.length so the array reads above
                            // stay in range; the lose check runs once the last item has scrolled
                            // past.
                            if (sequenceIndex >= cells.length) {
                                if ((scrollPos >> 8) + sequenceIndex * spacing < images[8].getWidth()) {
                                    gameMode = 23;
                                }
                                sequenceIndex = cells.length;
                            }
                        }
                        if ((scrollPos >> 8) + secondTarget * spacing + (spacing << 1) < images[8].getWidth()) {
                            secondTarget++;
                        }
                    }
                    // When the hit animation ends, a cleared sequence counts as a won round and
                    // starts the 500 ms wait before the next.
                    if (aniSprites[4].getAction() != 0 && aniSprites[4].isFinished()) {
                        int reserved7 = 0;
                        if (isSequenceCleared()) {
                            hits++;
                            roundDone = true;
                            timers[1] = System.currentTimeMillis();
                        }
                        selected = -1;
                        rating = -1;
                        aniSprites[4].setAction(0);
                        aniSprites[3].update(true);
                    }
                    return;
                }
                // Loads the ending images, with suffix 0 for a win (24) and 1 for a loss (23), and
                // puts markerY one screen height above so they slide in.
                if (gameMode == 24 || gameMode == 23) {
                    int imageIndex = 0;
                    if (gameMode == 23) {
                        imageIndex++;
                    }
                    images[11] = loadImage(new StringBuffer().append("/gnball").append(Integer.toString(imageIndex)).append(".png")
                            .toString());
                    images[12] = loadImage(new StringBuffer().append("/gngherkin").append(Integer.toString(imageIndex)).append(".png")
                            .toString());
                    markerY = -getHeight();
                    if (gameMode == 24) {
                        gameMode = 26;
                    } else if (gameMode == 23) {
                        gameMode = 25;
                    }
                    if (timers != null) {
                        timers = null;
                    }
                    timers = new long[1];
                    timers[0] = System.currentTimeMillis();
                    return;
                }
                if (gameMode != 26 && gameMode != 25) {
                    // Counts 3, 2, 1 at one-second steps, then starts the quiz when the value
                    // drops below 1.
                    if (gameMode == 100 && System.currentTimeMillis() > lastTick + 1000L) {
                        // countdown before the mini-game starts
                        answer--;
                        if (answer < 1) {
                            gameMode = 15;
                            return;
                        }
                        lastTick = System.currentTimeMillis();
                        return;
                    }
                } else {
                    if (bonusTargets != null) {
                        bonusTargets = null;
                    }
                    if (markerY < 0) {
                        // Slides the ending in by half the height of images[12] per call, stopping
                        // at 0; after 4 s images and hints are released and screen 18 is shown.
                        markerY += images[12].getHeight() >> 1;
                        if (markerY > 0) {
                            markerY = 0;
                            return;
                        }
                    } else if (System.currentTimeMillis() > timers[0] + 4000L) {
                        if (hints != null) {
                            for (int i = 0; i < hints.length; i++) {
                                hints[i] = null;
                            }
                            hints = null;
                        }
                        bgImage = null;
                        releaseImages();
                        switchScreen(18, true);
                        return;
                    }
                }
            }
        } else {
            // Resets shared counters; level 5 gets a zeroed bonusTargets that later passes add to.
            if (gameMode == 14) {
                hits = 0;
                fadeLevel = 0;
                secondTarget = 0;
                scrollPos = 0;
                roundTicks = 0;
                if (gameArgs[2] == 5) {
                    bonusTargets = new int[3];
                    for (int i = 0; i < 3; i++) {
                        bonusTargets[i] = 0;
                    }
                }
                inputReady = false;
                lastTick = System.currentTimeMillis();
                answer = 3;
                gameMode = 100;
                return;
            }
            // The first call runs the mode 14 setup by recursion, then restores -3 so only its
            // field resets survive; later calls run updateIntro.
            if (gameMode == -3) {
                if (introStarted) {
                    updateIntro();
                    return;
                }
                gameMode = 14;
                updateMiniGame();
                gameMode = -3;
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
        if (keyFire) {
            if (actions[1] == 4) {
                actions[0] = 3;
                attacking = true;
            }
            keyFire = false;
        } else if (keyLeft) {
            int minX = -getWidth() >> 2;
            actions[0] = 1;
            posX[0] -= aniSprites[1].getWidth() >> 3;
            if (posX[0] < minX) {
                posX[0] = minX;
            }
        } else if (keyRight) {
            actions[0] = 2;
            posX[0] += aniSprites[1].getWidth() >> 3;
        } else if (keyUp) {
            if (rows[0] > 0) {
                rows[0]--;
                posY[0] -= 8;
                aniSprites[rows[0]].setAction(actions[0]);
                cells[2] = 0;
            }
        } else if (keyDown) {
            if (rows[0] < 1) {
                rows[0]++;
                posY[0] += 8;
                aniSprites[rows[0]].setAction(actions[0]);
                cells[2] = 0;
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
        int current = aniSprites[baseSprite + rows[player]].getAction();
        int wanted = actions[player];
        if (wanted != current) {
            aniSprites[baseSprite + rows[player]].setAction(wanted);
        }
    }

    /**
     * The opponent's codes move it the other way from the player's: 2 moves left and 1 right, by a
     * quarter sprite width. Attacking (3) resets the player's combo.
     */
    private boolean updateOpponent() {
        boolean attacking = false;
        if (actions[1] == 2) {
            posX[1] -= aniSprites[1].getWidth() >> 2;
        } else if (actions[1] == 1) {
            posX[1] += aniSprites[1].getWidth() >> 2;
        } else if (actions[1] == 3) {
            attacking = true;
            cells[2] = 0;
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
        int attackerInsetX = aniSprites[attackerSprite].getWidth() >> 2;
        int attackerInsetY = aniSprites[attackerSprite].getHeight() >> 2;
        int attackerX = posX[attacker] + attackerInsetX;
        int attackerY = posY[attacker] + attackerInsetY;
        int attackerWidth = aniSprites[attackerSprite].getWidth() - (attackerInsetX << 1);
        int attackerHeight = aniSprites[attackerSprite].getHeight() - (attackerInsetY << 1);
        int defenderSprite = 2 + rows[defender];
        int defenderInsetX = aniSprites[defenderSprite].getWidth() >> 2;
        int defenderInsetY = aniSprites[defenderSprite].getHeight() >> 2;
        int defenderX = posX[defender] + defenderInsetX;
        int defenderY = posY[defender] + defenderInsetY;
        int defenderWidth = aniSprites[defenderSprite].getWidth() - (defenderInsetX << 1);
        int defenderHeight = aniSprites[defenderSprite].getHeight() - (defenderInsetY << 1);
        // keep the fighters from overlapping
        if (rectsOverlap(attackerX, attackerY, attackerWidth, attackerHeight, defenderX, defenderY, defenderWidth, defenderHeight)) {
            if (attackerX < defenderX) {
                posX[attacker] = posX[defender] - (attackerWidth + 1);
            } else {
                posX[attacker] = posX[defender] + (defenderWidth + 1);
            }
        }
        if (checkHit) {
            int reserved1 = 0;
            int reserved2 = 0;
            int reserved3 = 0;
            int hitX;
            int handX;
            int handY;
            if (attacker == 0) {
                hitX = defenderX + defenderInsetX;
                // The player's target box is widened by one inset to the right to catch punches
                // that reach past the body.
                defenderWidth += defenderInsetX;
                int pose = poses[attacker];
                int armWidth = aniSprites[4 + rows[attacker]].getWidth();
                if (rows[attacker] == 1) {
                    pose += 8;
                }
                int offsetX = PUNCH_OFFSET_X[pose] + (armWidth - (armWidth >> 3));
                int offsetY = PUNCH_OFFSET_Y[pose];
                handX = posX[attacker] + offsetX;
                handY = posY[attacker] + offsetY + (aniSprites[4 + rows[attacker]].getHeight() >> 1);
            } else {
                hitX = defenderX - defenderInsetX;
                int pose = poses[1];
                int bodySprite = 2 + rows[1];
                if (rows[1] == 1) {
                    pose += 8;
                }
                int offsetX = aniSprites[bodySprite].getWidth() - PUNCH_OFFSET_X[pose] - aniSprites[4 + rows[1]].getWidth();
                int offsetY = PUNCH_OFFSET_Y[pose];
                handX = posX[attacker] + offsetX;
                handY = posY[attacker] + offsetY + (aniSprites[4 + rows[attacker]].getHeight() >> 1);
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
            if (attacker == 0 && cells[2] < 2 || attacker == 1) {
                cells[0 + attacker]++;
                actions[defender] = 5;
                if (attacker == 0) {
                    cells[2]++;
                    score += 100;
                    return;
                }
                cells[2] = 0;
                return;
            }
            rows[defender] = rows[attacker];
            actions[defender] = 4;
            return;
        }
        actions[defender] = 4;
    }
}
