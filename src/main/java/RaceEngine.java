/*
 * Runs and draws one race of a pseudo-3D road racer on a MIDP Graphics target. initRace builds the
 * weather schedule, the starting grid and every per-car array, reads the palette and kerb colours
 * from the game's data entries, renders two road textures into strip images and generates a
 * 600-segment track whose 13-byte cells carry curve, colour, zone tile and roadside sprite codes.
 * Each tick turns touch or key state into the game's key flags, runs updateRaceOrder to rank,
 * steer, move, collide and lap every car, then updateView places the camera behind the player and
 * updateCamera sums the curvature of the 14 visible sections. render then projects those sections
 * from far to near and draws road strips, kerbs, gates, walls, sprites, cars, skid marks, smoke,
 * speed lines and rain, while queryState exposes car and race values by code. Distances along the
 * track are fixed point with 8 fractional bits, and carTrackPos and sectionOffsets hold byte
 * offsets into trackData that are multiples of 13.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceEngine
{
	private int pauseTicks;
	private int pauseFrames;
	private int pauseCount;
	private int startOrder;
	private int finishOrder;
	private int raceMode;

	public GameCanvas game;
	
	private int frameCounter;
	private int screenWidth;
	private int screenHeight;

	protected int mode;
	private int difficulty;
	private int clipTop;
	private int totalLaps;
	public int trackOffsetX;
	public int trackOffsetY;
	public int trackTotalDrift;
	protected int trackId;

	protected boolean reversed;

	private int textureCount;
	private int stripWidth;
	private int stripRows;
	private int stripGap;
	private int maxStripIndex;
	/**
	 * One row of ARGB fog colours per texture, stripRows entries long, filled by three gradients
	 * in loadRoadTexture; render reads the entry at the road's pixel width minus stripGap to fog
	 * roadside objects.
	 */
	private int [][]stripColors;
	/**
	 * Per texture, eight images that each hold one horizontal band of pre-rendered road rows; row
	 * r is stripWidth - 2 × (stripRows / 2 - 1 - r) pixels wide, so render can pick the row whose
	 * width matches the road on each scanline.
	 */
	private Image [][]stripImages;
	private int trackLength;

	/**
	 * Track cells of 13 bytes per segment: 0 curve, 1 slope, 2 texture, 3 band colour parity, 4
	 * parity, 5 zone tile or -1, 6 left sprite, 7 right sprite, 8 and 11 set to -1, 12 a 0 or 1
	 * flag. Tiles 1 to 4 are roadside zones, 6 to 25 the pit area and 25 the player's own box.
	 */
	private byte []trackData;
	/**
	 * Distance units per track segment; a lap is segmentLength × trackLength units, or that value
	 * shifted left by 8 in the fixed-point distances of carState.
	 */
	public int segmentLength;

	private int cameraDistance;
	/**
	 * Camera distance along the lap in whole units, not fixed point, kept between 0 and
	 * segmentLength × trackLength by updateView.
	 */
	public int cameraPos;
	/**
	 * Byte offsets of the 14 cells starting at the camera's segment and wrapping to segment 0,
	 * filled by updateCamera and walked far to near by render.
	 */
	private int []sectionOffsets;
	private int viewPitch;
	/**
	 * Height used by the projection; updateView eases it toward baseCameraHeight plus half the
	 * player's lift.
	 */
	public int cameraHeight;
	public int baseCameraHeight;
	/**
	 * Sideways camera shift, 1.875 times the player's lateral offset (2x - x/8), added to every
	 * projected road centre.
	 */
	private int cameraShift;

	private int playerCurve;
	private int sectionSumX;
	private int sectionSumY;
	private int lastSoundId;
	private int lastEffectId;
	private int scrollX;
	private int scrollY;

	private int []palette;
	private int []gradientColors;
	protected SplineCurve trackLoader;
	private SpriteFrames sprites;
	private int skidColor;
	/**
	 * Car sprites indexed by team (carIds >> 1) and by level of detail 0 to 3.
	 */
	private SpriteFrames [][]spriteSets;
	/**
	 * Image of ten stacked digit rows for place badges; each row is its height / 10 high.
	 */
	private Image positionDigits;
	private int positionDigitWidth;
	private int positionDigitHeight;
	private int carCount;
	private int activeCars;
	public int playerIndex;

	private boolean playerImpact;
	private boolean playerGainedPlace;
	private boolean cleanPass;

	/**
	 * Id of each grid car; id >> 1 is the team, which picks the sprite set, the pit box tile and
	 * the teamInPit slot.
	 */
	private int []carIds;
	private int []sortIndex;
	private int []sortKeys;
	/**
	 * 0 while racing, 1 after durability reaches zero, 2 once such a car has stopped out of the
	 * race (or, for the player, 70 frames later), 3 after finishing the last lap.
	 */
	private int []carStatus;
	private int []carDistance;
	/**
	 * Lateral axis for moveCar mode 1: 0 offset from the road centre (negative is the pit side,
	 * drawn to the right), 1 steering step, 2 drag, 3 maximum lateral speed, 5 lateral velocity.
	 */
	private int [][]carPhysics;
	/**
	 * Height data per car; index 0 is the lift that raises the sprite and the camera, and any
	 * positive lift selects sprite frame 6.
	 */
	public int [][]carLift;
	/**
	 * Forward axis for moveCar mode 0: 0 fixed-point distance into the lap, 1 acceleration step, 2
	 * coasting drag, 3 current speed cap, 4 base cap, 5 speed.
	 */
	public int [][]carState;
	/**
	 * Byte offset of the car's current cell, segment × 13, refreshed every tick in
	 * updateRaceOrder.
	 */
	private int []carTrackPos;
	/**
	 * Smoothed sideways drift from curves, kept as 12/16 of its old value plus a quarter of the
	 * new pull each tick.
	 */
	private int []carSteerSum;
	/**
	 * Grip divisor, a sixth of the grip-based maxSpeed from initRace; larger values shrink the
	 * drift a curve causes.
	 */
	private int []carMaxSpeed;
	private int []carLap;
	private int []carSplits;
	private int []carPosition;
	/**
	 * While 0 or more, each AI decision is a swerve and decrements it; it rests at -1 otherwise.
	 */
	private int []carPenaltyTicks;
	private boolean []carSwerveLeft;
	private int []carWobble;
	public int []carDurability;
	/**
	 * Energy from 0 to 100, drained by drainEnergy and refilled by resetCar.
	 */
	byte []carEnergy;
	private boolean []carWetTyres;
	public byte []carMorale;
	/**
	 * Counts down each tick while 0 or more; bumps and wall damage are skipped until it is
	 * negative, and isShown blinks the car meanwhile.
	 */
	private int []carCooldown;
	/**
	 * Cells between energy and morale drains; see the wear test in updateRaceOrder.
	 */
	private int wearInterval;
	/**
	 * Acceleration step every car uses during its first 50 frames; each car writes the same value
	 * because it is built from accelRatings[0].
	 */
	private int carAcceleration;
	/**
	 * From 128 to 256, used as a factor over 256 on the AI's lateral limits and to shorten its
	 * decision interval above 160.
	 */
	private int []carAggression;
	/**
	 * Ticks until the AI recomputes its wanted controls; the carWants arrays hold the last
	 * decision in between.
	 */
	private int []carDecisionTimer;
	private boolean []carWantsAccel;
	private boolean []carWantsBrake;
	private boolean []carWantsLeft;
	private boolean []carWantsRight;
	/**
	 * True for cars that started behind the line, until their first crossing; while true, ranking
	 * puts them a full lap back.
	 */
	private boolean []carBehindLine;
	private boolean []carInPitLane;
	/**
	 * Pit stop counter: 300 on entering the pit lane, counted down while stopped at the box, and
	 * -1 when no stop is pending.
	 */
	private int []carPitTimer;
	/**
	 * Selects the AI's pitting threshold (true 40, false 70); flipped at each pit entry and
	 * opposite between team mates.
	 */
	private boolean []carSidePreference;
	/**
	 * Set for a broken-down car that reached a cell with no tile; it then steers hard one way.
	 */
	private boolean []carSpun;

	private int updateTick;
	private int stuckTicks;

	private int []trackPoints;
	private int fastestLap;
	private int fastestTotal;
	private int trackSumOffset;
	private int playerMinSpeed;
	private int playerSafeSpeed;
	public int nearClip;
	public int weatherPattern;
	/**
	 * Five weather phase values; weatherPhase indexes it and is never moved past the last entry.
	 */
	private int []weatherSchedule;
	private boolean []weatherStepTaken;
	private int weatherPhase;
	private int weatherPhaseTicks;
	/**
	 * Rain intensity from 0 to 200: the number of drops drawn per frame and the blend weight of
	 * query 22.
	 */
	private int rainLevel;
	/**
	 * Pool of seven splash animations, with positions here and life and image index in the next
	 * two arrays.
	 */
	private int [][]splashPositions;
	private int []splashLife;
	private int []splashImage;
	private Image []rainImages;
	/**
	 * Lets the player's pit box stop trigger once; re-armed when the car is back at lateral -2200
	 * or more.
	 */
	private boolean pitBoxArmed;
	private int focusIndex;
	private int countdown;
	/**
	 * Set to 128 by render when it draws kerbs and to 0 for plain sections; it widens the
	 * half-width tick passes to updateRaceOrder and that query 32 tests.
	 */
	private int kerbWidth;
	private int raceMinutes;
	private int raceSeconds;
	private int raceHundredths;
	private int bestMinutes;
	private int bestSeconds;
	private int bestHundredths;
	/**
	 * Per team, true while one of its cars is in the pit lane, so its team mate will not pit.
	 */
	private boolean []teamInPit;
	private int finishPos;
	private boolean playerInPitLane;
	private int zonePercent;
	private boolean pitStopMade;
	private int impactSide;
	/**
	 * Player's off-road side for skid colours: -1 on the road, 0 past the positive edge, 1 past
	 * the negative edge, 2 beyond 1.25 half-widths on either side.
	 */
	private int offRoadSide;
	private int currentBandColor;
	/**
	 * Band colour of the first section drawn in the race, used for off-road skid marks.
	 */
	private int bandColor;
	private boolean playerDrawn;
	private int difficultyLevel;
	private boolean startPhase;
	public boolean flagDrawn;
	private int [][]gridPositions;
	/**
	 * Extra camera pull-back in fixed point: 20000 at the start, reduced by 2500 per updateView
	 * call until 0.
	 */
	private int startCameraOffset;
	int lastDamageLevel;
	/**
	 * Smoke dots as colour index, x offset and y offset, with -1 marking a free slot.
	 */
	int[][] particles;

	/**
	 * Fixes the segment length at 80 units, the near clip at 5 and the road width factor of 300
	 * used by the projection; everything else is set by initRace.
	 */
	public RaceEngine(GameCanvas game)
	{
		this.game = game;
		this.nearClip = 5;
		this.pauseTicks = 0;
		this.pauseFrames = 0;
		this.pauseCount = 0;
		this.segmentLength = 80;
		this.cameraDistance = 300;
		this.sprites = new SpriteFrames(this.game);
		this.trackLoader = new SplineCurve(this.game);
	}

	/**
	 * Sets up one race from raceParams: 0 mode, 1 palette file number minus one, 2 track id, 3 and
	 * 4 screen size, 5 skill, 6 player index, 7 laps, 8 weather pattern. When keepResources is
	 * true, the per-car arrays, images and road strips are not reallocated, so an earlier call
	 * with keepResources false must already have created them for the same car count.
	 */
	public boolean initRace(boolean keepResources, boolean reverse, int[] gridCarIds,
			SpriteFrames[][] carSprites, SpriteFrames[] unused1, SpriteFrames unused2,
			Image positionImage, Image[] rainImgs, int[] raceParams)
	{
		int i;

		this.playerIndex = raceParams[6];
		this.carIds = gridCarIds;
		// The car count comes from the grid array, so every per-car array below is sized by
		// gridCarIds.length.
		this.carCount = this.carIds.length;
		this.activeCars = this.carCount;
		this.screenWidth = raceParams[3];
		this.screenHeight = raceParams[4];
		this.frameCounter = 0;
		this.game.raceActive = true;
		// One skid slot per four screen rows, eight ints each.
		this.skidMarks = new int[this.screenHeight >> 2][8];
		this.playerSlow = false;
		this.playerBraking = false;
		this.playerInPitLane = false;
		this.particles = new int[40][3];
		this.mode = raceParams[0];
		this.raceMinutes = 0;
		this.raceSeconds = 0;
		this.raceHundredths = 0;
		// -1 marks that no lap has been timed yet; the best-lap test treats it as beaten by any
		// lap.
		this.bestMinutes = -1;
		this.bestSeconds = -1;
		this.bestHundredths = -1;
		
		// Only when nextRandom(100) exceeds 97 does countdown get 50 plus nextRandom(50);
		// otherwise it keeps its earlier value.
		if (this.game.nextRandom(100) > 97) {
			this.countdown = 50 + this.game.nextRandom(50);
		}
		
		// The requested pattern is used 80% of the time; otherwise one of 0 to 6 is picked at
		// random. A value above 6 leaves the schedule all zero.
		if (this.game.nextRandom(100) < 80)
			this.weatherPattern = raceParams[8];
		else
			this.weatherPattern = this.game.nextRandom(7);
			
		this.weatherPhase = 0;
		this.weatherSchedule = new int[5];
		this.weatherStepTaken = new boolean[5];
		
		// weatherSchedule holds five phases that the player's progress steps through. Phase values
		// 1 and 3 move rainLevel up or down, and 2 counts as the wet phase in rateCar and in the rain
		// effect.
		i = 0;
		// Pattern 2, for example, gives 0, 1, 2, 3, 0: dry, rain rising, wet, rain falling and dry
		// again.
		if (this.weatherPattern == 0) {
			for (i = 0; i < 5; i++) {
				this.weatherSchedule[i] = 2;
			}
		} else if (this.weatherPattern == 1) {
			this.weatherSchedule[i++] = 2;
			this.weatherSchedule[i++] = 3;

			for (; i < 5; i++) {
				this.weatherSchedule[i] = 0;
			}
		} else if (this.weatherPattern == 2) {
			this.weatherSchedule[i++] = 0;
			this.weatherSchedule[i++] = 1;
			this.weatherSchedule[i++] = 2;
			this.weatherSchedule[i++] = 3;
			this.weatherSchedule[i++] = 0;
		} else if (this.weatherPattern == 3) {
			for (i = 0; i < 3; i++) {
				this.weatherSchedule[i] = 0;
			}
			
			this.weatherSchedule[i++] = 1;
			this.weatherSchedule[i++] = 2;
		} else if (this.weatherPattern == 4) {
			for (i = 0; i < this.weatherSchedule.length; i++) {
				this.weatherSchedule[i] = 0;
			}
		} else if (this.weatherPattern == 5) {
			for (i = 0; i < 3; i++) {
				this.weatherSchedule[i] = 2;
			}

			this.weatherSchedule[i++] = 3;
			this.weatherSchedule[i++] = 0;
		} else if (this.weatherPattern == 6) {
			this.weatherSchedule[i++] = 0;
			this.weatherSchedule[i++] = 1;

			for (; i < this.weatherSchedule.length; i++) {
				this.weatherSchedule[i] = 2;
			}
		}
		
		// Cars start on wet tyres only when the first phase is not 0. The same test
		// also sets the starting rainLevel to 0 or 200.
		this.carWetTyres = new boolean[gridCarIds.length];
		
		if (this.weatherSchedule[0] == 0)
			this.rainLevel = 0;
		else
			this.rainLevel = 200;
			
		for (i = 0; i < this.carWetTyres.length; i++) {
			if (this.weatherSchedule[0] != 0)
				this.carWetTyres[i] = true;
		}
		
		this.rainImages = rainImgs;
		this.splashPositions = new int[7][2];
		this.splashLife = new int[7];
		this.splashImage = new int[7];
		
		// pitBoxArmed true lets the first pit box stop trigger; focusIndex -1 keeps the branches
		// that test it inactive.
		this.pitBoxArmed = true;
		this.focusIndex = -1;
		
		this.totalLaps = raceParams[7];
		this.difficulty = raceParams[5];
		
		// Images are kept when keepResources is true. The position image holds ten digit rows
		// stacked vertically, so each row is one tenth of its height.
		if (!keepResources) {
			this.spriteSets = carSprites;
			this.positionDigits = positionImage;
			this.positionDigitWidth = this.positionDigits.getWidth();
			this.positionDigitHeight = this.positionDigits.getHeight() / 10;
		}

		this.playerImpact = false;
		this.playerGainedPlace = false;
		this.cleanPass = false;
		this.updateTick = 0;
		
		if (!keepResources) {
			this.carPhysics = new int[this.carCount][6];
			this.carLift = new int[this.carCount][6];
			this.carState = new int[this.carCount][6];
			this.carTrackPos = new int[this.carCount];
			this.carSteerSum = new int[this.carCount];
			this.carMaxSpeed = new int[this.carCount];
			this.carStatus = new int[this.carCount];
			this.carDistance = new int[this.carCount];
			this.sortIndex = new int[this.carCount];
			this.sortKeys = new int[this.carCount];
			this.carLap = new int[this.carCount];
			this.carWobble = new int[this.carCount];
			this.carDurability = new int[this.carCount];
			this.carEnergy = new byte[this.carCount];
			this.carMorale = new byte[this.carCount];
			this.carPenaltyTicks = new int[this.carCount];
			this.carSwerveLeft = new boolean[this.carCount];
			this.carBehindLine = new boolean[this.carCount];
			this.carInPitLane = new boolean[this.carCount];
			this.carPitTimer = new int[this.carCount];
			this.carSpun = new boolean[this.carCount];
			this.carSidePreference = new boolean[this.carCount];
			this.carCooldown = new int[this.carCount];
			this.carAggression = new int[this.carCount];
			this.carDecisionTimer = new int[this.carCount];
			this.carWantsAccel = new boolean[this.carCount];
			this.carWantsBrake = new boolean[this.carCount];
			this.carWantsLeft = new boolean[this.carCount];
			this.carWantsRight = new boolean[this.carCount];
			this.carPosition = new int[this.carCount];
			this.teamInPit = new boolean[this.carCount];
			this.gridPositions = new int[this.carCount][2];
		}

		this.playerInPitLane = false;
		
		// carPitTimer is -1 while no pit stop is in progress.
		for (i = 0; i < this.carInPitLane.length; i++) {
			this.carInPitLane[i] = false;
			this.carPitTimer[i] = -1;
			this.carSpun[i] = false;
			this.teamInPit[i] = false;
		}

		this.kerbWidth = 0;
		
		// Lateral grid slots span 2304 units (2048 + 256) on a road whose half-width is 1024; with
		// three or more cars each slot is 768 wide, and car 0 starts 7936 fixed-point units past
		// the line, since 5 + 80 / 3 = 31 is shifted left by 8.
		int halfSpan = 1024;
		int fullSpan = (halfSpan << 1) + (halfSpan >> 2);
		int gridX = -halfSpan;
		int gridY = 0;
		int spacing;
		if (this.carCount <= 2) {
			spacing = fullSpan / (this.carCount + 1);
		} else {
			spacing = fullSpan / 3;
			gridY = 5 + this.segmentLength / 3 << 8;
		}

		// Rows are rowGap apart in fixed-point distance. startCameraOffset starts at a quarter of it
		// and holds the camera back during the start.
		int rowGap = 80000;
		this.startCameraOffset = rowGap >> 2;
		
		// difficultyLevel is drawn at random, not taken from raceParams. Level 0 gives the largest
		// gearBias (a lower AI top speed), the smallest collision damage and the shortest wear
		// interval; level 3 applies none of these reductions.
		this.difficultyLevel = this.game.nextRandom(4);
		
		int gearBias = 0;
		if (this.difficultyLevel == 0)
			gearBias = 16;
		else if (this.difficultyLevel == 1)
			gearBias = 8;
		else if (this.difficultyLevel == 2)
			gearBias = 2;
		
		// starting grid: two cars per row, rows further back every second car
		for (int car = 0; car < this.carCount; car++) {
			// Each even car from 2 on starts a new row rowGap further back from the end of the
			// lap: with segmentLength 80 the lap is 12288000, so car 2 sits at 12208000 and car 4
			// at 12128000. Only the test matching the current car fires.
			if (this.carCount > 22 && car == 22) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 11 * rowGap;
			}
			if (this.carCount > 20 && car == 20) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 10 * rowGap;
			}
			if (this.carCount > 18 && car == 18) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 9 * rowGap;
			}
			if (this.carCount > 16 && car == 16) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 8 * rowGap;
			}
			if (this.carCount > 14 && car == 14) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 7 * rowGap;
			}
			if (this.carCount > 12 && car == 12) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 6 * rowGap;
			}
			if (this.carCount > 10 && car == 10) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 5 * rowGap;
			}
			if (this.carCount > 8 && car == 8) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 4 * rowGap;
			}
			if (this.carCount > 6 && car == 6) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 3 * rowGap;
			}
			if (this.carCount > 4 && car == 4) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - 2 * rowGap;
			}
			if (this.carCount > 2 && car == 2) {
				gridX = -halfSpan + spacing * (24 - this.carCount) / 2;
				gridY = (this.segmentLength * 600 << 8) - rowGap;
			}
			
			// The odd car of each row sits 25600 behind its partner, and car 1 is placed 25600
			// before the lap end. gridY-- at the end of each car keeps every grid distance
			// different, so car 3 gets 12182399.
			if (car > 1 && (car & 1) == 1)
				gridY -= 25600;
			if (this.carCount > 1 && car == 1)
				gridY = (this.segmentLength * 600 << 8) - 25600;

			// Every car except car 0 starts behind the line. It stays marked so until its first
			// wrap, so that wrap does not count as a lap.
			if (car < 1) {
				this.carBehindLine[car] = false;
			} else {
				this.carBehindLine[car] = true;
			}

			// gridX advances before it is stored, so with 24 cars each row's two cars sit at -256
			// and 512.
			gridX += spacing;

			this.gridPositions[car][0] = gridX;
			// Each car's grid slot is recorded in gridPositions.
			this.gridPositions[car][1] = gridY;

			this.carStatus[car] = 0;
			this.carCooldown[car] = -1;
			this.carDecisionTimer[car] = 0;
			this.carWantsAccel[car] = false;
			this.carWantsBrake[car] = false;
			this.carWantsLeft[car] = false;
			this.carWantsRight[car] = false;
			this.carDistance[car] = this.game.nextRandom(1024);
			this.carWobble[car] = 0;
			this.carDurability[car] = 100;
			this.carEnergy[car] = 100;
			this.carMorale[car] = 100;
			this.carLap[car] = 1;
			this.carPosition[car] = car + 1;
			this.carSteerSum[car] = 0;
			this.carTrackPos[car] = 0;
			this.carPhysics[car][0] = gridX;
			
			if (car != this.playerIndex) {
				int skill = raceParams[5];
				// AI steering step grows with the average of race skill and driver skill: skill
				// 100 and driver skill 80 give 21 × 90 >> 8 = 7, never less than 2. The player
				// gets step 7 and a lateral speed limit of 48 against the AI's 98.
				int steerRate = 21 * (skill + GameCanvas.driverSkills[this.carIds[car]] >> 1) >> 8;
				if (steerRate < 2) {
					steerRate = 2;
				}
				this.carPhysics[car][1] = steerRate;
				this.carPhysics[car][3] = 98;
			} else {
				this.carPhysics[car][1] = 7;
				this.carPhysics[car][3] = 48;
			}

			// Lateral drag is half the steering step.
			this.carPhysics[car][2] = this.carPhysics[car][1] >> 1;
			this.carPhysics[car][5] = 0;
			this.carLift[car][0] = 0;
			this.carLift[car][1] = 0;
			this.carLift[car][2] = 0;
			this.carLift[car][3] = 0;
			this.carLift[car][5] = 46080;
			
			// carIds map to a model number from 1 to 24, which is then looked up in modelNumbers.
			// When no entry matches, the model number itself is used as the index.
			int model = this.carIds[car] % 24 + 1;
			for (int t = 0; t < GameCanvas.modelNumbers.length; t++) {
				if (model == GameCanvas.modelNumbers[t]) {
					model = t;
					break;
				}
			}

			// topSpeed is 15/16 of 5376 plus 5376 × (rating - gearBias) / 12 / 16: a rating of 12
			// with gearBias 2 gives 5040 + 280 = 5320. accel is 96 × rating, which becomes a step
			// of 16 × rating once divided by 6.
			int baseSpeed = 5376;
			int accelFactor = 96;
			int startFactor = 96;
			int gripFactor = 3072;
			int maxSpeed;
			int topSpeed;
			int accel;
			int startAccel;

			if (car != this.playerIndex) {
				int skill = raceParams[5];
				maxSpeed = (gripFactor * (128 + (skill + GameCanvas.driverSkills[this.carIds[car]] >> 1 >> 1)) >> 8) * GameCanvas.gripRatings[model % 24];
				topSpeed = baseSpeed * 15 / 16 + baseSpeed * (GameCanvas.topSpeeds[model % 24] - gearBias) * 1 / 12 / 16;
				accel = accelFactor * GameCanvas.accelRatings[model % 24];
				startAccel = startFactor * GameCanvas.accelRatings[0];
			} else {
				// The double minus adds 1 to gripRatings[0].
				maxSpeed = gripFactor * (GameCanvas.gripRatings[0] - -1);
				topSpeed = baseSpeed * 15 / 16 + baseSpeed * GameCanvas.topSpeeds[0] * 1 / 12 / 16;
				accel = accelFactor * GameCanvas.accelRatings[0];
				startAccel = startFactor * GameCanvas.accelRatings[0];
			}

			int accelStep = accel / 6;
			int startStep = startAccel / 6;
			int grip = maxSpeed / 6;
			
			// Cap [3] and base cap [4] start equal, and coasting drag [2] is the acceleration step
			// / 32.
			this.carState[car][0] = gridY;
			this.carState[car][1] = accelStep;
			this.carAcceleration = startStep;
			this.carState[car][2] = this.carState[car][1] >> 5;
			this.carState[car][3] = topSpeed;
			this.carState[car][4] = topSpeed;
			this.carState[car][5] = 0;
			this.carMaxSpeed[car] = grip;
			
			int aggression;
			if (car != this.playerIndex) {
				int skill = raceParams[5];
				// Aggression is 128 plus nextRandom of a quarter of race skill plus driver skill,
				// clamped at 256; the player's uses driverSkills[0].
				aggression = 128 + this.game.nextRandom(skill + GameCanvas.driverSkills[this.carIds[car]] >> 1 >> 1);
			} else {
				int skill = raceParams[5];
				aggression = 128 + this.game.nextRandom(skill + GameCanvas.driverSkills[0] >> 1 >> 1);
			}
			
			if (aggression > 256)
				aggression = 256;
				
			this.carAggression[car] = aggression;
			
			this.carPenaltyTicks[car] = 0;
			this.carSwerveLeft[car] = false;
			gridY--;
		}

		// team mates get opposite side preferences
		for (int team = 0; team < this.carCount >> 1; team++) {
			int[] pair = new int[2];
			int found = 0;
			for (int car = 0; car < this.carCount; car++) {
				// Cars whose id >> 1 equals the team are collected, at most two; the coin flip
				// then gives exactly one of them true.
				if ((this.carIds[car] >> 1) == team) {
					pair[found] = car;
					found++;
				}
				if (found >= 2) {
					break;
				}
			}
			int pick = this.game.nextRandom(2);
			
			this.carSidePreference[pair[0]] = pick == 0;
			this.carSidePreference[pair[1]] = pick == 1;
		}

		this.pitStopMade = false;
		
		// 40% and 70% of the player's starting cap: a cap of 5320 gives 2128 and 3724.
		this.playerMinSpeed = this.carState[this.playerIndex][3] * 40 / 100;
		this.playerSafeSpeed = this.carState[this.playerIndex][3] * 70 / 100;
		this.sectionOffsets = new int[14];
		this.cameraPos = -1;
		this.viewPitch = -2;
		this.cameraHeight = 70;
		this.baseCameraHeight = 70;
		this.cameraShift = 0;
		this.playerCurve = 0;
		this.sectionSumX = 0;
		this.sectionSumY = 0;
		this.lastSoundId = -1;
		this.lastEffectId = -1;
		this.scrollX = 0;
		this.scrollY = 0;
		this.trackOffsetX = 0;
		this.trackOffsetY = 0;
		this.skidColor = 16711680;
		this.clipTop = 0;
		
		this.clipTop >>= 1;
		// Palette entry TRC<n>, n being raceParams[1] + 1: a short count followed by that many
		// ints. render reads entries 3, 4 and 5, and query 22 blends 6 and 7.
		DataReader reader = this.game.getEntry(new StringBuffer().append("TRC").append(Integer.toString(raceParams[1] + 1)).toString());
		int paletteSize = reader.readShort();
		this.palette = new int[paletteSize];
		
		for (int k = 0; k < paletteSize; k++) {
			this.palette[k] = reader.readInt();
		}

		// TRACKC holds a short count and then four ints per track; for the chosen track they are
		// finishPos (the segment where the pit zone starts), two kerb colours and the zone
		// percent, and every other track's four ints are skipped.
		DataReader colorReader = this.game.getEntry("TRACKC");
		this.gradientColors = new int[2];
		int trackCount = colorReader.readShort();
		for (int k = 0; k < trackCount; k++) {
			if (k != raceParams[2]) {
				colorReader.readInt();
				colorReader.readInt();
				colorReader.readInt();
				colorReader.readInt();
			} else {
				this.finishPos = colorReader.readInt();
				this.gradientColors[0] = colorReader.readInt();
				this.gradientColors[1] = colorReader.readInt();
				this.zonePercent = colorReader.readInt();
				break;
			}
		}

		if (!keepResources) {
			int stripCount = 2;
			// 3.5 times the screen width in both directions, e.g. 616 for a 176-pixel screen,
			// which allocateStrips pads to 624.
			int stripSize = (this.screenWidth << 1) + (this.screenWidth << 1) / 2 + (this.screenWidth >> 1);
			this.allocateStrips(stripCount, stripSize, stripSize);

			for (int col = 0; col < stripCount; col++) {
				// The two textures read entries GN1_0 and GN1_1, the index being appended inside
				// loadRoadTexture.
				this.loadRoadTexture(new StringBuffer().append("GN").append(Integer.toString(1)).append("_").toString(), col);
			}
		}

		this.trackId = raceParams[2];
		this.reversed = reverse;
		this.loadTrack(this.trackId, reverse);
		
		// wearInterval is trackLength × laps / divisor, counting one lap when totalLaps is 0:
		// three laps at divisor 100 give 18, and since 13 and 18 share no factor, energy and
		// morale then drop on every segment whose number is a multiple of 18.
		int wearDivisor = 100;
		if (this.difficultyLevel == 0)
			wearDivisor = 40;
		else if (this.difficultyLevel == 1)
			wearDivisor = 80;
			
		if (this.totalLaps == 0)
			this.wearInterval = this.trackLength * 1 / wearDivisor;
		else
			this.wearInterval = this.trackLength * this.totalLaps / wearDivisor;

		// Setup pass: every car gets no control input, and carTrackPos is filled from the grid
		// distances before the first frame.
		this.updateRaceOrder(1024, this.segmentLength * this.trackLength << 8, true);
		
		// Same camera placement as updateView, but cameraHeight is set directly instead of eased,
		// and startCameraOffset keeps its full value.
		this.cameraShift = (this.carPhysics[this.playerIndex][0] << 1) - (this.carPhysics[this.playerIndex][0] >> 3);
		this.cameraPos = (this.carState[this.playerIndex][0] >> 8) - ((this.segmentLength >> 1) - (this.segmentLength >> 3));
	
		this.cameraPos -= this.startCameraOffset >> 8;

		if (this.screenHeight <= 128)
			this.cameraPos -= this.segmentLength >> 5;

		this.cameraHeight = this.baseCameraHeight + (this.carLift[this.playerIndex][0] >> 1);
		
		int lapUnits = this.segmentLength * this.trackLength;
		
		if (this.cameraPos < 0) {
			this.cameraPos += lapUnits;
		}
		
		if (this.cameraPos >= lapUnits) {
			this.cameraPos -= lapUnits;
		}

		this.updateCamera(this.cameraPos);

		int sampleCount = 70;
		this.fastestLap = 1000000;
		this.fastestTotal = 1000000;
		// Samples 70 points from the spline at a quarter of the screen width; trackSumOffset adds
		// up the third value of each triple.
		this.trackPoints = this.trackLoader.sample(this.screenWidth >> 2, sampleCount);
		this.trackSumOffset = 0;
		
		for (int k = 2; k < this.trackPoints.length; k += 3) {
			this.trackSumOffset += this.trackPoints[k];
		}
		
		if (!keepResources) {
			this.sprites.load(new StringBuffer().append("EL").append(Integer.toString(1)).toString(), null);
		}
		
		// startPhase stays true until the player's ranking key passes half a lap; it changes
		// bonuses and bump handling in updateRaceOrder.
		this.startPhase = true;
		
		this.impactSide = -1;
		this.offRoadSide = -1;
		this.currentBandColor = 0;
		this.bandColor = -1;
		this.playerDrawn = false;
		
		return true;
	}
	
	/**
	 * Drops references so the memory can be reclaimed. A new initRace with keepResources false
	 * is needed before the engine is used again.
	 */
	public void releaseResources()
	{
		this.sectionOffsets = null;
		this.palette = null;
		this.gradientColors = null;
		this.spriteSets = null;
		this.positionDigits = null;
		this.carIds = null;
		this.carPhysics = null;
		this.carLift = null;
		this.carState = null;
		this.carTrackPos = null;
		this.carSteerSum = null;
		this.carMaxSpeed = null;
		this.carStatus = null;
		this.carDistance = null;
		this.sortIndex = null;
		this.sortKeys = null;
		this.carLap = null;
		this.carWobble = null;
		this.carDurability = null;
		this.carEnergy = null;
		this.carCooldown = null;
		this.carAggression = null;
		this.carDecisionTimer = null;
		this.carWantsAccel = null;
		this.carWantsBrake = null;
		this.carWantsLeft = null;
		this.carWantsRight = null;
		this.carPenaltyTicks = null;
		this.carSwerveLeft = null;
		this.carSpun = null;
		this.carSidePreference = null;
		this.carInPitLane = null;
		this.carPitTimer = null;
		this.rainImages = null;
		this.splashPositions = null;
		this.splashLife = null;
		this.splashImage = null;
		this.trackPoints = null;
		// trackLoader and sprites are kept but emptied through their own reset and release.
		this.trackLoader.reset();
		this.sprites.release();
	}

	/**
	 * Approximates atan2(dy, dx) in whole degrees between -180 and 180. With t = dy/dx it computes
	 * 401t / (7 + 2t²), about 57.3t for small t and 44 at t = 1: dx = dy = 100 gives 401 × 10000 /
	 * 90000 = 44. Both magnitudes are first halved together, rounding odd values up, until each
	 * fits in 9 bits, so 401 × dx × dy and 180 × denom stay inside an int.
	 */
	private int computeAngle(int dx, int dy)
	{
		int src2x = dx;
		int src2y = dy;
		
		// Integer.MIN_VALUE has no positive counterpart, so it becomes Integer.MAX_VALUE instead
		// of being negated.
		if (src2x < 0) {
			if (src2x == -2147483648) {
				src2x = 2147483647;
			} else {
				src2x = -src2x;
			}
		}
		
		if (src2y < 0) {
			if (src2y == -2147483648) {
				src2y = 2147483647;
			} else {
				src2y = -src2y;
			}
		}
		
		while ((src2x | 0x1FF) != 511 || (src2y | 0x1FF) != 511) {
			if ((src2x & 1) == 1) {
				src2x += 2;
			}
			src2x >>= 1;
			if ((src2y & 1) == 1) {
				src2y += 2;
			}
			src2y >>= 1;
		}
		
		dx = dx < 0 ? -src2x : src2x;
		dy = dy < 0 ? -src2y : src2y;
		
		if (dx == 0) {
			if (dy > 0) {
				return 90;
			}
			
			if (dy == 0) {
				return 0;
			}
			return -90;
		}
		
		// When |dy| < |dx| the formula runs in dy/dx and is moved by ±180 for negative dx;
		// otherwise it runs in dx/dy and is subtracted from ±90.
		if (src2y < src2x) {
			int denom = 7 * dx * dx + (dy * dy << 1);
		
			if (dx < 0) {
				if (dy < 0) {
					return (401 * dx * dy - 180 * denom) / denom;
				}
				return (401 * dx * dy + 180 * denom) / denom;
			}
			return (401 * dx * dy) / denom;
		} else {
			int denom = 7 * dy * dy + (dx * dx << 1);
			
			if (dy < 0) {
				return (-90 * denom - 401 * dx * dy) / denom;
			}
			return (90 * denom - 401 * dx * dy) / denom;
		}
	}

	/**
	 * Sets the camera to newPos and recomputes the road's lateral offset as the sum of curve values
	 * up to the camera, interpolated inside the current segment. It also computes the curvature
	 * and slope sums of the visible sections and which 13-byte cell each of them starts at. The
	 * segment comes from the previous cameraPos before newPos is stored, so in practice callers pass
	 * in cameraPos itself.
	 */
	protected void updateCamera(int newPos)
	{
		int segment = this.cameraPos / this.segmentLength;
		this.cameraPos = newPos;
		this.sectionSumX = 0;
		this.sectionSumY = 0;
		this.trackOffsetX = 0;
		this.trackOffsetY = 0;
		int segmentEnd = segment * 13;
		int offset;
		// Every full segment before the camera subtracts its curve byte, so trackOffsetX is minus
		// the accumulated curve; track 15 doubles negative curves here, as loadTrack does for
		// trackTotalDrift.
		for (offset = 0; offset < segmentEnd; offset += 13) {
			if (this.trackId == 15) {
				if (this.trackData[offset + 0] < 0) {
					this.trackOffsetX -= this.trackData[offset + 0] << 1;
				} else {
					this.trackOffsetX -= this.trackData[offset + 0];
				}
			} else {
				this.trackOffsetX -= this.trackData[offset + 0];
			}
			
			this.trackOffsetY -= this.trackData[offset + 1];
		}

		// The camera's own segment adds a share proportional to how far the camera is into it:
		// segmentLength 80 and cameraPos 250 give segment 3 and remainder 10, and a curve of 16
		// subtracts 10 × 16 / 80 = 2.
		int remainder = this.cameraPos - segment * this.segmentLength;
		if (this.trackId == 15) {
			if (this.trackData[offset + 0] < 0) {
				this.trackOffsetX -= remainder * (this.trackData[offset + 0] << 1) / this.segmentLength;
			} else {
				this.trackOffsetX -= remainder * this.trackData[offset + 0] / this.segmentLength;
			}
		} else {
			this.trackOffsetX -= remainder * this.trackData[offset + 0] / this.segmentLength;
		}
		
		this.trackOffsetY -= remainder * this.trackData[offset + 1] / this.segmentLength;
		int count = this.sectionOffsets.length;
		int dataLength = this.trackData.length;
		// offset now points at the camera's segment, so the sums cover it and the next 13 cells,
		// wrapping to cell 0 at the end of trackData.
		for (int k = 0; k < count; k++) {
			if (offset >= dataLength) {
				offset = 0;
			}
			
			this.sectionSumX += this.trackData[offset + 0];
			this.sectionSumY += this.trackData[offset + 1];
			offset += 13;
		}
		
		for (int k = 0; k < count; k++) {
			if (segment >= this.trackLength) {
				segment = 0;
			}
			
			this.sectionOffsets[k] = segment * 13;
			segment++;
		}
	}

	/**
	 * Builds the 600 cells of trackData from the spline: each curve byte is the change of heading
	 * between consecutive sample points, zones and pit tiles are laid out from budgets drawn with
	 * nextRandom, and roadside sprites are scattered. Later passes add warning signs, countdown
	 * boards and three smoothing passes. It needs zonePercent and finishPos from initRace.
	 */
	private void loadTrack(int trackId, boolean reverse)
	{
		this.trackLoader.loadFromResource("TRACKS", trackId, reverse);
		
		this.trackLength = 600;
		this.trackData = new byte[this.trackLength * 13];
		
		this.trackLoader.setScale(this.trackLength);
		int prevYaw = 0;
		int prevPitch = 0;
		
		int[] point = this.trackLoader.pointAt(0);
		int offset = 0;
		// zoneTotal cells go to zones and the rest to gaps: zonePercent 20 gives 120 zone cells
		// and 480 gap cells, and the first zone starts after 50 plus nextRandom(gapTotal) cells.
		int zoneTotal = this.zonePercent * (this.trackLength / 100);
		int gapTotal = this.trackLength - zoneTotal;
		int gapCountdown = 50 + this.game.nextRandom(gapTotal);
		int zoneLength = 5 + this.game.nextRandom(this.zonePercent * this.trackLength / 100 >> 2);
		int zoneType = 3;
		int lastLeftSprite = -1;
		int lastRightSprite = -1;
		int zoneBudget = zoneTotal - zoneLength;
		int gapBudget = gapTotal - gapCountdown;
		
		if (this.reversed)
			this.finishPos = this.trackLength - this.finishPos;
		
		// run past the end of the lap so the finish zone can wrap around
		int segmentCount = this.trackLength;
		// 48 + 5 + 30 + 12 = 95 is the pit zone length set below, so when the pit zone starts
		// fewer than 95 cells before the end, the loop keeps going and the zone's tail overwrites
		// the first cells through the modulo on offset.
		if (this.finishPos + 48 + 5 + 30 + 12 > this.trackLength) {
			segmentCount = this.finishPos + 48 + 5 + 30 + 12;
		}

		for (int seg = 0; seg < segmentCount; seg++) {
			int index = seg % this.trackLength;
			int[] prevPoint = point;
			point = this.trackLoader.pointAt(index);
			// Heading comes from the x/y step between samples; at seg 0 both samples are point 0,
			// so the angle is 0, and seg 1 sets the baseline with a zero delta.
			int yaw = this.computeAngle(point[0] - prevPoint[0], point[1] - prevPoint[1]);
			int pitch = -this.computeAngle(point[2] - prevPoint[2], point[1] - prevPoint[1]);
			int yawDelta;
			int pitchDelta;
			if (seg == 1) {
				prevYaw = yaw;
				prevPitch = pitch;
				yawDelta = 0;
				pitchDelta = 0;
			} else {
				yawDelta = yaw - prevYaw;
				pitchDelta = pitch - prevPitch;
				prevYaw = yaw;
				prevPitch = pitch;
			}
			// Deltas are wrapped into -180..180, so a heading change from 170 to -170 is stored as
			// 20, not -340.
			if (yawDelta < -180) {
				yawDelta += 360;
			}
			if (yawDelta > 180) {
				yawDelta -= 360;
			}
			if (pitchDelta == 180 || pitchDelta == -180 || point[2] == prevPoint[2]) {
				pitchDelta = 0;
			}

			// the slope is always stored flat
			this.trackData[offset + 0] = (byte) yawDelta;
			this.trackData[offset + 1] = (byte) 0;
			// Bytes 2, 3 and 4 follow the low bit of the sample index, giving alternating texture
			// and band colour per segment.
			this.trackData[offset + 2] = (byte) (index & 1);
			this.trackData[offset + 3] = (byte) (index & 1);
			this.trackData[offset + 4] = (byte) (index & 1);
			// At finishPos the zone state is forced to the pit zone: type 6, length 95 and a gap
			// of 1 that reaches 0 on this same cell, and the budgets restart for the zones after
			// it.
			if (seg == this.finishPos) {
				zoneBudget = this.zonePercent * (this.trackLength / 100);
				gapBudget = this.trackLength - zoneBudget;
				gapCountdown = 1;
				zoneLength = 95;
				zoneType = 6;
			}
			int tile = -1;
			gapCountdown--;
			// Once the gap is used up, zoneLength counts the zone's cells down while gapCountdown
			// keeps going negative and measures the distance into the zone.
			if (gapCountdown <= 0) {
				zoneLength--;
				if (zoneLength >= 0) {
					// For the pit zone, k cells after its start: k 0 to 29 give tile 7, 30 gives
					// 10, 31 to 81 give boxes or tile 9 separators, 82 gives 11, 83 to 93 give 6
					// and 94 gives 8.
					if (gapCountdown == 0 && (zoneType == 1 || zoneType == 3 || zoneType == 6)) {
						if (zoneType == 6) {
							tile = 7;
						} else if (zoneType == 3) {
							tile = 4;
						} else if (zoneType == 1) {
							tile = 2;
						} else {
							tile = 0;
						}
					} else if (zoneType == 6 && gapCountdown > -30) {
						tile = 7;
					} else if (zoneType == 6 && gapCountdown == -30) {
						tile = 10;
					} else if (zoneType == 6 && zoneLength == 12) {
						tile = 11;
					} else if (zoneType == 6 && zoneLength > 12 && gapCountdown < -30) {
						// boxOffset runs from 1 to 51, so boxes 0 to 12 are four cells long and
						// each fourth cell is a tile 9 separator. Box 6 is tile 25; a box above
						// the player's team + 1 is lowered by one first, so with the player in
						// team 2 box 5 gives tile 16.
						int boxOffset = -gapCountdown - 30;
						if (boxOffset % 4 > 0 && boxOffset >= 0) {
							int box = boxOffset / 4;
							if (6 == box)
								tile = 25;
							else {
								if ((this.carIds[this.playerIndex] >> 1) + 1 < box)
									box--;
								
								tile = 12 + box;
							}
						} else
							tile = 9;
					} else if (zoneType == 6 && zoneLength == 0) {
						tile = 8;
					} else {
						tile = zoneType;
					}
					
					// Every zone cell flips byte 3, so zone cells take the other band colour from
					// plain ones.
					if (tile != -1) {
						if (this.trackData[offset + 3] == 0) {
							this.trackData[offset + 3] = 1;
						} else
							this.trackData[offset + 3] = 0;
					}
					
				} else if (zoneBudget > 0) {
					// When a zone ends and zone budget remains, a new gap of 10 plus
					// nextRandom(gapBudget) and a new zone of type 3 or 1 are drawn and both
					// budgets reduced; once the budget is spent, gapCountdown stays negative and
					// no further zone starts.
					gapCountdown = 10 + this.game.nextRandom(gapBudget);
					
					if ((this.game.nextRandom(17 + offset) & 1) < 1) {
						zoneType = 3;
						zoneLength = 5 + this.game.nextRandom(this.zonePercent * this.trackLength / 100 >> 2);
					} else {
						zoneType = 1;
						zoneLength = 4 + this.game.nextRandom(this.zonePercent * this.trackLength / 100 >> 2);
					}
					
					zoneBudget -= zoneLength;
					gapBudget -= gapCountdown;
				}
			}
			
			int leftKinds = 6;
			this.trackData[offset + 5] = (byte) tile;
			// A left sprite goes on a cell with no tile and an index that is a multiple of 4 when
			// nextRandom(256) is below 70; a kind equal to the last one is bumped by one and wraps
			// to 0 at 5, the kind the warning pass writes.
			if (this.game.nextRandom(256) < 70 && tile == -1 && index % 4 == 0) {
				int kind = this.game.nextRandom(leftKinds - 1);
				if (kind == lastLeftSprite) {
					kind++;
					if (kind >= leftKinds - 1)
						kind = 0;
				}
				this.trackData[offset + 6] = (byte) kind;
				lastLeftSprite = kind;
			} else {
				this.trackData[offset + 6] = -1;
			}

			int rightKinds = 9;
			// Right sprites follow the same rule on every fifth index, wrapping at 8.
			if (this.game.nextRandom(256) < 70 && tile == -1 && index % 5 == 0) {
				int kind = this.game.nextRandom(rightKinds - 1);
				if (kind == lastRightSprite) {
					kind++;
					if (kind >= rightKinds - 1)
						kind = 0;
				}
				this.trackData[offset + 7] = (byte) kind;
				lastRightSprite = kind;
			} else {
				this.trackData[offset + 7] = -1;
			}
			
			this.trackData[offset + 8] = -1;
			this.trackData[offset + 11] = -1;
			
			// Byte 12 is 1 when nextRandom(100) is below 30 on a plain cell other than seg 1.
			if (this.game.nextRandom(100) < 30 && seg != 1 && tile == -1) {
				this.trackData[offset + 12] = 1;
			} else {
				this.trackData[offset + 12] = 0;
			}
			
			// The modulo makes cells past the lap end write over the first ones.
			offset += 13;
			offset %= this.trackLength * 13;
		}

		// warning signs before sharp curves
		int scan = 0;
		for (int k = 0; k < this.trackLength; k++) {
			int scanPos = scan;
			if (scanPos >= this.trackData.length) {
				scanPos -= this.trackData.length;
			}
			
			// From the fifth cell on, a plain cell gets left sign 5 when the two previous curves
			// are positive and its own exceeds 4, and right sign 5 for the negative mirror; curves
			// are still unsmoothed here.
			if (scanPos > 39 && this.trackData[scan + 5] == -1) {
				if (this.trackData[scanPos - 26 + 0] > 0 && this.trackData[scanPos - 13 + 0] > 0 && this.trackData[scanPos + 0] > 4) {
					this.trackData[scan + 6] = 5;
				}
				
				if (this.trackData[scanPos - 13 + 0] < 0 && this.trackData[scanPos - 26 + 0] < 0 && this.trackData[scanPos + 0] < -4) {
					this.trackData[scan + 7] = 5;
				}
			}
			scan += 13;
		}
		
		scan = 0;
		for (int k = 0; k < segmentCount; k++) {
			// Each tile 25 cell gets right sprite 13, which render draws beyond the road's right
			// edge and the player's sprite collision ignores.
			if (this.trackData[scan + 5] == 25) {
				this.trackData[scan + 7] = 13;
			}
			scan += 13;
			scan %= this.trackLength * 13;
		}
		
		// countdown boards before a run of warning signs
		scan = 0;
		for (int k = 0; k < this.trackLength; k++) {
			int scanPos = scan;
			if (scanPos >= this.trackData.length) {
				scanPos -= this.trackData.length;
			}
			
			// A cell qualifies when, on either side, neither it nor the cell before holds sign 5
			// or a value of 9 or more, the next three cells all hold sign 5, and neither this cell
			// nor the one eight back has tile 6 or higher. The right side of this cell and the
			// seven before it then get 12, -1, 11, -1, 10, -1, 9, -1 going backwards, so a driver
			// passes 9, 10, 11 and 12 in turn.
			if (scanPos > 104 && scanPos + 52 < this.trackData.length) {
				int found = 0;
				int left = scanPos + 6;
				if (this.trackData[left] != 5 && this.trackData[left - 13] != 5 && this.trackData[left] < 9
						&& this.trackData[left - 13] < 9 && this.trackData[left + 13] == 5 && this.trackData[left + 26] == 5
						&& this.trackData[left + 39] == 5 && this.trackData[scanPos + 5] < 6
						&& this.trackData[scanPos + 5 - 104] < 6) {
					found = 1;
				}

				int right = scanPos + 7;
				if (this.trackData[right] != 5 && this.trackData[right - 13] != 5 && this.trackData[right] < 9
						&& this.trackData[right - 13] < 9 && this.trackData[right + 13] == 5 && this.trackData[right + 26] == 5
						&& this.trackData[right + 39] == 5 && this.trackData[scanPos + 5] < 6
						&& this.trackData[scanPos + 5 - 104] < 6) {
					found = 1;
				}
				
				if (found != 0) {
					int board = scan + 7;
					this.trackData[board] = 12;
					board -= 13;
					this.trackData[board] = -1;
					board -= 13;
					this.trackData[board] = 11;
					board -= 13;
					this.trackData[board] = -1;
					board -= 13;
					this.trackData[board] = 10;
					board -= 13;
					this.trackData[board] = -1;
					board -= 13;
					this.trackData[board] = 9;
					board -= 13;
					this.trackData[board] = -1;
				}
			}
			scan += 13;
		}
		
		// smooth the curvature
		int passes = 3;
		int total = 13 * this.trackLength;
		for (int pass = 0; pass < passes; pass++) {
			int pos = 0;
			byte prev = this.trackData[total - 13 + 0];
			
			for (int k = 0; k < this.trackLength; k++) {
				byte cur = this.trackData[pos + 0];
				int next = pos + 13;
				
				if (next >= total) {
					next -= total;
				}
				
				// Each pass replaces a curve with (3 × itself + previous + next) / 5, wrapping
				// around the lap; prev keeps the previous cell's value from before this pass, so
				// 0, 10, 0 becomes 6 in the middle.
				int avg = (cur * 3 + prev + this.trackData[next + 0]) / 5;
				this.trackData[pos + 0] = (byte) avg;
				prev = cur;
				pos += 13;
			}
		}
		int pos = 0;
		// trackTotalDrift is the trackOffsetX updateCamera would reach after one full lap, with
		// the same doubling for track 15.
		this.trackTotalDrift = 0;
		for (int k = 0; k < this.trackLength; k++) {
			if (trackId == 15) {
				if (this.trackData[pos + 0] < 0) {
					this.trackTotalDrift -= this.trackData[pos + 0] << 1;
				} else {
					this.trackTotalDrift -= this.trackData[pos + 0];
				}
			} else {
				this.trackTotalDrift -= this.trackData[pos + 0];
			}
			
			pos += 13;
		}
	}

	/**
	 * Pads the width to the smallest multiple of 8 above imgW and the rows to the smallest
	 * multiple of 16 above imgH: 616 becomes 624 for both, giving stripGap 0 and maxStripIndex
	 * 623. stripGap is how much wider the widest row is than the row count, which render subtracts
	 * to map a pixel width to a row.
	 */
	private void allocateStrips(int count, int imgW, int imgH)
	{
		this.textureCount = count;
		int paddedWidth = (imgW / 8 + 1) * 8;
		int paddedRows = (imgH / 16 + 1) * 8 * 2;
		this.stripWidth = paddedWidth;
		this.stripRows = paddedRows;
		this.stripGap = paddedWidth - paddedRows;
		this.maxStripIndex = paddedWidth - 1;
		this.stripColors = new int[this.textureCount][paddedRows];
		this.stripImages = new Image[this.textureCount][8];
	}

	/**
	 * Renders road texture i into stripColors[i] and eight stripImages. Entry rawName + i gives a
	 * background colour, four fog colours with two split percentages, a base RGB with a noise
	 * range, then optional colour ranges across the road until a -1 byte or the end. One colour
	 * row across stripWidth is built and then drawn as stripRows / 2 rows that narrow by two
	 * pixels each toward the top, blurred every few rows and blended with that row's fog colour.
	 */
	private void loadRoadTexture(String rawName, int i)
	{
		int[] rowColors = new int[this.stripWidth];
		int[] red = new int[this.stripWidth];
		int[] green = new int[this.stripWidth];
		int[] blue = new int[this.stripWidth];
		int[] blurRed = new int[this.stripWidth];
		int[] blurGreen = new int[this.stripWidth];
		int[] blurBlue = new int[this.stripWidth];
		int dstColIdx = i;

		if (dstColIdx >= 0 && dstColIdx < this.textureCount) {
			String partName = new StringBuffer().append(rawName).append(Integer.toString(dstColIdx)).toString();
			DataReader reader = this.game.getEntry(partName);
			int background = reader.readInt();
			int fog0 = reader.readInt();
			int fog1 = reader.readInt();
			int fog2 = reader.readInt();
			int fog3 = reader.readInt();
			// split1 and split2 cut the fog column at the two percentages, the second counted from
			// the bottom: 624 rows with 20 and 30 give 124 and 437.
			int split1 = this.stripRows * reader.readByte() / 100;
			int split2 = this.stripRows - this.stripRows * reader.readByte() / 100;
			this.fillGradient(this.stripColors[dstColIdx], 0, split1, fog0, fog1);
			this.fillGradient(this.stripColors[dstColIdx], split1, split2, fog1, fog2);
			this.fillGradient(this.stripColors[dstColIdx], split2, this.stripRows, fog2, fog3);
			int baseRed = reader.readShort();
			int baseGreen = reader.readShort();
			int baseBlue = reader.readShort();
			int noise = reader.readShort();
			int[] fogAlpha = new int[this.stripRows];
			int[] fogRed = new int[this.stripRows];
			int[] fogGreen = new int[this.stripRows];
			int[] fogBlue = new int[this.stripRows];
			for (int row = 0; row < this.stripRows; row++) {
				int color = this.stripColors[dstColIdx][row];
				fogAlpha[row] = color >> 24 & 255;
				fogRed[row] = color >> 16 & 255;
				fogGreen[row] = color >> 8 & 255;
				fogBlue[row] = color & 255;
			}
			int halfRows = this.stripRows >> 1;
			int band = this.stripRows / 8 >> 1;
			// Image widths grow in steps of an eighth of the smaller of stripWidth and stripRows,
			// plus any extra width, so the last image is about as wide as the widest row; each is
			// band + 1 rows high, band being stripRows / 16, so the eight images hold stripRows /
			// 2 rows.
			int usableWidth = this.stripWidth;
			int excess = this.stripWidth - this.stripRows;
			if (excess > 0) {
				usableWidth -= excess;
			} else {
				excess = 0;
			}
			int widthStep = usableWidth / 8;
			int bandWidth = widthStep + excess;

			for (int part = 0; part < 8; part++) {
				// Each image is created under the name GR<i>S<part> and cleared to the background
				// colour.
				Image image = this.game.createImage(bandWidth, band + 1, new StringBuffer().append("GR").append(dstColIdx).append("S").append(part).toString());
				this.stripImages[dstColIdx][part] = image;
				Graphics graphics = image.getGraphics();
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
				graphics.setColor(background);
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				bandWidth += widthStep;
			}

			int prevColor = 0;
			int step = 1;

			// 100 steps each blend from the previous jittered colour to a new one across a
			// hundredth of the width; the jitter is nextRandom(noise) added equally to all three
			// channels, then clamped to 0..255.
			for (int p = 0; p < 100; p += step) {
				int jitter = this.game.nextRandom(noise);
				int r = baseRed + jitter;
				int g = baseGreen + jitter;
				int b = baseBlue + jitter;
				if (r < 0) {
					r = 0;
				}
				if (g < 0) {
					g = 0;
				}
				if (b < 0) {
					b = 0;
				}
				if (r > 255) {
					r = 255;
				}
				if (g > 255) {
					g = 255;
				}
				if (b > 255) {
					b = 255;
				}
				int color = r << 16 | g << 8 | b;
				if (p == 0) {
					prevColor = color;
				}
				this.fillGradient(rowColors, p * this.stripWidth / 100, (p + step) * this.stripWidth / 100, prevColor, color);
				prevColor = color;
			}

			// Each range record is a from and to percentage followed by start and end colours; a
			// from byte of -1 ends the list.
			while (reader.getPosition() < reader.getLength()) {
				byte from = reader.readByte();
				if (from == -1) {
					break;
				}
				byte to = reader.readByte();
				this.fillGradient(rowColors, from * this.stripWidth / 100, to * this.stripWidth / 100, reader.readInt(), reader.readInt());
			}
			for (int x = 0; x < this.stripWidth; x++) {
				int color = rowColors[x];
				red[x] = color >> 16 & 255;
				green[x] = color >> 8 & 255;
				blue[x] = color & 255;
			}
			int lineWidth = this.stripWidth;
			int lastColumn = this.stripWidth - 1;
			// blurInterval is a twelfth of the drawn rows and the counter starts full, so the
			// first row is blurred too; each blur replaces inner pixels with the mean of their two
			// neighbours, so narrower rows nearer the top are softer.
			int blurInterval = halfRows / 12;
			int blurCounter = blurInterval;
			int bandIndex = 7;
			int bandTop = band * bandIndex;
			Graphics graphics = this.stripImages[dstColIdx][bandIndex].getGraphics();
			// rows get narrower and blurrier towards the horizon
			for (int row = halfRows - 1; row >= 0 && lineWidth > 1; lineWidth -= 2, row--) {
				int rowBand = row / band;
				if (rowBand != bandIndex) {
					bandIndex = rowBand;
					bandTop = band * bandIndex;
					graphics = this.stripImages[dstColIdx][bandIndex].getGraphics();
				}
				if (++blurCounter >= blurInterval) {
					blurCounter = 0;
					for (int x = 1; x < this.stripWidth - 1; x++) {
						blurRed[x] = red[x - 1] + red[x + 1] >> 1;
						blurGreen[x] = green[x - 1] + green[x + 1] >> 1;
						blurBlue[x] = blue[x - 1] + blue[x + 1] >> 1;
					}
					for (int x = 1; x < this.stripWidth - 1; x++) {
						red[x] = blurRed[x];
						green[x] = blurGreen[x];
						blue[x] = blurBlue[x];
					}
				}
				
				int pos = 0;
				// posStep walks the full colour row in 16.16 steps so that lineWidth pixels cover
				// it: 624 wide at lineWidth 313 advances exactly two source pixels per pixel.
				int posStep = (this.stripWidth << 16) / (lineWidth - 1);
				int shadeRow = row << 1;
				if (shadeRow < 0) {
					shadeRow = 0;
				}
				if (shadeRow >= fogAlpha.length) {
					shadeRow = fogAlpha.length - 1;
				}
				// Each pixel is pulled toward the fog colour of row × 2 by alpha / 256: alpha 128
				// takes red 200 toward fog red 0 to give 100.
				int alpha = fogAlpha[shadeRow];
				int shadeRed = fogRed[shadeRow];
				int shadeGreen = fogGreen[shadeRow];
				int shadeBlue = fogBlue[shadeRow];
				
				for (int col = 0; col < lineWidth; col++) {
					int src = pos >> 16;
					if (src < 0) {
						src = 0;
					}
					if (src > lastColumn) {
						src = lastColumn;
					}
					int r = red[src];
					int g = green[src];
					int b = blue[src];
					int outRed = r + ((shadeRed - r) * alpha >> 8);
					int outGreen = g + ((shadeGreen - g) * alpha >> 8);
					int outBlue = b + ((shadeBlue - b) * alpha >> 8);
					if (outRed < 0) {
						outRed = 0;
					}
					if (outGreen < 0) {
						outGreen = 0;
					}
					if (outBlue < 0) {
						outBlue = 0;
					}
					if (outRed > 255) {
						outRed = 255;
					}
					if (outGreen > 255) {
						outGreen = 255;
					}
					if (outBlue > 255) {
						outBlue = 255;
					}
					graphics.setColor(outRed << 16 | outGreen << 8 | outBlue);
					// Pixels are two rows high, placed at the row's position inside its band
					// image.
					graphics.fillRect(col, row - bandTop, 1, 2);
					pos += posStep;
				}
			}
		}
	}

	/**
	 * Writes a linear colour ramp starting at colorStart into dest[startIdx] up to but not
	 * including dest[endIdx], stepping alpha, red, green and blue in 8.8 fixed point. Indices
	 * outside dest are skipped but still advance the ramp, and endIdx must differ from startIdx
	 * because the steps are divided by their difference. Red from 0 to 255 over four entries gives
	 * 0, 63, 127 and 191.
	 */
	private void fillGradient(int[] dest, int startIdx, int endIdx, int colorStart, int colorEnd)
	{
		// Alpha is shifted right with sign extension, so the & 0xff00 mask is what keeps only its
		// eight bits.
		int alpha = (colorStart & ~0xffffff) >> 16 & 0xff00;
		int red = (colorStart & 0xff0000) >> 8;
		int green = colorStart & 0xff00;
		int blue = (colorStart & 0xff) << 8;
		int alphaEnd = (colorEnd & ~0xffffff) >> 16 & 0xff00;
		int redEnd = (colorEnd & 0xff0000) >> 8;
		int greenEnd = colorEnd & 0xff00;
		int blueEnd = (colorEnd & 0xff) << 8;
		int steps = endIdx - startIdx;
		int alphaStep = (alphaEnd - alpha) / steps;
		int redStep = (redEnd - red) / steps;
		int greenStep = (greenEnd - green) / steps;
		int blueStep = (blueEnd - blue) / steps;

		for (int idx = startIdx; idx < endIdx; idx++) {
			int color = (alpha >> 8 & 255) << 24 | (red >> 8 & 255) << 16 | (green >> 8 & 255) << 8
					| blue >> 8 & 255;
			if (idx >= 0 && idx < dest.length) {
				dest[idx] = color;
			}
			alpha += alphaStep;
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/**
	 * Returns one value selected by query, for car param where needed, and 0 for an unknown query.
	 * Speeds (3) and caps (24) are shifted right by 5; 25 and 26 grade energy and durability from
	 * 0 (70 or more) to 3 (below 10, or below 2 for durability); 31, 33 and 36 clear their flag
	 * when read, so only the first caller after an event sees 1.
	 */
	public int queryState(int query, int param)
	{
		int r1;
		int g1;
		int b1;
		int r2;
		int g2;
		int b2;
		int result = 0;
		
		if (query == 0) {
			result = this.playerIndex;
		}
		
		if (query == 1) {
			result = this.carLap[param];
		}
		
		if (query == 2) {
			result = this.carPosition[param];
		}
		
		if (query == 3) {
			result = this.carState[param][5]>>5;
		}
		
		if (query == 24) {
			result = this.carState[param][3]>>5;
		}
		
		if (query == 4) {
			result = this.carWobble[param];
		}
		
		if (query == 6) {
			result = this.carDurability[param];
		}
		
		if (query == 22) {
			r1 = 0xFF & (palette[6]>>16);
			g1 = 0xFF & (palette[6]>>8);
			b1 = 0xFF & palette[6];
			
			r2 = 0xFF & (palette[7]>>16);
			g2 = 0xFF & (palette[7]>>8);
			b2 = 0xFF & palette[7];
			
			// Blends palette entries 6 and 7 by rainLevel out of 200.
			result = ((0xFF & (r1 + ((r2 - r1)*this.rainLevel / 200))) << 16) | 
			((0xFF & (g1 + ((g2 - g1)*this.rainLevel / 200))) << 8) | 
			(0xFF & (b1 + ((b2 - b1)*this.rainLevel / 200)));
		}
		
		if (query == 25) {
			result = 0;
			if (this.carEnergy[param] < 10)
				result = 3;
			else if (this.carEnergy[param] < 40)
				result = 2;
			else if (this.carEnergy[param] < 70)
				result = 1;
		}
		
		if (query == 26) {
			result = 0;
			if (this.carDurability[param] < 2)
				result = 3;
			else if (this.carDurability[param] < 40)
				result = 2;
			else if (this.carDurability[param] < 70)
				result = 1;
		}
		
		if (query == 27) {
			result = this.focusIndex >= 0 ? 1 : 0;
		}
		
		// 0 for a dry phase value and 1 for any other, including the rising and falling ones.
		if (query == 23) {
			if (this.weatherSchedule[this.weatherPhase] == 0)
				result = 0;
			else
				result = 1;
		}
		
		if (query == 20) {
			result = this.carCount;
		}
		
		if (query == 28) {
			result = this.bestMinutes;
		}
		
		if (query == 29) {
			result = this.bestSeconds;
		}
		
		if (query == 30) {
			result = this.bestHundredths;
		}
		
		if (query == 31) {
			result = this.playerImpact ? 1 : 0;
			this.playerImpact = false;
		}
		
		if (query == 32) {
			// 1 when the player's lateral offset lies beyond 1024 + kerbWidth, the half-width tick
			// passes to updateRaceOrder.
			if (this.game.abs(this.carPhysics[this.playerIndex][0]) > 1024 + this.kerbWidth)
				result = 1;
			else
				result = 0;
		}
		
		if (query == 33) {
			result = this.playerGainedPlace ? 1 : 0;
			this.playerGainedPlace = false;
		}
		
		if (query == 36) {
			result = this.cleanPass ? 1 : 0;
			this.cleanPass = false;
		}
		
		if (query == 34) {
			byte tileHere = this.trackData[this.carTrackPos[param] + 5];
			// Looks 16 segments ahead. Tile 7 is the pit entry. The result is 1 only until
			// pitStopMade is set on arrival at the box.
			int idx = this.carTrackPos[param] + 2 * (13 * 8) + 5;
			if (idx >= this.trackData.length)
				idx = idx % this.trackData.length;
			byte tileAhead = this.trackData[idx];
			if (tileHere != 7 && tileAhead != 7) {
				result = 0;
				this.pitStopMade = false;
			} else if (!this.pitStopMade) {
				result = 1;
			} else {
				result = 0;
			}
		}
		
		if (query == 35) {
			result = this.carStatus[param];
		}
		
		return result;
	}

	/**
	 * Returns a handicap percentage, capped at 100 but not floored, that callers subtract from
	 * 100: type 0 weakens curve grip, type 1 lowers the speed cap and type 2 the acceleration. Low
	 * energy, low durability and tyres wrong for the phase add to it, while (100 - morale) / 20 or
	 * / 10 is subtracted. Type 0 with energy 35, durability 50, dry tyres in a wet phase and full
	 * morale gives 15 + 5 + 40 = 60, leaving grip 40.
	 */
	private int rateCar(int idx, int type)
	{
		int result = 0;

		if (type == 0) {
			if (this.carEnergy[idx] < 10) {
				result = 30;
			} else if (this.carEnergy[idx] < 40) {
				result = 15;
			} else if (this.carEnergy[idx] < 70) {
				result = 1;
			}
			if (this.carDurability[idx] < 10) {
				result += 30;
			} else if (this.carDurability[idx] < 40) {
				result += 20;
			} else if (this.carDurability[idx] < 70) {
				result += 5;
			}
			if (!this.carWetTyres[idx]) {
				if (this.weatherSchedule[this.weatherPhase] == 2) {
					result += 40;
				}
			}
			result -= (100 - this.carMorale[idx]) / 20;
		} else if (type == 1) {
			if (this.carEnergy[idx] < 10) {
				// Below 10 energy the AI's cap loses 40% but the player's only 15%.
				if (idx != this.playerIndex) {
					result = 40;
				} else {
					result = 15;
				}
			} else if (this.carEnergy[idx] < 40) {
				result = 7;
			} else if (this.carEnergy[idx] < 70) {
				result = 2;
			}
			
			result -= (100 - this.carMorale[idx]) / 10;

			if (this.carDurability[idx] < 10) {
				result += 30;
			} else if (this.carDurability[idx] < 40) {
				result += 15;
			} else if (this.carDurability[idx] < 70) {
				result += 5;
			}
			
			if (!this.carWetTyres[idx]) {
				if (this.weatherSchedule[this.weatherPhase] == 2) {
					result += 10;
				}
			} else {
				if (this.weatherSchedule[this.weatherPhase] == 0) {
					result += 10;
				}
			}

			if (this.focusIndex >= 0)
				result = 0;
		} else if (type == 2) {
			if (this.carEnergy[idx] < 10) {
				result = 30;
			} else if (this.carEnergy[idx] < 40) {
				result = 15;
			} else if (this.carEnergy[idx] < 70) {
				result = 5;
			}
			result -= (100 - this.carMorale[idx]) / 10;
			if (this.carDurability[idx] < 10) {
				result += 30;
			} else if (this.carDurability[idx] < 40) {
				result += 15;
			} else if (this.carDurability[idx] < 70) {
				result += 5;
			}
			if (!this.carWetTyres[idx]) {
				if (this.weatherSchedule[this.weatherPhase] == 2) {
					result += 10;
				}
			} else {
				if (this.weatherSchedule[this.weatherPhase] == 0) 
					result += 15;
			}
		}
		if (result > 100) {
			result = 100;
		}
		return result;
	}

	/**
	 * Services a car at its pit box: energy and durability go back to 100, and tyres are switched
	 * to wet in phases 1 and 2 or to dry in phases 0 and 3. For the player it also starts an
	 * 80-tick cooldown, clears impactSide and ends the pending stop.
	 */
	public void resetCar(int idx)
	{
		this.carEnergy[idx] = 100;
		this.carDurability[idx] = 100;
		
		if (this.carWetTyres[idx]) {
			if (this.weatherSchedule[this.weatherPhase] == 0 || this.weatherSchedule[this.weatherPhase] == 3)
				this.carWetTyres[idx] = false;
		} else {
			if (this.weatherSchedule[this.weatherPhase] == 2 || this.weatherSchedule[this.weatherPhase] == 1)
				this.carWetTyres[idx] = true;
		}
		
		if (idx == this.playerIndex)
		{
			this.carCooldown[this.playerIndex] = 80;
			this.impactSide = -1;
			this.carPitTimer[this.playerIndex] = -1;
		}
	}

	/**
	 * Subtracts |amount| from a car's energy, clamped to 0..100; mode 2 races never drain. It
	 * returns false on every path.
	 */
	private boolean drainEnergy(int idx, int amount)
	{
		boolean result = false;
		
		if (this.mode == 2) {
			return result;
		}

		if (amount < 0) {
			amount = -amount;
		}
		
		if (amount == 0) {
			return result;
		}
		
		this.carEnergy[idx] -= amount;
		
		if (this.carEnergy[idx] > 100) {
			this.carEnergy[idx] = 100;
			return result;
		}
		
		if (this.carEnergy[idx] <= 0) {
			this.carEnergy[idx] = 0;
		}
		return result;
	}

	/**
	 * Subtracts |amount| from durability; a positive amount first starts a 40-tick cooldown that
	 * skips further collision damage until it runs out. When durability reaches 0 the car retires:
	 * activeCars drops, carStatus becomes 1, and for the player frameCounter restarts so
	 * updateRaceOrder moves it to status 2 after 70 frames. Returns true only in that case.
	 */
	private boolean damageCar(int idx, int amount)
	{
		boolean result = false;
		
		if (amount > 0) {
			this.carCooldown[idx] = 40;
		}
		
		if (amount < 0) {
			amount = -amount;
		}
		
		if (amount == 0) {
			return result;
		}
		
		if (this.carDurability[idx] > 100) {
			this.carDurability[idx] = 100;
		}
		
		this.carDurability[idx] -= amount;
		
		if (this.carDurability[idx] > 100) {
			this.carDurability[idx] = 100;
			return result;
		}
		
		if (this.carDurability[idx] <= 0) {
			this.carDurability[idx] = 0;

			this.activeCars--;
			this.carStatus[idx] = 1;

			if (idx == this.playerIndex) {
				this.frameCounter = 0;
			}

			result = true;
			return result;
		}
		return result;
	}

	/**
	 * One simulation tick for all cars. They are ranked, each one's control input is decided (from
	 * keys for the player, from the AI or pit logic for the rest), the moves are applied,
	 * collisions are handled and the positions are updated. trackOffset is the half road width,
	 * and lapLength is the lap length in fixed point. With setup true, no input or timers change.
	 */
	private void updateRaceOrder(int trackOffset, int lapLength, boolean setup)
	{
		int[] speedBonus = new int[this.carCount];
		int[][] order = new int[this.carCount][2];
		// lapSpan uses the 600 segments loadTrack builds, so it equals lapLength in the calls
		// shown.
		int lapSpan = this.segmentLength * 600 << 8;
		for (int car = 0; car < this.carCount; car++) {
			order[car][0] = car;
			// Ranking key: distance plus completed laps × lapSpan, or distance minus one lap for
			// cars still behind the line; the bubble sort below puts the largest key first.
			order[car][1] = this.carState[car][0] + (this.carLap[car] - 1) * lapSpan;
			if (this.carBehindLine[car]) {
				order[car][1] = this.carState[car][0] - lapSpan;
			}
		}

		for (int pass = 0; pass < this.carCount; pass++) {
			for (int j = 0; j < this.carCount - 1; j++) {
				if (order[j + 1][1] > order[j][1]) {
					for (int k = 0; k < 2; k++) {
						int temp = order[j + 1][k];
						order[j + 1][k] = order[j][k];
						order[j][k] = temp;
					}
				}
			}
		}

		for (int k = 0; k < this.carCount; k++) {
			speedBonus[k] = 0;
			// startPhase ends once the player's key passes half a lap.
			if (this.startPhase && order[k][0] == this.playerIndex && order[k][1] > lapSpan >> 1) {
				this.startPhase = false;
			}
		}
		
		int chaseTarget = -1;

		// During the start the leader gets +18 unless it is the player.
		if (this.startPhase && this.carCount > 1 && order[0][0] != this.playerIndex) {
			speedBonus[order[0][0]] = 18;
		}
		
		// rubber banding: cars far behind get a speed bonus
		for (int rank = 1; rank < this.carCount; rank++) {
			int gap = order[rank - 1][1] - order[rank][1];
			int car = order[rank][0];
			if (this.startPhase) {
				// At the start a car more than 100000 behind the one ahead gets (gap - 100000) /
				// 10000, at most 36, so a gap of 250000 gives 15; after the start the threshold is
				// 200000 in steps of 20000, at most 18.
				if (gap > 100000) {
					speedBonus[car] = (gap - 100000) / 10000;
					if (speedBonus[car] > 36) {
						speedBonus[car] = 36;
					}
				}
			} else {
				if (gap > 200000) {
					speedBonus[car] = (gap - 200000) / 20000;
					if (speedBonus[car] > 18) {
						speedBonus[car] = 18;
					}
				}
				// The car just behind a leading player has its bonus raised by half.
				if (rank == 1 && order[rank - 1][0] == this.playerIndex) {
					speedBonus[car] += speedBonus[car] >> 1;
				}
				// A car close behind another AI car is held back: -1 within 50000 and -2 +
				// difficultyLevel within 25000.
				if (rank > 0 && order[rank - 1][0] != this.playerIndex) {
					if (gap < 50000) {
						speedBonus[order[rank][0]] = -1;
					}
					if (gap < 25000) {
						speedBonus[order[rank][0]] = -2 + this.difficultyLevel;
					}
				}
				// When the player is fourth or lower, over 50000 behind the next car and above
				// half its cap, the three cars just ahead get -3, -2 and -1 and the two before
				// them 0.
				if (rank > 2 && order[rank][0] == this.playerIndex && gap > 50000 && this.carState[this.playerIndex][5] > this.carState[this.playerIndex][3] >> 1) {
					int ahead = rank - 5;
					if (ahead < 0) {
						ahead = 0;
					}
					for (; ahead < rank; ahead++) {
						int other = order[ahead][0];
						if (ahead == rank - 1) {
							speedBonus[other] = -3;
						} else if (ahead == rank - 2) {
							speedBonus[other] = -2;
						} else if (ahead == rank - 3) {
							speedBonus[other] = -1;
						} else {
							speedBonus[other] = 0;
						}
					}
				}
				// The car just ahead of the player at a gap between 25000 and 50000 becomes
				// chaseTarget and may move across to block.
				if (order[rank][0] == this.playerIndex && rank > 0 && gap < 50000 && gap > 25000) {
					chaseTarget = order[rank - 1][0];
				}
			}
		}
		
		// Player speed before this tick, compared at the end to set playerSlow.
		int playerSpeed = this.carState[this.playerIndex][5];
		for (int car = this.carCount - 1; car >= 0; car--) {
			// Cars are processed from the last index down; a car with no durability left that has
			// finished (3) or stopped out (2) is skipped entirely.
			if (this.carDurability[car] > 0 || this.carStatus[car] != 3 && this.carStatus[car] != 2) {
				boolean coast = false;
				if (this.carCooldown[car] >= 0) {
					this.carCooldown[car]--;
				}
				boolean brake;
				boolean accelerate;
				boolean steerLeft;
				boolean steerRight;
				if (!setup && this.carStatus[car] != 3 && this.carStatus[car] != 2) {
					// The player reads keys only when not broken down, or broken down but spun,
					// and not in the pit lane; otherwise the player car falls through to the
					// pit-lane and AI logic in the else branch.
					if (car == this.playerIndex && (this.carStatus[car] != 1 || this.carSpun[car]) && !this.playerInPitLane) {
						// The race clock adds 5 hundredths per tick, so 20 ticks make one second
						// of lap time.
						this.raceHundredths += 5;
						if (this.raceHundredths >= 100) {
							this.raceHundredths = 0;
							this.raceSeconds++;
							if (this.raceSeconds >= 60) {
								this.raceSeconds = 0;
								this.raceMinutes++;
							}
						}
						brake = this.game.downKey;
						
						if (this.focusIndex >= 0) {
							brake = false;
						}
						// The player accelerates whenever down is not held.
						if (!brake) {
							accelerate = true;
						} else {
							accelerate = false;
						}
						if (brake) {
							this.playerBraking = true;
						} else {
							this.playerBraking = false;
						}
						steerLeft = this.game.leftKey;
						steerRight = this.game.rightKey;
						
						// Steering above 90% of the cap costs speed: × 29/32 at difficultyLevel 0
						// and × 14/16 otherwise, so 5000 becomes 4531 or 4375.
						if ((steerLeft || steerRight) && this.carState[car][5] > this.carState[car][3] / 10 * 9) {
							if (this.difficultyLevel == 0) {
								this.carState[car][5] = this.carState[car][5] * 29 >> 5;
							} else {
								this.carState[car][5] = this.carState[car][5] * 14 >> 4;
							}
						}
						
						if (this.carStatus[car] == 1 || this.carState[car][5] <= 0) {
							steerLeft = false;
							steerRight = false;
						}
						// Race screen state 5, which render sets when the player stops in the pit
						// box, freezes all player input.
						if (this.game.raceScreen.state == 5) {
							steerLeft = false;
							steerRight = false;
							accelerate = false;
							brake = false;
						}
					} else {
						// Looks 60 segments ahead (780/13) for a pit tile, 6 or above. A team may
						// pit only one car at a time, through teamInPit, and never on the final
						// lap.
						int lookAhead = this.carTrackPos[car] + 780;
						if (lookAhead >= this.trackData.length) {
							lookAhead = 0;
						}
						// decide whether to take the pit lane coming up
						if (this.trackData[lookAhead + 5] >= 6 && this.carLap[car] <= this.totalLaps) {
							// A car preferring the true side pits below 40 energy or durability,
							// the other below 70, and tyres wrong for a dry (0) or wet (2) phase
							// also count. The stop is taken only before the last lap, after the
							// car's first crossing, from a non-pit cell, and when its team has no
							// car in the lane.
							int worn = 0;
							if (this.carSidePreference[car]) {
								if (this.carEnergy[car] < 40 || this.carDurability[car] < 40) {
									worn = 1;
								}
							} else if (this.carEnergy[car] < 70 || this.carDurability[car] < 70) {
								worn = 1;
							}
							if (this.carLap[car] < this.totalLaps && !this.carBehindLine[car]
									&& (worn != 0 || this.carWetTyres[car] && this.weatherSchedule[this.weatherPhase] == 0 || !this.carWetTyres[car] && this.weatherSchedule[this.weatherPhase] == 2)
									&& this.trackData[this.carTrackPos[car] + 5] < 6 && !this.teamInPit[this.carIds[car] >> 1]) {
								// carInPitLane marks the car as taking the pit lane. The 300 is
								// the pit timer.
								this.carInPitLane[car] = true;
								this.teamInPit[this.carIds[car] >> 1] = true;
								this.carSidePreference[car] = !this.carSidePreference[car];
								this.carPitTimer[car] = 300;
							}
						}
						// Pit-lane driving overrides the AI: no bonus, full throttle, and steering
						// toward a lateral target chosen from the tiles here and two, four and
						// fifteen cells ahead.
						if (this.carInPitLane[car] && this.carStatus[car] != 1) {
							speedBonus[car] = 0;
							accelerate = true;
							brake = false;
							steerLeft = false;
							steerRight = false;
							int farCell = this.carTrackPos[car] + 195;
							int nearCell = this.carTrackPos[car] + 26;
							int midCell = this.carTrackPos[car] + 52;
							
							if (farCell >= this.trackData.length) {
								farCell = 0;
							}
							if (nearCell >= this.trackData.length) {
								nearCell = 0;
							}
							if (midCell >= this.trackData.length) {
								midCell = 0;
							}
							
							byte farTile = this.trackData[farCell + 5];
							byte tile = this.trackData[this.carTrackPos[car] + 5];
							byte nearTile = this.trackData[nearCell + 5];
							byte midTile = this.trackData[midCell + 5];
							int clamp = 0;
							
							// On separator and box tiles (9 and 12 to 25) clamp snaps the car onto
							// the target band instead of only steering toward it.
							if (tile == 9 || tile >= 12 && tile <= 25) {
								clamp = 1;
							}
							
							// With a stop pending the car heads for the pit area and its box tile
							// 12 + team; steering right lowers the offset until it is at most
							// -target.
							if (this.carPitTimer[car] >= 0) {
								if (midTile == 12 + (this.carIds[car] >> 1) || midTile == 12 + (this.carIds[car] >> 1) || tile == 12 + (this.carIds[car] >> 1)
										|| nearTile == 12 + (this.carIds[car] >> 1) || farTile >= 6 && 10 >= farTile || tile >= 6 && 10 >= tile) {
									int offset = this.carPhysics[car][0];
									int target;
									
									// The player near tile 25 loses a quarter of its speed each
									// tick but never drops below cap / 8 this way; the stop itself
									// happens in render.
									if (car == this.playerIndex) {
										if (car == this.playerIndex && (tile == 25 || nearTile == 25)) {
											target = trackOffset << 3;
											brake = true;
											accelerate = false;
											clamp = 0;
											
											if (offset > -target && this.game.raceScreen.state != 5) {
												this.carState[car][5] -= this.carState[car][5] >> 2;

												if (this.carState[car][5] < this.carState[car][3] >> 3) {
													this.carState[car][5] = this.carState[car][3] >> 3;
												}
											}
										} else {
											target = trackOffset + (trackOffset >> 1) + (trackOffset >> 2);
										}
									} else if (tile == 12 + (this.carIds[car] >> 1)) {
										// An AI car on its own box tile is held at speed 0 while
										// its timer counts down from 300, so it waits about 300
										// ticks, with resetCar restoring it each tick.
										target = trackOffset << 3;
										brake = true;
										accelerate = false;
										
										if (offset > -target) {
											this.carState[car][5] = 0;
											this.carPitTimer[car]--;
											this.resetCar(car);
										}
									} else if (tile >= 6) {
										target = trackOffset + (trackOffset >> 1) + (trackOffset >> 1);
									} else {
										target = trackOffset - (trackOffset >> 2);
									}
									if (offset > -target) {
										steerRight = true;
										
										if (clamp != 0) {
											this.carPhysics[car][0] = -target;
										}
									} else if (offset < -(target + (trackOffset >> 2))) {
										steerLeft = true;
									
										if (clamp != 0)
											this.carPhysics[car][0] = -(target + (trackOffset >> 2));
									}
								}
							} else {
								// With the stop done (timer -1) the car drives out: on ordinary
								// tiles it steers back toward the road and is nudged 1.5 steering
								// steps per tick until its offset reaches -trackOffset, where it
								// leaves the pit lane and frees its team slot.
								int offset = this.carPhysics[car][0];
								
								if (tile < 12 && tile != 9) {
									if (tile != 11 && tile != 8) {
										accelerate = true;
										speedBonus[car] = 12;
										if (offset < -trackOffset) {
											steerLeft = true;
											this.carPhysics[car][0] += this.carPhysics[car][1] + (this.carPhysics[car][1] >> 1);
										} else {
											this.carInPitLane[car] = false;
											this.teamInPit[this.carIds[car] >> 1] = false;
											if (this.playerInPitLane && car == this.playerIndex) {
												this.playerInPitLane = false;
											}
										}
									} else {
										// Tiles 11 and 8 keep the offset between 0 and a quarter
										// of trackOffset, and raceScreen.showBanner(6) is called
										// for the player.
										int stopLine = 0;
										if (car == this.playerIndex) {
											this.game.raceScreen.showBanner(6);
										}
										accelerate = true;
										speedBonus[car] = 12;
										
										if (offset > -(stopLine - (trackOffset >> 2))) {
											steerRight = true;
										} else if (offset < -stopLine) {
											steerLeft = true;
										}
									}
								} else {
									int target = trackOffset + (trackOffset >> 1) + (trackOffset >> 2);
									
									if (car == this.playerIndex && tile == 25) {
										clamp = 0;
									}
									if (offset > -target) {
										steerRight = true;
									
										if (clamp != 0)
											this.carPhysics[car][0] = -target;
									} else if (offset < -(target + (trackOffset >> 2))) {
										steerLeft = true;
									
										if (clamp != 0)
											this.carPhysics[car][0] = -(target + (trackOffset >> 2));
									}
								}
							}
							if (car == this.playerIndex && this.game.raceScreen.state == 5) {
								steerLeft = false;
								steerRight = false;
								accelerate = false;
								brake = false;
							}
						} else {
							// The AI decides anew when its timer drops below 0, which is then
							// reset to 3 - difficultyLevel, or one less above aggression 160:
							// aggression 200 at level 1 gives 1, a new decision every second tick.
							this.carDecisionTimer[car]--;
							if (this.carDecisionTimer[car] < 0) {
								int aggression = this.carAggression[car];
								this.carDecisionTimer[car] = 1 - (aggression > 160 ? 1 : 0) + 2 - this.difficultyLevel;

								boolean wantAccel = true;
								boolean wantBrake = false;
								boolean wantLeft = false;
								boolean wantRight = false;
								byte curve = this.trackData[this.carTrackPos[car] + 0];
								int offset = this.carPhysics[car][0];
								// A pending swerve moves the car past a limit of trackOffset / 4 ×
								// aggression / 256 to one side, and lifts off in curves sharper
								// than 35 when above 10/16 of the cap.
								if (this.carPenaltyTicks[car] >= 0) {
									this.carPenaltyTicks[car]--;
									int limit = (trackOffset >> 2) * aggression >> 8;
									
									if (!this.carSwerveLeft[car]) {
										if (offset > -limit) {
											wantRight = true;
										}
									} else if (offset < limit) {
										wantLeft = true;
									}
									if (curve != 0 && this.game.abs(curve) > 35 && this.carState[car][5] > this.carState[car][3] * 10 >> 4) {
										wantAccel = false;
									}
								} else if (curve > -5 && curve < 5 || this.focusIndex > 0) {
									// On near-straights (curve within ±4) the car returns toward
									// the centre when beyond 11/16 of the half-width, or when
									// nextRandom(100) exceeds 95.
									int recenter = 0;
									
									if (offset > trackOffset * 11 >> 4) {
										recenter = 1;
									}
									if (offset < -(trackOffset * 11) >> 4) {
										recenter = 1;
									}
									if (this.game.nextRandom(100) > 95) {
										recenter = 1;
									}
									
									if (recenter == 1) {
										if (offset < 0) {
											wantLeft = true;
										} else {
											wantRight = true;
										}
									}
									// The chase target, once stuckTicks passes 50 - 16 ×
									// difficultyLevel, moves sideways toward the player's offset
									// when they are more than 130 apart.
									if (car == chaseTarget && curve > -3 && curve < 3) {
										this.stuckTicks++;
										
										if (this.stuckTicks > 50 - (this.difficultyLevel << 4)) {
											int playerOffset = this.carPhysics[this.playerIndex][0];
											
											if (offset + 130 < playerOffset) {
												wantLeft = true;
												wantRight = false;
											} else if (offset - 130 > playerOffset) {
												wantRight = true;
												wantLeft = false;
											}
										}
									}
								} else {
									// In curves the car moves toward the side given by the curve's
									// sign, up to trackOffset / 8 × aggression / 256 past the
									// centre, and lifts off above 60% of the cap beyond curve 35
									// or above 80% beyond 20.
									int limit = (trackOffset >> 3) * aggression >> 8;
									
									if (curve > 0) {
										if (offset > -limit) {
											wantRight = true;
										}
									} else if (offset < limit) {
										wantLeft = true;
									}
									if (this.game.abs(curve) > 35) {
										if (this.carState[car][5] > this.carState[car][3] * 6 / 10) {
											wantAccel = false;
										}
									} else if (this.game.abs(curve) > 20 && this.carState[car][5] > (this.carState[car][3] << 3) / 10) {
										wantAccel = false;
									}
								}
								
								// No AI steering during the first 10 frames.
								if (this.game.raceScreen.raceEngine.frameCounter < 10) {
									wantLeft = false;
									wantRight = false;
								}
								
								// Steering above 90% of the cap costs the AI 2/16 of its speed.
								if ((wantLeft || wantRight) && this.carState[car][5] > this.carState[car][3] / 10 * 9) {
									this.carState[car][5] = this.carState[car][5] * 14 >> 4;
								}
								
								this.carWantsAccel[car] = wantAccel;
								this.carWantsBrake[car] = wantBrake;
								this.carWantsLeft[car] = wantLeft;
								this.carWantsRight[car] = wantRight;
							}
							accelerate = this.carWantsAccel[car];
							brake = this.carWantsBrake[car];
							steerLeft = this.carWantsLeft[car];
							steerRight = this.carWantsRight[car];
						}
						
						// The rubber-band bonus acts only after frame 130 on a car that is not
						// steering and is within the road: speed grows by bonus percent and the
						// cap by a quarter of that, the cap kept between 10/16 and 18/16 of the
						// base and speed raised to at least 9/16 of the cap. Bonus 12 on speed
						// 4000 gives 4480.
						if (speedBonus[car] != 0 && this.frameCounter > 130 && !steerLeft && !steerRight && this.game.abs(this.carPhysics[car][0]) < trackOffset) {
							this.carState[car][5] += speedBonus[car] * this.carState[car][5] / 100;
							this.carState[car][3] += (speedBonus[car] >> 2) * this.carState[car][3] / 100;
						
							if (this.carState[car][3] > this.carState[car][4] + (this.carState[car][4] >> 3)) {
								this.carState[car][3] = this.carState[car][4] + (this.carState[car][4] >> 3);
							}
							if (this.carState[car][5] < this.carState[car][3] * 9 >> 4) {
								this.carState[car][5] = this.carState[car][3] * 9 >> 4;
							}
							if (this.carState[car][3] < this.carState[car][4] * 10 >> 4) {
								this.carState[car][3] = this.carState[car][4] * 10 >> 4;
							}
						} else {
							// Without a bonus the cap returns to the base cap.
							this.carState[car][3] = this.carState[car][4];
						}
					}
				} else {
					accelerate = false;
					brake = false;
					steerLeft = false;
					steerRight = false;
				}
				
				boolean pushAccel = false;
				boolean pushBrake = false;
				// Status 0 turns the wanted controls into throttle or brake.
				if (this.carStatus[car] == 0) {
					if (accelerate) {
						pushAccel = true;
					} else if (brake) {
						pushBrake = true;
					}
				} else if (this.carStatus[car] == 1) {
					// A broken-down car on a plain cell starts spinning; spinning cars steer right
					// if their index is even and left if odd.
					int offRoad = 1;
					if (this.trackData[this.carTrackPos[car] + 5] != -1) {
						offRoad = 0;
					}
					if (offRoad != 0) {
						this.carSpun[car] = true;
					}
					if (this.carSpun[car]) {
						if ((car & 1) == 0) {
							steerRight = true;
							steerLeft = false;
						} else {
							steerLeft = true;
							steerRight = false;
						}
					}
					if (car == this.playerIndex && this.frameCounter > 70) {
						this.game.raceScreen.state = 3;
						this.game.raceScreen.timer = 0;
						this.carStatus[car] = 2;
						this.countdown = -1;
					}
					// Beyond 1.25 half-widths the broken car brakes, and once stopped it is out
					// (status 2) and the race screen goes to state 3; inside that line it keeps
					// the throttle on.
					if (this.game.abs(this.carPhysics[car][0]) > trackOffset + (trackOffset >> 2)) {
						pushAccel = false;
						pushBrake = true;
						if (this.carState[car][5] == 0) {
							this.carStatus[car] = 2;
							this.countdown = -1;
							this.game.raceScreen.state = 3;
							this.game.raceScreen.timer = 0;
						}
					} else {
						pushAccel = true;
						pushBrake = false;
					}
				}
				int steerInput = 0;
				// moveCar runs with the base cap, or 4760 for a broken-down car and for the player
				// while focusIndex is set.
				if (car != this.playerIndex) {
					int limit = this.carState[car][4];
					
					if (this.carStatus[car] == 1) {
						limit = 4760;
					}
					this.carState[car][3] = limit;
				} else {
					int limit = this.carState[car][4];
					if (this.focusIndex >= 0 || this.carStatus[car] == 1) {
						limit = 4760;
					}
					this.carState[car][3] = limit;
					
					if (this.weatherSchedule[this.weatherPhase] == 0 || this.weatherSchedule[this.weatherPhase] == 2) {
						// The weather phase moves on at one third and two thirds of the race
						// distance, once each, through weatherStepTaken. Timed phases 1 and 3
						// instead last 250 ticks while rainLevel ramps.
						if (this.totalLaps * this.trackLength / 3 * 2 < this.carTrackPos[car] / 13 + (this.carLap[car] - 1) * this.trackLength && !this.weatherStepTaken[0]) {
							// With three laps of 600 cells the steps come after race cell 600 and
							// race cell 1200; the two-thirds test is checked first, so a jump past
							// both thresholds advances one phase per tick.
							this.weatherPhase++;
							this.weatherStepTaken[0] = true;
							this.weatherPhaseTicks = 0;
						} else if (this.totalLaps * this.trackLength / 3 * 1 < this.carTrackPos[car] / 13 + (this.carLap[car] - 1) * this.trackLength && !this.weatherStepTaken[1]) {
							this.weatherPhase++;
							this.weatherStepTaken[1] = true;
							this.weatherPhaseTicks = 0;
						}
						if (this.weatherPhase >= this.weatherSchedule.length) {
							this.weatherPhase = this.weatherSchedule.length - 1;
						}
					} else if (this.weatherSchedule[this.weatherPhase] == 1 || this.weatherSchedule[this.weatherPhase] == 3) {
						this.weatherPhaseTicks++;
						
						// Phase 1 raises rainLevel and phase 3 lowers it by one per tick, and
						// after 251 ticks the next phase starts.
						if (this.weatherSchedule[this.weatherPhase] == 1) {
							if (this.rainLevel < 200) {
								this.rainLevel++;
							}
						} else if (this.rainLevel > 0) {
							this.rainLevel--;
						}
						
						if (this.weatherPhaseTicks > 250) {
							this.weatherPhase++;
							if (this.weatherPhase >= this.weatherSchedule.length) {
								this.weatherPhase = this.weatherSchedule.length - 1;
							}
							this.weatherPhaseTicks = 0;
						}
					}
				}
				// A finished player loses throttle and brakes while faster than cap / 8.
				if (car == this.playerIndex && this.carStatus[car] == 3) {
					pushAccel = false;
					if (this.game.frameTick % 1 == 0 && this.carState[car][5] > this.carState[this.playerIndex][3] >> 3) {
						pushBrake = true;
					}
				}
				int previousDistance = this.carState[car][0];
				// True means the car crossed the line. The first crossing of a car that started
				// behind only clears the behind-the-line flag.
				if (this.moveCar(this.carState[car], 0, pushAccel, pushBrake, coast, lapLength, 0, steerInput, car, false)) {
					if (!this.carBehindLine[car]) {
						if (this.carLap[car] < this.totalLaps) {
							this.carLap[car]++;
						} else {
							// Finishing in the top three shows the leader frame once; carStatus 3
							// then keeps the car out of ranking and bumps.
							if (this.game.raceScreen.raceEngine.queryState(2, car) <= 3 && !this.game.raceScreen.showLeaderFrame) {
								this.game.raceScreen.showLeaderFrame = true;
								this.game.raceScreen.timer = 0;
							}
							this.carStatus[car] = 3;
							System.out.println(" END LAP");
							if (car == this.playerIndex) {
								this.game.raceScreen.state = 4;
								this.game.raceScreen.timer = 0;
							}
						}
					} else {
						this.carBehindLine[car] = false;
					}
					// On each crossing once its lap is no longer 1, the player sees the leader
					// frame; every crossing records a best time if it beats the stored one, or
					// none is stored, and restarts the lap clock unless the race is over.
					if (car == this.playerIndex) {
						if (this.game.raceScreen.raceEngine.queryState(1, this.playerIndex) != 1 && !this.game.raceScreen.showLeaderFrame) {
							this.game.raceScreen.showLeaderFrame = true;
							this.game.raceScreen.timer = 0;
						}
						if (this.raceMinutes < this.bestMinutes || this.raceMinutes == this.bestMinutes && this.raceSeconds < this.bestSeconds || this.raceMinutes == this.bestMinutes && this.raceSeconds == this.bestSeconds && this.raceHundredths < this.bestHundredths || this.bestMinutes == -1) {
							this.bestMinutes = this.raceMinutes;
							this.bestSeconds = this.raceSeconds;
							this.bestHundredths = this.raceHundredths;
						}
						if (this.carStatus[car] != 3) {
							this.raceHundredths = 0;
							this.raceSeconds = 0;
							this.raceMinutes = 0;
						}
					}
				} else if (this.carState[car][5] > 0 && this.carStatus[car] != 3) {
					// A moving car that did not cross the line looks for a car up to half a
					// segment ahead (segmentLength << 7 in fixed point) and within a quarter-width
					// to the side; if closing on it and a skill check fails, it swerves for its
					// next few decisions, toward its own side when nextRandom(5) is below 3 and
					// away from it otherwise.
					int reach = this.segmentLength << 7;
					int lateral = this.carPhysics[car][0];
					int distance = this.carState[car][0];
					// look for a car just ahead to swerve around
					for (int other = this.carCount - 1; other >= 0; other--) {
						if (other != car && this.carDurability[other] > 0 && this.carStatus[other] != 3) {
							int sideGap = this.game.abs(this.carPhysics[other][0] - lateral);
							if (sideGap <= trackOffset >> 2) {
								int ahead = this.carState[other][0] - previousDistance;
								if (ahead >= 0 && ahead <= reach && ahead >= this.carState[other][0] - distance) {
									if (this.carState[car][5] - this.carState[other][5] >= 0) {
										if (GameCanvas.driverSkills[this.carIds[car]] - 50 + (this.difficulty >> 3) < this.game.nextRandom(50) && this.carPenaltyTicks[car] <= 0) {
											this.carPenaltyTicks[car] = 2;
											this.carDecisionTimer[car] = -1;
											if (this.game.nextRandom(5) < 3) {
												if (this.carPhysics[car][0] > 0) {
													this.carSwerveLeft[car] = true;
												} else {
													this.carSwerveLeft[car] = false;
												}
											} else if (this.carPhysics[car][0] > 0) {
												this.carSwerveLeft[car] = false;
											} else {
												this.carSwerveLeft[car] = true;
											}
										}
									}
									break;
								}
							}
						}
					}
					// Bump check on non-pit cells with both cars past their cooldown: the other
					// car is within a quarter segment ahead, or this car passed through it this
					// tick within 32 quarter-segments. This car is then put half a quarter-segment
					// behind it and slowed to 7/8, or to 1/2 while focusIndex is set.
					int bumpRange = this.segmentLength << 6;
					if (this.trackData[this.carTrackPos[car] + 5] < 6 && this.carPhysics[car][0] >> 8 < trackOffset + (trackOffset >> 2) && this.carCooldown[car] < 0) {
						for (int other = this.carCount - 1; other >= 0; other--) {
							if (other != car && this.carDurability[other] > 0 && this.carStatus[other] != 3 && this.carCooldown[other] < 0
									&& this.game.abs(this.carPhysics[other][0] - lateral) <= trackOffset >> 2) {
								int ahead = this.carState[other][0] - previousDistance;
								int aheadNow = this.carState[other][0] - distance;
								if (ahead >= 0 && ahead <= bumpRange && ahead >= aheadNow
										|| ahead >= -(bumpRange << 5) && ahead <= bumpRange << 5 && ahead > 0 && aheadNow < 0) {
									int behind = this.carState[other][0] - (bumpRange >> 1);
									if (behind < 0) {
										behind = 0;
									}
									this.carState[car][0] = behind;
									if (this.startPhase && car != this.playerIndex && other != this.playerIndex) {
										break;
									}
									if (this.focusIndex >= 0) {
										this.carState[car][5] = this.carState[car][5] >> 1;
									} else {
										this.carState[car][5] = (this.carState[car][5] >> 1) + (this.carState[car][5] >> 2) + (this.carState[car][5] >> 3);
									}
										
									// If this car was at least as fast, a speed difference over 40
									// in query 3 units deals 12 damage (5 at level 0, 10 at level
									// 1) to both cars, always when the player is involved and
									// otherwise only when a skill check fails.
									if (this.carState[car][5] - this.carState[other][5] >= 0) {
										if (car == this.playerIndex || other == this.playerIndex) {
											this.impactSide = 2;
										}
										int speedGap = this.game.abs(this.queryState(3, car) - this.queryState(3, other));
										int damage = 0;
										if (speedGap > 40) {
											damage = 12;
											if (this.difficultyLevel == 0) {
												damage = 5;
											} else if (this.difficultyLevel == 1) {
												damage = 10;
											}
										}
										if (car == this.playerIndex || other == this.playerIndex || GameCanvas.driverSkills[this.carIds[car]] + this.difficulty < this.game.nextRandom(250)) {
											this.damageCar(car, damage);
											this.damageCar(other, damage);
											if (car == this.playerIndex || other == this.playerIndex) {
												this.playerImpact = true;
											}
										}
									}
									// During the start AI-to-AI bumps stop here; otherwise the
									// cars trade speed: the other gets its old speed plus one
									// acceleration step, kept below its cap, and this car takes
									// the other's old speed.
									if (this.startPhase && car != this.playerIndex && other != this.playerIndex) {
										break;
									}
									int otherSpeed = this.carState[other][5];
									int newSpeed = otherSpeed + this.carState[other][1];
									int cap = this.carState[other][3];
									if (newSpeed >= cap) {
										newSpeed = cap - 1;
									}
									this.carState[other][5] = newSpeed;
									this.carState[car][5] = otherSpeed;
									break;
								}
							}
						}
					}
				}
				// Whole-unit distance gives the segment and the position within it, and cell is
				// the segment's byte offset.
				int position = this.carState[car][0] >> 8;
				int segment = position / this.segmentLength;
				int within = position - segment * this.segmentLength;
				int cell = segment * 13;
				// Energy and morale drop by one when a car enters a cell where totalLaps ×
				// trackLength + cell is a multiple of wearInterval; the player sees the leader
				// frame at morale 25, or at 80 when it is not already showing.
				if (this.carTrackPos[car] != cell && (this.totalLaps * this.trackLength + cell) % this.wearInterval == 0) {
					this.drainEnergy(car, 1);
					this.carMorale[car]--;
					if (car == this.playerIndex && (this.carMorale[car] == 25 || this.carMorale[car] == 80 && !this.game.raceScreen.showLeaderFrame)) {
						this.game.raceScreen.showLeaderFrame = true;
						this.game.raceScreen.timer = 0;
					}
					if (this.carMorale[car] < 0) {
						this.carMorale[car] = 0;
					}
				}
				// carTrackPos is updated only after the wear test, so that test can tell whether
				// the car entered a new cell.
				this.carTrackPos[car] = cell;
				
				if (this.carStatus[car] == 0 || this.carStatus[car] == 3 || this.carStatus[car] == 1 || this.carStatus[car] == 2) {
					this.carDistance[car] += (this.carState[car][5] >> 8) + 10;
					boolean slideLeft = false;
					boolean slideRight = false;
					if (steerLeft) {
						slideLeft = true;
					} else if (steerRight) {
						slideRight = true;
					}
					// curves push the car sideways
					int angle = within * this.trackData[cell + 0] / this.segmentLength;
					// The curve is interpolated through the segment, scaled by speed and divided
					// by carMaxSpeed / 100 × grip, grip being 100 - rateCar type 0 and at least 1.
					// The result feeds a smoothing filter: previous sum 40 and drift 20 give 30 +
					// 5 = 35.
					int pull = GameBase.sinDegrees(angle) * this.carState[car][5];
					int grip = 100 - this.rateCar(car, 0);
					if (grip < 1) {
						grip = 1;
					}
					int drift = pull / (this.carMaxSpeed[car] / 100 * grip);
					int steer = (this.carSteerSum[car] * 12 >> 4) + (drift << 2 >> 4);
					
					if (this.carState[car][5] == 0) {
						steer = 0;
					}
					this.carSteerSum[car] = steer;
					
					// inPit lets moveCar allow four half-widths on the negative side across the
					// pit area.
					boolean inPit = this.trackData[this.carTrackPos[car] + 5] >= 6 && this.trackData[this.carTrackPos[car] + 5] <= 25;
					// moveCar returns true past the road edge; the car then loses 2/16 of its
					// speed unless already slow (below a third of its cap, or two thirds of the
					// player's cap on the negative side of a pit cell). During the start this
					// applies only to the player.
					if (this.moveCar(this.carPhysics[car], 1, slideLeft, slideRight, false, trackOffset, steer, 0, car, inPit) && (!this.startPhase || car == this.playerIndex)) {
						if (this.trackData[this.carTrackPos[car] + 5] >= 6 && this.trackData[this.carTrackPos[car] + 5] <= 25) {
							if (this.carPhysics[car][0] < 0) {
								if (this.carState[car][5] > (this.carState[this.playerIndex][3] << 1) / 3)
									this.carState[car][5] = this.carState[car][5] * 14 >> 4;
							} else if (this.carState[car][5] > this.carState[car][3] / 3)
								this.carState[car][5] = this.carState[car][5] * 14 >> 4;
						} else if (this.carState[car][5] > this.carState[car][3] / 3)
							this.carState[car][5] = this.carState[car][5] * 14 >> 4;
					}
				}
				// Player walls: zone tiles 1 to 4, and separator or box tiles when not in the pit
				// lane, push the car back in by 1/16 of its offset on straight cells or 1/4 in
				// curves, set its lateral velocity to full magnitude toward the road and cost 2/16
				// of its speed.
				if (car == this.playerIndex) {
					byte tile = this.trackData[this.carTrackPos[car] + 5];
					int sideCell = this.carTrackPos[car];
					if (sideCell >= this.trackData.length - 13) {
						sideCell = 0;
					}
					if (sideCell < 0) {
						sideCell = this.trackData.length - 1 - 13;
					}
					byte rightSprite = this.trackData[sideCell + 7];
					byte leftSprite = this.trackData[sideCell + 6];
					this.offRoadSide = -1;
					if (this.game.abs(this.carPhysics[car][0]) > trackOffset) {
						int impact = 0;
						int barrier = 0;
						if ((tile == 9 || tile >= 12 && tile <= 25) && !this.carInPitLane[car]) {
							barrier = 1;
						}
						if (tile == 3 || tile == 4 || tile == 1 || tile == 2 || barrier != 0) {
							if (this.carPhysics[car][0] < 0) {
								if (this.trackData[this.carTrackPos[car] + 0] == 0) {
									this.carPhysics[car][0] += this.game.abs(this.carPhysics[car][0]) >> 4;
								} else {
									this.carPhysics[car][0] += this.game.abs(this.carPhysics[car][0]) >> 2;
								}
								this.carPhysics[car][5] = this.game.abs(this.carPhysics[car][3]);
								this.impactSide = 1;
							} else {
								if (this.trackData[this.carTrackPos[car] + 0] == 0) {
									this.carPhysics[car][0] -= this.game.abs(this.carPhysics[car][0]) >> 4;
								} else {
									this.carPhysics[car][0] -= this.game.abs(this.carPhysics[car][0]) >> 2;
								}
								this.carPhysics[car][5] = -this.game.abs(this.carPhysics[car][3]);
								this.impactSide = 0;
							}
							this.carState[car][5] = this.carState[car][5] * 14 >> 4;
							impact = this.queryState(3, car);
						}
						// Sprite hits need the car beyond 1.25 half-widths and in the last quarter
						// of the segment (past 60 of 80 units); sprite 4 never blocks, nor right
						// sprite 13. A hit pushes back a quarter, flips the lateral velocity and
						// halves speed.
						if (leftSprite > -1 && leftSprite != 4 && impact == 0 && this.carStatus[car] != 1 && this.carPhysics[car][0] > 0
								&& this.game.abs(this.carPhysics[car][0]) > trackOffset + (trackOffset >> 2) && (this.carState[car][0] >> 8) % this.segmentLength > (this.segmentLength >> 1) + (this.segmentLength >> 2)) {
							this.carPhysics[car][0] -= this.game.abs(this.carPhysics[car][0]) >> 2;
							impact = this.queryState(3, car);
							this.carPhysics[car][5] = -this.carPhysics[car][5];
							this.carState[car][5] = this.carState[car][5] >> 1;
							this.impactSide = 0;
						}
						if (rightSprite > -1 && rightSprite != 4 && rightSprite != 13 && impact == 0 && this.carStatus[car] != 1 && this.carPhysics[car][0] < 0
								&& this.game.abs(this.carPhysics[car][0]) > trackOffset + (trackOffset >> 2) && (this.carState[car][0] >> 8) % this.segmentLength > (this.segmentLength >> 1) + (this.segmentLength >> 2)) {
							this.carPhysics[car][0] += this.game.abs(this.carPhysics[car][0]) >> 2;
							impact = this.queryState(3, car);
							this.carPhysics[car][5] = -this.carPhysics[car][5];
							this.carState[car][5] = this.carState[car][5] >> 1;
							this.impactSide = 1;
						}
						// offRoadSide is 0 past the positive edge and 1 past the negative one,
						// becoming 2 beyond 1.25 half-widths; addSkidMark colours the marks from
						// it.
						if (this.carPhysics[car][0] > 0 && this.game.abs(this.carPhysics[car][0]) > trackOffset) {
							this.offRoadSide = 0;
							if (this.carPhysics[car][0] >> 8 > 0 && this.game.abs(this.carPhysics[car][0]) > trackOffset + (trackOffset >> 2)) {
								this.offRoadSide = 2;
							}
						}
						if (this.carPhysics[car][0] < 0 && this.game.abs(this.carPhysics[car][0]) > trackOffset) {
							this.offRoadSide = 1;
							if (this.carPhysics[car][0] < 0 && this.game.abs(this.carPhysics[car][0]) > trackOffset + (trackOffset >> 2)) {
								this.offRoadSide = 2;
							}
						}
						if (car == this.playerIndex && impact > 0) {
							this.playerImpact = true;
						}
						// Wall and sprite impacts above 40 (speed >> 5) damage the player by 12, 5
						// or 10 depending on difficultyLevel, unless the cooldown from an earlier
						// hit is still running.
						int damage = 0;
						if (impact > 40) {
							damage = 12;
							if (this.difficultyLevel == 0) {
								damage = 5;
							} else if (this.difficultyLevel == 1) {
								damage = 10;
							}
						}
						if (this.carCooldown[car] < 0) {
							this.damageCar(car, damage);
						}
					}
					// Going far right at the pit entry sends the player down the pit lane.
					if (!this.playerInPitLane && (tile == 7 || tile == 10) && this.carPhysics[car][0] < -(trackOffset + (trackOffset >> 2))) {
						this.playerInPitLane = true;
						this.carInPitLane[this.playerIndex] = true;
						this.carPitTimer[this.playerIndex] = 300;
					}
				} else {
					// AI cars get the same wall push-back, with no speed loss or damage.
					byte tile = this.trackData[this.carTrackPos[car] + 5];
					if (this.game.abs(this.carPhysics[car][0]) > trackOffset) {
						int barrier = 0;
						if ((tile == 9 || tile >= 12 && tile <= 25) && !this.carInPitLane[car]) {
							barrier = 1;
						}
						if (tile == 3 || tile == 4 || tile == 1 || tile == 2 || barrier != 0) {
							if (this.carPhysics[car][0] < 0) {
								if (this.trackData[this.carTrackPos[car] + 0] == 0) {
									this.carPhysics[car][0] += this.game.abs(this.carPhysics[car][0]) >> 4;
								} else {
									this.carPhysics[car][0] += this.game.abs(this.carPhysics[car][0]) >> 2;
								}
								this.carPhysics[car][5] = this.game.abs(this.carPhysics[car][3]);
							} else {
								if (this.trackData[this.carTrackPos[car] + 0] == 0) {
									this.carPhysics[car][0] -= this.game.abs(this.carPhysics[car][0]) >> 4;
								} else {
									this.carPhysics[car][0] -= this.game.abs(this.carPhysics[car][0]) >> 2;
								}
								this.carPhysics[car][5] = -this.game.abs(this.carPhysics[car][3]);
							}
						}
					}
				}
			}
		}

		int previousPosition = this.carPosition[this.playerIndex];
		// Places are recomputed only while the race screen is in state 2 or 5. Finished cars keep
		// their place, retired cars take the last places from the bottom up, and the rest are
		// ordered by lap × lap length + distance, stopped cars (status 2) counting as lap -1 and
		// behind-line cars a lap back.
		if (this.game.raceScreen.state == 2 || this.game.raceScreen.state == 5) {
			int lapUnits = lapLength >> 8;
			int ranked = 0;
			int lastPlace = this.carCount;
			for (int k = 0; k < this.carCount; k++) {
				if (this.carStatus[k] != 3) {
					if (this.carDurability[k] > 0) {
						this.sortIndex[ranked] = k;
						int lap = this.carLap[k];
						if (this.carStatus[k] == 2) {
							lap = -1;
						}
						if (this.carBehindLine[k]) {
							this.sortKeys[ranked] = lap * lapUnits - (lapUnits - (this.carState[k][0] >> 8));
						} else {
							this.sortKeys[ranked] = lap * lapUnits + (this.carState[k][0] >> 8);
						}
						ranked++;
					} else {
						this.carPosition[k] = lastPlace;
						lastPlace--;
					}
				}
			}
			// Insertion sort, ascending, so the lowest key gets the worst remaining place: six
			// cars with one retired give that one place 6 and the other five places 5 down to 1.
			for (int k = ranked - 2; k >= 0; k--) {
				int slot = k;
				int key = this.sortKeys[k];
				int index = this.sortIndex[k];
				while (slot < ranked - 1 && key > this.sortKeys[slot + 1]) {
					this.sortKeys[slot] = this.sortKeys[slot + 1];
					this.sortIndex[slot] = this.sortIndex[slot + 1];
					slot++;
				}
				
				this.sortKeys[slot] = key;
				this.sortIndex[slot] = index;
			}
			
			for (int k = 0; k < ranked; k++) {
				this.carPosition[this.sortIndex[k]] = lastPlace - k;
			}
		}

		// A gain in position sets playerGainedPlace unless every car passed was in the pit lane.
		if (previousPosition > this.carPosition[this.playerIndex]) {
			int newPosition = this.carPosition[this.playerIndex];
			int passed = 1;
			
			for (int k = 0; k < this.carPosition.length; k++) {
				for (int place = newPosition + 1; place <= previousPosition; place++) {
					if (place == this.carPosition[k] && !this.carInPitLane[k]) {
						passed = 0;
					}
				}
			}
			
			if (passed == 0) {
				this.playerGainedPlace = true;
			}
		}

		if (this.playerGainedPlace) {
			int newPosition = this.carPosition[this.playerIndex];
			int behind = -1;
			for (int k = 0; k < this.carPosition.length; k++) {
				if (newPosition + 1 == this.carPosition[k])
					behind = k;
			}
			
			// cleanPass is set when the car just behind is under a third of the player's
			// speed and close beside it.
			if (this.queryState(3, behind) < this.queryState(3, this.playerIndex) / 3 && this.game.abs(this.carPhysics[behind][0] - this.carPhysics[this.playerIndex][0]) < trackOffset << 1) {
				this.cleanPass = true;
			}
		}
		// playerSlow marks a player below speed 2500 who is speeding up; render then adds skid
		// marks.
		if (this.carState[this.playerIndex][5] < 2500 && playerSpeed < this.carState[this.playerIndex][5]) {
			this.playerSlow = true;
		} else
			this.playerSlow = false;
	}

	/**
	 * Integrates one axis. Mode 0 is forward: speed changes by acceleration minus the rating
	 * penalties, and true is returned when distance wraps past limit (the lap length). Mode 1
	 * is lateral, with ±cap, drag and a steering shift, and the result is clamped to twice the
	 * width, or four times on the pit side. There it returns true at the road edge.
	 */
	private boolean moveCar(int[] state, int mode, boolean accel, boolean brake, boolean steerLeft, int limit, int steering, int steerFactor, int carIdx, boolean pitSide)
	{
		boolean wrapAround = false;
		int curSpeed = state[5];
		
		if (mode == 0) {
			if (accel) {
				// Acceleration is scaled by 100 - rateCar type 2 percent: a step of 1000 at rate
				// 80 adds 800. The first 50 frames use the shared start step instead of the car's
				// own.
				int rate = 100 - this.rateCar(carIdx, 2);
				if (this.frameCounter < 50) {
					curSpeed += (this.carAcceleration << 10) / 100 * rate >> 10;
				} else {
					curSpeed += (state[1] << 10) / 100 * rate >> 10;
				}

				// The cap is reduced by the type 1 rating in the same way.
				rate = 100 - this.rateCar(carIdx, 1);
				int maxCap = state[3] / 100 * rate;

				if (curSpeed > maxCap) {
					curSpeed = maxCap;
				}
			} else {
				// Without throttle the car loses its drag each tick, or 64 times the drag when
				// braking; the fifth argument, when true, skips the drag. Speed never goes below
				// 0.
				if (!brake) {
					if (!steerLeft) {
						curSpeed -= state[2];
					}
				} else {
					curSpeed -= state[2] << 6;
				}

				if (curSpeed < 0) {
					curSpeed = 0;
				}
			}

			state[5] = curSpeed;
			curSpeed += state[0];

			// Passing limit wraps the distance back by one lap and reports the crossing.
			if (curSpeed >= limit) {
				wrapAround = true;
				curSpeed -= limit;
			}
		} else if (mode == 1) {
			// Laterally, accel and brake push the velocity up or down by the step within ±cap;
			// with neither, it decays toward 0 by the drag.
			if (accel) {
				curSpeed += state[1];
				int maxCap = state[3];
				if (curSpeed > maxCap) {
					curSpeed = maxCap;
				}
			} else if (brake) {
				curSpeed -= state[1];
				int maxCap = -state[3];
				if (curSpeed < maxCap) {
					curSpeed = maxCap;
				}
			} else if (curSpeed > 0) {
				curSpeed -= state[2];
				if (curSpeed < 0) {
					curSpeed = 0;
				}
			} else if (curSpeed < 0) {
				curSpeed += state[2];
				if (curSpeed > 0) {
					curSpeed = 0;
				}
			}
				
			state[5] = curSpeed;
			// Position adds velocity and the curve drift; true past ±limit, then clamped to 2 ×
			// limit on the positive side and 2, or on pit cells 4, × limit on the negative side:
			// limit 1024 allows -4096 there.
			curSpeed = curSpeed + state[0] + steering;
			if (curSpeed >= limit) {
				wrapAround = true;
			}
			if (curSpeed <= -limit) {
				wrapAround = true;
			}
			if (curSpeed >= limit << 1) {
				curSpeed = limit << 1;
			}
			if (pitSide) {
				if (curSpeed <= -(limit << 2)) {
					curSpeed = -(limit << 2);
				}
			} else if (curSpeed <= -(limit << 1)) {
				curSpeed = -(limit << 1);
			}
		}
		state[0] = curSpeed;
		return wrapAround;
	}

	/**
	 * Mirrors the player topSpeed formula in initRace for topSpeeds[level], shifted right by 5
	 * like queries 3 and 24; with the first argument true it returns 40% of that. A rating of 12
	 * gives 5040 + 336 = 5376, i.e. 168.
	 */
	public static int computeSpeed(boolean nitro, int level)
	{
		int speed = 5376;
		speed = (15 * speed >> 4) + ((speed * GameCanvas.topSpeeds[level]) * 1 / 12 >> 4);
		
		if (nitro) {
			return (((speed * 40) / 100) >> 5);
		}
		return speed >> 5;
	}

	/**
	 * One game frame: turns the pointer or the held keys into the game's key flags, advances the
	 * race with a half-width of 1024 plus the current kerbWidth, updates the camera and sleeps 5
	 * ms.
	 */
	public void tick()
	{
		frameCounter++;
		
		if (this.game.pointerDown) {
			this.game.upKey = false;
			this.game.upTouch = false;
			this.game.downTouch = false;
			this.game.downKey = false;
			this.game.leftTouch = false;
			this.game.leftKey = false;
			this.game.rightTouch = false;
			this.game.rightKey = false;
			
			// map the touch position to the four control zones
			if (this.game.pointerY < this.screenHeight >> 2) {
				this.game.upTouch = true;
				this.game.upKey = true;
			} else if (this.game.pointerY > this.screenHeight - (this.screenHeight >> 2)) {
				this.game.downKey = true;
				this.game.downTouch = true;
			} else {
				if (this.game.pointerX < this.screenWidth >> 1) {
					this.game.leftKey = true;
					this.game.leftTouch = true;
				} else {
					this.game.rightKey = true;
					this.game.rightTouch = true;
				}
			}
		} else {
			// Without a pointer the key flags copy the held-key state.
			this.game.upTouch = false;
			this.game.upKey = this.game.upDown;
			this.game.downKey = this.game.downDown;
			this.game.downTouch = false;
			this.game.leftKey = this.game.leftDown;
			this.game.leftTouch = false;
			this.game.rightKey = this.game.rightDown;
			this.game.rightTouch = false;
		}
		
		int lapLength = this.segmentLength * this.trackLength << 8;
		updateRaceOrder(1024 + this.kerbWidth, lapLength, false);
		this.updateView();
		
		try {
			Thread.sleep(5);
		} catch (Exception e) {
		}
	}

	/**
	 * Places the camera 30 units behind the player for segmentLength 80 (40 - 10), plus the start
	 * pull-back and 2 more on screens 128 pixels high or less, and eases cameraHeight 6/16 of the
	 * way to its target: from 70 toward 86 gives 43 + 32 = 75.
	 */
	public void updateView()
	{
		this.cameraShift = (this.carPhysics[this.playerIndex][0] << 1) - (this.carPhysics[this.playerIndex][0] >> 3);
		this.cameraPos = (this.carState[this.playerIndex][0] >> 8) - ((this.segmentLength >> 1) - (this.segmentLength >> 3));
		this.cameraPos -= this.startCameraOffset >> 8;

		if (this.screenHeight <= 128)
			this.cameraPos -= this.segmentLength >> 5;

		// The start pull-back of 20000 shrinks by 2500 per call, so it is gone after 8 frames.
		if (this.startCameraOffset > 0) {
			this.startCameraOffset -= 2500;
			if (this.startCameraOffset < 0)
				this.startCameraOffset = 0;
		}
		
		this.cameraHeight = (this.cameraHeight * 10 >> 4) + ((this.baseCameraHeight + (this.carLift[this.playerIndex][0] >> 1)) * 6 >> 4);
		
		int lapLength = this.segmentLength * this.trackLength;
		
		if (this.cameraPos < 0) {
			this.cameraPos += lapLength;
		}

		if (this.cameraPos >= lapLength) {
			this.cameraPos -= lapLength;
		}

		this.updateCamera(this.cameraPos);
	}

	/**
	 * Fills a triangle whose y values are half-resolution rows, drawing each row two pixels high
	 * at y × 2. Vertices are sorted by y and edges walked in 16.16 fixed point, one along the long
	 * edge from vertex 1 to 3 and the other along 1 to 2 and then 2 to 3. The last vertex's row is
	 * not drawn, and a flat top starts the short edge at x2.
	 */
	public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int curV;

		if (y1 > y2) {
			curV = x2;
			x2 = x1;
			x1 = curV;
			curV = y2;
			y2 = y1;
			y1 = curV;
		}
		if (y2 > y3) {
			curV = x3;
			x3 = x2;
			x2 = curV;
			curV = y3;
			y3 = y2;
			y2 = curV;
		}
		if (y1 > y2) {
			curV = x2;
			x2 = x1;
			x1 = curV;
			curV = y2;
			y2 = y1;
			y1 = curV;
		}
		
		int v01 = (x2 - x1) << 16;
		int v11 = (x3 - x1) << 16;
		int v21 = (x3 - x2) << 16;
		int h0 = y2 - y1;
		int h1 = y3 - y1;
		int h2 = y3 - y2;
		int x = (x1 << 16);
		int etX;
		int dvX1;
		
		if (h0 != 0) {
			dvX1 = v01 / h0;
			etX = x;
		} else {
			dvX1 = 0;
			etX = (x2 << 16);
		}
			
		int dvX2 = 0;
		if (h1 != 0)
			dvX2 = v11 / h1;
			
		int dvX3 = 0;
		if (h2 != 0)
			dvX3 = v21 / h2;
			
		// rows are two pixels high
		int vCurY = y1 << 1;
		
		while (h0 > 0) {
			int v1 = x >> 16;
			int v2 = etX >> 16;
			if (v2 > v1)
				g.fillRect(v1, vCurY, v2 - v1 + 1, 2);
			else
				g.fillRect(v2, vCurY, v1 - v2 + 1, 2);
				
			x += dvX2;
			etX += dvX1;
			h0--;
			vCurY += 2;
		}
		
		while (h2 > 0) {
			int v1 = x >> 16;
			int v2 = etX >> 16;
			if (v2 > v1)
				g.fillRect(v1, vCurY, v2 - v1 + 1, 2);
			else
				g.fillRect(v2, vCurY, v1 - v2 + 1, 2);
			x += dvX2;
			etX += dvX3;
			h2--;
			vCurY += 2;
		}
	}

	/**
	 * Blinks a car during its cooldown: shown while the cooldown is negative or its low two bits
	 * are 0 or 1, so two ticks shown and two hidden.
	 */
	private boolean isShown(int idx) {
		if (
		(this.carCooldown[idx] < 0 || (this.carCooldown[idx] & 3) < 2)
		) {
			return true;
		}
		 return false;
	}
	
	/**
	 * Draws one frame from the camera set by updateView. Cars are sorted farthest along first, so
	 * cars sharing a cell are drawn back to front. Sections are projected from the far end toward
	 * the camera; each iteration projects a section's near edge and fills the band between it and
	 * the previous, farther edge. Screen y values are half-resolution rows.
	 */
	public void render(Graphics graphics)
	{
		int count = 0;
		for (int car = 0; car < this.carCount; car++) {
			this.sortIndex[count] = car;
			this.sortKeys[count] = Integer.MAX_VALUE - this.carState[car][0];
			count++;
		}
		
		for (int k = count - 2; k >= 0; k--) {
			int slot = k;
			int key = this.sortKeys[k];
			int index = this.sortIndex[k];
			
			while (slot < count - 1 && key > this.sortKeys[slot + 1]) {
				this.sortKeys[slot] = this.sortKeys[slot + 1];
				this.sortIndex[slot] = this.sortIndex[slot + 1];
				slot++;
			}
			this.sortKeys[slot] = key;
			this.sortIndex[slot] = index;
		}
		
		int overlay = 0;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		int anchor = 20;
		int band = this.stripRows / 8 >> 1;
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// scroll is minus the camera's position inside its segment; curve and slope start as that
		// partial share plus the sums of all visible sections and lose each section's value as
		// drawing comes nearer.
		int scroll = -(this.cameraPos % this.segmentLength);
		int curveStart = scroll * this.trackData[this.sectionOffsets[0] + 0];
		int slopeStart = scroll * this.trackData[this.sectionOffsets[0] + 1];
		int curve = curveStart / this.segmentLength + this.sectionSumX;
		int slope = slopeStart / this.segmentLength + this.sectionSumY;
		int centerX = this.screenWidth << 7;
		int prevWidth = 0;
		int prevY = 0;
		int prevX = 0;
		int prevScale = 0;
		int lineRight = 0;
		int lineLeft = 0;
		int lineY = 0;
		int lineWidth = 0;
		int lastLineCell = 0;
		int depth = scroll + this.segmentLength * this.sectionOffsets.length;
		int length = this.sectionOffsets.length;
		int timerX = 0;
		int timerY = 0;
		int timerWidth = 0;
		
		// draw from the farthest section towards the camera
		for (int section = length; section >= 0; section--) {
			// z is the section's depth, never taken below nearClip.
			int z = depth;
			if (z < this.nearClip) {
				z = this.nearClip;
			}

			// The view is pitched by viewPitch minus the slope; scale = 204800 / (viewZ / 16)
			// drives both the screen row and the road width, cameraDistance × scale with 8
			// fractional bits.
			int sinA = GameBase.sinDegrees(180 + this.viewPitch - slope);
			int cosA = GameBase.sinDegrees(90 + this.viewPitch - slope);
			int camY = 0 - this.cameraHeight;
			int viewZ = z * cosA - camY * sinA;
			int viewY = z * sinA + camY * cosA;
			int divisor = viewZ >> 4;
			if (divisor == 0) {
				divisor = 1;
			}
			
			int scale = 204800 / divisor;
			int screenY = (this.screenHeight >> 1) - (viewY * scale >> 16) >> 1;
			int sinCurve = GameBase.sinDegrees(curve);
			int roadWidth = this.cameraDistance * scale;
			// The road centre starts at half the screen width in 8.8 fixed point and is moved by
			// the scaled cameraShift and by z times GameBase.sinDegrees(curve) / 4.
			int roadX = centerX + (this.cameraShift * scale >> 4) + (z * sinCurve >> 2);
			// The first iteration (section == length) only records the farthest edge.
			if (section != this.sectionOffsets.length) {
				int cell = this.sectionOffsets[section];
				int rowY = prevY;
				int width = prevWidth;
				int widthStep = screenY - rowY;
				int xStep = roadX - prevX;
				// Per-row steps for the road's x and width between the far edge (prevY) and this
				// edge (screenY); rows are drawn down to the screen bottom at most.
				if (widthStep > 0) {
					xStep /= widthStep;
					widthStep = (roadWidth - prevWidth) / widthStep;
				}
				int bottom = screenY;
				if (bottom >= this.screenHeight >> 1) {
					bottom = this.screenHeight >> 1;
				}
				
				byte texture = this.trackData[cell + 2];
				int left = prevX - (prevWidth >> 1);
				int leftStep = xStep - (widthStep >> 1);
				// Rows above clipTop are skipped by advancing width and left as if they had been
				// drawn.
				if (rowY < this.clipTop) {
					int skip = this.clipTop - rowY;
					width += skip * widthStep;
					left += skip * leftStep;
					rowY = this.clipTop;
				}
				int drawY = rowY << 1;
				int drawEnd = bottom << 1;
				// The road's pixel width picks the strip row of matching width, and the same index
				// minus stripGap picks its fog shade from stripColors.
				int stripIndex = width >> 8;
				if (stripIndex > this.maxStripIndex) {
					stripIndex = this.maxStripIndex;
				}
				int shadeIndex = stripIndex - this.stripGap;
				if (shadeIndex < 0) {
					shadeIndex = 0;
				}
				
				// Roadside sprites are scaled to twice the far edge's scale and centred on its
				// row; the left one ends at the road's left edge.
				byte leftSprite = this.trackData[cell + 6];
				if (leftSprite != -1) {
					int spriteScale = 512 * prevScale >> 8;
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.sprites.setScale(leftSprite, spriteScale);
					int spriteY = prevY;
					int spriteX = (left >> 8) - this.sprites.getScaledWidth(leftSprite);
					int spriteTop = (spriteY << 1) - (this.sprites.getScaledHeight(leftSprite) >> 1);
					this.sprites.drawFrameWithTransform(graphics, spriteX, spriteTop, leftSprite, 1);
				}
				
				byte rightSprite = this.trackData[cell + 7];
				if (rightSprite != -1) {
					int spriteScale = 512 * prevScale >> 8;
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.sprites.setScale(rightSprite, spriteScale);
					int spriteY = prevY;
					int placement = 0;
					// Right sprites 6 and 7 are drawn centred over the road, 13 three quarters of
					// a road width past the right edge, and the rest at the right edge.
					if (rightSprite != 6 && rightSprite != 7) {
						if (rightSprite == 13) {
							placement = 2;
						}
					} else {
						placement = 1;
					}
					if (placement == 2) {
						int offsetX = (width >> 1) + (width >> 2);
						int spriteTop = (spriteY << 1) - (this.sprites.getScaledHeight(rightSprite) >> 1);
						this.sprites.drawFrameWithTransform(graphics, left + width + offsetX >> 8, spriteTop, rightSprite, 0);
					} else if (placement == 1) {
						int spriteX = (left + (width >> 1) >> 8) - (this.sprites.getScaledWidth(rightSprite) >> 1);
						int spriteTop = (spriteY << 1) - (this.sprites.getScaledHeight(rightSprite) >> 1);
						this.sprites.drawFrameWithTransform(graphics, spriteX, spriteTop, rightSprite, 0);
					} else {
						int spriteTop = (spriteY << 1) - (this.sprites.getScaledHeight(rightSprite) >> 1);
						this.sprites.drawFrameWithTransform(graphics, left + width >> 8, spriteTop, rightSprite, 0);
					}
				}
				
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				
				// fogAlpha and the fog channels from this shade tint kerbs, gates and walls toward
				// the distance colour.
				int shade = this.stripColors[texture][shadeIndex];
				int fogAlpha = shade >> 24 & 255;
				int fogRed = shade >> 16 & 255;
				int fogGreen = shade >> 8 & 255;
				int fogBlue = shade & 255;
				
				byte tile = this.trackData[cell + 5];
				// Byte 3 picks palette 4 or 5 for the ground band; currentBandColor keeps it and
				// bandColor takes the first one ever drawn.
				graphics.setColor(this.palette[4 + this.trackData[cell + 3]]);
				graphics.fillRect(0, prevY << 1, this.screenWidth >> 1, (prevY << 1) + screenY);
				graphics.setColor(this.palette[4 + this.trackData[cell + 3]]);
				graphics.fillRect(this.screenWidth >> 1, prevY << 1, this.screenWidth, (prevY << 1) + screenY);
				
				this.currentBandColor = this.palette[4 + this.trackData[cell + 3]];
				if (this.bandColor == -1)
					this.bandColor = this.currentBandColor;
				
				// Separator and box tiles get pit walls after the cars are drawn.
				int barrier = 0;
				if (tile == 9 || tile >= 12 && tile <= 25)
					barrier = 1;
					
				// pit lane surface
				if (tile >= 6 && tile <= 25) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					int savedWidth = width;
					int savedLeft = left;
					int savedY = drawY;
					
					if (prevY < this.screenHeight >> 1) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						
						// The pit lane is a second textured road drawn one road width to the right
						// on this band's rows, using the same width lookups; width, left and drawY
						// are restored afterwards for the main road.
						for (; drawY < drawEnd + drawEnd >> 1 && drawY <= this.screenHeight; drawY += 2) {
							int pitWidthPx = width >> 8;
							int pitLeft = left >> 8;
							int pitIndex = pitWidthPx;
							if (pitIndex > this.maxStripIndex) {
								pitLeft += pitIndex - this.maxStripIndex >> 1;
								pitIndex = this.maxStripIndex;
							}
							int pitRow = pitIndex - this.stripGap;
							int pitX = pitLeft + (width >> 8);
							
							if (pitRow > 0) {
								int pitHalf = pitRow >> 1;
								int pitPart = pitHalf / band;
								graphics.setClip(pitX, drawY, pitWidthPx, 2);
								graphics.drawImage(this.stripImages[texture][pitPart], pitX, drawY - pitHalf + pitPart * band, anchor);
							}
							width += widthStep;
							left += leftStep;
						}
					}
					width = savedWidth;
					left = savedLeft;
					drawY = savedY;
				}
				
				// Kerb colours A and B come from gradientColors, each blended toward this band's
				// fog colour, with lighter variants 32 higher per channel for wall tops.
				this.flagDrawn = false;
				int curbA = this.gradientColors[0];
				int curbARed = curbA >> 16 & 255;
				int curbAGreen = curbA >> 8 & 255;
				int curbABlue = curbA & 255;
				int mixRed = curbARed + ((fogRed - curbARed) * fogAlpha >> 8);
				int mixGreen = curbAGreen + ((fogGreen - curbAGreen) * fogAlpha >> 8);
				int mixBlue = curbABlue + ((fogBlue - curbABlue) * fogAlpha >> 8);
				int curbADark = mixRed << 16 | mixGreen << 8 | mixBlue;
				mixRed += 32;
				mixGreen += 32;
				mixBlue += 32;
				int curbALight = mixRed << 16 | mixGreen << 8 | mixBlue;
				int curbB = this.gradientColors[1];
				int curbBRed = curbB >> 16 & 255;
				int curbBGreen = curbB >> 8 & 255;
				int curbBBlue = curbB & 255;
				mixRed = curbBRed + ((fogRed - curbBRed) * fogAlpha >> 8);
				mixGreen = curbBGreen + ((fogGreen - curbBGreen) * fogAlpha >> 8);
				mixBlue = curbBBlue + ((fogBlue - curbBBlue) * fogAlpha >> 8);
				int curbBDark = mixRed << 16 | mixGreen << 8 | mixBlue;
				mixRed += 32;
				mixGreen += 32;
				mixBlue += 32;
				int curbBLight = mixRed << 16 | mixGreen << 8 | mixBlue;
				
				// Tile 2 draws a bar across the top of the road and a post on each side, in
				// palette 3 fogged.
				if (tile == 2) {
					int post = 40 * prevScale >> 8;
					int postHeight = 80 * prevScale >> 8;
					int gate = this.palette[3];
					int gateRed = gate >> 16 & 255;
					int gateGreen = gate >> 8 & 255;
					int gateBlue = gate & 255;
					graphics.setColor(gateRed + ((fogRed - gateRed) * fogAlpha >> 8) << 16 | gateGreen + ((fogGreen - gateGreen) * fogAlpha >> 8) << 8
							| gateBlue + ((fogBlue - gateBlue) * fogAlpha >> 8));
					int gateLeft = left >> 8;
					int gateRight = gateLeft + (width >> 8);
					int gateTop = (prevY << 1) - postHeight;
					graphics.fillRect(gateLeft - post, gateTop - post, gateRight - gateLeft + (post << 1), post);
					graphics.fillRect(gateLeft - post, gateTop, post, postHeight);
					graphics.fillRect(gateRight, gateTop, post, postHeight);
				} else if (tile == 1) {
					// Tile 1 draws tall side panels between the far and near edges, alternating
					// kerb colours by segment (cell is segment × 13, so its low bit is the
					// segment's), two closing triangles between the panel tops and, for the
					// nearest section, two posts reaching the screen bottom.
					this.flagDrawn = true;
					int nearHeight = 40 * prevScale >> 8;
					int farHeight = 40 * scale >> 8;
					int nearX = left >> 8;
					int farX = roadX - (roadWidth >> 1) >> 8;
					
					if ((cell & 1) == 0)
						graphics.setColor(curbADark);
					else
						graphics.setColor(curbBDark);
						
					this.fillTriangle(graphics, nearX, prevY - nearHeight, nearX, prevY, farX, screenY);
					this.fillTriangle(graphics, nearX, prevY - nearHeight, farX, screenY, farX, screenY - farHeight);
					int nearRight = nearX + (width >> 8);
					int farRight = farX + (roadWidth >> 8);
					if ((cell & 1) == 0)
						graphics.setColor(curbBDark);
					else
						graphics.setColor(curbADark);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, nearRight, prevY, farRight, screenY);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, farRight, screenY, farRight, screenY - farHeight);
					int postSize = 80 * scale >> 8;
					if (section == 0) {
						int postTop = (prevY << 1) - farHeight;
						if (postTop < (this.screenHeight >> 1) - (this.screenHeight >> 3)) {
							postTop = (this.screenHeight >> 1) - (this.screenHeight >> 3);
						}
						graphics.fillRect(nearX - postSize, postTop + (postSize >> 1), postSize, this.screenHeight - postTop);
						graphics.fillRect(nearRight, postTop + (postSize >> 1), postSize, this.screenHeight - postTop);
					}
					this.fillTriangle(graphics, farX, screenY - farHeight, nearX, prevY - nearHeight, farRight, screenY - farHeight);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, nearX, prevY - nearHeight, farRight, screenY - farHeight);
				} else if (tile == 4) {
					// Tile 4 draws only a post at each road edge.
					int postWidth = 30 * prevScale >> 8;
					int postHeight = 27 * prevScale >> 8;
					int gate = this.palette[3];
					int gateRed = gate >> 16 & 255;
					int gateGreen = gate >> 8 & 255;
					int gateBlue = gate & 255;
					graphics.setColor(gateRed + ((fogRed - gateRed) * fogAlpha >> 8) << 16 | gateGreen + ((fogGreen - gateGreen) * fogAlpha >> 8) << 8
							| gateBlue + ((fogBlue - gateBlue) * fogAlpha >> 8));
					int gateLeft = left >> 8;
					int gateRight = gateLeft + (width >> 8);
					int gateTop = (prevY << 1) - postHeight;
					graphics.fillRect(gateLeft - postWidth, gateTop, postWidth, postHeight);
					graphics.fillRect(gateRight, gateTop, postWidth, postHeight);
				} else if (tile == 3) {
					// Tile 3 draws a low wall on each side with a lighter top face leaning
					// outward.
					int wallNear = 30 * prevScale >> 8;
					int wallFar = 30 * scale >> 8;
					int nearHeight = 13 * prevScale >> 8;
					int farHeight = 13 * scale >> 8;
					int nearX = left >> 8;
					int farX = roadX - (roadWidth >> 1) >> 8;
					if ((cell & 1) == 0)
						graphics.setColor(curbADark);
					else
						graphics.setColor(curbBDark);
					this.fillTriangle(graphics, nearX, prevY - nearHeight, nearX, prevY, farX, screenY);
					this.fillTriangle(graphics, nearX, prevY - nearHeight, farX, screenY, farX, screenY - farHeight);
					if ((cell & 1) == 0)
						graphics.setColor(curbALight);
					else
						graphics.setColor(curbBLight);
					this.fillTriangle(graphics, nearX, prevY - nearHeight, nearX - wallNear, prevY - nearHeight, farX, screenY - farHeight);
					this.fillTriangle(graphics, farX - wallFar, screenY - farHeight, nearX - wallNear, prevY - nearHeight, farX, screenY - farHeight);
					int nearRight = nearX + (width >> 8);
					int farRight = farX + (roadWidth >> 8);
					if ((cell & 1) == 0)
						graphics.setColor(curbBDark);
					else
						graphics.setColor(curbADark);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, nearRight, prevY, farRight, screenY);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, farRight, screenY, farRight, screenY - farHeight);
					if ((cell & 1) == 0)
						graphics.setColor(curbBLight);
					else
						graphics.setColor(curbALight);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, nearRight + wallNear, prevY - nearHeight, farRight, screenY - farHeight);
					this.fillTriangle(graphics, farRight + wallFar, screenY - farHeight, nearRight + wallNear, prevY - nearHeight, farRight, screenY - farHeight);
					int postSize = 80 * scale >> 8;
					if (section == 0) {
						int postTop = (prevY << 1) - farHeight;
						if (postTop < (this.screenHeight >> 1) - (this.screenHeight >> 3)) {
							postTop = (this.screenHeight >> 1) - (this.screenHeight >> 3);
						}
						graphics.fillRect(nearX - postSize, postTop + (postSize >> 1), postSize, this.screenHeight - postTop);
						graphics.fillRect(nearRight, postTop + (postSize >> 1), postSize, this.screenHeight - postTop);
					}
				} else if (tile == -1 && this.trackData[cell + 0] != 0) {
					// red and white kerbs along curves
					this.kerbWidth = 128;
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					// Each segment is cut into 16 stripes projected on their own, alternating
					// white and red, each drawn as two triangles per side from the previous
					// stripe's edge to this one. Kerb edges sit 1152/2048 of the road width from
					// the centre, just outside the road's half-width, and are 40 × scale / 256
					// wide.
					int stripes = 16;
					int stripeLength = this.segmentLength / stripes;
					int stripeZ = depth + this.segmentLength;
					// Unless lastLineCell equals section + 1, the first stripe's far edge is
					// projected afresh one segment beyond depth; otherwise the last stripe's edge
					// carries over.
					if (lastLineCell != section + 1) {
						int startViewZ = stripeZ * cosA - camY * sinA;
						int startViewY = z * sinA + camY * cosA;
						int startDivisor = startViewZ >> 4;
						if (startDivisor == 0)
							startDivisor = 1;
							
						int startScale = 204800 / startDivisor;
						lineY = (this.screenHeight >> 1) - (startViewY * startScale >> 16);
						int startWidth = this.cameraDistance * startScale >> 8;
						int startCenter = centerX + (this.cameraShift * startScale >> 4) + (stripeZ * sinCurve >> 2) >> 8;
						int startHalf = startWidth * 1152 >> 11;
						lineRight = startCenter + startHalf;
						lineLeft = startCenter - startHalf;
						lineWidth = 40 * startScale >> 8;
					}
					lastLineCell = cell;
					int white = 16777215;
					int red = 16711680;
					for (int stripe = 0; stripe < stripes; stripe++) {
						stripeZ -= stripeLength;
						int stripeViewZ = stripeZ * cosA - camY * sinA;
						int stripeViewY = z * sinA + camY * cosA;
						int stripeDivisor = stripeViewZ >> 4;
						if (stripeDivisor == 0)
							stripeDivisor = 1;
							
						int stripeScale = 204800 / stripeDivisor;
						int stripeY = (this.screenHeight >> 1) - (stripeViewY * stripeScale >> 16);
						int stripeWidth = this.cameraDistance * stripeScale >> 8;
						int stripeCenter = centerX + (this.cameraShift * stripeScale >> 4) + (stripeZ * sinCurve >> 2) >> 8;
						int stripeHalf = stripeWidth * 1152 >> 11;
						int stripeRight = stripeCenter + stripeHalf;
						int stripeLeft = stripeCenter - stripeHalf;
						int kerb = 40 * stripeScale >> 8;
						// Stripes nearer than nearClip are skipped but still advance the edge.
						if (stripeZ >= this.nearClip) {
							if ((stripe & 1) == 0) {
								graphics.setColor(white);
							} else
								graphics.setColor(red);
							this.fillTriangle(graphics, lineRight, lineY, lineRight - lineWidth, lineY, stripeRight, stripeY);
							this.fillTriangle(graphics, stripeRight - kerb, stripeY, lineRight - lineWidth, lineY, stripeRight, stripeY);
							this.fillTriangle(graphics, lineLeft, lineY, lineLeft + lineWidth, lineY, stripeLeft, stripeY);
							this.fillTriangle(graphics, stripeLeft + kerb, stripeY, lineLeft + lineWidth, lineY, stripeLeft, stripeY);
						}
						lineRight = stripeRight;
						lineLeft = stripeLeft;
						lineY = stripeY;
						lineWidth = kerb;
					}
				} else {
					this.kerbWidth = 0;
				}
				
				int roadLeft = left;
				int roadSpan = width;
				// Road rows are drawn only when the far edge is above the screen bottom; each row
				// clips to its width and offsets the band image so the chosen row lands on drawY,
				// and a road wider than the widest row is centred on it.
				if (prevY < this.screenHeight >> 1) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					
					for (; drawY < drawEnd; drawY += 2) {
						int spanPx = width >> 8;
						int stripX = left >> 8;
						int stripIdx = spanPx;
						if (stripIdx > this.maxStripIndex) {
							stripX += stripIdx - this.maxStripIndex >> 1;
							stripIdx = this.maxStripIndex;
						}
						int stripRow = stripIdx - this.stripGap;
						if (stripRow > 0) {
							int stripHalf = stripRow >> 1;
							int stripPart = stripHalf / band;
							graphics.setClip(stripX, drawY, spanPx, 2);
							graphics.drawImage(this.stripImages[texture][stripPart], stripX, drawY - stripHalf + stripPart * band, anchor);
						}
						width += widthStep;
						left += leftStep;
					}
				}
				
				// start/finish line
				if (cell == 0) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.setColor(268435455);
					int lineStart = roadLeft >> 8;
					int lineEnd = lineStart + (roadSpan >> 8);
					int lineTop = prevY << 1;
					graphics.drawLine(lineStart, lineTop, lineEnd, lineTop);
					graphics.drawLine(lineStart, lineTop + 1, lineEnd, lineTop + 1);
					graphics.drawLine(lineStart, lineTop + 2, lineEnd, lineTop + 2);
				}
				
				// Cars in this cell are drawn in the sorted order, each projected at its own
				// distance inside the segment.
				for (int k = 0; k < count; k++) {
					int car = this.sortIndex[k];
					if (this.carTrackPos[car] == cell) {
						int carZ = depth + (this.carState[car][0] >> 8) % this.segmentLength;
						if (carZ >= this.nearClip) {
							int frame = 0;
							int carViewZ = carZ * cosA - camY * sinA;
							int carViewY = z * sinA + camY * cosA;
							int carDivisor = carViewZ >> 4;
							if (carDivisor == 0) {
								carDivisor = 1;
							}
							int carScale = 204800 / carDivisor;
							int carY = (this.screenHeight >> 1) - (carViewY * carScale >> 16);
							int laneWidth = this.cameraDistance * carScale >> 8;
							int carX = centerX + (this.cameraShift * carScale >> 4) + (carZ * sinCurve >> 2) >> 8;
							int lift = this.carLift[car][0] * carScale >> 9;
							int lod;
							// Level of detail by scale: above 340 uses set 0, above 180 set 1,
							// above 75 set 2, else 3; the player always uses 0.
							if (carScale > 340) {
								lod = 0;
							} else if (carScale > 180) {
								lod = 1;
							} else if (carScale > 75) {
								lod = 2;
							} else {
								lod = 3;
							}
							if (car == this.playerIndex) {
								lod = 0;
								this.playerCurve = curve;
								// entering the own pit box
								if (carZ - depth >= this.segmentLength >> 1 && this.pitBoxArmed && tile == 25 && this.carPhysics[this.playerIndex][0] >> 2 < -550) {
									// The stop needs the car half way through a tile 25 cell and
									// beyond lateral -2200. faults add 1 to 3 each for energy and
									// durability below 70, 40 and 10; kind is 2 when only
									// durability is low, 0 when both are and 1 otherwise. State 5
									// freezes the player's input in updateRaceOrder.
									this.carState[this.playerIndex][5] = 0;
									int faults = 0;
									int energyLow = 0;
									int damageLow = 0;
									if (this.carEnergy[this.playerIndex] < 10) {
										faults += 3;
										energyLow = 1;
									} else if (this.carEnergy[this.playerIndex] < 40) {
										faults += 2;
										energyLow = 1;
									} else if (this.carEnergy[this.playerIndex] < 70) {
										faults++;
										energyLow = 1;
									}
									if (this.carDurability[this.playerIndex] < 10) {
										faults += 3;
										damageLow = 1;
									} else if (this.carDurability[this.playerIndex] < 40) {
										faults += 2;
										damageLow = 1;
									} else if (this.carDurability[this.playerIndex] < 70) {
										faults++;
										damageLow = 1;
									}
									int kind = 1;
									if (energyLow != 0 && damageLow == 0) {
										kind = 1;
									} else if (energyLow == 0 && damageLow != 0) {
										kind = 2;
									} else if (energyLow != 0 && damageLow != 0) {
										kind = 0;
									}
									this.game.raceScreen.statusPanel.configure(faults, false, kind);
									this.pitBoxArmed = false;
									this.pitStopMade = true;
									this.game.raceScreen.state = 5;
								} else if (this.carPhysics[this.playerIndex][0] >> 2 >= -550) {
									this.pitBoxArmed = true;
								}
							}
							
							SpriteFrames carSprite = this.spriteSets[this.carIds[car] >> 1][lod];
							int spriteWidth = carSprite.getScaledWidth(0);
							int spriteHeight = carSprite.getScaledHeight(0);
							// The lateral offset moves the sprite across the road: laneWidth 200,
							// sprite 40 and offset 1024 shift it (160 × 1024) >> 11 = 80 pixels
							// left, and negative offsets move it right.
							int drawX = carX - ((laneWidth - spriteWidth) * this.carPhysics[car][0] >> 11) - (spriteWidth >> 1);
							int drawTop = carY - (spriteHeight - spriteHeight / (8 - lod) + 1);
							if (car == this.playerIndex) {
								// The player's sprite starts on an even row, matching the
								// two-pixel road rows.
								drawTop &= ~1;
							}
							int carTop = drawTop - lift;
							graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
							
							// Frame 6 when lifted; otherwise 1 or 2 for lateral velocity above a
							// half or a quarter of its maximum, 3 or 4 for the same toward the
							// negative side, else 0.
							if (lift > 0) {
								frame = 6;
							} else {
								int maxSteer = this.carPhysics[car][3];
								int steerSpeed = this.carPhysics[car][5];
								if (steerSpeed > 0) {
									if (steerSpeed > maxSteer >> 1) {
										frame = 1;
									} else if (steerSpeed > maxSteer >> 2) {
										frame = 2;
									}
								} else {
									int reverseSteer = -steerSpeed;
									if (reverseSteer > maxSteer >> 1) {
										frame = 3;
									} else if (reverseSteer > maxSteer >> 2) {
										frame = 4;
									}
								}
							}
							
							if (car == this.playerIndex) {
								// Skid marks are aged, added and drawn just before the player's
								// sprite, so the car covers them.
								this.updateSkidMarks();
								if (this.playerBraking) {
									this.addSkidMark(drawX, carTop + (carSprite.getScaledHeight(0) * 3 >> 2), spriteWidth, this.carState[car][5] > 3000);
								}
								if (this.playerSlow) {
									this.addSkidMark(drawX, carTop + (carSprite.getScaledHeight(0) * 3 >> 2), spriteWidth, true);
								}
								this.drawSkidMarks(graphics);
							}
							
							this.playerDrawn = false;
							
							if (this.isShown(car)) {
								carSprite.drawFrame(graphics, drawX, carTop, frame);
							}
							
							if (car == this.playerIndex && this.isShown(car)) {
								this.drawSmoke(graphics, drawX, carTop, spriteWidth, spriteHeight);
							}
							
							// The place badge sits one digit height above the car; in mode 2 the
							// player's lap time goes spriteHeight below that line.
							int badgeY = carTop - this.positionDigitHeight;
							this.drawRankBadge(graphics, car, drawX, spriteWidth, badgeY);

							if (this.mode == 2 && car == this.playerIndex) {
								timerX = drawX;
								timerWidth = spriteWidth;
								timerY = badgeY + spriteHeight;
							}
						}
					}
				}
				
				// pit wall
				if (barrier != 0) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					int wallNear = 30 * prevScale >> 8;
					int wallFar = 30 * scale >> 8;
					int nearHeight = 13 * prevScale >> 8;
					int farHeight = 13 * scale >> 8;
					int nearX = roadLeft >> 8;
					int farX = roadX - (roadWidth >> 1) >> 8;
					
					if ((cell & 1) == 0) {
						graphics.setColor(15461120);
					} else {
						graphics.setColor(65793);
					}
					
					this.fillTriangle(graphics, nearX, prevY - nearHeight, nearX, prevY, farX, screenY);
					this.fillTriangle(graphics, nearX, prevY - nearHeight, farX, screenY, farX, screenY - farHeight);
					int nearRight = nearX + (roadSpan >> 8);
					int farRight = farX + (roadWidth >> 8);
					// While the player is in the pit lane the right-hand wall moves out by the
					// wall thickness.
					if (!this.playerInPitLane) {
						this.fillTriangle(graphics, nearRight, prevY - nearHeight, nearRight, prevY, farRight, screenY);
						this.fillTriangle(graphics, nearRight, prevY - nearHeight, farRight, screenY, farRight, screenY - farHeight);
					}
					if (this.playerInPitLane) {
						int shiftedNear = nearRight + wallNear;
						int shiftedFar = farRight + wallFar;
						this.fillTriangle(graphics, shiftedNear, prevY - nearHeight, shiftedNear, prevY, shiftedFar, screenY);
						this.fillTriangle(graphics, shiftedNear, prevY - nearHeight, shiftedFar, screenY, shiftedFar, screenY - farHeight);
					}
					if ((cell & 1) == 0) {
						graphics.setColor(16711200);
					} else {
						graphics.setColor(2236962);
					}
					int baseY = screenY << 1;
					int wallHeight = farHeight << 1;
					this.fillTriangle(graphics, nearX, prevY - nearHeight, nearX - wallNear, prevY - nearHeight, farX, screenY - farHeight);
					this.fillTriangle(graphics, farX - wallFar, screenY - farHeight, nearX - wallNear, prevY - nearHeight, farX, screenY - farHeight);
					graphics.fillRect(farX - wallFar, baseY - wallHeight, wallFar, wallHeight);
					this.fillTriangle(graphics, nearRight, prevY - nearHeight, nearRight + wallNear, prevY - nearHeight, farRight, screenY - farHeight);
					this.fillTriangle(graphics, farRight + wallFar, screenY - farHeight, nearRight + wallNear, prevY - nearHeight, farRight, screenY - farHeight);
					graphics.fillRect(farRight, baseY - wallHeight, wallFar, wallHeight);
				}
				
				// Moving nearer, this section's curve and slope leave the running totals.
				curve -= this.trackData[cell + 0];
				slope -= this.trackData[cell + 1];
			}
			
			// This edge becomes the far edge for the next, nearer section.
			prevX = roadX;
			prevScale = scale;
			prevY = screenY;
			prevWidth = roadWidth;
			depth -= this.segmentLength;
		}
		
		// In mode 2 the lap time is drawn as mm:ss and hundredths followed by a 0: 1 minute 5.35
		// seconds shows 01:05.350.
		if (this.mode == 2 && this.game.raceScreen.state != 5) {
			int style = 8;
			String v1m;
			if (this.raceMinutes < 10) {
				v1m = new StringBuffer().append("0").append(this.raceMinutes).toString();
			} else {
				v1m = new StringBuffer().append("").append(this.raceMinutes).toString();
			}
			String v1s;
			if (this.raceSeconds < 10) {
				v1s = new StringBuffer().append("0").append(this.raceSeconds).toString();
			} else {
				v1s = new StringBuffer().append("").append(this.raceSeconds).toString();
			}
			String v1h;
			if (this.raceHundredths < 10) {
				v1h = new StringBuffer().append("0").append(this.raceHundredths).append("0").toString();
			} else {
				v1h = new StringBuffer().append("").append(this.raceHundredths).append("0").toString();
			}
			String time = new StringBuffer().append(v1m).append(":").append(v1s).append(".").append(v1h).toString();
			this.game.drawText(graphics, time, timerX + (timerWidth - this.game.measureText(time, 0, false) >> 1), timerY, 0, style, 0, 0);
		}
		
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(16777215);
		
		// speed lines
		if (this.carState[this.playerIndex][5] > 0 && this.game.raceScreen.state < 3) {
			// speed >> 10 plus one lines radiate from around the centre, starting closer to it at
			// higher speed and shifted by the curve; a nextRandom(100) of 0 switches the pen to
			// black or red for the remaining lines.
			for (int line = this.carState[this.playerIndex][5] >> 10; line >= 0; line--) {
				int angle = this.game.nextRandom(360);
				int inner = this.screenWidth - this.game.nextRandom(this.screenWidth >> 2) - (this.carState[this.playerIndex][5] >> 7);
				int outer = this.screenWidth;
				
				if (this.game.nextRandom(100) == 0) {
					if (this.game.nextRandom(2) == 0)
						graphics.setColor(0);
					else
						graphics.setColor(16711680);
				}
				
				int x1 = (inner * GameBase.sinDegrees(angle + 90) >> 8) + (this.screenWidth >> 1) - (this.screenWidth >> 7) * curve;
				int y1 = (inner * GameBase.sinDegrees(angle) >> 8) + (this.screenHeight >> 1);
				int x2 = (outer * GameBase.sinDegrees(angle + 90) >> 8) + (this.screenWidth >> 1);
				graphics.drawLine(x1, y1, x2, (outer * GameBase.sinDegrees(angle) >> 8) + (this.screenHeight >> 1));
			}
		}
		
		// rain
		if (this.weatherSchedule[this.weatherPhase] == 2 || this.weatherSchedule[this.weatherPhase] == 3 || this.weatherSchedule[this.weatherPhase] == 1) {
			int speed = this.queryState(3, this.playerIndex);
			
			int flash = 0;
			// A flash fills the screen when (nextRandom(213 + speed) & 255) is at most 2, and no
			// drops are drawn that frame.
			if ((this.game.nextRandom(213 + speed) & 255) <= 2) {
				flash = 1;
				
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(15724527);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			}
			
			if (flash == 0) {
				graphics.setColor(13027014);
				if (speed == 0) speed = 1;
				// rainLevel drops are drawn as streaks from an origin four screen heights above,
				// lowered with speed by 3 × height × speed / 320 and capped at three heights on
				// wide screens. When nextRandom(100) is 15 or less the drop becomes a splash
				// instead, drawn directly or taken into the seven-slot pool.
				int lift = this.screenHeight * 3 * speed / 320;
				if (this.screenWidth > this.screenHeight && lift > this.screenHeight * 3) {
					lift = this.screenHeight * 3;
				}
				for (int drop = this.rainLevel - 0 - 1; drop >= 0; drop--) {
					int originY = -(this.screenHeight << 2) + lift;
					int originX = (this.screenWidth >> 1) - (curve << 3);
					int inner = (this.screenHeight << 2) - lift + this.game.nextRandom(this.screenHeight);
					int outer = inner + 4 + this.game.nextRandom(10);
					int angle = 45 + this.game.nextRandom(90);
					
					if (this.game.nextRandom(100) > 15) {
						int x1 = (inner * GameBase.sinDegrees(angle + 90) >> 8) + originX;
						int y1 = (inner * GameBase.sinDegrees(angle) >> 8) + originY;
						int x2 = (outer * GameBase.sinDegrees(angle + 90) >> 8) + originX;
						graphics.drawLine(x1, y1, x2, (outer * GameBase.sinDegrees(angle) >> 8) + originY);
					} else if ((inner * GameBase.sinDegrees(angle) >> 8) + originY > this.screenHeight >> 1) {
						if (this.game.nextRandom(100) <= 40) {
							for (int k = 0; k < this.splashImage.length; k++) {
								if (this.splashLife[k] <= 0) {
									this.splashImage[k] = this.game.nextRandom(2);
									this.splashLife[k] = 7 + this.game.nextRandom(8);
									this.splashPositions[k][0] = (inner * GameBase.sinDegrees(angle + 90) >> 8) + originX;
									this.splashPositions[k][1] = (inner * GameBase.sinDegrees(angle) >> 8) + originY;
									break;
								}
							}
						} else {
							int splashX = (inner * GameBase.sinDegrees(angle + 90) >> 8) + originX;
							int splashY = (inner * GameBase.sinDegrees(angle) >> 8) + originY;
							graphics.drawImage(this.rainImages[2], splashX, splashY, 20);
						}
					} else if (this.game.nextRandom(100) > 40) {
						for (int k = 0; k < this.splashImage.length; k++) {
							if (this.splashLife[k] <= 0) {
								this.splashImage[k] = this.game.nextRandom(2);
								this.splashLife[k] = 7 + this.game.nextRandom(8);
								this.splashPositions[k][0] = (inner * GameBase.sinDegrees(angle + 90) >> 8) + originX;
								this.splashPositions[k][1] = (inner * GameBase.sinDegrees(angle) >> 8) + originY;
								break;
							}
						}
					}
				}
				// Live splashes are drawn and lose one frame of life each time.
				for (int k = this.splashImage.length - 1; k >= 0; k--) {
					if (this.splashLife[k] > 0) {
						this.splashLife[k]--;
						graphics.drawImage(this.rainImages[this.splashImage[k]], this.splashPositions[k][0], this.splashPositions[k][1], 20);
					}
				}
			}
		}
		
		this.renderPlaceholder(graphics, length, overlay);
	}
	
	private void renderPlaceholder(Graphics graphics, int count, int value)
	{
	}
	
	/**
	 * Shows place digits over cars up to 5 places ahead of the player and within 89600 distance.
	 * Each image row is one digit, and row 10 stands for zero.
	 */
	private void drawRankBadge(Graphics graphics, int car, int x, int width, int y)
	{
		if (car != this.playerIndex && this.carPosition[this.playerIndex] >= this.carPosition[car] && this.carPosition[this.playerIndex] - 5 <= this.carPosition[car]
				&& this.game.abs(this.carState[this.playerIndex][0] - this.carState[car][0]) < 89600) {
			int place = this.carPosition[car];
			// Two-digit places draw both digits side by side in a clip two digits wide; a 1
			// narrows the spacing by a pixel and a 0 uses row 10, so place 12 draws digits 1 and 2
			// with spacing positionDigitWidth - 3.
			if (place >= 10) {
				int tens = place / 10;
				int ones = place - tens * 10;
				int digitWidth = this.positionDigitWidth - 2;
				if (tens == 1) {
					digitWidth--;
				}

				if (ones == 0) {
					ones = 10;
				}

				if (ones == 1) {
					digitWidth--;
				}

				int left = x + (width - (digitWidth << 1) >> 1);
				graphics.setClip(left, y, this.positionDigitWidth << 1, this.positionDigitHeight);
				// The image is shifted up by (digit - 1) rows so only the wanted digit shows
				// inside the clip.
				graphics.drawImage(this.positionDigits, left, y - (tens - 1) * this.positionDigitHeight, 20);
				left += digitWidth;
				graphics.drawImage(this.positionDigits, left, y - (ones - 1) * this.positionDigitHeight, 20);
			} else {
				int left = x + (width - this.positionDigitWidth >> 1);
				graphics.setClip(left, y, this.positionDigitWidth, this.positionDigitHeight);
				graphics.drawImage(this.positionDigits, left, y - (place - 1) * this.positionDigitHeight, 20);
			}
		}
	}

	/**
	 * Piecewise scaling: values below 19660 are doubled, larger ones grow at half rate from 39321,
	 * so 10000 gives 20000 and 30000 gives 44491.
	 */
	private int scaleFixed(int value)
	{
		int result;
		if (value < 19660) {
			result = value << 1;
		} else {
			result = 39321 + (value - 19660 >> 1);
		}

		return result;
	}

	/**
	 * Draws grey dots over the player's car while query 26 reports damage, and frees every
	 * particle at level 0. Each change of level adds up to 10 particles in free slots, taking a
	 * colour index from the low two bits of a nextRandom value and offsets from its remainders, so
	 * up to 40 dots build up.
	 */
	private void drawSmoke(Graphics g, int baseX, int baseY, int w, int h)
	{
		int damageLevel = this.queryState(26, this.playerIndex);
		
		if (damageLevel == 0) {
			if (this.particles[0][0] > -1) {
				for (int i = 0; i < this.particles.length; i++) {
					this.particles[i][0] = -1;
					this.particles[i][1] = -1;
					this.particles[i][2] = -1;
				}
			}
		} else {
			int [] colors = { 0x444444, 0x353535, 0x161616, 0x272727 };
			int x = baseX + ((w/3)-2);
			int y = baseY + (h >> 2);

			if (damageLevel != this.lastDamageLevel) {
				int maxRandX = (w/3)+4;
				int maxRandY = h-(h>>1);
				int maxRandC = 10;
				int added = 0;

				for (int i = 0; i < this.particles.length; i++) {
					if (this.particles[i][0] < 0 && added < maxRandC) {
						int rx = this.game.nextRandom(213+17*i);
						this.particles[i][0] = rx&3;
						this.particles[i][1] = rx % maxRandX;
						this.particles[i][2] = rx % maxRandY;
						added++;
					}
				}
				this.lastDamageLevel = damageLevel;
			}

			int dotSize = 2;
			
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			for (int i = 0; i < this.particles.length; i++) {
				if (this.particles[i][0] > -1) {
					g.setColor(colors[this.particles[i][0]]);
					int dx = x + this.particles[i][1];
					int dy = y + this.particles[i][2];
					g.fillRect(dx,dy,dotSize,dotSize);
				}
			}
		}
	}

//	Skid lines on tracks
	int[][] skidMarks;
	/**
	 * Set each tick of updateRaceOrder from the brake key and from the slow-start test; render
	 * adds skid marks for either.
	 */
	boolean playerBraking;
	boolean playerSlow;
	/**
	 * Row height of a skid mark and how far it moves down per update.
	 */
	int skidHeight = 6;
	/**
	 * Adds a pair of wheel marks below the car. Each skidMarks row holds width (0 = free), y, left
	 * x, right x, age, splash phase and the left and right colours. Marks are dark unless the
	 * player is off the road on that side, where they take bandColor, and in the pit lane both
	 * stay dark. A free slot gets marks inset by a third of their width; when every slot is used,
	 * the mark lowest on screen is replaced without the inset.
	 */
	private void addSkidMark(int posX, int posY, int width, boolean longSkid)
	{
		int startAge = 30;
		int leftColor = 2105376;
		int rightColor = 2105376;
		
		if (this.offRoadSide == 0 || this.offRoadSide == 2)
			leftColor = this.bandColor;
			
		if (this.offRoadSide == 1 || this.offRoadSide == 2)
			rightColor = this.bandColor;
		
		if (this.playerInPitLane) {
			leftColor = 2105376;
			rightColor = 2105376;
		}
		
		int lowestY = -1;
		int lowestSlot = -1;
		int skidW = width/6;
		int inset = skidW/3;
		for (int i = 0; i < this.skidMarks.length; i++) {
			if (this.skidMarks[i][0] == 0) {
				this.skidMarks[i][0] = skidW;
				this.skidMarks[i][1] = posY;
				this.skidMarks[i][2] = posX + inset;
				this.skidMarks[i][3] = posX + width - inset - skidW;
				this.skidMarks[i][4] = startAge;
				this.skidMarks[i][5] = longSkid ? 1 : 0;
				this.skidMarks[i][6] = leftColor;
				this.skidMarks[i][7] = rightColor;
				return;
			}
			if (this.skidMarks[i][1] > lowestY) {
				lowestY = this.skidMarks[i][1];
				lowestSlot = i;
			}
		}
		this.skidMarks[lowestSlot][0] = skidW;
		this.skidMarks[lowestSlot][1] = posY;
		this.skidMarks[lowestSlot][2] = posX;
		this.skidMarks[lowestSlot][3] = posX + width - skidW;
		this.skidMarks[lowestSlot][4] = startAge;
		this.skidMarks[lowestSlot][5] = longSkid ? 1 : 0;
		this.skidMarks[lowestSlot][6] = leftColor;
		this.skidMarks[lowestSlot][7] = rightColor;
	}

	/**
	 * Each update moves marks 6 rows down, spreads them a pixel outward per side, ages them by 10,
	 * cycles the splash phase 1, 2, 3, 0 and lightens both colours by 10 per channel. A mark is
	 * freed below the screen or past age 160, so starting at 30 it is freed on its 14th update.
	 */
	private void updateSkidMarks()
	{
		for (int i = 0; i < this.skidMarks.length; i++) {
			if (this.skidMarks[i][0] > 0) {
				this.skidMarks[i][1] += this.skidHeight;
				this.skidMarks[i][2]--;
				this.skidMarks[i][3]++;
				this.skidMarks[i][4] += 10;

				if (this.skidMarks[i][5] > 0) {
					this.skidMarks[i][5]++;
					if (this.skidMarks[i][5] > 3) {
						this.skidMarks[i][5] = 0;
					}
				}

				for (int j = 6; j < 8; j++) {
					int color = this.skidMarks[i][j];
					int r = (color >> 16) & 255;
					int g = (color >> 8) & 255;
					int b = color & 255;
					r += 10;
					g += 10;
					b += 10;
					if (r > 255) r = 255;
					if (g > 255) g = 255;
					if (b > 255) b = 255;
					this.skidMarks[i][j] = (r << 16) | (g << 8) | b;
				}

				if (this.skidMarks[i][1] > this.screenHeight || this.skidMarks[i][4] > 160) {
					this.skidMarks[i][0] = 0;
				}
			}
		}
	}

	/**
	 * Draws each live mark as two rectangles; while its splash phase is nonzero and rain image 2
	 * exists, that image is drawn at both outer edges, 4, 2 or 0 pixels outside for phases 1, 2
	 * and 3.
	 */
	private void drawSkidMarks(Graphics g)
	{
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		
		int d = this.skidHeight;

		for (int i = 0; i < this.skidMarks.length; i++) {
			if (this.skidMarks[i][0] > 0) {
				g.setColor(this.skidMarks[i][6]);
				g.fillRect(this.skidMarks[i][2], this.skidMarks[i][1], this.skidMarks[i][0], d);

				g.setColor(this.skidMarks[i][7]);
				g.fillRect(this.skidMarks[i][3], this.skidMarks[i][1], this.skidMarks[i][0], d);

				if (this.rainImages != null && this.rainImages[2] != null && this.skidMarks[i][5] > 0) {
					int imgW = this.rainImages[2].getWidth();
					int offset = 2;

					if (this.skidMarks[i][5] == 1) {
						offset <<= 1;
					} else if (this.skidMarks[i][5] == 3) {
						offset = 0;
					}

					g.drawImage(this.rainImages[2], this.skidMarks[i][2] - offset, this.skidMarks[i][1], 20);
					g.drawImage(this.rainImages[2], this.skidMarks[i][3] + this.skidMarks[i][0] - imgW + offset, this.skidMarks[i][1], 20);
				}
			}
		}
	}
}
