/*
 * A set of menu panes: each instance holds a fixed array of MenuItem entries, an optional parent
 * pane and a cursor, while all panes share static references set by init, along with paging,
 * carousel and animation state. Key input reaches navigateForward or navigateBack, which move the
 * cursor, turn text pages, cycle slides or adjust the level setting. resolveAction enters a
 * sub-pane or returns an action code, and handleSoftKey returns to the parent pane. paint picks a
 * layout from the selected item's type, then draws soft-key labels and scroll arrows.
 * updateAnimation advances the guru animation and the arrow pulse once per frame, and the carousel
 * layout reads the static arrays built by computeDrawOrder and computeAngles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen
{
  /**
   * Shared by every pane: set together by init and cleared by destroy, so any pane's destroy
   * leaves all panes needing a fresh init.
   */
  private static MIDletBase midlet = null;
  private static  ResourceLoader canvas = null;
  private static  GameScreen manager = null;
  private static String[] g_labels = null;
  private static Listener g_titleFont = null;
  private static Listener g_textFont = null;
 
  /**
   * Paging of the current text: pageStarts holds the text offset at which each page begins and
   * page indexes it. nextPageStart is the offset returned by the last drawTextBox call, where the
   * following page would begin.
   */
  private static int[] pageStarts = null;
  private static int page;
  private static int nextPageStart; 

  /**
   * spinOffset is added to every orb angle. A carousel step sets it to plus or minus 50 and each
   * carousel paint eases it back to 0. firstVisible and prevCursor drive the scrolling window of
   * the plain list.
   */
  private static int spinOffset;
  private static int firstVisible;
  private static int prevCursor;

  /**
   * Static and therefore sized for whichever pane last called computeDrawOrder or computeAngles.
   */
  private static int[] drawOrder = null;
  private static int[] angles = null;

  /**
   * Extra pixels that push the left and right arrows outward; updateAnimation raises it in bursts.
   */
  private static int pulse;

  /**
   * State of the guru animation in updateAnimation: the two idle states pick a new animation once
   * the current one finishes, and PHASE_FCSINIT leads into PHASE_FCSTART, which times out back to
   * idle.
   */
  private static int phase;
  private static final int 
  	PHASE_IDLE0  = 0,
  	PHASE_IDLE1  = 1,
  	PHASE_FCSTART = 2,
    PHASE_FCSINIT = 3;

  /**
   * While fcRising is set, the guruFcSheet overlay is drawn at (fcX, fcY) relative to the guru and
   * climbs each frame. phaseTime and lastPulse are millisecond timestamps for the phase timeout
   * and the pulse pause.
   */
  private static boolean fcRising;
  private static int fcX, fcY;
  private static long phaseTime;
  private static long lastPulse;

  private MenuItem[] items;
  private MenuScreen parent;
  private int cursor;
  private int titleLabel;
  
  /**
   * Fills every slot with a blank MenuItem so getters and setItem never meet a null entry before
   * the pane is populated.
   */
  public MenuScreen(MenuScreen a_parent, int a_numItems)
  {
    items = new MenuItem[a_numItems];
    for (int i = 0; i < items.length; i++)
       items[i] = new MenuItem();

    parent = a_parent;
    titleLabel = 0;
    cursor = 0;
  }
  
  /**
   * Must run before any pane is painted or navigated, since every method reads these statics.
   * initPages allocates pageStarts only on the first call; later calls keep the existing page
   * array.
   */
  public static void init(MIDletBase a_midlet, ResourceLoader a_canvas, 
    GameScreen a_game, String[] a_labels, Listener a_plainFont, Listener a_codeFont)
  {
    midlet = a_midlet;
    canvas = a_canvas;
    manager = a_game;
    g_labels = a_labels;
    g_titleFont = a_plainFont;
    g_textFont = a_codeFont;
    prevCursor = 0;
    firstVisible = 0;
    initPages();
    spinOffset = 0;
    prevCursor = 0;
    firstVisible = 0;
    
    pulse = 0;
    phase = PHASE_IDLE0;
    fcRising = false;
    fcX = fcY = 0;
    lastPulse = phaseTime = 0;
  }
  
  public static void setLabels(String[] a_labels)
  {
    g_labels = a_labels;
  }
  
  /**
   * Creates a one-page table starting at offset 0; it does nothing once pageStarts exists.
   */
  private static void initPages()
  {
    if (pageStarts == null)
    {
	  page = 0;
	  pageStarts = new int[1];
	  pageStarts[page] = 0;
	  nextPageStart = 0;
	}
  }

  /**
   * Forward moves only when the last draw stopped short of the end, that is nextPageStart differs
   * from the current page start. The table grows by one when the new page is past its end.
   * Example: pageStarts {0}, page 0, nextPageStart 120 gives page 1 and pageStarts {0, 120}.
   * Backward only decrements page and never goes below 0.
   */
  private static void turnPage(boolean op)
  {
    if (op)
	{
      if (nextPageStart != pageStarts[page])
	  {
        page++;
        if (page == pageStarts.length)
		{
          int[] array = new int[pageStarts.length + 1];
          System.arraycopy(pageStarts, 0, array, 0, pageStarts.length);
          pageStarts = array;
        }
        pageStarts[page] = nextPageStart;
      }
    }
    else
	{
      if (page > 0)
          page--;
    }
  }
  
  // Order in which the carousel's slots are drawn, the front one last
  public final void computeDrawOrder()
  {
    // Alternates negative and positive slot numbers, counting down toward 0, so slot 0 comes last.
    // Five items give {-2, 2, -1, 1, 0}; four items give {2, -1, 1, 0}. paint adds the item count
    // to negative entries, so five items are drawn in slot order 3, 2, 4, 1, 0.
    int size = items.length;
    if (drawOrder != null) drawOrder = null;
    drawOrder = new int[size];
    int remainder = size % 2;
    int cuts = (size - remainder) >> 1;
    boolean flipped = (remainder != 0);
    for (int i = 0; i < size; i++)
    {
      if (flipped)
        drawOrder[i] = -cuts;
      else
      {
        drawOrder[i] = cuts;
        cuts--;
      }
      flipped = !flipped;
    }
  }
  
  // Divide a circle into equal segments
  public final void computeAngles()
  {
    // Each angle is (table length / item count) * i, shifted left by 2. The shift applies after
    // the multiply because << binds looser than *, and integer division drops any remainder of the
    // table length.
    int size = items.length;
    if (angles != null) angles = null;
    angles = new int[size];
    int step = ResourceLoader.sineTable.length / size;
    for (int i = 0; i < size; i++)
      angles[i] = step * i << 2;
  }
  
  public static void setSpinOffset(int a_value)
  {
    spinOffset = a_value;
  }

  /**
   * prevCursor is static, so it holds the last cursor change made on any pane; the list paint
   * compares against it to tell a downward move.
   */
  public final void setCursor(int a_idx)
  {
    prevCursor = cursor;
    cursor = a_idx;
  }

  public final int getCursor()
  {
    return cursor;    
  }
    
  public final void setTitle(int a_idx)
  {
    titleLabel = a_idx;
  }
  
  public final int getActionType()
  {
    return items[cursor].getType();
  }
  
  public final int getActionCode()
  {
    return items[cursor].getCode();
  }
  
  /**
   * Positions at or past the end yield -1 instead of an item value.
   */
  public final int getActionTypeAt(int pos)
  {
    return (pos < items.length) ? items[pos].getType() : -1;
  }
  
  public final int getActionCodeAt(int pos)
  {
    return (pos < items.length) ? items[pos].getCode() : -1;
  }

  public final int getItemCount()
  {
    return items.length;
  }
  
  /**
   * Returns false and changes nothing when the index is past the end. a_reserved is not stored.
   */
  public final boolean setItem(MenuScreen a_menu, int a_type, int a_code, int a_label, int a_reserved, int a_idx)
  {
    if (a_idx >= items.length)
      return false;
      
    items[a_idx].setTarget(a_menu);
    items[a_idx].setType(a_type);
    items[a_idx].setCode(a_code);
    items[a_idx].setLabel(a_label);

    return true;
  }
  
  public final void navigateForward(boolean a_vertical) throws Exception
  {
    // Forward means next: down for vertical input, right for horizontal input.
    int idx = getCursor();
    int action = items[idx].getType();
    
    // Text pages, slides and the link prompt
    if (action == 4 ||
      action == 7 ||
      action == 10)
    {
      // Only vertical input turns a text page; horizontal input on a text page does nothing.
      if (a_vertical && action == 4)
        turnPage(true);
      
      if (action == 10)
      {
        // With slide images loaded, the slide index cycles 0..2, or 0..3 for code 44, and wraps to
        // 0. Example: code 44 with slideIndex 3 becomes 4, which is above 3, so it resets to 0.
        int code = items[idx].getCode();
        if (manager.slideImages != null)
        {
          int max = 2;
          if (code == 44)
            max++;

          manager.slideIndex++;
          if (manager.slideIndex > max)
            manager.slideIndex = 0;
        }
        // The link prompt (code 41) pages like a text page until the closing text is shown.
        if (code == 41 && !manager.closingShown)
          turnPage(true);
      }
    }
    // Cursor, carousel or level picker
    else
    {
      boolean carousel = (action == 2 ||
        action == 6);

      boolean levelPicker = (action == 9);
      
      // List panes take vertical input and move the cursor down, wrapping from the last item to
      // the first.
      if (a_vertical && !carousel)
	  {
        if (idx < items.length-1) {idx++; setCursor(idx);}
        else if (items.length > 0) setCursor(0);
      }

      else if (!a_vertical && carousel)
	  {
        // Carousels take horizontal input, with the same wraparound. spinOffset 50 starts the orbs
        // rotated, and successive paints ease them back to rest.
        if (idx < items.length-1) {idx++; setCursor(idx);}
        else if (items.length > 0) setCursor(0);
        spinOffset = 50;
      }
      
      else if (!a_vertical && levelPicker)
         canvas.adjustSetting(1);
    }
  }

  public final void navigateBack(boolean a_vertical)
  {
    int idx = getCursor();
    int action = items[idx].getType();

    // Text pages, slides and the link prompt
    if (action == 4 ||
      action == 7 ||
      action == 10)
    {
      if (a_vertical && action == 4)
        turnPage(false);
      
      if (action == 10)
      {
        int code = items[idx].getCode();
        if (manager.slideImages != null)
        {
          int max = 2;
          if (items[idx].getCode() == 44)
            max++;
           
          // Steps the slide backward and wraps from below 0 to the last slide, 2 or 3 for code 44.
          manager.slideIndex--;
          if (manager.slideIndex < 0)
            manager.slideIndex = max;
        }
        if (code == 41 && !manager.closingShown)
          turnPage(false);
      }
    }
    // Cursor, carousel or level picker
    else
    {
      boolean carousel = (action == 2 ||
        action == 6);

      boolean levelPicker = (action == 9);

      // Moves the cursor up, wrapping from the first item to the last; the carousel case also
      // starts the opposite spin of -50.
      if (a_vertical && !carousel)
      {
        if (idx > 0) {idx--; setCursor(idx);}
        else if (items.length > 0) setCursor(items.length-1);
      }

      else if (!a_vertical && carousel)
      {
        if (idx > 0) {idx--; setCursor(idx);}
        else if (items.length > 0) setCursor(items.length-1);
        spinOffset = -50;
      }
      
      else if (!a_vertical && levelPicker)
         canvas.adjustSetting(-1);
    }
  }  

  public final int handleSoftKey(boolean a_inGame)
  {
    // A current pane titled with label 60 ignores the soft key entirely; paint blanks its right
    // label to match.
    if (manager.getCurrentPane().titleLabel == 60)
      return -1;
      
    if (parent != null)
    {
      // Leaving a pane resets list scrolling and page positions. Page starts are zeroed, but the
      // array keeps its length.
      prevCursor = 0;
      firstVisible = 0;

	  for (int i = 0; i < pageStarts.length; i++)
	    pageStarts[i] = 0;  
	  page = 0;
	  nextPageStart = 0;	  
	  
      parent.setCursor(0);

      // Settings are restored when returning to gamesPane, and progress is saved when leaving
      // optionsPane.
      if (parent.equals(manager.gamesPane))
        canvas.restoreSettings();
      if (this.equals(manager.optionsPane))
        canvas.saveProgress();
       
      manager.attachPane(parent);
	  // Clearing closingShown here makes the link prompt show its opening text again on the next
	  // visit.
	  manager.closingShown = false;

      // 24 when the pane returned to is itself a child, 27 when it is the root.
      return (parent.parent != null) ? 24 : 27;
    }
    else
    {
      // A root pane returns 2 in game. Outside the game it returns 45 for the link and slide codes
      // 41..44 and -1 otherwise.
      if (a_inGame)
      {
         return 2;
      }
      else
      {
      	int action = items[cursor].getCode();
        if (action >= 41 && action <= 44)
          return 45;
      
        return -1;
      }
    }
  }
  
  public final int resolveAction(boolean a_inGame) throws Exception
  {
    // Returns an action code for the caller to handle, or -1 when the selection was handled here
    // or does nothing.
    int idx = getCursor();
    int type = items[idx].getType();
    int code = items[idx].getCode();

    // Sub-panes
    if (type == 1 ||
      type == 2)
    {    
      MenuScreen sub;
      // Entering a sub-pane always starts it at its first item with the list scrolled to the top.
      if ((sub = items[idx].getTarget()) != null)
	  {
        sub.setCursor(0);
        firstVisible = 0;		
        manager.attachPane(sub);
      }
      // These codes are returned right after attaching. Otherwise the pane now current is checked,
      // and 46 is returned for the about and help panes; any other pane falls through to -1.
      if (code == 26 || (code >= 28 && code <= 33))
          return code;
      if (manager.getCurrentPane().equals(manager.aboutPane) ||
		manager.getCurrentPane().equals(manager.scoresHelpPane) ||
	    manager.getCurrentPane().equals(manager.controlsHelpPane) ||
	    manager.getCurrentPane().equals(manager.levelsHelpPane) ||
	    manager.getCurrentPane().equals(manager.challengeHelpPane))
          return 46;
    }
    
    // Action
    else
	{
      if (type == 3)
      {
        // Toggle items switch between paired codes, 6 and 7 or 13 and 14. The new code is written
        // back into the item so paint shows the matching on/off suffix, and it is returned. Other
        // codes of this type return -1.
        boolean toggled = false;       
        int result = 0;  
        
        if (code == 7)
        {
          result = 6;
          toggled = true;
        }
        else if (code == 6)
        {
          result = 7;
          toggled = true;
        }
        
        if (code >= 13 &&
          code <= 14)
        {
          if (code == 13){
             result = 14;
             toggled = true;}
          else {
            result = 13;
            toggled = true;}
        }
        
        if (toggled)
        {
          items[idx].setCode(result);
          return result;
        }
      }
      
      else if (type == 5 ||
        type == 6 ||
        type == 9)
      {
        // Code 35 acts as going back: it runs the soft-key handling and then reports 27.
        if (code == 35)
        {
          handleSoftKey(a_inGame);
          code = 27;
        }
        return code;
      }

      else if (type == 10)
      {
        if (code == 41)
        {
          // The prompt's link opens when no app state is set, when the state is "Open", or when it
          // is "Close" and the closing text is already shown. A first "Close" press instead
          // switches to the closing text and resets its pages to the start.
          String URL = canvas.getSetting("GMG-URLT", false);
          if (URL != null)
          {
            String state = canvas.getSetting("GMG-AppState", false);
            if (state == null || state.equals("Open") || (state.equals("Close") && manager.closingShown))
              canvas.openLink(URL);
            else
            {
              manager.closingShown = true;
              for (int i = 0; i < pageStarts.length; i++)
                pageStarts[i] = 0;
            }
          }
        }
        else if (code == 43)
        {
        	// Each slide has its own link setting, numbered from 1: slideIndex 0 reads "GMG-URL1".
        	String URL = canvas.getSetting("GMG-URL" + Integer.toString(manager.slideIndex + 1), false);
        	if (URL != null)
            canvas.openLink(URL);
        }

      }    	
    }
    return -1;
  }

  public static void updateAnimation()
  {
    // Advance the guru animation and the arrow pulse
    boolean done = manager.guruHighSheet.isFinished();
    // Finished idle animations pick the next one from two random bits: 0 plays animation 1, 1
    // plays animation 3 and leads into the overlay sequence, and 2 or 3 go back to animation 0.
    switch (phase)
	{
      case PHASE_IDLE0:
      case PHASE_IDLE1:
        if (done)
		{
		  int action = ResourceLoader.nextRandom() & 0x03;
		  if (action == 0)
		  {
            phase = PHASE_IDLE1;
			manager.guruHighSheet.setAnimation(1);
		  }
		  else if (action == 1)
		  {
            phase = PHASE_FCSINIT;
			manager.guruHighSheet.setAnimation(3);
		  }
		  else
		  {
		    phase = PHASE_IDLE0;
			manager.guruHighSheet.setAnimation(0);
		  }
		  phaseTime = System.currentTimeMillis();
		}
        break;
      case PHASE_FCSTART:
        // The overlay phase ends after 2000 ms, whether or not the overlay is still rising.
        if (System.currentTimeMillis() > phaseTime + 2000)
		{
          phase = PHASE_IDLE0;
		  manager.guruHighSheet.setAnimation(0);
		  phaseTime = System.currentTimeMillis();
		}
        break;
      case PHASE_FCSINIT:
        // When animation 3 finishes, animation 2 starts and the overlay is placed at half the
        // overlay sheet's width and height, then begins to rise.
        if (done)
		{
          phase = PHASE_FCSTART;
		  manager.guruHighSheet.setAnimation(2);
		  fcRising = true;
		  fcX = (manager.guruFcSheet.getWidth() >> 1);
		  fcY =(manager.guruFcSheet.getHeight() >> 1);
		  phaseTime = System.currentTimeMillis();
		}
        break;
      default:
        break;
	}
	
	if (fcRising)
	{
      // Climbs 8 px per call and stops once it is more than the canvas height minus the overlay
      // height above its start.
      fcY -= 8;
      if (fcY < -(canvas.getHeight() - manager.guruFcSheet.getHeight()))
        fcRising = false;
	}
		  
    // After a 4000 ms pause the pulse climbs by 1 per call up to a quarter of the arrow sheet
    // width, then resets and restarts the pause. With a 32 px sheet it climbs 0..8 and resets on
    // the following call.
    if (System.currentTimeMillis() > lastPulse + 4000)
	{
      if (pulse < (manager.fearrowSheet.getWidth() >> 2))
        pulse++;
	  else
	  {
        pulse = 0;
        lastPulse = System.currentTimeMillis();
      }
	}		
  }
  
  public final void paint(Graphics a_g, int a_width, int a_height, 
    int a_x, int a_y, int a_w, int a_h, boolean a_inGame) throws Exception
  {
  	
    // The caller's clip is saved so it can be restored after the layout-specific clipping, before
    // the soft keys and arrows are drawn.
    int initialClipX = a_g.getClipX();
    int initialClipY = a_g.getClipY();
    int initialClipW = a_g.getClipWidth();
    int initialClipH = a_g.getClipHeight();
    
    int cursor = getCursor();

    int type = items[cursor].getType();
    String leftLabel = null;
    String rightLabel = null;

    boolean arrowsTop = false;
    boolean arrowsBottom = false;

    // Plain list of labels
    if (type != 6 && type != 2 && type != 4 && type != 7 &&
      type != 8 && type != 9 && type != 10)
    {
      // Plain list layout, used for any type not handled by the two branches below.
      a_g.setClip(a_x, a_y, a_w, a_h);
      int menuItems = items.length;
      int qY = a_y;
      int titleHeight = 0;
      if (titleLabel > -1 && titleLabel < g_labels.length)
        titleHeight = g_titleFont.getLineHeight() << 1;

      // Rows that fit below the title. Example: a_h 200, line height 20 and a title taking 40 give
      // 8 rows.
      int visible = (a_h - titleHeight) / g_titleFont.getLineHeight();
      if (visible > menuItems)
        visible = menuItems;

      // Keep the cursor inside the visible window
      if (visible < menuItems && !a_inGame)
      {
        // Scrolls only as far as needed. Moving down past the bottom puts the cursor on the last
        // visible row: 8 rows with cursor 9 give firstVisible 2. Moving above the top, including a
        // wrap to item 0, puts the cursor on the first row. A wrap from item 0 to the last item
        // counts as a downward move.
        if (getCursor() > prevCursor && getCursor() >= firstVisible + visible)
          firstVisible = getCursor() - visible + 1;
        else if (getCursor() < firstVisible)
          firstVisible = getCursor();
        arrowsTop = true;
        arrowsBottom = true;
        qY += manager.tutArrowSheet.getHeight();
      }

      // Render additional title
      if (titleLabel > -1 && titleLabel < g_labels.length)
      {
        if (!a_inGame && !manager.isStandalone() && arrowsTop)
          qY -= manager.tutArrowSheet.getHeight() >> 1;
        g_titleFont.drawTextBox(a_g, g_labels[titleLabel], 0, a_x, qY, a_w, a_h, 0, false);
        qY = g_titleFont.bottomY + manager.tutArrowSheet.getHeight();
      }

      for (int i = firstVisible; i < menuItems && i < firstVisible + visible; i++)
      {
        int code = items[i].getCode();
        int itemType = items[i].getType();
        boolean selected = false;
        String text = null;
        if (i == getCursor())
          selected = true;

        // Toggle items get the on or off label appended, chosen from the item's current code.
        if (itemType != 3 && itemType != 5)
          text = g_labels[items[i].getLabel()];
        else if (itemType == 3)
        {
          String suffix = "";
          if (code == 7)
            suffix = g_labels[41];
          else if (code == 6)
            suffix = g_labels[40];
          if (code == 13)
            suffix = g_labels[41];
          else if (code == 14)
            suffix = g_labels[40];
          text = g_labels[items[i].getLabel()] + suffix;
        }
        else if (itemType == 5)
          text = g_labels[items[i].getLabel()];

        // Codes 1, 23 and 25 are drawn as a wrapped text box inside the pane area instead of a
        // centred single line at the running row position.
        if (code != 1 && code != 23 && code != 25)
        {
          int qX = (a_width >> 1) - (g_titleFont.stringWidth(text) >> 1);
          g_titleFont.drawText(a_g, text, qX, qY, selected);
          qY += g_titleFont.getLineHeight();
        }
        else
          g_textFont.drawTextBox(a_g, text, 0, a_x, a_y, a_w, a_h, (a_h >> 1) - g_textFont.getLineHeight(), false);
      }
    }
    else if (type != 6 && type != 2)
    {
      if (type == 4)
      {
        int code = items[cursor].getCode();
        String text = "";

        // Text page layout: the title is centred at the top, and the text box gives up one arrow
        // height at both top and bottom.
        int titleY = g_titleFont.getLineHeight() >> 1;
        g_titleFont.drawText(a_g, g_labels[titleLabel],
          (a_width >> 1) - (g_titleFont.stringWidth(g_labels[titleLabel]) >> 1), titleY, true);

        int boxX = a_x;
        int boxY = a_y;
        int boxW = a_w;
        int boxH = a_h;
        if (manager.tutArrowSheet != null)
        {
          boxY += manager.tutArrowSheet.getHeight();
          boxH -= (manager.tutArrowSheet.getHeight() << 1);
        }
        a_g.setClip(boxX, boxY, boxW, boxH);

        // Code 4 builds the about text from the MIDlet-Name, MIDlet-Vendor and MIDlet-Version
        // application properties. A missing label with another code leaves the text empty. Code 3
        // uses the generated instructions in game on the help pane and otherwise the item label.
        if (code != 3 && (code == 4 || items[cursor].getLabel() == -1))
        {
          if (code == 4)
          {
            text = g_labels[36] + ": " + midlet.getAppProperty("MIDlet-Name") + "\\n\\n";
            text += g_labels[37] + ": " + midlet.getAppProperty("MIDlet-Vendor") + "\\n\\n";
            text += g_labels[38] + ": " + midlet.getAppProperty("MIDlet-Version") + "\\n\\n";
            text += g_labels[39] + ": " + g_labels[58] + "\\n\\n";
            text += g_labels[59];
          }
        }
        else if (a_inGame && manager.getCurrentPane().equals(manager.helpPane))
          text = canvas.buildInstructionText();
        else
          text = g_labels[items[cursor].getLabel()];

        // Draws one page from the stored start. The returned offset equal to the start means
        // nothing is left, so the down arrow appears only when more text follows, and the up arrow
        // only when this is not the first page.
        nextPageStart = g_textFont.drawTextBox(a_g, text, pageStarts[page], boxX, boxY, boxW, boxH, 0, false);
        if (pageStarts[page] != 0) arrowsTop = true;
        if (nextPageStart != pageStarts[page]) arrowsBottom = true;
      }
      else if (type == 8)
      {
        // Progress layout: the clip is captured here because each bar fill narrows it and must be
        // undone before the next image.
        int clipX = a_g.getClipX();
        int clipY = a_g.getClipY();
        int clipW = a_g.getClipWidth();
        int clipH = a_g.getClipHeight();

        int rowY = g_titleFont.getLineHeight() >> 1;
        int barX = (a_width >> 1) - ((manager.barImage.getWidth() >> 1) + 
          			(manager.star0Image.getWidth() >> 1));
        int starX = barX + manager.barImage.getWidth();
        int iconX = starX + ((manager.star0Image.getWidth() >> 1) - (manager.dramaSheet.getWidth() >> 1));

        g_titleFont.drawText(a_g, g_labels[titleLabel],
          (a_width >> 1) - (g_titleFont.stringWidth(g_labels[titleLabel]) >> 1), rowY, true);
        rowY += g_titleFont.getLineHeight() + (g_textFont.getLineHeight() >> 2);

        String val = g_labels[72] + ":" + Integer.toString(canvas.getTotalPoints());
        g_textFont.drawText(a_g, val, (a_width >> 1) - (g_textFont.stringWidth(val) >> 1), 
          rowY, false);
        rowY += g_textFont.getLineHeight();

        for (int i = 0; i < 5; i++)
        {
          g_textFont.drawText(a_g, g_labels[62+i], 8, rowY, false);
          rowY += g_textFont.getLineHeight();

          int level = canvas.valueAt(i);
          // Fill width is (bar width / 5) * level, so levels run 0..5. Example: a 100 px bar at
          // level 3 shows 60 px of fill, and the division happens first, so a 102 px bar also
          // gives 60.
          a_g.setClip(barX, rowY, manager.barImage.getWidth() / 5 * level,
            manager.barImage.getHeight());
          a_g.drawImage(manager.barFillImage, barX, rowY, Graphics.LEFT|Graphics.TOP);
          		
          a_g.setClip(clipX, clipY, clipW, clipH);
          a_g.drawImage(manager.barImage, barX, rowY, Graphics.LEFT|Graphics.TOP);

          Image star = (level != 5) ? manager.star0Image : manager.star1Image;
          a_g.drawImage(star, starX, rowY + 
            (manager.barImage.getHeight() >> 1) - (star.getHeight() >> 1),
            Graphics.LEFT|Graphics.TOP);

          // Rows 0..3 use icon animations 0..3 and row 4 reuses animation 2. A full level shifts
          // to the matching animation in the second half of the sheet.
          if (i < 4)
            manager.dramaSheet.setAnimation(i);
          else
            manager.dramaSheet.setAnimation(2);
          	  
          if (level == 5) 
            manager.dramaSheet.setAnimation(
              manager.dramaSheet.getAnimation() + (manager.dramaSheet.getAnimationCount() >> 1));

          manager.dramaSheet.draw(a_g, iconX, rowY + 
              (manager.barImage.getHeight() >> 1) - (manager.dramaSheet.getHeight() >> 1));

          rowY += manager.barImage.getHeight();
        }
      }
      else if (type == 7)
      {
        int listTop = g_titleFont.getLineHeight() >> 1;
        int listHeight = a_height - (g_titleFont.getLineHeight() + listTop);
        int count = canvas.getScoreCount();
        int rowHeight = g_textFont.getLineHeight() << 1;
        a_g.setClip(0, listTop, a_w, listHeight);

        if (titleLabel > -1 && titleLabel < g_labels.length)
        {
          g_titleFont.drawTextBox(a_g, g_labels[titleLabel], 0, a_x, listTop, a_w, a_h, 0, false);
          listTop = g_titleFont.bottomY;
        }

        if (items[cursor].getCode() == 37)
        {
          // Score list, shown only for code 37. Rows are centred vertically by half the gap
          // between list height and total row height. Example: 5 rows of 32 px in a 240 px area
          // start 40 px below the list top.
          int margin = a_width >> 5;
          int rowY = listTop + (Math.abs(count * rowHeight - listHeight) >> 1);
          for (int i = 0; i < count; i++)
          {
            String name;
            if ((name = g_labels[62 + i]) != null)
              g_textFont.drawText(a_g, name, margin, rowY, false);
            String value;
            if ((value = Integer.toString(canvas.getScoreEntry(i))) != null)
              g_textFont.drawText(a_g, value, a_x + a_w - (g_textFont.stringWidth(value) + margin), rowY, false);
            rowY += rowHeight;
          }
        }
      }
      else if (type == 9)
      {
        int rowY = a_y;
        int barX = (a_width >> 1) - ((manager.barImage.getWidth() >> 1) + 
                        (manager.star0Image.getWidth() >> 1));
        int starX = barX + manager.barImage.getWidth();
        int iconX = starX + ((manager.star0Image.getWidth() >> 1) - (manager.dramaSheet.getWidth() >> 1));
        // Level picker: shows only the row for the current game mode, mapped through remapIndex,
        // using the same bar, star and icon layout as the progress screen.
        int idx = ResourceLoader.remapIndex(canvas.gameMode);

        if (titleLabel > -1 && titleLabel < g_labels.length)
        {
          g_titleFont.drawTextBox(a_g, g_labels[titleLabel], 0, a_x, rowY, a_w, a_h, 0, false);
          rowY = g_titleFont.bottomY;
        }

        int labelX = (a_width >> 1) - (g_textFont.stringWidth(g_labels[62 + idx]) >> 1);
        rowY += g_titleFont.getLineHeight();
        g_textFont.drawText(a_g, g_labels[62 + idx], labelX, rowY, false);
        rowY += (g_textFont.getLineHeight() << 1);

        int level = canvas.valueAt(idx);
        a_g.setClip(barX, rowY,
          manager.barImage.getWidth() / 5 * level,
          manager.barImage.getHeight());
        a_g.drawImage(manager.barFillImage, barX, rowY, Graphics.LEFT|Graphics.TOP);
          		        		
        a_g.setClip(0, 0, a_width, a_height);
        a_g.drawImage(manager.barImage, barX, rowY, Graphics.LEFT|Graphics.TOP);
        
        Image star = (level != 5) ? manager.star0Image : manager.star1Image;
        
        a_g.drawImage(star, starX, rowY + 
                  (manager.barImage.getHeight() >> 1) - (star.getHeight() >> 1),
          Graphics.LEFT|Graphics.TOP);

        if (idx < 4)
          manager.dramaSheet.setAnimation(idx);
        else
          manager.dramaSheet.setAnimation(2);

        if (level == 5)
          manager.dramaSheet.setAnimation(
            manager.dramaSheet.getAnimation() + (manager.dramaSheet.getAnimationCount() >> 1));
        manager.dramaSheet.draw(a_g, iconX, rowY + 
          (manager.barImage.getHeight() >> 1) - (manager.dramaSheet.getHeight() >> 1));

        int maxLevel;
        // Arrows appear only when a saved value above 0 exists for the mode: the left arrow while
        // the level is above 0 and the right arrow while it is below the saved value. Both move
        // outward by pulse.
        if ((maxLevel = canvas.savedValueAt(ResourceLoader.remapIndex(canvas.gameMode))) > 0)
        {
          int leftArrowX = (a_width >> 1) - 
            (manager.fearrowSheet.getWidth() >> 1) - (manager.fearrowSheet.getWidth() << 1);
          int arrowY = rowY + (manager.barImage.getHeight() << 1);
          if (level > 0)
          {
            manager.fearrowSheet.setAnimation(0);   	  
            manager.fearrowSheet.draw(a_g, leftArrowX - pulse, arrowY);
          }
          if (level < maxLevel)
          {
            int rightArrowX = (a_width >> 1) - 
              (manager.fearrowSheet.getWidth() >> 1) + (manager.fearrowSheet.getWidth() << 1);
            manager.fearrowSheet.setAnimation(1);
            manager.fearrowSheet.draw(a_g, rightArrowX + pulse, arrowY);
          }
        }
      }
      else if (type == 10)
      {
        int code;
        // Code 42 shows a thumbnail, code 41 a paged prompt, and codes 43 and 44 the current slide
        // with left and right arrows.
        if ((code = items[cursor].getCode()) == 42)
        {
          if (manager.thumbImage != null)
            a_g.drawImage(manager.thumbImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        else if (code == 41)
        {
          String prompt;
          // The opening or closing prompt text is chosen from closingShown. It pages like a text
          // page, but only the top arrow height is taken from the box.
          if (!manager.closingShown)
            prompt = canvas.getSetting("GMG-Prompt", true);
          else
            prompt = canvas.getSetting("GMG-Close", true);

          if (prompt != null)
          {
            int boxX = a_x;
            int boxY = a_y;
            int boxW = a_w;
            int boxH = a_h;
            if (manager.tutArrowSheet != null)
			{
              boxY += manager.tutArrowSheet.getHeight();
              boxH -= manager.tutArrowSheet.getHeight();
			}
			 
            nextPageStart = g_textFont.drawTextBox(a_g, prompt, pageStarts[page], boxX, boxY, boxW, boxH, 0, false);
            if (pageStarts[page] != 0) arrowsTop = true;
            if (nextPageStart != pageStarts[page]) arrowsBottom = true;
          }
        }
        else if (code == 44 || code == 43)
        {
          if (manager.slideImages != null)
            a_g.drawImage(manager.slideImages[manager.slideIndex], 0, 0, Graphics.LEFT|Graphics.TOP);
          int arrowX = (manager.fearrowSheet.getWidth() >> 1);
          int arrowY = (a_height >> 1) - (manager.fearrowSheet.getHeight() >> 1) + (a_height >> 3);
          manager.fearrowSheet.setAnimation(0);
          manager.fearrowSheet.draw(a_g, arrowX - pulse, arrowY);
          arrowX = a_width - (manager.fearrowSheet.getWidth() + 
            (manager.fearrowSheet.getWidth() >> 1));
          manager.fearrowSheet.setAnimation(1);
          manager.fearrowSheet.draw(a_g, arrowX + pulse, arrowY);
        }
      }
    }
    else
    {
      // Carousel layout for types 2 and 6.
      int menuItems = items.length;

      int qX,qY,zX,zY;
      
      // The guru is drawn right after the orb at this draw position, so orbs drawn later, nearer
      // slot 0, overlap it.
      int half = (menuItems >> 1) - 1;

      // Full-screen clip
      a_g.setClip(0, 0, a_width, a_height);

      // Render additional title
      if (titleLabel > -1 && titleLabel< g_labels.length)
    	  g_titleFont.drawTextBox(a_g, g_labels[titleLabel], 0, 0, 0, a_width, a_height, g_titleFont.getLineHeight(), false);

      if (manager.orbSheet != null) 
      {
        int spacing = manager.orbSheet.getWidth();

        // Render orbs  
        for (int i = 0; i < menuItems; i++)
		{
		  int slot;

          slot = drawOrder[i];
          // Turns the negative entries of drawOrder into slot numbers 0..n-1.
          if (slot < 0) slot += menuItems;

          // The orbs sit on an ellipse: the lookup result is scaled by a quarter of the width
          // horizontally and a sixteenth of the height vertically, then shifted right by 8, around
          // a centre placed somewhat below mid-height.
          qX = /*screen center offset*/ (a_w >> 1) + 
	    /*angle*/ (ResourceLoader.trigLookup(angles[slot] + spinOffset, false) * (a_w >> 2) >> 8) -
		/*orb sprite offset*/ (manager.orbSheet.getWidth() >> 1);

          qY = /*screen center offset*/ ((a_h >> 1) + (a_h >> 3) - g_titleFont.getLineHeight()) +
        /*angle*/ (ResourceLoader.trigLookup(angles[slot] + spinOffset, true) * (a_h >> 4) >> 8) -
		/*orb sprite offset*/ (manager.orbSheet.getHeight() >> 1);
    	
	  // Assemble
          qX += a_x;
          qY += a_y;

          // The glow is drawn only behind the last-drawn orb, slot 0, and only while the carousel
          // is at rest.
          if (i == menuItems-1 && spinOffset == 0)
            a_g.drawImage(manager.orbGlowImage, 
              qX+((spacing >> 1) - (manager.orbGlowImage.getWidth() >> 1)), 
              qY+((spacing >> 1) - (manager.orbGlowImage.getHeight() >> 1)), 
			Graphics.LEFT|Graphics.TOP);
        
          // Rotates sprite frames so the cursor's frame sits in slot 0. Example: 5 items with
          // cursor 3 put frame 3 in slot 0 and frame 0 in slot 2.
          int orbFrame = (cursor + slot) % menuItems;
          manager.orbSheet.setAnimation(orbFrame);
          manager.orbSheet.draw(a_g, qX, qY);
		
          if (i == half) // render guru in middle
		{
		  zX = manager.guruHighSheet.getHeight() + manager.guruBlueSheet.getHeight() - 57;
		  qX = a_x+((a_w >> 1) - (manager.guruBlueSheet.getWidth() >> 1));
		  qY = a_y+(Math.abs(a_y + a_h - 
		    g_titleFont.getLineHeight()-a_y-zX) >> 1);
		  zX = qX+((manager.guruBlueSheet.getWidth() >> 1)-(manager.guruFcSheet.getWidth() >> 1));
		  zY = qY+(manager.guruBlueSheet.getHeight() >> 1);
		
          manager.guruBlueSheet.draw(a_g, qX, qY+57);
          manager.guruHighSheet.draw(a_g, qX+((manager.guruBlueSheet.getWidth() >> 1)-
            (manager.guruHighSheet.getWidth() >> 1)), qY);
          if (fcRising)
            manager.guruFcSheet.draw(a_g, 
              zX+fcX, zY+fcY);            		  
		}		
        }
        // Ease the carousel back to rest
        if (spinOffset > 0)
	{
	  // Eases 18 per paint: a step of 50 goes 50, 32, 14, then clamps to 0 on the third paint.
	  spinOffset -= 18;
	  if (spinOffset < 0) spinOffset = 0;
	}    		
        else if (spinOffset < 0)
	{
	  spinOffset += 18;
	  if (spinOffset > 0) spinOffset = 0;
	}    		
      }
      
      String label = null;
      // Label 9 can be replaced by a non-empty "GMG-Menu" setting.
      if (items[cursor].getLabel() != 9)
    	  label = g_labels[items[cursor].getLabel()];
      else
      {
        label = canvas.getSetting("GMG-Menu", true);
        if (label == null || label.length() == 0)
  	      label = g_labels[items[cursor].getLabel()];
      }
      
      g_titleFont.drawText(a_g, label, 
        (a_w >> 1) - (g_titleFont.stringWidth(label) >> 1), 
        (a_height - (g_titleFont.getLineHeight() << 1)), true);

      // Render arrows
      qX = (manager.fearrowSheet.getWidth() >> 1);
      qY = (a_height >> 1) - (manager.fearrowSheet.getHeight() >> 1) + (a_height >> 3);
      manager.fearrowSheet.setAnimation(0);
      manager.fearrowSheet.draw(a_g, qX - pulse, qY);
      zX = a_width - (manager.fearrowSheet.getWidth() + (manager.fearrowSheet.getWidth() >> 1));
      manager.fearrowSheet.setAnimation(1);
      manager.fearrowSheet.draw(a_g, zX + pulse, qY);
    }

    // Soft-key labels and scroll arrows are drawn with the caller's clip again.
    a_g.setClip(initialClipX,initialClipY,initialClipW,initialClipH);

    if (type != 1 && 
        type != 5 && 
        type != 2 &&
        type != 6 &&
        type != 9)
    {
      // Left soft key: select on toggle items. The prompt and slide-link codes 41 and 43 show 42
      // or 47 depending on closingShown. Text, score and progress pages show a label only when the
      // manager is in progress-only mode.
      if (type == 3)
      {
        leftLabel = g_labels[42];
      }
      else if (type != 4 && type != 8 && type != 7)
      {
        int code;
        if (type == 10 && ((code = items[cursor].getCode()) == 41 || code == 43))
        {
          if (!manager.closingShown)
            leftLabel = g_labels[42];
          else
            leftLabel = g_labels[47];
        }
      }
      else
      {
        leftLabel = null;
        if (manager.isProgressOnly())
        {
          leftLabel = g_labels[46];
          rightLabel = g_labels[49];
        }
      }
    }
    else
    {
      // List, carousel and picker types: the language pane takes its select label from
      // selectLabels by code minus 16, and codes 1, 23 and 25 use label 44.
      int code = items[cursor].getCode();
      if (code != 1 && code != 23 && code != 25)
      {
        if (!this.equals(manager.languagePane))
          leftLabel = g_labels[42];
        else
          leftLabel = GameScreen.selectLabels[code-16];
      }
      else if (code == 1 || code == 23 || code == 25)
        leftLabel = g_labels[44];
    }

    // Right soft key on child panes, in game or on the language pane. Codes 16..21 use backLabels
    // by code minus 16, and only on child panes. Code 23 uses label 45. All others get the back
    // label, or 49 once the closing text is shown.
    if (parent != null || (parent == null && a_inGame) || this.equals(manager.languagePane))
    {
      int key = items[cursor].getCode();
      if (key != 23 && (key < 16 || key > 21))
      {
       	if (manager.closingShown)
          rightLabel = g_labels[49];
       	else
          rightLabel = g_labels[43];
      }
      else if (key >= 16 && key <= 21)
      {
        if (parent != null && key >= 16 && key <= 21)
          rightLabel = GameScreen.backLabels[key-16];
      }
      else
        rightLabel = g_labels[45];
    }

    // Root link and slide screens override the right key with label 50.
    if (parent == null && (items[cursor].getCode() >= 41 && items[cursor].getCode() <= 44))
      rightLabel = g_labels[50];

    int y = a_height  - g_textFont.getLineHeight();
    if (leftLabel != null)
      g_textFont.drawText(a_g, leftLabel, 0, y, false);

	if (manager.getCurrentPane().titleLabel == 60)
	  rightLabel = "";

    if (rightLabel != null)
    {
      // Right-aligned by subtracting the label's width from the screen width.
      int x = g_textFont.stringWidth(rightLabel);
      g_textFont.drawText(a_g, rightLabel, a_width - x, y, false);
    }

    if (!(arrowsTop || arrowsBottom)) return;

    int markX = (a_width >> 1) - (manager.tutArrowSheet.getWidth() >> 1);

    if (arrowsTop)
    {
      int markY = a_y;
      // On these panes outside the game the top arrow is pushed below the title line.
      if ((this.equals(manager.helpPane) ||
      	this.equals(manager.playPane) ||
      	this.equals(manager.gamesPane)) && 
      	!a_inGame) markY += g_titleFont.getLineHeight() + (manager.tutArrowSheet.getHeight() >> 1);
      manager.tutArrowSheet.setAnimation(0);
      manager.tutArrowSheet.draw(a_g, markX, markY);
    }

    if (arrowsBottom)
    {
      int markY = a_y + a_h - (manager.tutArrowSheet.getHeight() >> 1);
      manager.tutArrowSheet.setAnimation(1);
      manager.tutArrowSheet.draw(a_g, markX, markY);
    }
  }

  public final void destroy()
  {
    // Releases every item and clears the shared statics used by all panes. pageStarts is left in
    // place, so a later init keeps the existing page table.
    for (int i = 0; i < items.length; i++)
    {
      items[i].release();
      items[i] = null;
    }
    items = null;
    parent = null;

    if (midlet != null) midlet = null;
    if (canvas != null) canvas = null;
    if (manager != null) manager = null;
    if (g_labels != null) g_labels = null;
    if (g_titleFont != null) g_titleFont = null;
    if (g_textFont != null) g_textFont = null;
    if (drawOrder != null) drawOrder = null;
    if (angles != null) angles = null;
  }
}
