import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusPanel {

	private GameCanvas game;
	private RaceScreen font;
	private int width, height;

	// kinds
	public static final int KIND_A = 0;
	public static final int KIND_B = 1;
	public static final int KIND_C = 2;
	// know arrows
	private int[] cellKinds;
	private boolean[] cellHit;
	private int[] cellX; // positions x
	private int scrollStep, trackLength; // size
	// know meter stuff
	private boolean[] meterVisible;
	private int[] meterValue;
	private int[] meterOffset;
	private int[] rewardQueue;
	private int bonusTop;
	private boolean[] bonusFlags;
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
	private static final int MODE_EASY = 11;
	private static final int MODE_HARD = 12;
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
	private static final int TICK_LONG = 20;
	private static final int THRESHOLD = 10;
	// HUD stuff
	public boolean restartTimer;
	private long lastTick;
	private long elapsedMillis;

	StatusPanel(GameCanvas game, RaceScreen font) {
		this.game = game;
		this.font = font;
		width = this.game.width;
		height = this.game.height;
		images = new Image[9];
		state = new int[12];
	}

	/**
	 * Sets up a new round: each track yields two cells (trackCount << 1), so trackCount 3 gives 6
	 * cells. A relayout keeps the reward queue, bonus flags and animation state.
	 */
	public void configure(int trackCount, boolean relayout, int mode) {
		state[0] = PHASE_0;
		state[2] = PHASE_0;
		state[MODE_EASY] = mode;
		// Zero tracks give empty cell arrays, so ta == cellHit.length holds at once in update()
		// and the round can end without input.
		int count = trackCount << 1;
		cellKinds = new int[count];
		cellHit = new boolean[count];
		cellX = new int[count];
		meterVisible = new boolean[2];
		meterValue = new int[2];
		meterOffset = new int[3];
		meterVisible[1] = meterVisible[0] = false;
		// Meters and the progress bar start one screen width off-screen on their own side and
		// slide in from there.
		meterOffset[0] = -width;
		meterOffset[1] = width;
		meterOffset[2] = -width;
		int a = 0, b = 0;
		for (int i = 0; i < cellKinds.length; i++) {
			if (mode == KIND_A) {
				cellKinds[i] = ((game.nextRandom(213 + i) & 1) == 0 ? 0 : 3);
			} 
			else if (mode == KIND_B) {
				cellKinds[i] = 3;
			} 
			else if (mode == KIND_C) {
				cellKinds[i] = 0;
			}
			if (cellKinds[i] == 0)
				a++;
			if (cellKinds[i] == 3)
				b++;
		}
		// Random kinds can all land on one side; forcing the middle cell to the missing kind keeps
		// both meters in use. With a single cell this is skipped, since one cell cannot hold both
		// kinds.
		if (mode == KIND_A && cellKinds.length > 1) {
			if (a == 0 || b == 0) { // no arrow of one kind -> adjust
				if (a == 0) {
					cellKinds[cellKinds.length >> 1] = 0;
					a++;
				}
				if (b == 0) {
					cellKinds[cellKinds.length >> 1] = 3;
					b++;
				}
			}
		}
		if (a > 0) {
			meterVisible[0] = true;
		}
		if (b > 0) {
			meterVisible[1] = true;
		}
		int iconSize = font.getIconHeight();
		// Cells start left of the screen, each further left by one icon plus a random gap below a
		// quarter of the width, so they scroll in one at a time.
		int x = 0 - iconSize; // off-screen
		for (int i = 0; i < cellX.length; i++) {
			cellX[i] = x;
			x = x - (iconSize + (game.nextRandom((i << 12) + 173) % (width >> 2)));
		}
		// The hit line sits two icon sizes from the right edge.
		trackLength = width - (iconSize << 1);
		// The scroll speed follows the shorter screen side: 240x320 gives 240/45 = 5 pixels per
		// tick.
		scrollStep = width < height ? width : height;
		scrollStep /= 45;
		if (!relayout) {
			if (images[IMAGE_COC] != null) {
				state[1] = images[IMAGE_COC].getHeight();
			}
			state[4] = STATE_IDLE;
			state[5] = 0;
			state[6] = THRESHOLD;
			state[7] = 0;
			state[9] = 0;
			// Needs IMAGE_K1 loaded before configure() is called with relayout false.
			state[10] = images[IMAGE_K1].getWidth();
			rewardQueue = new int[10];
			bonusTop = -1;
			// KIND_A and KIND_B open with queue value 1 (STATE_SWAY); KIND_C starts with an empty
			// queue (bonusTop -1) until the first hit.
			if (mode == KIND_A || mode == KIND_B) {
				rewardQueue[0] = PHASE_1;
				bonusTop = 0;
			}
			bonusFlags = new boolean[6];
		}
		game.resetFlags();
		restartTimer = false;
		lastTick = 0;
		elapsedMillis = 0;
	}

	/**
	 * Slots 7 and 9 are never filled here; any other index leaves the array unchanged.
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

	public void releaseImages() {
		for (int i = 0; i < 9; i++) {
			images[i] = null;
		}
	}

	/**
	 * Advances one tick and returns true only once every cell is hit, the reward queue is empty
	 * and more than TICK_LONG ticks have passed since the last state change.
	 */
	public boolean update() {
		// Bit 10 of setting 7 marks the help as seen. While help is shown the tick is skipped, and
		// restartTimer stops the pause from counting toward elapsedMillis.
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
		// The first tick, or a tick after a pause, adds zero time.
		if (lastTick == 0 || restartTimer) {
			lastTick = now;
			restartTimer = false;
		}
		elapsedMillis += (now - lastTick);
		lastTick = now;
		state[0]++; // ticks
		// Each state holds for TICK_SHORT or TICK_LONG ticks and then takes the next queued step.
		// With an empty queue it stays put while state[0] keeps counting up.
		if (state[4] == STATE_IDLE) {
			if (state[0] > TICK_SHORT) {
				if (0 <= bonusTop) {
					state[4] = popQueue();
					state[0] = PHASE_0;
				}
			}
		} 
		else if (state[4] == STATE_SWAY) {
			if (state[5] < 5) {
				state[5] += state[6];
			} else if (state[5] > 5) {
				state[5] -= state[6];
			}
			// Scaling by 3/4 damps the sway, for example 10, 7, 5, 3, 2, 1, 0. At 0 the offset
			// stops changing.
			state[6] = (state[6] >> 1) + (state[6] >> 2);
			if (state[0] > TICK_LONG) {
				if (0 <= bonusTop) {
					state[4] = popQueue();
					state[0] = PHASE_0;
				}
			}
		} 
		else if (state[4] == STATE_RESET_WAIT || state[4] == STATE_SHAKE	|| state[4] == STATE_ROLL) {
			// Random jitter applied to the side images while these states last.
			state[7] = game.nextRandom(3);
			state[9] = game.nextRandom(3);
			if (state[4] == STATE_ROLL) {
				if (state[0] > TICK_LONG) {
					if (0 <= bonusTop) {
						state[0] = PHASE_0;
						state[10] = PHASE_1;
						state[4] = popQueue();
					}
				}
			} 
			else if (state[0] > TICK_SHORT) {
				if (0 <= bonusTop) {
					state[0] = PHASE_0;
					if (state[4] == STATE_SHAKE) {
						state[4] = popQueue();
						if (state[MODE_EASY] == KIND_B) {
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
			if (state[7] <= images[IMAGE_TR1].getWidth()) {
				state[7] += (images[IMAGE_TR1].getWidth() >> 3);
				state[9]++;
			}
			if (state[0] > TICK_SHORT) {
				if (0 <= bonusTop) {
					state[0] = PHASE_0;
					state[4] = popQueue();
				}
			}
		} 
		else if (state[4] == 4) {
			if (state[7] > 0) {
				state[7] -= (images[IMAGE_TR1].getWidth() >> 3);
			}
			if (state[7] < 0)
				state[7] = 0;
			if (state[9] > 0)
				state[9]--;
			if (state[0] > TICK_SHORT) {
				if (0 <= bonusTop) {
					state[0] = PHASE_0;
					state[4] = popQueue();
				}
			}
		} 
		else if (state[4] == 6) {
			if (state[10] > 0) {
				// Scales by 3/4 each tick toward zero; it never grows back here.
				state[10] = (state[10] >> 1) + (state[10] >> 2);
			}
			if (state[0] > TICK_SHORT) {
				if (0 <= bonusTop) {
					state[0] = PHASE_0;
					state[4] = popQueue();
				}
			}
		} 
		else if (state[4] == 8) {
			if (state[10] < images[IMAGE_K1].getWidth()) {
				// Doubling from 0 stays 0, so this only grows if state[10] is still positive.
				state[10] = state[10] << 1;
			}
			if (state[0] > TICK_SHORT) {
				if (0 <= bonusTop) {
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
			state[6] = (state[6] >> 1) + (state[6] >> 2);
		}
		// Halving the offset each tick settles the centre image into place from below.
		if (state[1] > 0) { 
			state[1] = state[1] >> 1;
		}
		// camera
		if (state[4] == STATE_IDLE) {
			// Camera height moves 1/8 of the old value plus 6/16 of the target each tick; state[5]
			// adds the sway offset outside idle.
			game.raceScreen.raceEngine.cameraHeight = ((game.raceScreen.raceEngine.cameraHeight * 2) >> 4) 
					+ (((game.raceScreen.raceEngine.baseCameraHeight + (game.raceScreen.raceEngine.carVelocity[game.raceScreen.raceEngine.playerIndex][0] >> 1)) * 6) >> 4);
		} 
		else {
			game.raceScreen.raceEngine.cameraHeight = ((game.raceScreen.raceEngine.cameraHeight * 2) >> 4)
					+ (((game.raceScreen.raceEngine.baseCameraHeight + (game.raceScreen.raceEngine.carVelocity[game.raceScreen.raceEngine.playerIndex][0] >> 1)) * 6) >> 4)
					+ state[5];
		}
		game.raceScreen.raceEngine.nearClip = 2;
		game.raceScreen.raceEngine.cameraPos = ((game.raceScreen.raceEngine.carState[game.raceScreen.raceEngine.playerIndex][0]) >> 8) + (game.raceScreen.raceEngine.segmentLength << 1);
		game.raceScreen.raceEngine.updateCamera(game.raceScreen.raceEngine.cameraPos);
		// move left/right meters
		int d = 2;
		// A meter below 100 eases its offset halfway to 0 each tick and snaps once within d. Above
		// 100 the offset triples each tick until it leaves the screen.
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
		if (meterValue[0] > 100) {
			if (meterOffset[0] > -width) {
				// Tripling 0 gives 0, so a nonzero start of d is needed.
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
		for (int i = 0; i < cellX.length; i++) {
			cellX[i] += scrollStep;
		}
		// handle key press
		int iconSize = font.getIconHeight();
		boolean controlKey = false;
		// A fire press counts for its frame only; a tap is used up here.
		if (game.firePressed || game.tapped) {
			controlKey = true;
			game.tapped = false;
		}
		if (controlKey) {
			boolean check = false;
			for (int i = 0; i < cellX.length; i++) {
				// The hit window runs from a quarter icon right of the hit line back to one icon
				// left of it. One press can mark more than one cell.
				if (!cellHit[i] && cellX[i] < trackLength + (iconSize >> 2) && (cellX[i] + iconSize) > trackLength) {
					cellHit[i] = true;
					check = true;
					int ta = 0;
					for (int k = 0; k < cellHit.length; k++) {
						if (cellHit[k]) {
							ta++;
						}
					}
					queueRewards(ta, cellHit.length);
				}
			}
			// A miss sends the nearest unhit cell before the line a full width ahead, past the
			// window, where the repositioning below recycles it.
			if (!check) {// missed
				int p = -1;
				int maxX = -width;
				for (int i = 0; i < cellX.length; i++) {
					if (!cellHit[i] && (cellX[i] < trackLength) && cellX[i] > maxX) {
						p = i;
						maxX = cellX[i];
					}
				}
				if (p > -1 && p < cellX.length) {
					cellX[p] += width;
				}
			}
		}
		int ta = 0;
		for (int i = 0; i < cellHit.length; i++) {
			if (cellHit[i]) {
				ta++;
			}
		}
		// All cells hit means the progress bar slides off to the left.
		if (ta == cellHit.length) {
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
			if (!cellHit[j]) {
				// An unhit cell past the line goes behind the leftmost cell, so the stream never
				// runs out.
				if (cellX[j] > trackLength + iconSize) {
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
			if (bonusTop == -1) {
				if (state[0] > TICK_LONG) {
					win = true;
				}
			}
		}
		return win;
	}

	/**
	 * Removes and returns the front of the FIFO, or -1 when empty. Callers check bonusTop first,
	 * so -1 is never set as a state.
	 */
	private int popQueue() {
		if (bonusTop > -1) {
			int step = rewardQueue[0];
			for (int i = 0; i < bonusTop; i++) {
				rewardQueue[i] = rewardQueue[i + 1];
			}
			bonusTop--;
			return step;
		}
		return -1;
	}

	/**
	 * Each threshold queues its steps once per round, guarded by bonusFlags. The queue holds 10
	 * values; the most one mode adds is 8, plus the initial 1.
	 */
	private void queueRewards(int hit, int total) {
		// With 6 cells and 3 hit, pct is 50.
		int pct = (hit * 100) / total;
		if (state[MODE_EASY] == KIND_A) {
			if (pct >= 0 && !bonusFlags[5]) {
				bonusFlags[5] = true;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_RESET_WAIT;
			}
			if (pct > 15 && !bonusFlags[4]) {
				bonusFlags[4] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 3;
			}
			if (pct > 30 && !bonusFlags[3]) {
				bonusFlags[3] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 4;
			}
			if (pct > 45 && !bonusFlags[2]) {
				bonusFlags[2] = true;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_SHAKE;
			}
			if (pct > 60 && !bonusFlags[1]) {
				bonusFlags[1] = true;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_GROW_BAR ;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_ROLL;
			}
			if (pct >= 100 && !bonusFlags[0]) {
				bonusFlags[0] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 8;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_SETTLE;
			}
		} 
		else if (state[MODE_EASY] == KIND_C) {
			if (pct >= 0 && !bonusFlags[1]) {
				bonusFlags[1] = true;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_GROW_BAR;
				bonusTop++;
				rewardQueue[bonusTop] = 7;
			}
			if (pct >= 100 && !bonusFlags[0]) {
				bonusFlags[0] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 8;
			}
		} 
		else if (state[MODE_EASY] == KIND_B) {
			if (pct >= 0 && !bonusFlags[4]) {
				bonusFlags[4] = true;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_RESET_WAIT;
			}
			if (pct > 25 && !bonusFlags[3]) {
				bonusFlags[3] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 3;
			}
			if (pct > 50 && !bonusFlags[2]) {
				bonusFlags[2] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 4;
			}
			if (pct > 75 && !bonusFlags[1]) {
				bonusFlags[1] = true;
				bonusTop++;
				rewardQueue[bonusTop] = 5;
			}
			if (pct >= 100 && !bonusFlags[0]) {
				bonusFlags[0] = true;
				bonusTop++;
				rewardQueue[bonusTop] = STATE_SETTLE;
			}
		}
	}

	public void paint(Graphics g) {
		int meterX = width - (width >> 4);
		int meterY = height - (height >> 2);
		int arrowX = width >> 5, arrowY = height >> 3;
		if (images[IMAGE_COC] != null) {
			int centerY = (height - images[IMAGE_COC].getHeight()) + state[1];
			int k1x = 0, trx = -1, slideDx = 0;
			// Below state 6 the side images use the slide offset and jitter; from state 6 on the K
			// images are drawn as well.
			if (state[4] < 6) {
				slideDx = state[7];
				trx = state[9];
			}
			int tr2y = centerY - (images[IMAGE_TR2].getHeight() >> 1) + trx;
			int tr1y = centerY - (images[IMAGE_TR1].getHeight() >> 1) + trx;
			if (state[4] >= 6) {
				g.drawImage(images[IMAGE_K2], (k1x - state[10]) - state[7], centerY - (images[IMAGE_K2].getWidth() >> 1) + state[9], Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[IMAGE_K1], (width - images[IMAGE_K1].getWidth()) + state[10] + state[7], centerY - (images[IMAGE_K1].getWidth() >> 1) + state[9], Graphics.TOP	| Graphics.LEFT);
			}
			g.drawImage(images[IMAGE_TR2], k1x - slideDx, tr2y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[IMAGE_TR1], (width - images[IMAGE_TR1].getWidth()) + slideDx, tr1y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[IMAGE_COC], (width - images[IMAGE_COC].getWidth()) >> 1, centerY, Graphics.TOP | Graphics.LEFT);
		}
		int barsY = height >> 1;
		int arrowHeight = font.getIconHeight();
		int barHeight = images[IMAGE_PBAR].getHeight();
		int requiredHeight = barHeight + (arrowHeight << 1) + (arrowHeight >> 2);
		// The bar moves down when the icons and bar do not fit in half the screen less the
		// margins. It is then clamped above the bottom margin.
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
		// PBAR is tiled across the width, shifted by the bar's slide offset.
		for (int px = 0; px < progressX + width; px += sheetW) {
			g.drawImage(images[IMAGE_PBAR], px, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0x333333);
		g.fillRect((progressX + trackLength) - ((arrowHeight * 3) >> 2), y + 2, 2, barHeight - 4);
		g.fillRect((progressX + trackLength) + ((arrowHeight * 3) >> 2) - 2, y + 2, 2, barHeight - 4);
		boolean touchMode = true;
		if (touchMode) {
			// The button blinks, shown 5 of every 8 frames; the clip shows half its height.
			if ((game.frameTick & 7) > 2) {
				int offY2 = images[IMAGE_PBUT].getHeight() >> 1;
				int offW2 = images[IMAGE_PBUT].getWidth();
				int y2 = (barsY - barHeight) + ((barHeight - offY2) >> 1);
				g.setClip(0, y2, width, offY2);
				g.drawImage(images[IMAGE_PBUT], (progressX + trackLength) - (offW2 >> 1), y2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, width, height);
			}
		}
		for (int l = 0; l < cellX.length; l++) {
			int x = cellX[l];
			if (!cellHit[l] && (x + arrowHeight) > 0 && x < width) {
				font.drawPickupIcon(g, cellKinds[l], cellX[l], arrowY0);
			}
		}
		g.setClip(0, 0, width, height);
		int hit0 = 0, hit1 = 0, total0 = 0, total1 = 0;
		for (int k = 0; k < cellHit.length; k++) {
			if (cellKinds[k] == 0)
				total0++;
			if (cellKinds[k] == 3)
				total1++;
			if (cellHit[k]) {
				if (cellKinds[k] == 0)
					hit0++;
				if (cellKinds[k] == 3)
					hit1++;
			}
		}
		if (hit0 > 0)
			meterVisible[0] = true;
		if (hit1 > 0)
			meterVisible[1] = true;
		if (meterVisible[0]) {
			y = y - (arrowHeight + (arrowHeight >> 3));
			// total0 is nonzero whenever hit0 is, and meterVisible only becomes true once
			// configure() has counted that kind.
			int pct = (hit0 * 100) / total0;
			boolean up = false;
			if (meterValue[0] < pct) {
				up = true;
				// The meter climbs a quarter of the gap plus 5 each frame, so it passes the
				// target. Once above 98 it keeps counting past 100, which starts the slide-out in
				// update().
				meterValue[0] += (pct + 5 - meterValue[0]) >> 2;
			}
			drawMeter(g, 0, meterOffset[0], y, meterValue[0], up);
			if (meterValue[0] > 98)
				meterValue[0]++;
		}
		if (meterVisible[1]) {
			int meterRowY = y - (arrowHeight + (arrowHeight >> 3));
			int pct = (hit1 * 100) / total1;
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
		// 12345 ms shows as 12, then digit 12 as the separator, then 345.
		int sec = (int) (millis / ((long) 1000));
		int ms = (int) (millis % 1000);
		int timeW = font.getDigitSize(false, true);
		int timeH = font.getDigitSize(false, false);
		int timeWB = font.getDigitSize(true, true);
		int timeHB = font.getDigitSize(true, false);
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
		// Width covers the seconds digits, the millisecond digits with their spacing, and half a
		// digit for the separator.
		int totalTimeW = (secDigitCount * timeW) + (timeW << 2) + timeW - ((timeW >> 1));
		int totalTimeH = timeH + (timeH >> 1);
		if (images[IMAGE_PVG] != null) {
			totalTimeW += images[IMAGE_PVG].getWidth();
			totalTimeH = images[IMAGE_PVG].getHeight();
		}
		int timeX = width - totalTimeW;
		int timeY = game.margin;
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
			font.drawDigit(g, secDigits[i], false, i == 0, digitX, timeY0);
			digitX += timeW;
		}
		font.drawDigit(g, 12, false, false, digitX, timeY0);
		digitX += (timeW - (timeW >> 1));
		for (int i = 0; i < 3; i++) {
			font.drawDigit(g, msDigits[i], false, false, digitX, timeY0);
			digitX += timeW;
		}
	}

	private void drawMeter(Graphics g, int type, int offsetX, int rowY, int progress, boolean active) {
		int iconHeight = font.getIconHeight();
		int barH = iconHeight >> 1;
		int barY = rowY + (iconHeight >> 2);
		int barLeftEmpty = offsetX;
		int barRightEmpty = width;
		g.setColor(0x010101);
		g.fillRect(barLeftEmpty - 1, barY - 1, barRightEmpty + 2, barH + 2);
		g.setColor(0xDDDDDD);
		g.fillRect(barLeftEmpty, barY, barRightEmpty, barH);
		// The fill scales from 0 to 100 over width minus one icon; values above 100 overfill.
		int progressWidth = ((width - iconHeight) * progress) / 100;
		// While rising, the fill blinks, shown 4 of every 8 frames.
		if ((!active) || (active && (game.frameTick & 7) > 3)) {
			g.setColor(0x02DD02);
			g.fillRect(offsetX, barY, progressWidth, barH);
		}
		if (type == KIND_A) {
			font.drawPickupIcon(g, 0, offsetX + width - iconHeight, rowY);
		} 
		else if (type == 1) {
			font.drawPickupIcon(g, 3, offsetX + width - iconHeight, rowY);
		}
	}
}
