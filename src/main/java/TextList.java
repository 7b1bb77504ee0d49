/*
 * Lays out a fixed pool of 24 text/image items inside a clipped rectangular viewport and scrolls
 * them vertically. init must run first because it allocates the pool. addItem then fills slots,
 * wraps their text through the game's wrapText, and grows contentHeight. updateScroll reads the
 * game's up/down flags once per call and moves scrollOffset by 4 pixels, kept between 0 and
 * contentHeight - viewHeight. paint clips to the viewport, skips items outside it, and draws
 * images and wrapped lines using the per-item alignment bits, with blinking arrows when more
 * content lies above or below.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextList
{
	GameApp game;
	
	/**
	 * Slots are created once in init and reused; addItem overwrites their fields instead of
	 * allocating.
	 */
	private TextItem[] items;
	
	/**
	 * Next free slot used when addItem is called with id -1.
	 */
	private int itemCount;
	int x;
	int y;
	private int viewWidth;
	int viewHeight;
	/**
	 * Pixels that scrolling items are shifted up by; paint subtracts it only from items whose
	 * scrolls flag is set.
	 */
	int scrollOffset;
	/**
	 * Bottom edge of the lowest item added so far plus a 5 pixel margin, used as the scroll limit.
	 */
	private int contentHeight;
	
	public TextList(GameApp game)
	{
		this.game = game;
	}
	
	public final void init(int amountOfItems, int x, int y, int width, int height)
	{
		// Every slot gets a TextItem here, so addItem and paint can index any of the 24 slots
		// without null checks.
		items = new TextItem[24];
		
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new TextItem(this);
		}
		
		itemCount = 0;

		this.x = x;
		this.y = y;
		viewWidth = width;
		viewHeight = height;
		
		scrollOffset = 0;
		
		contentHeight = 0;
	}
		
	public final void updateScroll()
	{
		// The upper clamp comes before the lower one on purpose: with contentHeight 50 and
		// viewHeight 80 the limit is -30, and the second check lifts the offset back to 0.
		if ((this.game.downPressed) || (this.game.numDownPressed))
		{
			scrollOffset += 4;
			
			if (scrollOffset > contentHeight - viewHeight)
			{
				scrollOffset = contentHeight - viewHeight;
			}
			
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		
		// Only the lower bound is needed here, because subtracting can never push the offset past
		// the upper limit.
		if ((this.game.upPressed) || (this.game.numUpPressed))
		{
			scrollOffset -= 4;
			
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		for (int id = 0; id < items.length; id++)
		{
			// The clip is reset for every item so each draw stays inside the list rectangle.
			g.setClip(x, y, viewWidth, viewHeight);
			TextItem item = items[id];
			
			int startX = item.list.x + item.x;
			int startY = item.list.y + item.y;
			int topBound = item.list.y;
			
			if (item.scrolls)
			{
				startY = startY - item.list.scrollOffset;
			}
			
			// An item is skipped when it starts at or below the viewport bottom or ends at or
			// above its top, so partly visible items are still drawn and rely on the clip.
			int endY = startY + item.height;
			
			/* skip items outside the visible list region */
			if (startY >= topBound + item.list.viewHeight || endY <= topBound)
			{
				continue;
			}
			
			if (item.image != null)
			{
				int yOffset = 0;
				int xOffset = 0;
				
				// 0x40 centers x
				if ((item.flags & 0x40) > 0)
				{
					xOffset = (item.width - item.image.getWidth()) >> 1;
				}
				
				// 0x100 right justifies x
				if ((item.flags & 0x100) > 0)
				{
					// Tested after the centring bit, so right justification wins when both bits
					// are set; the same holds for 0x800 over 0x200 below.
					xOffset = item.width - item.image.getWidth();
				}
				
				// 0x200 centers y
				if ((item.flags & 0x200) > 0)
				{
					yOffset = (item.height - item.image.getHeight()) >> 1;
				}
				
				// 0x800 bottom justifies y
				if ((item.flags & 0x800) > 0)
				{
					yOffset = item.height - item.image.getHeight();
				}
				
				g.drawImage(item.image, startX + xOffset, startY + yOffset, Graphics.LEFT | Graphics.TOP);
			}
			
			if (item.lines != null)
			{
				/* if y is centered */
				int paddingTop = 0;
				
				if ((item.flags & 8) > 0)
				{	
					// Lines sit 1.5 line heights apart, so n lines take lineHeight*n +
					// (n-1)*lineHeight/2 pixels; with lineHeight 10, three lines take 40, and a 60
					// pixel item gets paddingTop (60-40)>>1 = 10.
					paddingTop = (item.height - (item.list.game.lineHeight * item.lines.length) - (((item.lines.length - 1) * item.list.game.lineHeight) >> 1)) >> 1;
				}
				
				if ((item.flags & Graphics.BOTTOM) > 0)
				{
					paddingTop = item.height - (item.list.game.lineHeight * item.lines.length) - (((item.lines.length - 1) * item.list.game.lineHeight) >> 1);
				}
				
				// Blinking items are drawn only when frameCount & 7 is 4 to 7, which is four
				// frames out of every eight.
				if ((item.blinking && (item.list.game.frameCount & 7) > 3) || !item.blinking)
				{
					for (int i = 0; i < item.lines.length; i++)
					{
						// Each line steps down by lineHeight*3/2, matching the block height used
						// for vertical alignment above.
						int lineY = startY + paddingTop + (i * ((item.list.game.lineHeight * 3) >> 1));
						boolean visible = false;
						
						// Unlike whole items, a line is drawn only if it lies strictly inside the
						// viewport, so lines cut by the top or bottom edge are hidden.
						if (lineY > topBound && lineY + item.list.game.lineHeight < topBound + item.list.viewHeight)
						{
							visible = true;
						}
						
						int textX = 0;
						
						/* if x is centered */
						if ((item.flags & 1) > 0)
						{
							textX = (item.width - item.list.game.stringWidth(item.lines[i], 0, false)) >> 1;
						}
						
						/* if x goes to end */
						if ((item.flags & 4) > 0)
						{
							textX = item.width - item.list.game.stringWidth(item.lines[i], 0, false);
						}
						
						if (visible)
						{
							item.list.game.drawString(g, item.lines[i], startX + textX, lineY, 0, Graphics.TOP, 0, 0);
						}
					}
				}
			}
		}
		
		/* draw the scroll indicators (top and bottom) */
		
		if (scrollOffset >= 4 && (game.frameCount & 7) > 3)
		{
			// The top arrow blinks while at least 4 pixels of content are scrolled off above the
			// view.
			game.drawString(g, "{", x + ((viewWidth - game.stringWidth("{", 0, true)) >> 1), y - 2, 0, 0, 0, 0);
		}
		
		// The bottom arrow blinks while at least 4 more pixels can still be scrolled.
		if (scrollOffset <= (contentHeight - viewHeight) - 4 && (game.frameCount & 7) > 3)
		{
			game.drawString(g, "}", x + ((viewWidth - game.stringWidth("{", 0, true)) >> 1), y + 2 + viewHeight - game.fontHeight, 0, 0, 0, 0);	
		}
	}
	
	/**
	 * Drops every slot and the array itself; init has to run again before addItem, scrollTo or
	 * paint.
	 */
	public final void clear()
	{
		for (int i = 0; i < items.length; i++)
		{
			items[i] = null;
		}
		
		items = null;
	}
	
	public final void addItem(int id, int x, int y, int width, int height, Image image, String text, boolean highlight, int mode, boolean blink)
	{
		int i = 0;
		
		if (id == -1)
		{
			// Auto-placement takes the next slot and advances the counter even when that slot is
			// past the end.
			i = itemCount++;
		}
		else
		{
			i = id;
		}
		
		// An index outside the pool leaves the slots untouched, but contentHeight below still
		// grows.
		if (i >= 0 && i < items.length)
		{
			TextItem item = items[i];
			item.image = image;
			item.text = text;
			item.x = x;
			item.y = y;
			item.width = width;
			item.height = height;
			item.scrolls = true;
			// 97 sets bits 1, 0x20 and 0x40, which paint reads as centred text, bottom-aligned
			// text (Graphics.BOTTOM) and a centred image.
			item.flags = 97;
			item.blinking = blink;
			item.lines = item.list.game.wrapText(item.text, item.width, 16, 0, 3);
		}	
		
		if (y + height > contentHeight)
		{
			// An item at y 100 with height 20 raises contentHeight to 125 when that is greater
			// than the current value.
			contentHeight = y + height + 5;
		}
	}
	
	public final void scrollTo(int id)
	{	
		if (id >= 0 && id < items.length)
		{
			// Centres the item in the view: y 200, height 20, viewHeight 100 gives 200 - 40 = 160,
			// which is then clamped like updateScroll.
			scrollOffset = items[id].y - ((viewHeight - items[id].height) >> 1);
			
			if (scrollOffset > contentHeight - viewHeight)
			{
				scrollOffset = contentHeight - viewHeight;
			}
			
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
	}
}
