import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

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

    protected Image[] slideImages = null;
    protected Image thumbImage = null;

    protected int slideIndex;
    protected boolean ready;

    private static ResourceLoader loader = null;

    protected MenuScreen rootPane = null;
    private MenuScreen modePane = null;
    protected MenuScreen topPane = null;
    protected MenuScreen actionPane = null;
    protected MenuScreen fireBox = null;
    protected MenuScreen groundPane = null;
    private MenuScreen auxPane = null;
    private MenuScreen infoPane = null;
    private MenuScreen spareBox = null;
    protected MenuScreen headerBar = null;
    protected MenuScreen scrollBar = null;
    private MenuScreen hintBar = null;
    protected MenuScreen bottomPane = null;
    protected MenuScreen bottomLeftPane = null;
    protected MenuScreen bottomCenterPane = null;
    protected MenuScreen bottomRightPane = null;
    protected MenuScreen bottomEndPane = null;
    protected MenuScreen footerPane = null;
    private MenuScreen statusBar = null;
    private MenuScreen currentPane;

    public static String[] primaryLabels = null;
    public static String[] secondaryLabels = null;

    private boolean overlayFlag = false;
    private boolean modalFlag = false;
    private boolean compactMode = false;
    private int[] history = null;
    private int historyCount;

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
        modePane = null;
        topPane = null;
        actionPane = null;
        fireBox = null;
        groundPane = null;
        auxPane = null;
        infoPane = null;
        spareBox = null;
        headerBar = null;
        scrollBar = null;
        hintBar = null;
        bottomPane = null;
        bottomLeftPane = null;
        bottomRightPane = null;
        bottomCenterPane = null;
        bottomEndPane = null;
        footerPane = null;
        statusBar = null;
        currentPane = null;
        overlayFlag = false;
        modalFlag = false;
        compactMode = false;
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

    protected final void attachPane(MenuScreen mp) {
        currentPane = mp;
        currentPane.computeWobble();
        currentPane.computeAngles();
    }

    protected final MenuScreen getCurrentPane() {
        return currentPane;
    }

    public final boolean isModal() {
        return modalFlag;
    }

    public final boolean isOverlay() {
        return overlayFlag;
    }

    public final void setPendingKey(int k) {
        pendingKey = k;
    }

    public final void setReleasedKey(int k) {
        releasedKey = k;
    }

    public final void init(MIDletBase mainapp, ResourceLoader loaded, String[] menu, Listener game, Listener gameactions) {
        loader = loaded;
        MenuScreen.init(mainapp, loaded, this, menu, game, gameactions);
    }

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
        ready = false;
    }

    public final void loadSlideshow() throws Exception {
        if (modePane != null) {
            int mode = 0;

            mode = modePane.getActionCodeAt(0);

            if (mode == 42) {
                thumbImage = Image.createImage("/GMG/imgt.png");
            } else if ((mode == 44) || (mode == 43)) {
                int max = 3;
                if (mode == 44) {
                    max++;
                }

                slideImages = new Image[max];

                for (int a = 1; a < 4; a++) {
                    slideImages[(a - 1)] = Image.createImage(new StringBuffer().append("/GMG/img").append(Integer.toString(a)).append(".png").toString());
                }

                if (mode == 44) {
                    slideImages[(max - 1)] = Image.createImage("/GMG/imgt.png");
                }

                slideIndex = 0;
            }
            if (fearrowSheet == null) {
                fearrowSheet = new Animation();
                fearrowSheet = loader.loadAnimation("/fearrows.png", "/fearrows.bin", false);
            }
        }
    }

    public final boolean loadAllResources() throws Exception {
        releaseResources();

        if (fearrowSheet == null) {
            fearrowSheet = new Animation();
        }
        fearrowSheet = loader.loadAnimation("/fearrows.png", "/fearrows.bin", false);

        loader.pump();

        if (tutArrowSheet == null) {
            tutArrowSheet = new Animation();
        }
        tutArrowSheet = loader.loadAnimation("/tutarrows.png", "/tutarrows.bin", false);

        loader.pump();

        if (dramaSheet == null) {
            dramaSheet = new Animation();
        }
        dramaSheet = loader.loadAnimation("/fedrama.png", "/fedrama.bin", false);

        loader.pump();

        if (guruHighSheet == null) {
            guruHighSheet = new Animation();
        }
        guruHighSheet = loader.loadAnimation("/feguruh.png", "/feguruh.bin", false);

        loader.pump();

        if (guruBlueSheet == null) {
            guruBlueSheet = new Animation();
        }
        guruBlueSheet = loader.loadAnimation("/fegurub.png", "/fegurub.bin", false);

        loader.pump();

        if (guruFcSheet == null) {
            guruFcSheet = new Animation();
        }
        guruFcSheet = loader.loadAnimation("/fegurufc.png", "fegurufc.bin", false);

        loader.pump();

        if (orbSheet == null) {
            orbSheet = new Animation();
        }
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

        loadSlideshow();
        guruHighSheet.setFrame(0);
        return true;
    }

    public final void reloadTutorialArrows() throws Exception {
        if ((compactMode) || (isModal())) {
            if (tutArrowSheet == null) {
                tutArrowSheet = new Animation();
            }
            tutArrowSheet = loader.loadAnimation("/tutarrows.png", "/tutarrows.bin", false);
        }
    }

    public static void initLabels(String[] menu) {
        MenuScreen.setLabels(menu);
    }

    public final boolean build(int ox, int oy, int width, int height, boolean modal, boolean isGame, boolean input, boolean cursor, boolean overlay) throws Exception {
        int id = 0;
        int jh = 0;

        if ((!modal) && (!overlay)) {
            if (!isGame) {
                int mod = 5;
                if (cursor) {
                    mod++;
                }
                rootPane = new MenuScreen(null, mod);
            } else {
                rootPane = new MenuScreen(null, 4);
            }

            if (!isGame) {
                if (loader.remapIndex(3) < 5) {
                    topPane = new MenuScreen(rootPane, 4);
                } else {
                    topPane = new MenuScreen(rootPane, 3);
                }
                actionPane = new MenuScreen(topPane, loader.countFull());
                fireBox = new MenuScreen(topPane, 1);
                groundPane = new MenuScreen(topPane, 1);
                auxPane = new MenuScreen(topPane, 1);
            }

            infoPane = new MenuScreen(actionPane, 1);

            if ((cursor) && (!isGame)) {
                modePane = new MenuScreen(rootPane, 1);
            }

            if (!isGame) {
                jh = 1;
            } else {
                jh = 0;
            }

            if (input) {
                jh++;
            }

            jh++;
            if (++jh > 0) {
                headerBar = new MenuScreen(rootPane, jh);
            }

            if (input) {
                scrollBar = new MenuScreen(headerBar, 6);

                primaryLabels = new String[6];
                secondaryLabels = new String[6];
            }

            if (!isGame) {
                hintBar = new MenuScreen(headerBar, 1);
            }

            if (!isGame) {
                bottomPane = new MenuScreen(rootPane, 4);
                bottomLeftPane = new MenuScreen(bottomPane, 1);
                bottomRightPane = new MenuScreen(bottomPane, 1);
                bottomCenterPane = new MenuScreen(bottomPane, 1);
                bottomEndPane = new MenuScreen(bottomPane, 1);
                footerPane = new MenuScreen(rootPane, 1);
            } else {
                bottomPane = new MenuScreen(rootPane, 1);
            }
            statusBar = new MenuScreen(rootPane, 1);

            if (!isGame) {
                int k = 0;
                rootPane.setScroll(-1);
                if (!rootPane.setItem(topPane, 2, 26, 8, -1, k++)) {
                    return false;
                }

                if (cursor) {
                    rootPane.setItem(modePane, 2, -1, 9, -1, k++);
                }

                if (headerBar != null) {
                    rootPane.setItem(headerBar, 2, -1, 10, -1, k++);
                }

                rootPane.setItem(bottomPane, 2, -1, 11, -1, k++);
                rootPane.setItem(footerPane, 2, -1, 12, -1, k++);
                rootPane.setItem(statusBar, 2, -1, 13, -1, k);
            } else {
                rootPane.setScroll(60);
                if (!rootPane.setItem(null, 5, 2, 61, -1, 0)) {
                    return false;
                }

                rootPane.setItem(headerBar, 1, -1, 10, -1, 1);
                rootPane.setItem(bottomPane, 1, -1, 11, -1, 2);
                rootPane.setItem(statusBar, 1, -1, 13, -1, 3);
            }

            if (!isGame) {
                int k = 0;
                topPane.setScroll(8);
                if (loader.remapIndex(3) < 5) {
                    topPane.setItem(null, 6, 34, 14, -1, k++);
                }

                topPane.setItem(actionPane, 2, -1, 15, -1, k++);
                topPane.setItem(fireBox, 2, -1, 16, -1, k++);
                topPane.setItem(groundPane, 2, -1, 18, -1, k);
            }

            if (!isGame) {
                actionPane.setScroll(15);

                actionPane.setItem(infoPane, 2, 29, 20, -1, 0);
                actionPane.setItem(infoPane, 2, 32, 23, -1, 1);
                actionPane.setItem(infoPane, 2, 30, 21, -1, 2);
                actionPane.setItem(infoPane, 2, 28, 19, -1, 3);
                actionPane.setItem(infoPane, 2, 31, 22, -1, 4);

                if (5 < loader.countFull()) {
                    actionPane.setItem(null, 6, 33, 24, -1, 5);
                }
            }

            if (!isGame) {
                fireBox.setScroll(16);
                fireBox.setItem(null, 8, -1, 16, -1, 0);

                groundPane.setScroll(18);
                groundPane.setItem(null, 7, 37, 33, -1, 0);
            }

            if (!isGame) {
                infoPane.setScroll(16);
                infoPane.setItem(null, 9, 40, 19, -1, 0);
            }

            if (modePane != null) {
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
                modePane.setScroll(-1);
                modePane.setItem(null, 10, mode, -1, -1, 0);
            }

            if (headerBar != null) {
                headerBar.setScroll(10);

                int k = 0;
                int kv = 7;
                if (loader.isSoundOn()) {
                    kv = 6;
                }
                headerBar.setItem(null, 3, kv, 25, -1, k++);

                int kv2 = 13;
                if (loader.isVibrationOn()) {
                    kv2 = 14;
                }
                headerBar.setItem(null, 3, kv2, 29, -1, k++);

                if (input) {
                    headerBar.setItem(scrollBar, 1, 15, 0, -1, k++);
                }

                if (!isGame) {
                    headerBar.setItem(hintBar, 1, -1, 30, -1, k);
                }

            }

            if (input) {
                scrollBar.setScroll(-1);

                int k = 0;
                int code = 16;
                while (k < scrollBar.getItemCount()) {
                    if (!scrollBar.setItem(null, 5, code + k, 1 + k, -1, k)) {
                        return false;
                    }

                    String key = ResourceLoader.localePath(code + k);
                    primaryLabels[k] = loader.readLine(42, key);
                    secondaryLabels[k] = loader.readLine(43, key);
                    k++;
                }
            }

            if (!isGame) {
                hintBar.setScroll(30);
                hintBar.setItem(null, 5, 25, 53, -1, 0);
            }

            if (!isGame) {
                bottomPane.setScroll(11);

                bottomPane.setItem(bottomLeftPane, 1, -1, 31, -1, 0);
                bottomPane.setItem(bottomCenterPane, 1, -1, 32, -1, 1);
                bottomPane.setItem(bottomRightPane, 1, -1, 34, -1, 2);
                bottomPane.setItem(bottomEndPane, 1, -1, 35, -1, 3);

                bottomLeftPane.setScroll(31);
                bottomLeftPane.setItem(null, 4, 3, 54, -1, 0);

                bottomCenterPane.setScroll(16);
                bottomCenterPane.setItem(null, 4, 3, 55, -1, 0);

                bottomRightPane.setScroll(34);
                bottomRightPane.setItem(null, 4, 3, 56, -1, 0);

                bottomEndPane.setScroll(35);
                bottomEndPane.setItem(null, 4, 3, 57, -1, 0);
            } else {
                bottomPane.setScroll(11);
                bottomPane.setItem(null, 4, 3, 89, -1, 0);
            }

            if (!isGame) {
                footerPane.setScroll(12);
                footerPane.setItem(null, 4, 4, 12, -1, 0);
            }

            statusBar.setScroll(13);
            if ((loader.gameMode == 6) && (isGame)) {
                statusBar.setItem(null, 5, 23, 113, -1, 0);
            } else {
                statusBar.setItem(null, 5, 23, 52, -1, 0);
            }

            attachPane(rootPane);
        } else if ((modal) && (!isGame) && (!overlay)) {
            scrollBar = new MenuScreen(null, 6);

            primaryLabels = new String[6];
            secondaryLabels = new String[6];

            scrollBar.setScroll(0);

            int k = 0;
            int code = 16;
            while (k < scrollBar.getItemCount()) {
                if (!scrollBar.setItem(null, 5, code + k, 1 + k, -1, k)) {
                    return false;
                }

                String key = ResourceLoader.localePath(code + k);
                primaryLabels[k] = loader.readLine(42, key);
                secondaryLabels[k] = loader.readLine(43, key);
                k++;
            }

            attachPane(scrollBar);
        } else if ((overlay) && (!modal) && (!isGame)) {
            fireBox = new MenuScreen(null, 1);
            fireBox.setScroll(16);
            fireBox.setItem(null, 8, -1, 16, -1, 0);
            attachPane(fireBox);
        }

        if (!isGame) {
            history = new int[4];
            historyCount = 0;
        }

        viewX = ox;
        viewY = oy;
        viewWidth = width;
        viewHeight = height;
        compactMode = isGame;
        modalFlag = modal;
        overlayFlag = overlay;

        return true;
    }

    public final int navigateBack(int level) throws Exception {
        int retVal = -1;
        if (history != null) {
            historyCount = 0;

            for (int b = 0; b < history.length; b++) {
                history[b] = 0;
            }

            history[(historyCount++)] = currentPane.getCursor();
            retVal = currentPane.resolveAction(compactMode);

            if (level != 1) {
                if (loader.remapIndex(3) < 5) {
                    currentPane.navigateForward(false);
                }

                history[(historyCount++)] = currentPane.getCursor();
                currentPane.resolveAction(compactMode);

                for (int b = 0; b < level - 3; b++) {
                    currentPane.navigateForward(false);
                }

                retVal = 26;

                MenuScreen.setOffset(0);
            }
        }

        return retVal;
    }

    public final void showSlideshow(int x, int y, int width, int height) throws Exception {
        modePane = new MenuScreen(null, 1);

        if (modePane != null) {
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
            modePane.setScroll(-1);
            modePane.setItem(null, 10, mode, -1, -1, 0);

            attachPane(modePane);
            modalFlag = true;
            viewX = x;
            viewY = y;
            viewWidth = width;
            viewHeight = height;
        }
    }

    // 268435455 marks "no key"
    private int resolveKey() {
        int key = 268435455;

        if (pendingKey != 268435455) {
            key = pendingKey;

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

        if (releasedKey != 268435455) {
            lastActionTime = 0;

            pendingKey = 268435455;
            releasedKey = key = 268435455;

        }

        return key;
    }

    private int handleKey() throws Exception {
        int retVal = -1;
        int key = resolveKey();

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
                        .equals(modePane))
                        && (currentPane
                        .getActionCode() != 35)) {
                    history[(historyCount++)] = currentPane
                            .getCursor();
                } else if (currentPane
                        .getActionCode() == 35) {
                    historyCount -= 1;
                }

                retVal = getCurrentPane().resolveAction(compactMode);

                if ((retVal == 26) && (loader.isActive())) {
                    retVal = 36;
                }
            } else if (key == ResourceLoader.keyCodes[13]) {
                retVal = getCurrentPane().handleSoftKey(compactMode);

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

    public final void popHistory() {
        getCurrentPane().handleSoftKey(compactMode);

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

    public final int processInput() throws Exception {
        int retVal = 0;
        retVal = handleKey();

        if ((!compactMode) && (!modalFlag) && (!overlayFlag)) {
            MenuScreen.updateAnimation();
        }
        return retVal;
    }

    public final void paint(Graphics g, int tick, int keyState) throws Exception {
        if (getCurrentPane() != null) {
            getCurrentPane().paint(g, tick, keyState, viewX, viewY, viewWidth, viewHeight, compactMode);
        }
    }

    public final void dispose() {
        loader = null;
        if (rootPane != null) {
            rootPane.destroy();
            rootPane = null;
        }
        if (topPane != null) {
            topPane.destroy();
            topPane = null;
        }
        if (modePane != null) {
            modePane.destroy();
            modePane = null;
        }
        if (actionPane != null) {
            actionPane.destroy();
            actionPane = null;
        }
        if (fireBox != null) {
            fireBox.destroy();
            fireBox = null;
        }
        if (groundPane != null) {
            groundPane.destroy();
            groundPane = null;
        }
        if (infoPane != null) {
            infoPane.destroy();
            infoPane = null;
        }
        if (auxPane != null) {
            auxPane.destroy();
            auxPane = null;
        }
        if (spareBox != null) {
            spareBox.destroy();
            spareBox = null;
        }
        if (headerBar != null) {
            headerBar.destroy();
            headerBar = null;
        }
        if (scrollBar != null) {
            scrollBar.destroy();
            scrollBar = null;
        }
        if (hintBar != null) {
            hintBar.destroy();
            hintBar = null;
        }
        if (bottomPane != null) {
            bottomPane.destroy();
            bottomPane = null;
        }
        if (bottomLeftPane != null) {
            bottomLeftPane.destroy();
            bottomLeftPane = null;
        }
        if (bottomCenterPane != null) {
            bottomCenterPane.destroy();
            bottomCenterPane = null;
        }
        if (bottomRightPane != null) {
            bottomRightPane.destroy();
            bottomRightPane = null;
        }
        if (bottomEndPane != null) {
            bottomEndPane.destroy();
            bottomEndPane = null;
        }
        if (footerPane != null) {
            footerPane.destroy();
            footerPane = null;
        }
        if (statusBar != null) {
            statusBar.destroy();
            statusBar = null;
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
