/*
 * Builds and drives a tree of MenuScreen layers for the main menu, the pause menu, a stand-alone
 * progress view or a more-games slideshow. init must run first so MenuScreen and the shared loader
 * are set. loadResources fetches sprites and images, and buildLayers or initSlideshow then wires
 * the layers and picks the current one. Keys arrive through setPendingKey, and processKey turns
 * each one into cursor movement or a select/back action code for the caller. paint draws the
 * current layer in the stored viewport. Outside the pause menu, a small history of cursor
 * positions lets back return the cursor to where the user was, and destroy disposes every layer
 * and releases all resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// ArrowScreen.java - Main menu/navigation manager
// ============================================================

public final class ArrowScreen {

    // --- Static state ---
    public static boolean ready = false;
    /**
     * Static, so it is shared by every instance; init assigns it, while the constructor and
     * destroy set it to null, so init must run after construction and before any load or build
     * call.
     */
    private static GameCanvas loader = null;

    // --- Menu layers (internal tree) ---
    protected MenuScreen rootLayer = null;
    /**
     * Created only by a main-menu build with more games, or by initSlideshow; loadSlideImages
     * reads the action of its first item and does nothing while it is null.
     */
    public MenuScreen moreGamesLayer = null;
    /**
     * Gets four children when loader.readInt(1) < 5 (an extra first item) and three otherwise;
     * buildLayers and rewindHistory repeat the same test so slot indexes line up.
     */
    protected MenuScreen playLayer = null;
    protected MenuScreen singleGamesLayer = null;
    protected MenuScreen progressLayer = null;
    protected MenuScreen highScoresLayer = null;
    private MenuScreen extraLayer = null;
    private MenuScreen levelLayer = null;
    private MenuScreen spareLayer = null;
    protected MenuScreen optionsLayer = null;
    private MenuScreen resetLayer = null;
    protected MenuScreen helpLayer = null;
    protected MenuScreen helpPage1Layer = null;
    protected MenuScreen helpPage2Layer = null;
    protected MenuScreen helpPage3Layer = null;
    protected MenuScreen helpPage4Layer = null;
    protected MenuScreen aboutLayer = null;
    private MenuScreen exitLayer = null;
    /**
     * The layer that paint draws and that dispatchKey sends keys to; dispatchKey reads it without
     * a null check, so a build or initSlideshow must have set it before processKey runs.
     */
    private MenuScreen currentLayer = null;

    // --- State flags ---
    private boolean inPauseMenu = false;
    /**
     * Set by buildLayers or initSlideshow; together with inPauseMenu it gates
     * reloadTutorialSprites.
     */
    private boolean slideshow = false;
    private boolean progressOnly = false;

    // --- Navigation history stack ---
    private int[] history = null;
    private int historyCount = 0;
    /**
     * Time of the last accepted cursor move; another move is accepted only more than 250 ms later,
     * and a release resets it to 0 so the next press moves at once.
     */
    private long lastRepeatTime = 0L;

    // --- Input state ---
    private int pendingKey = 0;
    /**
     * Any value other than 268435455 counts as a release. Because it starts at 0, the first
     * takePendingKey call treats it as a release, clears it and returns no key.
     */
    private int pendingRelease = 0;

    // --- Viewport ---
    private int viewX = 0;
    private int viewY = 0;
    private int viewW = 0;
    private int viewH = 0;

    // --- Resources ---
    protected SpriteSet fearrowsSprites = null;
    protected SpriteSet tutSprites = null;
    protected Image barImage = null;
    protected Image barFillImage = null;
    protected Image star0Image = null;
    protected Image star1Image = null;
    /**
     * Three or four slides, chosen by loadSlideImages from the more-games action.
     */
    protected Image[] slideImages = null;
    protected Image tutorialImage = null;
    /**
     * Reset to 0 whenever loadSlideImages fills slideImages.
     */
    protected int slideIndex;
    protected boolean loaded;

    /**
     * Resets every layer, flag, counter and viewport field, including the static loader;
     * slideImages, tutorialImage, slideIndex and loaded keep their Java defaults.
     */
    public ArrowScreen() {
        fearrowsSprites = null;
        tutSprites = null;
        barImage = null;
        barFillImage = null;
        star0Image = null;
        star1Image = null;
        loader = null;
        rootLayer = null;
        moreGamesLayer = null;
        playLayer = null;
        singleGamesLayer = null;
        progressLayer = null;
        highScoresLayer = null;
        extraLayer = null;
        levelLayer = null;
        spareLayer = null;
        optionsLayer = null;
        resetLayer = null;
        helpLayer = null;
        helpPage1Layer = null;
        helpPage2Layer = null;
        helpPage3Layer = null;
        helpPage4Layer = null;
        aboutLayer = null;
        exitLayer = null;
        currentLayer = null;
        inPauseMenu = false;
        slideshow = false;
        progressOnly = false;
        history = null;
        historyCount = 0;
        lastRepeatTime = 0L;
        pendingKey = 0;
        pendingRelease = 0;
        viewX = 0;
        viewY = 0;
        viewW = 0;
        viewH = 0;
    }

    protected final void setCurrentLayer(MenuScreen layer) {
        currentLayer = layer;
    }

    protected final MenuScreen getCurrentLayer() {
        return currentLayer;
    }

    public final boolean isProgressOnly() {
        return progressOnly;
    }

    /**
     * The key is read on the next processKey. Direction, select and back codes are cleared after
     * one read, while any other code stays pending and is returned again on each call.
     */
    public final void setPendingKey(int key) {
        pendingKey = key;
    }

    /**
     * Hands the host, loader, this navigator, string table and both fonts to MenuScreen's shared
     * setup, then loads its icon; the loader stored here is what every later load and build uses.
     */
    public final void init(MIDletBase host, GameCanvas loader, String[] strings, AppConfig fontLarge, AppConfig fontSmall) {
        this.loader = loader;
        MenuScreen.init(host, loader, this, strings, fontLarge, fontSmall);
        MenuScreen.loadIcon();
    }

    /**
     * Sprite sets get release() before their references are dropped, while images are only
     * dereferenced. Called at the start of loadResources and at the end of destroy, so it must
     * tolerate fields that are already null.
     */
    public final void releaseResources() {
        if (fearrowsSprites != null) {
            fearrowsSprites.release();
            fearrowsSprites = null;
        }
        if (tutSprites != null) {
            tutSprites.release();
            tutSprites = null;
        }
        if (barImage != null) barImage = null;
        if (barFillImage != null) barFillImage = null;
        if (star0Image != null) star0Image = null;
        if (star1Image != null) star1Image = null;
        if (slideImages != null) {
            for (int i = 0; i < slideImages.length; i++) slideImages[i] = null;
            slideImages = null;
        }
        if (tutorialImage != null) tutorialImage = null;
        loaded = false;
    }

    /**
     * Picks what to load from the action of the more-games layer's first item, set by buildLayers
     * or initSlideshow. If this runs before any build, moreGamesLayer is still null and nothing
     * loads.
     */
    public final void loadSlideImages() throws Exception {
        if (moreGamesLayer != null) {
            int action = moreGamesLayer.getActionAt(0);
            // Action 42 loads only the single image /GMG/imgt.png. Action 42 is the default when
            // the GMG settings are missing.
            if (action == 42) {
                tutorialImage = Image.createImage("/GMG/imgt.png");
            } else if (action == 44 || action == 43) {
                // Example: action 43 gives three slots filled with img1 to img3; action 44 gives
                // four slots, with imgt.png in slot 3 after the same three.
                int total = 3;
                if (action == 44) total = 4;
                slideImages = new Image[total];
                // i runs from 1 to 3, so slots 0 to 2 receive /GMG/img1.png to /GMG/img3.png
                // whatever the total.
                for (int i = 1; i < 4; i++) {
                    slideImages[i - 1] = Image.createImage(new StringBuffer().append("/GMG/img").append(Integer.toString(i)).append(".png").toString());
                }
                if (action == 44) {
                    slideImages[total - 1] = Image.createImage("/GMG/imgt.png");
                }
                slideIndex = 0;
            }
            // Loaded only if still missing, since loadResources may already have fetched it; the
            // new SpriteSet is replaced at once by the one the loader returns.
            if (fearrowsSprites == null) {
                fearrowsSprites = new SpriteSet();
                fearrowsSprites = loader.loadSprites("/fearrows.png", "/fearrows.bin", false);
            }
        }
    }

    /**
     * Releases everything first, so every resource is fetched again, and calls loader.tick() after
     * each of the six loads. It returns true on success; a failed load throws instead of returning
     * false.
     */
    public final boolean loadResources() throws Exception {
        releaseResources();
        if (fearrowsSprites == null) fearrowsSprites = new SpriteSet();
        fearrowsSprites = loader.loadSprites("/fearrows.png", "/fearrows.bin", false);
        loader.tick();
        if (tutSprites == null) tutSprites = new SpriteSet();
        tutSprites = loader.loadSprites("/tutarrows.png", "/tutarrows.bin", false);
        loader.tick();
        // After releaseResources these fields are null, so each of these checks passes here.
        if (barImage == null) barImage = Image.createImage("/febar.png");
        loader.tick();
        if (barFillImage == null) barFillImage = Image.createImage("/febarfill.png");
        loader.tick();
        if (star0Image == null) star0Image = Image.createImage("/festar0.png");
        loader.tick();
        if (star1Image == null) star1Image = Image.createImage("/festar1.png");
        loader.tick();
        loadSlideImages();
        return true;
    }

    /**
     * Acts only when the last build or initSlideshow selected the pause menu or slideshow mode; it
     * replaces tutSprites without calling release on the previous set.
     */
    public final void reloadTutorialSprites() throws Exception {
        if (inPauseMenu || slideshow) {
            if (tutSprites == null) tutSprites = new SpriteSet();
            tutSprites = loader.loadSprites("/tutarrows.png", "/tutarrows.bin", false);
        }
    }

    /**
     * Each layer is created with a child count that must equal the number of setItem calls made on
     * it later. The main menu's root has play, options, help, about and exit (5), plus more games
     * when withMoreGames (6). The pause menu's root has one leaf, options, help and exit (4). The
     * slideshow case builds no layers here; initSlideshow does that. Mode flags and viewport are
     * stored only at the end, so an early false return leaves the previous ones in place.
     */
    public final boolean buildLayers(int x, int y, int w, int h, boolean slideshow, boolean pauseMenu, boolean spare, boolean withMoreGames, boolean progressOnly) throws Exception {
        // The full tree is built only when neither slideshow nor progressOnly is set. progressOnly
        // alone outside the pause menu builds the single progress layer, and every other
        // combination builds nothing and leaves currentLayer unchanged.
        if (!slideshow && !progressOnly) {
            if (!pauseMenu) {
                int rootSize = 5;
                if (withMoreGames) rootSize = 6;
                rootLayer = new MenuScreen(null, rootSize);
            } else {
                rootLayer = new MenuScreen(null, 4);
            }
            if (!pauseMenu) {
                // The extra first play item (action 31) exists only when loader.readInt(1) < 5,
                // hence four children instead of three.
                if (loader.readInt(1) < 5) {
                    playLayer = new MenuScreen(rootLayer, 4);
                } else {
                    playLayer = new MenuScreen(rootLayer, 3);
                }
                // Child count comes from loader.countFull(). Items 0 and 1 are always set, and
                // item 2 only when countFull() > 2; for example, countFull() = 3 gives three
                // items.
                singleGamesLayer = new MenuScreen(playLayer, loader.countFull());
                progressLayer = new MenuScreen(playLayer, 1);
                highScoresLayer = new MenuScreen(playLayer, 1);
                extraLayer = new MenuScreen(playLayer, 1);
            }
            levelLayer = new MenuScreen(singleGamesLayer, 1);
            if (withMoreGames && !pauseMenu) {
                moreGamesLayer = new MenuScreen(rootLayer, 1);
            }
            // Outside the pause menu, without spare, gives 2, matching the sound item and the reset item
            // filled below.
            int cnt = 0;
            if (!pauseMenu) cnt = cnt + 1;
            if (spare) cnt = cnt + 1;
            cnt = cnt + 1;
            // cnt is always at least 1, so the options layer is always created and the later null
            // checks on it pass.
            if (cnt > 0) {
                optionsLayer = new MenuScreen(rootLayer, cnt);
            }
            if (!pauseMenu) {
                resetLayer = new MenuScreen(optionsLayer, 1);
            }
            if (!pauseMenu) {
                helpLayer = new MenuScreen(rootLayer, 4);
                helpPage1Layer = new MenuScreen(helpLayer, 1);
                helpPage3Layer = new MenuScreen(helpLayer, 1);
                helpPage2Layer = new MenuScreen(helpLayer, 1);
                helpPage4Layer = new MenuScreen(helpLayer, 1);
                aboutLayer = new MenuScreen(rootLayer, 1);
            } else {
                helpLayer = new MenuScreen(rootLayer, 1);
            }
            // Built in both modes; the title and message set on it further down differ between the
            // pause and main menus.
            exitLayer = new MenuScreen(rootLayer, 1);

            if (!pauseMenu) {
                int m = 0;
                int cc = 0;
                // Title -1 for the main root; the pause root uses 57.
                rootLayer.setTitleIndex(-1);
                cc = m;
                // The last setItem argument is the slot, and cc advances once per item so slots
                // fill in order. Example with more games: play 0, more games 1, options 2, help 3,
                // about 4, exit 5. Only this first result is checked.
                if (!rootLayer.setItem(playLayer, 1, 26, 8, -1, m)) return false;
                cc = cc + 1;
                if (withMoreGames) {
                    // Slot 1 goes to more games only when withMoreGames, which shifts options,
                    // help, about and exit down by one.
                    rootLayer.setItem(moreGamesLayer, 1, -1, 9, -1, cc);
                    cc = cc + 1;
                }
                if (optionsLayer != null) {
                    rootLayer.setItem(optionsLayer, 1, -1, 10, -1, cc);
                    cc = cc + 1;
                }
                rootLayer.setItem(helpLayer, 1, -1, 11, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(aboutLayer, 1, -1, 12, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(exitLayer, 1, -1, 91, -1, cc);
            } else {
                int cc = 0;
                // The pause root's first slot is a type 5 leaf with action 2 rather than a
                // submenu, followed by options, help and exit.
                rootLayer.setTitleIndex(57);
                if (!rootLayer.setItem(null, 5, 2, 58, -1, cc)) return false;
                cc = cc + 1;
                rootLayer.setItem(optionsLayer, 1, -1, 10, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(helpLayer, 1, -1, 11, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(exitLayer, 1, -1, 13, -1, cc);
            }

            if (!pauseMenu) {
                int index = 0;
                playLayer.setTitleIndex(8);
                // Same readInt test as the child count above, so with the extra item present the
                // indexes run 0 to 3, and otherwise 0 to 2.
                if (loader.readInt(1) < 5) {
                    playLayer.setItem(null, 5, 31, 14, -1, index);
                    index = index + 1;
                }
                playLayer.setItem(singleGamesLayer, 1, -1, 15, -1, index);
                index = index + 1;
                playLayer.setItem(progressLayer, 1, -1, 16, -1, index);
                index = index + 1;
                playLayer.setItem(highScoresLayer, 1, -1, 18, -1, index);
            }

            if (!pauseMenu) {
                singleGamesLayer.setTitleIndex(15);
                // Items 0 and 1 both open levelLayer and differ only in action (29 and 28) and
                // text.
                singleGamesLayer.setItem(levelLayer, 1, 29, 20, -1, 0);
                singleGamesLayer.setItem(levelLayer, 1, 28, 19, -1, 1);
                // Item 2 is set only when the child count made room for it.
                if (2 < loader.countFull()) {
                    singleGamesLayer.setItem(null, 5, 30, 21, -1, 2);
                }
            }
            if (!pauseMenu) {
                progressLayer.setTitleIndex(16);
                progressLayer.setItem(null, 8, -1, 16, -1, 0);
                highScoresLayer.setTitleIndex(18);
                highScoresLayer.setItem(null, 7, 37, 30, -1, 0);
            }
            if (!pauseMenu) {
                levelLayer.setTitleIndex(16);
                levelLayer.setItem(null, 9, 40, 19, -1, 0);
            }
            // The default action is 42. With mode "Slideshow", a WAP type gives 43 and any other
            // type gives 44; with another mode, WAP gives 41 and any other type keeps 42. A
            // missing setting keeps 42. initSlideshow repeats this logic, and loadSlideImages
            // branches on the same values.
            if (moreGamesLayer != null) {
                int action = 42;
                String modes = loader.getSetting("GMG-Modes", false);
                String type = loader.getSetting("GMG-Type", false);
                if (modes != null && type != null) {
                    if (modes.equals("Slideshow")) {
                        if (type.equals("WAP")) {
                            action = 43;
                        } else {
                            action = 44;
                        }
                    } else {
                        if (type.equals("WAP")) {
                            action = 41;
                        }
                    }
                }
                moreGamesLayer.setTitleIndex(-1);
                moreGamesLayer.setItem(null, 10, action, -1, -1, 0);
            }
            if (optionsLayer != null) {
                optionsLayer.setTitleIndex(10);
                int soundAction = 7;
                // The sound item carries action 6 when sound is on and 7 when it is off, so it
                // reflects the current setting at build time.
                if (loader.isSoundOn()) {
                    soundAction = 6;
                }
                optionsLayer.setItem(null, 3, soundAction, 22, -1, 0);
                if (!pauseMenu) {
                    // The reset submenu is added only outside the pause menu, matching the extra
                    // slot counted for it.
                    optionsLayer.setItem(resetLayer, 1, -1, 27, -1, 1);
                }
            }
            if (!pauseMenu) {
                resetLayer.setTitleIndex(27);
                resetLayer.setItem(null, 5, 25, 50, -1, 0);
            }
            if (!pauseMenu) {
                helpLayer.setTitleIndex(11);
                helpLayer.setItem(helpPage1Layer, 1, -1, 28, -1, 0);
                helpLayer.setItem(helpPage2Layer, 1, -1, 29, -1, 1);
                helpLayer.setItem(helpPage3Layer, 1, -1, 31, -1, 2);
                helpLayer.setItem(helpPage4Layer, 1, -1, 32, -1, 3);

                helpPage1Layer.setTitleIndex(28);
                helpPage1Layer.setItem(null, 4, 3, 51, -1, 0);
                helpPage2Layer.setTitleIndex(29);
                helpPage2Layer.setItem(null, 4, 3, 52, -1, 0);
                helpPage3Layer.setTitleIndex(31);
                helpPage3Layer.setItem(null, 4, 3, 53, -1, 0);
                helpPage4Layer.setTitleIndex(32);
                helpPage4Layer.setItem(null, 4, 3, 54, -1, 0);
            } else {
                helpLayer.setTitleIndex(11);
                helpLayer.setItem(null, 4, 3, 74, -1, 0);
            }
            if (!pauseMenu) {
                aboutLayer.setTitleIndex(12);
                aboutLayer.setItem(null, 4, 4, 12, -1, 0);
            }
            // The exit layer takes the same text index as the root's exit item in each mode: 13
            // for the pause menu, 91 for the main menu.
            if (pauseMenu) {
                exitLayer.setTitleIndex(13);
            } else {
                exitLayer.setTitleIndex(91);
            }
            // Message 89 is used only inside the pause menu when loader.menuMode is 3; every other
            // case shows 49.
            if (loader.menuMode == 3 && pauseMenu) {
                exitLayer.setItem(null, 5, 23, 89, -1, 0);
            } else {
                exitLayer.setItem(null, 5, 23, 49, -1, 0);
            }
            setCurrentLayer(rootLayer);
        } else if (progressOnly && !slideshow && !pauseMenu) {
            // The progress layer has no parent here, so it acts as its own root and becomes
            // current.
            progressLayer = new MenuScreen(null, 1);
            progressLayer.setTitleIndex(16);
            progressLayer.setItem(null, 8, -1, 16, -1, 0);
            setCurrentLayer(progressLayer);
        }
        // The pause menu keeps history null, which turns off all cursor history in dispatchKey and
        // rewindHistory.
        if (!pauseMenu) {
            // A non-pause build allocates a fresh four-slot array, which discards any saved
            // cursors from an earlier build.
            history = new int[4];
            historyCount = 0;
        }
        this.viewX = x;
        this.viewY = y;
        this.viewW = w;
        this.viewH = h;
        inPauseMenu = pauseMenu;
        this.slideshow = slideshow;
        this.progressOnly = progressOnly;
        return true;
    }

    /**
     * Replays menu selections without key input and rebuilds history from scratch. n == 1 selects
     * only the current root item. Any other n also selects a menu item, then moves n - 3 more
     * steps; for example n = 5 gives two extra moves. It then returns 27 whatever the selects
     * returned. Returns -1 if history was never allocated, i.e. in the pause menu.
     */
    public final int rewindHistory(int n) throws Exception {
        int retval = -1;
        // The history is cleared completely before replaying, so no earlier positions remain.
        if (history != null) {
            historyCount = 0;
            for (int j = 0; j < history.length; j++) {
                history[j] = 0;
            }
            // Each cursor is saved before handleSelect, matching the order dispatchKey uses when
            // pushing.
            history[historyCount++] = currentLayer.getCursor();
            retval = currentLayer.handleSelect(inPauseMenu);
            if (n != 1) {
                // Moves once only when the play layer has its extra first item, the same readInt
                // test used in buildLayers.
                if (loader.readInt(1) < 5) {
                    currentLayer.navigate(true);
                }
                history[historyCount++] = currentLayer.getCursor();
                retval = currentLayer.handleSelect(inPauseMenu);
                // The loop runs n - 3 times, so n = 2 or 3 adds no moves and n = 6 adds three.
                for (int i = 0; i < n - 3; i++) {
                    currentLayer.navigate(true);
                }
                retval = 27;
            }
        }
        return retval;
    }

    /**
     * Makes a one-item more-games layer the only layer and the current one, used when buildLayers was told
     * slideshow and built nothing.
     */
    public final void initSlideshow(int x, int y, int w, int h) throws Exception {
        // Replaces any existing more-games layer; this layer has no parent and one slot.
        moreGamesLayer = new MenuScreen(null, 1);
        if (moreGamesLayer != null) {
            // Same GMG-Modes/GMG-Type choice as in buildLayers, giving 41 to 44.
            int action = 42;
            String modes = loader.getSetting("GMG-Modes", false);
            String type = loader.getSetting("GMG-Type", false);
            if (modes != null && type != null) {
                if (modes.equals("Slideshow")) {
                    if (type.equals("WAP")) {
                        action = 43;
                    } else {
                        action = 44;
                    }
                } else {
                    if (type.equals("WAP")) {
                        action = 41;
                    }
                }
            }
            moreGamesLayer.setTitleIndex(-1);
            moreGamesLayer.setItem(null, 10, action, -1, -1, 0);
            setCurrentLayer(moreGamesLayer);
            // Sets slideshow so reloadTutorialSprites will act; inPauseMenu and history are left
            // untouched.
            slideshow = true;
            viewX = x;
            viewY = y;
            viewW = w;
            viewH = h;
        }
    }

    // Returns the pending key (268435455 means none); one-shot keys are cleared after reading
    private int takePendingKey() {
        int key = 268435455;
        if (this.pendingKey != 268435455) {
            key = this.pendingKey;
            // The twelve listed codes (select, back and the direction keys) are one-shot and
            // cleared after this read. Any other code stays pending and is returned again on the
            // next call.
            if (this.pendingKey == GameCanvas.keyCodes[12] || this.pendingKey == GameCanvas.keyCodes[13] || this.pendingKey == GameCanvas.keyCodes[18] || this.pendingKey == GameCanvas.keyCodes[5] || this.pendingKey == GameCanvas.keyCodes[14] || this.pendingKey == GameCanvas.keyCodes[15] || this.pendingKey == GameCanvas.keyCodes[2] || this.pendingKey == GameCanvas.keyCodes[8] || this.pendingKey == GameCanvas.keyCodes[16] || this.pendingKey == GameCanvas.keyCodes[17] || this.pendingKey == GameCanvas.keyCodes[4] || this.pendingKey == GameCanvas.keyCodes[6]) {
                this.pendingKey = 268435455;
            }
        }
        // A pending release wins over the key read above: both fields are cleared, so key picks up
        // 268435455 and the call returns no key, while the repeat timer is reset.
        if (pendingRelease != 268435455) {
            lastRepeatTime = 0L;
            pendingKey = 268435455;
            pendingRelease = 268435455;
            key = pendingKey;
        }
        return key;
    }

    private int dispatchKey() throws Exception {
        int action = -1;
        int key = takePendingKey();
        // While the overlay holds slideshow action 43 or 44, direction keys are swallowed
        // (takePendingKey has already cleared them) so they cannot move the cursor.
        if ((getCurrentLayer().getCurrentAction() == 44 || getCurrentLayer().getCurrentAction() == 43) && (key == GameCanvas.keyCodes[14] || key == GameCanvas.keyCodes[2] || key == GameCanvas.keyCodes[15] || key == GameCanvas.keyCodes[8])) {
            return -1;
        }
        // When there is no key, the method returns -1 with no effect.
        if (key != 268435455) {
            if (key == GameCanvas.keyCodes[14] || key == GameCanvas.keyCodes[2]) {
                // Rate limit: with lastRepeatTime = 900, a press at 1000 fails 1000 > 1150 and is
                // ignored; a press at 1200 moves the cursor and stamps 1200. Codes 14 and 2 call
                // navigateBack(true), codes 15 and 8 call navigate(true), and codes 16/4 and 17/6
                // call the same methods with false.
                if (System.currentTimeMillis() > lastRepeatTime + 250L) {
                    getCurrentLayer().navigateBack(true);
                    lastRepeatTime = System.currentTimeMillis();
                }
            } else if (key == GameCanvas.keyCodes[15] || key == GameCanvas.keyCodes[8]) {
                if (System.currentTimeMillis() > lastRepeatTime + 250L) {
                    getCurrentLayer().navigate(true);
                    lastRepeatTime = System.currentTimeMillis();
                }
            } else if (key == GameCanvas.keyCodes[16] || key == GameCanvas.keyCodes[4]) {
                if (System.currentTimeMillis() > lastRepeatTime + 250L) {
                    getCurrentLayer().navigateBack(false);
                    lastRepeatTime = System.currentTimeMillis();
                }
            } else if (key == GameCanvas.keyCodes[17] || key == GameCanvas.keyCodes[6]) {
                if (System.currentTimeMillis() > lastRepeatTime + 250L) {
                    getCurrentLayer().navigate(false);
                    lastRepeatTime = System.currentTimeMillis();
                }
            }
            // Select keys are codes 12, 18 and 5. They are tested after the direction branch, so
            // they never share a call with a move.
            if (key == GameCanvas.keyCodes[12] || key == GameCanvas.keyCodes[18] || key == GameCanvas.keyCodes[5]) {
                // No push happens when history is null, when the selected item has type 3, 4, 5,
                // 7, 8 or -1, on the more-games layer, or for action 35. Action 35 instead pops
                // one entry.
                if (history == null || currentLayer.getCurrentType() == 3 || currentLayer.getCurrentType() == 4 || currentLayer.getCurrentType() == 7 || currentLayer.getCurrentType() == 5 || currentLayer.getCurrentType() == 8 || currentLayer.getCurrentType() == -1 || currentLayer.equals(moreGamesLayer) || currentLayer.getCurrentAction() == 35) {
                    if (currentLayer.getCurrentAction() == 35) {
                        historyCount--;
                    }
                } else {
                    // The cursor is pushed before handleSelect, so back can restore it after the
                    // select has run.
                    history[historyCount++] = currentLayer.getCursor();
                }
                action = getCurrentLayer().handleSelect(inPauseMenu);
                // 26 is the action given to the root's play item; when loader.isSaveValid()
                // returns true, it is reported as 36 so the caller can tell the two cases apart.
                if (action == 26 && loader.isSaveValid()) {
                    action = 36;
                }
            } else if (key == GameCanvas.keyCodes[13]) {
                action = getCurrentLayer().handleBack(inPauseMenu);
                // The saved cursor is restored only if the item it points to is not of type 3, 4
                // or 7, the leaf types that never pushed. In the pause menu history is null, so
                // back never restores a cursor.
                if (history != null && historyCount > 0 && currentLayer.getTypeAt(history[historyCount - 1]) != 3 && currentLayer.getTypeAt(history[historyCount - 1]) != 4 && currentLayer.getTypeAt(history[historyCount - 1]) != 7) {
                    getCurrentLayer().setCursor(history[--historyCount]);
                }
            }
        }
        return action;
    }

    /**
     * Returns the action code from the select or back handler, or -1 when the key only moved the
     * cursor or there was no key.
     */
    public final int processKey() throws Exception {
        int retval = dispatchKey();
        return retval;
    }

    /**
     * Draws nothing until a build or initSlideshow has set a current layer; the viewport and pause
     * flag come from that call.
     */
    public final void paint(Graphics g, int width, int height) throws Exception {
        if (getCurrentLayer() != null) {
            getCurrentLayer().paint(g, width, height, viewX, viewY, viewW, viewH, inPauseMenu);
        }
    }

    /**
     * Clears the static loader first, disposes each layer that exists, then releases images and
     * sprites; init and a build must run again before further use. currentLayer is only dropped,
     * not disposed.
     */
    public final void destroy() {
        loader = null;
        if (rootLayer != null) {
            rootLayer.dispose();
            rootLayer = null;
        }
        if (playLayer != null) {
            playLayer.dispose();
            playLayer = null;
        }
        if (moreGamesLayer != null) {
            moreGamesLayer.dispose();
            moreGamesLayer = null;
        }
        if (singleGamesLayer != null) {
            singleGamesLayer.dispose();
            singleGamesLayer = null;
        }
        if (progressLayer != null) {
            progressLayer.dispose();
            progressLayer = null;
        }
        if (highScoresLayer != null) {
            highScoresLayer.dispose();
            highScoresLayer = null;
        }
        if (levelLayer != null) {
            levelLayer.dispose();
            levelLayer = null;
        }
        if (extraLayer != null) {
            extraLayer.dispose();
            extraLayer = null;
        }
        if (spareLayer != null) {
            spareLayer.dispose();
            spareLayer = null;
        }
        if (optionsLayer != null) {
            optionsLayer.dispose();
            optionsLayer = null;
        }
        if (resetLayer != null) {
            resetLayer.dispose();
            resetLayer = null;
        }
        if (helpLayer != null) {
            helpLayer.dispose();
            helpLayer = null;
        }
        if (helpPage1Layer != null) {
            helpPage1Layer.dispose();
            helpPage1Layer = null;
        }
        if (helpPage2Layer != null) {
            helpPage2Layer.dispose();
            helpPage2Layer = null;
        }
        if (helpPage3Layer != null) {
            helpPage3Layer.dispose();
            helpPage3Layer = null;
        }
        if (helpPage4Layer != null) {
            helpPage4Layer.dispose();
            helpPage4Layer = null;
        }
        if (aboutLayer != null) {
            aboutLayer.dispose();
            aboutLayer = null;
        }
        if (exitLayer != null) {
            exitLayer.dispose();
            exitLayer = null;
        }
        if (currentLayer != null) {
            currentLayer = null;
        }
        if (history != null) {
            history = null;
        }
        releaseResources();
    }
}
