/*
 * Runs a timed press-on-the-line minigame drawn over the race view. configure() lays out a row of
 * icons to the left of the screen. update() is called once per frame: it scrolls the icons right,
 * registers presses, steers the race camera and advances an animation state machine. paint() draws
 * the images, the hit bar, one meter per icon kind and a clock. Each hit raises the hit
 * percentage, and queueRewards() appends animation steps to a FIFO that update() pops into
 * state[4] once the current step has run long enough; unhit icons that pass the hit line are
 * recycled behind the last one, so a round ends only after every icon is hit and the queue is
 * empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusPanel {

	private GameCanvas game;
	private RaceScreen raceScreen;
	private int width, height;

	// kinds
	public static final int KIND_BOTH = 0;
	/**
	 * Round modes kept in state[SLOT_KIND]; they choose which icon kinds configure() deals and
	 * which steps queueRewards() queues.
	 */
	public static final int KIND_ENERGY = 1;
	public static final int KIND_DAMAGE = 2;
	// know arrows
	private int[] cellKinds;
	/**
	 * Set when a cell is caught; hit cells are skipped when drawing, recycling and handling
	 * misses, and the round can end only once all are set. cellKinds, just above, holds 0 or 3 per
	 * cell, the icon index handed to raceScreen.drawIcon.
	 */
	private boolean[] cellHit;
	/**
	 * Left edge of each icon in pixels; negative means still off the left edge, and update() adds
	 * scrollStep every frame.
	 */
	private int[] cellX; // positions x
	/**
	 * scrollStep is the pixels moved per update; hitLineX is where a cell's left edge must be,
	 * within a window, when fire is pressed.
	 */
	private int scrollStep, hitLineX; // size
	// know meter stuff
	private boolean[] meterVisible;
	/**
	 * Index 0 is the damage meter, 1 the energy meter. meterValue is the shown percentage, eased
	 * toward the real one in paint(); past 98 it keeps rising each frame, and once above 100
	 * update() slides that meter off screen.
	 */
	private int[] meterValue;
	/**
	 * [0] damage meter, entering from the left; [1] energy meter, from the right; [2] the hit bar.
	 * 0 means fully on screen, plus or minus width fully off.
	 */
	private int[] meterOffset;
	/**
	 * FIFO of animation step values destined for state[4].
	 */
	private int[] rewardQueue;
	/**
	 * Index of the last queued step, -1 when empty; popQueue() shifts the rest down one place.
	 */
	private int queueLast;
	/**
	 * One flag per percentage threshold, so each threshold queues its steps only once per round.
	 */
	private boolean[] thresholdsQueued;
	// known image indexes
	public static final int IMAGE_COC = 0;
	public static final int IMAGE_K1 = 1;
	public static final int IMAGE_K2 = 2;
	public static final int IMAGE_TR1 = 3;
	public static final int IMAGE_TR2 = 4;
	public static final int IMAGE_PBUT = 5;
	public static final int IMAGE_PBAR = 6;
	public static final int IMAGE_SLOT7 = 7;
	public static final int IMAGE_PVG = 8;
	public static final int IMAGE_SLOT9 = 9;
	/**
	 * Indexed by the IMAGE_ constants and filled by loadImage(); configure() and paint() read
	 * these, and only COC and PVG may be absent when paint() runs.
	 */
	private Image[] images;
	// known states
	private static final int STATE_IDLE = 0;
	private static final int STATE_SWAY = 1;
	private static final int STATE_RESET_WAIT = 2;
	private static final int STATE_SLIDE_BACK = 4;
	private static final int STATE_SHAKE = 5;
	private static final int STATE_GROW_BAR = 6;
	private static final int STATE_ROLL = 7;
	private static final int STATE_SETTLE = 9;
	private static final int STATE_HOLD = 10;
	private static final int SLOT_KIND = 11;
	private static final int MODE_HARD = 12;
	/**
	 * Shared animation slots: [0] ticks since the current step began, [1] downward offset of the
	 * COC image, [4] current step, [5] camera height offset, [6] its speed, [7] and [9] horizontal
	 * slide and vertical jitter, [10] outward offset of the K images, [SLOT_KIND] the round mode.
	 */
	private int[] state;
	// known phases
	private static final int PHASE_0 = 0;
	private static final int PHASE_1 = 1;
	private static final int PHASE_2 = 2;
	private static final int PHASE_3 = 3;
	private static final int PHASE_4 = 4;
	private static final int PHASE_5 = 5;
	private static final int PHASE_6 = 6;
	private static final int PHASE_7 = 7;
	private static final int PHASE_8 = 8;
	private static final int PHASE_9 = 9;
	private static final int PHASE_10 = 10;
	// known utlities
	private static final int TICK_SHORT = 15;
	/**
	 * Most steps end once state[0] exceeds TICK_SHORT (15) or TICK_LONG (20); THRESHOLD is the
	 * starting speed put in state[6].
	 */
	private static final int TICK_LONG = 20;
	private static final int THRESHOLD = 10;
	// HUD stuff
	public boolean restartTimer;
	/**
	 * lastTick == 0 and restartTimer both make the next update() restart timing from now, so time
	 * spent away, such as in the help dialog, is not added to elapsedMillis.
	 */
	private long lastTick;
	private long elapsedMillis;

	/**
	 * The game canvas supplies screen size, random numbers, input and settings; raceScreen
	 * supplies icon and digit drawing. state needs 12 slots because SLOT_KIND is 11.
	 */
	StatusPanel(GameCanvas game, RaceScreen raceScreen) {
		this.game = game;
		this.raceScreen = raceScreen;
		width = this.game.width;
		height = this.game.height;
		images = new Image[9];
		state = new int[12];
	}

	/**
	 * Sets up a new round: each fault yields two cells (faults << 1), so 3 faults give 6
	 * cells. A relayout keeps the reward queue, threshold flags and animation state.
	 */
	public void configure(int faults, boolean relayout, int mode) {
		// Resetting the tick count also holds the help dialog back until the second update(),
		// since it only shows once state[0] is above zero.
		state[0] = PHASE_0;
		state[2] = PHASE_0;
		state[SLOT_KIND] = mode;
		// Zero faults give empty cell arrays, so hitCount == cellHit.length holds at once in update()
		// and the round can end without input.
		int count = faults << 1;
		cellKinds = new int[count];
		cellHit = new boolean[count];
		cellX = new int[count];
		meterVisible = new boolean[2];
		meterValue = new int[2];
		meterOffset = new int[3];
		meterVisible[1] = meterVisible[0] = false;
		meterOffset[0] = -width;
		meterOffset[1] = width;
		meterOffset[2] = -width;
		int damageCells = 0, energyCells = 0;
		for (int i = 0; i < cellKinds.length; i++) {
			if (mode == KIND_BOTH) {
				// In mixed rounds each cell flips a coin on the low bit of a seeded random value:
				// even gives 0, odd gives 3.
				cellKinds[i] = ((game.nextRandom(213 + i) & 1) == 0 ? 0 : 3);
			} 
			else if (mode == KIND_ENERGY) {
				cellKinds[i] = 3;
			} 
			else if (mode == KIND_DAMAGE) {
				cellKinds[i] = 0;
			}
			if (cellKinds[i] == 0)
				damageCells++;
			if (cellKinds[i] == 3)
				energyCells++;
		}
		// A mixed round with two or more cells always gets both kinds by overwriting the middle
		// cell, e.g. six energy cells make cell 3 a damage cell.
		if (mode == KIND_BOTH && cellKinds.length > 1) {
			if (damageCells == 0 || energyCells == 0) { // no arrow of one kind -> adjust
				if (damageCells == 0) {
					cellKinds[cellKinds.length >> 1] = 0;
					damageCells++;
				}
				if (energyCells == 0) {
					cellKinds[cellKinds.length >> 1] = 3;
					energyCells++;
				}
			}
		}
		// Only kinds present in the round get a meter here.
		if (damageCells > 0) {
			meterVisible[0] = true;
		}
		if (energyCells > 0) {
			meterVisible[1] = true;
		}
		int iconSize = raceScreen.getIconHeight();
		int x = 0 - iconSize; // off-screen
		// Cells stack leftward from -iconSize with gaps of iconSize plus up to a quarter screen;
		// with iconSize 16 and width 240 each gap is 16 to 75 pixels.
		for (int i = 0; i < cellX.length; i++) {
			cellX[i] = x;
			x = x - (iconSize + (game.nextRandom((i << 12) + 173) % (width >> 2)));
		}
		// The hit line sits two icons from the right edge; scrollStep is the shorter screen side
		// over 45, e.g. 240x320 gives 5 pixels per update.
		hitLineX = width - (iconSize << 1);
		scrollStep = width < height ? width : height;
		scrollStep /= 45;
		if (!relayout) {
			// The COC image starts one image height below its resting place and slides up as
			// update() halves state[1].
			if (images[IMAGE_COC] != null) {
				state[1] = images[IMAGE_COC].getHeight();
			}
			state[4] = STATE_IDLE;
			state[5] = 0;
			state[6] = THRESHOLD;
			state[7] = 0;
			state[9] = 0;
			// A fresh round reads the K1 width, so K1 must already be loaded; the K images start
			// pushed out by that width.
			state[10] = images[IMAGE_K1].getWidth();
			rewardQueue = new int[10];
			queueLast = -1;
			// KIND_BOTH and KIND_ENERGY open with queue value 1 (STATE_SWAY); KIND_DAMAGE starts
			// with an empty queue (queueLast -1) until the first hit.
			if (mode == KIND_BOTH || mode == KIND_ENERGY) {
				rewardQueue[0] = PHASE_1;
				queueLast = 0;
			}
			thresholdsQueued = new boolean[6];
		}
		game.resetFlags();
		restartTimer = false;
		lastTick = 0;
		elapsedMillis = 0;
	}

	/**
	 * Maps an IMAGE_ index to its resource name; IMAGE_SLOT7 has no case, so that slot keeps its
	 * current value.
	 */
	public void loadImage(int imageIndex) {
		if (images == null) {
			images = new Image[9];
		}
		switch (imageIndex) {
		case IMAGE_COC:
			images[imageIndex] = game.loadImage("COC");
			break;
		case IMAGE_K1:
			images[imageIndex] = game.loadImage("K1");
			break;
		case IMAGE_K2:
			images[imageIndex] = game.loadImage("K2");
			break;
		case IMAGE_TR1:
			images[imageIndex] = game.loadImage("TR1");
			break;
		case IMAGE_TR2:
			images[imageIndex] = game.loadImage("TR2");
			break;
		case IMAGE_PBUT:
			images[imageIndex] = game.loadImage("PBUT");
			break;
		case IMAGE_PBAR:
			images[imageIndex] = game.loadImage("PBAR");
			break;
		case IMAGE_PVG:
			images[imageIndex] = game.loadImage("PVG");
			break;
		}
	}

	/**
	 * Clears every slot; loadImage() must run again before paint() or a fresh configure().
	 */
	public void releaseImages() {
		for (int i = 0; i < 9; i++) {
			images[i] = null;
		}
	}

	/**
	 * Advances one frame and returns true only when all cells are hit, the reward queue is empty
	 * and the current step has run over 20 ticks; on the frame the help dialog shows it returns
	 * false at once.
	 */
	public boolean update() {
		// Bit 10 of setting 7 records that the help was seen; restartTimer keeps the time spent in
		// the dialog off the clock.
		if ((1 & (game.getValue(7) >> 10)) == 0 && state[0] > 0) {
			// show the help once, then remember it in setting 7
			game.showDialog(194, "PITB");
			int v = game.getValue(7);
			v |= (1 << 10);
			game.setValue(7, v);
			restartTimer = true;
			return false;
		}
		long now = System.currentTimeMillis();
		if (lastTick == 0 || restartTimer) {
			lastTick = now;
			restartTimer = false;
		}
		elapsedMillis += (now - lastTick);
		lastTick = now;
		// Counts frames within the current step; every pop resets it to zero.
		state[0]++; // ticks
		// Each branch plays one step; when its time is up and the queue holds something the next
		// step is popped, otherwise the step keeps running.
		if (state[4] == STATE_IDLE) {
			if (state[0] > TICK_SHORT) {
				if (0 <= queueLast) {
					state[4] = popQueue();
					state[0] = PHASE_0;
				}
			}
		} 
		else if (state[4] == STATE_SWAY) {
			// Sway swings the camera offset around 5 with shrinking speed: from 0 with speed 10 it
			// goes 10, 3, 7, 4, 5 as the speed falls 7, 4, 3, 1, 0.
			if (state[5] < 5) {
				state[5] += state[6];
			} else if (state[5] > 5) {
				state[5] -= state[6];
			}
			state[6] = (state[6] >> 1) + (state[6] >> 2);
			if (state[0] > TICK_LONG) {
				if (0 <= queueLast) {
					state[4] = popQueue();
					state[0] = PHASE_0;
				}
			}
		} 
		else if (state[4] == STATE_RESET_WAIT || state[4] == STATE_SHAKE	|| state[4] == STATE_ROLL) {
			// Steps 2, 5 and 7 shake the images with new random slide and jitter values each
			// frame.
			state[7] = game.nextRandom(3);
			state[9] = game.nextRandom(3);
			if (state[4] == STATE_ROLL) {
				if (state[0] > TICK_LONG) {
					if (0 <= queueLast) {
						state[0] = PHASE_0;
						// ROLL leaves state[10] at 1 so step 8 can double it back out.
						state[10] = PHASE_1;
						state[4] = popQueue();
					}
				}
			} 
			else if (state[0] > TICK_SHORT) {
				if (0 <= queueLast) {
					state[0] = PHASE_0;
					if (state[4] == STATE_SHAKE) {
						state[4] = popQueue();
						// In energy rounds the only step queued after SHAKE is SETTLE, which needs
						// a fresh speed to move the camera offset back.
						if (state[SLOT_KIND] == KIND_ENERGY) {
							state[6] = THRESHOLD;
						}
					} 
					else {
						state[4] = popQueue();
					}
				}
			}
		}
		else if (state[4] == 3) {
			// Step 3 slides the TR images outward by an eighth of TR1's width per frame, and drops
			// them a pixel each frame, until the slide exceeds TR1's width.
			if (state[7] <= images[IMAGE_TR1].getWidth()) {
				state[7] += (images[IMAGE_TR1].getWidth() >> 3);
				state[9]++;
			}
			if (state[0] > TICK_SHORT) {
				if (0 <= queueLast) {
					state[0] = PHASE_0;
					state[4] = popQueue();
				}
			}
		} 
		else if (state[4] == 4) {
			// Step 4 slides them back and lifts the jitter to zero, clamping the slide at 0.
			if (state[7] > 0) {
				state[7] -= (images[IMAGE_TR1].getWidth() >> 3);
			}
			if (state[7] < 0)
				state[7] = 0;
			if (state[9] > 0)
				state[9]--;
			if (state[0] > TICK_SHORT) {
				if (0 <= queueLast) {
					state[0] = PHASE_0;
					state[4] = popQueue();
				}
			}
		} 
		else if (state[4] == 6) {
			// Step 6 pulls the K images inward by keeping three quarters of their offset each
			// frame, e.g. 32, 24, 18, 13.
			if (state[10] > 0) {
				state[10] = (state[10] >> 1) + (state[10] >> 2);
			}
			if (state[0] > TICK_SHORT) {
				if (0 <= queueLast) {
					state[0] = PHASE_0;
					state[4] = popQueue();
				}
			}
		} 
		else if (state[4] == 8) {
			// Step 8 doubles the offset from 1 until it reaches K1's width, pushing the K images
			// back out; it then restores the speed SETTLE needs.
			if (state[10] < images[IMAGE_K1].getWidth()) {
				state[10] = state[10] << 1;
			}
			if (state[0] > TICK_SHORT) {
				if (0 <= queueLast) {
					state[0] = PHASE_0;
					state[4] = popQueue();
					state[6] = THRESHOLD;
				}
			}
		} 
		else if (state[4] == STATE_SETTLE) {
			if (state[5] < 0) { // back towards zero
				state[5] += state[6];
			} 
			else if (state[5] > 0) {// back towards zero
				state[5] -= state[6];
			}
			// SETTLE never pops, so it ends the sequence; with speed reset to 10 and the offset at
			// 5, it goes -5, 2, -2, 1, 0.
			state[6] = (state[6] >> 1) + (state[6] >> 2);
		}
		// Halves the COC offset each frame, e.g. 40, 20, 10, 5, 2, 1, 0.
		if (state[1] > 0) { 
			state[1] = state[1] >> 1;
		}
		// camera
		if (state[4] == STATE_IDLE) {
			// The camera height keeps 2/16 of its old value and adds 6/16 of the base height plus
			// half the player's lift; any step other than IDLE also adds the sway offset in
			// state[5].
			game.raceScreen.raceEngine.cameraHeight = ((game.raceScreen.raceEngine.cameraHeight * 2) >> 4) 
					+ (((game.raceScreen.raceEngine.baseCameraHeight + (game.raceScreen.raceEngine.carLift[game.raceScreen.raceEngine.playerIndex][0] >> 1)) * 6) >> 4);
		} 
		else {
			game.raceScreen.raceEngine.cameraHeight = ((game.raceScreen.raceEngine.cameraHeight * 2) >> 4)
					+ (((game.raceScreen.raceEngine.baseCameraHeight + (game.raceScreen.raceEngine.carLift[game.raceScreen.raceEngine.playerIndex][0] >> 1)) * 6) >> 4)
					+ state[5];
		}
		game.raceScreen.raceEngine.nearClip = 2;
		// The camera sits two segments ahead of the player's carState position shifted down 8
		// bits.
		game.raceScreen.raceEngine.cameraPos = ((game.raceScreen.raceEngine.carState[game.raceScreen.raceEngine.playerIndex][0]) >> 8) + (game.raceScreen.raceEngine.segmentLength << 1);
		game.raceScreen.raceEngine.updateCamera(game.raceScreen.raceEngine.cameraPos);
		// move left/right meters
		int d = 2;
		// Until a meter passes 100 it halves its distance to center, snapping to 0 within 2
		// pixels: -240, -120, -60, -30, -15, -7, -3, 0.
		if (meterValue[0] < 100) {
			if (meterOffset[0] < 0) { // to center
				meterOffset[0] -= (meterOffset[0] >> 1);
				if (meterOffset[0] > -d)
					meterOffset[0] = 0;
			}
		}
		if (meterValue[1] < 100) {
			if (meterOffset[1] > 0) { // to center
				meterOffset[1] -= (meterOffset[1] >> 1);
				if (meterOffset[1] < d)
					meterOffset[1] = 0;
			}
		}
		// Past 100 a meter triples its offset each frame, starting from 2 pixels out when
		// centered, until it is a screen width away: -2, -6, -18, -54.
		if (meterValue[0] > 100) {
			if (meterOffset[0] > -width) {
				if (meterOffset[0] == 0) {
					meterOffset[0] = -d;
				}
				meterOffset[0] += (meterOffset[0] << 1);
			}
		}
		if (meterValue[1] > 100) {
			if (meterOffset[1] < width) {
				if (meterOffset[1] == 0) {
					meterOffset[1] = d;
				}
				meterOffset[1] += (meterOffset[1] << 1);
			}
		}
		// move arrows
		boolean win = false;
		// Hit and unhit cells all move; hit ones are simply not drawn.
		for (int i = 0; i < cellX.length; i++) {
			cellX[i] += scrollStep;
		}
		// handle key press
		int iconSize = raceScreen.getIconHeight();
		boolean controlKey = false;
		// A fire press counts for its frame only; a tap is used up here.
		if (game.firePressed || game.tapped) {
			controlKey = true;
			game.tapped = false;
		}
		if (controlKey) {
			boolean anyHit = false;
			for (int i = 0; i < cellX.length; i++) {
				// A cell counts when its left edge lies strictly between hitLineX - iconSize and
				// hitLineX + iconSize/4; one press can catch several overlapping cells, each
				// queuing rewards with the running hit count.
				if (!cellHit[i] && cellX[i] < hitLineX + (iconSize >> 2) && (cellX[i] + iconSize) > hitLineX) {
					cellHit[i] = true;
					anyHit = true;
					int hitCount = 0;
					for (int k = 0; k < cellHit.length; k++) {
						if (cellHit[k]) {
							hitCount++;
						}
					}
					queueRewards(hitCount, cellHit.length);
				}
			}
			// A press that catches nothing throws the nearest approaching cell (largest x left of
			// the line and above -width) a screen width ahead, usually past the line so the loop
			// below sends it to the back.
			if (!anyHit) {// missed
				int p = -1;
				int maxX = -width;
				for (int i = 0; i < cellX.length; i++) {
					if (!cellHit[i] && (cellX[i] < hitLineX) && cellX[i] > maxX) {
						p = i;
						maxX = cellX[i];
					}
				}
				if (p > -1 && p < cellX.length) {
					cellX[p] += width;
				}
			}
		}
		int hitCount = 0;
		for (int i = 0; i < cellHit.length; i++) {
			if (cellHit[i]) {
				hitCount++;
			}
		}
		// With every cell hit, including a round with none, the hit bar slides out; otherwise it
		// eases in as the meters do.
		if (hitCount == cellHit.length) {
			controlKey = true;
		} 
		else {
			controlKey = false;
		}
		if (!controlKey && meterOffset[2] < 0) {
			meterOffset[2] -= (meterOffset[2] >> 1);
			if (meterOffset[2] > -d) {
				meterOffset[2] = 0;
			}
		}
		if (controlKey && meterOffset[2] > -width) {
			if (meterOffset[2] == 0) {
				meterOffset[2] = -d;
			}
			meterOffset[2] += (meterOffset[2] << 1);
		}
		// reposition miss
		for (int j = 0; j < cellX.length; j++) {
			// An unhit cell that clears the hit line by a full icon is moved behind the leftmost
			// cell, or behind 0 if all are further right, with a random gap below width/64.
			if (!cellHit[j]) {
				if (cellX[j] > hitLineX + iconSize) {
					int last = 0;
					for (int k = 0; k < cellX.length; k++) {
						if (cellX[k] < last) {
							last = cellX[k];
						}
					}
					cellX[j] = last - iconSize - (game.nextRandom(121 + j) % (width >> 6));
				}
			}
		}
		// reward ends
		if (controlKey) {
			// The win comes at least 21 ticks after the last step was popped, letting it play.
			if (queueLast == -1) {
				if (state[0] > TICK_LONG) {
					win = true;
				}
			}
		}
		return win;
	}

	/**
	 * Removes and returns the front of the FIFO, or -1 when empty. Callers anyHit queueLast first,
	 * so -1 is never set as a state.
	 */
	private int popQueue() {
		if (queueLast > -1) {
			int step = rewardQueue[0];
			for (int i = 0; i < queueLast; i++) {
				rewardQueue[i] = rewardQueue[i + 1];
			}
			queueLast--;
			return step;
		}
		return -1;
	}

	/**
	 * Each threshold queues its steps once per round, guarded by thresholdsQueued. The queue holds
	 * 10 values; the most one mode adds is 8, plus the initial 1.
	 */
	private void queueRewards(int hit, int total) {
		// Integer percentage of cells hit, e.g. 2 of 6 gives 33.
		int pct = (hit * 100) / total;
		if (state[SLOT_KIND] == KIND_BOTH) {
			// pct >= 0 always holds, so the first hit queues the first step. With six cells in a
			// mixed round, hits 1 to 6 give 16, 33, 50, 66, 83 and 100, queuing 2 and 3, then 4,
			// then 5, then 6 and 7, nothing, then 8 and 9.
			if (pct >= 0 && !thresholdsQueued[5]) {
				thresholdsQueued[5] = true;
				queueLast++;
				rewardQueue[queueLast] = STATE_RESET_WAIT;
			}
			if (pct > 15 && !thresholdsQueued[4]) {
				thresholdsQueued[4] = true;
				queueLast++;
				rewardQueue[queueLast] = 3;
			}
			if (pct > 30 && !thresholdsQueued[3]) {
				thresholdsQueued[3] = true;
				queueLast++;
				rewardQueue[queueLast] = 4;
			}
			if (pct > 45 && !thresholdsQueued[2]) {
				thresholdsQueued[2] = true;
				queueLast++;
				rewardQueue[queueLast] = STATE_SHAKE;
			}
			if (pct > 60 && !thresholdsQueued[1]) {
				thresholdsQueued[1] = true;
				queueLast++;
				rewardQueue[queueLast] = STATE_GROW_BAR ;
				queueLast++;
				rewardQueue[queueLast] = STATE_ROLL;
			}
			if (pct >= 100 && !thresholdsQueued[0]) {
				thresholdsQueued[0] = true;
				queueLast++;
				rewardQueue[queueLast] = 8;
				queueLast++;
				rewardQueue[queueLast] = STATE_SETTLE;
			}
		} 
		else if (state[SLOT_KIND] == KIND_DAMAGE) {
			// Damage rounds queue GROW_BAR and ROLL on the first hit and step 8 at 100 percent,
			// with no SETTLE.
			if (pct >= 0 && !thresholdsQueued[1]) {
				thresholdsQueued[1] = true;
				queueLast++;
				rewardQueue[queueLast] = STATE_GROW_BAR;
				queueLast++;
				rewardQueue[queueLast] = 7;
			}
			if (pct >= 100 && !thresholdsQueued[0]) {
				thresholdsQueued[0] = true;
				queueLast++;
				rewardQueue[queueLast] = 8;
			}
		} 
		else if (state[SLOT_KIND] == KIND_ENERGY) {
			// Energy rounds queue 2 on the first hit, then 3, 4 and 5 above 25, 50 and 75, and
			// SETTLE at 100.
			if (pct >= 0 && !thresholdsQueued[4]) {
				thresholdsQueued[4] = true;
				queueLast++;
				rewardQueue[queueLast] = STATE_RESET_WAIT;
			}
			if (pct > 25 && !thresholdsQueued[3]) {
				thresholdsQueued[3] = true;
				queueLast++;
				rewardQueue[queueLast] = 3;
			}
			if (pct > 50 && !thresholdsQueued[2]) {
				thresholdsQueued[2] = true;
				queueLast++;
				rewardQueue[queueLast] = 4;
			}
			if (pct > 75 && !thresholdsQueued[1]) {
				thresholdsQueued[1] = true;
				queueLast++;
				rewardQueue[queueLast] = 5;
			}
			if (pct >= 100 && !thresholdsQueued[0]) {
				thresholdsQueued[0] = true;
				queueLast++;
				rewardQueue[queueLast] = STATE_SETTLE;
			}
		}
	}

	public void paint(Graphics g) {
		int meterX = width - (width >> 4);
		int meterY = height - (height >> 2);
		int arrowX = width >> 5, arrowY = height >> 3;
		if (images[IMAGE_COC] != null) {
			int centerY = (height - images[IMAGE_COC].getHeight()) + state[1];
			int k1x = 0, jitterY = -1, slideDx = 0;
			// During steps below 6 the TR images follow the slide and jitter in state[7] and
			// state[9]; from step 6 on they rest and the K images appear, offset by state[10] plus
			// the slide.
			if (state[4] < 6) {
				slideDx = state[7];
				jitterY = state[9];
			}
			int tr2y = centerY - (images[IMAGE_TR2].getHeight() >> 1) + jitterY;
			int tr1y = centerY - (images[IMAGE_TR1].getHeight() >> 1) + jitterY;
			if (state[4] >= 6) {
				g.drawImage(images[IMAGE_K2], (k1x - state[10]) - state[7], centerY - (images[IMAGE_K2].getWidth() >> 1) + state[9], Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[IMAGE_K1], (width - images[IMAGE_K1].getWidth()) + state[10] + state[7], centerY - (images[IMAGE_K1].getWidth() >> 1) + state[9], Graphics.TOP	| Graphics.LEFT);
			}
			g.drawImage(images[IMAGE_TR2], k1x - slideDx, tr2y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[IMAGE_TR1], (width - images[IMAGE_TR1].getWidth()) + slideDx, tr1y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[IMAGE_COC], (width - images[IMAGE_COC].getWidth()) >> 1, centerY, Graphics.TOP | Graphics.LEFT);
		}
		int barsY = height >> 1;
		int arrowHeight = raceScreen.getIconHeight();
		int barHeight = images[IMAGE_PBAR].getHeight();
		int requiredHeight = barHeight + (arrowHeight << 1) + (arrowHeight >> 2);
		// If the bar and two icon rows need more than about half the screen minus margins the bar
		// moves down, but it is never placed lower than 1.5 margins above the bottom.
		if (requiredHeight > (height >> 1) - (game.margin << 1) - (game.margin >> 1)) {
			barsY = height - ((height >> 1) - requiredHeight);
		}
		if (barsY > height - game.margin - (game.margin >> 1)) {
			barsY = height - game.margin - (game.margin >> 1);
		}
		int sheetW = images[IMAGE_PBAR].getWidth();
		int y = barsY - barHeight;
		int progressX = meterOffset[2];
		int arrowY0 = y + ((barHeight - arrowHeight) >> 1);
		// Tiles PBAR from x 0 up to progressX + width, so as the bar offset goes negative the bar
		// shortens from the right.
		for (int px = 0; px < progressX + width; px += sheetW) {
			g.drawImage(images[IMAGE_PBAR], px, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0x333333);
		// Two 2-pixel marks three quarters of an icon either side of the hit line bound the target
		// zone.
		g.fillRect((progressX + hitLineX) - ((arrowHeight * 3) >> 2), y + 2, 2, barHeight - 4);
		g.fillRect((progressX + hitLineX) + ((arrowHeight * 3) >> 2) - 2, y + 2, 2, barHeight - 4);
		boolean touchMode = true;
		if (touchMode) {
			// The button blinks, showing on 5 of every 8 frames; the clip keeps only the top half
			// of the PBUT image.
			if ((game.frameTick & 7) > 2) {
				int offY2 = images[IMAGE_PBUT].getHeight() >> 1;
				int offW2 = images[IMAGE_PBUT].getWidth();
				int y2 = (barsY - barHeight) + ((barHeight - offY2) >> 1);
				g.setClip(0, y2, width, offY2);
				g.drawImage(images[IMAGE_PBUT], (progressX + hitLineX) - (offW2 >> 1), y2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, width, height);
			}
		}
		for (int l = 0; l < cellX.length; l++) {
			int x = cellX[l];
			// Only unhit cells that overlap the screen horizontally are drawn.
			if (!cellHit[l] && (x + arrowHeight) > 0 && x < width) {
				raceScreen.drawIcon(g, cellKinds[l], cellX[l], arrowY0);
			}
		}
		g.setClip(0, 0, width, height);
		int damageHits = 0, energyHits = 0, damageCells = 0, energyCells = 0;
		for (int k = 0; k < cellHit.length; k++) {
			if (cellKinds[k] == 0)
				damageCells++;
			if (cellKinds[k] == 3)
				energyCells++;
			if (cellHit[k]) {
				if (cellKinds[k] == 0)
					damageHits++;
				if (cellKinds[k] == 3)
					energyHits++;
			}
		}
		// A kind's meter also turns on once one of its cells is hit.
		if (damageHits > 0)
			meterVisible[0] = true;
		if (energyHits > 0)
			meterVisible[1] = true;
		if (meterVisible[0]) {
			// The damage meter sits one icon plus an eighth above the bar; the energy meter goes
			// one row higher, or into the damage row when that meter is hidden.
			y = y - (arrowHeight + (arrowHeight >> 3));
			// damageCells is nonzero whenever damageHits is, and meterVisible only becomes true once
			// configure() has counted that kind.
			int pct = (damageHits * 100) / damageCells;
			boolean up = false;
			if (meterValue[0] < pct) {
				up = true;
				// Easing aims 5 above the target so it can reach it: from 0 toward 100 it goes 26,
				// 45, 60, 71, 79, 85, 90, 93, 96, 98, 99, then the increment below takes over.
				meterValue[0] += (pct + 5 - meterValue[0]) >> 2;
			}
			drawMeter(g, 0, meterOffset[0], y, meterValue[0], up);
			if (meterValue[0] > 98)
				meterValue[0]++;
		}
		if (meterVisible[1]) {
			int meterRowY = y - (arrowHeight + (arrowHeight >> 3));
			int pct = (energyHits * 100) / energyCells;
			boolean up = false;
			if (meterValue[1] < pct) {
				up = true;
				meterValue[1] += (pct + 5 - meterValue[1]) >> 2;
			}
			drawMeter(g, 1, meterOffset[1], meterRowY, meterValue[1], up);
			if (meterValue[1] > 98) {
				meterValue[1]++;
			}
		}
		long millis = elapsedMillis;
		// Splits the clock into seconds, with as many digits as needed, and three zero-padded
		// millisecond digits, e.g. 12045 ms gives 1, 2 and 0, 4, 5.
		int sec = (int) (millis / ((long) 1000));
		int ms = (int) (millis % 1000);
		int timeW = raceScreen.getDigitSize(false, true);
		int timeH = raceScreen.getDigitSize(false, false);
		int timeWB = raceScreen.getDigitSize(true, true);
		int timeHB = raceScreen.getDigitSize(true, false);
		int secDigitCount = 1;
		int x = sec;
		while ((x = x / 10) > 0) {
			secDigitCount++;
		}
		int[] secDigits = new int[secDigitCount];
		int[] msDigits = new int[3];
		x = sec;
		for (int i = secDigitCount - 1; i >= 0; i--) {
			secDigits[i] = x % 10;
			x = x / 10;
		}
		x = ms;
		for (int i = 2; i >= 0; i--) {
			msDigits[i] = x % 10;
			x = x / 10;
		}
		// Box width is the digits plus four and a half digit widths of padding and separator,
		// widened by PVG; PVG also sets the box height.
		int totalTimeW = (secDigitCount * timeW) + (timeW << 2) + timeW - ((timeW >> 1));
		int totalTimeH = timeH + (timeH >> 1);
		if (images[IMAGE_PVG] != null) {
			totalTimeW += images[IMAGE_PVG].getWidth();
			totalTimeH = images[IMAGE_PVG].getHeight();
		}
		int timeX = width - totalTimeW;
		int timeY = game.margin;
		// Centers the box horizontally: timeX0 is half the leftover width.
		int timeX0 = timeX >> 1;
		g.setColor(0x020202);
		g.fillRect(timeX0 - 1, timeY - 1, totalTimeW + 2, totalTimeH + 2);
		g.setColor(0x626262);
		g.fillRect(timeX0, timeY, totalTimeW, totalTimeH);
		if (images[IMAGE_PVG] != null) {
			g.drawImage(images[IMAGE_PVG], (timeX0 + totalTimeW) - images[IMAGE_PVG].getWidth(), timeY, Graphics.TOP	| Graphics.LEFT);
		}
		int timeY0 = timeY + ((totalTimeH - timeH) >> 1);
		int digitX = timeX0 + (timeW >> 1);
		for (int i = 0; i < secDigitCount; i++) {
			raceScreen.drawDigit(g, secDigits[i], false, i == 0, digitX, timeY0);
			digitX += timeW;
		}
		// The glyph between the two groups advances only about half a digit width.
		raceScreen.drawDigit(g, 12, false, false, digitX, timeY0);
		digitX += (timeW - (timeW >> 1));
		for (int i = 0; i < 3; i++) {
			raceScreen.drawDigit(g, msDigits[i], false, false, digitX, timeY0);
			digitX += timeW;
		}
	}

	/**
	 * Draws one meter row: a light track with a dark 1-pixel border from offsetX across a screen
	 * width, a green fill for progress, and the kind's icon at its right end.
	 */
	private void drawMeter(Graphics g, int type, int offsetX, int rowY, int progress, boolean active) {
		int iconHeight = raceScreen.getIconHeight();
		int barH = iconHeight >> 1;
		int barY = rowY + (iconHeight >> 2);
		int barLeftEmpty = offsetX;
		int barRightEmpty = width;
		g.setColor(0x010101);
		g.fillRect(barLeftEmpty - 1, barY - 1, barRightEmpty + 2, barH + 2);
		g.setColor(0xDDDDDD);
		g.fillRect(barLeftEmpty, barY, barRightEmpty, barH);
		// The fill spans the width minus one icon at 100, e.g. width 240, icon 16, progress 50
		// gives 112 pixels.
		int progressWidth = ((width - iconHeight) * progress) / 100;
		// While rising the fill blinks, shown on 4 of every 8 frames; otherwise it is solid.
		if ((!active) || (active && (game.frameTick & 7) > 3)) {
			g.setColor(0x02DD02);
			g.fillRect(offsetX, barY, progressWidth, barH);
		}
		// Type 0 uses icon 0 and type 1 icon 3, matching the cell kinds counted for each meter.
		if (type == 0) {
			raceScreen.drawIcon(g, 0, offsetX + width - iconHeight, rowY);
		} 
		else if (type == 1) {
			raceScreen.drawIcon(g, 3, offsetX + width - iconHeight, rowY);
		}
	}
}
