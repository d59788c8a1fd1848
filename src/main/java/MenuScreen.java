import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class MenuScreen
{
  private static MIDletBase midlet = null;
  private static  ResourceLoader canvas = null;
  private static  GameScreen game = null;
  private static String[] g_labels = null;
  private static Listener g_plainFont = null;
  private static Listener g_codeFont = null;
 
  private static int[] stack = null;
  private static int stackTop;
  private static int lastResult; 

  private static int scrollOffset;
  private static int firstVisible;
  private static int prevCursor;

  private static int[] wobbleOffsets = null;
  private static int[] angles = null;

  private static int pulse;

  private static int phase;
  private static final int 
  	PHASE_IDLE0  = 0,
  	PHASE_IDLE1  = 1,
  	PHASE_FCSTART = 2,
    PHASE_FCSINIT = 3;

  private static boolean scrolling;
  private static int startX, startY;
  private static long phaseTime;
  private static long lastPulse;

  // private members
  private MenuItem[] items;
  private MenuScreen parent;
  private int cursor;
  private int scroll;
  
  public MenuScreen(MenuScreen a_parent, int a_numItems)
  {
    items = new MenuItem[a_numItems];
    for (int i = 0; i < items.length; i++)
       items[i] = new MenuItem();

    parent = a_parent;
    scroll = 0;
    cursor = 0;
  }
  
  public static void init(MIDletBase a_midlet, ResourceLoader a_canvas, 
    GameScreen a_game, String[] a_labels, Listener a_plainFont, Listener a_codeFont)
  {
    midlet = a_midlet;
    canvas = a_canvas;
    game = a_game;
    g_labels = a_labels;
    g_plainFont = a_plainFont;
    g_codeFont = a_codeFont;
    prevCursor = 0;
    firstVisible = 0;
    initStack();
    scrollOffset = 0;
    prevCursor = 0;
    firstVisible = 0;
    
    pulse = 0;
    phase = PHASE_IDLE0;
    scrolling = false;
    startX = startY = 0;
    lastPulse = phaseTime = 0;
  }
  
  public static void setLabels(String[] a_labels)
  {
    g_labels = a_labels;
  }
  
  private static void initStack()
  {
    if (stack == null)
    {
	  stackTop = 0;
	  stack = new int[1];
	  stack[stackTop] = 0;
	  lastResult = 0;
	}
  }

  private static void adjustStack(boolean op)
  {
    if (op)
	{
      if (lastResult != stack[stackTop])
	  {
        stackTop++;
        if (stackTop == stack.length)
		{
          int[] array = new int[stack.length + 1];
          System.arraycopy(stack, 0, array, 0, stack.length);
          stack = array;
        }
        stack[stackTop] = lastResult;
      }
    }
    else
	{
      if (stackTop > 0)
          stackTop--;
    }
  }
  
  // Generate spread for cursor item offsets
  public final void computeWobble()
  {
    int size = items.length;
    if (wobbleOffsets != null) wobbleOffsets = null;
    wobbleOffsets = new int[size];
    int remainder = size % 2;
    int cuts = (size - remainder) >> 1;
    boolean flipped = (remainder != 0);
    for (int i = 0; i < size; i++)
    {
      if (flipped)
        wobbleOffsets[i] = -cuts;
      else
      {
        wobbleOffsets[i] = cuts;
        cuts--;
      }
      flipped = !flipped;
    }
  }
  
  // Divide a circle into equal segments
  public final void computeAngles()
  {
    int size = items.length;
    if (angles != null) angles = null;
    angles = new int[size];
    int step = ResourceLoader.sineTable.length / size;
    for (int i = 0; i < size; i++)
      angles[i] = step * i << 2;
  }
  
  public static void setOffset(int a_value)
  {
    scrollOffset = a_value;
  }

  public final void setCursor(int a_idx)
  {
    prevCursor = cursor;
    cursor = a_idx;
  }

  public final int getCursor()
  {
    return cursor;    
  }
    
  public final void setScroll(int a_idx)
  {
    scroll = a_idx;
  }
  
  public final int getActionType()
  {
    return items[cursor].getType();
  }
  
  public final int getActionCode()
  {
    return items[cursor].getCode();
  }
  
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
  
  public final boolean setItem(MenuScreen a_menu, int a_action, int a_param, int a_extra, int a_reserved, int a_idx)
  {
    if (a_idx >= items.length)
      return false;
      
    items[a_idx].setTarget(a_menu);
    items[a_idx].setType(a_action);
    items[a_idx].setCode(a_param);
    items[a_idx].setLabel(a_extra);

    return true;
  }
  
  public final void navigateForward(boolean a_lowerPane) throws Exception
  {
    int idx = getCursor();
    int action = items[idx].getType();
    
    // Progress
    if (action == 4 ||
      action == 7 ||
      action == 10)
    {
      if (a_lowerPane && action == 4)
        adjustStack(true);
      
      if (action == 10)
      {
        int code = items[idx].getCode();
        if (game.slideImages != null)
        {
          int max = 2;
          if (code == 44)
            max++;

          game.slideIndex++;
          if (game.slideIndex > max)
            game.slideIndex = 0;
        }
        if (code == 41 && !game.ready)
          adjustStack(true);
      }
    }
    // Scroll
    else
    {
      boolean scroll2 = (action == 2 ||
        action == 6);

      boolean z_acxis = (action == 9);
      
      if (a_lowerPane && !scroll2)
	  {
        if (idx < items.length-1) {idx++; setCursor(idx);}
        else if (items.length > 0) setCursor(0);
      }

      else if (!a_lowerPane && scroll2)
	  {
        if (idx < items.length-1) {idx++; setCursor(idx);}
        else if (items.length > 0) setCursor(0);
        scrollOffset = 50;
      }
      
      else if (!a_lowerPane && z_acxis)
         canvas.adjustSetting(1);
    }
  }

  public final void navigateBack(boolean a_lowerPane)
  {
    int idx = getCursor();
    int action = items[idx].getType();

    // Progress    
    if (action == 4 ||
      action == 7 ||
      action == 10)
    {
      if (a_lowerPane && action == 4)
        adjustStack(false);
      
      if (action == 10)
      {
        int code = items[idx].getCode();
        if (game.slideImages != null)
        {
          int max = 2;
          if (items[idx].getCode() == 44)
            max++;
           
          game.slideIndex--;
          if (game.slideIndex < 0)
            game.slideIndex = max;
        }
        if (code == 41 && !game.ready)
          adjustStack(false);
      }
    }
    // Scroll
    else
    {
      boolean scroll2 = (action == 2 ||
        action == 6);

      boolean z_acxis = (action == 9);

      if (a_lowerPane && !scroll2)
      {
        if (idx > 0) {idx--; setCursor(idx);}
        else if (items.length > 0) setCursor(items.length-1);
      }

      else if (!a_lowerPane && scroll2)
      {
        if (idx > 0) {idx--; setCursor(idx);}
        else if (items.length > 0) setCursor(items.length-1);
        scrollOffset = -50;
      }
      
      else if (!a_lowerPane && z_acxis)
         canvas.adjustSetting(-1);
    }
  }  

  public final int handleSoftKey(boolean a_lowerPane)
  {
    if (game.getCurrentPane().scroll == 60)
      return -1;
      
    if (parent != null)
    {
      prevCursor = 0;
      firstVisible = 0;

	  for (int i = 0; i < stack.length; i++)
	    stack[i] = 0;  
	  stackTop = 0;
	  lastResult = 0;	  
	  
      parent.setCursor(0);

      if (parent.equals(game.actionPane))
        canvas.restoreSettings();
      if (this.equals(game.headerBar))
        canvas.saveProgress();
       
      game.attachPane(parent);
	  game.ready = false;

      return (parent.parent != null) ? 24 : 27;
    }
    else
    {
      if (a_lowerPane)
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
  
  public final int resolveAction(boolean a_lowerPane) throws Exception
  {
    int idx = getCursor();
    int type = items[idx].getType();
    int code = items[idx].getCode();

    // Sub-panes
    if (type == 1 ||
      type == 2)
    {    
      MenuScreen sub;
      if ((sub = items[idx].getTarget()) != null)
	  {
        sub.setCursor(0);
        firstVisible = 0;		
        game.attachPane(sub);
      }
      if (code == 26 || (code >= 28 && code <= 33))
          return code;
      if (game.getCurrentPane().equals(game.footerPane) ||
		game.getCurrentPane().equals(game.bottomEndPane) ||
	    game.getCurrentPane().equals(game.bottomLeftPane) ||
	    game.getCurrentPane().equals(game.bottomCenterPane) ||
	    game.getCurrentPane().equals(game.bottomRightPane))
          return 46;
    }
    
    // Action
    else
	{
      if (type == 3)
      {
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
        if (code == 35)
        {
          handleSoftKey(a_lowerPane);
          code = 27;
        }
        return code;
      }

      else if (type == 10)
      {
        if (code == 41)
        {
          String URL = canvas.getSetting("GMG-URLT", false);
          if (URL != null)
          {
            String state = canvas.getSetting("GMG-AppState", false);
            if (state == null || state.equals("Open") || (state.equals("Close") && game.ready))
              canvas.openLink(URL);
            else
            {
              game.ready = true;
              for (int i = 0; i < stack.length; i++)
                stack[i] = 0;
            }
          }
        }
        else if (code == 43)
        {
        	String URL = canvas.getSetting("GMG-URL" + Integer.toString(game.slideIndex + 1), false);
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
    boolean done = game.guruHighSheet.isFinished();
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
			game.guruHighSheet.setFrame(1);
		  }
		  else if (action == 1)
		  {
            phase = PHASE_FCSINIT;
			game.guruHighSheet.setFrame(3);
		  }
		  else
		  {
		    phase = PHASE_IDLE0;
			game.guruHighSheet.setFrame(0);
		  }
		  phaseTime = System.currentTimeMillis();
		}
        break;
      case PHASE_FCSTART:
        if (System.currentTimeMillis() > phaseTime + 2000)
		{
          phase = PHASE_IDLE0;
		  game.guruHighSheet.setFrame(0);
		  phaseTime = System.currentTimeMillis();
		}
        break;
      case PHASE_FCSINIT:
        if (done)
		{
          phase = PHASE_FCSTART;
		  game.guruHighSheet.setFrame(2);
		  scrolling = true;
		  startX = (game.guruFcSheet.getWidth() >> 1);
		  startY =(game.guruFcSheet.getHeight() >> 1);
		  phaseTime = System.currentTimeMillis();
		}
        break;
      default:
        break;
	}
	
	if (scrolling)
	{
      startY -= 8;
      if (startY < -(canvas.getHeight() - game.guruFcSheet.getHeight()))
        scrolling = false;
	}
		  
    if (System.currentTimeMillis() > lastPulse + 4000)
	{
      if (pulse < (game.fearrowSheet.getWidth() >> 2))
        pulse++;
	  else
	  {
        pulse = 0;
        lastPulse = System.currentTimeMillis();
      }
	}		
  }
  
  public final void paint(Graphics a_g, int a_width, int a_height, 
    int a_x, int a_y, int a_w, int a_h, boolean a_full) throws Exception
  {
  	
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
      a_g.setClip(a_x, a_y, a_w, a_h);
      int menuItems = items.length;
      int qY = a_y;
      int titleHeight = 0;
      if (scroll > -1 && scroll < g_labels.length)
        titleHeight = g_plainFont.getLineHeight() << 1;

      int visible = (a_h - titleHeight) / g_plainFont.getLineHeight();
      if (visible > menuItems)
        visible = menuItems;

      // Keep the cursor inside the visible window
      if (visible < menuItems && !a_full)
      {
        if (getCursor() > prevCursor && getCursor() >= firstVisible + visible)
          firstVisible = getCursor() - visible + 1;
        else if (getCursor() < firstVisible)
          firstVisible = getCursor();
        arrowsTop = true;
        arrowsBottom = true;
        qY += game.tutArrowSheet.getHeight();
      }

      // Render additional title
      if (scroll > -1 && scroll < g_labels.length)
      {
        if (!a_full && !game.isModal() && arrowsTop)
          qY -= game.tutArrowSheet.getHeight() >> 1;
        g_plainFont.drawTextBox(a_g, g_labels[scroll], 0, a_x, qY, a_w, a_h, 0, false);
        qY = g_plainFont.bottomY + game.tutArrowSheet.getHeight();
      }

      for (int i = firstVisible; i < menuItems && i < firstVisible + visible; i++)
      {
        int code = items[i].getCode();
        int itemType = items[i].getType();
        boolean selected = false;
        String text = null;
        if (i == getCursor())
          selected = true;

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

        if (code != 1 && code != 23 && code != 25)
        {
          int qX = (a_width >> 1) - (g_plainFont.stringWidth(text) >> 1);
          g_plainFont.drawText(a_g, text, qX, qY, selected);
          qY += g_plainFont.getLineHeight();
        }
        else
          g_codeFont.drawTextBox(a_g, text, 0, a_x, a_y, a_w, a_h, (a_h >> 1) - g_codeFont.getLineHeight(), false);
      }
    }
    else if (type != 6 && type != 2)
    {
      if (type == 4)
      {
        int code = items[cursor].getCode();
        String useText = "";

        int titleY = g_plainFont.getLineHeight() >> 1;
        g_plainFont.drawText(a_g, g_labels[scroll],
          (a_width >> 1) - (g_plainFont.stringWidth(g_labels[scroll]) >> 1), titleY, true);

        int qX = a_x;
        int qY = a_y;
        int zX = a_w;
        int zY = a_h;
        if (game.tutArrowSheet != null)
        {
          qY += game.tutArrowSheet.getHeight();
          zY -= (game.tutArrowSheet.getHeight() << 1);
        }
        a_g.setClip(qX, qY, zX, zY);

        if (code != 3 && (code == 4 || items[cursor].getLabel() == -1))
        {
          if (code == 4)
          {
            useText = g_labels[36] + ": " + ((MIDlet)midlet).getAppProperty("MIDlet-Name") + "\\n\\n";
            useText += g_labels[37] + ": " + ((MIDlet)midlet).getAppProperty("MIDlet-Vendor") + "\\n\\n";
            useText += g_labels[38] + ": " + ((MIDlet)midlet).getAppProperty("MIDlet-Version") + "\\n\\n";
            useText += g_labels[39] + ": " + g_labels[58] + "\\n\\n";
            useText += g_labels[59];
          }
        }
        else if (a_full && game.getCurrentPane().equals(game.bottomPane))
          useText = canvas.buildInstructionText();
        else
          useText = g_labels[items[cursor].getLabel()];

        lastResult = g_codeFont.drawTextBox(a_g, useText, stack[stackTop], qX, qY, zX, zY, 0, false);
        if (stack[stackTop] != 0) arrowsTop = true;
        if (lastResult != stack[stackTop]) arrowsBottom = true;
      }
      else if (type == 8)
      {
        int clipX = a_g.getClipX();
        int clipY = a_g.getClipY();
        int clipW = a_g.getClipWidth();
        int clipH = a_g.getClipHeight();

        int hY = g_plainFont.getLineHeight() >> 1;
        int hX = (a_width >> 1) - ((game.barImage.getWidth() >> 1) + 
          			(game.star0Image.getWidth() >> 1));
        int qX = hX + game.barImage.getWidth();
        int zX = qX + ((game.star0Image.getWidth() >> 1) - (game.dramaSheet.getWidth() >> 1));

        g_plainFont.drawText(a_g, g_labels[scroll],
          (a_width >> 1) - (g_plainFont.stringWidth(g_labels[scroll]) >> 1), hY, true);
        hY += g_plainFont.getLineHeight() + (g_codeFont.getLineHeight() >> 2);

        String val = g_labels[72] + ":" + Integer.toString(canvas.getTotalPoints());
        g_codeFont.drawText(a_g, val, (a_width >> 1) - (g_codeFont.stringWidth(val) >> 1), 
          hY, false);
        hY += g_codeFont.getLineHeight();

        for (int i = 0; i < 5; i++)
        {
          g_codeFont.drawText(a_g, g_labels[62+i], 8, hY, false);
          hY += g_codeFont.getLineHeight();

          int level = canvas.valueAt(i);
          a_g.setClip(hX, hY, game.barImage.getWidth() / 5 * level,
            game.barImage.getHeight());
          a_g.drawImage(game.barFillImage, hX, hY, Graphics.LEFT|Graphics.TOP);
          		
          a_g.setClip(clipX, clipY, clipW, clipH);
          a_g.drawImage(game.barImage, hX, hY, Graphics.LEFT|Graphics.TOP);

          Image ch = (level != 5) ? game.star0Image : game.star1Image;
          a_g.drawImage(ch, qX, hY + 
            (game.barImage.getHeight() >> 1) - (ch.getHeight() >> 1),
            Graphics.LEFT|Graphics.TOP);

          if (i < 4)
            game.dramaSheet.setFrame(i);
          else
            game.dramaSheet.setFrame(2);
          	  
          if (level == 5) 
            game.dramaSheet.setFrame(
              game.dramaSheet.frameIndex() + (game.dramaSheet.getFrameCount() >> 1));

          game.dramaSheet.draw(a_g, zX, hY + 
              (game.barImage.getHeight() >> 1) - (game.dramaSheet.getHeight() >> 1));

          hY += game.barImage.getHeight();
        }
      }
      else if (type == 7)
      {
        int qY = g_plainFont.getLineHeight() >> 1;
        int hY = a_height - (g_plainFont.getLineHeight() + qY);
        int count = canvas.getScoreCount();
        int rowHeight = g_codeFont.getLineHeight() << 1;
        a_g.setClip(0, qY, a_w, hY);

        if (scroll > -1 && scroll < g_labels.length)
        {
          g_plainFont.drawTextBox(a_g, g_labels[scroll], 0, a_x, qY, a_w, a_h, 0, false);
          qY = g_plainFont.bottomY;
        }

        if (items[cursor].getCode() == 37)
        {
          int margin = a_width >> 5;
          int zY = qY + (Math.abs(count * rowHeight - hY) >> 1);
          for (int i = 0; i < count; i++)
          {
            String name;
            if ((name = g_labels[62 + i]) != null)
              g_codeFont.drawText(a_g, name, margin, zY, false);
            String value;
            if ((value = Integer.toString(canvas.getScoreEntry(i))) != null)
              g_codeFont.drawText(a_g, value, a_x + a_w - (g_codeFont.stringWidth(value) + margin), zY, false);
            zY += rowHeight;
          }
        }
      }
      else if (type == 9)
      {
        int hY = a_y;
        int hX = (a_width >> 1) - ((game.barImage.getWidth() >> 1) + 
                        (game.star0Image.getWidth() >> 1));
        int qX = hX + game.barImage.getWidth();
        int zX = qX + ((game.star0Image.getWidth() >> 1) - (game.dramaSheet.getWidth() >> 1));
        int idx = ResourceLoader.remapIndex(canvas.gameMode);

        if (scroll > -1 && scroll < g_labels.length)
        {
          g_plainFont.drawTextBox(a_g, g_labels[scroll], 0, a_x, hY, a_w, a_h, 0, false);
          hY = g_plainFont.bottomY;
        }

        int labelX = (a_width >> 1) - (g_codeFont.stringWidth(g_labels[62 + idx]) >> 1);
        hY += g_plainFont.getLineHeight();
        g_codeFont.drawText(a_g, g_labels[62 + idx], labelX, hY, false);
        hY += (g_codeFont.getLineHeight() << 1);

        int level = canvas.valueAt(idx);
        a_g.setClip(hX, hY,
          game.barImage.getWidth() / 5 * level,
          game.barImage.getHeight());
        a_g.drawImage(game.barFillImage, hX, hY, Graphics.LEFT|Graphics.TOP);
          		        		
        a_g.setClip(0, 0, a_width, a_height);
        a_g.drawImage(game.barImage, hX, hY, Graphics.LEFT|Graphics.TOP);
        
        Image ch = (level != 5) ? game.star0Image : game.star1Image;
        
        a_g.drawImage(ch, qX, hY + 
                  (game.barImage.getHeight() >> 1) - (ch.getHeight() >> 1),
          Graphics.LEFT|Graphics.TOP);

        if (idx < 4)
          game.dramaSheet.setFrame(idx);
        else
          game.dramaSheet.setFrame(2);

        if (level == 5)
          game.dramaSheet.setFrame(
            game.dramaSheet.frameIndex() + (game.dramaSheet.getFrameCount() >> 1));
        game.dramaSheet.draw(a_g, zX, hY + 
          (game.barImage.getHeight() >> 1) - (game.dramaSheet.getHeight() >> 1));

        int max;
        if ((max = canvas.savedValueAt(ResourceLoader.remapIndex(canvas.gameMode))) > 0)
        {
          int leX = (a_width >> 1) - 
            (game.fearrowSheet.getWidth() >> 1) - (game.fearrowSheet.getWidth() << 1);
          int leY = hY + (game.barImage.getHeight() << 1);
          if (level > 0)
          {
            game.fearrowSheet.setFrame(0);   	  
            game.fearrowSheet.draw(a_g, leX - pulse, leY);
          }
          if (level < max)
          {
            int riX = (a_width >> 1) - 
              (game.fearrowSheet.getWidth() >> 1) + (game.fearrowSheet.getWidth() << 1);
            game.fearrowSheet.setFrame(1);
            game.fearrowSheet.draw(a_g, riX + pulse, leY);
          }
        }
      }
      else if (type == 10)
      {
        int code;
        if ((code = items[cursor].getCode()) == 42)
        {
          if (game.thumbImage != null)
            a_g.drawImage(game.thumbImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        else if (code == 41)
        {
          String state;
          if (!game.ready)
            state = canvas.getSetting("GMG-Prompt", true);
          else
            state = canvas.getSetting("GMG-Close", true);

          if (state != null)
          {
            int qX = a_x;
            int qY = a_y;
            int zX = a_w;
            int zY = a_h;
            if (game.tutArrowSheet != null)
			{
              qY += game.tutArrowSheet.getHeight();
              zY -= game.tutArrowSheet.getHeight();
			}
			 
            lastResult = g_codeFont.drawTextBox(a_g, state, stack[stackTop], qX, qY, zX, zY, 0, false);
            if (stack[stackTop] != 0) arrowsTop = true;
            if (lastResult != stack[stackTop]) arrowsBottom = true;
          }
        }
        else if (code == 44 || code == 43)
        {
          if (game.slideImages != null)
            a_g.drawImage(game.slideImages[game.slideIndex], 0, 0, Graphics.LEFT|Graphics.TOP);
          int leX = (game.fearrowSheet.getWidth() >> 1);
          int leY = (a_height >> 1) - (game.fearrowSheet.getHeight() >> 1) + (a_height >> 3);
          game.fearrowSheet.setFrame(0);
          game.fearrowSheet.draw(a_g, leX - pulse, leY);
          leX = a_width - (game.fearrowSheet.getWidth() + 
            (game.fearrowSheet.getWidth() >> 1));
          game.fearrowSheet.setFrame(1);
          game.fearrowSheet.draw(a_g, leX + pulse, leY);
        }
      }
    }
    else
    {
      int menuItems = items.length;

      int qX,qY,zX,zY;
      
      int half = (menuItems >> 1) - 1;

      // Clear background
      a_g.setClip(0, 0, a_width, a_height);

      // Render additional title
      if (scroll > -1 && scroll< g_labels.length)
    	  g_plainFont.drawTextBox(a_g, g_labels[scroll], 0, 0, 0, a_width, a_height, g_plainFont.getLineHeight(), false);

      if (game.orbSheet != null) 
      {
        int spacing = game.orbSheet.getWidth();

        // Render orbs  
        for (int i = 0; i < menuItems; i++)
		{
		  int useAngleIdx;

          useAngleIdx = wobbleOffsets[i];
          if (useAngleIdx < 0) useAngleIdx += menuItems;

          qX = /*screen center offset*/ (a_w >> 1) + 
	    /*angle*/ (ResourceLoader.trigLookup(angles[useAngleIdx] + scrollOffset, false) * (a_w >> 2) >> 8) -
		/*orb sprite offset*/ (game.orbSheet.getWidth() >> 1);

          qY = /*screen center offset*/ ((a_h >> 1) + (a_h >> 3) - g_plainFont.getLineHeight()) +
        /*angle*/ (ResourceLoader.trigLookup(angles[useAngleIdx] + scrollOffset, true) * (a_h >> 4) >> 8) -
		/*orb sprite offset*/ (game.orbSheet.getHeight() >> 1);
    	
	  // Assemble
          qX += a_x;
          qY += a_y;

          if (i == menuItems-1 && scrollOffset == 0)
            a_g.drawImage(game.orbGlowImage, 
              qX+((spacing >> 1) - (game.orbGlowImage.getWidth() >> 1)), 
              qY+((spacing >> 1) - (game.orbGlowImage.getHeight() >> 1)), 
			Graphics.LEFT|Graphics.TOP);
        
          int subImageIdx = (cursor + useAngleIdx) % menuItems;
          game.orbSheet.setFrame(subImageIdx);
          game.orbSheet.draw(a_g, qX, qY);
		
          if (i == half) // render compass and guru in middle
		{
		  zX = game.guruHighSheet.getHeight() + game.guruBlueSheet.getHeight() - 57;
		  qX = a_x+((a_w >> 1) - (game.guruBlueSheet.getWidth() >> 1));
		  qY = a_y+(Math.abs(a_y + a_h - 
		    g_plainFont.getLineHeight()-a_y-zX) >> 1);
		  zX = qX+((game.guruBlueSheet.getWidth() >> 1)-(game.guruFcSheet.getWidth() >> 1));
		  zY = qY+(game.guruBlueSheet.getHeight() >> 1);
		
          game.guruBlueSheet.draw(a_g, qX, qY+57);
          game.guruHighSheet.draw(a_g, qX+((game.guruBlueSheet.getWidth() >> 1)-
            (game.guruHighSheet.getWidth() >> 1)), qY);
          if (scrolling)
            game.guruFcSheet.draw(a_g, 
              zX+startX, zY+startY);            		  
		}		
        }
        // Ease the carousel back to rest
        if (scrollOffset > 0)
	{
	  scrollOffset -= 18;
	  if (scrollOffset < 0) scrollOffset = 0;
	}    		
        else if (scrollOffset < 0)
	{
	  scrollOffset += 18;
	  if (scrollOffset > 0) scrollOffset = 0;
	}    		
      }
      
      String label = null;
      if (items[cursor].getLabel() != 9)
    	  label = g_labels[items[cursor].getLabel()];
      else
      {
        label = canvas.getSetting("GMG-Menu", true);
        if (label == null || label.length() == 0)
  	      label = g_labels[items[cursor].getLabel()];
      }
      
      g_plainFont.drawText(a_g, label, 
        (a_w >> 1) - (g_plainFont.stringWidth(label) >> 1), 
        (a_height - (g_plainFont.getLineHeight() << 1)), true);

      // Render arrows
      qX = (game.fearrowSheet.getWidth() >> 1);
      qY = (a_height >> 1) - (game.fearrowSheet.getHeight() >> 1) + (a_height >> 3);
      game.fearrowSheet.setFrame(0);
      game.fearrowSheet.draw(a_g, qX - pulse, qY);
      zX = a_width - (game.fearrowSheet.getWidth() + (game.fearrowSheet.getWidth() >> 1));
      game.fearrowSheet.setFrame(1);
      game.fearrowSheet.draw(a_g, zX + pulse, qY);
    }

    a_g.setClip(initialClipX,initialClipY,initialClipW,initialClipH);

    if (type != 1 && 
        type != 5 && 
        type != 2 &&
        type != 6 &&
        type != 9)
    {
      if (type == 3)
      {
        leftLabel = g_labels[42];
      }
      else if (type != 4 && type != 8 && type != 7)
      {
        int code;
        if (type == 10 && ((code = items[cursor].getCode()) == 41 || code == 43))
        {
          if (!game.ready)
            leftLabel = g_labels[42];
          else
            leftLabel = g_labels[47];
        }
      }
      else
      {
        leftLabel = null;
        if (game.isOverlay())
        {
          leftLabel = g_labels[46];
          rightLabel = g_labels[49];
        }
      }
    }
    else
    {
      int code = items[cursor].getCode();
      if (code != 1 && code != 23 && code != 25)
      {
        if (!this.equals(game.scrollBar))
          leftLabel = g_labels[42];
        else
          leftLabel = GameScreen.primaryLabels[code-16];
      }
      else if (code == 1 || code == 23 || code == 25)
        leftLabel = g_labels[44];
    }

    if (parent != null || (parent == null && a_full) || this.equals(game.scrollBar))
    {
      int key = items[cursor].getCode();
      if (key != 23 && (key < 16 || key > 21))
      {
       	if (game.ready)
          rightLabel = g_labels[49];
       	else
          rightLabel = g_labels[43];
      }
      else if (key >= 16 && key <= 21)
      {
        if (parent != null && key >= 16 && key <= 21)
          rightLabel = GameScreen.secondaryLabels[key-16];
      }
      else
        rightLabel = g_labels[45];
    }

    if (parent == null && (items[cursor].getCode() >= 41 && items[cursor].getCode() <= 44))
      rightLabel = g_labels[50];

    int y = a_height  - g_codeFont.getLineHeight();
    if (leftLabel != null)
      g_codeFont.drawText(a_g, leftLabel, 0, y, false);

	if (game.getCurrentPane().scroll == 60)
	  rightLabel = "";

    if (rightLabel != null)
    {
      int x = g_codeFont.stringWidth(rightLabel);
      g_codeFont.drawText(a_g, rightLabel, a_width - x, y, false);
    }

    if (!(arrowsTop || arrowsBottom)) return;

    int markX = (a_width >> 1) - (game.tutArrowSheet.getWidth() >> 1);

    if (arrowsTop)
    {
      int markY = a_y;
      if ((this.equals(game.bottomPane) ||
      	this.equals(game.topPane) ||
      	this.equals(game.actionPane)) && 
      	!a_full) markY += g_plainFont.getLineHeight() + (game.tutArrowSheet.getHeight() >> 1);
      game.tutArrowSheet.setFrame(0);
      game.tutArrowSheet.draw(a_g, markX, markY);
    }

    if (arrowsBottom)
    {
      int markY = a_y + a_h - (game.tutArrowSheet.getHeight() >> 1);
      game.tutArrowSheet.setFrame(1);
      game.tutArrowSheet.draw(a_g, markX, markY);
    }
  }

  public final void destroy()
  {
    for (int i = 0; i < items.length; i++)
    {
      items[i].release();
      items[i] = null;
    }
    items = null;
    parent = null;

    if (midlet != null) midlet = null;
    if (canvas != null) canvas = null;
    if (game != null) game = null;
    if (g_labels != null) g_labels = null;
    if (g_plainFont != null) g_plainFont = null;
    if (g_codeFont != null) g_codeFont = null;
    if (wobbleOffsets != null) wobbleOffsets = null;
    if (angles != null) angles = null;
  }
}
