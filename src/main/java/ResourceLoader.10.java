/*
 * Draws the screens of a MIDP game canvas. paintPlayfield, paintTimerBar (which calls paintBoard
 * and drawWrapped) and paintStage each pick what to draw from the shared state code. They all read
 * the same fields, which they do not set themselves: the images and sprites arrays, the three
 * static fonts, levelInfo, the cursor arrays and the timestamps array. Countdowns are worked out
 * on every paint by comparing System.currentTimeMillis() with a stored timestamp, so the painted
 * numbers move on even when no field changes. Each paint method ends with drawFooter unless its
 * own dialog state is active, in which case drawDialog takes its place.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Score goal for each playfield level, indexed by levelInfo[0]; it is read only while that
     * index is below 5, so the last entry is never shown.
     */
    private static int[] levelGoals = { 500, 1000, 2000, 3500, 5000, 0 };

    /**
     * Target count for the grid stage, indexed by levelInfo[2]; variant 5 reads gridSettings[1]
     * instead.
     */
    private static final int[] gridGoals = { 6, 8, 8, 10, 12, 9, 3 };

    // Run length in seconds per level
    private static final int[] runDurations = { 15, 20, 25, 30, 35, 1 };

    // Vertical position of each scenery layer
    private static final int[] TILE_MAP_A = { 14, 20, 44, 14, 126, 128 };

    /**
     * Fonts are static, so all instances share them; paintPlayfield tests only sheetMain for null,
     * and only before the centred state-8 message.
     */
    private static BitmapFont sheetMain = null;

    private static BitmapFont sheetSecondary = null;

    private static BitmapFont sheetTertiary = null;

    public static int[] cardOrder = null;

    private String[] messages = null;

    /**
     * Screen code that selects both the paint routine's branch and whether drawFooter runs;
     * negative values mark dialog screens.
     */
    private int state;

    /**
     * Millisecond start times: [0] drives the playfield and run timers and the state-16 countdown,
     * [1] the state-19 countdown and the state-22 delay, [3] the moment a grid cell was hit.
     */
    private long[] timestamps;

    public boolean running;

    /**
     * [0] is the playfield level, [1] the run level and [2] the grid-stage variant, each used as
     * an index into the goal and duration tables.
     */
    public int[] levelInfo = null;

    private int deaths;

    private int score;

    private int contactMode;

    /**
     * Index pairs shared with cursorY: [0]+[1] give the hero position, [2] the bout object, [3]
     * the image shown once actionDone is set, and [4] the marker that scrolls near the end of a
     * run.
     */
    private int[] cursorX;

    private int[] cursorY;

    private int cursorColumn;

    private int offsetY2;

    private int count;

    private int[] board;

    private int[] gridSettings;

    private boolean actionDone;

    private int renderDistance;

    private int baseSpin;

    private int[] actionQueue;

    private int dropX;

    private int markerMode;

    private boolean animating;

    private int balance;

    private int combo;

    private int countdown;

    private int bout;

    private boolean highlight;

    private boolean mirrored;

    private int currentCell;

    private int pressedCell;

    private int currentCellAlt;

    private int targetX;

    private int targetY;

    private int holdTimer;

    private int jitter;

    private int labelOffset;

    private String[] cellLabels;

    private javax.microedition.lcdui.Image[] images;

    private GameObject[] sprites;

    /**
     * Written by projectPoint and read straight afterwards by drawLine in the grid overlay.
     */
    private int lineX0, lineY0, anchorX, anchorY;

    private boolean showGrid = false;

    /**
     * Render the game screen based on the current {@code state}.
     */
    private void paintPlayfield(Graphics g) throws Exception {
        // Background
        fillWithSpriteScaled(g, images[3]);
        // Grid lines
        if (showGrid) {
            // 16776960 is 0xFFFF00, yellow.
            g.setColor(16776960);
            // Eight strips, each 8192 units deep, cover 0 to 65535; each strip draws both side
            // edges at x = -32768 and x = 32768 plus a cross line at its far end.
            for (int i = 0; i < 65536; i += 8192) {
                // Both projectPoint calls must come before drawLine, because drawLine reads the
                // four fields those calls leave behind.
                projectPoint(-32768, renderDistance, i, false);
                projectPoint(-32768, renderDistance, i + 8191, true);
                g.drawLine(lineX0, lineY0, anchorX, anchorY);
                projectPoint(32768, renderDistance, i, false);
                projectPoint(32768, renderDistance, i + 8191, true);
                g.drawLine(lineX0, lineY0, anchorX, anchorY);
                projectPoint(-32768, renderDistance, i + 8191, false);
                projectPoint(32768, renderDistance, i + 8191, true);
                g.drawLine(lineX0, lineY0, anchorX, anchorY);
            }
        }
        // States 3 to 8 are the active playfield; each queued action from 0 to dropX-1 is drawn by
        // its code.
        if (state >= 3 && state <= 8) {
            for (int i = 0; i < dropX; i++) {
                // Code 0 is drawn only while animating; the extra kind-4 layer goes first, and
                // only when cursorY[0] is past renderDistance.
                if (actionQueue[i] == 0 && animating) {
                    if (cursorY[0] > renderDistance)
                        drawCharacter(g, actionQueue[i], 4, true, false);
                    drawCharacter(g, actionQueue[i], 0, false, false);
                } else if (actionQueue[i] == 1) {
                    if (markerMode != 1) {
                        // markerMode picks the character kind: 2 gives 7, 3 gives 8, and 0 or any
                        // other value gives 1; markerMode 1 uses drawIcon instead.
                        int kind = 1;
                        if (markerMode == 2)
                            kind = 7;
                        else if (markerMode == 3)
                            kind = 8;
                        // highlight gates these draws, so the marker blinks whenever highlight
                        // toggles between paints.
                        if (highlight)
                            drawCharacter(g, actionQueue[i], kind, false, true);
                        if (highlight && state == 8 && contactMode == 1 && markerMode == 0)
                            drawCharacter(g, -1, 6, false, true);
                    } else {
                        if (highlight)
                            drawIcon(g, actionQueue[i], 1, false);
                        if (highlight && state == 8 && (contactMode == 1 || contactMode == 3))
                            drawIcon(g, -2, 2, true);
                    }
                } else if (actionQueue[i] == 2 && markerMode == 0) {
                    if (highlight)
                        drawCharacter(g, actionQueue[i], 2, false, true);
                } else if (actionQueue[i] >= 3 && actionQueue[i] < 10) {
                    // Codes 3 to 9 share frames in pairs: 3 and 4 give frame 0, 5 and 6 give 1, 7
                    // and 8 give 2, and 9 gives 3; code 10 sets frame 4 explicitly.
                    int frame = (actionQueue[i] - 3) >> 1;
                    sprites[3].setFrame(frame);
                    drawCharacter(g, actionQueue[i], 3, false, false);
                } else if (actionQueue[i] == 10) {
                    sprites[3].setFrame(4);
                    drawCharacter(g, actionQueue[i], 3, false, false);
                }
            }

            if (state == 8 && sheetMain != null) {
                // Both messages are centred by subtracting half the string width and half the font
                // height from the canvas centre.
                if (contactMode == 1 || (markerMode != 0 && contactMode == 3))
                    sheetMain.drawString(g, messages[68], (getWidth() >> 1)
                            - (sheetMain.stringWidth(messages[68]) >> 1),
                            (getHeight() >> 1) - (sheetMain.fontHeight() >> 1),
                            false);
                else
                    sheetMain.drawString(g, messages[70], (getWidth() >> 1)
                            - (sheetMain.stringWidth(messages[70]) >> 1),
                            (getHeight() >> 1) - (sheetMain.fontHeight() >> 1),
                            false);
            }

            String scoreText = null;
            // Timed levels show progress as score/goal, for example "320/500" on level 0; later
            // levels show the bare score.
            if (levelInfo[0] < 5)
                scoreText = new StringBuffer().append(Integer.toString(score))
                        .append("/")
                        .append(
                                Integer
                                        .toString(levelGoals[levelInfo[0]]))
                        .toString();
            else
                scoreText = Integer.toString(score);
            // Right-aligned at the canvas edge and pushed down by a quarter of the font height.
            sheetSecondary.drawString(g, scoreText, getWidth()
                    - sheetSecondary.stringWidth(scoreText),
                    sheetSecondary.fontHeight() >> 2, false);
            // Remaining time
            if (levelInfo[0] < 5) {
                // Whole seconds left from a fixed 45: 12.4 s elapsed gives 45 - 12 = 33, and 50 s
                // gives -5, which is clamped to 0.
                int remaining = (int) (45L - (System.currentTimeMillis() - timestamps[0]) / 1000L);
                if (remaining < 0)
                    remaining = 0;
                String time = Integer.toString(remaining);
                // Room for two digits is reserved, so the icon plus number stay centred as a group
                // whatever the digit count.
                int timerBoxWidth = sheetMain.stringWidth("77");
                int timeX = (getWidth() >> 1)
                        - (images[0].getWidth() >> 1) - (timerBoxWidth >> 1);
                int timeY = images[0].getHeight();
                g.drawImage(images[0], timeX, timeY, 20);
                timeX += images[0].getWidth();
                // The digits are pushed down by half the height difference between the icon and
                // the font.
                timeY += (Math.abs(images[0].getHeight()
                        - sheetMain.fontHeight()) >> 1);
                sheetMain.drawString(g, time, timeX, timeY, true);
            } else {
                // Remaining lives
                int healthX = 10;
                // Lives left are 3 - deaths icons placed side by side from x = 10; nothing is
                // drawn once deaths reaches 3.
                for (int i = 0; i < 3 - deaths; i++) {
                    sprites[9].draw(g, healthX, 0);
                    healthX += sprites[9].getFrameWidth();
                }
            }
        } else if (state == 0) {
            String str = null;
            if (levelInfo[0] < 5) {
                str = messages[75];
                // Starts half of the two lines' combined height above the middle, so the label and
                // the goal below it are centred as a pair.
                int y = (getHeight() >> 1)
                        - ((sheetSecondary.fontHeight() + sheetMain
                                .fontHeight()) >> 1);
                sheetSecondary.drawString(g, str, (getWidth() >> 1)
                        - (sheetSecondary.stringWidth(str) >> 1), y, false);

                // Level goal
                str = Integer.toString(levelGoals[levelInfo[0]]);
                y += sheetSecondary.fontHeight();
                sheetMain.drawString(g, str, (getWidth() >> 1)
                        - (sheetMain.stringWidth(str) >> 1),
                        y, true);
            } else {
                str = messages[76];
                // Wrapped into a box that starts one eighth of the width in, is three quarters of
                // the width wide and fills the lower half.
                sheetSecondary.drawTextInRect(g, str, 0, getWidth() >> 3,
                        getHeight() >> 1, getWidth() - (getWidth() >> 2),
                        getHeight() >> 1, 0, false);
            }
        } else if (state == -1) {
            drawDialog(g, 48);
        }
        // A dialog screen draws no footer.
        if (state != -1) drawFooter(g);
    }

    /**
     * Draws a wrapping background image. If the horizontal position is not in the visible width of the device,
     * a copy is drawn before or after the image so that it is perceived as if it were infinite.
     */
    private void drawWrapped(Graphics g, javax.microedition.lcdui.Image img, int x, int y) {
        // With width 240, x = 500 gives wrapped 20 and a copy at -220; x = 100 draws at 100 and
        // -140; x = -100 draws at -100 and 140; x = -500 gives -20 (Java's % keeps the sign) and
        // 220. Exactly 0 matches no branch, so the image is drawn once.
        int dx = x, dy = y;
        if (dx >= getWidth()) {
            // Positions more than one width to the right are folded back into the screen first.
            int wrapped = dx % getWidth();
            dx = wrapped - getWidth();
            g.drawImage(img, wrapped, dy, 20);
        } else if (dx > 0 && dx < getWidth()) {
            g.drawImage(img, dx, dy, 20);
            dx = dx - getWidth();
        } else if (dx > -getWidth() && dx < 0) {
            g.drawImage(img, dx, dy, 20);
            dx = dx + getWidth();
        } else if (dx < -getWidth()) {
            // Because % keeps the dividend's sign, wrapped lands between -getWidth() and 0 here,
            // and the copy goes one width to its right.
            int wrapped = dx % getWidth();
            dx = wrapped + getWidth();
            g.drawImage(img, wrapped, dy, 20);
        }
        // The second copy always goes at the adjusted dx; anchor 20 is TOP | LEFT.
        g.drawImage(img, dx, dy, 20);
    }

    /**
     * Draws the characters and items of the scrolling scene.
     */
    private void paintBoard(Graphics g) {
        // The hero position is a base plus an offset; the object above the hero is centred on the
        // hero sprite and sits one frame height above it.
        int heroX = cursorX[0] + cursorX[1];
        int heroY = cursorY[0] + cursorY[1];
        int slX = heroX
                + (sprites[0].getFrameWidth() >> 1) - (sprites[1].getFrameWidth() >> 1);
        int slY = heroY - sprites[1].getFrameHeight();
        // bout picks what is drawn at cursorX[2], cursorY[2]; any value outside 1 to 4 draws
        // nothing there.
        if (bout == 1)
            g.drawImage(images[1], cursorX[2], cursorY[2], 20);
        else if (bout == 2)
            sprites[3].draw(g, cursorX[2], cursorY[2]);
        else if (bout == 3)
            sprites[2].draw(g, cursorX[2], cursorY[2]);
        else if (bout == 4) {
            // The hanging item is a white line of images[2]'s height, dropped from a quarter of
            // the way across images[3]'s bottom edge, with images[2] centred at its lower end.
            int x = cursorX[2] + (images[3].getWidth() >> 2);
            int y = cursorY[2] + images[3].getHeight();
            int z = images[2].getHeight();
            g.setColor(16777215);
            g.drawLine(x, y, x, y + z);
            g.drawImage(images[3], cursorX[2], cursorY[2], 20);
            g.drawImage(images[2], x - (images[2].getWidth() >> 1), y + z, 20);
        }
        sprites[0].draw(g, heroX, heroY);
        // Until actionDone is set, images[0] is centred under the sprites[1] object, starting
        // three quarters down its frame; after that only images[7] is drawn.
        if (!actionDone) {
            g.drawImage(images[0], slX + ((sprites[1].getFrameWidth() >> 1) - (images[0]
                    .getWidth() >> 1)), slY + sprites[1].getFrameHeight()
                    - (sprites[1].getFrameHeight() >> 2), 20);
            sprites[1].draw(g, slX, slY);
        } else {
            g.drawImage(images[7], cursorX[3], cursorY[3], 20);
        }

        // During the last second of the run the marker scrolls to the left
        if (levelInfo[1] < 5 && state != -2
                && System.currentTimeMillis() > timestamps[0]
                        + (runDurations[levelInfo[1]] - 1) * 1000L) {
            // cursorX[4] is changed inside paint, so the marker moves 8 pixels per repaint; for
            // run level 0 (15 s) this begins 14000 ms after timestamps[0].
            cursorX[4] -= 8;
            g.drawImage(images[8], cursorX[4], cursorY[4], 20);
        }
    }

    /**
     * Draws the scrolling scene together with its balance meter and timer bar.
     */
    private void paintTimerBar(Graphics g) throws Exception {
        int w = images[4].getWidth();
        int h = images[4].getHeight();
        int x = (getWidth() >> 1) - (w >> 1);
        int y = h << 1;
        // 8.8 fixed point puts balance (0 to 100) across the meter width: for w = 60 and balance
        // 50, 15360/100 = 153, times 50 = 7650, shifted right by 8 gives 29, where the exact value
        // is 30.
        int wSc = (((w << 8) / 100) * balance) >> 8;
        // Sky and ground
        g.setColor(9223416);
        g.fillRect(0, 0, getWidth(), getHeight() >> 1);
        g.setColor(10514456);
        g.fillRect(0, getHeight() >> 1, getWidth(), getHeight() >> 1);
        // Scenery layers; the scene objects are drawn before the last one
        for (int i = 0; i < 6; i++) {
            // The scene objects are painted just before layer 5, so that layer covers them; layer
            // 0 stays fixed at x = 92.
            if (i == 5) paintBoard(g);
            // Layer i scrolls by baseSpin * i, so nearer layers move faster, which gives the
            // parallax effect.
            if (i > 0)
                drawWrapped(g, images[9 + i], baseSpin * i, TILE_MAP_A[i]);
            else
                g.drawImage(images[9 + i], 92, TILE_MAP_A[i], 20);
        }
        // The meter back (images[5]) and its frame (images[4]) share an origin two frame heights
        // down, and the needle images[6] is centred on x + wSc.
        g.drawImage(images[5], x, y, 20);
        g.drawImage(images[4], x, y, 20);
        g.drawImage(images[6], x + wSc - (images[6].getWidth() >> 1), y
                + (h >> 1) - (images[6].getHeight() >> 1), 20);

        // levelInfo[1] below 5 keeps runDurations in range and shows the timer bar; other levels
        // show the score instead.
        if (levelInfo[1] < 5) {
            // Timer bar
            int barWidth = images[5].getWidth();
            int duration = 1000 * runDurations[levelInfo[1]];
            int elapsed = (int) (System.currentTimeMillis() - timestamps[0]);
            int move = 0;
            // The bar stays at 0 in states 9, 10 and -2. Otherwise, for barWidth 100 and a 15000
            // ms run, (100000 << 8) / 15000 = 1706; at 7500 ms this becomes 1706 * 7500 >> 8 =
            // 49980.
            if (state != 9 && state != 10 && state != -2)
                // bar width in 1/1000 units, scaled by the elapsed part of the run
                move = ((((barWidth * 1000) << 8) / duration) * elapsed) >> 8;
            // Dropping the extra factor of 1000 turns 49980 into 49 pixels; the repeated
            // truncation keeps the result just below the exact half of 50.
            move = move / 1000;

            y += h << 1;
            // Black shadow shapes are drawn 2 pixels right and below first; then come the white
            // bar and a 0xC00000 dot offset by -2.
            g.setColor(0);
            g.fillRect(x + 2, y + 2, barWidth, 4);
            g.fillArc(x + move, y, 8, 8, 0, 360);
            g.setColor(16777215);
            g.fillRect(x, y, barWidth, 4);
            g.setColor(12582912);
            g.fillArc(x + move - 2, y - 2, 8, 8, 0, 360);
        } else {
            String scoreText = Integer.toString(score);
            sheetSecondary.drawString(g, scoreText, (getWidth() >> 1)
                    - (sheetSecondary.stringWidth(scoreText) >> 1), y + (h + sheetSecondary.fontHeight()), false);
        }

        // The countdown digit is centred on the canvas in state 10 and only while it is positive.
        if (state == 10 && countdown > 0) {
            String str = Integer.toString(countdown);
            sheetTertiary.drawString(g, str, (getWidth() >> 1)
                    - (sheetTertiary.stringWidth(str) >> 1), (getHeight() >> 1)
                    - (sheetTertiary.fontHeight() >> 1), false);
        }
        if (state == -2) {
            drawDialog(g, 48);
        }
        if (state != -2) drawFooter(g);
    }

    /**
     * Draws a text centred on the label background. Nothing is drawn for a null text.
     */
    private void drawLabel(Graphics g, int x, int y, String str) {
        if (str == null) return;
        // The text is centred on images[8] by subtracting half its width and half the font height
        // from the image's centre.
        int relx = x
                + ((images[8].getWidth() >> 1) - (sheetSecondary
                        .stringWidth(str) >> 1));
        int rely = y
                + ((images[8].getHeight() >> 1) - (sheetSecondary.fontHeight() >> 1));
        g.drawImage(images[8], x, y, 20);
        sheetSecondary.drawString(g, str, relx, rely, false);
    }

    /**
     * Draw the stage and its stage-specific UI.
     */
    private void paintStage(Graphics g) throws Exception {
        boolean left = false, right = false;
        int meterWidth = 0;
        String secondLine = null;
        // Background
        fillWithSpriteScaled(g, images[13]);
        // holdTimer and jitter move the bottom image sideways and up or down from its centred
        // position.
        g.drawImage(images[0], (getWidth() >> 1)
                - (images[0].getWidth() >> 1) + holdTimer,
                getHeight() - images[0].getHeight() + jitter, 20);

        // State 16 is the arithmetic screen: a framed sprite carrying a box, and an expression or
        // countdown shown as labels.
        if (state == 16) {
            int screenHeight = images[1].getHeight();
            int x = (getWidth() >> 1) - (images[1].getWidth() >> 1);
            int y = (getHeight() >> 1) - (screenHeight >> 3);
            g.drawImage(images[1], x, y, 20);
            x += (images[1].getWidth() >> 1)
                    - (sprites[0].getFrameWidth() >> 1);
            y += ((screenHeight >> 2) + (screenHeight >> 3) - images[4].getHeight());
            // cursorColumn and offsetY2 move the sprite and its box together.
            sprites[0].draw(g, x + cursorColumn, y + images[4].getHeight()
                    - (sprites[0].getFrameHeight() >> 1) + offsetY2);
            int boxWidth = images[4].getWidth();
            x += ((sprites[0].getFrameWidth() >> 1) - (boxWidth >> 1));
            g.drawImage(images[4], x + cursorColumn, y + offsetY2, 20);
            int labelWidth = images[8].getWidth();
            int maxW = labelWidth * 3;
            // Two operands and the operator are packed into currentCell
            int code1 = (this.currentCell & 32256) >> 9;
            int code2 = (this.currentCell & 504) >> 3;
            int op = this.currentCell & 7;

            String opText = "+";
            if (op == 0) {
                opText = "+";
            } else if (op == 1) {
                opText = "-";
            } else if (op == 2) {
                opText = "x";
            } else if (op == 3) {
                opText = "\u00f7";
            }

            // A countdown of -1 shows the three expression labels; any other value shows the
            // countdown as one blinking label in the same area.
            if (countdown == -1) {
                int labelX;
                if (mirrored) {
                    labelX = labelWidth;
                } else {
                    // Without mirroring the three labels are right-aligned with one label width of
                    // margin: width 240 and label 30 give x = 120, 150 and 180.
                    labelX = getWidth() - (maxW + labelWidth);
                }
                drawLabel(g, labelX, y, Integer.toString(code1));
                // labelX is advanced inside the argument, so each label is drawn one label width
                // to the right of the one before.
                drawLabel(g, labelX += labelWidth, y, opText);
                drawLabel(g, labelX += labelWidth, y, Integer.toString(code2));
            } else {
                int labelX;
                if (mirrored) {
                    labelX = labelWidth
                            + ((maxW >> 1) - (labelWidth >> 1));
                } else {
                    labelX = getWidth()
                            - ((maxW >> 1) + (labelWidth >> 1) + labelWidth);
                }
                if (highlight)
                    drawLabel(g, labelX, y, Integer.toString(countdown));
            }
            // Remaining seconds
            int remaining = (int) (30L - (System.currentTimeMillis() - timestamps[0]) / 1000L);
            // Unlike the playfield timer, this 30-second count is not clamped, so it can go
            // negative.
            secondLine = Integer.toString(remaining);
            left = true;
            // Energy meter
            meterWidth = (images[2].getWidth() << 8) / combo * count >> 8;
            // The energy meter just computed fills count/combo of images[2]'s width in 8.8 fixed
            // point: width 80, combo 10 and count 3 give 20480/10 = 2048, times 3 = 6144, shifted
            // right by 8 gives 24.
            right = true;
        } else if (state == 19) {
            boolean namedLabels = false;
            int frameRow = 2;
            int z = 0;
            String labelText = null;

            int cellSize = sprites[2].getFrameWidth();
            // The 3x3 grid spreads its leftover space into four gaps; for width 240 and cells of
            // 40, (180 - 120) / 4 = 15.
            int gapX = ((getWidth() - (getWidth() >> 2)) - cellSize * 3) / (3 + 1);
            int gapY = ((getHeight() - (getHeight() >> 1)) - cellSize * 3) / (3 + 1);
            int rowStartX;
            // With those numbers rowStartX = 120 - 82 + 7 = 45, so the columns fall at 45, 100 and
            // 155.
            int x = rowStartX = (getWidth() >> 1)
                    - (((cellSize + (gapX)) * 3) >> 1)
                    + (gapX >> 1);
            int y = (getHeight() >> 1)
                    - (((cellSize + (gapY)) * 3) >> 1)
                    + (gapY >> 1);
            if (levelInfo[2] == 2)
                namedLabels = true;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // An empty cell (0) still advances x, so every column keeps its position.
                    if (board[i * 3 + j] == 0) {
                        x += cellSize + (gapX);
                        continue;
                    }
                    // Value 1 uses frame column 1; value 2 uses column 2 and appears only while
                    // highlight is on within 500 ms of timestamps[3], otherwise it is skipped like
                    // an empty cell.
                    if (board[i * 3 + j] == 1)
                        z = 1;
                    else if (board[i * 3 + j] == 2) {
                        // Flashes briefly after being hit
                        if (highlight
                                && System.currentTimeMillis() < timestamps[3] + 500L)
                            z = 2;
                        else {
                            x += cellSize + (gapX);
                            continue;
                        }
                    }
                    // frameRow counts down from 2, so the top row uses frames 6 to 8 and the
                    // bottom row frames 0 to 2.
                    sprites[2].setFrame((frameRow * 3) + z);
                    sprites[2].draw(g, x + holdTimer, y + jitter);
                    // Variant 1 draws no labels; variant 2 takes names from
                    // cellLabels[currentCellAlt - 1]; the rest show currentCellAlt + 1.
                    // currentCellAlt is read once per cell, so every cell in a pass gets the same
                    // text.
                    if (levelInfo[2] != 1) {
                        if (!namedLabels) {
                            labelText = Integer.toString(currentCellAlt + 1);
                        } else if (cellLabels != null) {
                            labelText = cellLabels[currentCellAlt - 1];
                        }
                        drawLabel(g, x, y, labelText);
                    }
                    int cell;
                    if (levelInfo[2] != 4) {
                        cell = this.currentCell;
                    } else {
                        cell = this.currentCell;
                    }
                    // When currentCell equals pressedCell, the target becomes the centre of the
                    // cell being drawn; later drawn cells overwrite it, so the last one wins.
                    if (cell == pressedCell) {
                        targetX = x + (sprites[2]
                                .getFrameWidth() >> 1);
                        targetY = y
                                + (sprites[2].getFrameHeight() >> 1);
                    }
                    x += cellSize + (gapX);
                }
                x = rowStartX;
                y += cellSize + (gapY);
                frameRow--;
            }
            // sprites[1] is drawn at cursorColumn, offsetY2, raised by three quarters of its frame
            // height.
            sprites[1].draw(g, cursorColumn
                    - (sprites[1].getFrameWidth() >> 3), offsetY2
                    - ((sprites[1].getFrameHeight() >> 1)
                    + (sprites[1].getFrameHeight() >> 2)));
            // Remaining seconds
            int remaining = (int) (45L - (System.currentTimeMillis() - timestamps[1]) / 1000L);
            // This count runs from timestamps[1] over 45 seconds and is not clamped.
            secondLine = Integer.toString(remaining);
            left = true;
            // The goal for variant 5 comes from gridSettings[1]; the meter below fills count/goal
            // of the meter width, the same way as in state 16.
            int goal;
            if (levelInfo[2] != 5)
                goal = gridGoals[levelInfo[2]];
            else
                goal = gridSettings[1];
            // Energy meter
            meterWidth = (images[2].getWidth() << 8) / goal
                    * count >> 8;
            right = true;
        } else if (state == 22) {
            int init_cursorX0 = (getWidth() >> 1)
                    - (sprites[3].getFrameWidth() >> 1);
            int init_cursorY0 = (getHeight() >> 1)
                    - (sprites[3].getFrameHeight() >> 1);

            // Icon slots are spaced 9/8 of an icon width apart, and the row start centres four
            // slots, so fewer than four icons are left-aligned in that space.
            int stepX = (images[9].getWidth() + (images[9].getWidth() >> 3));
            int startX = (getWidth() >> 1) - ((stepX * 4) >> 1);
            int rowY = getHeight() >> 2;
            images[5].getWidth();
            int labelStep = images[8].getWidth() + (images[8].getWidth() >> 1);

            for (int i = 0; i < count; i++) {
                g.drawImage(images[9], startX + (stepX * i), rowY, 20);
            }

            if (highlight)
                sprites[3].draw(g, init_cursorX0, init_cursorY0);

            // The pointer and the dashed line appear only once more than 1000 ms have passed since
            // timestamps[1].
            if (System.currentTimeMillis() > timestamps[1] + 1000L) {
                sprites[4].draw(g, init_cursorX0 + cursorColumn
                        - (sprites[4].getFrameWidth() >> 2), offsetY2);
                g.setColor(0xFFFFFF);

                int arrowsLongitud = getWidth() >> 6;
                // Dashes are an eighth of the sprite height tall with a step of one and a half
                // dashes: a 64-pixel frame gives 8-pixel dashes at 0, 12, 24, 36, 48 and 60.
                int arrowsAltura = sprites[3].getFrameHeight() >> 3;

                // Dashed vertical line through the sprite
                for (int y = init_cursorY0;
                        y < init_cursorY0 + sprites[3].getFrameHeight();
                        y += (arrowsAltura >> 1) + arrowsAltura) {

                    g.fillRect((init_cursorX0 + cursorColumn)
                            - (arrowsLongitud >> 1), y, arrowsLongitud, arrowsAltura);
                }
            }

            int labelY = offsetY2 + sprites[4].getFrameHeight() + (images[8].getHeight() >> 1);
            // baseSpin is read in 8.8 fixed point (>> 8) as the row's scroll offset, and the first
            // label starts labelOffset steps in.
            int labelX = (baseSpin >> 8) + (labelOffset * labelStep);
            for (int i = labelOffset; i < board.length; i++) {
                String str = null;
                // Negative entries leave an empty slot, entries of 10 or more show a blank label,
                // and 0 to 9 show the digit; labelX still advances for each entry.
                if (board[i] >= 0) {
                    if (board[i] < 10) {
                        str = Integer.toString(board[i]);
                    } else {
                        str = " ";
                    }
                    drawLabel(g, labelX, labelY, str);
                }
                labelX += labelStep;
            }

            g.drawImage(
                    images[10],
                    (getWidth() >> 2) - (images[10].getWidth() >> 1),
                    labelY - (Math.abs(images[8].getHeight() - images[10].getHeight()) >> 1),
                    20);

            // markerMode doubles as a message index; -1 hides the caption.
            if (markerMode != -1)
                sheetSecondary.drawString(g, messages[markerMode],
                        (getWidth() >> 1) -
                                (sheetSecondary.stringWidth(messages[markerMode])
                                        >> 1),
                        labelY + images[8].getHeight(), false);

            // The meter here is always measured against 4: count 2 fills half of images[2]'s
            // width.
            meterWidth = (images[2].getWidth() << 8) / 4 * count >> 8;
            right = true;
        } else if (state == 26 || state == 25) {
            g.drawImage(
                    images[7],
                    (getWidth() >> 1) - (images[7].getWidth() >> 1),
                    (getHeight() >> 1) - (images[7].getHeight() >> 1),
                    20);
            // centerX works out to exactly getWidth() >> 1, and centerY is five eighths of the way
            // down images[7].
            int centerX = ((getWidth() >> 1) - (images[7].getWidth() >> 1)) + (images[7].getWidth() >> 1);
            int centerY = ((getHeight() >> 1) - (images[7].getHeight() >> 1)) + ((images[7].getHeight() >> 1) + (images[7].getHeight() >> 3));
            g.drawImage(
                    images[9],
                    centerX - (images[9].getWidth() >> 1),
                    centerY - ((images[9].getHeight() >> 1) + (images[9].getHeight() >> 3)),
                    20);
            g.drawImage(
                    images[11],
                    centerX - (images[11].getWidth() + (images[11]
                            .getWidth() >> 4)),
                    centerY - (images[11].getHeight() + (images[11]
                            .getHeight() >> 3)),
                    20);
            // Only images[12] follows offsetY2; the two images[11] pieces stay fixed around the
            // centre.
            g.drawImage(
                    images[12],
                    centerX - (images[12].getWidth() - (images[12]
                            .getWidth() >> 4)),
                    offsetY2 + (centerY - images[12].getHeight()),
                    20);
            g.drawImage(
                    images[11],
                    centerX + (images[11].getWidth() >> 4),
                    centerY - (images[11].getHeight() - (images[11]
                            .getHeight() >> 3)),
                    20);
        } else if (state == -3) {
            drawDialog(g, 48);
        } else if (state == 100 && countdown > 0) {
            String str = Integer.toString(countdown);
            sheetTertiary.drawString(g, str, (getWidth() >> 1)
                    - (sheetTertiary.stringWidth(str) >> 1), (getHeight() >> 1)
                    - (sheetTertiary.fontHeight() >> 1), false);
        }
        // The timer (left) and meter (right) are drawn only for states 16, 19 and 22 that set the
        // flags, and never for 14 or -3.
        if (state != 14 && state != -3) {
            if (left) {
                // The icon plus the two-digit field are centred, as on the playfield, but a
                // quarter of the icon height from the top.
                int digitsWidth = sheetMain.stringWidth("77");
                int str_x = ((getWidth() >> 1) - (images[6].getWidth() >> 1)) - (digitsWidth >> 1);
                int str_y = images[6].getHeight() >> 2;
                g.drawImage(images[6], str_x, str_y, 20);
                str_x += images[6].getWidth();
                str_y += (Math.abs(images[6].getHeight() - sheetMain.fontHeight()) >> 1);
                sheetMain.drawString(g, secondLine, str_x, str_y, true);
            }
            if (right) {
                int meterBgWidth = images[2].getWidth();
                int str_x = ((getWidth() >> 1) - (meterBgWidth >> 1));
                // The meter sits below the timer icon row, with an extra eighth of its own height
                // as spacing.
                int str_y = (images[6].getHeight() + (images[6].getHeight() >> 2)) + (images[2].getHeight() >> 3);
                g.drawImage(images[2], str_x, str_y, 20);
                // Energy meter, clipped to the current fill
                g.setClip(str_x, str_y, meterWidth, images[2].getHeight());
                g.drawImage(images[3], str_x, str_y, 20);
                // The clip must go back to the full canvas; otherwise drawFooter and later paints
                // would be cut to the meter's fill width.
                g.setClip(0, 0, getWidth(), getHeight());
            }
        }
        if (state != -3)
            drawFooter(g);
    }

}
