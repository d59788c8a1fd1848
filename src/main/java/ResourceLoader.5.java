/*
 * Runs a timed canvas mini-game as an integer state machine: setup (state 9, or once through -2),
 * a one-second-per-tick countdown (10), live play (11), a catch animation (12) and a timeout
 * finish (13), with both endings entering state 18. Each updateFrame call advances one step, and
 * during play it runs the timer, balance, score, hazard and scrolling updates in that order. These
 * steps share the cursorX/cursorY slot arrays, phase, balance and timestamps. Slot 0 is the player
 * base, slot 1 its offset, slot 2 the hazard, slot 3 the result item and slot 4 a further image.
 * Helpers also build a random track with -1 gaps and pick packed tile values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
  private static final int[] FRAME_OFFSETS_A = { 22528, 16384, 16384 };
  private static final int[] ENEMY_LIMITS = { 6, 8, 8, 10, 12, 9, 3 };
  private static final int[] TIMER_LIMITS = { 60, 48, 38, 24, 18, 12 };
  private static final int[] SPAWN_TABLE = { 0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1,
      5, 3, 1, 9, 3, 0, 4 };
  private static final int[] SPEED_TABLE = { 15, 20, 25, 30, 35, 1 };
  private static final int[] TILE_MAP_A = { 14, 20, 44, 14, 126, 128 };
  private static final int[] FLAG_TABLE = { 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1 };
  private static final int[] STEP_DELAYS = { 2000, 80, 750, 125, 750, 125,
      750, 125, 80 };
  private static final int[] PHASE_TABLE = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0,
      0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1 };
  private static final int[] ACTION_TABLE = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3,
      1, 4, 2, 0, 3, 0, 3, 0, 3, 0, 3, 1, 1 };
  private static final int[] DURATION_TABLE = { 2000, 80, 80, 500, 125, 500,
      125, 500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 125, 500, 125, 500,
      125, 80, 80 };
  private static final int[] VISIBLE_TABLE = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 1,
      1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
  private static final int[] LAYOUT_TABLE = { 4, 2, 2, 0, 3, 0, 3, 0, 3, 0, 3,
      1, 4, 2, 0, 3, 0, 2, 3, 0, 3, 0, 3, 1, 1, 1 };
  private static final int[] EXTRA_TABLE = { 2000, 80, 80, 500, 125, 500, 125,
      500, 125, 500, 125, 80, 2000, 80, 500, 125, 500, 80, 125, 500, 125, 500,
      125, 80, 80, 80 };
  private static int[] cachedTableY;
  private static int[] cachedTableZ;
  private static int[] cachedTableAa;
  private static final int[] COLOR_R = { 43, 60, 54, 51, 58, 56 };
  private Image background = null;
  private int state;
  private boolean initialized;
  private long stateStartTime;
  /**
   * Index 0 marks the start of play, 1 the start of the current phase and 2 the release time used
   * for the 2000 ms release window.
   */
  private long[] timestamps;
  public boolean dirty;
  public int[] levelInfo = null;
  private int score;
  private int[] cursorX;
  private int[] cursorY;
  private int cursorColumn;
  private int offsetY2;
  private int count;
  private int drift;
  private int[] board;
  private boolean actionDone;
  private int baseSpin;
  /**
   * Starts at 50 and leans the catch point in phase 2. Divided by 20 it also picks the sprites[1]
   * animation.
   */
  private int balance;
  private int combo;
  private int level;
  private int countdown;
  private int phase;
  private boolean scrolling;
  private boolean releaseFlag;
  private boolean firstRound;
  private Image[] images;
  private Animation[] sprites;
  public static String titleText = null;

  /**
   * Moves the current phase's hazard one frame. It sets state 12 on contact, or sets hit once the
   * hazard has left the screen or its time is up. Hit rolls the next phase, and a catch places the
   * result item.
   */
  private void updateHazards() {
    long now = System.currentTimeMillis();
    boolean hit = false;
    if ((phase == 1) || (phase == 2)) {
      int spriteWidth = 0;
      if (phase == 1) {
        spriteWidth = images[1].getWidth();
        int frameWidth = sprites[0].getFrameWidth();
        int frameHeight = sprites[0].getFrameHeight();
        cursorX[2] -= 9;
        // The hazard's hit box is the central half of its image, inset by a quarter on each side.
        int hitX = cursorX[2] + (spriteWidth >> 2);
        int hitY = cursorY[2] + (spriteWidth >> 2);
        int hitW = spriteWidth >> 1;
        int hitH = spriteWidth >> 1;
        // The player box is a quarter of the frame wide, centred on the frame, and covers the
        // middle half of its height. A 40-pixel frame gives 40 - (20 + 10) = 10.
        int boxW = frameWidth - ((frameWidth >> 1) + (frameWidth >> 2));
        if (anyCornerInRect(hitX, hitY, hitW, hitH, cursorX[0] + cursorX[1] + (frameWidth >> 1) - (boxW >> 1), cursorY[0] + cursorY[1] + (frameHeight >> 2), boxW, frameHeight - (frameHeight >> 1))) {
          state = 12;
        }
      }
      else if (phase == 2) {
        spriteWidth = sprites[3].getFrameWidth();
        int targetX = cursorX[0] + cursorX[1] + (sprites[0].getFrameWidth() >> 1);
        int targetY = ((cursorY[0] + cursorY[1]) - sprites[1].getFrameHeight());
        cursorX[2] -= 7;
        // shift the catch point towards the side the balance leans to
        if (balance > 50) {
          if (balance > 80) {
            targetX += 50;
          } else if (balance > 60) {
            targetX += 25;
          }
        } else if (balance < 20) {
          targetX -= 50;
        } else if (balance < 40) {
          targetX -= 25;
        }
        int px = cursorX[2];
        int py = cursorY[2];
        int halfW = spriteWidth >> 1;
        int spriteHeight = sprites[3].getFrameHeight();
        int probeX = targetX;
        int probeY = targetY;
        // While released, the probe point sits one hazard frame height plus one pixel lower.
        if (releaseFlag) {
          probeY += (sprites[3].getFrameHeight() + 1);
        }
        if (pointInRect(probeX, probeY, px, py, halfW, spriteHeight)) {
          sprites[3].setAnimation(1);
          state = 12;
        }
        sprites[3].nextFrame();
      }
      // A hazard whose right edge has passed x = 0 counts as cleared, not caught.
      if ((cursorX[2] + spriteWidth) < 0) {
        hit = true;
      }
    } else if (phase == 3) {
      if (sprites[2].getAnimation() == 0) {
        int spriteHeight = sprites[2].getFrameHeight();
        // Phase 3 rises by half its frame height per call until it reaches limitY. It then
        // switches to animation 1 and slides left 6 pixels per call until it is off screen.
        int limitY = TILE_MAP_A[3] + images[12].getHeight() - spriteHeight;
        cursorX[2]++;
        cursorY[2] -= spriteHeight >> 1;
        if (cursorY[2] <= limitY) {
          cursorY[2] = limitY;
          sprites[2].setAnimation(1);
        }
      } else {
        cursorX[2] -= 6;
        if ((cursorX[2] + sprites[2].getFrameWidth()) < 0) {
          hit = true;
        }
      }
    } else if (phase == 4) {
      // Phase 4 slides in from the right for 4000 ms after the phase began, stopping once
      // images[3] fits at the right edge. After that it slides back out and is cleared past width
      // plus the images[2] width.
      if ((now) < (timestamps[1] + 4000L)) {
        cursorX[2] -= 4;
        if ((cursorX[2]) < (getWidth() - images[3].getWidth())) {
          cursorX[2] = (getWidth() - images[3].getWidth());
        }
      } else {
        cursorX[2] += 4;
        if ((cursorX[2]) > (getWidth() + images[2].getWidth())) {
          hit = true;
        }
      }
    } else if (phase == 0 && now > timestamps[1] + 8000L) {
      hit = true;
    }
    if ((hit) && state != 12) {
      releaseFlag = false;
      rollNextPhase();
      return;
    } else if (state == 12) {
      // The result item is centred horizontally on the player frame and sits directly above it.
      int baseX = cursorX[0] + cursorX[1];
      int baseY = cursorY[0] + cursorY[1];
      int resultX = baseX + (sprites[0].getFrameWidth() >> 1) - (sprites[1].getFrameWidth() >> 1);
      int resultY = baseY - sprites[1].getFrameHeight();
      cursorX[3] = resultX;
      cursorY[3] = resultY;
      actionDone = true;
      sprites[0].setAnimation(0);
    }
  }

  /**
   * Eases the player offset in cursorX[1] toward each phase's resting spot and handles the
   * vertical lift. It also ends the release window.
   */
  private void updateScrolling() {
    if (phase == 1 || phase == 2 || phase == 0) {
      if (cursorX[1] < 0) {
        // Steps are a sixteenth of the frame width, for example 4 pixels for a 64-pixel frame, and
        // are clamped so the offset never overshoots 0.
        cursorX[1] += sprites[0].getFrameWidth() >> 4;
        if (cursorX[1] > 0) {
          cursorX[1] = 0;
        }
      } else if (cursorX[1] > 0) {
        cursorX[1] -= sprites[0].getFrameWidth() >> 4;
        if (cursorX[1] < 0) {
          cursorX[1] = 0;
        }
      }
      if (sprites[0].getAnimation() != 0) {
        sprites[0].setAnimation(0);
      }
    } else if (phase == 3) {
      int target = -(sprites[0].getFrameWidth() >> 2);
      if (cursorX[1] != target) {
        cursorX[1] -= sprites[0].getFrameWidth() >> 4;
        if (cursorX[1] < target) {
          cursorX[1] = target;
        }
      }
      if (sprites[0].getAnimation() != 1 && state != 12) {
        sprites[0].setAnimation(1);
      }
    } else if (phase == 4) {
      int frameWidth = sprites[0].getFrameWidth();
      int headWidth = images[2].getWidth();
      int sheetWidth = images[3].getWidth();
      // The target leaves room at the right for the player frame, both images and half their
      // combined width. An offset above the target snaps straight onto it, because the step only
      // adds and is then clamped.
      int target = (getWidth() - (frameWidth + headWidth + sheetWidth + ((headWidth + sheetWidth) >> 1)));
      if (cursorX[1] != target) {
        cursorX[1] += sprites[0].getFrameWidth() >> 4;
        if (cursorX[1] > target) {
          cursorX[1] = target;
        }
      }
      if (sprites[0].getAnimation() != 0) {
        sprites[0].setAnimation(0);
      }
    }
    // A lift climbs 8 pixels per call to -48, which takes six calls, then drops back to 0 at the
    // same rate.
    if (scrolling && cursorY[1] > -48) {
      cursorY[1] -= 8;
      if (cursorY[1] <= -48) {
        scrolling = false;
      }
    } else if (!scrolling && cursorY[1] != 0) {
      cursorY[1] += 8;
      if (cursorY[1] >= 0) {
        cursorY[1] = 0;
      }
    }
    // In phase 2 the release flag stays set here, and only the cleared-hazard path in
    // updateHazards resets it.
    if (releaseFlag && phase != 2) {
      if (System.currentTimeMillis() > (timestamps[2] + 2000L)) {
        releaseFlag = false;
      }
    }
  }

  /**
   * Advances the game by one state step. It then counts baseSpin down and sets the balance and
   * player animations, unless a setup branch returned early.
   */
  private void updateFrame() throws Exception {
    if (state == 9 || state == -2) {
      if (state == 9) {
        count = 1;
        combo = 0;
        int difficulty = levelInfo[1];
        level = difficulty;
        // Difficulty values 5 and 0 both start at level 1.
        if (difficulty == 5) {
          level = 1;
        }
        if (level == 0) {
          level++;
        }
        countdown = 3;
        phase = 0;
        balance = 50;
        baseSpin = getWidth();
        actionDone = false;
        scrolling = false;
        releaseFlag = false;
        if (cursorX != null) {
          cursorX = null;
        }
        cursorX = new int[5];
        if (cursorY != null) {
          cursorY = null;
        }
        cursorY = new int[5];
        cursorX[0] = getWidth() >> 3;
        cursorY[0] = getHeight() - (getHeight() >> 3) - sprites[0].getFrameHeight();
        cursorX[1] = 0;
        cursorY[1] = 0;
        cursorX[2] = (getWidth());
        cursorY[2] = 120;
        cursorX[3] = 0;
        cursorY[3] = 0;
        cursorX[4] = (getWidth() + images[8].getWidth());
        cursorY[4] = (getHeight() >> 1) + ((images[8].getHeight() >> 1) + (images[8].getHeight() >> 2));
        if (board != null) {
          board = null;
        }
        board = new int[13];
        if (timestamps != null) {
          timestamps = null;
        }
        if (timestamps == null) {
          timestamps = new long[3];
        }
        // All three clocks start together, so the countdown and the first phase share one origin.
        for (int i = 0; i < 3; i++) {
          timestamps[i] = System.currentTimeMillis();
        }
        sprites[0].setAnimation(0);
        sprites[1].setAnimation(2);
        state = 10;
        stateStartTime = System.currentTimeMillis();
        firstRound = true;
      } else if (state == -2) {
        // State -2 runs the state 9 setup only on its first call and afterwards keeps calling
        // updateHistory.
        if ((initialized)) {
          updateHistory();
        } else {
          // run the setup of state 9 once, then come back to state -2
          state = 9;
          updateFrame();
          state = -2;
          initialized = true;
        }
      }
      return;
    }
    if (state == 11) {
      updateTimers();
      updateBalance();
      updateScore();
      updateHazards();
      updateScrolling();
      // Levels below 5 end after SPEED_TABLE seconds, for example 25 s at index 2, and then go to
      // state 13. Level 5 has no limit and raises level whenever more than 10000 ms have passed
      // since timestamps[0].
      if (levelInfo[1] < 5) {
        if (System.currentTimeMillis() > (timestamps[0] + (1000L * (SPEED_TABLE[levelInfo[1]])))) {
          state = 13;
        }
      } else if (System.currentTimeMillis() > (timestamps[0] + 10000L)) {
        level++;
      }
    } else if (state == 10) {
      if (System.currentTimeMillis() > (stateStartTime + 1000L)) {
        boolean reset = false;
        countdown--;
        // After three one-second ticks play begins. Countdown is then set to 52 and both play
        // clocks restart from that moment.
        if (countdown < 1) {
          countdown = 52;
          state = 11;
          reset = true;
        }
        stateStartTime = System.currentTimeMillis();
        if (reset) {
          timestamps[0] = timestamps[1] = stateStartTime;
        }
      }
    } else if (state == 12) {
      if (cursorY[1] < 0) {
        cursorY[1] += 8;
        if (cursorY[1] > 0) {
          cursorY[1] = 0;
        }
      }
      // The result item flies left, rising while it is right of an eighth of the width and falling
      // after that. Meanwhile the player slides right 16 pixels per call until it leaves the
      // screen.
      cursorX[3] -= 8;
      if (cursorX[3] > (getWidth() >> 3)) {
        cursorY[3] -= 8;
      } else {
        cursorY[3] += 8;
      }
      cursorX[1] += 16;
      if (cursorX[1] > getWidth()) {
        cursorX[1] = getWidth();
        background = null;
        playResultMusic();
        enterState(18, true);
      }
      if (phase == 1) {
        cursorX[2] -= 12;
      }
      if (phase == 2) {
        cursorX[2] = -getWidth();
      }
    } else if (state == 13) {
      score += 100;
      background = null;
      playResultMusic();
      enterState(18, true);
    }
    // Shifting up by 8, subtracting 256 and shifting back subtracts 1 when there is no overflow,
    // so 240 becomes 239. The value runs from the width down to 1 and then restarts.
    baseSpin = ((baseSpin << 8) - 256) >> 8;
    if (baseSpin < 1) {
      baseSpin = getWidth();
    }
    int frame;
    if (!releaseFlag) {
      // Balance 0–19 gives frame 0 and 80–99 gives frame 4. Anything higher is capped at 4, and
      // frame 5 is used only while released.
      frame = balance / 20;
      if (frame >= 5) {
        frame = 4;
      }
    } else {
      frame = 5;
    }
    sprites[1].setAnimation(frame);
    // The player animates only when it is not lifted.
    if (cursorY[1] == 0) {
      sprites[0].nextFrame();
    }
  }

  private void computeScroll() {
    // The low 8 bits of drift form the lookup index. Each result is scaled by 3072 and shifted
    // down 16, and the vertical value is halved again.
    final int index = drift & 0xff;
    cursorColumn = (trigLookup(index, false) * 3072) >> 16;
    offsetY2 = (((trigLookup(index, true) * 3072) >> 16) >> 1);
  }

  /**
   * Sorts in place and returns the same array. Every pair (i, j) is visited, and a swap happens
   * whenever values[i] > values[j]; for [1, 2] the swap at i = 1, j = 0 gives [2, 1].
   */
  private static int[] sortDescending(int[] values) {
    for (int i = 0; i < values.length; i++) {
      for (int j = 0; j < values.length; j++) {
        if (values[i] > values[j]) {
          int temp = values[i];
          values[i] = values[j];
          values[j] = temp;
        }
      }
    }
    return values;
  }

  private void buildTrack() {
    int count;
    // Lower levelInfo[2] values give more gaps. For example, 3 gives 4 picks and a 24-entry board
    // before insertion.
    final int[] picks = new int[count = ((5 - levelInfo[2]) << 1)];
    if (board != null) {
      board = null;
    }
    board = new int[20 + count];
    for (int i = 0; i < board.length; i++) {
      board[i] = randomIndex(10);
    }
    for (int i = 0; i < picks.length; i++) {
      picks[i] = randomIndex(board.length) - 1;
    }
    final int[] sortedPicks = sortDescending(picks);
    for (int i = 0; i < sortedPicks.length - 1; i++) {
      // Of two equal adjacent picks the first becomes -1. The second sort moves these to the end,
      // and since -1 matches no index they insert nothing.
      if (sortedPicks[i] == sortedPicks[i + 1]) {
        sortedPicks[i] = -1;
      }
    }
    final int[] uniquePicks = sortDescending(sortedPicks);
    // insert a -1 gap into the board at every picked position
    for (int i = 0; i < uniquePicks.length; i++) {
      for (int j = 0; j < board.length; j++) {
        if (uniquePicks[i] == j) {
          int[] grown = new int[board.length + 1];
          System.arraycopy(board, 0, grown, 0, uniquePicks[i]);
          grown[uniquePicks[i]] = -1;
          System.arraycopy(board, uniquePicks[i], grown, uniquePicks[i] + 1, board.length - uniquePicks[i]);
          board = grown;
        }
      }
    }
  }

  /**
   * Cycles countdown through 0–4 and returns true on the call that wraps 4 back to 0. The matching
   * TIMER_LIMITS entry goes into cursorColumn, and the last table entry is never reached.
   */
  private boolean advanceTick() {
    boolean wrapped = false;
    countdown++;
    if (countdown >= 5) {
      countdown = 0;
      wrapped = true;
    }
    cursorColumn = TIMER_LIMITS[countdown];
    return wrapped;
  }

  private static int selectBand() {
    int band = 0;
    // Bands are 16383 wide, so 0–16382 gives band 0 and 49149–65531 gives band 3. Rolls
    // 65532–65535 match no band and fall back to 0.
    final int roll = nextRandom() & 0xffff;
    int base = 0;
    for (int step = 0; step <= 3; step++) {
      if ((roll >= base) && (roll < (base + 16383))) {
        band = step;
        break;
      }
      base += 16383;
    }
    return band;
  }

  /**
   * Band 16 only consumes a random draw and returns 0. Any other band outside 0–3 is replaced by a
   * random band.
   */
  private int lookupTile(int band, final int offset) {
    int result = 0;
    if (band == 16) {
      randomIndex(offset);
    } else {
      int chosenBand;
      if ((band < 0) || (band > 3)) {
        chosenBand = selectBand();
      } else {
        chosenBand = band;
      }
      // Each band owns 32 table entries, two per offset. Band 1 with offset 2 reads entries 36 and
      // 37, shifts them by 9 and 3, and ORs in the band number.
      int index = (chosenBand * 32) + (offset * 2);
      result = TILE_MAP_B[(index++)] << 9 | TILE_MAP_B[index] << 3 | chosenBand;
    }
    return result;
  }
}
