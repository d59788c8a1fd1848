/*
 * Draws two screens from fields that the rest of the class fills in: a timed two-sided match and a
 * card-placement board. paintGame renders a layered, horizontally scrolled backdrop with two
 * characters, two progress bars toward per-level targets and a 60-second timer, and switches to a
 * winner scene in state 30. paintResults draws the board image, a row of queued cards, the held
 * card at the cursor and a countdown. drawCellAt and drawCursor paint single cells straight into
 * images[0], so the result persists into every later frame that draws that image. All painters
 * branch on state and read the shared board array, whose slots hold grid cells, the card queue,
 * cursor coordinates and direction values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader extends Canvas implements Runnable {
    private static final int levelSizes[] = {24, 20, 16};
    /**
     * Per-level targets indexed by levelInfo[3]; paintGame reads the player's target and the other
     * side's target from here.
     */
    private static int delays[] = {10, 10, 10, 12, 15, 15, 5};
    private static final int pairTable[] = {0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4};
    /**
     * Countdown lengths in seconds indexed by levelInfo[4]; paintResults counts down from the
     * selected entry.
     */
    private static final int pauseDurations[] = {180, 140, 120, 120, 120, 120, 10};
    /**
     * Y positions of the six backdrop layers images[7] to images[12], in the same order as the
     * layers are drawn.
     */
    private static final int layoutOffsets[] = {14, 20, 44, 14, 126, 128};
    /**
     * Horizontal offset of the overlay sprite for each pose: entries 0 to 7 are for character
     * variant 0 and entries 8 to 15 for variant 1.
     */
    private static final int charPattern[] = {0x28, 0x28, 0x28, 0x26, 0x29, 0x33, 0x17, 0x22, 0x27, 0x27, 0x28, 0x2b, 0x2b, 0x35, 0x12, 0x2b};
    /**
     * Vertical offset of the overlay sprite, indexed the same way as charPattern.
     */
    private static final int charOffsets[] = {0x6, 0x5, 0x6, 0x4, 0x3, 0xc, 0xfffffff5, 0xfffffffb, 0x16, 0x15, 0x15, 0x14, 0x15, 0x11, 0xfffffffc, 0x1};
    /**
     * Queried by isCheatEnabled through getAppProperty.
     */
    private static MIDletBase midlet = null;
    private static Listener bankA = null;
    private static Listener bankC = null;
    public static int cardOrder[] = null;
    private int state;
    private int bestScore;
    private int countA;
    private int countB;
    /**
     * timestamps[0] marks when the current countdown began and timestamps[2] when the queue
     * slide-in began; both are compared against System.currentTimeMillis().
     */
    private long timestamps[];
    public boolean dirty;
    public int levelInfo[] = null;
    /**
     * In paintGame these hold pixel positions of the two characters; paintResults and
     * drawSelection read cursorX[0] and cursorY[0] as grid coordinates instead.
     */
    private int cursorX[];
    private int cursorY[];
    private int offsetX;
    /**
     * Shared game data: paintGame reads board[0] and board[1] as the two sides' counts, and the
     * board painters read cells 0 to 29 (row * 6 + column), queue slots 30 to 34, score 35, cursor
     * 36 and 37, step count 38, direction 39 and board[40].
     */
    private int board[];
    private int bonusCounters[];
    private boolean actionDone;
    private int cardTypes[];
    private int cardPositions[];
    private long pieceTimes[];
    private boolean pieceFlags[];
    private int countdown;
    private boolean highlight;
    private int animIndex;
    private int cardIndices[];
    private int cardStates[];
    private Image images[];
    private Animation sprites[];
    public static String statusText = null;
    public static String appVendor = null;
    static boolean cheatEnabled = false;

    /**
     * Only the exact property text "True" enables the mode. A missing property, any other text or
     * any exception, including the NullPointerException raised while midlet is still null, yields
     * false.
     */
    private static boolean isCheatEnabled() {
        String cheatValue = null;
        try {
            cheatValue = ((MIDlet) midlet).getAppProperty("Cheat");
        } catch (Exception exception) {
            return false;
        }
        if (cheatValue != null) {
            if (cheatValue.compareTo("True") == 0) {
                return true;
            }
            if (cheatValue.compareTo("False") == 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * State 27 draws nothing at all. Otherwise the backdrop is drawn first, then the bars, the
     * timer and the dialog or footer, so that later elements overlap earlier ones.
     */
    private void paintGame(Graphics graphics) throws Exception {
        if (state != 27) {
            int blockHeight = images[0].getHeight();
            int barTop = images[0].getHeight();
            int barHeight = images[0].getHeight();
            // With cheatEnabled the player needs a single win, so the right bar is full after one
            // win.
            int playerWinTarget = cheatEnabled ? 1 : delays[levelInfo[3]];
            int aiWinTarget = delays[levelInfo[3]];
            // The first character drawn is mirrored, the second is not
            int transform = 2;
            // Levels above 3 cap the other side's target at delays[3]; on level 5 the player's
            // target comes from bonusCounters[0] when that array exists.
            if (levelInfo[3] > 3) {
                aiWinTarget = delays[3];
                if (levelInfo[3] == 5) {
                    if (bonusCounters != null) {
                        playerWinTarget = bonusCounters[0];
                    }
                }
            }
            graphics.setColor(0x8cbcf8);
            // Sky colour fills the top half and ground colour the bottom half; getHeight() >> 1 is
            // the split, e.g. 160 on a 320-pixel canvas.
            graphics.fillRect(0, 0, getWidth(), getHeight() >> 1);
            graphics.setColor(0xa07018);
            graphics.fillRect(0, getHeight() >> 1, getWidth(), getHeight() >> 1);
            if (state != 30) {
                // Layers 0 and 1 are drawn fixed at x 0, and layers 2 to 5 go through drawWrapped
                // with a scroll of -offsetX. The characters are drawn inside the pass for layer 5,
                // just before that layer's image, so layer 5 is painted over them.
                for (int tileIndex = 0; tileIndex < 6; tileIndex++) {
                    if (tileIndex == 5) {
                        int animFrame = 2 + cardIndices[1];
                        // Side 1 is painted before side 0, so side 0 overlaps it; cardIndices
                        // selects which of the two body sprites each side uses.
                        sprites[animFrame].paint(graphics, cursorX[1] - offsetX, cursorY[1]);
                        if (cardStates[1] == 5) {
                            // images[6] is centred on the body sprite by subtracting half its size
                            // from half the sprite's size; anchor 0x14 is Graphics.TOP |
                            // Graphics.LEFT.
                            graphics.drawImage(images[6], cursorX[1] - offsetX + ((sprites[animFrame].getWidth() >> 1) - (images[6].getWidth() >> 1)), cursorY[1] + ((sprites[animFrame].getHeight() >> 1) - (images[6].getHeight() >> 1)), 0x14);
                        }
                        animFrame = 0 + cardIndices[0];
                        sprites[animFrame].paint(graphics, cursorX[0] - offsetX, cursorY[0]);
                        if (cardStates[0] == 5) {
                            graphics.drawImage(images[6], cursorX[0] - offsetX + ((sprites[animFrame].getWidth() >> 1) - (images[6].getWidth() >> 1)), cursorY[0] + ((sprites[animFrame].getHeight() >> 1) - (images[6].getHeight() >> 1)), 0x14);
                        }
                        // Runs for side 1 first, so side 1 takes transform 2 and side 0 takes 0
                        // after the reset at the bottom of the loop.
                        for (int looping = 1; looping >= 0; looping--) {
                            int cardIndex = cardPositions[looping];
                            if (cardIndices[looping] == 1) {
                                // Variant 1 uses the second half of charPattern and charOffsets;
                                // e.g. pose 3 on variant 1 reads entry 11.
                                cardIndex += 8;
                            }
                            // Side 0 adds the table offset directly. Side 1 is mirrored, so its
                            // offset is measured from the body's right edge: body width minus
                            // table offset minus overlay width.
                            int randomTilePosition = looping == 0 ? charPattern[cardIndex] : (((sprites[0 + cardIndices[looping]].getWidth() - charPattern[cardIndex]) - sprites[4 + cardIndices[looping]].getWidth()));
                            int verticalJitter = charOffsets[cardIndex];
                            sprites[4 + cardIndices[looping]].setAnimationState(cardTypes[looping], cardPositions[looping], pieceTimes[looping], pieceFlags[looping]);
                            sprites[4 + cardIndices[looping]].paintTransformed(graphics, cursorX[looping] + randomTilePosition - offsetX, cursorY[looping] + verticalJitter, transform);
                            transform = 0;
                        }
                    }
                    if (tileIndex > 1) {
                        drawWrapped(graphics, images[7 + tileIndex], -offsetX, layoutOffsets[tileIndex]);
                        continue;
                    }
                    graphics.drawImage(images[7 + tileIndex], 0, layoutOffsets[tileIndex], 0x14);
                }
            } else if (state == 30) {
                // The side whose count board[0] equals the player's target is treated as the
                // winner. playerSide picks which of images[4] and images[5] is drawn, and aiSide
                // gets the animated sprites[6] with a label image under it.
                int aiSide = 0;
                int playerSide = 0;
                if (board[0] == playerWinTarget) {
                    aiSide = 0;
                    playerSide = 1;
                } else {
                    aiSide = 1;
                    playerSide = 0;
                }
                for (int backgroundIndex = 0; backgroundIndex < 6; backgroundIndex++) {
                    if (backgroundIndex == 5) {
                        graphics.drawImage(images[4 + playerSide], cursorX[playerSide], cursorY[playerSide], 0x14);
                        if (actionDone) {
                            graphics.drawImage(images[6], cursorX[playerSide] + ((images[4].getWidth() >> 1) - (images[6].getWidth() >> 1)), cursorY[playerSide] + ((images[4].getHeight() >> 1) - (images[6].getHeight() >> 1)), 0x14);
                            // The images[6] marker is drawn once per set of actionDone, because
                            // painting clears the flag.
                            actionDone = false;
                        }
                        sprites[6].paint(graphics, cursorX[aiSide], cursorY[aiSide]);
                        graphics.drawImage(images[2 + aiSide], cursorX[aiSide] + 8, cursorY[aiSide] + sprites[6].getHeight(), 0x14);
                    }
                    if (backgroundIndex > 1) {
                        drawWrapped(graphics, images[7 + backgroundIndex], -offsetX, layoutOffsets[backgroundIndex]);
                        continue;
                    }
                    graphics.drawImage(images[7 + backgroundIndex], 0, layoutOffsets[backgroundIndex], 0x14);
                }
            }
            // Two progress bars; the left one is mirrored and fills from its right end
            for (int barIndex = 0; barIndex < 2; barIndex++) {
                int maxWidth = images[0].getWidth();
                int maxHeight = images[0].getHeight();
                // Shift binds after subtraction, so the result is (width - 2 * barWidth) / 4. For
                // example, a 240-pixel canvas with 80-pixel bars gives a margin of 20, with bar 0
                // at x 20 and bar 1 at x 140.
                int margin = getWidth() - (maxWidth << 1) >> 2;
                int startX;
                int frameX;
                if (barIndex == 0) {
                    startX = margin;
                    frameX = margin;
                } else {
                    frameX = startX = getWidth() - (maxWidth + margin);
                }
                int fillWidth;
                int barTransform;
                if (barIndex == 0) {
                    if (board[1] == aiWinTarget) {
                        fillWidth = maxWidth;
                    } else {
                        // The division is done before the multiply, so the fill grows in whole
                        // steps. With an 80-pixel bar and a target of 15, each win adds 5 pixels
                        // (70 after 14 wins), and the equality branch makes the bar full at 15.
                        fillWidth = maxWidth / aiWinTarget * board[1];
                    }
                    // The left bar is drawn with transform 2 (Sprite.TRANS_MIRROR) and shifted
                    // right by the unfilled part, so it fills from its right end toward the
                    // centre.
                    startX += maxWidth - fillWidth;
                    barTransform = 2;
                } else {
                    if (board[0] == playerWinTarget) {
                        fillWidth = maxWidth;
                    } else {
                        fillWidth = maxWidth / playerWinTarget * board[0];
                    }
                    barTransform = 0;
                }
                // Clamps the fill width so drawRegion never reads past the bar image's width.
                if (fillWidth > maxWidth) {
                    fillWidth = maxWidth;
                }
                // images[1] is the fill, clipped to fillWidth; images[0] is the full-width frame
                // drawn over it.
                graphics.drawRegion(images[1], 0, 0, fillWidth, barHeight, barTransform, startX, barTop, 0x14);
                graphics.drawRegion(images[0], 0, 0, maxWidth, maxHeight, barTransform, frameX, blockHeight, 0x14);
            }
            // Seconds left out of 60 since timestamps[0]; for example, 45 seconds elapsed shows
            // 15. The value can go negative if the state does not change.
            int scoreLimit = (int) (60L - (System.currentTimeMillis() - timestamps[0]) / 1000L);
            if (state == 28) {
                // During state 28 the countdown digit is centred on the canvas in bankC, and the
                // timer stays at 60.
                if (countdown > 0) {
                    String countdownText = Integer.toString(countdown);
                    int countdownX = (getWidth() >> 1) - (bankC.stringWidth(countdownText) >> 1);
                    int countdownY = (getHeight() >> 1) - (bankC.getHeight() >> 1);
                    bankC.drawString(graphics, countdownText, countdownX, countdownY, false);
                }
                scoreLimit = 60;
            } else if (state == -4) {
                scoreLimit = 60;
            }
            String timeText = Integer.toString(scoreLimit);
            int timeX = (getWidth() >> 1) - (bankA.stringWidth(timeText) >> 1);
            int timeY = images[0].getHeight();
            bankA.drawString(graphics, timeText, timeX, timeY, true);
            // State -4 shows the dialog in place of the footer, and its timer also stays at 60.
            if (state == -4) {
                drawDialog(graphics, 48);
            }
            if (state != -4) {
                drawFooter(graphics);
            }
        }
    }

    /**
     * Maps a cell value to the transform used when painting it, depending on direction board[39];
     * value 3 uses board[40] instead. For example, value 8 gives 6 when board[39] is 2 and 1
     * otherwise. Unmatched cases give 0.
     */
    private int getTileFrame(int value) {
        int tileValue = board[39];
        int tileFrame = 0;
        if (value == 5) {
            tileFrame = 5;
        } else if (value == 6) {
            if (tileValue == 3) {
                tileFrame = 4;
            }
        } else if (value == 7) {
            if (tileValue == 3) {
                tileFrame = 5;
            } else {
                tileFrame = 2;
            }
        } else if (value == 8) {
            if (tileValue == 2) {
                tileFrame = 6;
            } else {
                tileFrame = 1;
            }
        } else if (value == 9) {
            if (tileValue == 2) {
                tileFrame = 7;
            } else {
                tileFrame = 3;
            }
        } else if (value == 2) {
            if (tileValue == 0) {
                tileFrame = 6;
            } else if (tileValue == 3) {
                tileFrame = 3;
            }
        } else if (value == 3) {
            int cardState = board[40];
            if (cardState == 1) {
                tileFrame = 5;
            } else if (cardState == 3) {
                tileFrame = 3;
            }
        }
        return tileFrame;
    }

    /**
     * Picks a frame from the value: 10 gives frame 6, values 0 to 3 keep their own number, other
     * values up to 5 (including negatives) give frame 4, and values above 5 give frame 5. The
     * transform comes from getTileFrame.
     */
    private void drawCard(Graphics graphics, int cardValue, int x, int y, boolean reveal) {
        int tileFrame = getTileFrame(cardValue);
        int imageBankIndex = 0;
        int cardFrame = 4;
        if (cardValue == 10) {
            cardFrame = 6;
        } else if (cardValue <= 5) {
            if (cardValue == 0) {
                cardFrame = 0;
            } else if (cardValue == 2) {
                cardFrame = 2;
            } else if (cardValue == 3) {
                cardFrame = 3;
            } else if (cardValue == 1) {
                cardFrame = 1;
            }
        } else {
            cardFrame = 5;
        }
        // Unrevealed cards use sprite bank 2 with the frame lowered by 4; e.g. a hidden 10 shows
        // frame 2 of sprites[2].
        if (!reveal) {
            cardFrame -= 4;
            imageBankIndex = 2;
        }
        sprites[imageBankIndex].setFrame(cardFrame);
        sprites[imageBankIndex].paintTransformed(graphics, x, y, tileFrame);
    }

    /**
     * Values above 10 and positions outside the 6 by 5 grid are ignored.
     */
    private void drawCellAt(int cardValue, int gridX, int gridY) {
        if (cardValue > 10) {
            return;
        }
        if ((gridX < 0) || (gridX >= 6) || (gridY < 0) || (gridY >= 5)) {
            return;
        }
        int cellSize = sprites[0].getWidth();
        int x = gridX * cellSize;
        int y = gridY * cellSize;
        // Draws into images[0], so the change persists in the board image rather than only on
        // screen.
        Graphics graphics = images[0].getGraphics();
        // Value 0 is drawn first as the empty base, so the new card covers whatever the cell
        // showed before.
        drawCard(graphics, 0, x, y, true);
        drawCard(graphics, cardValue, x, y, true);
    }

    /**
     * Repaints the cell at board[36], board[37] in images[0]. Growing values are clipped to a
     * strip whose length is board[38] steps, and other values are painted whole with the
     * getTileFrame transform.
     */
    private void drawCursor() {
        Graphics graphics = null;
        int gridX = board[36];
        int gridY = board[37];
        int cardValue = 0;
        int progressWidth = 0;
        int sliceHeight = 0;
        int targetHeight = 0;
        int tileValue = 0;
        int tileFrame = 0;
        if ((gridX < 0) || (gridX >= 6) || (gridY < 0) || (gridY >= 5)) {
            return;
        }
        // The grid is stored row-major, six cells per row; e.g. column 2 of row 3 is board[20].
        cardValue = board[(gridY * 6) + gridX];
        if (cardValue > 10) {
            return;
        }
        graphics = images[0].getGraphics();
        int cellSize = sprites[0].getWidth();
        int x = gridX * cellSize;
        int y = gridY * cellSize;
        if ((cardValue == 4) || (cardValue == 5) || (cardValue == 10) || (cardValue == -2) || (cardValue == -3) || (cardValue == 2) || (cardValue == 3)) {
            // Clip the cell to a strip of board[38] steps on the side given by board[39]
            progressWidth = (sprites[0].getHeight() / sprites[0].getFrameCount(8));
            tileValue = board[39];
            int clipX = x;
            int clipY = y;
            if (cardValue == 4) {
                sliceHeight = cellSize;
                targetHeight = progressWidth * board[38];
                if (tileValue == 2) {
                    // Direction 2 anchors the vertical strip at the bottom of the cell, so it
                    // grows upward.
                    clipY = (y + cellSize) - targetHeight;
                }
            } else if (cardValue == 5) {
                tileFrame = 5;
                sliceHeight = progressWidth * board[38];
                targetHeight = cellSize;
                if (tileValue == 0) {
                    // Direction 0 anchors the horizontal strip at the cell's right edge.
                    clipX = (x + cellSize) - sliceHeight;
                }
            } else if ((cardValue == 10) || (cardValue == -2) || (cardValue == -3)) {
                if ((tileValue == 2) || (tileValue == 3)) {
                    sliceHeight = cellSize;
                    targetHeight = progressWidth * board[38];
                    if (tileValue == 2) {
                        clipY = (y + cellSize) - targetHeight;
                    } else {
                        tileFrame = 3;
                    }
                } else {
                    tileFrame = 5;
                    sliceHeight = progressWidth * board[38];
                    targetHeight = cellSize;
                    if (tileValue == 0) {
                        clipX = (x + cellSize) - sliceHeight;
                    }
                }
            } else if (cardValue == 2) {
                if ((tileValue == 2) || (tileValue == 3)) {
                    sliceHeight = cellSize;
                    targetHeight = progressWidth * board[38];
                    if (tileValue == 2) {
                        clipY = (y + cellSize) - targetHeight;
                    } else {
                        tileFrame = 3;
                    }
                } else {
                    tileFrame = 6;
                    sliceHeight = progressWidth * board[38];
                    targetHeight = cellSize;
                    clipX = (x + cellSize) - sliceHeight;
                }
            } else {
                if ((tileValue == 2) || (tileValue == 3)) {
                    sliceHeight = cellSize;
                    targetHeight = progressWidth * board[38];
                    if (tileValue != 2) {
                        clipY = (y + cellSize) - targetHeight;
                        tileFrame = 3;
                    }
                } else {
                    tileFrame = 5;
                    sliceHeight = progressWidth * board[38];
                    targetHeight = cellSize;
                    clipX = (x + cellSize) - sliceHeight;
                }
            }
            // MIDP's Image.getGraphics returns a new Graphics object on each call, so this clip
            // affects only this one paint.
            graphics.setClip(clipX, clipY, sliceHeight, targetHeight);
        } else {
            tileFrame = getTileFrame(cardValue);
        }
        sprites[0].setAnimationState(cardTypes[0], cardPositions[0], pieceTimes[0], pieceFlags[0]);
        sprites[0].paintTransformed(graphics, x, y, tileFrame);
    }

    /**
     * Paints the held card board[34] into images[0] at the grid position in cursorX[0],
     * cursorY[0].
     */
    private void drawSelection() {
        int cardValue = board[34];
        drawCellAt(cardValue, cursorX[0], cursorY[0]);
    }

    /**
     * Drawn only in state 35 or -5.
     */
    private void paintResults(Graphics graphics) throws Exception {
        if ((state == 35) || (state == -5)) {
            int pauseSeconds = 0;
            // Width of three digits, reserved to the right of the timer icon.
            int spaceParts = bankA.stringWidth("777");
            int cardSize = sprites[0].getWidth();
            // Queue cards are spaced one-eighth of a card apart; e.g. a 16-pixel card gives an
            // 18-pixel step.
            int discardX = cardSize + (cardSize >> 3);
            int boardOffsetY = 0;
            String scoreText = Integer.toString(board[35]);
            drawTiledBackground(graphics, images[1]);
            // The countdown is computed only while actionDone is false; otherwise it shows 0.
            if (!actionDone) {
                pauseSeconds = pauseDurations[levelInfo[4]];
                if (levelInfo[4] == 5) {
                    pauseSeconds = bonusCounters[0];
                }
                // Seconds left since timestamps[0], floored at 0; e.g. a 120-second level with 30
                // seconds elapsed shows 90.
                pauseSeconds = (int) (pauseSeconds - (System.currentTimeMillis() - timestamps[0]) / 1000L);
                if (pauseSeconds < 0) {
                    pauseSeconds = 0;
                }
                // Can only be reached when bonusCounters[0] is larger than the level's duration;
                // it then hides the timer icon and text.
                if (pauseSeconds > pauseDurations[levelInfo[4]]) {
                    highlight = false;
                }
            }
            if (state == -5) {
                pauseSeconds = pauseDurations[levelInfo[4]];
            }
            String timerText = Integer.toString(pauseSeconds);
            // Right-aligns the icon and the reserved digit width against the right edge of the
            // centred board image.
            int timerX = ((getWidth() >> 1) + (images[0].getWidth() >> 1)) - (images[2].getWidth() + spaceParts);
            int timerY = (images[2].getHeight() >> 1) + (images[2].getHeight() >> 4);
            if (highlight) {
                graphics.drawImage(images[2], timerX, timerY, 0x14);
            }
            int timerTextX = timerX + images[2].getWidth();
            int timerTextY = timerY + (Math.abs(images[2].getHeight() - bankA.getHeight()) >> 1);
            if (highlight) {
                bankA.drawString(graphics, timerText, timerTextX, timerTextY, true);
            }
            // The board image is centred horizontally, and it starts one and a quarter sprite
            // heights below the timer.
            int boardX = (getWidth() >> 1) - (images[0].getWidth() >> 1);
            int boardStartY = timerY + (sprites[0].getHeight() + (sprites[0].getHeight() >> 2));
            graphics.drawImage(images[0], boardX, boardStartY, 0x14);
            int rowY = boardStartY + (images[0].getHeight() + (sprites[0].getHeight() >> 2));
            sprites[0].setFrame(0);
            sprites[0].paint(graphics, boardX, timerTextY);
            int labelX = boardX + (Math.abs(sprites[0].getWidth() - bankA.stringWidth(scoreText)) >> 1);
            int labelY = timerTextY + (Math.abs(sprites[0].getHeight() - bankA.getHeight()) >> 1);
            bankA.drawString(graphics, scoreText, labelX, labelY, true);
            // Start x that centres a five-card row under the board.
            int scoreWidth = boardX + ((images[0].getWidth() >> 1) - ((5 * discardX) >> 1));
            graphics.drawImage(images[3], boardX, rowY - (sprites[0].getHeight() >> 2), 0x14);
            // The row of upcoming cards slides in during the first second after timestamps[2]
            if (System.currentTimeMillis() < (timestamps[2] + 1000L)) {
                // The offset starts at one card step and drops to about 0 after a second. With a
                // step of 18, the divisor is 55, so at 550 ms the offset is 8.
                boardOffsetY = discardX - (int) (System.currentTimeMillis() - timestamps[2]) / (1000 / discardX);
            }
            // Queue slot 34, the held card, is drawn leftmost, face up and framed by images[4].
            // Slots 33 down to 30 follow to the right face down.
            for (int placement = 4; placement >= 0; placement--) {
                if (placement != 4) {
                    drawCard(graphics, board[30 + placement], scoreWidth + boardOffsetY, rowY, false);
                } else {
                    drawCard(graphics, board[30 + placement], scoreWidth + boardOffsetY, rowY, true);
                    // The frame is drawn at the unshifted x, so during the slide-in the card moves
                    // under a fixed frame.
                    graphics.drawImage(images[4], scoreWidth, rowY, 0x14);
                }
                scoreWidth += discardX;
            }
            // Grid coordinates are scaled by the sprite size and added to the board's on-screen
            // origin.
            int selectionX = boardX + cursorX[0] * sprites[0].getWidth();
            int selectionY = boardStartY + cursorY[0] * sprites[0].getHeight();
            drawCard(graphics, board[34], selectionX, selectionY, true);
            sprites[1].paint(graphics, selectionX, selectionY);
            if (state == -5) {
                int placement = 0;
                // pairTable holds triples of column, row and value. animIndex counts the integers
                // consumed, so 6 draws the first two triples and 18 draws all six.
                while (placement < animIndex) {
                    int cellX = pairTable[placement++] * cardSize;
                    int cellY = pairTable[placement++] * cardSize;
                    int cardValue = pairTable[placement++];
                    drawCard(graphics, cardValue, boardX + cellX, boardStartY + cellY, true);
                }
                drawDialog(graphics, 48);
            }
            if (state != -5) {
                drawFooter(graphics);
            }
        }
    }
}
