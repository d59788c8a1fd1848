/*
 * A full-screen MIDP canvas that runs the game as a state machine. updateState is called once per
 * tick and switches on solidCount to run splash screens, a loading step, menus, the per-game
 * update methods, the result, challenge and ending screens, and an exit sequence. Handlers move to
 * another screen by calling setState. Within a screen they step through sub-phases stored in
 * medalCount, and those values are checked again on later ticks. In challenge mode the games are
 * played in gameOrder via gameIndex, medals are compared against targetMedal, and progress is
 * written to the "gurusave" record store. The draw helpers project world positions through the
 * camera offsets and a depth-based scale, and record anchor points that later overlay draws reuse.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The update methods and the draw helpers communicate only through the instance fields below:
 * flags, phase codes, loaded images and per-object arrays. A handler that changes one of these
 * fields can alter what another handler or the next frame does.
 */
public final class ResourceLoader extends Canvas implements Runnable {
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
    private static MIDletBase midlet = null;
    /**
     * State 3 sets this to the same font object as sheetSecondary, so both names refer to one
     * loaded font. The exit state releases it through both fields.
     */
    private static Listener sheetMain = null;
    private static Listener sheetSecondary = null;
    /**
     * Holds the open MenuScreen. It is non-null while a menu is shown, and states 4, 7 and 21 poll
     * it for a selection. Several handlers check it before calling closeMenu.
     */
    private static MenuScreen soundPlayer = null;
    private int appTime = 0;
    private int ticks = 0;
    public static int[] ANI_SPLASH = null;
    private boolean clearFlg;
    private boolean dragging;
    private boolean pressLeft;
    private boolean pressRight;
    private boolean pressFire;
    private Image iScreenBackgroundConst = null;
    private Image titleLogo = null;
    private Image iBGOverlayRight = null;
    private boolean scrCnt;
    private Animation effectRight = null;
    private String[] slopeRight = null;
    /**
     * The current top-level screen that updateState switches on. The value -1 only builds
     * strFGonmenu, and any other value is ignored while suspended is set.
     */
    private int solidCount;
    private int flag_solid;
    /**
     * A sub-phase code within the current screen. The sixth game uses -6 and 38 to 41, the menu
     * dialog uses -7, the enlighten screen uses 43 to 45 and -8, and the final screen uses 47, 48
     * and -9. The draw code also tests this field, so changing a code affects both update and
     * drawing.
     */
    private int medalCount;
    public int selectedGame;
    private boolean screenBusy;
    private int progressStage;
    private int dialogTextIndex;
    private int dialogStep;
    private int dialogScroll;
    private int[] dialogLines;
    private int dialogLineCount;
    private boolean dialogActive;
    private boolean showUpArrow;
    private boolean showDownArrow;
    private Image dialogBox;
    private Image dialogPortrait;
    /**
     * The game numbers played in challenge mode. gameIndex counts how many have been completed and
     * reaches 5 when the challenge is over.
     */
    private int[] gameOrder;
    private int gameIndex;
    /**
     * The medal value that every challenge game must end with for the whole challenge to count as
     * won.
     */
    private int targetMedal;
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
    private boolean musicEnabled;
    private boolean musicPending;
    private String playerName;
    private int totalScore;
    private int runScore;
    private int[] highScores = null;
    private long stateStartTime;
    /**
     * Allocated with six slots in the sixth game's setup. Only slots 1 and 2 are read here, both
     * as start times for the phase-39 waits.
     */
    private long[] timers;
    private boolean suspended = false;
    private boolean exitPrepared;
    private int loadProgress;
    public boolean loading;
    private int returnFlag;
    /**
     * Indexed by game number. strFGonmenu reads indices 0 to 4, and challenge mode indexes it
     * through gameOrder.
     */
    public int[] medals = null;
    private int[] scoreBuffer = null;
    private int lives;
    private int[] objX;
    private int[] objY;
    private int pace;
    private int cameraX;
    private int cameraY;
    private int[] cells;
    private boolean gridActive;
    /**
     * Per-object depth, size and position arrays that drawSprite and drawMarker project to the
     * screen. Index 0 is treated as the player and index 1 as the anchor source.
     */
    private int[] objDepth;
    private int[] objWidth;
    private int[] objHeight;
    private int markerY;
    private int animTicks;
    private int depthOffset;
    /**
     * A value of -1 in both anchorX and anchorY means no anchor has been captured. The first
     * projected draw of object 1 fills them, and atAnchor draws are skipped until then.
     */
    private int anchorX;
    private int anchorY;
    private int anchorOffsetX;
    private int anchorOffsetY;
    private int playerScreenY;
    private int anchorMode;
    private boolean roundEnded;
    private int blinkCount;
    private boolean blinkOn;
    private int[] counters;
    private int counterIndex;
    private int[] medalThresholds;
    private int thresholdIndex;
    private int streak;
    private int combo;
    private boolean roundReset;
    private Image[] arrMenuBG;
    private Animation[] arrMenuGrph;
    public static String strFGonmenu = null;
    public static String strFGongame = null;
    static boolean init = false;
    public static int halfProgress;

    /**
     * Runs state 15 by phase. -6 plays a dialog and performs setup once the dialog is inactive. 38
     * allocates and clears the round data. 39 clears again once and waits. 40 ends and resets the
     * round. 41 unloads the game and moves to the results state 18.
     */
    private void updateSixthGame() throws Exception {
        if (medalCount == 40) {
            endRound();
            resetRound();
            return;
        }
        if (medalCount == 39) {
            // Suppose setup set both timers to T. Between T and T+1000 ms the reset block below
            // runs once, because roundReset guards it. From T+1000 to T+3000 ms nothing happens.
            // After T+3000 ms the phase becomes 40.
            if (System.currentTimeMillis() > timers[1] + 1000L) {
                if (System.currentTimeMillis() > timers[2] + 3000L) {
                    medalCount = 40;
                    return;
                }
            } else if (!roundReset) {
                int first = 0;
                int i;
                // The two loops together zero all 156 cells, splitting at index 25.
                for (i = 0; i < 25; i++) {
                    cells[i] = 0;
                }
                for (; i < 156; i++) {
                    cells[i] = 0;
                }
                for (int k = 0; k < 3; k++) {
                    counters[k] = 0;
                }
                counterIndex = 0;
                pace = 2;
                combo = 0;
                streak = 0;
                gridActive = false;
                // Setting roundReset stops this block from repeating on later ticks inside the
                // first second.
                roundReset = true;
                return;
            }
        } else {
            if (medalCount == 41) {
                // Drops the game data and the overlay image before the menu graphics are reloaded.
                // Leaving iBGOverlayRight null also lets state 18's one-time block run.
                releaseGameData();
                iBGOverlayRight = null;
                reloadMenu();
                setState(18, true);
                return;
            }
            if (medalCount == 38) {
                int first = 0;
                int second = 0;
                if (cells != null) {
                    // A fresh grid, counters, thresholds and timers are allocated on every setup,
                    // so no values carry over from an earlier round.
                    cells = null;
                }
                cells = new int[156];
                counters = new int[3];
                counterIndex = 0;
                medalThresholds = new int[10];
                thresholdIndex = 0;
                // The thresholds run in ascending order from 1 to 75, and the last slot holds -1.
                medalThresholds[0] = 1;
                medalThresholds[1] = 3;
                medalThresholds[2] = 5;
                medalThresholds[3] = 10;
                medalThresholds[4] = 15;
                medalThresholds[5] = 25;
                medalThresholds[6] = 35;
                medalThresholds[7] = 50;
                medalThresholds[8] = 75;
                medalThresholds[9] = -1;
                int i;
                for (i = 0; i < 25; i++) {
                    cells[i] = 0;
                }
                for (; i < 156; i++) {
                    cells[i] = 0;
                }
                for (int k = 0; k < 3; k++) {
                    counters[k] = 0;
                }
                if (timers != null) {
                    timers = null;
                }
                timers = new long[6];
                pace = 2;
                combo = 0;
                streak = 0;
                lives = 3;
                roundReset = false;
                roundEnded = false;
                // Both timers start at the same instant, and phase 39 measures its 1 s and 3 s
                // waits from this point.
                timers[1] = timers[2] = System.currentTimeMillis();
                medalCount = 39;
                return;
            }
            if (medalCount == -6) {
                if (dialogActive) {
                    updateDialog();
                    return;
                }
                // run the setup step once, then come back to the dialog state
                medalCount = 38;
                // The recursive call takes the 38 branch, which leaves medalCount at 39. The next
                // line overwrites that, so the phase stays -6 with dialogActive set, and later
                // ticks keep calling updateDialog.
                updateSixthGame();
                medalCount = -6;
                dialogActive = true;
            }
        }
    }

    /**
     * Runs state 17, the per-game result step in challenge mode. The first pass records or rejects
     * the medal, saves, and opens a menu. The next ten passes blink the medal. A fire press then
     * either ends the challenge or sets awaitingNext, and the following pass returns to level
     * select or goes to the failure screen.
     */
    private void prTextAlign() throws Exception {
        if (!screenBusy) {
            if (!resultShown && !awaitingNext) {
                repaint();
                serviceRepaints();
                if (challengeWon) {
                    // The medal is only stored and saved when targetMedal is at most 5. A larger
                    // target leaves medals untouched.
                    if (targetMedal <= 5) {
                        medals[gameOrder[gameIndex]] = targetMedal;
                        saveGame();
                    }
                } else {
                    // challengeFailed stays set, and the awaitingNext path sends play to the final
                    // screen instead of level select.
                    challengeFailed = true;
                }
                if (soundPlayer != null) {
                    closeMenu();
                }
                showMenu(0, 0, getWidth(), getHeight(), false, false, false, false, true, true);
                blinkCount = 0;
                resultShown = true;
                // The fire flag is cleared here so that a press made before the results appeared
                // does not skip them.
                pressFire = false;
            }
            if (resultShown && !awaitingNext) {
                // blink the medal for a few frames
                if (challengeWon && blinkCount <= 9) {
                    // The medal alternates between target-1 and target on each tick. With
                    // targetMedal 3, blinkCount 0 shows 2, blinkCount 1 shows 3, and so on for ten
                    // ticks. When the target is 0, the value stays 0.
                    if (medals[gameOrder[gameIndex]] == targetMedal && medals[gameOrder[gameIndex]] > 0) {
                        medals[gameOrder[gameIndex]]--;
                    } else if (targetMedal <= 5) {
                        medals[gameOrder[gameIndex]] = targetMedal;
                    }
                    blinkCount++;
                    return;
                }
                // Restores the target value in case the blink left the medal at the lowered value.
                if (challengeWon && medals[gameOrder[gameIndex]] != targetMedal && targetMedal <= 5) {
                    medals[gameOrder[gameIndex]] = targetMedal;
                }
                if (pressFire) {
                    gameIndex++;
                    // After the fifth game the challenge is won only if every game's medal equals
                    // targetMedal. A win goes to state 20 at phase 43; otherwise play goes to
                    // state 19 at phase 47.
                    if (gameIndex >= 5) {
                        challengeWon = true;
                        for (int i = 0; i < 5; i++) {
                            if (medals[gameOrder[i]] != targetMedal) {
                                challengeWon = false;
                                break;
                            }
                        }
                        if (challengeWon) {
                            medalCount = 43;
                            setState(20, true);
                            return;
                        }
                        medalCount = 47;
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
                medalCount = 47;
                setState(19, false);
            }
        }
    }

    /**
     * Serializes the player name, progressStage, totalScore, five medal ints and six high scores,
     * in that order, into one byte array. That array is stored as the single record of "gurusave".
     * Any exception, including one from an unallocated highScores, makes the method return false.
     */
    private boolean saveGame() {
        Object pendingStream = null;
        Object pendingData = null;
        Object pendingStore = null;
        boolean saved = true;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(stream)).writeUTF(playerName);
            dataStream.writeInt(progressStage);
            dataStream.writeInt(totalScore);
            for (int i = 0; i < 5; i++) {
                // All five medal slots receive the same value, initialMedal.
                dataStream.writeInt(initialMedal);
            }
            for (int i = 0; i < 6; i++) {
                dataStream.writeInt(highScores[i]);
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
        if (medalCount == 43) {
            closeMenu();
            releaseResources();
            if (iBGOverlayRight != null) {
                iBGOverlayRight = null;
            }
            iBGOverlayRight = loadImage("/enlightenbg.png");
            arrMenuBG = new Image[2];
            arrMenuBG[0] = loadImage("/enlightmarker.png");
            arrMenuBG[1] = loadImage("/enlighthead.png");
            stateStartTime = System.currentTimeMillis();
            medalCount = 44;
            return;
        }
        if (medalCount == 44) {
            if (System.currentTimeMillis() > stateStartTime + 1000L) {
                if (challengeWon) {
                    // runScore is added to totalScore only after a won challenge, and
                    // storeProgress persists the new total.
                    totalScore += runScore;
                    storeProgress();
                }
                dialogActive = false;
                // Input flags are cleared so that a key held since the previous screen does not
                // advance the dialog.
                pressFire = false;
                pressRight = false;
                pressLeft = false;
                dragging = false;
                clearFlg = false;
                medalCount = -8;
                return;
            }
        } else {
            if (medalCount == -8) {
                if (dialogActive) {
                    updateDialog();
                    return;
                }
                dialogActive = true;
                dialogScroll = 0;
                dialogTextIndex = 0;
                dialogStep = 0;
                if (challengeWon) {
                    // The dialog starts at step 1 after a win and at step 0 otherwise. The text
                    // itself is taken from slopeRight[dialogTextIndex] by drawDialog.
                    dialogStep++;
                }
                dialogBox = null;
                dialogLines = null;
                dialogLineCount = 0;
                return;
            }
            if (medalCount == 45) {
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
     * drops the background and returns to the main menu state 6 with returnFlag set to 1.
     */
    private void updateFinalScreen() throws Exception {
        if (medalCount == 47) {
            if (soundPlayer != null) {
                closeMenu();
            }
            if (iBGOverlayRight != null) {
                iBGOverlayRight = null;
            }
            iBGOverlayRight = loadImage("/febg.png");
            dialogActive = false;
            pressFire = false;
            pressRight = false;
            pressLeft = false;
            dragging = false;
            clearFlg = false;
            medalCount = -9;
            return;
        }
        if (medalCount == -9) {
            // The first pass resets the dialog fields, and updateDialog then runs in the same call
            // because dialogActive is always true by the next check.
            if (!dialogActive) {
                dialogScroll = 0;
                dialogTextIndex = 0;
                dialogStep = 0;
                dialogBox = null;
                dialogLines = null;
                dialogLineCount = 0;
                dialogActive = true;
            }
            if (dialogActive) {
                updateDialog();
                return;
            }
        } else if (medalCount == 48) {
            iBGOverlayRight = null;
            medalCount = 0;
            returnFlag = 1;
            screenBusy = false;
            setState(6, false);
        }
    }

    /**
     * The per-tick dispatcher. Each case either finishes its work and returns, or sets up a screen
     * and lets later ticks continue it. Most waits compare the current time with stateStartTime.
     */
    private void updateState() throws Exception {
        if (solidCount == -1) {
            if (strFGonmenu == null) {
                // Lists the medals in the order 1, 4, 2, 0, 3. The separator is the two characters
                // backslash and n, not a newline character. The string is built only once, while
                // it is null.
                strFGonmenu = new StringBuffer().append("Elephant:").append(Integer.toString(medals[1])).append("\\n").append("Tea:")
                        .append(Integer.toString(medals[4])).append("\\n").append("Nuts:").append(Integer.toString(medals[2]))
                        .append("\\n").append("Coin:").append(Integer.toString(medals[0])).append("\\n").append("Mop:")
                        .append(Integer.toString(medals[3])).toString();
            }
            return;
        }
        if (suspended) {
            return;
        }
        switch (solidCount) {
            case 0:
                // Each splash screen loads its image on the first tick and returns, shows it until
                // two seconds have passed since stateStartTime, then clears it so the next state
                // loads its own.
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    iScreenBackgroundConst = null;
                    setState(1, true);
                    return;
                }
                if (iScreenBackgroundConst == null) {
                    iScreenBackgroundConst = loadImage("/paramount.png");
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() > stateStartTime + 2000L) {
                    iScreenBackgroundConst = null;
                    setState(2, true);
                    return;
                }
                if (iScreenBackgroundConst == null) {
                    iScreenBackgroundConst = loadImage("/playerx.png");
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
                if (iScreenBackgroundConst == null) {
                    iScreenBackgroundConst = loadImage("/tag.png");
                    return;
                }
                break;
            case 3:
                // load fonts, logo and texts while showing progress
                if (iScreenBackgroundConst == null) {
                    iScreenBackgroundConst = loadImage("/tag.png");
                }
                // Each loading step below is followed by repaint and serviceRepaints, so that a
                // progress frame is drawn between the blocking loads.
                startProgress(4, 30);
                this.loading = true;
                repaint();
                serviceRepaints();
                sheetSecondary = loadFont("/fontsmall.png", "/fontsmall.bin", "/fontsmall.prop", null, true);
                loadProgress++;
                repaint();
                serviceRepaints();
                sheetMain = sheetSecondary;
                loadProgress++;
                repaint();
                serviceRepaints();
                titleLogo = loadImage("/gurularge.png");
                loadProgress++;
                repaint();
                serviceRepaints();
                // High scores start at zero before the options and any save are read.
                highScores = new int[6];
                for (int i = 0; i < 6; i++) {
                    highScores[i] = 0;
                }
                loadOptions();
                repaint();
                serviceRepaints();
                // When a save is found, a failed loadSavedGame leads to state 5 and a successful
                // one to the resume prompt in state 23. Without a save, a menu is opened and play
                // goes to state 4 if showMenu reports success.
                if (hasSaveData()) {
                    if (!loadSavedGame(true)) {
                        setState(5, true);
                    } else {
                        screenBusy = false;
                        setState(23, false);
                    }
                } else {
                    // The menu is placed four line heights above the screen centre. For example,
                    // with a height of 320 and a line height of 12, top is 160 - 48 = 112.
                    int top = (getHeight() >> 1) - sheetMain.getLineHeight() * 4;
                    if (slopeRight == null) {
                        slopeRight = new String[116];
                    }
                    loadTexts();
                    loadProgress++;
                    repaint();
                    serviceRepaints();
                    if (showMenu(0, top, getWidth(), getHeight() - sheetMain.getLineHeight() - top, true, false, true, false, false, false)) {
                        setState(4, false);
                    }
                }
                // This block is reached by every branch above, so the texts are loaded here
                // whatever path was taken.
                if (slopeRight == null) {
                    slopeRight = new String[116];
                }
                loadTexts();
                loadProgress++;
                repaint();
                serviceRepaints();
                this.loading = false;
                return;
            case 4:
            case 7:
            case 21:
                if (soundPlayer != null) {
                    if (medalCount != -7) {
                        int selection = soundPlayer.getSelection();
                        handleMenuSelection(selection);
                        // Selection 36 opens a dialog in phase -7. Later ticks skip menu polling
                        // and call updateDialog while dialogActive remains set.
                        if (selection == 36) {
                            dialogActive = true;
                            dialogScroll = 0;
                            dialogTextIndex = 0;
                            dialogStep = 0;
                            dialogBox = null;
                            dialogLines = null;
                            dialogLineCount = 0;
                            medalCount = -7;
                        } else if (solidCount == 24) {
                            closeMenu();
                        }
                    } else if (dialogActive) {
                        updateDialog();
                    }
                    // The theme is restarted once, one second after entering state 7, if music is
                    // pending and enabled. musicPending is cleared even when music is disabled.
                    if (musicPending && !suspended && solidCount == 7 && System.currentTimeMillis() > stateStartTime + 1000L) {
                        musicPending = false;
                        if (musicEnabled) {
                            stopMusic();
                            playMusic("/theme.mid", -1, -1);
                            return;
                        }
                    }
                    break;
                }
                if (solidCount == 21) {
                    // The box is six line heights tall and centred vertically. With a line height
                    // of 12 it is 72 pixels tall, and its top is half the screen height minus 36.
                    int boxHeight = 4 * sheetMain.getLineHeight() + (sheetMain.getLineHeight() << 1);
                    showMenu(0, (getHeight() >> 1) - (boxHeight >> 1), getWidth(), boxHeight, false, true, false, false, false, false);
                    return;
                }
                break;
            case 6:
                {
                    // The menu starts at 1/64 of the height plus the logo height. For example, 320
                    // >> 6 = 5 plus a 60-pixel logo gives 65. It extends to one small-font line
                    // above the bottom.
                    int top = getHeight() >> 6;
                    closeMenu();
                    prepareMainMenu();
                    if (titleLogo != null) {
                        top += titleLogo.getHeight();
                    }
                    if (showMenu(0, top, getWidth(), getHeight() - top - sheetSecondary.getLineHeight(), false, false, true, true, false, true)) {
                        setState(7, false);
                    }
                    return;
                }
            case 8:
                if (handleLevelSelect()) {
                    // Values 0 to 5 run that single game through state 9. Any other value,
                    // including 6 which state 18 resolves through gameOrder, runs the current
                    // challenge game through state 16.
                    if (this.selectedGame >= 0 && this.selectedGame <= 5) {
                        setState(9, false);
                        return;
                    }
                    setState(16, false);
                    return;
                }
                break;
            case 9:
                runGame(-1);
                return;
            case 10:
                updateFirstGame();
                return;
            case 11:
                updateSecondGame();
                return;
            case 12:
                updateThirdGame();
                return;
            case 13:
                updateFourthGame();
                return;
            case 14:
                updateFifthGame();
                return;
            case 15:
                updateSixthGame();
                return;
            case 16:
                runGame(gameOrder[gameIndex]);
                return;
            case 17:
                prTextAlign();
                return;
            case 18:
                // The block runs once, because it ends by loading iBGOverlayRight. It scores the
                // finished game, keeps the higher best score, and in challenge mode decides the
                // result and adds the score to runScore.
                if (iBGOverlayRight == null) {
                    int first = 0;
                    int second = 0;
                    int third = 0;
                    int game;
                    if (this.selectedGame != 6) {
                        game = this.selectedGame;
                    } else {
                        game = gameOrder[gameIndex];
                    }
                    int score = levelScore(game);
                    if (score > bestScore(game)) {
                        setBestScore(game, score);
                    }
                    if (this.selectedGame == 6) {
                        challengeWon = isGamePassed(game);
                        if (!challengeWon) {
                            // A lost challenge game resets all five medals to initialMedal.
                            for (int i = 0; i < 5; i++) {
                                medals[i] = initialMedal;
                            }
                        }
                        runScore += score;
                        levelPending = false;
                    }
                    prepareResults();
                    iBGOverlayRight = loadImage("/febg.png");
                    return;
                }
                break;
            case 19:
                updateFinalScreen();
                return;
            case 20:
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
                    storeProgress();
                    sheetMain.release();
                    sheetSecondary.release();
                    stopMusic();
                    System.gc();
                    exitPrepared = true;
                }
                if (iScreenBackgroundConst == null) {
                    iScreenBackgroundConst = loadImage("/tag.png");
                    return;
                }
                break;
            case 23:
            case 24:
                updateResumePrompt();
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing until dialogBox is set. The box is centred horizontally, with its top one and
     * a half box heights above the screen bottom. The portrait is drawn first so the box covers
     * its lower edge.
     */
    private void drawDialog(Graphics graphics, int rightLabelIndex) throws Exception {
        if (dialogBox != null) {
            int x = (getWidth() >> 1) - (dialogBox.getWidth() >> 1);
            int y = getHeight() - (dialogBox.getHeight() + (dialogBox.getHeight() >> 1));
            int width = dialogBox.getWidth();
            int height;
            // Padding splits the space left over after one fewer whole line than fits. For
            // example, a box height of 60 with a line height of 12 gives 60 - 12 * 4 = 12, shifted
            // right to 6.
            int padding = (height = dialogBox.getHeight()) - sheetSecondary.getLineHeight() * (height / sheetSecondary.getLineHeight() - 1) >> 1;
            int margin = sheetSecondary.getStringWidth("M");
            Object labelHolder = null;
            String rightLabel = null;
            if (dialogPortrait != null) {
                int portraitX = dialogPortrait.getWidth() >> 3;
                int portraitY = dialogPortrait.getHeight() - (dialogPortrait.getHeight() >> 3);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The portrait sits one eighth of its
                // width in from the box edge and seven eighths of its height above the box top.
                graphics.drawImage(dialogPortrait, x + portraitX, y - portraitY, 20);
            }
            graphics.drawImage(dialogBox, x, y, 20);
            // Phases -8 and -9 take text directly from slopeRight[dialogTextIndex]; every other
            // phase uses getDialogText.
            if (medalCount != -8 && medalCount != -9) {
                sheetSecondary.drawTextBox(graphics, getDialogText(), dialogScroll, x + margin, y, width - (margin << 1), height, padding, false);
            } else {
                sheetSecondary.drawTextBox(graphics, slopeRight[dialogTextIndex], dialogScroll, x + margin, y, width - (margin << 1), height, padding, false);
            }
            // The arrows are centred horizontally on the top edge (frame 0) and the bottom edge
            // (frame 1) of the box.
            if (showUpArrow && effectRight != null) {
                int arrowX = (getWidth() >> 1) - (effectRight.getWidth() >> 1);
                int arrowY = y - (effectRight.getHeight() >> 1);
                effectRight.setFrame(0);
                effectRight.draw(graphics, arrowX, arrowY);
            }
            if (showDownArrow && effectRight != null) {
                int arrowX = (getWidth() >> 1) - (effectRight.getWidth() >> 1);
                int arrowY = y + height - (effectRight.getHeight() >> 1);
                effectRight.setFrame(1);
                effectRight.draw(graphics, arrowX, arrowY);
            }
            String leftLabel = slopeRight[50];
            // The right-hand label is drawn only for indices 1 to 115, which are within the
            // 116-slot text table. slopeRight[50] is always used for the left label.
            if (rightLabelIndex > 0 && rightLabelIndex < 116) {
                rightLabel = slopeRight[rightLabelIndex];
            }
            if (leftLabel != null) {
                sheetSecondary.drawText(graphics, leftLabel, 0, getHeight() - sheetSecondary.getLineHeight(), false);
            }
            if (rightLabel != null) {
                sheetSecondary.drawText(graphics, rightLabel, getWidth() - sheetSecondary.getStringWidth(rightLabel), getHeight() - sheetSecondary.getLineHeight(), false);
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        if (iBGOverlayRight != null) {
            graphics.drawImage(iBGOverlayRight, (getWidth() >> 1) - (iBGOverlayRight.getWidth() >> 1), (getHeight() >> 1) - (iBGOverlayRight.getHeight() >> 1),
                    20);
        }
    }

    /**
     * Tiles the image from the top-left corner until it covers the screen, falling back to
     * iBGOverlayRight when the argument is null.
     */
    private void drawTiledBackground(Graphics graphics, Image image) {
        Image tile = image;
        if (image == null) {
            tile = iBGOverlayRight;
        }
        if (tile != null) {
            int startX = 0;
            int startY = 0;
            int width = tile.getWidth();
            int height = tile.getHeight();
            for (int y = 0; y < getHeight(); y += height) {
                for (int x = 0; x < getWidth(); x += width) {
                    graphics.drawImage(tile, x, y, 20);
                }
            }
        }
    }

    private void drawBackLabel(Graphics graphics) {
        // Right-aligned at the bottom, two pixels lower than a full line from the edge.
        sheetSecondary.drawText(graphics, slopeRight[48], getWidth() - sheetSecondary.getStringWidth(slopeRight[48]), getHeight() - sheetSecondary.getLineHeight() + 2, false);
    }

    /**
     * In projected mode this places a sprite from its world position, camera and depth, then
     * records the player's screen y and, once, object 1's anchor. Passing null graphics computes
     * those positions without drawing. In atAnchor mode it draws relative to the captured anchor
     * instead.
     */
    private void drawSprite(Graphics graphics, int index, int frame, boolean useMarkerY, boolean atAnchor) {
        if (!atAnchor) {
            int unusedA = 0;
            int unusedB = 0;
            int unusedC = 0;
            int unusedD = 0;
            int scale;
            // perspective scale from the object's depth
            if (objDepth[index] + depthOffset < 65536) {
                scale = 256 - (depthTable(objDepth[index] + depthOffset >> 10, false) >> 2) * 3;
            } else {
                // Depths at or beyond 65536 use a fixed scale of 80 instead of the table lookup.
                scale = 80;
            }
            // factor is about two thirds of scale. A scale of 80 gives 80 * 171 >> 8 = 53.
            int factor = scale * 171 >> 8;
            // World coordinates carry 16 fractional bits and are centred on screen point (64, 24).
            // With factor 53, an object centre at 65536 lands 53 pixels right of 64, less half the
            // sprite width.
            int x = 64 + ((objX[index] + (objWidth[index] >> 1) + cameraX) * factor >> 16) - (arrMenuGrph[frame].getWidth() >> 1);
            int baseY;
            if (useMarkerY) {
                baseY = this.markerY;
            } else {
                baseY = objY[index] + (objHeight[index] >> 1);
            }
            int y = 24 - ((baseY + cameraY) * factor >> 16) - (arrMenuGrph[frame].getHeight() >> 1);
            if (useMarkerY) {
                // Marker placement sits one quarter of the sprite height lower than the centred
                // position.
                y += arrMenuGrph[frame].getHeight() >> 2;
            }
            if (graphics != null) {
                arrMenuGrph[frame].draw(graphics, x, y);
                if (medalCount == 3 && index == 0 && !useMarkerY) {
                    // In phase 3 the player gets the frame-5 overlay, centred above it, with its
                    // frame stepped from animTicks by that animation's frame delay.
                    int overlayFrame = (animTicks + 32) / arrMenuGrph[5].getFrameDelay();
                    x += (arrMenuGrph[frame].getWidth() >> 1) - (arrMenuGrph[5].getWidth() >> 1);
                    y -= arrMenuGrph[5].getHeight() >> 1;
                    arrMenuGrph[5].setFrame(overlayFrame);
                    arrMenuGrph[5].draw(graphics, x, y);
                }
            }
            if (index == 0) {
                playerScreenY = y;
            } else if (index == 1 && anchorY == -1 && anchorX == -1) {
                anchorX = x;
                anchorY = y;
                // Anchor mode 0 moves the anchor down half the sprite height, mode 2 moves it up a
                // quarter, and other modes keep the top-left position.
                if (anchorMode == 0) {
                    anchorY += arrMenuGrph[frame].getHeight() >> 1;
                } else if (anchorMode == 2) {
                    anchorY -= arrMenuGrph[frame].getHeight() >> 2;
                }
            }
            return;
        }
        if (anchorY != -1 && anchorX != -1) {
            if (index == 1) {
                arrMenuGrph[frame].draw(graphics, anchorX + anchorOffsetX, anchorY + anchorOffsetY);
                return;
            }
            if (index == 2) {
                // Index 2 is drawn with its bottom edge on the anchor point.
                arrMenuGrph[frame].draw(graphics, anchorX + anchorOffsetX, anchorY + anchorOffsetY - arrMenuGrph[frame].getHeight());
                return;
            }
            if (index == -1) {
                // Index -1 is centred on frame 2's width and placed one frame-2 height above the
                // anchor.
                int x = anchorX + ((arrMenuGrph[2].getWidth() >> 1) - (arrMenuGrph[frame].getWidth() >> 1));
                int y = anchorY - arrMenuGrph[2].getHeight();
                arrMenuGrph[frame].draw(graphics, x, y);
            }
        }
    }

    /**
     * Uses the same projection as drawSprite but draws plain images from arrMenuBG and records
     * object 1's anchor without adjustment. In atAnchor mode only index -2 is drawn, offset 24
     * right and 10 down from the anchor.
     */
    private void drawMarker(Graphics graphics, int index, int imageIndex, boolean atAnchor) {
        if (!atAnchor) {
            int unusedA = 0;
            int unusedB = 0;
            int unusedC = 0;
            int unusedD = 0;
            int scale;
            // Unlike drawSprite, the depth is not capped at 65536 here, so depthTable always
            // receives the full depth shifted right by 10.
            int factor = (scale = 256 - (depthTable(objDepth[index] + depthOffset >> 10, false) >> 2) * 3) * 171 >> 8;
            int x = 64 + ((objX[index] + (objWidth[index] >> 1) + cameraX) * factor >> 16) - (arrMenuBG[imageIndex].getWidth() >> 1);
            int y = 24 - ((objY[index] + (objHeight[index] >> 1) + cameraY) * factor >> 16) - (arrMenuBG[imageIndex].getHeight() >> 1);
            if (graphics != null) {
                graphics.drawImage(arrMenuBG[imageIndex], x, y, 20);
            }
            if (index == 1 && anchorY == -1 && anchorX == -1) {
                anchorX = x;
                anchorY = y;
            }
            return;
        }
        if (anchorY != -1 && anchorX != -1 && index == -2) {
            graphics.drawImage(arrMenuBG[imageIndex], anchorX + 24, anchorY + 10, 20);
        }
    }
}
