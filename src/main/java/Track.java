/*
 * Runs a timed note-hitting round. Each update moves the notes by speed and checks fire/action
 * presses against a window at hitLineX. Each hit recomputes the hit percentage, and crossing a
 * threshold queues animation events once each. The queued events drive a small state machine in
 * state[4] that animates the board images and the player offset. paint draws the board, the track,
 * the remaining notes and two progress bars for note types 0 and 3. The constructor allocates only
 * imgs and state, so the note, bar and event arrays must be assigned before update or paint run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Track {
	GameApp game;
	private ResourceLoader resources;
	
	/**
	 * noteTypes, hit and noteX are parallel, one entry per note; a hit note stays in the arrays
	 * but is no longer drawn or moved back.
	 */
	int noteTypes[];
	boolean hit[];
	int noteX[];
	
	int speed;
	int hitLineX;
	boolean barVisible[];
	int barValues[];
	/**
	 * Entries 0 and 1 slide the two progress bars and entry 2 slides the track; 0 means in place.
	 */
	int barOffsets[];
	
	int eventQueue[];
	/**
	 * Index of the last queued event, so -1 means the queue is empty.
	 */
	int eventQueueLast;
	/**
	 * Each entry keeps one threshold from queueing its events more than once.
	 */
	boolean eventFlags[];
	
	Image imgs[];				
	int state[];					/* 0 for event timer 		*/
									/* 1 for board bounce		*/
									/* 4 for current event		*/
									/* 5 for player x offset	*/
									/* 6 for offset speed		*/
									/* 7 for button X mod		*/
									/* 9 for button Y mod		*/
									/* 10 for beat mod (k1, k2)	*/
									/* 11 for note kinds	 	*/
	
	
	public boolean restartTimer;
	/**
	 * restartTimer makes the next update resynchronise lastTime, so the pause while the popup is
	 * shown is not added to elapsed.
	 */
	long lastTime;
	long elapsed;
	
	int width;
	int height;
	
	Track(GameApp controller, ResourceLoader resourceLoader) {
		this.game = controller;
		this.resources = resourceLoader;
		
		width = this.game.screenWidth;
		height = this.game.screenHeight;
		
		imgs = new Image[9];
		state = new int[12];
	}
	
	/**
	 * Index 7 loads nothing; paint never reads imgs[7].
	 */
	public final void loadImage(int index) {
		if (imgs == null) {
			imgs = new Image[9];
		}
		switch(index) {
		case 0:
			imgs[index] = this.game.loadImage("COC");
			break;
		case 1:
			imgs[index] = this.game.loadImage("K1");
			break;
		case 2:
			imgs[index] = this.game.loadImage("K2");
			break;
		case 3:
			imgs[index] = this.game.loadImage("TR1");
			break;
		case 4:
			imgs[index] = this.game.loadImage("TR2");
			break;
		case 5:
			imgs[index] = this.game.loadImage("PBUT");
			break;
		case 6:
			imgs[index] = this.game.loadImage("PBAR");
			break;
		case 7:
			break;
		case 8:
			imgs[index] = this.game.loadImage("PVG");
			break;
		}
	}

	public final boolean update() {
		
		/* show the one-time popup before the track starts running */
		if ((this.game.progressFlags[7] >> 10 & 1) == 0 && state[0] > 0) {
			this.game.showPopup(193, "PITB");
			this.game.progressFlags[7] |= 0x400;
			restartTimer = true;
			return false;
		}
		
		long curTime = System.currentTimeMillis();
		
		if(lastTime == 0 || restartTimer)
		{
			lastTime = curTime;
			restartTimer = false;
		}

		elapsed += curTime - lastTime;
		lastTime = curTime;

		// state[0] counts frames since the state machine last took an event; every branch resets
		// it when it pops the next event.
		state[0]++;
		
		if(state[4] == 0)
		{
			if(state[0] > 15)
			{
				if(0 <= eventQueueLast)
				{
					state[4] = popEvent();
					state[0] = 0;
				}
			}
		}
		
		else if(state[4] == 1)
		{
			// Moves the player offset towards 5 by the current step, and the step then shrinks to
			// 3/4 each frame: 10, 7, 4, 3, 1, 0.
			if(state[5] < 5)
			{
				state[5] += state[6];
			}
			else
			{
				if(state[5] > 5)
				{
					state[5] -= state[6];
				}
			}
			
			state[6] = (state[6] >> 1) + (state[6] >> 2);
			
			if(state[0] > 20)
			{
				if(0 <= eventQueueLast)
				{
					state[4] = popEvent();
					state[0] = 0;
				}
			}
		}
		
		else if(state[4] == 2 || state[4] == 5 || state[4] == 7)
		{
			// Gives the board images a small random shake every frame while these events run.
			state[7] = game.random(3);
			state[9] = game.random(3);
			
			if(state[4] == 7)
			{
				if(state[0] > 20 && 0 <= eventQueueLast)
				{
					state[0] = 0;
					// Seeds state[10] at 1 so the doubling in event 8 has something to grow from.
					state[10] =1;
					state[4] = popEvent();
				}
			}
			else
			{
				if(state[0] > 15 && 0 <= eventQueueLast)
				{
					state[0] = 0;

					if(state[4] == 5)
					{
						state[4] = popEvent();
						if(state[11] == 1)
						{
							state[6] = 10;
						}
					}
					else
					{
						state[4] = popEvent();
					}
				}
			}
		}
		
		else if(state[4] == 3)
		{
			// Slides the side images outward by an eighth of imgs[3]'s width per frame until the
			// offset exceeds that width.
			if(state[7] <= imgs[3].getWidth())
			{
				state[7] += imgs[3].getWidth()>>3;
				state[9]++;
			}
			
			if(state[0] > 15)
			{
				if(0 <= eventQueueLast)
				{
					state[0] = 0;
					state[4] = popEvent();
				}
			}
		}
		else if(state[4] == 4)
		{
			// Event 4 reverses event 3, stepping the offsets back and stopping at 0.
			if(state[7] > 0)
			{
				state[7] -= imgs[3].getWidth()>>3;
			}
			
			if(state[7] < 0)
			{
				state[7] = 0;
			}
			
			
			if(state[9] > 0)
			{
				state[9]--;
			}
			
			if(state[0] > 15)
			{	
				if(0 <= eventQueueLast)
				{
					state[0] = 0;
					state[4] = popEvent();
				}
			}
		}
		
		else if(state[4] == 6)
		{
			if(state[10] > 0)
			{
				state[10] = (state[10] >> 1) + (state[10] >> 2);
			}

			if(state[0] > 15)
			{	
				if(0 <= eventQueueLast)
				{
					state[0] = 0;
					state[4] = popEvent();
				}
			}
		}
		
		
		else if(state[4] == 8)
		{
			// Doubles the spread of the two celebration images each frame until it reaches the
			// width of imgs[1].
			if(state[10] < imgs[1].getWidth())
			{
				state[10] = state[10] << 1;
			}
			
			if(state[0] > 15)
			{   
				if(0 <= eventQueueLast)
				{
					state[0] = 0;
					state[4] = popEvent();
					state[6] = 10;
				}
			}
		}
		
		else if(state[4] == 9)
		{
			// Event 9 eases the player offset back to 0 and never pops another event, so it stays
			// in this state.
			if(state[5] < 0)
			{
				state[5] += state[6];
			}
			else
			{
				if(state[5] > 0)
				{
					state[5] -= state[6];
				}
			}
			
			state[6] = (state[6] >> 1) + (state[6] >> 2);
		}
		
		if(state[1] > 0)
		{
			// The board bounce halves each frame: 16, 8, 4, 2, 1, 0.
			state[1] = state[1] >> 1;
		}
		
		if(state[4] == 0)
		{
			// The new player x is one eighth of the old x plus 3/8 of targetX plus half the
			// current frame width; outside event 0 the animated offset state[5] is added as well.
			game.world.player.x = (game.world.player.x << 1 >> 4) + ((game.world.player.targetX + (game.world.player.frameSizes[game.world.player.frameIndex][0]>> 1)) * 6 >> 4);
		}
		else
		{
			game.world.player.x = (game.world.player.x << 1 >> 4) + ((game.world.player.targetX + (game.world.player.frameSizes[game.world.player.frameIndex][0]>> 1)) * 6 >> 4) + state[5];
		}
		
		game.world.player.mode = 2;
		game.world.player.animFrame = (game.world.player.frameData[game.world.player.frameIndex][0] >> 8) + (game.world.player.animStep << 1);
		game.world.player.setFrame(game.world.player.animFrame);
				
		// A bar below 100 eases back home by halving its offset, and snaps to 0 once within 2
		// pixels.
		if(barValues[0] < 100)
		{
			if(barOffsets[0] < 0)
			{
				barOffsets[0] -= barOffsets[0] >> 1;
				if(barOffsets[0] > -2)
				{
					barOffsets[0] = 0;
				}
			}
		}
		if(barValues[1] < 100)
		{
			if(barOffsets[1] > 0)
			{
				barOffsets[1] -= barOffsets[1] >> 1;
				if(barOffsets[1] < 2)
				{
					barOffsets[1] = 0;
				}
			}
		}
		// Once a bar value passes 100, its offset triples each frame from -2 (-6, -18, -54, ...)
		// until it is off screen.
		if(barValues[0] > 100)
		{
			if(barOffsets[0] > -width)
			{
				if(barOffsets[0] == 0)
				{
					barOffsets[0] = -2;
				}
				barOffsets[0] += (barOffsets[0] << 1);	
			}
		}
		if(barValues[1] > 100)
		{
			if(barOffsets[1] < width)
			{
				if(barOffsets[1] == 0)
				{
					barOffsets[1] = 2;
				}
				barOffsets[1] += (barOffsets[1] << 1);
			}
		}

		
		
		
		
		int hitCount = 0;
		
		for(int i = 0; i < noteX.length; i++)
		{
			noteX[i] += speed;
		}
		
		boolean checkHit = false;
		
		// The press is consumed here, so one press is tested against the notes only once.
		if (game.actionPressed || game.firePressed)
		{
			game.firePressed = false;
			game.actionPressed = false;
			checkHit = true;
		}
		
		if(checkHit)
		{
			boolean hitSomething = false;
			for(int i = 0; i < noteX.length; i++)
			{
				// Notes are 24 pixels wide, and any unhit note overlapping the 6 pixel window
				// starting at hitLineX counts; several overlapping notes are all marked hit by one
				// press.
				if(!hit[i] && noteX[i] < hitLineX + 6 && noteX[i] + 24 > hitLineX)
				{
					hit[i] = true;
					hitSomething = true;
					
                    hitCount = 0;
                    for(int j = 0; j < hit.length; j++)
                    {
                            if(hit[j])
                            {
                                    hitCount++;
                            }
                    }
										
					// Integer percentage of all notes hit, e.g. 3 of 8 gives 37, which in kind 0
					// passes the 15 and 30 thresholds.
					int hitPercentage = hitCount * 100 / hit.length;
					// state[11] selects the threshold table: kind 0 has six steps, kind 2 has two
					// and kind 1 has five.
					if(state[11] == 0)
					{
						if(hitPercentage >= 0)
						{
							if( eventFlags[5] == false)
							{
								eventFlags[5] = true;
								// eventQueueLast is the index of the last queued event, so the
								// queue must have room for every push below.
								eventQueueLast++;
								eventQueue[eventQueueLast] = 2;
							}
						}
						if(hitPercentage > 15)
						{
							
							if(eventFlags[4] == false)
							{
								eventFlags[4] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 3;
							}
						}
						if(hitPercentage > 30)
						{
							
							if(eventFlags[3] == false)
							{
								eventFlags[3] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 4;
							}
						}
						
						if(hitPercentage > 45)
						{
							if(eventFlags[2] == false)
							{
								eventFlags[2] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 5;
							}
						}
						
						if(hitPercentage > 60)
						{
							if(eventFlags[1] == false)
							{
								eventFlags[1] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 6;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 7;
							}
						}
						
						if(hitPercentage >= 100)
						{
							if(eventFlags[0] == false)
							{
								eventFlags[0] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 8;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 9;	
							}
						}
					}
					else if(state[11] == 2)
					{
						if(hitPercentage >= 0)
						{
							if( eventFlags[1] == false)
							{
								eventFlags[1] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 6;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 7;
							}
						}
						
						if(hitPercentage >= 100)
						{
							if(eventFlags[0] == false)
							{
								eventFlags[0] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 8;
							}
						}
					}
					else if(state[11] == 1)
					{
						if(hitPercentage >= 0)
						{
							if( eventFlags[4] == false)
							{
								eventFlags[4] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 2;
							}
						}
						if(hitPercentage > 25)
						{
							
							if(eventFlags[3] == false)
							{
								eventFlags[3] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 3;
							}
						}
						if(hitPercentage > 50)
						{
							
							if(eventFlags[2] == false)
							{
								eventFlags[2] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 4;
							}
						}
						
						if(hitPercentage > 75)
						{
							if(eventFlags[1] == false)
							{
								eventFlags[1] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 5;
							}
						}
						
						if(hitPercentage >= 100)
						{
							if(eventFlags[0] == false)
							{
								eventFlags[0] = true;
								eventQueueLast++;
								eventQueue[eventQueueLast] = 9;
							}
						}
					}
				}
			}
			
			/* a miss pushes the nearest unhit note left of the hit line back by a screen width */
			if(!hitSomething)
			{
				int rightMostUnhitNote = -1;
				// Starting from -width ignores notes that are already a full screen or more to the
				// left.
				int rightX = -width;
				for(int i = 0; i < noteX.length; i++)
				{
					if(hit[i] == false)
					{
						if(noteX[i] < hitLineX)
						{
							if(noteX[i] > rightX)
							{
								rightMostUnhitNote = i;
								rightX = noteX[i];
							}
						}
					}
				}
				
				if(rightMostUnhitNote > -1)
				{	
					if(rightMostUnhitNote < noteX.length)
					{
						noteX[rightMostUnhitNote] += width;
					}
				}
			}
		}
		
		hitCount = 0;
		for(int i = 0; i < hit.length; i++)
		{
			if(hit[i])
			{
				hitCount++;
			}
		}
		
		boolean allHit = false;
		if(hitCount == hit.length)
		{
			allHit = true;
		}
			
		if(allHit == false)
		{
			if(barOffsets[2] < 0)
			{
				barOffsets[2] -= barOffsets[2] >> 1;
				if(barOffsets[2] > -2)
				{
					barOffsets[2] = 0;
				}
			}
		}
		if(allHit)
		{
			if(barOffsets[2] > -width)
			{
				if(barOffsets[2] == 0)
				{
					barOffsets[2] = -2;
				}
				barOffsets[2] += (barOffsets[2] << 1);	
			}
		}
		
		/* unhit notes that passed the hit line wrap around to the left of the leftmost note */
		for(int i = 0; i < noteX.length; i++)
		{
			// A note counts as passed once its left edge is more than 24 pixels beyond the hit
			// line.
			if(hit[i] == false && noteX[i] > hitLineX + 24)
			{
				// leftX starts at 0, so the wrapped note is always placed off the left edge even
				// when no note is further left.
				int leftX = 0;
				for(int j = 0; j < noteX.length; j++)
				{
					if(noteX[j] < leftX)
					{
						leftX = noteX[j];
					}
				}
				// With width 240 the gap is 24 plus 0 to 2 extra pixels, since width>>6 is 3.
				noteX[i] = leftX - 24 - this.game.random(i + 121) % (width >> 6);
			}
		}
		// The round ends only when every note is hit, every queued event has been consumed and 20
		// more frames have passed since the last one started.
		return allHit && eventQueueLast == -1 && state[0]>20;
	}
	
	public final void paint(Graphics g) {
		int offsetX = 0;
		int offsetY = -1;
		
		if(imgs[0] != null)
		{
			// Bottom-aligns the base image and adds the bounce from state[1].
			int celebrationOsc = height - imgs[0].getHeight() + state[1];
			// The random shake and slide offsets apply to the side images only before event 6;
			// later they move the celebration images instead.
			if(state[4] < 6)
			{
				offsetX = state[7];
				offsetY = state[9];
			}
			
			int b1 = celebrationOsc - (imgs[4].getHeight() >> 1) + offsetY;
			int b2 = celebrationOsc - (imgs[3].getHeight() >> 1) + offsetY;
			
			if(state[4] >= 6)
			{
				g.drawImage(imgs[2], 0 - state[10] - state[7], celebrationOsc - (imgs[2].getWidth() >> 1) + state[9], Graphics.LEFT | Graphics.TOP);		
				g.drawImage(imgs[1], width - imgs[1].getWidth() + state[10] + state[7], celebrationOsc - (imgs[1].getWidth() >> 1) + state[9], Graphics.LEFT | Graphics.TOP);
			}
			
			g.drawImage(imgs[4], 0 - offsetX, b1, Graphics.LEFT | Graphics.TOP);			
			g.drawImage(imgs[3], width - imgs[3].getWidth() + offsetX, b2, Graphics.LEFT | Graphics.TOP);
			g.drawImage(imgs[0], width - imgs[0].getWidth() >> 1, celebrationOsc, Graphics.LEFT | Graphics.TOP);
		}
		
		int trackOscY = height >> 1;
		int trackOscHeight = imgs[6].getHeight();
		
		// The track stays centred unless it and 54 pixels of notes and padding would not fit in
		// the upper half less 2.5 font heights; then it is pushed down by the shortfall.
		if ((trackOscHeight + 48 + 6) > (height >> 1) - (game.fontHeight << 1) - (game.fontHeight >> 1))
		{
			trackOscY = height - ((height >> 1) - (trackOscHeight + 48 + 6));
		}
		
		// Keeps 1.5 font heights free below the track; with height 320 and fontHeight 16 the limit
		// is 296.
		if (trackOscY > height - game.fontHeight - (game.fontHeight >> 1))
		{
			trackOscY = height - game.fontHeight - (game.fontHeight >> 1);
		}
		
		int xOffset = imgs[6].getWidth();
		
		int y = trackOscY - trackOscHeight;
		int x = barOffsets[2];
		
		int textTop = y + ((trackOscHeight - 24) >> 1);
		
		// Tiles always start at 0; as barOffsets[2] grows more negative the loop ends sooner and
		// fewer tiles are drawn.
		for (int i = 0; i < x + width; i += xOffset)
		{
			g.drawImage(imgs[6], i, y, Graphics.LEFT | Graphics.TOP);
		}
		
		g.setColor(0x333333);
		g.fillRect(x + hitLineX - 18, y + 2, 2, trackOscHeight - 4);
		g.fillRect(x + hitLineX + 18 - 2, y + 2, 2, trackOscHeight - 4);
		
		// The pulse marker shows in 5 of every 8 frames, and the clip leaves only the middle half
		// of its height visible.
		if ((game.frameCount & 7) > 2)
		{
			int pulseLineHeight = imgs[5].getHeight() >> 1;
			int pulseX = imgs[5].getWidth();
			int pulseY = trackOscY - trackOscHeight + ((trackOscHeight - pulseLineHeight) >> 1);
			
			g.setClip(0, pulseY, width, pulseLineHeight);
			g.drawImage(imgs[5], x + hitLineX - (pulseX >> 1), pulseY, Graphics.LEFT | Graphics.TOP);
		}
		
		for (int i = 0; i < noteX.length; i++)
		{
			// The assignment reuses x for the note position, so the hit markers above must be
			// drawn before this loop.
			if (hit[i] == false && (x = noteX[i]) + 24 > 0 && x < width)
			{
				resources.drawIcon(g, noteTypes[i], noteX[i], textTop);
			}
		}
		
		g.setClip(0, 0, width, height);
		
		int blueNoteTotal = 0;
		int blueButtonHit = 0;
		int redNoteTotal = 0;
		int redButtonHit = 0;
		
		for(int i = 0; i < hit.length; i++)
		{
			if(noteTypes[i] == 0)
			{
				blueNoteTotal++;
			}
			if(noteTypes[i] == 3)
			{
				redNoteTotal++;
			}
			if(hit[i])
			{
				if(noteTypes[i] == 0)
				{
					blueButtonHit++;
				}
				if(noteTypes[i] == 3)
				{
					redButtonHit++;
				}
			}
		}
		
		if(blueButtonHit > 0)
		{
			barVisible[0] = true;
		}
		if(redButtonHit > 0)
		{
			barVisible[1] = true;
		}
		// barVisible is set here only after a note of that type is hit, which also keeps the
		// divisor above zero.
		if(barVisible[0])
		{
			y -= 27;
			int cTarget = blueButtonHit * 100 / blueNoteTotal;
			
			boolean osc = false;
			if(barValues[0] < cTarget)
			{
				// Eases towards target + 5 by a quarter of the gap: with target 50 the value goes
				// 0, 13, 23, ...; osc makes the fill blink while it grows.
				barValues[0] += ((5 + cTarget) - barValues[0]) >> 2;
				osc = true;
			}
			
			drawBar(g, 0, barOffsets[0], y, barValues[0], osc);
			
			// Past 98 the value keeps counting up on its own, which lets update start sliding the
			// bar away once it exceeds 100.
			if(barValues[0] > 98)
			{
				barValues[0]++;
			}
			
		}
		
		if(barVisible[1])
		{
			y -= 27;
			int cTarget = redButtonHit * 100 / redNoteTotal;
			
			boolean osc = false;
			if(barValues[1] < cTarget)
			{
				barValues[1] += ((5 + cTarget) - barValues[1]) >> 2;
				osc = true;
			}
			
			drawBar(g, 1, barOffsets[1], y, barValues[1], osc);
			
			if(barValues[1] > 98)
			{
				barValues[1]++;
			}
		}
	}
	
	/**
	 * Removes and returns the oldest event by shifting the rest down one place, or returns -1 when
	 * empty.
	 */
	private int popEvent()
	{
		if (eventQueueLast > -1)
		{
			int event = eventQueue[0];
			
			for (int i = 0; i < eventQueueLast; i++)
			{
				eventQueue[i] = eventQueue[i + 1];
			}
			
			eventQueueLast--;
			return event;
		}
		return -1;
	}
	
	private void drawBar(Graphics g, int i, int offset, int y, int percentage, boolean animate)
	{
		y += 6;

		g.setColor(0x010101);
		// A 1 pixel dark border around a 12 pixel light bar spanning the screen width, shifted by
		// offset.
		g.fillRect(offset - 1, y - 1, width + 2, 14);
		
		g.setColor(0xDDDDDD);
		g.fillRect(offset, y, width, 12);
		
		// The fill spans width - 24 at 100 percent, leaving room for the 24 pixel icon; with width
		// 240 and 50 percent it is 108 pixels.
		int px = (width - 24) * percentage / 100;
		
		if ((animate == false) || (animate == true && (game.frameCount & 7) > 3))
		{
			g.setColor(0x02DD02);
			g.fillRect(offset, y, px, 12);
		}
		
		// Bar 0 shows icon 0 and bar 1 shows icon 3, the same note types that paint counts for
		// each bar.
		if (i == 0)
		{
			resources.drawIcon(g, 0, offset + width - 24, y - 6);
		}
		else if (i == 1)
		{
			resources.drawIcon(g, 3, offset + width - 24, y - 6);
		}
	}
}
