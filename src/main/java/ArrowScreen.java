import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// ArrowScreen.java - Main menu/navigation manager
// ============================================================

public final class ArrowScreen {

    // --- Static state ---
    public static boolean ready = false;
    private static GameCanvas loader = null;

    // --- Menu layers (internal tree) ---
    protected MenuScreen rootLayer = null;
    public MenuScreen overlayLayer = null;
    protected MenuScreen menuLayer = null;
    protected MenuScreen arrowLayer = null;
    protected MenuScreen leftLayer = null;
    protected MenuScreen rightLayer = null;
    private MenuScreen extraLayer = null;
    private MenuScreen arrowHeadLayer = null;
    private MenuScreen spareLayer = null;
    protected MenuScreen barLayer = null;
    private MenuScreen barFillLayer = null;
    protected MenuScreen buttonsLayer = null;
    protected MenuScreen upLayer = null;
    protected MenuScreen downLayer = null;
    protected MenuScreen okLayer = null;
    protected MenuScreen cancelLayer = null;
    protected MenuScreen backLayer = null;
    private MenuScreen textLayer = null;
    private MenuScreen currentLayer = null;

    // --- State flags ---
    private boolean useTutorial = false;
    private boolean slideshow = false;
    private boolean singleFrame = false;

    // --- Navigation history stack ---
    private int[] history = null;
    private int historyCount = 0;
    private long lastRepeatTime = 0L;

    // --- Input state ---
    private int pendingKey = 0;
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
    protected Image[] slideImages = null;
    protected Image tutorialImage = null;
    protected int slideIndex;
    protected boolean loaded;

    /**
     * loader is static, so creating another instance clears the loader shared by all instances;
     * init must be called again before loading or building.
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
        overlayLayer = null;
        menuLayer = null;
        arrowLayer = null;
        leftLayer = null;
        rightLayer = null;
        extraLayer = null;
        arrowHeadLayer = null;
        spareLayer = null;
        barLayer = null;
        barFillLayer = null;
        buttonsLayer = null;
        upLayer = null;
        downLayer = null;
        okLayer = null;
        cancelLayer = null;
        backLayer = null;
        textLayer = null;
        currentLayer = null;
        useTutorial = false;
        slideshow = false;
        singleFrame = false;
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

    public final boolean isSingleFrame() {
        return singleFrame;
    }

    public final void setPendingKey(int key) {
        pendingKey = key;
    }

    /**
     * Stores the shared loader, then sets up MenuScreen's statics with this instance, then loads
     * the icon.
     */
    public final void init(MIDletBase host, GameCanvas loader, String[] data, AppConfig c1, AppConfig c2) {
        this.loader = loader;
        MenuScreen.init(host, loader, this, data, c1, c2);
        MenuScreen.loadIcon();
    }

    /**
     * Sprite sets are released explicitly; the plain images are only dereferenced. Safe to call
     * repeatedly. Also clears loaded.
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
     * Image set depends on the overlay's action, so this must run after buildLayers or
     * initSlideshow has filled the overlay. 42 loads only imgt. 43 loads img1..img3. 44 loads
     * img1..img3 plus imgt, giving an array of 4 with imgt at index 3. 41 loads no slides.
     */
    public final void loadSlideImages() throws Exception {
        if (overlayLayer != null) {
            int h = overlayLayer.getActionAt(0);
            if (h == 42) {
                tutorialImage = Image.createImage("/GMG/imgt.png");
            } else if (h == 44 || h == 43) {
                int total = 3;
                if (h == 44) total = 4;
                slideImages = new Image[total];
                for (int i = 1; i < 4; i++) {
                    slideImages[i - 1] = Image.createImage(new StringBuffer().append("/GMG/img").append(Integer.toString(i)).append(".png").toString());
                }
                if (h == 44) {
                    slideImages[total - 1] = Image.createImage("/GMG/imgt.png");
                }
                slideIndex = 0;
            }
            if (fearrowsSprites == null) {
                fearrowsSprites = new SpriteSet();
                fearrowsSprites = loader.loadSprites("/fearrows.png", "/fearrows.bin", false);
            }
        }
    }

    /**
     * releaseResources runs first, so every null check below passes and all assets reload fresh.
     * loader.tick() after each asset drives the loading progress.
     */
    public final boolean loadResources() throws Exception {
        releaseResources();
        if (fearrowsSprites == null) fearrowsSprites = new SpriteSet();
        fearrowsSprites = loader.loadSprites("/fearrows.png", "/fearrows.bin", false);
        loader.tick();
        if (tutSprites == null) tutSprites = new SpriteSet();
        tutSprites = loader.loadSprites("/tutarrows.png", "/tutarrows.bin", false);
        loader.tick();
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
     * The mode flags are set at the end of buildLayers or by initSlideshow, so calling this
     * earlier loads nothing.
     */
    public final void reloadTutorialSprites() throws Exception {
        if (useTutorial || slideshow) {
            if (tutSprites == null) tutSprites = new SpriteSet();
            tutSprites = loader.loadSprites("/tutarrows.png", "/tutarrows.bin", false);
        }
    }

    /**
     * Each layer is created with a child count that must equal the number of setItem calls made on
     * it later. The non-tutorial root has menu, bar, buttons, back and text (5), plus the overlay
     * when withOverlay (6). The tutorial root has one leaf, bar, buttons and text (4). The
     * slideshow case builds no layers here; initSlideshow does that. Mode flags and viewport are
     * stored only at the end, so an early false return leaves the previous ones in place.
     */
    public final boolean buildLayers(int x, int y, int w, int h, boolean slideshow, boolean tutorial, boolean spare, boolean withOverlay, boolean singleFrame) throws Exception {
        int d1 = 0;
        int d2 = 0;

        if (!slideshow && !singleFrame) {
            if (!tutorial) {
                int osz = 5;
                if (withOverlay) osz = 6;
                rootLayer = new MenuScreen(null, osz);
            } else {
                rootLayer = new MenuScreen(null, 4);
            }
            if (!tutorial) {
                // Keep this threshold the same as the one that adds the extra menu item below and
                // the one in rewindHistory; otherwise the count and the items disagree.
                if (loader.readInt(1) < 5) {
                    menuLayer = new MenuScreen(rootLayer, 4);
                } else {
                    menuLayer = new MenuScreen(rootLayer, 3);
                }
                arrowLayer = new MenuScreen(menuLayer, loader.countFull());
                leftLayer = new MenuScreen(menuLayer, 1);
                rightLayer = new MenuScreen(menuLayer, 1);
                extraLayer = new MenuScreen(menuLayer, 1);
            }
            arrowHeadLayer = new MenuScreen(arrowLayer, 1);
            if (withOverlay && !tutorial) {
                overlayLayer = new MenuScreen(rootLayer, 1);
            }
            // Non-tutorial without spare gives 2, matching the sound item and the bar-fill item
            // filled below.
            int cnt = 0;
            if (!tutorial) cnt = cnt + 1;
            if (spare) cnt = cnt + 1;
            cnt = cnt + 1;
            if (cnt > 0) {
                barLayer = new MenuScreen(rootLayer, cnt);
            }
            if (!tutorial) {
                barFillLayer = new MenuScreen(barLayer, 1);
            }
            if (!tutorial) {
                buttonsLayer = new MenuScreen(rootLayer, 4);
                upLayer = new MenuScreen(buttonsLayer, 1);
                okLayer = new MenuScreen(buttonsLayer, 1);
                downLayer = new MenuScreen(buttonsLayer, 1);
                cancelLayer = new MenuScreen(buttonsLayer, 1);
                backLayer = new MenuScreen(rootLayer, 1);
            } else {
                buttonsLayer = new MenuScreen(rootLayer, 1);
            }
            textLayer = new MenuScreen(rootLayer, 1);

            if (!tutorial) {
                int m = 0;
                int n = 0;
                int cc = 0;
                rootLayer.setTitleIndex(-1);
                cc = m;
                // Only the first item's result is checked; if it fails, nothing else is built and
                // currentLayer is not set.
                if (!rootLayer.setItem(menuLayer, 1, 26, 8, -1, m)) return false;
                cc = cc + 1;
                if (withOverlay) {
                    rootLayer.setItem(overlayLayer, 1, -1, 9, -1, cc);
                    cc = cc + 1;
                }
                if (barLayer != null) {
                    rootLayer.setItem(barLayer, 1, -1, 10, -1, cc);
                    cc = cc + 1;
                }
                rootLayer.setItem(buttonsLayer, 1, -1, 11, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(backLayer, 1, -1, 12, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(textLayer, 1, -1, 91, -1, cc);
            } else {
                int cc = 0;
                rootLayer.setTitleIndex(57);
                if (!rootLayer.setItem(null, 5, 2, 58, -1, cc)) return false;
                cc = cc + 1;
                rootLayer.setItem(barLayer, 1, -1, 10, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(buttonsLayer, 1, -1, 11, -1, cc);
                cc = cc + 1;
                rootLayer.setItem(textLayer, 1, -1, 13, -1, cc);
            }

            if (!tutorial) {
                int pp = 0;
                menuLayer.setTitleIndex(8);
                if (loader.readInt(1) < 5) {
                    menuLayer.setItem(null, 5, 31, 14, -1, pp);
                    pp = pp + 1;
                }
                menuLayer.setItem(arrowLayer, 1, -1, 15, -1, pp);
                pp = pp + 1;
                menuLayer.setItem(leftLayer, 1, -1, 16, -1, pp);
                pp = pp + 1;
                menuLayer.setItem(rightLayer, 1, -1, 18, -1, pp);
            }

            if (!tutorial) {
                arrowLayer.setTitleIndex(15);
                arrowLayer.setItem(arrowHeadLayer, 1, 29, 20, -1, 0);
                arrowLayer.setItem(arrowHeadLayer, 1, 28, 19, -1, 1);
                if (2 < loader.countFull()) {
                    arrowLayer.setItem(null, 5, 30, 21, -1, 2);
                }
            }
            if (!tutorial) {
                leftLayer.setTitleIndex(16);
                leftLayer.setItem(null, 8, -1, 16, -1, 0);
                rightLayer.setTitleIndex(18);
                rightLayer.setItem(null, 7, 37, 30, -1, 0);
            }
            if (!tutorial) {
                arrowHeadLayer.setTitleIndex(16);
                arrowHeadLayer.setItem(null, 9, 40, 19, -1, 0);
            }
            // Overlay action from the two settings: Slideshow with WAP gives 43, Slideshow with
            // any other type gives 44, any other mode with WAP gives 41. If either setting is
            // missing the action stays 42. The same choice is made in initSlideshow; keep the two
            // in step.
            if (overlayLayer != null) {
                int action = 42;
                String t1 = loader.getSetting("GMG-Modes", false);
                String t2 = loader.getSetting("GMG-Type", false);
                if (t1 != null && t2 != null) {
                    if (t1.equals("Slideshow")) {
                        if (t2.equals("WAP")) {
                            action = 43;
                        } else {
                            action = 44;
                        }
                    } else {
                        if (t2.equals("WAP")) {
                            action = 41;
                        }
                    }
                }
                overlayLayer.setTitleIndex(-1);
                overlayLayer.setItem(null, 10, action, -1, -1, 0);
            }
            if (barLayer != null) {
                barLayer.setTitleIndex(10);
                int act = 7;
                // Sound item action: 6 when sound is on, 7 when off.
                if (loader.isSoundOn()) {
                    act = 6;
                }
                barLayer.setItem(null, 3, act, 22, -1, 0);
                if (!tutorial) {
                    barLayer.setItem(barFillLayer, 1, -1, 27, -1, 1);
                }
            }
            if (!tutorial) {
                barFillLayer.setTitleIndex(27);
                barFillLayer.setItem(null, 5, 25, 50, -1, 0);
            }
            if (!tutorial) {
                buttonsLayer.setTitleIndex(11);
                buttonsLayer.setItem(upLayer, 1, -1, 28, -1, 0);
                buttonsLayer.setItem(downLayer, 1, -1, 29, -1, 1);
                buttonsLayer.setItem(okLayer, 1, -1, 31, -1, 2);
                buttonsLayer.setItem(cancelLayer, 1, -1, 32, -1, 3);

                upLayer.setTitleIndex(28);
                upLayer.setItem(null, 4, 3, 51, -1, 0);
                downLayer.setTitleIndex(29);
                downLayer.setItem(null, 4, 3, 52, -1, 0);
                okLayer.setTitleIndex(31);
                okLayer.setItem(null, 4, 3, 53, -1, 0);
                cancelLayer.setTitleIndex(32);
                cancelLayer.setItem(null, 4, 3, 54, -1, 0);
            } else {
                buttonsLayer.setTitleIndex(11);
                buttonsLayer.setItem(null, 4, 3, 74, -1, 0);
            }
            if (!tutorial) {
                backLayer.setTitleIndex(12);
                backLayer.setItem(null, 4, 4, 12, -1, 0);
            }
            if (tutorial) {
                textLayer.setTitleIndex(13);
            } else {
                textLayer.setTitleIndex(91);
            }
            if (loader.menuMode == 3 && tutorial) {
                textLayer.setItem(null, 5, 23, 89, -1, 0);
            } else {
                textLayer.setItem(null, 5, 23, 49, -1, 0);
            }
            setCurrentLayer(rootLayer);
        } else if (singleFrame && !slideshow && !tutorial) {
            leftLayer = new MenuScreen(null, 1);
            leftLayer.setTitleIndex(16);
            leftLayer.setItem(null, 8, -1, 16, -1, 0);
            setCurrentLayer(leftLayer);
        }
        // Tutorial mode keeps history null, which turns off all cursor history in dispatchKey and
        // rewindHistory.
        if (!tutorial) {
            history = new int[4];
            historyCount = 0;
        }
        this.viewX = x;
        this.viewY = y;
        this.viewW = w;
        this.viewH = h;
        useTutorial = tutorial;
        this.slideshow = slideshow;
        this.singleFrame = singleFrame;
        return true;
    }

    /**
     * Replays menu selections without key input and rebuilds history from scratch. n == 1 selects
     * only the current root item. Any other n also selects a menu item, then moves n - 3 more
     * steps; for example n = 5 gives two extra moves. It then returns 27 whatever the selects
     * returned. Returns -1 if history was never allocated, i.e. in tutorial mode.
     */
    public final int rewindHistory(int n) throws Exception {
        int retval = -1;
        if (history != null) {
            historyCount = 0;
            for (int j = 0; j < history.length; j++) {
                history[j] = 0;
            }
            history[historyCount++] = currentLayer.getCursor();
            retval = currentLayer.handleSelect(useTutorial);
            if (n != 1) {
                // Same condition that adds the extra first menu item in buildLayers; stepping over
                // it keeps the replayed cursor in line with that layout.
                if (loader.readInt(1) < 5) {
                    currentLayer.navigate(true);
                }
                history[historyCount++] = currentLayer.getCursor();
                retval = currentLayer.handleSelect(useTutorial);
                for (int i = 0; i < n - 3; i++) {
                    currentLayer.navigate(true);
                }
                retval = 27;
            }
        }
        return retval;
    }

    /**
     * Makes a one-item overlay the only layer and the current one, used when buildLayers was told
     * slideshow and built nothing.
     */
    public final void initSlideshow(int x, int y, int w, int h) throws Exception {
        overlayLayer = new MenuScreen(null, 1);
        if (overlayLayer != null) {
            int a = 42;
            String t1 = loader.getSetting("GMG-Modes", false);
            String t2 = loader.getSetting("GMG-Type", false);
            if (t1 != null && t2 != null) {
                if (t1.equals("Slideshow")) {
                    if (t2.equals("WAP")) {
                        a = 43;
                    } else {
                        a = 44;
                    }
                } else {
                    if (t2.equals("WAP")) {
                        a = 41;
                    }
                }
            }
            overlayLayer.setTitleIndex(-1);
            overlayLayer.setItem(null, 10, a, -1, -1, 0);
            setCurrentLayer(overlayLayer);
            slideshow = true;
            viewX = x;
            viewY = y;
            viewW = w;
            viewH = h;
        }
    }

    // Returns the pending key (268435455 means none); one-shot keys are cleared after reading
    private int normalizeKey() {
        int k = 268435455;
        if (this.pendingKey != 268435455) {
            k = this.pendingKey;
            if (this.pendingKey == GameCanvas.keyCodes[12] || this.pendingKey == GameCanvas.keyCodes[13] || this.pendingKey == GameCanvas.keyCodes[18] || this.pendingKey == GameCanvas.keyCodes[5] || this.pendingKey == GameCanvas.keyCodes[14] || this.pendingKey == GameCanvas.keyCodes[15] || this.pendingKey == GameCanvas.keyCodes[2] || this.pendingKey == GameCanvas.keyCodes[8] || this.pendingKey == GameCanvas.keyCodes[16] || this.pendingKey == GameCanvas.keyCodes[17] || this.pendingKey == GameCanvas.keyCodes[4] || this.pendingKey == GameCanvas.keyCodes[6]) {
                this.pendingKey = 268435455;
            }
        }
        if (pendingRelease != 268435455) {
            // Zeroing lastRepeatTime lets the next direction press act at once instead of waiting
            // out the 250 ms repeat gap.
            lastRepeatTime = 0L;
            pendingKey = 268435455;
            pendingRelease = 268435455;
            k = pendingKey;
        }
        return k;
    }

    private int dispatchKey() throws Exception {
        int action = -1;
        int key = normalizeKey();
        // While the overlay holds slideshow action 43 or 44, direction keys are swallowed
        // (normalizeKey has already cleared them) so they cannot move the cursor.
        if ((getCurrentLayer().getCurrentAction() == 44 || getCurrentLayer().getCurrentAction() == 43) && (key == GameCanvas.keyCodes[14] || key == GameCanvas.keyCodes[2] || key == GameCanvas.keyCodes[15] || key == GameCanvas.keyCodes[8])) {
            return -1;
        }
        if (key != 268435455) {
            if (key == GameCanvas.keyCodes[14] || key == GameCanvas.keyCodes[2]) {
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
            if (key == GameCanvas.keyCodes[12] || key == GameCanvas.keyCodes[18] || key == GameCanvas.keyCodes[5]) {
                // Only items that open a child layer push the cursor. Leaf types, the overlay and
                // action 35 push nothing. Action 35 instead drops the last entry, so its select
                // undoes a level of history.
                if (history == null || currentLayer.getCurrentType() == 3 || currentLayer.getCurrentType() == 4 || currentLayer.getCurrentType() == 7 || currentLayer.getCurrentType() == 5 || currentLayer.getCurrentType() == 8 || currentLayer.getCurrentType() == -1 || currentLayer.equals(overlayLayer) || currentLayer.getCurrentAction() == 35) {
                    if (currentLayer.getCurrentAction() == 35) {
                        historyCount--;
                    }
                } else {
                    // history holds four entries; a fifth push with no back in between throws
                    // ArrayIndexOutOfBoundsException.
                    history[historyCount++] = currentLayer.getCursor();
                }
                action = getCurrentLayer().handleSelect(useTutorial);
                // Action 26 comes from the first root item. It is turned into 36 when the loader
                // reports a valid save, so the caller can branch on the save.
                if (action == 26 && loader.isSaveValid()) {
                    action = 36;
                }
            } else if (key == GameCanvas.keyCodes[13]) {
                action = getCurrentLayer().handleBack(useTutorial);
                // The saved cursor is restored only if the item it points to is not of type 3, 4
                // or 7, the leaf types that never pushed. In tutorial mode history is null, so
                // back never restores a cursor.
                if (history != null && historyCount > 0 && currentLayer.getTypeAt(history[historyCount - 1]) != 3 && currentLayer.getTypeAt(history[historyCount - 1]) != 4 && currentLayer.getTypeAt(history[historyCount - 1]) != 7) {
                    getCurrentLayer().setCursor(history[--historyCount]);
                }
            }
        }
        return action;
    }

    public final int processKey() throws Exception {
        int retval = 0;
        retval = dispatchKey();
        return retval;
    }

    /**
     * Does nothing until a current layer has been set; draws with the viewport stored by
     * buildLayers or initSlideshow.
     */
    public final void paint(Graphics g, int x, int y) throws Exception {
        if (getCurrentLayer() != null) {
            getCurrentLayer().paint(g, x, y, viewX, viewY, viewW, viewH, useTutorial);
        }
    }

    /**
     * Every layer is disposed once through its own field. currentLayer always points at one of
     * them, so it is only dropped, not disposed a second time.
     */
    public final void destroy() {
        loader = null;
        if (rootLayer != null) {
            rootLayer.dispose();
            rootLayer = null;
        }
        if (menuLayer != null) {
            menuLayer.dispose();
            menuLayer = null;
        }
        if (overlayLayer != null) {
            overlayLayer.dispose();
            overlayLayer = null;
        }
        if (arrowLayer != null) {
            arrowLayer.dispose();
            arrowLayer = null;
        }
        if (leftLayer != null) {
            leftLayer.dispose();
            leftLayer = null;
        }
        if (rightLayer != null) {
            rightLayer.dispose();
            rightLayer = null;
        }
        if (arrowHeadLayer != null) {
            arrowHeadLayer.dispose();
            arrowHeadLayer = null;
        }
        if (extraLayer != null) {
            extraLayer.dispose();
            extraLayer = null;
        }
        if (spareLayer != null) {
            spareLayer.dispose();
            spareLayer = null;
        }
        if (barLayer != null) {
            barLayer.dispose();
            barLayer = null;
        }
        if (barFillLayer != null) {
            barFillLayer.dispose();
            barFillLayer = null;
        }
        if (buttonsLayer != null) {
            buttonsLayer.dispose();
            buttonsLayer = null;
        }
        if (upLayer != null) {
            upLayer.dispose();
            upLayer = null;
        }
        if (downLayer != null) {
            downLayer.dispose();
            downLayer = null;
        }
        if (okLayer != null) {
            okLayer.dispose();
            okLayer = null;
        }
        if (cancelLayer != null) {
            cancelLayer.dispose();
            cancelLayer = null;
        }
        if (backLayer != null) {
            backLayer.dispose();
            backLayer = null;
        }
        if (textLayer != null) {
            textLayer.dispose();
            textLayer = null;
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
