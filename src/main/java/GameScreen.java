/*
 * Builds and runs a menu front end made of MenuScreen panes. build() links the panes into a
 * parent/child tree and attaches one of them. processInput() turns the latest key into navigation
 * or into an action code returned to the caller. paint() draws the attached pane inside the view
 * rectangle that build() or showMoreGames() stored. Images and animation sheets are loaded through
 * the shared static ResourceLoader and dropped by releaseResources(). init() must run before
 * build() or any load, because those call through the loader. A small array of saved cursor
 * positions lets back and soft-key presses return the cursor to where it was.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Animation sheets loaded by loadAllResources(); releaseResources() calls release() on each
     * one that is set and then nulls it.
     */
    protected Animation fearrowSheet = null;
    protected Animation tutArrowSheet = null;
    protected Animation dramaSheet = null;
    protected Animation guruHighSheet = null;
    protected Animation guruBlueSheet = null;
    protected Animation guruFcSheet = null;
    protected Animation orbSheet = null;

    protected Image orbGlowImage = null;
    protected Image barImage = null;
    protected Image barFillImage = null;
    protected Image star0Image = null;
    protected Image star1Image = null;

    /**
     * Slides for the "more games" pane: three slides in mode 43, or three slides plus the
     * thumbnail in mode 44. slideIndex is reset to 0 each time they load.
     */
    protected Image[] slideImages = null;
    protected Image thumbImage = null;

    protected int slideIndex;
    protected boolean closingShown;

    /**
     * Static, so every GameScreen shares one loader; the constructor and dispose() clear it, and
     * init() sets it again.
     */
    private static ResourceLoader loader = null;

    protected MenuScreen rootPane = null;
    private MenuScreen moreGamesPane = null;
    protected MenuScreen playPane = null;
    protected MenuScreen gamesPane = null;
    protected MenuScreen progressPane = null;
    protected MenuScreen highScoresPane = null;
    private MenuScreen auxPane = null;
    private MenuScreen levelPane = null;
    private MenuScreen spareBox = null;
    protected MenuScreen optionsPane = null;
    protected MenuScreen languagePane = null;
    private MenuScreen resetPane = null;
    protected MenuScreen helpPane = null;
    protected MenuScreen controlsHelpPane = null;
    protected MenuScreen levelsHelpPane = null;
    protected MenuScreen challengeHelpPane = null;
    protected MenuScreen scoresHelpPane = null;
    protected MenuScreen aboutPane = null;
    private MenuScreen exitPane = null;
    private MenuScreen currentPane;

    /**
     * Static per-language labels with six entries, filled in the same order as the language pane's
     * items (entry k belongs to language item k).
     */
    public static String[] selectLabels = null;
    public static String[] backLabels = null;

    private boolean progressOnly = false;
    private boolean standalone = false;
    private boolean inGame = false;
    /**
     * Cursor positions saved when select opens a deeper pane and restored on back. The array
     * exists only after build() with isGame false, so every history step is skipped in game mode.
     */
    private int[] history = null;
    private int historyCount;

    /**
     * Time of the last accepted navigation step, used to throttle repeats to one per 250 ms; 0
     * lets the next press act at once.
     */
    private long lastActionTime = 0;

    private int releasedKey = 0;
    private int pendingKey = 0;

    private int viewHeight = 0;
    private int viewWidth = 0;
    private int viewY = 0;
    private int viewX = 0;

    public GameScreen() {
        loader = null;
        rootPane = null;
        moreGamesPane = null;
        playPane = null;
        gamesPane = null;
        progressPane = null;
        highScoresPane = null;
        auxPane = null;
        levelPane = null;
        spareBox = null;
        optionsPane = null;
        languagePane = null;
        resetPane = null;
        helpPane = null;
        controlsHelpPane = null;
        challengeHelpPane = null;
        levelsHelpPane = null;
        scoresHelpPane = null;
        aboutPane = null;
        exitPane = null;
        currentPane = null;
        progressOnly = false;
        standalone = false;
        inGame = false;
        history = null;
        lastActionTime = 0;
        releasedKey = 0;
        pendingKey = 0;
        viewHeight = 0;
        viewWidth = 0;
        viewY = 0;
        viewX = 0;

        fearrowSheet = null;
        tutArrowSheet = null;
        dramaSheet = null;
        guruHighSheet = null;
        guruBlueSheet = null;
        guruFcSheet = null;
        orbSheet = null;

        orbGlowImage = null;
        barImage = null;
        barFillImage = null;
        star0Image = null;
        star1Image = null;
    }

    /**
     * Every pane switch goes through here so the newly attached pane runs computeDrawOrder() and
     * computeAngles() before it is painted or navigated.
     */
    protected final void attachPane(MenuScreen mp) {
        currentPane = mp;
        currentPane.computeDrawOrder();
        currentPane.computeAngles();
    }

    protected final MenuScreen getCurrentPane() {
        return currentPane;
    }

    public final boolean isStandalone() {
        return standalone;
    }

    public final boolean isProgressOnly() {
        return progressOnly;
    }

    public final void setPendingKey(int k) {
        pendingKey = k;
    }

    public final void setReleasedKey(int k) {
        releasedKey = k;
    }

    /**
     * Stores the loader before anything else needs it. The other arguments go straight to
     * MenuScreen.init together with this screen, so panes can reach it.
     */
    public final void init(MIDletBase midlet, ResourceLoader canvas, String[] labels, Listener titleFont, Listener textFont) {
        loader = canvas;
        MenuScreen.init(midlet, canvas, this, labels, titleFont, textFont);
    }

    /**
     * Safe to call repeatedly: each field is checked for null first, and animations are released
     * before their reference is dropped. closingShown is reset as well.
     */
    public final void releaseResources() {
        if (fearrowSheet != null) {
            fearrowSheet.release();
            fearrowSheet = null;
        }
        if (tutArrowSheet != null) {
            tutArrowSheet.release();
            tutArrowSheet = null;
        }
        if (dramaSheet != null) {
            dramaSheet.release();
            dramaSheet = null;
        }
        if (guruHighSheet != null) {
            guruHighSheet.release();
            guruHighSheet = null;
        }
        if (guruBlueSheet != null) {
            guruBlueSheet.release();
            guruBlueSheet = null;
        }
        if (guruFcSheet != null) {
            guruFcSheet.release();
            guruFcSheet = null;
        }
        if (orbSheet != null) {
            orbSheet.release();
            orbSheet = null;
        }

        if (orbGlowImage != null) {
            orbGlowImage = null;
        }
        if (barImage != null) {
            barImage = null;
        }
        if (barFillImage != null) {
            barFillImage = null;
        }
        if (star0Image != null) {
            star0Image = null;
        }
        if (star1Image != null) {
            star1Image = null;
        }

        if (slideImages != null) {
            for (int a = 0; a < slideImages.length; a++) {
                slideImages[a] = null;
            }
            slideImages = null;
        }
        if (thumbImage != null) {
            thumbImage = null;
        }
        closingShown = false;
    }

    /**
     * Reads the "more games" mode back from the pane's first action code, which build() or
     * showMoreGames() stored. Mode 42 loads only the thumbnail. Mode 43 loads img1 to img3. Mode
     * 44 makes the array one slot longer and puts the thumbnail last. Any other mode, such as 41,
     * loads no images. Does nothing when no more-games pane exists.
     */
    public final void loadMoreGamesImages() throws Exception {
        if (moreGamesPane != null) {
            int mode = moreGamesPane.getActionCodeAt(0);

            if (mode == 42) {
                thumbImage = Image.createImage("/GMG/imgt.png");
            } else if ((mode == 44) || (mode == 43)) {
                int max = 3;
                if (mode == 44) {
                    max++;
                }

                slideImages = new Image[max];

                // The loop fills slots 0 to 2 from img1 to img3; slot a-1 holds file number a.
                for (int a = 1; a < 4; a++) {
                    slideImages[(a - 1)] = Image.createImage(new StringBuffer().append("/GMG/img").append(Integer.toString(a)).append(".png").toString());
                }

                if (mode == 44) {
                    slideImages[(max - 1)] = Image.createImage("/GMG/imgt.png");
                }

                slideIndex = 0;
            }
            // The arrow sheet is needed in every mode, but it is loaded only if loadAllResources()
            // has not already loaded it.
            if (fearrowSheet == null) {
                fearrowSheet = loader.loadAnimation("/fearrows.png", "/fearrows.bin", false);
            }
        }
    }

    /**
     * Starts from releaseResources(), so each image null check below is true and every asset is
     * loaded fresh. loader.pump() is called after each load. Exceptions from image creation
     * propagate to the caller, leaving the assets loaded so far in place.
     */
    public final boolean loadAllResources() throws Exception {
        releaseResources();

        fearrowSheet = loader.loadAnimation("/fearrows.png", "/fearrows.bin", false);

        loader.pump();

        tutArrowSheet = loader.loadAnimation("/tutarrows.png", "/tutarrows.bin", false);

        loader.pump();

        dramaSheet = loader.loadAnimation("/fedrama.png", "/fedrama.bin", false);

        loader.pump();

        guruHighSheet = loader.loadAnimation("/feguruh.png", "/feguruh.bin", false);

        loader.pump();

        guruBlueSheet = loader.loadAnimation("/fegurub.png", "/fegurub.bin", false);

        loader.pump();

        guruFcSheet = loader.loadAnimation("/fegurufc.png", "fegurufc.bin", false);

        loader.pump();

        orbSheet = loader.loadAnimation("/feorbs.png", "/feorbs.bin", false);

        loader.pump();

        if (orbGlowImage == null) {
            orbGlowImage = Image.createImage("/feorbglow.png");
        }

        loader.pump();

        if (barImage == null) {
            barImage = Image.createImage("/febar.png");
        }

        loader.pump();

        if (barFillImage == null) {
            barFillImage = Image.createImage("/febarfill.png");
        }

        loader.pump();

        if (star0Image == null) {
            star0Image = Image.createImage("/festar0.png");
        }

        loader.pump();

        if (star1Image == null) {
            star1Image = Image.createImage("/festar1.png");
        }

        loader.pump();

        // Runs last so the shared arrow sheet is already set and is not loaded again.
        loadMoreGamesImages();
        // Selects animation 0 on the guru sheet; this would fail if that sheet failed to load.
        guruHighSheet.setAnimation(0);
        return true;
    }

    /**
     * Loads the tutorial arrow sheet again only in game mode or on the standalone screen; a full
     * front-end menu keeps its current sheet.
     */
    public final void reloadTutorialArrows() throws Exception {
        if ((inGame) || (isStandalone())) {
            tutArrowSheet = loader.loadAnimation("/tutarrows.png", "/tutarrows.bin", false);
        }
    }

    public static void initLabels(String[] menu) {
        MenuScreen.setLabels(menu);
    }

    /**
     * Chooses one of three layouts. The full menu is built when neither languageOnly nor overlay
     * is set. A lone language picker is built when languageOnly is set and isGame and overlay are
     * not. A lone progress pane is built when overlay is set and the other two are not. Returns
     * false if a critical setItem fails; in that case the view rectangle and mode flags at the end
     * are not stored. setItem takes (child pane, action type, action code, label, -1, slot).
     */
    public final boolean build(int ox, int oy, int width, int height, boolean languageOnly, boolean isGame, boolean withLanguage, boolean withMoreGames, boolean overlay) throws Exception {
        int optionsCount = 0;

        if ((!languageOnly) && (!overlay)) {
            // The front-end root has play, options, help, about and exit (5 slots), plus one slot
            // for more games. The in-game root has 4 slots: resume, options, help and exit.
            if (!isGame) {
                int rootCount = 5;
                if (withMoreGames) {
                    rootCount++;
                }
                rootPane = new MenuScreen(null, rootCount);
            } else {
                rootPane = new MenuScreen(null, 4);
            }

            // Play gets a fourth slot only when remapIndex(3) is below 5. The same test decides
            // below whether the type-6 entry is added in slot 0, so the slot count and the filled
            // items stay in step.
            if (!isGame) {
                if (ResourceLoader.remapIndex(3) < 5) {
                    playPane = new MenuScreen(rootPane, 4);
                } else {
                    playPane = new MenuScreen(rootPane, 3);
                }
                gamesPane = new MenuScreen(playPane, loader.countFull());
                progressPane = new MenuScreen(playPane, 1);
                highScoresPane = new MenuScreen(playPane, 1);
                auxPane = new MenuScreen(playPane, 1);
            }

            levelPane = new MenuScreen(gamesPane, 1);

            if ((withMoreGames) && (!isGame)) {
                moreGamesPane = new MenuScreen(rootPane, 1);
            }

            // Counts option slots. Front end: 1, +1 for language, +1, +1, so 3 or 4 slots (sound,
            // vibration, optional language, reset). In game: 0, +1 for language, +1, +1, so 2 or 3
            // slots (no reset). Example: front end with language gives 1+1+1+1 = 4.
            if (!isGame) {
                optionsCount = 1;
            } else {
                optionsCount = 0;
            }

            if (withLanguage) {
                optionsCount++;
            }

            optionsCount++;
            // The pre-increment adds one slot before the test, so the count is always positive
            // here and the options pane is always created.
            if (++optionsCount > 0) {
                optionsPane = new MenuScreen(rootPane, optionsCount);
            }

            if (withLanguage) {
                languagePane = new MenuScreen(optionsPane, 6);

                selectLabels = new String[6];
                backLabels = new String[6];
            }

            if (!isGame) {
                resetPane = new MenuScreen(optionsPane, 1);
            }

            if (!isGame) {
                helpPane = new MenuScreen(rootPane, 4);
                controlsHelpPane = new MenuScreen(helpPane, 1);
                challengeHelpPane = new MenuScreen(helpPane, 1);
                levelsHelpPane = new MenuScreen(helpPane, 1);
                scoresHelpPane = new MenuScreen(helpPane, 1);
                aboutPane = new MenuScreen(rootPane, 1);
            } else {
                helpPane = new MenuScreen(rootPane, 1);
            }
            exitPane = new MenuScreen(rootPane, 1);

            if (!isGame) {
                // k moves along so slot numbers stay packed when more games is missing. Example:
                // without it, options lands in slot 1 and exit in slot 4; with it, exit lands in
                // slot 5.
                int k = 0;
                rootPane.setTitle(-1);
                // Only the first item's result is checked; a failure here stops the build before
                // the later panes are filled in.
                if (!rootPane.setItem(playPane, 2, 26, 8, -1, k++)) {
                    return false;
                }

                if (withMoreGames) {
                    rootPane.setItem(moreGamesPane, 2, -1, 9, -1, k++);
                }

                if (optionsPane != null) {
                    rootPane.setItem(optionsPane, 2, -1, 10, -1, k++);
                }

                rootPane.setItem(helpPane, 2, -1, 11, -1, k++);
                rootPane.setItem(aboutPane, 2, -1, 12, -1, k++);
                rootPane.setItem(exitPane, 2, -1, 13, -1, k);
            } else {
                rootPane.setTitle(60);
                // Slot 0 is the in-game resume entry (type 5, code 2). The other three items use
                // type 1 rather than the front end's type 2.
                if (!rootPane.setItem(null, 5, 2, 61, -1, 0)) {
                    return false;
                }

                rootPane.setItem(optionsPane, 1, -1, 10, -1, 1);
                rootPane.setItem(helpPane, 1, -1, 11, -1, 2);
                rootPane.setItem(exitPane, 1, -1, 13, -1, 3);
            }

            if (!isGame) {
                int k = 0;
                playPane.setTitle(8);
                if (ResourceLoader.remapIndex(3) < 5) {
                    playPane.setItem(null, 6, 34, 14, -1, k++);
                }

                playPane.setItem(gamesPane, 2, -1, 15, -1, k++);
                playPane.setItem(progressPane, 2, -1, 16, -1, k++);
                playPane.setItem(highScoresPane, 2, -1, 18, -1, k);
            }

            if (!isGame) {
                gamesPane.setTitle(15);

                // The five level entries all open the same levelPane and differ only in action
                // code and label. A sixth entry is added only when countFull() reports more than
                // five; gamesPane was sized with countFull() slots.
                gamesPane.setItem(levelPane, 2, 29, 20, -1, 0);
                gamesPane.setItem(levelPane, 2, 32, 23, -1, 1);
                gamesPane.setItem(levelPane, 2, 30, 21, -1, 2);
                gamesPane.setItem(levelPane, 2, 28, 19, -1, 3);
                gamesPane.setItem(levelPane, 2, 31, 22, -1, 4);

                if (5 < loader.countFull()) {
                    gamesPane.setItem(null, 6, 33, 24, -1, 5);
                }
            }

            if (!isGame) {
                progressPane.setTitle(16);
                progressPane.setItem(null, 8, -1, 16, -1, 0);

                highScoresPane.setTitle(18);
                highScoresPane.setItem(null, 7, 37, 33, -1, 0);
            }

            if (!isGame) {
                levelPane.setTitle(16);
                levelPane.setItem(null, 9, 40, 19, -1, 0);
            }

            // Maps the GMG-Modes and GMG-Type settings to a mode code. The default is 42.
            // "Slideshow" with "WAP" gives 43, "Slideshow" with any other type gives 44, and a
            // non-slideshow "WAP" gives 41. If either setting is missing, the mode stays 42.
            if (moreGamesPane != null) {
                int mode = 42;
                String csfModes = loader.getSetting("GMG-Modes", false);
                String csfType = loader.getSetting("GMG-Type", false);
                if ((csfModes != null) && (csfType != null)) {
                    if (csfModes.equals("Slideshow")) {
                        if (csfType.equals("WAP")) {
                            mode = 43;
                        } else {
                            mode = 44;
                        }
                    } else if (csfType.equals("WAP")) {
                        mode = 41;
                    }
                }
                moreGamesPane.setTitle(-1);
                moreGamesPane.setItem(null, 10, mode, -1, -1, 0);
            }

            if (optionsPane != null) {
                optionsPane.setTitle(10);

                int k = 0;
                // The sound item's code shows the current state: 6 when sound is on, 7 when off.
                // Vibration uses 14 when on and 13 when off.
                int soundCode = 7;
                if (loader.isSoundOn()) {
                    soundCode = 6;
                }
                optionsPane.setItem(null, 3, soundCode, 25, -1, k++);

                int vibrationCode = 13;
                if (loader.isVibrationOn()) {
                    vibrationCode = 14;
                }
                optionsPane.setItem(null, 3, vibrationCode, 29, -1, k++);

                if (withLanguage) {
                    optionsPane.setItem(languagePane, 1, 15, 0, -1, k++);
                }

                if (!isGame) {
                    optionsPane.setItem(resetPane, 1, -1, 30, -1, k);
                }

            }

            // Language item k gets action code 16+k and label 1+k, and its select/back labels are
            // read from that locale's path. Example: k = 2 gives code 18 and label 3, and fills
            // selectLabels[2] and backLabels[2].
            if (withLanguage) {
                languagePane.setTitle(-1);

                int k = 0;
                int code = 16;
                while (k < languagePane.getItemCount()) {
                    if (!languagePane.setItem(null, 5, code + k, 1 + k, -1, k)) {
                        return false;
                    }

                    String key = ResourceLoader.localePath(code + k);
                    selectLabels[k] = loader.readLine(42, key);
                    backLabels[k] = loader.readLine(43, key);
                    k++;
                }
            }

            if (!isGame) {
                resetPane.setTitle(30);
                resetPane.setItem(null, 5, 25, 53, -1, 0);
            }

            if (!isGame) {
                helpPane.setTitle(11);

                helpPane.setItem(controlsHelpPane, 1, -1, 31, -1, 0);
                helpPane.setItem(levelsHelpPane, 1, -1, 32, -1, 1);
                helpPane.setItem(challengeHelpPane, 1, -1, 34, -1, 2);
                helpPane.setItem(scoresHelpPane, 1, -1, 35, -1, 3);

                controlsHelpPane.setTitle(31);
                controlsHelpPane.setItem(null, 4, 3, 54, -1, 0);

                levelsHelpPane.setTitle(16);
                levelsHelpPane.setItem(null, 4, 3, 55, -1, 0);

                challengeHelpPane.setTitle(34);
                challengeHelpPane.setItem(null, 4, 3, 56, -1, 0);

                scoresHelpPane.setTitle(35);
                scoresHelpPane.setItem(null, 4, 3, 57, -1, 0);
            } else {
                helpPane.setTitle(11);
                helpPane.setItem(null, 4, 3, 89, -1, 0);
            }

            if (!isGame) {
                aboutPane.setTitle(12);
                aboutPane.setItem(null, 4, 4, 12, -1, 0);
            }

            exitPane.setTitle(13);
            // Exit uses the alternate prompt label 113 only in game mode when the loader's
            // gameMode is 6; every other case uses 52.
            if ((loader.gameMode == 6) && (isGame)) {
                exitPane.setItem(null, 5, 23, 113, -1, 0);
            } else {
                exitPane.setItem(null, 5, 23, 52, -1, 0);
            }

            attachPane(rootPane);
        } else if ((languageOnly) && (!isGame) && (!overlay)) {
            // The standalone language picker has no parent and takes title 0 instead of -1. It
            // fills the six languages with the same code/label scheme as the nested picker.
            languagePane = new MenuScreen(null, 6);

            selectLabels = new String[6];
            backLabels = new String[6];

            languagePane.setTitle(0);

            int k = 0;
            int code = 16;
            while (k < languagePane.getItemCount()) {
                if (!languagePane.setItem(null, 5, code + k, 1 + k, -1, k)) {
                    return false;
                }

                String key = ResourceLoader.localePath(code + k);
                selectLabels[k] = loader.readLine(42, key);
                backLabels[k] = loader.readLine(43, key);
                k++;
            }

            attachPane(languagePane);
        } else if ((overlay) && (!languageOnly) && (!isGame)) {
            progressPane = new MenuScreen(null, 1);
            progressPane.setTitle(16);
            progressPane.setItem(null, 8, -1, 16, -1, 0);
            attachPane(progressPane);
        }

        // Only non-game builds get the four-slot history, so in game mode history stays null and
        // all history handling is skipped.
        if (!isGame) {
            history = new int[4];
            historyCount = 0;
        }

        viewX = ox;
        viewY = oy;
        viewWidth = width;
        viewHeight = height;
        inGame = isGame;
        standalone = languageOnly;
        progressOnly = overlay;

        return true;
    }

    /**
     * Replays menu selections to return to a stage. It clears the history, records the root cursor
     * and resolves it, returning that action code when stage is 1. Otherwise it steps forward once
     * if the play pane has its extra first item, records and resolves again, steps forward stage-3
     * more times and returns 26. Example: stage 5 takes two extra steps, and stage 3 or lower
     * takes none. Returns -1 when there is no history (game mode).
     */
    public final int restoreStage(int stage) throws Exception {
        int retVal = -1;
        if (history != null) {
            historyCount = 0;

            for (int b = 0; b < history.length; b++) {
                history[b] = 0;
            }

            history[(historyCount++)] = currentPane.getCursor();
            retVal = currentPane.resolveAction(inGame);

            if (stage != 1) {
                if (ResourceLoader.remapIndex(3) < 5) {
                    currentPane.navigateForward(false);
                }

                history[(historyCount++)] = currentPane.getCursor();
                currentPane.resolveAction(inGame);

                for (int b = 0; b < stage - 3; b++) {
                    currentPane.navigateForward(false);
                }

                retVal = 26;

                MenuScreen.setSpinOffset(0);
            }
        }

        return retVal;
    }

    /**
     * Replaces any existing more-games pane with a standalone one, using the same mode mapping as
     * build(). Setting standalone stops processInput() from running the shared menu animation. The
     * history is left unchanged.
     */
    public final void showMoreGames(int x, int y, int width, int height) throws Exception {
        moreGamesPane = new MenuScreen(null, 1);

        if (moreGamesPane != null) {
            int mode = 42;
            String csfModes = loader.getSetting("GMG-Modes", false);
            String csfType = loader.getSetting("GMG-Type", false);
            if ((csfModes != null) && (csfType != null)) {
                if (csfModes.equals("Slideshow")) {
                    if (csfType.equals("WAP")) {
                        mode = 43;
                    } else {
                        mode = 44;
                    }
                } else if (csfType.equals("WAP")) {
                    mode = 41;
                }
            }
            moreGamesPane.setTitle(-1);
            moreGamesPane.setItem(null, 10, mode, -1, -1, 0);

            attachPane(moreGamesPane);
            standalone = true;
            viewX = x;
            viewY = y;
            viewWidth = width;
            viewHeight = height;
        }
    }

    // 268435455 marks "no key"
    private int resolveKey() {
        // Starts as "no key"; a pending key is copied into it when one is set.
        int key = 268435455;

        if (pendingKey != 268435455) {
            key = pendingKey;

            // Only these ten key codes are cleared once read; any other pending key stays set and
            // is returned again on every call until a release arrives.
            if ((pendingKey == ResourceLoader.keyCodes[12])
                    || (pendingKey == ResourceLoader.keyCodes[13])
                    || (pendingKey == ResourceLoader.keyCodes[18])
                    || (pendingKey == ResourceLoader.keyCodes[5])
                    || (pendingKey == ResourceLoader.keyCodes[16])
                    || (pendingKey == ResourceLoader.keyCodes[17])
                    || (pendingKey == ResourceLoader.keyCodes[14]) || (pendingKey == ResourceLoader.keyCodes[15])
                    || (pendingKey == ResourceLoader.keyCodes[4]) || (pendingKey == ResourceLoader.keyCodes[6])) {
                pendingKey = 268435455;
            }

        }

        // A release cancels everything: both fields go back to "no key", this call returns "no
        // key", and the throttle timer is zeroed so the next press acts at once.
        if (releasedKey != 268435455) {
            lastActionTime = 0;

            pendingKey = 268435455;
            releasedKey = key = 268435455;

        }

        return key;
    }

    /**
     * Turns at most one key into an action. The four keys with a boolean navigation step and the
     * four plain steps are throttled to one per 250 ms. Select keys save the cursor and resolve
     * the pane's action; the soft key hands off to the pane and then restores a saved cursor.
     * Returns -1 when nothing was chosen.
     */
    private int handleKey() throws Exception {
        int retVal = -1;
        int key = resolveKey();

        // On slideshow panes (action codes 43 and 44), key codes 14, 2, 15 and 8 are swallowed
        // here, so the 250 ms navigation branches below never see them.
        if (((getCurrentPane()
                .getActionCode() == 44)
                || (getCurrentPane()
                        .getActionCode() == 43))
                && ((key == ResourceLoader.keyCodes[14])
                || (key == ResourceLoader.keyCodes[2])
                || (key == ResourceLoader.keyCodes[15]) || (key == ResourceLoader.keyCodes[8]))) {
            return retVal;
        }

        if (key != 268435455) {
            if ((key == ResourceLoader.keyCodes[14]) || (key == ResourceLoader.keyCodes[2])) {
                // Example: with lastActionTime at 1000, a repeat at 1200 is ignored and one at
                // 1251 moves the cursor and stores the new time.
                if (System.currentTimeMillis() > lastActionTime + 250L) {
                    getCurrentPane().navigateBack(true);
                    lastActionTime = System.currentTimeMillis();
                }
            } else if ((key == ResourceLoader.keyCodes[15]) || (key == ResourceLoader.keyCodes[8])) {
                if (System.currentTimeMillis() > lastActionTime + 250L) {
                    getCurrentPane().navigateForward(true);
                    lastActionTime = System.currentTimeMillis();
                }
            } else if ((key == ResourceLoader.keyCodes[16]) || (key == ResourceLoader.keyCodes[4])) {
                if (System.currentTimeMillis() > lastActionTime + 250L) {
                    getCurrentPane().navigateBack(false);
                    lastActionTime = System.currentTimeMillis();
                }
            } else if (((key == ResourceLoader.keyCodes[17]) || (key == ResourceLoader.keyCodes[6])) && (System.currentTimeMillis() > lastActionTime + 250L)) {
                getCurrentPane().navigateForward(false);
                lastActionTime = System.currentTimeMillis();
            }

            if ((key == ResourceLoader.keyCodes[12]) || (key == ResourceLoader.keyCodes[18]) || (key == ResourceLoader.keyCodes[5])) {
                // The cursor is saved only when the selected item leads somewhere to come back
                // from. Types 3, 4, 5, 7 and 8, no action (-1), the more-games pane and code 35
                // are not saved. Code 35 instead drops the newest saved entry.
                if ((history != null)
                        && (currentPane
                        .getActionType() != 3)
                        && (currentPane
                        .getActionType() != 4)
                        && (currentPane
                        .getActionType() != 7)
                        && (currentPane
                        .getActionType() != 5)
                        && (currentPane
                        .getActionType() != 8)
                        && (currentPane
                        .getActionType() != -1)
                        && (!currentPane
                        .equals(moreGamesPane))
                        && (currentPane
                        .getActionCode() != 35)) {
                    history[(historyCount++)] = currentPane
                            .getCursor();
                } else if (currentPane
                        .getActionCode() == 35) {
                    historyCount -= 1;
                }

                retVal = getCurrentPane().resolveAction(inGame);

                // When the loader reports active, code 26 is passed on as 36, so the caller can
                // tell the two states apart.
                if ((retVal == 26) && (loader.isActive())) {
                    retVal = 36;
                }
            } else if (key == ResourceLoader.keyCodes[13]) {
                // After the soft key, the newest saved cursor is restored, unless the item saved
                // there is of type 3, 4 or 7, in which case it is kept.
                retVal = getCurrentPane().handleSoftKey(inGame);

                if ((history != null)
                        && (historyCount > 0)
                        && (currentPane
                        .getActionTypeAt(history[(historyCount - 1)]) != 3)
                        && (currentPane
                        .getActionTypeAt(history[(historyCount - 1)]) != 4)
                        && (currentPane
                        .getActionTypeAt(history[(historyCount - 1)]) != 7)) {

                    getCurrentPane().setCursor(history[(--historyCount)]);
                }

            }

        }

        return retVal;
    }

    /**
     * Same back handling as the soft-key branch, but with no key needed and no code returned. It
     * also keeps the saved entry when that item's action code is 35.
     */
    public final void goBack() {
        getCurrentPane().handleSoftKey(inGame);

        if ((history != null)
                && (historyCount > 0)
                && (currentPane
                .getActionTypeAt(history[(historyCount - 1)]) != 3)
                && (currentPane
                .getActionTypeAt(history[(historyCount - 1)]) != 4)
                && (currentPane
                .getActionTypeAt(history[(historyCount - 1)]) != 7)
                && (currentPane
                .getActionCodeAt(history[(historyCount - 1)]) != 35)) {
            getCurrentPane().setCursor(history[(--historyCount)]);
        }
    }

    /**
     * The shared menu animation advances only in the full front-end menu; game mode, the
     * standalone pickers and the progress overlay skip it.
     */
    public final int processInput() throws Exception {
        int retVal = handleKey();

        if ((!inGame) && (!standalone) && (!progressOnly)) {
            MenuScreen.updateAnimation();
        }
        return retVal;
    }

    /**
     * Draws nothing until a pane has been attached. The pane gets both the full surface size and
     * the stored view rectangle.
     */
    public final void paint(Graphics g, int width, int height) throws Exception {
        if (getCurrentPane() != null) {
            getCurrentPane().paint(g, width, height, viewX, viewY, viewWidth, viewHeight, inGame);
        }
    }

    /**
     * Destroys every pane that was built, clears the shared loader and the history, then releases
     * the loaded images and animations. init() and build() must run again before this screen can
     * be reused.
     */
    public final void dispose() {
        loader = null;
        if (rootPane != null) {
            rootPane.destroy();
            rootPane = null;
        }
        if (playPane != null) {
            playPane.destroy();
            playPane = null;
        }
        if (moreGamesPane != null) {
            moreGamesPane.destroy();
            moreGamesPane = null;
        }
        if (gamesPane != null) {
            gamesPane.destroy();
            gamesPane = null;
        }
        if (progressPane != null) {
            progressPane.destroy();
            progressPane = null;
        }
        if (highScoresPane != null) {
            highScoresPane.destroy();
            highScoresPane = null;
        }
        if (levelPane != null) {
            levelPane.destroy();
            levelPane = null;
        }
        if (auxPane != null) {
            auxPane.destroy();
            auxPane = null;
        }
        if (spareBox != null) {
            spareBox.destroy();
            spareBox = null;
        }
        if (optionsPane != null) {
            optionsPane.destroy();
            optionsPane = null;
        }
        if (languagePane != null) {
            languagePane.destroy();
            languagePane = null;
        }
        if (resetPane != null) {
            resetPane.destroy();
            resetPane = null;
        }
        if (helpPane != null) {
            helpPane.destroy();
            helpPane = null;
        }
        if (controlsHelpPane != null) {
            controlsHelpPane.destroy();
            controlsHelpPane = null;
        }
        if (levelsHelpPane != null) {
            levelsHelpPane.destroy();
            levelsHelpPane = null;
        }
        if (challengeHelpPane != null) {
            challengeHelpPane.destroy();
            challengeHelpPane = null;
        }
        if (scoresHelpPane != null) {
            scoresHelpPane.destroy();
            scoresHelpPane = null;
        }
        if (aboutPane != null) {
            aboutPane.destroy();
            aboutPane = null;
        }
        if (exitPane != null) {
            exitPane.destroy();
            exitPane = null;
        }
        if (currentPane != null) {
            currentPane = null;
        }
        if (history != null) {
            history = null;
        }

        releaseResources();
    }
}
