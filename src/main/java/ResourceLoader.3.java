/*
 * A Canvas that runs menu screens, reads settings, simulates simple sprite motion and draws a
 * loading bar. showScreen resets the bar with initLayout, creates or reuses the shared static
 * MenuScreen, configures it and then fills the bar with updateLayout. handleCommand turns the
 * numeric actions polled from that screen into mode changes, language reloads and setScreen
 * transitions. getSetting looks in the app properties first and then in a bundled settings text
 * file. The sprite code keeps parallel per-index arrays plus shared velocity fields that
 * updateSprite, checkCollision and initPhysics all change, so the order of their calls changes the
 * results.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader extends Canvas implements Runnable {

    private static final int[] SPARROWBITMAPSIZE = {4096, 4096, 4096};

    private static final int[] CUDOKUBITMAPSIZE = {20480, 20480, 20480};

    private static final int[] STEP_COUNTS = {1, 2, 2, 3, 3, 3};

    private static final int[] ENEMYANIMATIONCOUNTS = {5, 7, 10, 12, 15, 10, 5};

    private static final int[] MAXENEMIES = {6, 8, 8, 10, 12, 9, 3};

    private static final int[] LEVELTIMERS = {60, 48, 38, 24, 18, 12};
    private static int[] BONUSVALUES = {10, 10, 10, 12, 15, 15, 5};
    private static int[] PENALTIES = {4, 8, 12, 16, 20, 0};

    private static final int[] enemySpeed = {15, 20, 25, 30, 35, 1};
    private static final int[] RESULTTIMEOUTS = {180, 140, 120, 120, 120, 120, 10};
    private static final int[] LEVELTILEMAP = {0x0E, 0x14, 0x2C, 0x0E, 0x7E, 0x80};
    private static final int[] OFFSET_X = {0x28, 0x28, 0x28, 0x26, 0x29, 0x33, 0x17, 0x22, 0x27, 0x27, 0x28, 0x2B, 0x2B, 0x35, 0x12, 0x2B};
    private static final int[] OFFSET_Y = {0x06, 0x05, 0x06, 0x04, 0x03, 0x0C, -0x0B, -0x05, 0x16, 0x15, 0x15, 0x14, 0x15, 0x11, -0x04, 0x01};
    private static final int[] ZERO_TABLE = {0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Static, so every instance shares it; getSetting and openLink cast it to MIDlet, so it must
     * be set before either is called.
     */
    private static MIDletBase midlet = null;

    private static Listener bankA = null;
    private static Listener bankB = null;

    /**
     * Shared by all instances; created lazily by showScreen or toggleScreen and set back to null
     * by releaseScreen so the next use builds a fresh one.
     */
    private static MenuScreen screenManager = null;

    public static int[] cardOrder = null;

    /**
     * Input flags; enterState clears all of them before each game starts.
     */
    private boolean backRequested, downPressed, leftPressed, rightPressed, firePressed;

    private Image background = null;
    private boolean flagCheck;
    private String[] messages = null;
    /**
     * counter holds the card id that resumeFromPause returns to; a negative state is the
     * not-yet-set-up value written by enterState, and showScreen raises it to 0 unless screenState
     * is 21.
     */
    private int screenState, counter, state;
    public int gameMode;
    private boolean finished;
    /**
     * Bit flags tested by enterState, one per game id: 0x01 for game 0, 0x04 for game 1, 0x02 for
     * game 2, then 0x08, 0x10 and 0x20 for games 3 to 5.
     */
    private int bestScore;
    private int countA,countB,countC;
    private int[] history;
    private int historyIndex;
    private boolean initialized;
    private Image panelImage;
    private int[] sequence;
    private int sequenceIndex;
    /**
     * Highest of the five levelInfo entries, computed by randomizeOrder; enterState lowers an
     * entry that equals it.
     */
    private int maxValue;
    /**
     * Lowest of the five levelInfo entries; command 23 in gameMode 6 writes it back into all five.
     */
    public int coinCount;
    private boolean hasRecord, startFlag, canContinue, continueFlag, confirmed;
    private boolean musicPending;
    private String playerName;
    private int scoreBonus;
    private int[] bestTimes = null;

    private boolean busyFlag = false;
    private long stateStartTime;
    /**
     * Per-card timers that resumeFromPause moves forward by the paused time; the card decides how
     * many are moved.
     */
    private long[] timestamps;
    private long lastTick;
    /**
     * Loading bar state: barWidth is one segment's width, loadStep the number of finished
     * segments, barOffset the partial fill of the current one and barSpeed the pixels added per
     * draw.
     */
    private int barWidth, loadStep, barOffset, barSpeed;
    public boolean dirty;
    /**
     * Stage handed to screenManager.restoreState by showScreen; -1 means nothing is pending.
     */
    private int nextStage;

    /**
     * Must hold at least five entries; randomizeOrder and handleCommand read and write indices 0
     * to 4.
     */
    public int[] levelInfo = null;

    /**
     * contactMode 1 or 3 stops checkCollision from returning that same result again.
     */
    private int score, contactMode;
    private int[] cursorX, cursorY;
    /**
     * Velocity state shared by all sprite indices: cursorColumn, offsetY2 and deltaZ are added to
     * the positions, count is the speed that decays by 8 per update, and drift steers its
     * direction.
     */
    private int cursorColumn, offsetY2, count, drift;
    private int[] board;
    private int[] colA, colB, colC, spriteD;
    private int deltaZ, gravity, floorLevel, baseSpin;
    private int bonusCounter;
    /**
     * Holds at most 24 actions; dropX is the next write position.
     */
    private int[] actionQueue;
    private int dropX, limitY, headY, markerMode;
    private boolean animating;
    private Animation[] sprites;
    static boolean cheatEnabled = false;
    public static int counter2 = 0;

    /**
     * Returns false as soon as configure or loadResources fails, leaving the later steps undone.
     * With testDemo set, the demo variant is chosen only when GMG-Modes is present and not "Off"
     * and GMG-Location is "Menu".
     */
    private boolean showScreen(int cardId, int top, int carousel, int screenSize, boolean isFirstTime, boolean isDemo, boolean fake3d, boolean testDemo, boolean suppressIntro, boolean useScreenSize) throws Exception {
        boolean isDemoEx = false;
        String modes = null;
        if (testDemo) {
            modes = getSetting("GMG-Modes", false);
            String loc = getSetting("GMG-Location", false);
            if (modes != null && !modes.equals("Off") && loc != null && loc.equals("Menu")) {
                finished = false;
                isDemoEx = true;
            } else {
                isDemoEx = false;
            }
        }

        // Resets the loading bar to six segments growing 3 pixels per draw; on a 240-pixel-wide
        // canvas the margin is 15 and each segment is (240 - 30) / 6 = 35 pixels.
        initLayout(6, 3);

        if (screenManager == null) {
            screenManager = new MenuScreen();
        }
        // init runs on every call, even for a reused manager, so the manager always gets the
        // current messages array after a language change.
        screenManager.init(midlet, this, messages, bankA, bankB);
        if (!screenManager.configure(cardId, top, carousel, screenSize, isFirstTime, isDemo, fake3d, isDemoEx, suppressIntro)) {
            return false;
        }

        if (useScreenSize) {
            dirty = true;
            if (!screenManager.loadResources()) {
                return false;
            }
        }

        if (isDemo || (isFirstTime && fake3d)) {
            screenManager.reloadTutorialArrows();
        }

        // Outside screen 21, enabled sound only marks music as pending and backdates
        // stateStartTime by 1000 ms; on screen 21 the music is stopped instead.
        if (screenState != 21) {
            if (confirmed) {
                musicPending = true;
                stateStartTime = System.currentTimeMillis() - 1000;
            }
        } else if (confirmed) {
            stopMusic();
        }

        // Raises barOffset above one segment width, so the next drawProgress clamps it to barWidth
        // and shows the current segment complete.
        updateLayout();

        repaint();
        // serviceRepaints makes the repaint finish before the saved stage is restored.
        serviceRepaints();

        // The pending stage is used only outside demo mode and is then cleared to -1 so it is
        // applied once.
        if (!isDemo && nextStage != -1) {
            int playerIndex = 0;
            screenManager.restoreState(nextStage);

            nextStage = -1;
        }

        if (screenState != 21 && state < 0) {
            state = 0;
        }
        return true;
    }

    /**
     * Needs sequence to hold at least five entries and levelInfo at least five values; starts from
     * the identity order 0 to 4 before shuffling.
     */
    private void randomizeOrder() {
        int r, rvalue;
        // kept across rounds: a value outside every bucket reuses the previous index
        int source = 0, target = 0;
        int playerIndex = 0, lowerIndex = 0, upperIndex = 0;
        for (int t = 0; t < 5; t++) {
            sequence[t] = t;
        }

        // shuffle the order with 10 random swaps
        for (int t = 0; t < 10; t++) {
            r = nextRandom() & 0xFFFF; // 0 ~ 65535
            rvalue = 0;

            for (int playerIndex1 = 0; playerIndex1 < 5; playerIndex1++) {
                // Each bucket spans 65536 / 5 = 13107 values, so r = 30000 falls in bucket 2
                // (26214 to 39320); r = 65535 matches no bucket.
                if (r >= rvalue && r < rvalue + 65536 / 5) {
                    source = playerIndex1;
                    break;
                }
                rvalue += 65536 / 5;
            }

            r = nextRandom() & 0xFFFF; // 0 ~ 65535
            rvalue = 0;

            for (int playerIndex2 = 0; playerIndex2 < 5; playerIndex2++) {
                if (r >= rvalue && r < rvalue + 65536 / 5) {
                    target = playerIndex2;
                    break;
                }
                rvalue += 65536 / 5;
            }

            // swap 'source' and 'target'
            int swap = sequence[source];
            sequence[source] = sequence[target];
            sequence[target] = swap;
        }

        // check for min/max score
        coinCount = levelInfo[0];
        int maxScore = 0;
        for (int index = 0; index < 5; index++) {
            if (levelInfo[index] > maxScore) {
                maxScore = levelInfo[index];
            }
            if (levelInfo[index] < coinCount) {
                coinCount = levelInfo[index];
            }
        }

        // add 1 if all score equal max
        if (levelInfo[0] == maxScore
                && levelInfo[1] == maxScore
                && levelInfo[2] == maxScore
                && levelInfo[3] == maxScore
                && levelInfo[4] == maxScore) {
            // When all five are equal, for example all 4, maxValue becomes 5, so no entry equals
            // it and enterState lowers none of them.
            maxScore++;
        }

        // save max score
        maxValue = maxScore;
    }

    /**
     * Two independent checks run in sequence: the first chain handles modes, screens and
     * languages, and the second handles sound on and off; command 25 returns before the second
     * chain.
     */
    private void handleCommand(int x) throws Exception {
        if (x == 40) {

            dirty = false;
            setScreen(8, true);
        } else if (x >= 28 && x <= 33) {
            // Codes 28 to 33 map to game modes 0 to 5, so 30 gives mode 2.
            gameMode = x - 28;
            if (x == 33) {
                setScreen(8, true);
            }

            dirty = false;
        } else if (x == 34) {
            if (sequence != null) {
                sequence = null;
            }
            // A fresh array of five is needed because randomizeOrder writes indices 0 to 4;
            // gameMode 6 then marks the run through all games.
            sequence = new int[5];
            sequenceIndex = 0;
            randomizeOrder();
            scoreBonus = 0;
            canContinue = true;
            startFlag = true;
            continueFlag = false;

            gameMode = 6;
            setScreen(17, false);
        } else if (x == 2) {
            if (screenState == 21) {
                resumeFromPause();
            }
        } else if (x == 46 || x == 36) {
            flagCheck = false;
        } else if (x == 27) {
            flagCheck = true;
        } else if (x == 23) {
            // On screen 7, isLaunchMode(false) is true only for the "Exit" location, which leads
            // to screen 24 rather than 22.
            if (screenState == 7) {
                if (!isLaunchMode(false)) {
                    setScreen(22, true);
                } else {
                    flagCheck = false;
                    setScreen(24, false);
                }
            } else {

                // In gameMode 6 every game's entry is set to the lowest value before
                // commitSelection runs.
                if (gameMode == 6) {
                    for (int t = 0; t < 5; t++) {
                        levelInfo[t] = coinCount;
                    }
                    commitSelection();
                } else {
                    confirmSelection();
                }
                releaseAssets();
                setScreen(6, false);
            }
        } else if (x == 25) {
            // Progress is reset before it is saved, so the cleared values are what gets stored.
            resetProgress();
            saveProgress();
            dirty = false;

            setScreen(6, false);
            return;
        } else if (x >= 16 && x <= 21) {
            // The language code stored in playerName is also the suffix that getSetting adds to
            // localized property names.
            if (x == 16) {
                playerName = "en";
            } else if (x == 17) {
                playerName = "fr";
            } else if (x == 18) {
                playerName = "it";
            } else if (x == 19) {
                playerName = "de";
            } else if (x == 20) {
                playerName = "es";
            } else if (x == 21) {
                playerName = "pt";
            }

            // reload texts for the new language
            if (messages != null) {
                // All 116 slots are cleared, then a new array is filled by loadMessages and passed
                // to MenuScreen.setup so the menus use the new texts.
                for (int t = 0; t < 116; t++) {
                    messages[t] = null;
                }
                messages = null;
            }
            messages = new String[116];
            loadMessages();

            MenuScreen.setup(messages);

            // Screen 7 saves and stays put; screen 4 saves and moves on to screen 5.
            if (screenState == 7) {
                saveProgress();
                screenManager.releaseKey();
            } else {
                if (screenState == 4) {
                    saveProgress();
                    setScreen(5, true);
                }

            }
        } else if (x == 45) {
            if (screenState == 23) {
                setScreen(5, true);
            } else if (screenState == 24) {
                setScreen(22, true);
            }
        }

        if (x == 6) {
            confirmed = true;
            if (screenState == 7) {
                playLevelMusicFile("/theme.mid", -1, -1);
            }
        } else if (x == 7) {
            confirmed = false;
            if (screenState == 7) {
                stopMusic();
            }
        }
    }

    /**
     * Clearing screenManager makes the next showScreen or toggleScreen build a new one; random
     * state is released and a collection is requested afterwards.
     */
    private static void releaseScreen() {
        if (screenManager != null) {
            screenManager.destroy();
            screenManager = null;
        }

        releaseRandom();
        System.gc();
    }

    /**
     * Replaces every \\uXXXX escape in the text with its character.
     */
    private static String decodeUnicodeEscapes(String template) {
        int offset = 0;
        int totalLength = template.length();

        StringBuffer unescapedString = new StringBuffer();
        char ch;

        while (offset < totalLength) {
            ch = template.charAt(offset);
            // An escape needs all six characters (backslash, 'u', four hex digits), so a cut-off
            // escape at the end of the text is copied as-is.
            if (ch == '\\' && offset + 6 <= totalLength && template.charAt(offset + 1) == 'u') {
                String unicodePattern = template.substring(offset + 2, offset + 6);
                // The four digits are read as hex, so "0041" becomes 'A'; a non-hex digit makes
                // Integer.parseInt throw NumberFormatException.
                unescapedString.append((char) Integer.parseInt(unicodePattern, 16));
                offset += 6;
            } else {
                unescapedString.append(ch);
                ++offset;
            }
        }

        return unescapedString.toString();
    }

    /**
     * Reads the line after the [configName] tag in /GMG/GMG_settings.txt.
     */
    private String readSettingFromFile(String configName) throws Exception {
        InputStream inStream = this.getClass().getResourceAsStream("/GMG/GMG_settings.txt");
        DataInputStream inData = new DataInputStream(inStream);

        StringBuffer sbTag = new StringBuffer();
        StringBuffer sbInfo = new StringBuffer();
        String adImages = null;

        boolean bootFlag = false;
        boolean endLoop = false;
        boolean found = false;

        while (!endLoop) {
            try {
                int utfValue;
                char type;
                utfValue = inData.read();
                if (utfValue == -1) {
                    throw new EOFException();
                }
                // A byte above 127 is merged with the next byte as (first - 194) * 64 + second, so
                // every character after that is read one byte later.
                if (utfValue > 127) {
                    utfValue = (utfValue - 194) * 64;
                    utfValue += inData.read();
                }
                type = (char) utfValue;

                // look for the [tag] first
                if (!found) {
                    // The '[' itself is skipped through continue, so only the characters inside
                    // the brackets build the tag.
                    if (type == '[') {
                        bootFlag = true;
                        continue;
                    } else if (type == ']') {
                        bootFlag = false;
                    }

                    if (bootFlag) {
                        sbTag.append(type);
                    } else {
                        String tag = sbTag.toString();
                        sbTag.delete(0, sbTag.length());

                        if (configName.equals(tag)) {
                            found = true;
                        }
                    }
                } else { // tag found, read its value up to the end of the line
                    // The value ends at the first CR or LF; if the file ends first, adImages stays
                    // null and null is returned.
                    if (type == '\r' || type == '\n') {
                        adImages = decodeUnicodeEscapes(sbInfo.toString());
                        sbTag = null;
                        sbInfo = null;
                        endLoop = true;
                    } else if (type != '=' || sbInfo.length() != 0) {
                        sbInfo.append(type);
                    }
                }
            } catch (EOFException ex) {
                endLoop = true;
                break;
            }
        }

        inData.close();
        return adImages;
    }

    /**
     * Example with suffixLocale, name "Title" and playerName "fr": it tries property "Title-gn",
     * then "Title-fr", then tag [Title-fr] in the settings file. Property values are unescaped
     * only in the suffixed lookups; file values are always unescaped.
     */
    public final String getSetting(String name, boolean suffixLocale) throws Exception {
        String setting = null;
        String property = name;
        String value = null;

        if (suffixLocale) {
            value = ((MIDlet) midlet).getAppProperty(property + "-gn");
        }

        if (suffixLocale && value != null) {
            setting = value;
            setting = decodeUnicodeEscapes(setting);
            return setting;
        } else {
            if (suffixLocale) { // query with language suffix
                property = name + "-" + playerName;
            }
            value = ((MIDlet) midlet).getAppProperty(property);

            if (suffixLocale && value != null) {
                value = decodeUnicodeEscapes(value);
            } else if (value == null) { // look up information from GMG_settings.txt
                value = readSettingFromFile(property);
            }
            return value;
        }
    }

    /**
     * Does nothing when the URL or the GMG-AppState setting is null or the state is neither "Open"
     * nor "Close"; music is stopped before the request in both handled cases.
     */
    public final void openLink(String strURL) throws Exception {
        String appState = getSetting("GMG-AppState", false);
        if (appState == null || strURL == null) {
            return;
        }

        if (appState.equals("Open")) { // open the link
            stopMusic();
            System.out.println("Alex 1:" + strURL);
            ((MIDlet) midlet).platformRequest(strURL);
        } else if (appState.equals("Close")) { // open then close
            stopMusic();

            // Errors from the request are swallowed so that destroyApp still runs in "Close" mode.
            try {
                System.out.println("Alex 2:" + strURL);
                Thread.yield();
                Thread.sleep(10);
                ((MIDlet) midlet).platformRequest(strURL);
            } catch (Exception ex) {
            }

            midlet.destroyApp(true);
        }
    }

    /**
     * && binds tighter than ||, so the result is true only when the modes are "On" or "Slideshow"
     * and the location is "Boot" when opening or "Exit" when not.
     */
    private boolean isLaunchMode(boolean opening) throws Exception {
        String appMode = getSetting("GMG-Modes", false);
        if (appMode != null && (appMode.equals("On") || appMode.equals("Slideshow"))) {
            String location = getSetting("GMG-Location", false);
            if (location == null) {
                return false;
            } else if (opening && location.equals("Boot") || (!opening && location.equals("Exit"))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * With a manager, its polled action goes to handleCommand, and reaching screen 5 releases the
     * manager; without one, a manager covering the full canvas is built for the slideshow.
     */
    private void toggleScreen() throws Exception {
        if (screenManager != null) {
            handleCommand(screenManager.pollAction());

            if (screenState == 5) {
                releaseScreen();
            }
        } else {
            stopMusic();

            screenManager = new MenuScreen();
            screenManager.init(midlet, this, messages, bankA, bankB);
            screenManager.setupSlideshow(0, 0, getWidth(), getHeight());
            screenManager.release();
            screenManager.loadModeImages();
        }
    }

    // Resume the game flow from pause
    private void resumeFromPause() {
        // Card 17 is mapped through the shuffled sequence to the actual card to resume.
        int cardId = counter;
        int playerIndex = 0;
        long delta = 0;

        if (cardId == 17) {
            cardId = sequence[10 + sequenceIndex];
        }

        // The screen is released and state reset before the timers are moved, and setScreen runs
        // last.
        releaseScreen();
        resetState();

        long traceStamp = System.currentTimeMillis();

        // number of timers to shift for the resumed card
        if (cardId == 10) {
            // Cards 10 to 15 set how many timestamps to move; card 12 depends on state (16, 19 or
            // 22), and any other card or state moves none.
            playerIndex = 2;
        } else if (cardId == 11) {
            playerIndex = 3;
        } else if (cardId == 13) {
            playerIndex = 3;
        } else if (cardId == 12) {
            if (state == 16) {
                playerIndex = 2;
            } else if (state == 19) {
                playerIndex = 4;
            } else if (state == 22) {
                playerIndex = 2;
            }
        } else if (cardId == 14) {
            playerIndex = 3;
        } else if (cardId == 15) {
            playerIndex = 6;
        }

        // shift timers by the time spent paused
        for (int t = 0; t < playerIndex; t++) {
            // Example: paused at lastTick 10000 ms and resumed at 13500 ms, each moved timer and
            // stateStartTime gains 3500 ms, so elapsed times leave out the pause.
            timestamps[t] += traceStamp - lastTick;
        }
        stateStartTime += traceStamp - lastTick;

        setScreen(cardId, false);
    }

    /**
     * Any index outside 0 to 5 returns 0 without reading bestTimes.
     */
    public final int getScoreEntry(int index) {
        if (index < 0 || index >= 6) {
            return 0;
        }
        return bestTimes[index];
    }

    // Repaint now and advance the progress bar by one step
    public final void stepProgress() {
        repaint();
        serviceRepaints();
        loadStep++;
    }

    /**
     * The same index addresses cursorX, cursorY, colA, colB, colC and spriteD; slots 3 to 10 hold
     * the trail built by initPhysics.
     */
    private void setSpriteState(int index, int x, int y, int z) {
        this.cursorX[index] = x;
        this.cursorY[index] = y;
        this.colA[index] = z;
    }

    /**
     * box must hold at least three values, stored as colB, colC and spriteD.
     */
    private void setSpriteBox(int index, int[] box) {
        this.colB[index] = box[0];
        this.colC[index] = box[1];
        this.spriteD[index] = box[2];
    }

    /**
     * Copies all six columns, so the target slot becomes an exact copy of the source.
     */
    private void copySprite(int source, int target) {
        cursorX[target] = cursorX[source];
        cursorY[target] = cursorY[source];
        colA[target] = colA[source];
        colB[target] = colB[source];
        colC[target] = colC[source];
        spriteD[target] = spriteD[source];
    }

    /**
     * @param flags bit0 = movement, bit1 = gravity
     * @return 2 when the floor is reached, else 0
     */
    private int updateSprite(int index, int flags) {
        // Position changes by the shared velocities, so calls for different indices affect one
        // another through cursorColumn, offsetY2, deltaZ and count.
        int status = 0;

        if ((flags & 1) == 1) {
            // trigLookup is scaled by count and shifted right 8: count 4096 with a lookup of 128
            // gives (4096 * 128) >> 8 = 2048.
            cursorColumn = (count * trigLookup(drift, false)) >> 8;
            deltaZ = (count * trigLookup(drift, true)) >> 8;

            // decay the speed toward zero
            if (count > 0) {
                // Speed moves 8 toward zero per call without passing it: 20 becomes 12, then 4,
                // then 0, and -5 becomes 0.
                count -= 8;
                if (count < 0) {
                    count = 0;
                }
            } else {
                count += 8;
                if (count > 0) {
                    count = 0;
                }
            }
        }

        cursorX[index] += cursorColumn;
        cursorY[index] += offsetY2;
        colA[index] += deltaZ;

        // Acceleration from gravity
        if ((flags & 2) == 2) {
            // Gravity is applied after the move, so it only affects the next call.
            offsetY2 -= gravity;
        }

        // Test ground
        if ((offsetY2 < 0) && (cursorY[index] <= floorLevel)) {
            status = 2;

            cursorY[index] = floorLevel;

            if (index == 0) {
                cursorY[index] = cursorY[index] - colC[index];
            }

            offsetY2 = 0;
            count = 0;
        }

        return status;
    }

    /**
     * @return 5 when sprite 0 is not above sprite 1, 3 or 1 on a new contact, else 0
     */
    private int checkCollision() {
        // Compares sprite 0 with sprite 1, using cursorX and colA as positions and colB as the
        // extent on both axes.
        int col;

        int l1, r1, b1, t1;	// Sprite 1
        int l2, r2, b2, t2;	// Sprite 2
        l1 = cursorX[0];
        b1 = cursorY[0];
        t1 = colA[0];
        r1 = colB[0];

        l2 = cursorX[1];
        b2 = cursorY[1];
        t2 = colA[1];
        r2 = colB[1];

        // Stop processing if no collision at all
        if (b1 <= b2) {
            col = 5;
            return col;
        }

        // Contact needs sprite 0's colA span to reach sprite 1 and sprite 0's cursorX span to lie
        // strictly inside sprite 1's.
        if ((t1 + r1) >= t2) {
            // If they are vertically ranged
            if ((l1 > l2) && ((l1 + r1) < (l2 + r2))) {
                if (b1 < (b2 + r2)) {
                    if (((t1 + r1) >= t2) && (t1 <= t2)) {
                        if (count > 0) {
                            // A positive speed is reversed and cut to an eighth: count 80 becomes
                            // -10.
                            count = -count >> 3;
                        }

                        // Result 3 or 1 is returned only when contactMode is not already that
                        // value, so the same contact is not reported twice.
                        if (contactMode != 3) {
                            col = 3;
                            return col;
                        }
                    } else if ((((t1 + r1) >= (t2 + r2)) && (t1 <= (t2 + r2)))) {
                        if (contactMode != 3) {
                            col = 3;
                            return col;
                        }
                    } // Sidecol
                    else if ((t1 > t2) && ((t1 + r1) < (t2 + r2))) {
                        if (contactMode != 1) {
                            col = 1;
                            return col;
                        }
                    }
                }
            } // Test for wedging between sprites
            else if ((contactMode == 1) && ((l1 < l2) && ((l1 + r1) > l2))) {
                // With contactMode 1, overlapping sprite 1's near edge makes drift positive and
                // its far edge makes it negative.
                if (drift < 0) {
                    drift = -drift;
                }
            } else if ((contactMode == 1) && ((l1 < (l2 + r2)) && ((l1 + r1) > (l2 + r2)))) {
                if (drift > 0) {
                    drift = -drift;
                }
            }
        }

        col = 0;
        return col;
    }

    /**
     * Picks the last row whose base is at least the scaled width of the sprite.
     */
    private int findLevel(int index, int[] rowBase, int channelCount) {
        int row = 0;
        int rowWidth = 0;
        int closest = 0;
        int smallest = 0;

        // The + binds tighter than >>, so the lookup uses (colA + bonusCounter) >> 10; at 65536 or
        // more the factor is fixed at 96.
        int bandCamp = (colA[index] + bonusCounter) < 65536 ? 256 - 3 * (trigLookup(colA[index] + bonusCounter >> 10, false) >> 2) : 96;
        rowWidth = (bandCamp * 171) >> 8;
        // Example: factor 96 gives 96 * 171 >> 8 = 64, and colB of 65536 leaves 64; with rowBase
        // {100, 80, 60} rows 0 and 1 qualify, so row 1 is returned, and 0 if none qualify.
        rowWidth = (rowWidth * colB[index]) >> 16;

        for (int t = 0; t < channelCount; t++) {
            if ((rowBase[t] >= rowWidth)) {
                row = t;
            }
        }
        return row;
    }

    /**
     * Returns the row to keep; on a change, outro restarts the animation on the new row with the
     * same speed, start time and looping, otherwise it jumps straight to the frame.
     */
    private int updateChannelLevel(int index, int spriteIndex, int[] rowBase, int channelCount, int cId, boolean outro) {
        int newRow = 0;
        long timeStamp = 0;
        boolean loop = false;
        int avSpeed = 0;

        int level = cId;
        newRow = findLevel(index, rowBase, channelCount);

        if ((level != newRow)) {
            if (outro) { // restart the animation on the new row
                avSpeed = sprites[spriteIndex].getSpeed();
                timeStamp = sprites[spriteIndex].getStartTime();
                loop = sprites[spriteIndex].isLooping();
                sprites[spriteIndex].start(newRow, avSpeed, timeStamp, loop);
            } else { // Change instantly
                sprites[spriteIndex].setFrame(newRow);
            }
            level = newRow;
        }

        return level;
    }

    /**
     * Actions beyond the 24th are dropped without notice.
     */
    private void addAction(int action) throws Exception {
        if (dropX < 24) {
            actionQueue[dropX++] = action;
        }
    }

    /**
     * Moves with both movement and gravity delta times and returns only the last step's status, so
     * an earlier landing result 2 is lost.
     */
    private int stepSprite(int index, int delta) {
        int status = 0;
        for (int t = 0; t < delta; t++) {
            status = updateSprite(index, 3);
        }
        return status;
    }

    /**
     * The shared velocity fields are not reset between slots, so each of slots 4 to 10 continues
     * from where the previous one ended, giving eight predicted positions four updates apart.
     * Needs arrays of at least 11 entries.
     */
    private void initPhysics() throws Exception {
        copySprite(0, 3);
        if (state == 3) {
            count = 4096;
        } else {
            count = baseSpin;
        }
        if (this.state == 3) {
            drift = baseSpin;
        }

        updateSprite(3, 3);

        for (int t = 0; t < 7; t++) {
            copySprite(3 + t, 3 + t + 1);
            stepSprite(3 + t + 1, 4);
        }
    }

    /**
     * The order of actions 0, 1 and 2 depends on where colA[0] lies against sprite 1's span;
     * action 2 is added only when markerMode is 0.
     */
    private void buildActions(boolean multiCombo) throws Exception {
        dropX = 0;
        for (int t = 0; t < 24; t++) {
            actionQueue[t] = 0;
        }

        if (colA[1] > colA[0]) {
            if (markerMode == 0) {
                addAction(2);
            }
            addAction(1);
            if (!multiCombo) {
                addAction(0);
            }
        } else if ((colA[0] > colA[1]) && (colA[0] < (colA[1] + spriteD[1]))) {
            if (markerMode == 0) {
                addAction(2);
            }
            addAction(0);
            addAction(1);
        } else if (colA[0] > (colA[1] + spriteD[1])) {
            addAction(0);
            if (markerMode == 0) {
                addAction(2);
            }
            addAction(1);
        }

        if (multiCombo) {
            // The trail slots are queued from 10 down to 3, then action 0 closes the combo.
            for (int t = 7; t >= 0; t--) {
                addAction(3 + t);
            }

            addAction(0);
        }
    }

    private void updatePendingClear(int status) {
        // Animation stops only in contactMode 1 with limitY and headY both set, once headY reaches
        // limitY or the collision result is 5.
        if ((contactMode == 1) && (limitY != -1) && (headY != -1)) {
            if (((headY >= limitY) || (status == 5))) {
                animating = false;
            }
        }
    }

    private void enterState(int taskId) {
        int gameId = 0;
        // In gameMode 6 the task id picks the game, otherwise the current mode does; example:
        // gameMode 3 gives gameId 3 and screen 13.
        if (this.gameMode == 6)
        {
            gameId = taskId;
        } else {
            gameId = this.gameMode;
        }

        score = 0;
        contactMode = 0;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;

        backRequested = false;
        finished = false;
        busyFlag = false;

        if (board != null) {
            board = null;
        }

        if (background != null) {
            background = null;
        }

        // A set bestScore bit jumps straight to that game's fixed state; a clear one wipes the
        // counters, panel and history and sets a negative state from -1 to -6. A gameId outside 0
        // to 5 leaves state and nextStage unchanged.
        switch (gameId) {
            case 0:
                if ((this.bestScore & 0x01) == 0x01) {
                    state = 0;
                    animating = false;
                } else {
                    initialized = false;
                    countA = countB = countC = 0;
                    panelImage = null;

                    history = null;
                    historyIndex = 0;

                    state = -1;
                }

                nextStage = 6;
                break;

            case 1:

                if ((this.bestScore & 0x04) == 0x04) {
                    state = 9;
                } else {
                    initialized = false;
                    countA = countB = countC = 0;
                    panelImage = null;

                    history = null;
                    historyIndex = 0;

                    state = -2;
                }

                nextStage = 3;
                break;

            case 2:

                if ((this.bestScore & 0x02) == 0x02) {
                    state = 14;
                } else {
                    initialized = false;
                    countA = countB = countC = 0;
                    panelImage = null;

                    history = null;
                    historyIndex = 0;

                    state = -3;
                }

                nextStage = 5;
                break;

            case 3:
                if ((this.bestScore & 0x08) == 0x08) {
                    state = 27;
                } else {
                    initialized = false;
                    countA = countB = countC = 0;
                    panelImage = null;

                    history = null;
                    historyIndex = 0;

                    state = -4;
                }

                nextStage = 7;
                break;

            case 4:

                if ((this.bestScore & 0x10) == 0x10) {
                    state = 34;
                } else {
                    initialized = false;
                    countA = countB = countC = 0;
                    panelImage = null;

                    history = null;
                    historyIndex = 0;

                    state = -5;
                }

                nextStage = 4;
                break;

            case 5:

                if ((this.bestScore & 0x20) == 0x20) {
                    state = 38;
                } else {
                    initialized = false;
                    countA = countB = countC = 0;
                    panelImage = null;

                    history = null;
                    historyIndex = 0;

                    state = -6;
                }

                nextStage = 8;
                break;
        }

        if (this.gameMode == 6)
        {
            // An entry at the current maximum is lowered by one, and nextStage is forced to 1 for
            // the sequence.
            if (levelInfo[gameId] == maxValue) {
                levelInfo[gameId] -= 1;
            }

            nextStage = 1;
            hasRecord = true;
        }

        this.stopMusic();

        // Music is stopped and state reset before the screen for game 10 + gameId is shown.
        resetState();

        setScreen(10 + gameId, false);
    }

    // Start loading sequence, call before screen transition
    private void initLayout(int loadCount, int loadDelay) {
        int tempBarWidth = getWidth() >> 4; // Margin

        // Two margins of width / 16 are taken off, then the rest is split into loadCount segments.
        barWidth = (getWidth() - (tempBarWidth << 1)) / loadCount;
        loadStep = 0;
        barOffset = 0;
        barSpeed = loadDelay;

        dirty = false;
    }

    /**
     * Setting barOffset to the full width only matters because drawProgress later clamps it to one
     * segment.
     */
    private void updateLayout() {
        int tempBarWidth = getWidth() >> 4; // Margin
        barOffset = getWidth() - (tempBarWidth << 1);
    }

    // Draw progress bar based on current load step
    private void drawProgress(Graphics graphics) {
        // Example on 240x320: margin 15, full width 210, bar height 20, top at 320 - 40 = 280;
        // barWidth 35, loadStep 2 and barOffset 12 give 82 pixels filled.
        int xpos, ypos;
        int tempWidth = getWidth() >> 4;
        int barWidthTemp = getWidth() - (tempWidth << 1); // Same as updateLayout

        ypos = getHeight() >> 4;

        xpos = barWidth * loadStep;

        // barOffset is reset only by initLayout, so once it reaches barWidth each later step shows
        // its segment already full.
        barOffset += barSpeed;

        if (barOffset > barWidth) {
            barOffset = barWidth;
        }

        xpos += barOffset;

        // The fill is clamped to the full width, so extra stepProgress calls never overflow the
        // base.
        if (xpos > barWidthTemp) {
            xpos = barWidthTemp;
        }

        graphics.setColor(2031679);

        // Fill base
        graphics.fillRect(tempWidth, getHeight() - (ypos << 1), barWidthTemp, ypos);

        // Fill bar
        graphics.setColor(6491064);
        graphics.fillRect(tempWidth, getHeight() - (ypos << 1), xpos, ypos);

        // Draw outline
        graphics.setColor(16303616);
        // The outline uses the fill width, so it outlines only the filled part.
        graphics.drawRect(tempWidth, getHeight() - (ypos << 1), xpos, ypos);
    }
}
