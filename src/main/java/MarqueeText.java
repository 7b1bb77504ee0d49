import javax.microedition.lcdui.Graphics;

public class MarqueeText
{
  /**
   * Drawing object
   */
  private GameCanvas          renderer;

  /**
   * Lines of text to scroll
   */
  public String[]             lines;

  /**
   * Upper-left display position
   */
  private int                 originX;
  private int                 originY;

  /**
   * Display area size
   */
  private int                 maxWidth;
  private int                 viewLength;

  /**
   * X-origin of each line
   */
  private int[]               lineX;

  /**
   * Pixel-width of each line prior to clipping
   */
  private int[]               lineWidth;

  /**
   * Scrolling offset (pixels)
   */
  private int                 scrollOffset;

  private int                 bias;

  /**
   * Scroll rate (pixels)
   */
  private int                 scrollStep;

  /**
   * Scroll rate for list modes
   */
  private int                 stepSize;

  /**
   * Pixel offset within the current line while a list scrolls
   */
  private int                 subStep;

  /**
   * Width of a "W" glyph, used as a margin
   */
  private int                 charWidth;

  /**
   * Font style; up to 4 the bold font
   */
  private int                 fontStyle;

  /**
   * Extra pixel space between characters
   */
  private int                 spacing;

  /**
   * Text layout mode
   */
  private int                 alignMode;

  /**
   * Display pause between scrolls
   */
  private int                 pauseCounter;

  /**
   * Pixel-Height of each line of text
   */
  public int                 lineHeight;

  /**
   * Number of visible lines of text
   */
  public int                 visibleLines;

  /**
   * First visible line of text
   */
  private int                 firstLine;

  /**
   * Top of the first visible line in scrolling lists
   */
  public int                 baseY;

  /**
   * Font height
   */
  private int                 textHeight;

  /**
   * Line spacing
   */
  public int                 lineGap;

  /**
   * Scrolling mode for lists
   */
  private int                 scrollMode;

  /**
   * Hold time (for marquee wrapping)
   */
  private int                 holdCount;

  private int                 extra;

  /**
   * Flag indicating whether to auto-scroll
   */
  private boolean             scrolling;

  /**
   * Flag indicating scrolling lists
   */
  private boolean             multiLine;

  /**
   * Flag indicating scroll direction
   */
  private boolean             forward;

  /**
   * Number of lines to display in bounce mode
   */
  public int                 lastLine;

  /**
   * Touch location reference for dragging
   */
  private int                 dragStartY;

  /**
   * Dragging flag
   */
  private boolean             dragged;

  /**
   * Set while the text is laid out; suspends updating and painting
   */
  private boolean             stopped;

  /**
   * Disables scrolling by tapping the scroll arrows
   */
  private boolean             locked;

  public static final int     MODE_STATIC  = 0;

  public static final int     MODE_STEP    = 1;

  public static final int     MODE_BOUNCE = 4;
		  
  public static final int     ALIGN_LEFT   = 0;

  public static final int     ALIGN_CENTER = 1;

  public static final int     ALIGN_RIGHT  = 2;

  public static final int     ALIGN_JUSTIFY = 3;

  public static final int     DEFAULT_SPEED       =  2;

  public static final int     DEFAULT_STEP        =  4;

  public static final int     PAUSE_TICKS         = 12;

  public static final int     DEFAULT_GAP         =  6;

  public MarqueeText(GameCanvas renderer)
  {
    this.renderer = renderer;
    multiLine = false;
  }

  public void setup(String text, int originX, int originY, int maxWidth, int viewLength, int fontStyle, int spacing, int alignMode, int scrollMode )
  {
	locked = false;  
	setup( text,  originX,  originY,  maxWidth,  viewLength,  fontStyle,  spacing,  alignMode,  scrollMode,  locked);  
  }
  
  public void setup(String text, int originX, int originY, int maxWidth, int viewLength, int fontStyle, int spacing, int alignMode, int scrollMode, boolean locked)
  {
    this.locked = locked;  
	this.scrollMode = scrollMode;
    multiLine = true;
    forward = true;
    holdCount = 0;
    this.lineGap = DEFAULT_GAP;
    setup(text, originX, originY, maxWidth, viewLength, fontStyle, spacing, alignMode, false);
  }
  
  public void setup(String text, int originX, int originY, int maxWidth, int viewLength, int fontStyle, int spacing, int alignMode, boolean scrolling)
  {
    this.originX = originX;
    this.originY = originY;
    this.maxWidth = maxWidth;
    this.viewLength = viewLength;
    this.fontStyle = fontStyle;
    this.spacing = spacing;
    this.scrolling = scrolling;
    this.alignMode = alignMode;
    layoutText(text);
  }

  public void layoutText(String text)
  {
    stopped = true;
    String ellipsis;
    lines = null;
    lineX = null;
    lineWidth = null;
    if (!multiLine)
    {
      lines = new String[1];
      lines[0] = text;
      charWidth = renderer.measureText("W", spacing, fontStyle <= 4);
      scrollStep = DEFAULT_SPEED;
      scrollOffset = scrolling ? maxWidth : 0;
      pauseCounter = 0;
    }
    else
    {
      forward = true;
      holdCount = 0;
      subStep = 0;
      lines = renderer.wrapText(text, maxWidth, fontStyle, spacing, 0, '\u0000');
      lastLine = 0;
    }   
    lineX = new int[lines.length];
    lineWidth = new int[lines.length];       
    for (int i = 0; i < lines.length; i++)
    {
      String s = lines[i];
      ellipsis = "...";
      int ellipsisPixel = renderer.measureText(ellipsis, spacing, fontStyle <= 4);
      lineWidth[i] = renderer.measureText(s, spacing, fontStyle <= 4);
      if (!multiLine && lineWidth[i] > maxWidth)
      {
    	  s = renderer.clipText(s, 0, spacing, fontStyle, (maxWidth - ellipsisPixel)).concat( ellipsis);
      }
      if (alignMode == ALIGN_CENTER || alignMode == ALIGN_JUSTIFY)
      {
          lineX[i] = originX + ((maxWidth - renderer.measureText(s, spacing, fontStyle <= 4)) >> 1);
      }
      else if (alignMode == ALIGN_RIGHT)
      {
          lineX[i] = originX + maxWidth - renderer.measureText( s, spacing, fontStyle <= 4);
      }
      else
      {
    	  lineX[i] = originX;
      }
      if (!multiLine && scrolling)
      {
    	  lineX[i] = originX;
      }
    }
    if (multiLine)
    {
    	textHeight = fontStyle < 8 ? renderer.boldClipHeight : renderer.lineSpacing;
    	this.lineHeight = textHeight + this.lineGap;
    	firstLine = 0;
    	visibleLines = this.viewLength - (textHeight << 1);
    	visibleLines /= this.lineHeight;
    	visibleLines = visibleLines >= lines.length ? lines.length : visibleLines;
    	stepSize = DEFAULT_STEP;
    	if (visibleLines + 1 == lines.length)
    	{
      	  visibleLines = lines.length;
    	}
    	baseY = originY;
    	if (alignMode != ALIGN_JUSTIFY)
    	{
    		baseY = originY + ((viewLength - visibleLines * (lineHeight)  + lineGap ) >> 1);
    	}
    }   
    stopped = false;    
  }

  public void update()
  {
    if (stopped)
    {
      return;
    }
    if (!multiLine)
    {
      if (scrolling)
      {
        scrollOffset -= scrollStep;
        if (scrollOffset < -lineWidth[0])
        {
          scrollOffset = maxWidth;
        }
        return;
      }
      if (lineWidth[0] > maxWidth)
      {
        if (pauseCounter++ > PAUSE_TICKS)
        {
          scrollOffset -= scrollStep;                  
          if (scrolling)
          {
              if (scrollOffset < -lineWidth[0])
              {
                  scrollOffset = maxWidth;
              }    
          }
          else if ((scrollStep > 0 && scrollOffset < -(lineWidth[0] - maxWidth - charWidth)) || (scrollStep < 0 && scrollOffset > 0))
          {
              scrollStep = -scrollStep;
              pauseCounter = 0;                 
          }          
        }
      }
      return;
    }
    boolean sweepUp = false;
    boolean sweepDown = false;
    if (renderer.pointerDown && !locked && renderer.pointerX > originX + (maxWidth >> 1) - renderer.width / 5 && renderer.pointerX < originX + (maxWidth >> 1) + renderer.width / 5) {
    	if (renderer.pointerY > baseY - textHeight - 15 && renderer.pointerY < baseY + textHeight + 10 ) {
    		sweepUp = true;
    	}else if (renderer.pointerY > baseY + visibleLines * lineHeight - (textHeight ) - 10 && renderer.pointerY < baseY + visibleLines * lineHeight - lineGap + (textHeight) + 15) {
    		sweepDown = true;
    	}
    }
    if (renderer.pointerDown && !renderer.pointerWasDown)
    {  
        dragged = true;
    }
    if (!renderer.pointerDown && renderer.pointerWasDown)
    {                  
    	dragged = false;
    }
    if (renderer.pointerDown && renderer.pointerX > originX && renderer.pointerX < originX + maxWidth && renderer.pointerY > originY && renderer.pointerY < originY + viewLength)
    {
      if (renderer.pointerDown && (!renderer.pointerWasDown || dragged))
      {
        dragStartY = renderer.pointerY;
        dragged = false;
      }
      if (renderer.pointerDown && renderer.pointerWasDown)
      {
        int delta = dragStartY - renderer.pointerY;
        if (delta > lineHeight || delta < -lineHeight)
        {
          int steps = delta / lineHeight;
          dragStartY = renderer.pointerY;
          firstLine += steps;                                        
          if (firstLine + visibleLines >= lines.length)
          {
            firstLine = lines.length - visibleLines;
          }
          if (firstLine < 0)
          {
            firstLine = 0;
          }
        }
      }
    }    
    switch (this.scrollMode)
    {
      case MODE_STATIC:
        break;
      case MODE_BOUNCE :
    	  if (lastLine > visibleLines) {
    		  lastLine = visibleLines;
	    	  firstLine ++;
	    	  
    	  }else if (lastLine < firstLine) {
    		  firstLine = firstLine - 2;
    	  	}
        break;
      case MODE_STEP:
        if (pauseCounter++ > 0)
        {
          pauseCounter = 0;
          if (forward)
          {
            subStep += stepSize;
            if (subStep > lineHeight || firstLine + visibleLines == lines.length)
            {
              subStep = 0;
              firstLine++;
            }
            if (firstLine + visibleLines > lines.length)
            {
              firstLine = lines.length - visibleLines;
              forward = false;
              pauseCounter = -PAUSE_TICKS;
            }
            firstLine = firstLine < 0 ? 0 : firstLine;
          }
          else
          {
            subStep -= stepSize;
            if (subStep < -lineHeight || firstLine == 0)
            {
              subStep = 0;
              firstLine--;
            }
            if (firstLine < 0)
            {
              firstLine = 0;
              forward = true;
              pauseCounter = -PAUSE_TICKS;
            }
          }
        }      
        return;
      case 2:                  	  
        if (forward)
        {
          subStep += stepSize;
          if (subStep > lineHeight)
          {
            subStep = 0;
            firstLine++;
            pauseCounter++;
          }
          if (firstLine + visibleLines >= lines.length)
          {
            firstLine = lines.length - visibleLines;
            if (subStep == 0 && pauseCounter > (lines.length - visibleLines))
            {
                holdCount++;
            }
            if (holdCount >= visibleLines)
            {
                firstLine = -holdCount;
                forward = false;
                pauseCounter = visibleLines + 1;
            }
          }
          firstLine = firstLine < 0 && forward ? 0 : firstLine;
        }
        else
        {
          subStep += stepSize;
          if (subStep > lineHeight)
          {
            subStep = 0;
            holdCount--;
            firstLine++;
          }
          if (holdCount < 0)
          {
            holdCount = 0;
            forward = true;
          }
        }
        return;      
      default:
        return;
    }
    // Manual scrolling by keys or by tapping the scroll arrows
    if (!(renderer.upPressed || renderer.upDown || sweepUp) && ((renderer.downPressed || renderer.downDown || sweepDown))) {
          subStep += stepSize;
          if (subStep > lineHeight || firstLine + visibleLines == lines.length)
          {
            subStep = 0;
            firstLine++;
          }
      	
    }else if (renderer.upDown || renderer.upPressed || sweepUp) {
          subStep -= stepSize;
          if (subStep < -lineHeight || firstLine == 0)
          {
            subStep = 0;
            firstLine--;
          }
      	
    }
 	  
    if (firstLine + visibleLines >= lines.length)
    {
      firstLine = lines.length - visibleLines;
    }
    firstLine = firstLine < 0 ? 0 : firstLine;
  }

  public int getPosition(boolean isList)
  {
	if (isList) {
      if (visibleLines < lines.length) {
    	  return baseY - (textHeight >> 1);
      }
      return baseY;
	}
    if (visibleLines < lines.length)
    {
      return visibleLines  * lineHeight;
    }
    return visibleLines  * lineHeight - lineGap;
  }

  public void paint(Graphics graphics)
  {
    if (stopped)
    {
      return;
    }
    int fromLine = 0;
    int toLine = 0;
    String text = "";
    if (!multiLine)
    {
      final String s = lines[0];
      if (scrolling)
      {
        renderer.drawText(graphics, lines[0], lineX[0] + scrollOffset, originY, spacing, fontStyle, 0, 0);
        return;
      }
      if (lineWidth[0] > maxWidth)
      {
    	  int wrapWidth;
          if (scrollOffset > 0)
          {
        	  wrapWidth = maxWidth - scrollOffset - charWidth;
          }else {
        	  wrapWidth = (maxWidth - charWidth);
          }
          int textOffset = renderer.findCharIndex( lines[0], scrollOffset, spacing, fontStyle, wrapWidth);
          String str = renderer.clipText( lines[0], scrollOffset, spacing, fontStyle, wrapWidth);          
          renderer.drawText(graphics, str, lineX[0] + textOffset, originY, spacing, fontStyle, 0, 0);
      }
      else
      {
          renderer.drawText(graphics, s, lineX[0], originY, spacing, fontStyle, 0, 0);
      }
      return;
    }
    switch (this.scrollMode)
    {
    case MODE_STATIC:
    case MODE_BOUNCE :
      if ((firstLine > 0 || subStep > 0) && (renderer.frameTick & 7) > 3)
      {
        renderer.drawText(graphics, "{", originX + ((maxWidth - renderer.measureText("{", spacing, fontStyle <= 4)) >> 1), (baseY - textHeight + 1), 0, fontStyle, 0, 0);
      }
      if ((firstLine + visibleLines < lines.length || subStep < 0) && (renderer.frameTick & 7) > 3)
      {
	    renderer.drawText(graphics, "}", originX + ((maxWidth - renderer.measureText("{", spacing, fontStyle <= 4)) >> 1), (baseY + visibleLines * lineHeight - lineGap - 1), 0, fontStyle, 0, 0);          
      }
    case MODE_STEP:
      fromLine = subStep > 0 ? 1 : 0;
      int endLine = this.scrollMode == MODE_BOUNCE ? lastLine : visibleLines;
      toLine = subStep < 0 ? endLine - 1 : endLine;
      for (int line = fromLine; line < toLine; line++)
      {
        text = lines[(firstLine + line)];
        renderer.drawText(graphics, text,  lineX[(firstLine + line)] , (baseY + line * lineHeight) - subStep, spacing, fontStyle, 0, 0);
      }
      return;     
    case 2:
      fromLine = 0;
      toLine = visibleLines - holdCount;      
      for (int line = fromLine; line < toLine; line++)
      {
        text = lines[(firstLine + holdCount + line)];
        renderer.drawText(graphics, text,  lineX[(firstLine + holdCount + line)] , (baseY + line * lineHeight) - subStep + (!forward ?  holdCount * lineHeight : 0) + textHeight, spacing, fontStyle, 0, 0);
      }      
      return;
    default:
      return;
    }
  }  
}
