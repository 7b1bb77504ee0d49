/*
 * Keeps the menu, dialog and text state for the game screens, loads the bitmap font metrics and
 * the localized string table, and builds the pause menu, the help dialog and the popup screen.
 * initState allocates the per-game arrays and hands off to changeScreen; loadFonts must run
 * before any layout, because the menu and dialog geometry comes from lineSpacing and
 * boldClipHeight. loadStrings fills stringTable, which getString reads and which setStatusText,
 * buildPauseMenu and showDialog all call through, so it must run first. startRace picks a track
 * package from the current track, fills gridOrder with a shuffled or copied order for the next
 * mode, and then changes to screen 64.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends GameBase {
    public boolean soundEnabled;
    public int soundMode;
    private int raceMusic;
    public int playingTrack;
    private MidiPlayer[] musicTracks;
    protected int originX;
    protected int originY;
    public boolean pointerWasDown;
    public boolean tapped;
    protected long pressTime;
    protected boolean longPressed;
    private boolean animationRunning;
    private int frameCounter;
    private int tickCount;
    private int frameDelay;
    private boolean frameDirty;
    private Image fontImage;
    private Image altFontImage;
    /**
     * Advance width for each byte value 0 to 255, filled by loadFonts. It stays 0 for every code
     * the font resource does not list.
     */
    private byte[] charAdvance;
    /**
     * X of the glyph's column in the small font sheet. It grows by clipWidth each time a column
     * fills up.
     */
    private short[] charOffsetX;
    private byte clipWidth;
    private short[] boldOffsetX;
    private byte boldClipWidth;
    private byte spaceWidth;
    /**
     * Y of the glyph's row inside its column, in steps of lineSpacing. The space character is set
     * to 8000 instead of a sheet position.
     */
    private short[] charOffsetY;
    public byte lineSpacing;
    private Image fontLargeImage;
    private Image fontLargeAlpha;
    private byte[] boldCharAdvance;
    private short[] boldOffsetY;
    private byte largeSpaceWidth;
    public byte boldClipHeight;
    /**
     * 274 localized strings, read in file order by loadStrings. getString indexes this array
     * directly by id.
     */
    private String[] stringTable;
    public String[] labelTable;
    public int langChoice;
    public int langIndex;
    public SpriteFrames flagStore;
    public int[] stringIds;
    public DataReader stringReader;
    public String separatorText;
    public byte listFocusStyle = 0;
    public byte listItemStyle = 0;
    private boolean yesChangesScreen;
    private boolean dialogClosing;
    private Image titleImage;
    private Image logoImage;
    Image dialogImage;
    private Image lockImage;
    private Image dryImage;
    private Image wetImage;
    private Image arrowImage;
    private Image footerImage;
    public Image backgroundImage;
    private Image cursorImage;
    private Image[] frameImages;
    private int[] trophyPlaces;
    private int trophyPage;
    private int trackIndex;
    private int cursorRow;
    public boolean[] unlockedFlags;
    public int[] stats = {0, 0, 0, 0};
    private Image highlightImage;
    private int[] trackWeather;
    private boolean slotsChanged;
    private String[] messages;
    private int messageIndex;
    private int menuOffset;
    private boolean menuChanged;
    private int sessionChoice;
    private boolean soundOn;
    private int stage;
    private int stageTimer;
    private int stageProgress;
    public static final int[] MAX_TEMPERATURES = {33, 37, 28, 42, 35, 26, 31, 28, 24, 29, 34, 27, 33, 33, 30, 29, 30, 44, 29, 26};
    public static final int[] MIN_TEMPERATURES = {17, 19, 10, 25, 14, 19, 17, 15, 7, 10, 18, 8, 15, 21, 15, 14, 16, 24, 11, 7};
    private int[][] temperatures;
    private int gridIndex;
    public static final int[][] WEATHER_PATTERNS = {{1, 1, 1}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}, {1, 1, 0}, {0, 1, 1}};
    private boolean gridLocked;
    private boolean gridChanged;
    private boolean gridVisible;
    private Image backgroundTile;
    private Image backImage;
    private int scoreTotal;
    private int scoreRound;
    private int scoreBonus;
    private int answerCount;
    private boolean answered;
    private boolean answerCorrect;
    private int answerIndex;
    private int[] driverPoints;
    private int[] levelTimes;
    private int[] levelRanks;
    private int[] teamPoints;
    public String[] names;
    private String[] itemLabels;
    private int[] rowPoints;
    private int[] rowTotals;
    private int[] rowTeams;
    private int[] driverTeams;
    private int[] rowDrivers;
    private int[] driverFlags;
    private int[] rowFlags;
    private int[] teamRowPoints;
    private String[] teamNames;
    private String[] teamLabels;
    private int[] teamRowIds;
    private boolean clearRecords;
    private int[] recordTimes;
    private boolean difficultyAvailable;
    /**
     * Fixed 10-character buffers, so any text built in them is capped at 10 characters.
     */
    private char[] nameChars = new char[10];
    public int teamIndex;
    private int playerDriver;
    private int playerFlag;
    private int nameLength;
    private int namePosition;
    private char[] teamNameChars = new char[10];
    private char[] playerNameChars = new char[10];
    private static char[] charTable = {'@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.',
            ',', '/', '#', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4',
            '\u00b3', 'u', '\u00d9', '\u00c4', '\u00d6', '\u00df', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da',
            '\u00dc', '\u00e2', 'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c',
            '\u008f', '\u00af', '-', '?'};
    private int charCursor;
    private int charTimer;
    /**
     * One entry per keypad key: the key's letters, then its digit. Key 0 gives '0' and a space,
     * and the entry at index 10 holds only a space.
     */
    private char[][] keypadChars = {{'0', ' '}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}, {' '}};
    private int keypadIndex;
    public int frameTick;
    private int loadingStep;
    public int barHeight;
    private int barTop;
    public int margin;
    private String[] menuLabels;
    private int[] itemIds;
    private int menuFocus;
    private int menuCount;
    private int menuTop;
    private int pendingState;
    public boolean skipRacePaint;
    public MarqueeText mainText;
    public MarqueeText statusText;
    private int leftSoftId;
    private int rightSoftId;
    private int centerSoftId;
    private boolean messageFlag;
    private boolean softKeysVisible;
    private String leftSoftText;
    private String rightSoftText;
    private String centerSoftText;
    private boolean softKeysSet;
    private boolean textChanged;
    private String pendingText;
    private boolean blinkCenterText;
    RaceScreen raceScreen;
    private MarqueeText subText;
    private int scrollPosition;
    private int scrollLimit;
    private int pausePanelY;
    private int pausePanelHeight;
    private int listTop;
    private int listHeight;
    private int listCount;
    private int listIndex;
    public int[] letterCounts = new int[26];
    private int letterIndex;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private boolean arrowsVisible;
    public boolean busy2;
    private int busyTimer;
    /**
     * Holds the values 1 to 24. startRace subtracts 1 from each to start from the identity order
     * 0 to 23 before shuffling.
     */
    public static final byte[] GRID_NUMBERS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24};
    public static final short[] TOP_SPEEDS = {256, 256, 256, 256, 256, 256, 252, 252, 252, 252, 248, 248, 248, 248, 248, 248,
            244, 244, 244, 244, 244, 244, 244, 244};
    public static final byte[] GRIP_RATINGS = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final byte[] ACCEL_RATINGS = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte[] DRIVER_SKILLS = {98, 88, 100, 90, 96, 94, 92, 80, 84, 58, 82, 74, 66, 54, 56, 50, 50, 50, 50, 50,
            50, 50, 50, 50};
    private int playerSlot;
    private int[] gridOrder;
    private int trackPackage;
    private int nextMode;
    private int raceTrack;
    private boolean ranking;
    private String rankingText;
    private int rankingIndex;
    private boolean paused;
    private int lapCount;
    private int aiSkill;
    private int cursorIndex;
    private int quickRaceSkill;
    private int careerSkill;
    private int raceMode;
    private boolean modeChanged;
    private ScrollPanel timesPanel;
    private String[] helpLines;
    private int panelTop;
    private int panelHeight;
    public int[] questionIds;
    public int[] answerIds;
    MIDlet midlet;
    private MarqueeText hintText;
    private int hintTimer;
    private int hintsStart;
    private boolean stagedHints;
    public boolean exitRequested;
    /**
     * Seven locale codes. loadStrings opens a table only for langIndex 0 to 5, and never reads
     * this array.
     */
    protected static String[] localeCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
    public boolean audioOn;
    public int menuSelection;
    public String highscores;
    private int[] scoreDigits;
    private int scrollOffset;
    /**
     * Starts at 8. showPopupWithSeparator replaces it with its yesScreen argument.
     */
    private int yesScreen = 8;
    private int scrollSpeed;
    private int scrollTarget;
    int keyState;
    private boolean keyHeld;
    private int keyRepeat;
    private int keyCode;
    private int touchX;
    private int touchY;
    private int dragX;
    private int dragY;
    private int resultOpenX;
    private int resultOpenY;
    private int resultOpenWidth;
    private int resultOpenHeight;
    private int buttonTop;
    private int buttonHeight;
    private int buttonSpacing;
    private int buttonCount;
    private int[] buttonX;
    private int[] buttonY;
    private String[] buttonLabels;
    private int menuPadding;
    private boolean buttonPressed;
    private int buttonTimer;
    private Image imageMb5;
    private Image imageMb4;
    private Image imageMb6;
    private Image focusImage;
    private Image focusImageLeft;
    private Image focusImageRight;
    private int focusX;
    private int focusY;
    private int focusWidth;
    private boolean focusTransitioning;
    private int skyColor;
    private int groundColor;
    private int frameCount;
    private int maxFrames;
    private int titleScrollSpeed = 2;
    private int titleScrollDelay = 12;
    private int[] courseSector;
    private int[] courseDistance;
    private int[] courseRank;
    private int[] courseCoins;
    private int[] courseLaps;
    private boolean[] courseUnlocked;
    private String storePrefix = "dcl";
    private StringBuffer[] textLines;
    private int textLineCount;
    private int textScroll;
    private boolean textWrapped;
    private int[] textWidths;
    private int textHeight;
    private boolean textReady;
    private boolean textVisible;
    /**
     * Counts calls to drawScrollingText since the last reversal; the text only moves once this
     * passes scrollDelay.
     */
    private int textScrollWait;
    /**
     * Signed step subtracted from textScrollX on each moving call; its sign flips at each end of
     * the travel.
     */
    private int textScrollStep;
    /**
     * Current horizontal scroll offset handed to clipText as the start position of the first
     * character.
     */
    private int textScrollX;
    /**
     * Number of calls the scrolling text rests at each end before it moves again.
     */
    private int scrollDelay = 12;
    private boolean assetsLoaded;

    /**
     * Entry i holds i + 1, so modelNumbers[i] - 1 gives back row i as the driver id; for example
     * row 5 gives id 5 and team 5 >> 1 = 2.
     */
    public static final byte modelNumbers[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * The tables on these lines are indexed by the same 24 rows and feed the simulated times in
     * findPlayerRank.
     */
    public static final short topSpeeds[] = {256, 256, 256, 256, 256, 256, 252, 252, 252, 252, 248, 248, 248, 248, 248, 248, 244, 244, 244, 244, 244, 244, 244, 244};
    public static final byte gripRatings[] = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final byte accelRatings[] = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte driverSkills[] = {98, 88, 100, 90, 96, 94, 92, 80, 84, 58, 82, 74, 66, 54, 56, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    private int holdScroll;
    /**
     * Holds the id that was requested when a one-shot transition diverted the change to screen 7.
     */
    private int pendingScreen;
    /**
     * When set, the next changeScreen call clears it, shows screen 7 instead of the requested
     * screen and skips all per-screen setup.
     */
    private boolean transitionPending;
    private boolean pendingReturn;
    private Image iconImage1;
    private Image cachedImage;
    private Image iconImage5;
    private Image overlayImage;
    private Image[] teamIcons;
    private int awardIndex;
    private Image dotImage;
    private boolean seasonOver;
    private int contentHeight;
    private int editRow;
    private boolean editingName;
    private boolean choosingLaps;
    private int finalPlace;
    private int lineGap;
    private int dragLimit;
    private int weather;
    private boolean nameEntered;
    private boolean flagChosen;
    private boolean confirmMode;
    private int scrollRow;
    private int editedDriver;
    private int maxScroll;
    private int colPage;
    private boolean dragDone;
    private boolean columnPaging;
    private int columns;
    private boolean clearOnFirstKey;
    private int caretPos;
    private int tapTimer;
    private int topY;
    private String[] wrappedLines;
    private int buyState;
    private int lastScreen;
    private boolean restoreSoftKeys;
    private int logoY;
    private int cursorOffset;
    private boolean animating;
    public boolean hasSoftkeys;
    private int attemptCount;
    public String lastText;
    private int[] trackOutline;
    private int outlineLength;
    /**
     * Copied into textScrollStep on every screen change, so a step changed by one screen never
     * carries into the next.
     */
    private int defaultSpeed = 2;
    /**
     * maxTemperatures and minTemperatures are read in pairs by track index, so trackIndex must stay
     * within 0 to 19.
     */
    public static final int maxTemperatures[] = {
        33, 37, 28, 42, 35, 26, 31, 28, 24, 29,
        34, 27, 33, 33, 30, 29, 30, 44, 29, 26
    };
    public static final int minTemperatures[] = {
        17, 19, 10, 25, 14, 19, 17, 15, 7, 10,
        18, 8, 15, 21, 15, 14, 16, 24, 11, 7
    };
    int anchorX;					// ANCHOR
    private boolean needsAnchor;
	/**
	 * Set only on the frame the pointer goes down: pointerWasDown is false because the pointer was up
	 * last frame, and pointerDown is true now. A release counts as a tap only if it lands within
	 * 15 px of this point.
	 */
	protected int pressX;    //pointer press position
	protected int pressY;
	private boolean dragStarted;
	private int dragStartY;
	private boolean busy3;
	private String[] dates;
	private int [] teamColorA;
	private int [] teamColorB;
	private int pickedChar;
	private int tapCode; 
	private String savedCenterText;
	/**
	 * Only the first 24 entries are read from the COL record. teamColorA and teamColorB copy chosen
	 * entries out of it.
	 */
	public int[] palette = new int[26];
	private MarqueeText suspendText;
	private int dialogStartTime;
	public int demoState;
	private int focusIndex;
	public final static byte SCR_MAIN_MENU=8;
	
	private static final byte CH_SPACE=3;
	private int pendingIndex;


    /**
     * A value of 5 selects the last quarter of footerImage for the right soft key.
     */
    private int alignment;

    private boolean drawBarBackground;

    /**
     * When set, suppresses the footer texts on screen 59.
     */
    public boolean hideFooter;
    /**
     * Width of the item highlight.
     */
    private int contentWidth;

    /**
     * If true, the items slide into place after the menu is configured.
     */
    private boolean animateEntry;

    /**
     * Cursor position of each editable field, one slot per pair of buffers; setupFields fills
     * it and advanceEditing moves it.
     */
    private int[] fieldCursors;
    private boolean[] cellFlags;

    /**
     * The y coordinate where the first visible item starts.
     */
    private int firstRowY;

    /**
     * Vertical slide-in offset of each item.
     */
    private int slideY[];

    /**
     * Set from bPre in setupFields. When true, the cursor cannot move right off a '_', and a
     * character may only cycle to '_' while the next editable position is still '_', so blanks
     * stay a trailing run.
     */
    private boolean keepUnderscore;

    /**
     * Editable character types: 'd' digits, 'c' capitals, 'l' capitals and digits.
     */
    private String editableTypes = "dcl";

    /**
     * Per item counter before its text starts scrolling.
     */
    private int scrollWaits[];

    /**
     * Horizontal slide-in offset of each item.
     */
    private int slideX[];
    /**
     * Signed step of the focused item's text scroll; each focus move resets it to defaultSpeed,
     * and it flips sign at each end of the travel.
     */
    private int focusScrollStep;

    /**
     * Index (starting at 0) of the first menu item visible on the screen.
     */
    private int firstVisible;

    /**
     * The vertical distance in pixels between two items.
     */
    private int rowPitch;

    /**
     * Default items font.
     */
    private int font;

    /**
     * Text style of the selected item.
     */
    private int focusStyle;

    /**
     * An array of strings that contains the menu items.
     */
    private String[] menuEntries;

    /**
     * The alignment of the item text: 1 centered, 2 right, 3 left, any other value anchored to the right of the
     * screen.
     */
    private int textAlign;

    private int iconEnabled;

    /**
     * Computed by configure as the left x of a background image centered in the menu, or menuX when
     * backgrounds are tiled.
     */
    private int backgroundX;
    /**
     * configure sets it to a third of the menu width for tiled backgrounds, but drawItemBackground
     * overwrites it with the middle image width on every call.
     */
    private int tileWidth;

    /**
     * If true, the item backgrounds are tiled from their start, middle and end images.
     */
    private boolean tiledBackground;

    /**
     * Iterator used to add a time delay at the beginning of the scrolling of the items text.
     */
    private int idleCounter;

    /**
     * The amount of horizontal scrolling of the focused item text.
     */
    private int focusScroll;
    /**
     * Horizontal scroll offset of each item's text, starting at 0 and going negative; paintItems
     * passes it to findCharIndex and clipText.
     */
    private int textScrolls[];

    /**
     * Amount of scrolling to put between each frame.
     */
    private int[] scrollSteps;

    /**
     * Reset to 0 by configure and taken off the clip width for scrolled text in paintItems.
     */
    private int horizontalOffset;
    /**
     * The x coordinate where each item's text starts, derived from the alignment by configure and
     * setItem.
     */
    private int[] itemTextX;
    /**
     * Full pixel width of each item's label; any item wider than the text room scrolls.
     */
    private int[] labelWidths;

    /**
     * Left x of the menu box.
     */
    private int menuX;
    /**
     * Top y of the menu box; it also sets how far below the screen the items start sliding in.
     */
    private int menuY;

    /**
     * The width of the menu.
     */
    private int menuWidth;

    /**
     * The height of the menu.
     */
    private int menuHeight;

    /**
     * Number of menu items visible at a time.
     */
    private int visibleRows;

    /**
     * Vertical padding derived from the font height.
     */
    private int rowPadding;

    /**
     * Extra vertical gap added to the row pitch; half of it lifts the up arrow.
     */
    private int rowGap;

    private int textOffsetY;

    /**
     * If true, the edited character blinks.
     */
    private boolean blinkEditedChar;

    /**
     * Passed as the font to measureText and drawText, and added as extra spacing after each
     * character.
     */
    private int fieldFont;
    /**
     * Completion rule read by advanceEditing: -2, -1, 0, or a positive count of filled editable
     * positions.
     */
    private int completionRule;
    /**
     * Set when the font size is 4 or less and passed as the flag to measureText.
     */
    private boolean smallFont;
    /**
     * Buffers at even indexes hold a field's characters; the next odd index holds its type
     * pattern.
     */
    private StringBuffer[] fieldBuffers;
    /**
     * Passed in the text style position of drawText when a field is painted.
     */
    private int fieldStyle;

    /**
     * Text style of the items.
     */
    private int itemStyle;

    /**
     * Clears the pointer, scroll and long-press flags on top of whatever the base class resets.
     */
    public void resetFlags() {
        super.clearKeys();
        tapped = false;
        pointerWasDown = false;
        longPressed = false;
    }

    public void setMidlet(MIDlet pMainMIDlet) {
        midlet = pMainMIDlet;
    }

    /**
     * Resets the counters and flags for a new game and allocates fresh arrays, so nothing carries
     * over from the previous game. changeScreen is called only after every array it may read
     * already exists.
     */
    public void initState() {
        trackIndex = 0;
        gridIndex = 0;
        scoreTotal = 0;
        answerIndex = 0;
        answerCount = 0;
        answered = false;
        answerCorrect = false;
        scoreRound = 0;
        scoreBonus = 0;
        nameLength = 0;
        stage = 1;
        stageTimer = 0;
        stageProgress = 0;
        audioOn = false;
        gridLocked = false;
        gridChanged = false;
        skipRacePaint = false;
        menuOffset = 0;
        menuChanged = false;
        ranking = false;
        slotsChanged = false;
        sessionChoice = 0;
        trophyPage = 0;
        trophyPlaces = new int[2];
        cursorRow = 0;
        unlockedFlags = new boolean[28];
        teamPoints = new int[12];
        driverPoints = new int[24];
        trackWeather = new int[20];
        // -1 marks a slot as empty, since 0 is a valid slot value.
        for (int i = 0; i < 20; i++) {
            trackWeather[i] = -1;
        }
        names = new String[24];
        itemLabels = new String[24];
        rowPoints = new int[24];
        rowTotals = new int[24];
        rowTeams = new int[24];
        driverTeams = new int[24];
        rowDrivers = new int[24];
        rowFlags = new int[24];
        teamNames = new String[12];
        teamLabels = new String[12];
        teamRowIds = new int[12];
        teamRowPoints = new int[12];
        // 20 rows of 3 cells. The counts match the 20 entries in MAX_TEMPERATURES and MIN_TEMPERATURES
        // and the three columns of each WEATHER_PATTERNS entry.
        temperatures = new int[20][3];
        playingTrack = -1;
        subText = new MarqueeText(this);
        mainText = new MarqueeText(this);
        statusText = new MarqueeText(this);
        backgroundTile = null;
        backImage = null;
        highlightImage = null;
        changeScreen(3);
        raceMusic = nextRandom(5);
    }

    /**
     * Chooses the status texts from string ids. If centerId is -1 and both ids are -1, it
     * returns early: the previous texts are kept and softKeysSet stays false. If centerId is -1
     * and at least one id is set, leftSoftText and rightSoftText get the strings and centerSoftText is
     * emptied. Any other centerId puts its string in centerSoftText and empties the other two. For
     * example, buildPauseMenu calls (3, -1, -1, false), which leaves leftSoftText = getString(3) and
     * rightSoftText = "".
     */
    public void setStatusText(int leftId, int rightId, int centerId, boolean showBar) {
        softKeysVisible = showBar;
        softKeysSet = false;
        leftSoftId = leftId;
        rightSoftId = rightId;
        centerSoftId = centerId;
        messageFlag = softKeysVisible;
        blinkCenterText = false;
        if (centerId == -1) {
            if (leftId == -1 && rightId == -1) {
                return;
            }
            centerSoftText = "";
            softKeysSet = true;
            if (leftId == -1) {
                leftSoftText = "";
            } else {
                leftSoftText = getString(leftId);
            }
            if (rightId == -1) {
                rightSoftText = "";
            } else {
                rightSoftText = getString(rightId);
            }
            return;
        }
        // Code 179 is the one showDialog passes. It also sets blinkCenterText.
        if (centerId == 179) {
            blinkCenterText = true;
        }
        centerSoftText = getString(centerId);
        leftSoftText = "";
        rightSoftText = "";
        softKeysSet = true;
    }

    /**
     * Stores the current track as raceTrack and picks trackPackage from it. Tracks 1, 2 and 4 share
     * 514, tracks without a listed value get 0, and tracks 3 and 17 get 0 explicitly. It then
     * builds gridOrder for mode 0 or mode 1, clears paused, and always ends on screen 64,
     * whatever the mode.
     */
    private void startRace(int mode) {
        raceTrack = trackIndex;
        if (trackIndex != 1 && trackIndex != 2 && trackIndex != 4) {
            if (trackIndex == 5) {
                trackPackage = 771;
            } else if (trackIndex == 6) {
                trackPackage = 260;
            } else if (trackIndex == 7 || trackIndex == 19) {
                trackPackage = 261;
            } else if (trackIndex == 8 || trackIndex == 9 || trackIndex == 10 || trackIndex == 11 || trackIndex == 12 || trackIndex == 15) {
                trackPackage = 517;
            } else if (trackIndex == 14) {
                trackPackage = 519;
            } else if (trackIndex == 13) {
                trackPackage = 1542;
            } else if (trackIndex == 0) {
                trackPackage = 257;
            } else if (trackIndex == 17 || trackIndex == 3) {
                trackPackage = 0;
            } else if (trackIndex == 16) {
                trackPackage = 513;
            } else if (trackIndex == 18) {
                trackPackage = 259;
            } else {
                trackPackage = 0;
            }
        } else {
            trackPackage = 514;
        }
        // The RaceScreen is created once and reused on later calls.
        if (raceScreen == null) {
            raceScreen = new RaceScreen(this);
        }
        nextMode = mode;
        switch (nextMode) {
            case 0: {
                lapCount = getValue(11);
                raceMode = 0;
                // Builds the identity order 0 to 23 from GRID_NUMBERS.
                gridOrder = new int[GRID_NUMBERS.length];
                for (int i = 0; i < GRID_NUMBERS.length; i++) {
                    gridOrder[i] = GRID_NUMBERS[i] - 1;
                }
                int j = gridOrder.length;
                boolean hasCareer = getValue(6) == 1;
                // In this branch the player's driver is swapped with slot 23, which works because the
                // array is still the identity at this point. j is then reduced to 23, so the
                // shuffle below never touches slot 23 and the player's driver stays there. For
                // example, playerDriver 7 puts 7 at index 23 and 23 at index 7, and gives teamIndex
                // 3.
                if (hasCareer) {
                    j--;
                    playerSlot = 23;
                    playerDriver = getValue(8);
                    teamIndex = playerDriver >> 1;
                    gridOrder[23] = playerDriver;
                    gridOrder[playerDriver] = 23;
                }
                // Performs exactly 100 swaps of two different indices. When both picks are equal,
                // k-- repeats that round. The loop needs j of at least 2 to end; j is 23 or 24
                // here.
                for (int k = 0; k < 100; k++) {
                    int i1 = nextRandom(j);
                    int i2 = nextRandom(j);
                    if (i1 == i2) {
                        k--;
                    } else {
                        int i3 = gridOrder[i1];
                        gridOrder[i1] = gridOrder[i2];
                        gridOrder[i2] = i3;
                    }
                }
                // Without the forced pick, the player's driver is whatever the shuffle left in the
                // last slot. The last slot is index 23, so playerSlot still points at it.
                if (!hasCareer) {
                    playerSlot = 23;
                    playerDriver = gridOrder[gridOrder.length - 1];
                    teamIndex = gridOrder[gridOrder.length - 1] >> 1;
                    if (playerDriver != -1 && playerFlag > -1) {
                        driverFlags[playerDriver] = playerFlag;
                    }
                }
                aiSkill = quickRaceSkill;
                break;
            }
            case 1:
                playerDriver = getValue(8);
                // In the first branch, rowDrivers is copied and given 50 real swaps, again retrying
                // when both picks are equal. The last index holding playerDriver is then swapped
                // into slot 23. If no slot matches, k stays 0 and slot 0 is swapped instead. Slot
                // 23 needs rowDrivers to have at least 24 entries, which initState provides.
                if (sessionChoice == 0 && (raceMode != 2 || (raceMode == 2 && ranking))) {
                    raceMode = 1;
                    gridOrder = new int[rowDrivers.length];
                    int k = 0;
                    lapCount = getValue(11);
                    int i1;
                    for (i1 = 0; i1 < rowDrivers.length; i1++) {
                        gridOrder[i1] = rowDrivers[i1];
                    }
                    i1 = gridOrder.length;
                    int i2;
                    for (i2 = 0; i2 < 50; i2++) {
                        int i3 = nextRandom(i1);
                        int i4 = nextRandom(i1);
                        if (i3 == i4) {
                            i2--;
                        } else {
                            int i5 = gridOrder[i3];
                            gridOrder[i3] = gridOrder[i4];
                            gridOrder[i4] = i5;
                        }
                    }
                    for (i2 = 0; i2 < rowDrivers.length; i2++) {
                        if (gridOrder[i2] == playerDriver) {
                            k = i2;
                        }
                    }
                    playerSlot = 23;
                    // The loop acts only when i2 equals k, so it makes a single swap between slot
                    // k and slot playerSlot.
                    for (i2 = 0; i2 < rowDrivers.length; i2++) {
                        if (i2 == k) {
                            int i3 = gridOrder[i2];
                            gridOrder[i2] = gridOrder[playerSlot];
                            gridOrder[playerSlot] = i3;
                        }
                    }
                    ranking = false;
                } else if (raceMode == 2 && sessionChoice != 1) {
                    raceMode = 1;
                    lapCount = getValue(11);
                    gridOrder = new int[rowDrivers.length];
                    for (int b1 = 0; b1 < rowDrivers.length; b1++) {
                        gridOrder[b1] = rowDrivers[b1];
                        if (gridOrder[b1] == playerDriver) {
                            playerSlot = b1;
                        }
                    }
                } else {
                    raceMode = 2;
                    gridOrder = new int[1];
                    gridOrder[0] = playerDriver;
                    playerSlot = 0;
                    lapCount = 1;
                }
                aiSkill = careerSkill;
                break;
            default:
                break;
        }
        paused = false;
        changeScreen(64);
    }

    /**
     * Builds the pause menu list and its layout. Assets are prepared and loaded only when the
     * screen is not already 19. Images that are already loaded are kept, so calling this again
     * costs nothing extra.
     */
    private void buildPauseMenu() {
        stopMusic();
        if (state != 19) {
            prepareAssets();

            // Load pause menu specific assets
            if (imageMb5 == null) imageMb5 = loadImage("MB5");
            if (imageMb4 == null) imageMb4 = loadImage("MB4");
            if (imageMb6 == null) imageMb6 = loadImage("MB6");
            if (focusImage == null) focusImage = loadImage("MB2");
            if (focusImageLeft == null) focusImageLeft = loadImage("MB1");
            if (focusImageRight == null) focusImageRight = loadImage("MB3");
            if (backgroundTile == null) backgroundTile = loadImage("BR");
            if (backImage == null) backImage = loadImage("BB");
            if (footerImage == null) footerImage = loadImage("PI");
        }

        // menuSize comes to 3 (resume, sound, quit), or 4 with restart when raceMode is 0.
        int menuSize = 1;
        menuSize++;
        if (raceMode == 0) {
            menuSize++;
        }
        menuSize++;

        String[] titles = new String[menuSize];
        int idx = 0;

        titles[idx] = getString(7);
        itemIds[idx++] = state;

        if (raceMode == 0) {
            titles[idx] = getString(112);
            itemIds[idx++] = 64;
        }

        // The third entry depends on state. When soundEnabled is false, it joins strings 11 and 14 with
        // a space; otherwise it shows string 12 if soundMode is 1 and string 13 if not.
        if (!soundEnabled) {
            titles[idx] = new StringBuffer().append(getString(11)).append(" ").append(getString(14)).toString();
        } else {
            titles[idx] = (soundMode == 1) ? getString(12) : getString(13);
        }
        itemIds[idx++] = 6;

        titles[idx] = getString(103);
        itemIds[idx++] = 8;

        // Subtraction binds tighter than shift, so this is ((height - barHeight) >> 1) +
        // lineSpacing. With height 320, barHeight 40 and lineSpacing 12, h = 140 + 12 = 152.
        int h = (height - this.barHeight >> 1) + this.lineSpacing;

        // Continuing that example with boldClipHeight 16: pausePanelHeight = 152 + 24 + 12 + 16 = 204,
        // and pausePanelY = (320 - 40 - 204) >> 1 = 38.
        this.pausePanelHeight = h + (this.lineSpacing << 1) + this.lineSpacing
            + this.boldClipHeight;
        this.pausePanelY = height - this.barHeight - this.pausePanelHeight >> 1;

        // This centres the list in the space above the bar and moves it down by half of one bold
        // line. In the same example, topY = ((320 - 40 - 152) >> 1) + (28 >> 1) = 64 + 14 = 78.
        int topY = (height - this.barHeight - h >> 1)
            + (this.lineSpacing + this.boldClipHeight >> 1);
        this.configure(this.margin >> 1, topY, width - this.margin, h, titles, 3, 0, 0, 0, 2, 0, 1, null, null, true, true);

        // Set status text
        setStatusText(3, -1, -1, false);

        // Setting screen to 19 here is what lets a second call skip the asset loading above.
        state = 19;

        // Restarts the race screen's animator whenever the menu is rebuilt, if one exists.
        if (this.raceScreen != null && this.raceScreen.statusPanel != null) {
            this.raceScreen.statusPanel.restartTimer = true;
        }
    }

    /**
     * Maps a message id to its help-text id: 183 maps to 18, 185 to 187 map to 228, 188 to 190 map
     * to 229, and 191 to 194 map to 230 to 233. Any other id uses string 0. The help lines, the
     * optional title image and the message body are stacked into one centred block. The current
     * screen is saved in pendingState, the screen switches to 84, and the status bar gets code
     * 179.
     */
    public void showDialog(int stringId, String imageName) {
        int helpId = 0;
        if (stringId == 183) {
            helpId = 18;
        } else if (stringId >= 185 && stringId <= 187) {
            helpId = 228;
        } else if (stringId >= 188 && stringId <= 190) {
            helpId = 229;
        } else if (stringId == 191) {
            helpId = 230;
        } else if (stringId == 192) {
            helpId = 231;
        } else if (stringId == 193) {
            helpId = 232;
        } else if (stringId == 194) {
            helpId = 233;
        }
        helpLines = wrapText(getString(helpId), width - (this.margin << 2), 0, 0, 0, ' ');
        if (imageName == null) {
            dialogImage = null;
        } else {
            dialogImage = loadImage(imageName);
        }
        // l is the height of the header. Each help line takes 1.5 bold lines, plus one bold line
        // of padding. With boldClipHeight 16 and two lines, l = 16 + 2 * 24 = 64, before the image
        // height is added.
        int l = this.boldClipHeight + helpLines.length * (this.boldClipHeight + (this.boldClipHeight >> 1));

        if (dialogImage != null) {
            l += dialogImage.getHeight();
        }

        // The body is wrapped at the full width minus one margin. Each wrapped line takes
        // lineSpacing + 6 pixels, plus one lineSpacing at the end.
        int linesTotal = wrapText(getString(stringId), width - this.margin, 8, 0, 0, ' ').length;
        int h = linesTotal * (this.lineSpacing + 6) + this.lineSpacing;

        // On screens 128 pixels high or less, the body is trimmed first so the block ends above
        // the bar.
        if (height <= 128 && l + h > height - this.barHeight) {
            h -= l + h - (height - this.barHeight);
        }
        // If the block is still taller than the screen minus two margins, the body height is
        // clamped and the block is pinned one margin from the top. Otherwise the block is centred
        // vertically.
        if (l + h > height - (this.margin << 1)) {
            h = height - (this.margin << 1) - l;
            this.panelTop = this.margin;
            this.panelHeight = height - (this.margin << 1) + this.lineSpacing;
        } else {
            this.panelTop = height - (l + h) >> 1;
            this.panelHeight = l + h + this.lineSpacing;
        }

        mainText.setup(getString(stringId), this.margin >> 1,
            panelTop + l, width - this.margin, h, 8, 0, 1,
            0);
        pendingState = state;
        state = 84;
        setStatusText(-1, -1, 179, true);
        stagedHints = false;
        hintsStart = -1;
        // Only message 183 arms stagedHints; every other message clears it above.
        if (stringId == 183) {
            stagedHints = true;
        }
    }

    private void showPopup(String message, String text1, String text2, int yesScreen, int noScreen, boolean changeOnYes, boolean weight, boolean fromSlot) {
        showPopupWithSeparator(message, text1, text2, yesScreen, noScreen, changeOnYes, weight, fromSlot, " ");
    }

    /**
     * Sets up screen 30: the logo at the top, the message below it, and status texts chosen from
     * which of text1 and text2 are non-empty. The background images are loaded only if missing,
     * but the logo is loaded again on every call.
     */
    private void showPopupWithSeparator(String message, String text1, String text2, int yesScreen, int noScreen, boolean changeOnYes, boolean weight, boolean fromSlot, String separator) {
        separatorText = separator;
        if (backgroundTile == null) {
            backgroundTile = loadImage("BR");
        }
        if (backImage == null) {
            backImage = loadImage("BB");
        }
        if (footerImage == null) {
            footerImage = loadImage("PI");
        }
        logoImage = loadImage("LOGO");
        this.resetFlags();

        repaint = false;
        inputLocked = false;
        ready = false;
        this.yesScreen = yesScreen;
        this.menuFocus = noScreen;

        // When both texts are given, both status ids are used. When only text1 is given, id 2 is
        // added only if noScreen is 19. When text1 is empty, only id 2 is shown.
        if (text1 == "" || text2 == "") {
            if (text1 != "") {
                if (noScreen == 19) {
                    setStatusText(1, 2, -1, false);
                } else {
                    setStatusText(1, -1, -1, false);
                }
            } else {
                setStatusText(-1, 2, -1, false);
            }
        } else {
            setStatusText(1, 2, -1, false);
        }

        // With a logo, the message starts one bold line below it and takes half the screen height.
        // Without a logo, it starts one bold line from the top and loses half a line of height.
        if (logoImage != null) {
            mainText.setup(message, this.margin >> 1, logoImage.getHeight() + boldClipHeight, width - this.margin, height >> 1, 0, 0, 1, 0);
        } else {
            mainText.setup(message, this.margin >> 1, boldClipHeight, width - this.margin, (height >> 1) - (lineSpacing >> 1), 0, 0, 1, 0);
        }
        frameTick = 0;
        yesChangesScreen = changeOnYes;
        state = 30;
    }

    /**
     * Reads the metrics for the two bitmap fonts. Each resource starts with three bytes: space
     * width, row height and column width. These are followed by (code, advance) byte pairs that
     * end at a -1 byte. Glyphs are laid out top to bottom in the sheet. When a column reaches the
     * image height, the next glyph starts at the top of the next column.
     */
    private void loadFonts() {
        fontImage = loadImage("FS1");
        altFontImage = loadImage("FS1", "FS2");
        DataReader reader = getEntry("FS");
        spaceWidth = reader.readByte();
        lineSpacing = reader.readByte();
        charAdvance = new byte['\u0100'];
        int position = 0;
        int index = 0;
        clipWidth = reader.readByte();
        charOffsetX = new short['\u0100'];
        charOffsetY = new short['\u0100'];
        int i1;
        for (i1 = 0; i1 < 256; i1++) {
            charAdvance[i1] = 0;
        }
        i1 = 0;
        // i1 is masked to 0 to 255, so it never equals -1. The loop ends only at the -1 terminator
        // byte, and for that reason code 255 can never be given a glyph.
        while (i1 != -1) {
            byte value = reader.readByte();
            if (value == -1) {
                break;
            }
            // Masking turns the signed byte into an unsigned index, so codes 128 to 254 map to
            // entries 128 to 254 rather than negative indexes.
            i1 = value & 0xFF;
            charAdvance[i1] = reader.readByte();
            charOffsetY[i1] = (short) position;
            position += lineSpacing;
            charOffsetX[i1] = (short) index;
            // For example, with a 48-pixel-high sheet and lineSpacing 12, the first four glyphs
            // are at y = 0, 12, 24 and 36 in column 0. The fifth glyph starts at x = clipWidth, y
            // = 0.
            if (position >= fontImage.getHeight()) {
                position = 0;
                index += clipWidth;
            }
        }
        // Space always gets the width from the header, whatever the glyph list says about it.
        charAdvance[32] = spaceWidth;
        charOffsetY[32] = 8000;

        // The bold font follows the same format and layout. Here boldClipHeight is the row height,
        // so the menu and dialog spacing also depends on this font.
        fontLargeImage = loadImage("FB1");
        fontLargeAlpha = loadImage("FB1", "FB2");
        DataReader reader2 = getEntry("FB");
        largeSpaceWidth = reader2.readByte();
        boldClipHeight = reader2.readByte();
        boldCharAdvance = new byte['\u0100'];
        boldOffsetY = new short['\u0100'];
        boldClipWidth = reader2.readByte();
        boldOffsetX = new short['\u0100'];
        position = 0;
        index = 0;
        for (i1 = 0; i1 < 256; i1++) {
            boldCharAdvance[i1] = 0;
        }
        i1 = 0;
        while (i1 != -1) {
            byte value = reader2.readByte();
            if (value == -1) {
                break;
            }
            i1 = value & 0xFF;
            boldCharAdvance[i1] = reader2.readByte();
            boldOffsetY[i1] = (short) position;
            position += boldClipHeight;
            boldOffsetX[i1] = (short) index;
            if (position >= fontLargeImage.getHeight()) {
                position = 0;
                index += boldClipWidth;
            }
        }
        boldCharAdvance[32] = largeSpaceWidth;
        boldOffsetY[32] = 8000;
    }

    /**
     * The first call allocates the tables and reads the 28 labels from "L"; later calls reopen
     * only the language table. The strings are read in file order, so a string's position in the
     * file is its id for getString.
     */
    private void loadStrings(boolean first) {
        if (first) {
            stringTable = new String[274];
            stringIds = new int[274];
            labelTable = new String[28];
            DataReader reader = getEntry("L");
            for (int i1 = 0; i1 < 28; i1++) {
                labelTable[i1] = reader.readString();
            }
        } else {
            stringReader = null;
        }

        // Load string table based on language
        if (langIndex == 0) {
            stringReader = getEntry("T_EN");
        }
        if (langIndex == 1) {
            stringReader = getEntry("T_FR");
        }
        if (langIndex == 2) {
            stringReader = getEntry("T_DE");
        }
        if (langIndex == 3) {
            stringReader = getEntry("T_ES");
        }
        if (langIndex == 4) {
            stringReader = getEntry("T_PT");
        }
        if (langIndex == 5) {
            stringReader = getEntry("T_IT");
        }
        for (int i1 = 0; i1 < 274; i1++) {
            stringTable[i1] = stringReader.readString();
        }
    }

    /**
     * An id of -1 gives the empty string. Any other id indexes stringTable directly, so an id
     * outside 0 to 273 throws ArrayIndexOutOfBoundsException, and a call before loadStrings throws
     * NullPointerException.
     */
    public String getString(int str) {
        String s = "";
        return str == -1 ? s : stringTable[str];
    }

    /*
     * Draws text with bitmap fonts and builds the race and championship ranking tables. For text,
     * measureText sums per-glyph advances, drawText blits each glyph from a font sheet through a
     * one-glyph clip, wrapText breaks a string into lines, and drawScrollingText uses clipText to
     * bounce a too-wide string back and forth. The fields textScrollWait, textScrollX and textScrollStep carry
     * that scroll state from one call to the next. For rankings, rankEntries and findPlayerRank fill
     * parallel arrays, reorder them in step, and return the position of the entry whose id equals
     * playerDriver or teamIndex. findPlayerRank reads playerDriver, which in this class only rankEntries
     * assigns.
     */

    /**
     * Draws the specified String; if it is wider than width, it scrolls
     * back and forth within that width.
     *
     * @param g       Graphics
     * @param s       Text
     * @param x       , y target position
     * @param font    Extra pixel space between characters
     * @param style   Font style, up to 4 use the bold font
     * @param align   1 centre, 2 right, 3 justify
     * @param spacing Width used for the alignment
     * @param width   Visible width
     */
    public void drawScrollingText(Graphics g, String s, int x, int y, int
            font, int style, int align, int spacing, int width) {
        // Bold advances are used for measuring when style is up to 4, as drawText draws them.
        int textWidth = measureText(s, font, style <= 4);
        if (textWidth > width) {
            // Midpoint of the full text; the clipped text is recentred on it so the visible part
            // stays centred on the same point.
            int centerX = x + (textWidth >> 1);
            // Post-increment means the pause lasts scrollDelay + 1 calls before the first step.
            if (textScrollWait++ > scrollDelay) {
                textScrollX -= textScrollStep;
                // Moving left stops once the offset passes the overflow plus two margins; for
                // example textWidth 120, width 80 and boldClipHeight 10 give a limit of -(40 + 20)
                // = -60. Moving right stops once the offset exceeds one margin. textScrollWait is reset
                // so the text rests at each end.
                if ((textScrollStep > 0 && textScrollX < -(textWidth - width + (boldClipHeight << 1))) || (textScrollStep < 0 && textScrollX > boldClipHeight)) {
                    textScrollStep = -textScrollStep;
                    textScrollWait = 0;
                }
            }
            // A negative textScrollX makes clipText drop the leading characters that start left
            // of zero; the width is reduced by one margin.
            String s1 = clipText(s, textScrollX, font, style, width - boldClipHeight);
            int clippedWidth = measureText(s1, font, style <= 4);
            drawText(g, s1, centerX - (clippedWidth >> 1), y, font, style, align, spacing);
        } else {
            drawText(g, s, x, y, font, style, align, spacing);
        }
    }

    /**
     * Draws the specified String with bitmap font.
     *
     * @param g        Graphics
     * @param s        Text
     * @param x        , y target position
     * @param font     Extra pixel space between characters
     * @param style    Font style, up to 4 use the bold font, 12 and 20 the alternative font
     * @param align    1 centre, 2 right, 3 justify
     * @param spacing1 Width used for the alignment
     */
    public void drawText(Graphics g, String s, int x, int y, int font, int style, int align, int spacing1) {
        // Starts from the regular font and its metrics; the style test below may replace all of
        // them together.
        Image image = fontImage;
        byte lineSpacing1 = lineSpacing;
        byte advs[] = charAdvance;
        short oys[] = charOffsetY;
        int y1 = y;

        int length = s.length();
        if (length <= 0) {
            return;
        }
        byte glyphWidth = clipWidth;
        short oxs[] = charOffsetX;

        // Styles up to 4 switch image, glyph cell size, offsets and advances to the bold set as a
        // group, so the metrics always match the sheet being drawn.
        if (style <= 4) {
            lineSpacing1 = boldClipHeight;
            advs = boldCharAdvance;
            oys = boldOffsetY;

            if (style == 0) {
                image = fontLargeImage;
            } else {
                image = fontLargeAlpha;
            }
            glyphWidth = boldClipWidth;
            oxs = boldOffsetX;
        } else if (style == 12 || style == 20) {
            image = altFontImage;
        }
        // Extra spacing in fixed point with 12 fraction bits, matching penX.
        int step = font << 12;

        if (align == 1) {
            // Alignment only shifts the start point by half or all of spacing1; the text width is
            // not subtracted.
            x += spacing1 >> 1;
        } else if (align == 2) {
            x += spacing1;
        } else if (align == 3 && length > 1) {
            // spread the extra width evenly between the characters
            step += (spacing1 << 12) / (length - 1);
            if (step < 0) {
                step = 0;
            }
        }
        // pen position in fixed point with 12 fraction bits
        int penX = x << 12;
        for (int index = 0; index < length; index++) {
            // Only the low 8 bits pick the glyph, so every metric table must hold 256 entries.
            int glyph = s.charAt(index) & 0xff;
            int drawX = penX >> 12;
            // Limits drawing to one glyph cell so only that glyph of the sheet shows. The clip is
            // not restored, so g keeps the last glyph's clip after the method returns.
            g.setClip(drawX, y, glyphWidth, lineSpacing1);
            // The offsets move the sheet so the wanted glyph lands at drawX, y; anchor 20 is TOP |
            // LEFT.
            g.drawImage(image, drawX - oxs[glyph], y1 - oys[glyph], 20);
            // Keeping the pen in fixed point lets fractional justify gaps build up evenly instead
            // of being truncated at every character.
            penX += (advs[glyph] << 12) + step;
        }
    }

    /**
     * Wraps the specified string at spaces and at "\N" markers and returns the lines in an array.
     *
     * @param s            Text
     * @param width_pixel  Target width
     * @param font         Font, values below 8 use the bold font without extra spacing
     * @param spacingPixel Pixel space between characters
     * @param align        Alignment of the lines
     * @param splitAt      Not used
     * @return the lines of the wrapped text
     */
    public String[] wrapText(String s, int width_pixel, int font, int spacingPixel, int align, char splitAt) {
        // Fonts below 8 switch to bold advances and drop the extra spacing, so both passes measure
        // the same way.
        keypadIndex = 0;
        byte lineSpacing1 = lineSpacing;
        byte advs[] = charAdvance;
        if (font < 8) {
            lineSpacing1 = boldClipHeight;
            advs = boldCharAdvance;
            spacingPixel = 0;
        }
        int charCount = s.length();
        int linePixel = 0;
        int lastSpaceAt = -1;
        int tempLinePixel = 0;
        int c = 0;
        boolean stop = false;
        byte cChar;

        // first pass: count the lines
        for (int i = 0; i < charCount; i++) {
            char ch = s.charAt(i);
            cChar = advs[ch & 255];
            if (ch == ' ') {
                // Width is checked only when a space is reached. If the line up to here is too
                // wide and an earlier space exists, the line ends at that space. Setting i back to
                // it makes the loop's i++ resume on the following word. A single word wider than
                // the limit is never split.
                if (lastSpaceAt != -1 && linePixel > width_pixel) {
                    stop = true;
                    i = lastSpaceAt;
                    linePixel = tempLinePixel;
                    lastSpaceAt = -1;
                } else {
                    lastSpaceAt = i;
                    tempLinePixel = linePixel;
                }
            } else if (i == charCount - 1) {
                // The last character is checked with its own advance added, so a final word that
                // overflows is moved to a new line.
                if (lastSpaceAt != -1 && linePixel + cChar > width_pixel) {
                    stop = true;
                    i = lastSpaceAt;
                    linePixel = tempLinePixel;
                    lastSpaceAt = -1;
                }
            } else if (ch == '\\' && i < charCount - 1 && s.charAt(i + 1) == 'N') {
                if (linePixel > width_pixel && lastSpaceAt != -1) {
                    stop = true;
                    i = lastSpaceAt;
                    linePixel = tempLinePixel;
                    lastSpaceAt = -1;
                } else {
                    // A "\N" marker always ends the line; i++ skips the N so it is not measured.
                    stop = true;
                    i++;
                    lastSpaceAt = -1;
                }
            }
            // A break or the last character closes a line and counts it. linePixel restarts, and
            // the spacingPixel added just after means each new line starts at spacingPixel.
            if (!stop && i != charCount - 1) {
                linePixel += cChar;
            } else {
                c++;
                linePixel = 0;
                stop = false;
            }
            linePixel += spacingPixel;
        }

        // second pass: collect the lines
        String resultS[] = new String[c];
        int lineAlign = align;
        int lineIndex = 0;
        int startLine = 0;
        int nextLine = 0;
        String line = "";
        linePixel = 0;
        lastSpaceAt = -1;
        tempLinePixel = 0;
        stop = false;
        // line holds the characters from startLine on, and nextLine records where the following
        // line starts in s, so a cut can be made relative to startLine.
        for (int j = 0; j < charCount; j++) {
            char ch = s.charAt(j);
            cChar = advs[ch & 255];
            if (ch == ' ') {
                if (lastSpaceAt != -1 && linePixel > width_pixel) {
                    stop = true;
                    nextLine = lastSpaceAt + 1;
                    j = lastSpaceAt;
                    linePixel = tempLinePixel;
                    // cut the line before the last space
                    line = line.substring(0, lastSpaceAt - startLine);
                    lastSpaceAt = -1;
                } else {
                    lastSpaceAt = j;
                    tempLinePixel = linePixel;
                }
            } else if (j == charCount - 1) {
                if (lastSpaceAt != -1 && linePixel + cChar > width_pixel) {
                    stop = true;
                    nextLine = lastSpaceAt;
                    j = lastSpaceAt;
                    linePixel = tempLinePixel;
                    line = line.substring(0, lastSpaceAt - startLine);
                    lastSpaceAt = -1;
                }
            } else if (ch == '\\' && j < charCount - 1 && s.charAt(j + 1) == 'N') {
                if (linePixel > width_pixel && lastSpaceAt != -1) {
                    stop = true;
                    nextLine = lastSpaceAt + 1;
                    j = lastSpaceAt;
                    linePixel = tempLinePixel;
                    line = line.substring(0, lastSpaceAt - startLine);
                    lastSpaceAt = -1;
                } else {
                    stop = true;
                    // The next line starts after both characters of the marker.
                    nextLine = j + 2;
                    j++;
                    lastSpaceAt = -1;
                    if (lineAlign == 3) {
                        lineAlign = 0;
                    }
                }
            }
            if (!stop && j != charCount - 1) {
                line += ch;
                linePixel += cChar;
            } else {
                // When the last character closes the line it still belongs to it. When a break
                // closed it, the current character was a space or marker and is left out.
                if (!stop) {
                    line += ch;
                }
                resultS[lineIndex] = line;
                lineIndex++;
                // Per-line state is reset here, so each line starts with the caller's alignment.
                lineAlign = align;
                linePixel = 0;
                stop = false;
                startLine = nextLine;
                line = "";
            }
            linePixel += spacingPixel;
        }
        return resultS;
    }

    /**
     * Returns the pixel width of a string with bitmap font.
     *
     * @param s       Text
     * @param spacing Pixel space between characters
     * @param bold    true for the bold font
     * @return
     */
    public int measureText(String s, int spacing, boolean bold) {
        int length = s.length();
        // Counts spacing once per gap between characters, so an empty string yields -spacing.
        int width = (length - 1) * spacing;
        if (bold) {
            for (int i = 0; i < length; i++) {
                width += boldCharAdvance[s.charAt(i) & 0xff];
            }
        } else {
            for (int i = 0; i < length; i++) {
                width += charAdvance[s.charAt(i) & 0xff];
            }
        }
        return width;
    }

    /**
     * Clips a text from a rectangle or from the start point to keep within
     * the limited area.
     *
     * @param s       Text
     * @param x       Start point, characters left of zero are skipped
     * @param spacing Pixel space between characters
     * @param style   Font style, up to 4 use the bold font
     * @param width   Target width
     * @return Clipped text
     */
    public String clipText(String s, int x, int spacing, int style, int width) {
        String ret = "";
        byte[] advances = charAdvance;

        int length = s.length();
        if (length <= 0) {
            return ret;
        }
        if (style <= 4) {
            advances = boldCharAdvance;
        }

        // x tracks where the current character starts. Characters starting left of zero are
        // skipped but still move x. Each visible character spends its advance plus spacing from
        // width, and the text is cut at the first one that does not fit. For example x = -15 with
        // 8-pixel advances skips the characters at -15 and -7 and keeps the one at 1.
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            int w = (advances[ch & 0xff] + spacing);
            if (x >= 0) {
                width -= w;
                if (width < 0) {
                    return ret;
                }
                ret += ch;
            }
            x += w;
        }
        return ret;
    }

    /**
     * Advances from x by the character widths and returns the first
     * position that is not left of zero.
     *
     * @param s       Text
     * @param x       Start point
     * @param spacing Pixel space between characters
     * @param style   Font style, up to 4 use the bold font
     * @param width   Not used
     * @return the position, or 0 if none is reached
     */
    public int findCharIndex(String s, int x, int spacing, int style, int width) {
        byte[] advances = charAdvance;

        int length = s.length();
        if (length <= 0) {
            return 0;
        }
        if (style <= 4) {
            advances = boldCharAdvance;
        }

        // Returns the start of the first character at or right of zero; with x = -15 and 8-pixel
        // advances that is 1. A start point already at zero or above is returned unchanged, and 0
        // comes back if every character starts left of zero.
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            int w = (advances[ch & 0xff] + spacing);
            if (x >= 0) {
                return x;
            }
            x += w;
        }
        return 0;
    }

    /**
     * Builds one of the ranking tables and returns the position of the
     * player's or team's entry in it.
     *
     * @param type   83, 68 or 69 selects the table
     * @param load   true to rebuild the table from the names
     * @param addPoints true to add the points of the result to the totals
     * @return the position in the table
     */
    public int rankEntries(int type, boolean load, boolean addPoints) {

        // Stat keys read through getValue: key 8 gives the player's driver id, key 9 the player's
        // team id.
        int teamSlot = 9;
        int driverSlot = 8;

        playerDriver = getValue(driverSlot);
        teamIndex = getValue(teamSlot);
        int driversPerTeam = 2;

        assetsLoaded = true;

        // Base key for per-driver points: driver id n is read at getValue(34 + n) and written at
        // setValue(34 + n). Team totals are written at 24 + 34 + team.
        int pointsSlot = 34;
        // Arrays are created only once, so their contents last between calls. The type 83 branch
        // without load depends on this, because it reuses the rowDrivers order from an earlier
        // call.
        if (itemLabels == null) {
            itemLabels = new String[24];
        }
        if (rowTeams == null) {
            rowTeams = new int[24];
        }
        if (rowDrivers == null) {
            rowDrivers = new int[24];
        }
        if (rowPoints == null) {
            rowPoints = new int[24];
        }
        if (rowTotals == null) {
            rowTotals = new int[24];
        }
        if (teamLabels == null) {
            teamLabels = new String[12];
        }
        if (teamRowIds == null) {
            teamRowIds = new int[12];
        }
        if (teamRowPoints == null) {
            teamRowPoints = new int[12];
        }
        if (rowFlags == null) {
            rowFlags = new int[24];
        }

        for (int i = 0; i < teamNames.length; i++) {
            teamLabels[i] = teamNames[i];
        }
        int sortedDrivers[] = new int[rowTotals.length];
        // rowFlags is refilled from driverFlags on every call so it can be carried along by the sorts
        // below.
        for (int i = 0; i < names.length; i++) {
            rowFlags[i] = driverFlags[i];
        }

        if (type == 83) {
            if (load) {

                // rowTeams pairs the drivers into teams (i / 2: ids 0 and 1 form team 0, ids 2 and
                // 3 team 1), rowDrivers keeps the id, and rowTotals holds the stored score.
                for (int i = 0; i < names.length; i++) {
                    itemLabels[i] = names[i];
                    rowTeams[i] = i / driversPerTeam;
                    rowDrivers[i] = i;
                    rowTotals[i] = getValue(pointsSlot + rowDrivers[i]);

                }
                // Alphabetical bubble sort that moves all parallel arrays in step. Every one of
                // the 24 labels must be non-null here, so names needs at least 24 entries.
                for (int i = 0; i < itemLabels.length - 1; i++) {
                    for (int j = 0; j < itemLabels.length - 1; j++) {
                        if (itemLabels[j + 1].compareTo(itemLabels[j]) < 0) {
                            String temp = itemLabels[j];
                            itemLabels[j] = itemLabels[j + 1];
                            itemLabels[j + 1] = temp;
                            int tempInt = rowTeams[j];
                            rowTeams[j] = rowTeams[j + 1];
                            rowTeams[j + 1] = tempInt;
                            tempInt = rowDrivers[j];
                            rowDrivers[j] = rowDrivers[j + 1];
                            rowDrivers[j + 1] = tempInt;
                            tempInt = rowTotals[j];
                            rowTotals[j] = rowTotals[j + 1];
                            rowTotals[j + 1] = tempInt;
                            tempInt = rowFlags[j];
                            rowFlags[j] = rowFlags[j + 1];
                            rowFlags[j + 1] = tempInt;
                        }
                    }
                }
                // The score sort swaps only on a strict less-than, so it is stable: entries with
                // equal scores keep the alphabetical order from the previous sort.
                for (int i = 0; i < rowTotals.length - 1; i++) {
                    for (int j = 0; j < rowTotals.length - 1; j++) {
                        if (rowTotals[j] < rowTotals[j + 1]) {
                            String temp = itemLabels[j];
                            itemLabels[j] = itemLabels[j + 1];
                            itemLabels[j + 1] = temp;
                            int tempInt = rowTeams[j];
                            rowTeams[j] = rowTeams[j + 1];
                            rowTeams[j + 1] = tempInt;
                            tempInt = rowTotals[j];
                            rowTotals[j] = rowTotals[j + 1];
                            rowTotals[j + 1] = tempInt;
                            tempInt = rowDrivers[j];
                            rowDrivers[j] = rowDrivers[j + 1];
                            rowDrivers[j + 1] = tempInt;
                            tempInt = rowFlags[j];
                            rowFlags[j] = rowFlags[j + 1];
                            rowFlags[j + 1] = tempInt;
                        }
                    }
                }
                for (int i = 0; i < rowTotals.length; i++) {
                    sortedDrivers[i] = rowDrivers[i];
                }
            } else {

                // Without load, scores are reread in the stored rowDrivers order. Only rowTotals, the
                // id copy sortedDrivers and rowFlags are reordered; labels, rows and flags keep their earlier
                // order.
                for (int i = 0; i < names.length; i++) {
                    rowTotals[i] = getValue(pointsSlot + rowDrivers[i]);
                }
                for (int i = 0; i < rowTotals.length; i++) {
                    sortedDrivers[i] = rowDrivers[i];
                }
                for (int i = 0; i < rowTotals.length - 1; i++) {
                    for (int j = 0; j < rowTotals.length - 1; j++) {
                        if (rowTotals[j] < rowTotals[j + 1]) {
                            int temp = rowTotals[j];
                            rowTotals[j] = rowTotals[j + 1];
                            rowTotals[j + 1] = temp;
                            int tempInt = sortedDrivers[j];
                            sortedDrivers[j] = sortedDrivers[j + 1];
                            sortedDrivers[j + 1] = tempInt;
                            tempInt = rowFlags[j];
                            rowFlags[j] = rowFlags[j + 1];
                            rowFlags[j + 1] = tempInt;
                        }
                    }
                }
            }
            // Position of the player's id in the score order.
            for (int i = 0; i < 24; i++) {
                if (sortedDrivers[i] == playerDriver) {
                    return i;
                }
            }
        } else if (type == 68) {

            // For each finishing position j, search for the slot k whose raceScreen.getValue(2, k) equals j +
            // 1, then take that slot's driver through gridOrder. raceScreen.getValue(2, k) is therefore treated
            // as a one-based position.
            for (int j = 0; j < itemLabels.length; j++) {
                for (int k = 0; k < itemLabels.length; k++) {

                    if (raceScreen.getValue(2, k) - 1 == j) {
                        itemLabels[j] = names[gridOrder[k]];
                        rowTeams[j] = driverTeams[gridOrder[k]];
                        rowDrivers[j] = gridOrder[k];
                        rowFlags[j] = driverFlags[gridOrder[k]];
                        int points = 0;
                        // Points by finishing position: 25 for first down to 1 for tenth, and 0
                        // below tenth.
                        switch (j) {
                            case 0:
                                points = 25;
                                break;
                            case 1:
                                points = 18;
                                break;
                            case 2:
                                points = 15;
                                break;
                            case 3:
                                points = 12;
                                break;
                            case 4:
                                points = 10;
                                break;
                            case 5:
                                points = 8;
                                break;
                            case 6:
                                points = 6;
                                break;
                            case 7:
                                points = 4;
                                break;
                            case 8:
                                points = 2;
                                break;
                            case 9:
                                points = 1;
                                break;
                            default:
                                points = 0;
                                break;
                        }
                        // Adds the points to the driver's total and its team's total, then writes
                        // both totals back to storage.
                        if (addPoints) {
                            rowPoints[j] = points;
                            driverPoints[rowDrivers[j]] += points;
                            teamPoints[rowTeams[j]] += points;
                            setValue(pointsSlot + rowDrivers[j], driverPoints[rowDrivers[j]]);
                            setValue(24 + 34 + rowTeams[j], teamPoints[rowTeams[j]]);
                        }
                    }
                }
            }
            // Adjusts careerSkill by the player's place: +4 for the top three, -4 below seventh,
            // then clamped to 200..300. For example 298 after a win becomes 302 and is cut to 300.
            for (int j = 0; j < itemLabels.length; j++) {
                if (rowDrivers[j] == playerDriver) {
                    if (j < 3) {
                        careerSkill += 4;
                    }
                    if (j > 6) {
                        careerSkill -= 4;
                    }
                    if (careerSkill > 300) {
                        careerSkill = 300;
                    }
                    if (careerSkill < 200) {
                        careerSkill = 200;
                    }
                }
            }
            setValue(107, careerSkill);
            saveState();

        } else if (type == 69) {

            // Team standings use the same two-step order as drivers: alphabetical first, then a
            // stable sort by points, highest first.
            for (int i = 0; i < teamNames.length; i++) {
                teamRowIds[i] = i;
                teamRowPoints[i] = teamPoints[i];

            }
            for (int i = 0; i < teamLabels.length - 1; i++) {
                for (int j = 0; j < teamLabels.length - 1; j++) {
                    if (teamLabels[j + 1].compareTo(teamLabels[j]) < 0) {
                        String temp = teamLabels[j];
                        teamLabels[j] = teamLabels[j + 1];
                        teamLabels[j + 1] = temp;
                        int temp2 = teamRowIds[j];
                        teamRowIds[j] = teamRowIds[j + 1];
                        teamRowIds[j + 1] = temp2;
                        temp2 = teamRowPoints[j];
                        teamRowPoints[j] = teamRowPoints[j + 1];
                        teamRowPoints[j + 1] = temp2;
                    }
                }
            }
            for (int i = 0; i < teamRowPoints.length - 1; i++) {
                for (int j = 0; j < teamRowPoints.length - 1; j++) {
                    if (teamRowPoints[j] < teamRowPoints[j + 1]) {
                        String temp = teamLabels[j];
                        teamLabels[j] = teamLabels[j + 1];
                        teamLabels[j + 1] = temp;
                        int temp2 = teamRowIds[j];
                        teamRowIds[j] = teamRowIds[j + 1];
                        teamRowIds[j + 1] = temp2;
                        temp2 = teamRowPoints[j];
                        teamRowPoints[j] = teamRowPoints[j + 1];
                        teamRowPoints[j + 1] = temp2;
                    }
                }
            }
            // Position of the player's team in the standings.
            for (int i = 0; i < 24; i++) {
                if (teamRowIds[i] == teamIndex) {
                    return i;
                }
            }
        }
        // Type 68, any other type, and a search that finds nothing all return 0.
        return 0;
    }

    /**
     * Builds a finishing order of packed times with the player's real time among simulated ones,
     * and returns the player's place, or -1 if no entry matches playerDriver.
     */
    public int findPlayerRank() {

        if (rowTeams == null) {
            rowTeams = new int[24];
        }
        if (rowDrivers == null) {
            rowDrivers = new int[24];
        }
        if (itemLabels == null) {
            itemLabels = new String[24];
        }
        if (rowFlags == null) {
            rowFlags = new int[24];
        }
        // recordTimes is created fresh on every call, unlike the other arrays, which are kept.
        recordTimes = new int[24];

        for (int i = 0; i < 24; i++) {
            rowFlags[i] = driverFlags[i];
            // Group and id come from modelNumbers, using the same pairing into groups as
            // rankEntries.
            rowTeams[i] = (modelNumbers[i] - 1) >> 1;
            rowDrivers[i] = (modelNumbers[i] - 1);
            if (rowDrivers[i] == playerDriver) {
                // Three byte fields packed as first << 16 | second << 8 | third, so plain int
                // comparison orders by the first field, then the second, then the third.
                recordTimes[i] = (0x000000ff & raceScreen.getValue(28, 0)) << 16 | (0x000000ff & raceScreen.getValue(29, 0)) << 8 | (0x000000ff & raceScreen.getValue(30, 0));
                if (raceScreen.didNotFinish) {
                    // 999999999 is larger than any packed value (at most 0xFFFFFF), so this entry
                    // sorts last.
                    recordTimes[i] = 999999999;
                }

                itemLabels[i] = names[playerDriver];

            } else {
                itemLabels[i] = names[modelNumbers[i] - 1];
                // For example row 0 with aiSkill 0 gives 6 + 6 + 98 / 10 + 256 >> 3 = 6 + 6 + 9 + 32
                // = 53. A higher total makes a shorter simulated time.
                int totalScore = gripRatings[i] + accelRatings[i] + (driverSkills[i] / 10) + (topSpeeds[i] >> 3) + (aiSkill / 10);
                int time = 74 + (62 - totalScore);
                // Continuing the example, time = 74 + (62 - 53) = 83, packed as 1 in the top field
                // and 23 in the middle field. The low byte comes from nextRandom(29 + 26).
                recordTimes[i] = (0x000000ff & (time / 60)) << 16 | (0x000000ff & (time - ((time / 60) * 60))) << 8 | (0x000000ff & nextRandom(29 + (totalScore >> 1)));
            }
        }
        // Compares every pair (i, j) and swaps whenever recordTimes[j] > recordTimes[i]. Over the
        // full double loop this leaves recordTimes in ascending order, fastest first, with labels,
        // groups, ids and rowFlags moved along.
        for (int i = 0; i < recordTimes.length; i++) {
            for (int j = 0; j < recordTimes.length; j++) {
                if (recordTimes[j] > recordTimes[i]) {
                    int temp2 = recordTimes[i];
                    String tempString = itemLabels[i];
                    int tempInt = rowTeams[i];
                    int tempInt2 = rowDrivers[i];
                    recordTimes[i] = recordTimes[j];
                    itemLabels[i] = itemLabels[j];
                    rowTeams[i] = rowTeams[j];
                    rowDrivers[i] = rowDrivers[j];
                    recordTimes[j] = temp2;
                    itemLabels[j] = tempString;
                    rowTeams[j] = tempInt;
                    rowDrivers[j] = tempInt2;
                    int tempIntx = rowFlags[i];
                    rowFlags[i] = rowFlags[j];
                    rowFlags[j] = tempIntx;
                }
            }
        }
        // Place of the player's id in the sorted order.
        for (int i = 0; i < recordTimes.length; i++) {
            if (rowDrivers[i] == playerDriver) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Builds each screen of a menu-driven game canvas. changeScreen first releases the previous
     * screen's images, sprite store, wrapped text and race screen. It then either diverts once to screen 7,
     * remembering the requested id, or runs that screen's setup. Setup can mean a selectable list
     * through configure, scrolling text through mainText.setup, a ranked table through rankEntries and
     * fitColumns, a two-column record list in timesPanel, or a reset of persisted values. Screens share
     * one set of layout fields (topY, barHeight, lineGap, dragLimit, maxScroll, scrollRow) and one
     * itemIds array, so each screen overwrites what the last one left. Settings live in numbered slots
     * read with getValue, written with setValue and flushed with saveState.
     */


    /**
     * Layout and list state live in instance fields that every screen change overwrites. Arrays such
     * as itemLabels, rowDrivers and teamLabels are allocated lazily by the first screen that needs them
     * and kept afterwards. trackWeather, itemIds, trophyPlaces, names, teamNames, driverFlags,
     * gridOrder, recordTimes and rowTotals are only read or written here and never allocated, so they
     * must already exist before a screen that touches them is built.
     */

    /**
     * Switches to screenId and rebuilds its state. Shared teardown runs first, then the chrome
     * images load for every screen except 1, 3, 5 and 60, then exactly one per-screen branch sets
     * up lists, text or persisted values. Screens 3 and 5 may call changeScreen again from inside
     * this call when their image fails to load. The nested call leaves this.state at its own id,
     * so the outer call falls through the remaining branches and only sets screenReady again.
     */
    public void changeScreen(int screenId) {
        // screenReady stays false while images are dropped and rebuilt, and is set true again only
        // at the end or on the screen 7 diversion.
        this.screenReady = false;
        try {
            Thread.sleep(500);
        }
        catch (Exception exception) {}
        this.state = screenId;
        // logoImage is left out of the release list below, so it survives most changes. Only
        // screen 60 drops it here, and screen 60's own branch drops it again.
        if (this.state == 60) {
            this.logoImage = null;
        }
        this.cachedImage = null;
        this.lockImage = null;
        this.dryImage = null;
        this.wetImage = null;
        this.iconImage5 = null;
        this.footerImage = null;
        this.backgroundImage = null;
        this.overlayImage = null;
        this.teamIcons = null;
        this.arrowImage = null;
        this.imageMb5 = null;
        this.imageMb4 = null;
        this.imageMb6 = null;
        this.focusImage = null;
        this.focusImageLeft = null;
        this.focusImageRight = null;
        // The sprite store gets an explicit release before the reference is cleared, rather than
        // only losing the reference.
        if (this.flagStore != null) {
            this.flagStore.release();
            this.flagStore = null;
        }
        this.wrappedLines = null;
        // The race screen is kept alive while paused and when moving to screens 60 or 64. On any other
        // change it is disposed but the reference is kept.
        if (!this.paused && this.raceScreen != null && this.state != 60 && this.state != 64) {
            this.raceScreen.unload();
        }
        this.textScrollX = 0;
        this.textScrollStep = this.defaultSpeed;
        // System.gc is requested twice with a short sleep between, so images released above can be
        // collected before the new screen loads its own.
        this.resetFlags();
        System.gc();
        try {
            Thread.sleep(100);
        }
        catch (Exception exception) {}
        System.gc();
        this.frameTick = 0;
        this.loadingStep = 0;
        this.keypadIndex = 0;
        // Status text is cleared here with all -1 values. Each branch below sets its own soft-key
        // labels, and screens without a setStatusText call keep this empty state.
        this.setStatusText(-1, -1, -1, false);
        this.hasSoftkeys = false;
        // The diversion happens after teardown, so screen 7 starts with no images loaded. The
        // requested id waits in pendingScreen and none of the setup below runs.
        if (this.transitionPending) {
            this.transitionPending = false;
            this.pendingScreen = screenId;
            this.state = 7;
            this.setStatusText(-1, -1, 8, true);
            this.screenReady = true;
            return;
        }
        this.tapTimer = -1;
        this.pendingReturn = false;
        // Screens 1, 3, 5 and 60 draw without the shared frame. Every other screen loads it. The
        // MB and footer images were nulled above, so they reload on each change. dotImage,
        // backgroundTile and backImage are not in the release list, so after the first load their
        // null checks skip them.
        switch (this.state) {
            case 1: 
            case 3: 
            case 5: 
            case 60: {
                break;
            }
            default: {
                if (this.imageMb5 == null) {
                    this.imageMb5 = this.loadImage("MB5");
                }
                if (this.imageMb4 == null) {
                    this.imageMb4 = this.loadImage("MB4");
                }
                if (this.imageMb6 == null) {
                    this.imageMb6 = this.loadImage("MB6");
                }
                if (this.focusImage == null) {
                    this.focusImage = this.loadImage("MB2");
                }
                if (this.focusImageLeft == null) {
                    this.focusImageLeft = this.loadImage("MB1");
                }
                if (this.focusImageRight == null) {
                    this.focusImageRight = this.loadImage("MB3");
                }
                if (this.dotImage == null) {
                    this.dotImage = this.loadImage("PD");
                }
                if (this.backgroundTile == null) {
                    this.backgroundTile = this.loadImage("BR");
                }
                if (this.backImage == null) {
                    this.backImage = this.loadImage("BB");
                }
                if (this.footerImage == null) {
                    this.footerImage = this.loadImage("PI");
                }
                // The header and footer heights follow the tile image. With a 24-pixel BR tile,
                // barHeight, logoY and topY all become 24. Without the tile all three fall back to
                // 32.
                this.logoY = 32;
                if (this.backgroundTile != null) {
                    int tileHeight = this.backgroundTile.getHeight();
                    this.barHeight = tileHeight;
                    this.logoY = tileHeight;
                    this.topY = tileHeight;
                } else {
                    this.topY = this.barHeight = this.logoY;
                }
                this.buttonCount = 12;
                this.cursorOffset = 0;
            }
        }
        int itemCount = 0;
        int lineHeight = this.lineSpacing + 6;
        // Screen 24 starts track selection on state 0, fixes the track at 4 and clears the
        // 20-entry trackWeather. trackWeather must already hold at least 20 entries.
        if (this.state == 24) {
            this.cursorIndex = getValue(4);
            this.trackIndex = 0;
            this.choosingLaps = false;
            this.lapCount = getValue(11);
            // The curve is sampled once to build trackOutline, and its buffers are released right
            // after. Only the sampled array and its summed length are kept.
            SplineCurve splineCurve = new SplineCurve(this);
            splineCurve.loadFromResource("TRACKS", this.trackIndex, false);
            splineCurve.setScale(600);
            this.trackOutline = splineCurve.sample(this.width >> 2, 70);
            this.outlineLength = 0;
            // every third entry of the sampled path holds a segment length
            for (int i = 2; i < this.trackOutline.length; i += 3) {
                this.outlineLength += this.trackOutline[i];
            }
            splineCurve.reset();
            splineCurve = null;
            this.lockImage = this.loadImage("LCK");
            for (int i = 0; i < 20; ++i) {
                this.trackWeather[i] = -1;
            }
            this.weather = 4;
            this.dryImage = this.loadImage("W1");
            this.wetImage = this.loadImage("W2");
            // After trackWeather is cleared to -1, only the slot for the current track keeps a weather
            // number.
            this.trackWeather[this.trackIndex] = this.weather;
            if (this.temperatures == null) {
                this.temperatures = new int[20][3];
            }
            for (int i = 0; i < 20; ++i) {
                this.temperatures[i][0] = -1;
            }
            // temperatures must be marked with -1 in column 0 before computeTemperatures runs.
            this.computeTemperatures();
            String string = this.getString(237);
            byte rowHeight = this.boldClipHeight;
            // Splits the height left after the header, footer, a bold row, the quarter-width
            // preview, three lineSpacings and the W1 image plus 2 into ten gaps. Example:
            // height 320, barHeight and topY 24, boldClipHeight 14, width 240 (preview
            // 60), lineSpacing 10, W1 height 16 gives (320 - 48 - 122) / 10 = 15.
            this.lineGap = (this.height - this.barHeight - this.topY - (rowHeight + (this.width >> 2) + (this.lineSpacing << 1) + this.lineSpacing + (this.dryImage.getHeight() + 2))) / 10;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            // Text starts below the bold row, four gaps, 2 pixels and the preview, pulled up by
            // one lineSpacing. The mainText box then runs from there to the footer.
            int textY = this.topY + rowHeight + (this.lineGap << 2) + 2 + (this.width >> 2) - this.lineSpacing;
            int textHeight = this.height - textY - this.barHeight + this.lineSpacing;
            this.mainText.setup(string, 2 + (this.margin >> 1), textY, this.width - this.margin - 4, textHeight, 8, 0, 1, 0);
            this.setStatusText(3, 5, -1, false);
        } else if (this.state == 64) {
            String string;
            this.setStatusText(-1, -1, -1, false);
            this.softKeysSet = false;
            String string2 = "";
            int rank = 0;
            if (this.nextMode != 0) {
                rank = this.rankEntries(83, false, false);
            }
            // nextMode is already required to be non-zero, so the inner nextMode == 0 tests never
            // pass. The condition reduces to: at least three earlier attempts, and a positive gap,
            // taken against rowTotals[1] when rank is 0 and against rowTotals[rank] otherwise.
            if (this.nextMode != 0 && this.attemptCount >= 3 && (this.nextMode == 0 || rank != 0 || this.rowTotals[0] - this.rowTotals[1] > 0) && (this.nextMode == 0 || rank == 0 || this.rowTotals[0] - this.rowTotals[rank] > 0)) {
                // variant comes from nextRandom(2) and is then used as an offset into pairs of
                // strings, 259 and 260 or 261 and 262.
                int variant = this.nextRandom(2);
                if (rank == 0) {
                    // A lead of 1 to 9 gets template 263 with the number placed between its P1 and
                    // P3 pieces. Example: rowTotals[0] = 50 and rowTotals[1] = 44 put " 6" between the
                    // two pieces. A bigger lead gets one of strings 259 or 260 instead.
                    if (this.rowTotals[0] - this.rowTotals[1] < 10 && this.rowTotals[0] - this.rowTotals[1] > 0) {
                        String string3 = this.getString(263);
                        String string4 = this.replaceSegment(string3, "<P1>", "<P1E>", true);
                        String string5 = string4 + " " + (this.rowTotals[0] - this.rowTotals[1]);
                        string5 = string5 + this.replaceSegment(string3, "<P3>", "<P3E>", true);
                        string = string5;
                    } else {
                        string = this.getString(259 + variant);
                    }
                } else {
                    String string6 = this.getString(261 + variant);
                    if (variant == 0) {
                        String string7 = this.replaceSegment(string6, "<P1>", "<P1E>", true);
                        string7 = string7 + " " + (this.rowTotals[0] - this.rowTotals[rank]);
                        string7 = string7 + this.replaceSegment(string6, "<P3>", "<P3E>", true);
                        string = string7;
                    } else {
                        String string8 = string2 + " " + (this.rowTotals[0] - this.rowTotals[rank]);
                        string8 = string8 + this.replaceSegment(string6, "<P2>", "<P2E>", true);
                        string = string8;
                    }
                }
            } else {
                // The first three visits always land here, because attemptCount is checked before
                // it is incremented: counts 0, 1 and 2 pick one of strings 224 to 227.
                string = this.getString(224 + this.nextRandom(4));
            }
            // The visit counter is written to slot 13 here. saveState is not called in this
            // branch.
            ++this.attemptCount;
            setValue(13, this.attemptCount);
            this.contentHeight = 0;
            int logoHeight = 0;
            this.logoImage = this.loadImage("LOGO");
            if (this.logoImage != null) {
                // The logo reserves its own height plus a quarter of topY. Example: a 60-pixel
                // logo with topY 24 reserves 66.
                logoHeight = this.logoImage.getHeight() + (this.topY >> 2);
            }
            this.wrappedLines = this.wrapText(string, this.width - (this.margin << 1), 8, 0, 0, ' ');
            int lineCount = this.wrappedLines.length;
            // Each wrapped line takes lineSpacing + 6, plus two more lineSpacings of padding.
            // Example: 4 lines at lineSpacing 10 give 4 * 16 + 20 = 84.
            this.contentHeight = lineCount * (this.lineSpacing + 6) + this.lineSpacing + this.lineSpacing;
            // The + binds tighter than >>, so the whole sum is halved to centre the box. Example:
            // (320 - 24 - 84 + 66) >> 1 = 139.
            this.mainText.setup(string, this.margin >> 1, this.height - this.barHeight - this.contentHeight + logoHeight >> 1, this.width - this.margin, this.contentHeight, 8, 0, 1, 0);
        } else if (this.state == 60) {
            this.restoreSoftKeys = false;
            this.iconImage1 = null;
            this.lastScreen = this.state;
            this.menuFocus = -1;
            this.paused = false;
            this.itemLabels = null;
            this.rowDrivers = null;
            this.rowTeams = null;
            this.temperatures = null;
            this.teamRowPoints = null;
            this.teamLabels = null;
            this.teamRowIds = null;
            this.logoImage = null;
            this.lockImage = null;
            this.backgroundImage = null;
            this.dotImage = null;
            this.overlayImage = null;
            this.teamIcons = null;
            if (this.soundMode == 1) {
                ++this.raceMusic;
                if (this.raceMusic == 5) {
                    this.raceMusic = 0;
                }
                this.playMusic(1 + this.raceMusic);
            }
        } else if (this.state == 1) {
            this.loadFonts();
            String langList = this.midlet.getAppProperty("C2M-LangList");
            if (langList != null && langList.length() != 0) {
                for (int i = 0; i < localeCodes.length; ++i) {
                    // A code is kept when the list names it. Entry 0 is also kept when the list
                    // names en-US. Every other entry is nulled, and when the property is missing
                    // or empty nothing is removed.
                    if (langList.indexOf(localeCodes[i]) != -1 || i <= 0 && langList.indexOf("en-US") != -1) continue;
                    localeCodes[i] = null;
                }
            }
            // If the first locale survived but has no matching C2M-URL- property, it is renamed
            // en-US, so that the lookup on screen 65 builds the property name from en-US.
            if (localeCodes[0] != null) {
                String url = this.midlet.getAppProperty("C2M-URL-" + localeCodes[0]);
                if (url == null || url.length() == 0) {
                    localeCodes[0] = "en-US";
                }
            }
            // The last locale is always removed, whatever the property lists.
            localeCodes[6] = null;
            this.langIndex = 0;
            this.iconImage1 = this.loadImage("T2");
            this.arrowImage = this.loadImage("L1");
            this.timesPanel = new ScrollPanel(this);
        } else if (this.state == 2) {
            // Only entries 0 to 5 are counted. Entry 6 is always null after screen 1.
            int count = 0;
            if (localeCodes[0] != null) {
                ++count;
            }
            if (localeCodes[1] != null) {
                ++count;
            }
            if (localeCodes[2] != null) {
                ++count;
            }
            if (localeCodes[3] != null) {
                ++count;
            }
            if (localeCodes[4] != null) {
                ++count;
            }
            if (localeCodes[5] != null) {
                ++count;
            }
            if (count < 2) {
                this.langIndex = 0;
                // The loop keeps overwriting langIndex, so it ends on the highest surviving index,
                // or stays 0 when every entry is null.
                for (int i = 0; i < localeCodes.length; ++i) {
                    if (localeCodes[i] == null) continue;
                    this.langIndex = i;
                }
                this.langChoice = this.langIndex;
                // Slot 1 is set to 1 and slot 2 gets the chosen index. Both are flushed by
                // saveState before loadStrings reloads text for that language.
                setValue(1, 1);
                setValue(2, this.langIndex);
                this.saveState();
                this.loadStrings(false);
                this.showPopupWithSeparator(this.getString(0), this.getString(1), this.getString(2), 6, 80, true, true, false, " ");
                // pendingReturn is the only state left for later handling. The early return skips
                // the per-screen code below and the final screenReady assignment.
                this.pendingReturn = true;
                return;
            }
            String[] stringArray = new String[count];
            int pos = 0;
            // itemIds maps each visible row back to its locale index. Example: with only codes 0
            // and 2 present, the rows are labelTable[0] and labelTable[8] and itemIds starts 0, 2.
            if (localeCodes[0] != null) {
                this.itemIds[pos] = 0;
                stringArray[pos++] = this.labelTable[0];
            }
            if (localeCodes[1] != null) {
                this.itemIds[pos] = 1;
                stringArray[pos++] = this.labelTable[4];
            }
            if (localeCodes[2] != null) {
                this.itemIds[pos] = 2;
                stringArray[pos++] = this.labelTable[8];
            }
            if (localeCodes[3] != null) {
                this.itemIds[pos] = 3;
                stringArray[pos++] = this.labelTable[12];
            }
            if (localeCodes[4] != null) {
                this.itemIds[pos] = 4;
                stringArray[pos++] = this.labelTable[16];
            }
            if (localeCodes[5] != null) {
                this.itemIds[pos] = 5;
                stringArray[pos++] = this.labelTable[20];
            }
            this.selectById(this.langIndex);
            if (this.langChoice != -1) {
                this.setStatusText(3, 5, -1, false);
            } else {
                this.setStatusText(3, -1, -1, false);
            }
            // When reached with buyState 9 the list sits below the header. Otherwise it starts at
            // the top of the screen and only leaves room for the footer.
            if (this.buyState == 9) {
                this.configure(this.margin >> 1, this.topY, this.width - this.margin, this.height - this.barHeight - this.topY, stringArray, 3, 0, this.listItemStyle, this.listFocusStyle, 2, this.menuFocus, 0, null, null, true, true);
            } else {
                this.configure(this.margin >> 1, 0, this.width - this.margin, this.height - this.barHeight, stringArray, 3, 0, this.listItemStyle, this.listFocusStyle, 2, this.menuFocus, 0, null, null, true, true);
            }
            stringArray = null;
        }
        if (this.state == 3) {
            this.iconImage1 = this.loadImage("L2");
            // When L2 cannot be loaded, control moves on to screen 1 through a nested changeScreen
            // call.
            if (this.iconImage1 == null) {
                this.changeScreen(1);
            }
        } else if (this.state == 6) {
            // Screens 6 and 80 load soundMode from slot 3 and store 1 there when the slot
            // holds 0.
            if (getValue(3) == 0) {
                this.soundMode = 1;
                setValue(3, this.soundMode);
            } else {
                this.soundMode = getValue(3);
            }
        } else if (this.state == 80) {
            if (getValue(3) == 0) {
                this.soundMode = 1;
                setValue(3, this.soundMode);
            } else {
                this.soundMode = getValue(3);
            }
        } else if (this.state == 5) {
            this.iconImage1 = this.loadImage("T1");
            this.logoImage = this.loadImage("LOGO");
            // When T1 is missing the nested call moves to screen 8. playMusic(0) below still runs
            // afterwards.
            if (this.iconImage1 == null) {
                this.changeScreen(8);
            }
            this.playMusic(0);
        } else if (this.state == 8) {
            this.buyState = 8;
            this.animating = false;
            this.assetsLoaded = false;
            this.logoImage = this.loadImage("LOGO");
            this.playMusic(0);
            // count always reaches five fixed rows, plus one when audio is off and one when a buy
            // URL exists. Example: audioOn with no buy URL gives five rows with ids 24, 20, 9, 23
            // and 22.
            int count = 0;
            ++count;
            if (!this.audioOn) {
                ++count;
            }
            ++count;
            boolean bl = this.hasBuyUrl();
            if (bl) {
                ++count;
            }
            ++count;
            ++count;
            ++count;
            String[] stringArray = new String[count];
            int pos = 0;
            stringArray[pos] = this.getString(50);
            this.itemIds[pos++] = 24;
            if (!this.audioOn) {
                stringArray[pos] = this.getString(44);
                this.itemIds[pos++] = 67;
            }
            stringArray[pos] = this.getString(25);
            this.itemIds[pos++] = 20;
            stringArray[pos] = this.getString(10);
            this.itemIds[pos++] = 9;
            stringArray[pos] = this.getString(15);
            this.itemIds[pos++] = 23;
            if (bl) {
                // The buy row uses readLabel instead of a string table entry, and its id is 65,
                // the screen that opens the platform URL.
                stringArray[pos] = this.readLabel();
                this.itemIds[pos++] = 65;
            }
            stringArray[pos] = this.getString(43);
            this.itemIds[pos++] = 22;
            this.selectById(this.menuFocus);
            // The list starts under a quarter of topY, the logo, and one extra bold row when audio
            // is on. Example: topY 24, logo 80, boldClipHeight 14 gives 6 + 80 + 14 = 100.
            int menuTop = this.topY >> 2;
            if (this.logoImage != null) {
                menuTop += this.logoImage.getHeight();
            }
            if (this.audioOn) {
                menuTop += this.boldClipHeight;
            }
            this.configure(this.margin >> 1, menuTop, this.width - this.margin, this.height - menuTop - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.menuFocus, 1, null, null, true, true);
            this.setStatusText(3, -1, -1, false);
            stringArray = null;
        } else if (this.state == 61) {
            if (this.soundMode == 1) {
                this.playMusic(0);
            }
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadImage(string, string));
            }
            // TIS0 is loaded as the base image. Frames 1 to 11 are derived from it through
            // loadImage under their own names.
            this.teamIcons = new Image[12];
            this.teamIcons[0] = this.loadImage("TIS0");
            for (int i = 1; i < 12; ++i) {
                this.teamIcons[i] = this.loadImage("TIS0", "TIS" + i);
            }
            this.scrollRow = 0;
            this.editedDriver = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.columnPaging = false;
            this.columns = 3;
            String string = "";
            if (this.itemLabels == null) {
                this.itemLabels = new String[24];
            }
            if (this.rowPoints == null) {
                this.rowPoints = new int[24];
            }
            if (this.rowTeams == null) {
                this.rowTeams = new int[24];
            }
            if (this.rowDrivers == null) {
                this.rowDrivers = new int[24];
            }
            if (this.teamLabels == null) {
                this.teamLabels = new String[12];
            }
            if (this.teamRowIds == null) {
                this.teamRowIds = new int[12];
            }
            if (this.teamRowPoints == null) {
                this.teamRowPoints = new int[12];
            }
            if (this.rowFlags == null) {
                this.rowFlags = new int[24];
            }
            // rowFlags starts as a copy of driverFlags, and the loop below overwrites only the
            // positions the race screen reports.
            for (int i = 0; i < 24; ++i) {
                this.rowFlags[i] = this.driverFlags[i];
            }
            // raceScreen.getValue(2, j) is 1-based: an entry of 1 places gridOrder[j] at position 0.
            // rowTeams halves the item index, so items 2k and 2k+1 share row k.
            for (int i = 0; i < this.gridOrder.length; ++i) {
                for (int j = 0; j < this.gridOrder.length; ++j) {
                    if (this.raceScreen.getValue(2, j) - 1 != i) continue;
                    this.itemLabels[i] = this.names[this.gridOrder[j]];
                    this.rowTeams[i] = this.gridOrder[j] >> 1;
                    this.rowDrivers[i] = this.gridOrder[j];
                    this.rowFlags[i] = this.driverFlags[this.gridOrder[j]];
                }
            }
            for (int i = 0; i < 24; ++i) {
                // The player's driver is relabelled: with slot 6 equal to 1 it shows
                // names[getValue(8)], otherwise string 32.
                if (this.rowDrivers[i] != this.playerDriver) continue;
                if (getValue(6) == 1) {
                    this.itemLabels[i] = string;
                    this.itemLabels[i] = this.names[getValue(8)];
                    continue;
                }
                this.itemLabels[i] = this.getString(32);
            }
            for (int i = 0; i < this.teamNames.length; ++i) {
                this.teamLabels[i] = this.teamNames[i];
            }
            // Finishing in positions 0 to 2 adds 2 and finishing past position 6 subtracts 2. The
            // result is then held in 200 to 300. Example: 299 after a position 1 finish becomes
            // 301 and is clamped to 300.
            for (int i = 0; i < this.gridOrder.length; ++i) {
                if (this.rowDrivers[i] != this.playerDriver) continue;
                if (i < 3) {
                    this.quickRaceSkill += 2;
                }
                if (i > 6) {
                    this.quickRaceSkill -= 2;
                }
                if (this.quickRaceSkill > 300) {
                    this.quickRaceSkill = 300;
                }
                if (this.quickRaceSkill >= 200) continue;
                this.quickRaceSkill = 200;
            }
            // quickRaceSkill goes to slot 106 and is flushed at once.
            setValue(106, this.quickRaceSkill);
            this.saveState();
            // Rows that fit between header and footer at two bold rows each. Example: (320 - 10 -
            // 24 - 10 - 24) / 28 = 9 rows, so with 24 items maxScroll is 15.
            int visibleRows = (this.height - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.rowDrivers.length > visibleRows) {
                this.maxScroll = this.rowDrivers.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            // Scrolls so the player's driver is shown: a position at or past visibleRows becomes
            // the scroll, clamped to maxScroll. Example: position 20 gives 20, then 15. Position 5
            // leaves scroll 0.
            for (int i = 0; i < this.rowDrivers.length; ++i) {
                if (this.rowDrivers[i] != this.playerDriver) continue;
                if (i >= visibleRows) {
                    this.scrollRow = i;
                }
                if (i < this.maxScroll) continue;
                this.scrollRow = this.maxScroll;
            }
            this.holdScroll = 0;
            // dragLimit is the full list height, two bold rows per label. Example: 24 labels at
            // boldClipHeight 14 give 672.
            this.dragLimit = this.itemLabels.length * (this.boldClipHeight << 1);
            this.fitColumns(this.itemLabels, this.rowPoints, this.columns, true, false);
            this.setStatusText(3, -1, -1, false);
        } else if (this.state == 10) {
            this.teamIndex = 0;
            this.playerDriver = 0;
            this.playerFlag = 0;
            this.editingName = false;
            this.confirmMode = false;
            this.cursorIndex = getValue(4);
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadImage(string, string));
            }
            this.flagChosen = false;
            this.clearOnFirstKey = true;
            this.caretPos = 0;
            this.nameEntered = false;
            for (int i = 0; i < this.nameChars.length; ++i) {
                if (getValue(110 + i) != -1) {
                    this.nameChars[i] = (char)getValue(110 + i);
                    continue;
                }
                this.nameChars[i] = ' ';
            }
            // Only the first ten characters are copied. The padding loop starts at the name's
            // length, so a name of ten or more characters adds no padding.
            for (int i = 0; i < this.teamNames[this.teamIndex].length(); ++i) {
                if (i >= 10) continue;
                this.teamNameChars[i] = this.teamNames[this.teamIndex].charAt(i);
            }
            for (int i = this.teamNames[this.teamIndex].length(); i < this.teamNameChars.length; ++i) {
                this.teamNameChars[i] = ' ';
            }
            String string = this.getString(31);
            byte rowHeight = this.boldClipHeight;
            this.wrappedLines = this.wrapText(string, this.width - this.margin - 2, rowHeight, 0, 1, ' ');
            int available = this.height - this.barHeight - this.topY;
            // Height used by the wrapped prompt, its line gaps, margins, the first flag sprite and
            // two rows of entry fields. What remains is shared out below.
            int used = this.wrappedLines.length * this.lineSpacing + (this.wrappedLines.length - 1) * (this.lineSpacing >> 2) + (this.margin << 1) + this.lineSpacing + (this.flagStore.getScaledHeight(0) + this.lineSpacing) + ((rowHeight << 1) + (this.lineSpacing << 1)) + (this.lineSpacing << 1);
            // The leftover is split into 13 equal gaps, and dragLimit keeps the remainder.
            // Example: 276 available and 200 used give lineGap 5 and dragLimit 76 - 65 = 11. When
            // used exceeds available both go negative and are clamped to 0.
            this.lineGap = (available - used) / 13;
            this.dragLimit = available - used - 13 * this.lineGap;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            if (this.dragLimit < 0) {
                this.dragLimit = 0;
            }
            this.assetsLoaded = true;
            this.setStatusText(3, 5, -1, false);
        } else if (this.state == 32) {
            this.buyState = 32;
            this.logoImage = this.loadImage("LOGO");
            int count = 0;
            ++count;
            ++count;
            ++count;
            ++count;
            String[] stringArray = new String[count];
            int pos = 0;
            stringArray[pos] = this.getString(234);
            this.itemIds[pos++] = 70;
            stringArray[pos] = this.getString(257);
            this.itemIds[pos++] = 83;
            stringArray[pos] = this.getString(110);
            this.itemIds[pos++] = 69;
            stringArray[pos] = this.getString(251);
            this.itemIds[pos++] = 33;
            this.selectById(this.menuFocus);
            int menuTop = this.topY;
            this.configure(this.margin >> 1, menuTop, this.width - this.margin, this.height - menuTop - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.menuFocus, 1, null, null, true, true);
            this.setStatusText(3, 5, -1, false);
            stringArray = null;
        } else if (this.state == 33) {
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadImage(string, string));
            }
            this.wrappedLines = new String[20];
            for (int i = 0; i < 20; ++i) {
                this.wrappedLines[i] = this.getString(55 + i);
            }
            this.trackIndex = getValue(5);
            this.scrollRow = 0;
            // Each row here takes three lineSpacings minus a quarter. Example: lineSpacing 10
            // gives 28 per row.
            int visibleRows = (this.height - this.topY - (this.lineSpacing << 1) - this.barHeight) / (this.lineSpacing * 3 - (this.lineSpacing >> 2));
            if (20 > visibleRows) {
                this.maxScroll = 20 - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < 20; ++i) {
                if (i != this.trackIndex) continue;
                if (i >= visibleRows) {
                    this.scrollRow = i;
                }
                if (i <= this.maxScroll) continue;
                this.scrollRow = this.maxScroll;
            }
            this.holdScroll = 0;
            this.dragLimit = this.wrappedLines.length * (this.boldClipHeight << 1);
            this.setStatusText(-1, 5, -1, false);
        } else if (this.state == 83 || this.state == 68) {
            this.teamIcons = new Image[12];
            this.teamIcons[0] = this.loadImage("TIS0");
            for (int i = 1; i < 12; ++i) {
                this.teamIcons[i] = this.loadImage("TIS0", "TIS" + i);
            }
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadImage(string, string));
            }
            if (this.state == 68) {
                if (this.soundMode == 1) {
                    this.playMusic(0);
                }
                // The state in slot 5 advances by one per visit and stops at 20. Example: 19
                // becomes 20, and 20 stays 20.
                int trackCount = getValue(5);
                if (++trackCount >= 20) {
                    trackCount = 20;
                }
                setValue(5, trackCount);
                this.saveState();
            } else {
                // Arriving with buyState 71 ends the season. Otherwise reaching race 20 sends
                // the player to screen 71 and returns before the list is built.
                if (this.buyState == 71) {
                    this.seasonOver = true;
                }
                if (!this.seasonOver && getValue(5) >= 20) {
                    this.changeScreen(71);
                    return;
                }
            }
            this.scrollRow = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.columnPaging = false;
            this.columns = 4;
            if (this.state == 83) {
                this.rankEntries(83, true, true);
                this.fitColumns(this.itemLabels, this.rowTotals, this.columns, true, false);
            }
            if (this.state == 68) {
                this.rankEntries(68, false, false);
                this.fitColumns(this.itemLabels, this.rowPoints, this.columns, true, false);
            }
            int visibleRows = (this.height - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.rowDrivers.length > visibleRows) {
                this.maxScroll = this.rowDrivers.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < this.rowDrivers.length; ++i) {
                if (this.rowDrivers[i] != this.playerDriver) continue;
                if (i >= visibleRows) {
                    this.scrollRow = i;
                }
                if (i < this.maxScroll) continue;
                this.scrollRow = this.maxScroll;
            }
            // When the season is over, finalPlace becomes the player's driver's 1-based
            // position. A top-three finish is recorded in trophyPlaces[0] and slot 99; a lower
            // finish sets trophyPlaces[0] to -1 and leaves slot 99 as it was.
            if (this.seasonOver && this.state == 83) {
                for (int i = 0; i < this.rowDrivers.length; ++i) {
                    if (this.rowDrivers[i] != this.playerDriver) continue;
                    this.finalPlace = i + 1;
                    if (i < 3) {
                        this.trophyPlaces[0] = i;
                        setValue(99, i);
                        continue;
                    }
                    this.trophyPlaces[0] = -1;
                }
            }
            this.holdScroll = 0;
            this.dragLimit = this.itemLabels.length * (this.boldClipHeight << 1);
            // With menuFocus 32 only the right soft key is shown. Otherwise only the left one is.
            if (this.state == 83 && this.menuFocus == 32) {
                this.setStatusText(-1, 5, -1, false);
            } else {
                this.setStatusText(3, -1, -1, false);
            }
        }
        // Screen 69 ranks the twelve teams and scrolls to teamIndex. When the season is over a
        // top-three team position goes into trophyPlaces[1] and slot 98.
        if (this.state == 69) {
            this.teamIcons = new Image[12];
            this.teamIcons[0] = this.loadImage("TIS0");
            for (int i = 1; i < 12; ++i) {
                this.teamIcons[i] = this.loadImage("TIS0", "TIS" + i);
            }
            this.scrollRow = 0;
            this.editedDriver = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.columnPaging = false;
            this.columns = 4;
            this.rankEntries(this.state, false, true);
            int visibleRows = (this.height - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.teamRowIds.length > visibleRows) {
                this.maxScroll = this.teamRowIds.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < this.teamRowIds.length; ++i) {
                if (this.teamRowIds[i] != this.teamIndex) continue;
                if (i >= visibleRows) {
                    this.scrollRow = i;
                }
                if (i <= this.maxScroll) continue;
                this.scrollRow = this.maxScroll;
            }
            if (this.seasonOver) {
                for (int i = 0; i < this.teamRowIds.length; ++i) {
                    if (this.teamRowIds[i] != this.teamIndex || i >= 3) continue;
                    this.trophyPlaces[1] = i;
                    setValue(98, i);
                }
            }
            this.holdScroll = 0;
            this.dragLimit = this.teamLabels.length * (this.boldClipHeight << 1);
            this.fitColumns(this.teamLabels, this.teamRowPoints, this.columns, false, true);
            if (this.menuFocus == 32) {
                this.setStatusText(-1, 5, -1, false);
            } else {
                this.setStatusText(3, -1, -1, false);
            }
        } else if (this.state == 70) {
            this.cursorIndex = getValue(4);
            this.trackIndex = getValue(5);
            this.sessionChoice = 0;
            this.choosingLaps = false;
            this.lapCount = getValue(11);
            SplineCurve splineCurve = new SplineCurve(this);
            splineCurve.loadFromResource("TRACKS", this.trackIndex, false);
            splineCurve.setScale(600);
            this.trackOutline = splineCurve.sample(this.width >> 2, 70);
            this.outlineLength = 0;
            // every third entry of the sampled path holds a segment length
            for (int i = 2; i < this.trackOutline.length; i += 3) {
                this.outlineLength += this.trackOutline[i];
            }
            splineCurve.reset();
            splineCurve = null;
            if (this.trackIndex != 3 && this.trackIndex != 17) {
                this.weather = this.nextRandom(7);
            } else {
                this.weather = 4;
            }
            this.dryImage = this.loadImage("W1");
            this.wetImage = this.loadImage("W2");
            if (this.temperatures == null) {
                this.temperatures = new int[20][3];
            }
            for (int i = 0; i < 20; ++i) {
                this.temperatures[i][0] = -1;
            }
            this.computeTemperatures();
            byte rowHeight = this.boldClipHeight;
            // As on screen 24, but the fixed part has four lineSpacings and the leftover is split
            // into eleven gaps instead of ten.
            this.lineGap = (this.height - this.topY - this.barHeight - (rowHeight + (this.width >> 2) + (this.lineSpacing << 2) + (this.dryImage.getHeight() + 2))) / 11;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            this.setStatusText(3, 5, -1, false);
        } else if (this.state == 86) {
            if (this.itemLabels == null) {
                this.itemLabels = new String[24];
            }
            if (this.rowPoints == null) {
                this.rowPoints = new int[24];
            }
            if (this.rowTeams == null) {
                this.rowTeams = new int[24];
            }
            if (this.rowDrivers == null) {
                this.rowDrivers = new int[24];
            }
            if (this.teamLabels == null) {
                this.teamLabels = new String[12];
            }
            if (this.teamRowIds == null) {
                this.teamRowIds = new int[12];
            }
            if (this.teamRowPoints == null) {
                this.teamRowPoints = new int[12];
            }
            int[] lapTimes = new int[24];
            for (int i = 0; i < 24; ++i) {
                this.rowTeams[i] = modelNumbers[i] - 1 >> 1;
                this.rowDrivers[i] = modelNumbers[i] - 1;
                if (this.rowDrivers[i] == this.playerDriver) {
                    // The player's driver gets a fixed packed value of 72 in the minute field,
                    // with seconds and fraction 0.
                    lapTimes[i] = 4718592;
                    this.itemLabels[i] = this.names[this.playerDriver];
                    continue;
                }
                this.itemLabels[i] = this.names[modelNumbers[i] - 1];
                // Example for item 0 with aiSkill 0: 6 + 6 + 9 + 32 + 0 = 53, so seconds = 74 + 9 =
                // 83, packed as minute 1 and second 23, with a fraction from nextRandom(29 + 26). A
                // higher rating gives a shorter time.
                int rating = gripRatings[i] + accelRatings[i] + driverSkills[i] / 10 + (topSpeeds[i] >> 3) + this.aiSkill / 10;
                int seconds = 74 + (62 - rating);
                // minutes, seconds and a random fraction packed into one int
                lapTimes[i] = (0xFFFF & seconds / 60) << 16 | (0xFFFF & seconds - seconds / 60 * 60) << 8 | 0xFFFF & this.nextRandom(29 + (rating >> 1));
            }
            // Every pair is compared both ways, and a swap happens when the later-compared value
            // is larger. The net effect sorts lapTimes ascending, so the smallest packed time comes
            // first, and labels, rows and flags move with their times.
            for (int i = 0; i < lapTimes.length; ++i) {
                for (int j = 0; j < lapTimes.length; ++j) {
                    if (i == j || lapTimes[j] <= lapTimes[i]) continue;
                    int time = lapTimes[i];
                    String string = this.itemLabels[i];
                    int row = this.rowTeams[i];
                    int flag = this.rowDrivers[i];
                    lapTimes[i] = lapTimes[j];
                    this.itemLabels[i] = this.itemLabels[j];
                    this.rowTeams[i] = this.rowTeams[j];
                    this.rowDrivers[i] = this.rowDrivers[j];
                    lapTimes[j] = time;
                    this.itemLabels[j] = string;
                    this.rowTeams[j] = row;
                    this.rowDrivers[j] = flag;
                }
            }
            // ranking is set before startRace so the mode change sees the table as a ranking.
            // Screen 11 clears it again.
            this.ranking = true;
            this.startRace(1);
        } else if (this.state == 81) {
            this.backgroundImage = this.loadImage("CGS");
            if (this.trophyPlaces[0] == 1) {
                this.backgroundImage = this.loadImage("CGS", "CSS");
            } else if (this.trophyPlaces[0] == 2) {
                this.backgroundImage = this.loadImage("CGS", "CBS");
            }
            String string = this.getString(198 + this.trophyPlaces[0]);
            this.wrappedLines = this.wrapText(string, this.width - (this.margin << 1), 8, 0, 1, ' ');
            // Multiplication binds before the shift, so this is lines times lineSpacing times 2.
            // wrappedLines is then reused for the header text.
            int textHeight = this.wrappedLines.length * this.lineSpacing << 1;
            this.wrappedLines = this.wrapText(this.getString(197), this.width - (this.margin << 1), 0, 0, 1, ' ');
            this.lineGap = this.height - this.topY - this.barHeight - this.wrappedLines.length * this.boldClipHeight - this.backgroundImage.getHeight() - textHeight;
            int textY = this.topY + this.wrappedLines.length * this.boldClipHeight + this.backgroundImage.getHeight();
            // A quarter of the leftover height becomes lineGap, and the text box starts two gaps
            // below the picture.
            this.lineGap >>= 2;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            textY += this.lineGap << 1;
            this.mainText.setup(string, this.margin, textY, this.width - (this.margin << 1) - 2, textHeight + (this.lineGap << 1), 8, 0, 1, 0);
            this.setStatusText(3, -1, -1, false);
        } else if (this.state == 82) {
            this.backgroundImage = this.loadImage("CGT");
            if (this.trophyPlaces[1] == 1) {
                this.backgroundImage = this.loadImage("CGT", "CST");
            } else if (this.trophyPlaces[1] == 2) {
                this.backgroundImage = this.loadImage("CGT", "CBT");
            }
            String string = this.getString(201 + this.trophyPlaces[1]);
            this.wrappedLines = this.wrapText(string, this.width - (this.margin << 1), 8, 0, 1, ' ');
            int textHeight = this.wrappedLines.length * this.lineSpacing << 1;
            this.wrappedLines = this.wrapText(this.getString(197), this.width - (this.margin << 1), 0, 0, 1, ' ');
            int textY = this.topY + this.wrappedLines.length * this.boldClipHeight + this.backgroundImage.getHeight();
            this.lineGap = this.height - this.topY - this.barHeight - this.wrappedLines.length * this.boldClipHeight - this.backgroundImage.getHeight() - textHeight;
            this.lineGap >>= 2;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            textY += this.lineGap << 1;
            this.mainText.setup(string, this.margin, textY, this.width - (this.margin << 1) - 2, textHeight + (this.lineGap << 1), 8, 0, 1, 0);
            this.setStatusText(3, -1, -1, false);
        } else if (this.state == 78) {
            String string = this.getString(135);
            String placeText = this.getString(136) + " " + Integer.toString(this.finalPlace) + " " + this.getString(137);
            String closingText = this.getString(138);
            this.mainText.setup(closingText, this.margin, this.height, this.width - (this.margin << 1), 0, 0, 0, 1, 0);
            this.wrappedLines = this.wrapText(string, this.width - (this.margin << 2), 0, 0, 1, ' ');
            String[] stringArray = this.wrapText(placeText, this.width - (this.margin << 2), 0, 0, 1, ' ');
            int textTop = this.topY + this.boldClipHeight + (this.wrappedLines.length + stringArray.length) * this.boldClipHeight + this.boldClipHeight;
            int boxHeight = this.height - (this.margin << 1) - textTop;
            // The box is capped: when taller than half the screen it becomes half the screen minus
            // two margins. One third of the remaining space is used twice to place it below the
            // headers.
            if (boxHeight > this.height >> 1) {
                boxHeight = (this.height >> 1) - (this.margin << 1);
            }
            int gap = (this.height - boxHeight - textTop) / 3;
            if (gap < 0) {
                gap = 0;
            }
            this.mainText.setup(closingText, this.margin, textTop + (gap << 1), this.width - (this.margin << 1), boxHeight, 0, 0, 1, 0);
            this.setStatusText(3, -1, -1, false);
        } else if (this.state == 11) {
            if (this.soundMode == 1) {
                this.playMusic(0);
            }
            this.scrollRow = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.columnPaging = false;
            this.columns = 3;
            this.sessionChoice = 0;
            if (this.itemLabels == null) {
                this.itemLabels = new String[24];
            }
            if (this.rowPoints == null) {
                this.rowPoints = new int[24];
            }
            if (this.rowTeams == null) {
                this.rowTeams = new int[24];
            }
            if (this.rowDrivers == null) {
                this.rowDrivers = new int[24];
            }
            if (this.teamLabels == null) {
                this.teamLabels = new String[12];
            }
            if (this.teamRowIds == null) {
                this.teamRowIds = new int[12];
            }
            if (this.teamRowPoints == null) {
                this.teamRowPoints = new int[12];
            }
            int visibleRows = (this.height - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.rowDrivers.length > visibleRows) {
                this.maxScroll = this.rowDrivers.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < this.rowDrivers.length; ++i) {
                if (this.rowDrivers[i] != this.playerDriver) continue;
                if (i >= visibleRows) {
                    this.scrollRow = i;
                }
                if (i <= this.maxScroll) continue;
                this.scrollRow = this.maxScroll;
            }
            int itemIndex = 0;
            int rowHeight = this.boldClipHeight << 1;
            int padding = this.margin << 1;
            int columnWidth = (this.width - this.margin >> 1) - 2;
            int selected = 0;
            this.timesPanel.init(24, (this.margin >> 1) + 2, this.topY + 4, this.width - this.margin - 4, this.height - this.topY - this.barHeight - (this.lineSpacing >> 1) - 5, 0);
            for (int i = 0; i < this.itemLabels.length; ++i) {
                // Items pair up by i >> 1. Odd items sit half a row lower and in the left column,
                // even items in the right. Example: rowHeight 28, padding 16: item 0 at y 8, item
                // 1 at y 22, item 2 at y 52.
                int itemY = (padding >> 1) + (rowHeight + padding) * (i >> 1) + ((i & 1) == 0 ? 0 : rowHeight >> 1);
                // recordTimes packs minutes in bits 16 to 23, seconds in bits 8 to 15 and a
                // fraction in the low byte. Example: 0x010509 prints as 1:05.090, with a zero
                // added to pad single-digit parts.
                String time = "" + (this.recordTimes[i] >> 16 & 0xFF) + ((this.recordTimes[i] >> 8 & 0xFF) < 10 ? ":0" : ":") + (this.recordTimes[i] >> 8 & 0xFF) + ((this.recordTimes[i] & 0xFF) < 10 ? ".0" : ".") + (this.recordTimes[i] & 0xFF) + "0";
                // The value 999999999 means no record is stored, and the time prints as dashes.
                if (this.recordTimes[i] == 999999999) {
                    time = "--:--.---";
                }
                // itemIndex always equals i + 1 after the call, so selected ends as the list index
                // of the last playerDriver match, or 0 when none matches.
                this.timesPanel.addItem(itemIndex++, (i & 1) == 1 ? 0 : columnWidth, itemY, columnWidth, rowHeight, null, "" + (i + 1) + ". " + this.itemLabels[i] + "\\N" + time, true, ScrollPanel.TEXT_HCENTER | ScrollPanel.TEXT_BOTTOM | ScrollPanel.ICON_HCENTER, this.rowDrivers[i] == this.playerDriver);
                if (this.rowDrivers[i] != this.playerDriver) continue;
                selected = itemIndex - 1;
            }
            this.timesPanel.scrollToItem(selected);
            this.ranking = false;
            this.setStatusText(3, -1, -1, false);
        } else if (this.state == 21) {
            this.trophyPage = 0;
            if (this.trophyPlaces[0] == 1) {
                this.backgroundImage = this.loadImage("CGS", "CSS");
            } else if (this.trophyPlaces[0] == 2) {
                this.backgroundImage = this.loadImage("CGS", "CBS");
            } else if (this.trophyPlaces[0] == 0) {
                this.backgroundImage = this.loadImage("CGS");
            } else {
                this.backgroundImage = this.loadImage("CGS", "CGRS");
            }
            if (this.trophyPlaces[this.trophyPage] == -1) {
                this.wrappedLines = this.wrapText(this.getString(240 + this.trophyPage), this.width - this.margin - (this.margin << 1), 8, 0, 0, ' ');
            } else {
                this.wrappedLines = this.wrapText(this.getString(180 + this.trophyPlaces[this.trophyPage]) + " " + this.getString(240 + this.trophyPage), this.width - this.margin - (this.margin << 1), 8, 0, 0, ' ');
            }
            this.lockImage = this.loadImage("LCK");
            // dragLimit holds the picture height here, not a scroll limit.
            this.dragLimit = this.backgroundImage.getHeight();
            // The content area is split so the text box takes what is left below two thirds.
            // Example: an area of 276 and lineSpacing 10 give upperHeight 82 and a 112-pixel box.
            int upperHeight = (this.height - this.topY - this.barHeight) / 3 - this.lineSpacing;
            int boxHeight = this.height - this.topY - this.barHeight - (upperHeight << 1);
            this.lineGap = (this.height - this.topY - this.barHeight - boxHeight - this.dragLimit - this.wrappedLines.length * this.lineSpacing) / 3;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            String string = this.getString(132 + this.trophyPage);
            if (this.trophyPlaces[this.trophyPage] == -1) {
                string = this.getString(238 + this.trophyPage);
            }
            this.mainText.setup(string, this.margin, this.topY + (upperHeight << 1), this.width - (this.margin << 1), boxHeight + (this.lineSpacing >> 1), 8, 0, 1, 0);
            this.setStatusText(-1, 5, -1, false);
        } else if (this.state == 72) {
            this.awardIndex = 0;
            this.backgroundImage = this.loadImage("GD");
            String string = this.getString(53 + this.awardIndex);
            String awardText = this.getString(124 + this.awardIndex);
            byte rowHeight = this.boldClipHeight;
            int upperHeight = (this.height - this.topY - this.barHeight) / 3 - this.lineSpacing;
            int boxHeight = this.height - this.topY - this.barHeight - (upperHeight << 1);
            this.wrappedLines = this.wrapText(string, this.width - (this.margin << 2), 0, 0, 1, ' ');
            this.mainText.setup(awardText, this.margin, this.topY + (upperHeight << 1), this.width - (this.margin << 1), boxHeight + (this.lineSpacing >> 1), 8, 0, 1, 0);
            this.lineGap = (this.height - this.topY - this.barHeight - boxHeight - this.backgroundImage.getHeight() - this.wrappedLines.length * rowHeight) / 3;
            // On screens 128 pixels tall or shorter, the gap assumes three title rows instead of
            // the wrapped count.
            if (this.height <= 128) {
                this.lineGap = (this.height - this.topY - this.barHeight - boxHeight - this.backgroundImage.getHeight() - 3 * rowHeight) / 3;
            }
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            this.setStatusText(-1, 5, -1, false);
        } else if (this.state == 20) {
            this.setStatusText(3, 5, -1, false);
            int count = 0;
            ++count;
            ++count;
            String[] stringArray = new String[count];
            int pos = 0;
            stringArray[pos] = this.getString(25);
            this.itemIds[pos++] = 21;
            stringArray[pos] = this.getString(51);
            this.itemIds[pos++] = 72;
            this.selectById(this.menuFocus);
            this.configure(this.margin >> 1, this.topY + (this.menuPadding >> 1), this.width - this.margin, this.height - this.topY - this.menuPadding - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.menuFocus, 1, null, null, true, true);
            stringArray = null;
        } else if (this.state == 76) {
            if (this.teamLabels == null) {
                this.teamLabels = new String[12];
            }
            if (this.teamRowIds == null) {
                this.teamRowIds = new int[12];
            }
            this.clearOnFirstKey = true;
            this.caretPos = 0;
            for (int i = 0; i < this.nameChars.length; ++i) {
                this.nameChars[i] = ' ';
            }
            this.editRow = 0;
            this.editingName = false;
            this.teamIndex = 0;
            for (int i = 0; i < 12; ++i) {
                this.teamLabels[i] = this.teamNames[i];
                this.teamRowIds[i] = i;
            }
            for (int i = 0; i < this.teamLabels[0].length(); ++i) {
                if (i >= 10) continue;
                this.nameChars[i] = this.teamLabels[0].charAt(i);
            }
            for (int i = this.teamLabels[0].length(); i < this.nameChars.length; ++i) {
                this.nameChars[i] = ' ';
            }
            byte rowHeight = this.boldClipHeight;
            int contentTop = this.topY + (rowHeight << 2) + (this.margin << 1) + rowHeight;
            // The height left after the header, four bold rows, two margins and two more bold rows
            // is split into five gaps.
            this.lineGap = (this.height - this.margin - (this.topY + (rowHeight << 2) + (this.margin << 1) + (rowHeight << 1))) / 5;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            this.setStatusText(3, 5, -1, false);
        } else if (this.state == 77) {
            setValue(10, -1);
            for (int i = 0; i < 24; ++i) {
                if (i == this.playerDriver) continue;
                this.names[i] = this.getString(141 + i);
            }
            // Slots 200 to 439 hold ten records per item. The player's driver's block is kept.
            // Example: playerDriver 3 keeps slots 230 to 239.
            for (int i = 0; i < 240; ++i) {
                if (i / 10 == this.playerDriver) continue;
                setValue(200 + i, -1);
            }
            for (int i = 0; i < 12; ++i) {
                this.teamNames[i] = this.getString(165 + i);
            }
            for (int i = 0; i < 120; ++i) {
                setValue(441 + i, -1);
            }
            this.saveState();
        } else if (this.state == 9) {
            this.playMusic(0);
            int count = 0;
            ++count;
            ++count;
            int languages = 0;
            for (int i = 0; i < localeCodes.length; ++i) {
                if (localeCodes[i] == null) continue;
                ++languages;
            }
            if (languages > 1) {
                ++count;
            }
            ++count;
            ++count;
            ++count;
            if (getValue(10) == 1) {
                ++count;
            }
            String[] stringArray = new String[count];
            int pos = 0;
            stringArray[pos] = this.getString(247);
            this.itemIds[pos++] = 31;
            this.lapCount = getValue(11);
            // The coin count is read from slot 11 and shown in the row label, so it is current
            // when the list is built.
            stringArray[pos] = this.getString(105) + " " + Integer.toString(this.lapCount);
            this.itemIds[pos++] = 74;
            stringArray[pos] = this.getString(117);
            this.itemIds[pos++] = 76;
            if (getValue(10) == 1) {
                stringArray[pos] = this.getString(118);
                this.itemIds[pos++] = 77;
            }
            if (!this.soundEnabled) {
                stringArray[pos] = this.getString(11) + " " + this.getString(14);
            } else {
                stringArray[pos] = this.soundMode == 1 ? this.getString(12) : this.getString(13);
            }
            this.itemIds[pos++] = 6;
            if (languages > 1) {
                stringArray[pos] = this.getString(42);
                this.itemIds[pos++] = 2;
            }
            stringArray[pos] = this.getString(52);
            this.itemIds[pos++] = 58;
            this.selectById(this.menuFocus);
            this.configure(this.margin >> 1, this.topY + (this.menuPadding >> 1), this.width - this.margin, this.height - this.topY - this.menuPadding - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.menuFocus, 1, null, null, true, true);
            this.setStatusText(3, 5, -1, false);
            stringArray = null;
        } else if (this.state == 31) {
            String[] stringArray = new String[3];
            int pos = 0;
            stringArray[pos] = this.getString(248);
            this.itemIds[pos++] = 31;
            stringArray[pos] = this.getString(249);
            this.itemIds[pos++] = 31;
            stringArray[pos] = this.getString(250);
            this.itemIds[pos++] = 31;
            this.cursorIndex = getValue(4);
            this.menuFocus = this.cursorIndex;
            this.configure(this.margin >> 1, this.topY + (this.menuPadding >> 1), this.width - this.margin, this.height - this.topY - this.menuPadding - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.menuFocus, 1, null, null, true, true);
            this.setStatusText(3, 5, -1, false);
            stringArray = null;
        } else if (this.state == 58) {
            if (getValue(6) == 1) {
                if (this.itemLabels == null) {
                    this.itemLabels = new String[24];
                }
                if (this.rowPoints == null) {
                    this.rowPoints = new int[24];
                }
                if (this.rowTeams == null) {
                    this.rowTeams = new int[24];
                }
                if (this.rowDrivers == null) {
                    this.rowDrivers = new int[24];
                }
                if (this.teamLabels == null) {
                    this.teamLabels = new String[12];
                }
                if (this.teamRowIds == null) {
                    this.teamRowIds = new int[12];
                }
                if (this.teamRowPoints == null) {
                    this.teamRowPoints = new int[12];
                }
                // playerDriver must be read from slot 8 before the resets, because it picks which
                // name to restore and which record block to clear. It is set to -1 only
                // afterwards.
                this.playerDriver = getValue(8);
                setValue(6, 0);
                this.seasonOver = false;
                setValue(98, -1);
                setValue(99, -1);
                setValue(5, 0);
                for (int i = 0; i < 2; ++i) {
                    this.trophyPlaces[i] = -1;
                }
                for (int i = 0; i < 28; ++i) {
                    this.unlockedFlags[i] = false;
                    setValue(70 + i, -1);
                }
                for (int i = 0; i < this.stats.length; ++i) {
                    setValue(100 + i, 0);
                }
                this.names[this.playerDriver] = this.getString(141 + this.playerDriver);
                for (int i = 0; i < 10; ++i) {
                    setValue(200 + this.playerDriver * 10 + i, -1);
                }
                // The defaults put item i at position i, with row and group i >> 1, and zero its
                // per-item flags, slots 34 to 57 and best time.
                for (int i = 0; i < 24; ++i) {
                    this.itemLabels[i] = this.names[i];
                    this.driverTeams[i] = i >> 1;
                    this.rowTeams[i] = i >> 1;
                    this.rowDrivers[i] = i;
                    this.rowPoints[i] = 0;
                    setValue(34 + i, 0);
                    this.driverPoints[i] = 0;
                }
                for (int i = 0; i < 12; ++i) {
                    this.teamLabels[i] = this.teamNames[i];
                    this.teamRowIds[i] = i;
                    this.teamRowPoints[i] = 0;
                    setValue(58 + i, 0);
                    this.teamPoints[i] = 0;
                }
                setValue(8, -1);
                setValue(9, -1);
                this.playerDriver = -1;
                this.teamIndex = -1;
                // The per-language count is 8, 8, 9, 16, 8 or 12 for indices 0 to 5, and 8 for
                // anything else. It is stored in slot 12.
                if (this.langIndex == 0) {
                    this.playerFlag = 8;
                } else if (this.langIndex == 1) {
                    this.playerFlag = 8;
                } else if (this.langIndex == 2) {
                    this.playerFlag = 9;
                } else if (this.langIndex == 3) {
                    this.playerFlag = 16;
                } else if (this.langIndex == 4) {
                    this.playerFlag = 8;
                } else if (this.langIndex == 5) {
                    this.playerFlag = 12;
                } else {
                    this.playerFlag = 8;
                }
                setValue(12, this.playerFlag);
                this.saveState();
            }
        } else if (this.state == 13) {
            // Screen 13 builds its text from the standard MIDlet-Name and MIDlet-Version
            // attributes, a notice when audio is on, and string 20.
            this.setStatusText(-1, 5, -1, false);
            String string = this.midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + this.getString(223) + " " + this.midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
            if (this.audioOn) {
                string = string + this.getString(33) + "\\N\\N";
            }
            String aboutText = string + this.getString(20);
            String[] stringArray = this.wrapText(aboutText, this.width, 16, 0, 3, ' ');
            boolean bl = false;
            // The text is wrapped at full width only to test whether any line would exceed the
            // width minus the margin. If one would, a line break marker is inserted after every @.
            for (int i = 0; i < stringArray.length; ++i) {
                if (this.measureText(stringArray[i], 0, false) <= this.width - this.margin) continue;
                bl = true;
            }
            stringArray = null;
            String brokenText = "";
            if (bl) {
                String string17 = aboutText;
                for (int i = 0; i < string17.length(); ++i) {
                    if (string17.charAt(i) == '@') {
                        brokenText = brokenText + "@\\N";
                        continue;
                    }
                    brokenText = brokenText + string17.charAt(i);
                }
            } else {
                brokenText = aboutText;
            }
            // replaceSegment is called with the <V> marker and the upper-cased MIDlet-Vendor
            // attribute before the text is shown.
            String shownText = this.replaceSegment(brokenText, "<V>", this.midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            this.mainText.setup(shownText, this.margin, this.topY, this.width - (this.margin << 1), this.height - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.state == 14) {
            this.setStatusText(-1, 5, -1, false);
            String string = this.getString(49);
            this.mainText.setup(string, this.margin, this.topY, this.width - (this.margin << 1), this.height - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.state == 87) {
            this.setStatusText(-1, 5, -1, false);
            String string = this.getString(48);
            String string19 = this.replaceSegment(string, "<R>", "<RE>", true);
            if (!this.audioOn) {
                string19 = string19 + this.replaceSegment(string, "<K>", "<KE>", true);
            }
            String string20 = string19 + this.replaceSegment(string, "<T>", "<TE>", true);
            String string21 = string20 + this.replaceSegment(string, "<O>", "<O1>", true);
            int languages = 0;
            for (int i = 0; i < localeCodes.length; ++i) {
                if (localeCodes[i] == null) continue;
                ++languages;
            }
            if (languages > 1) {
                string21 = string21 + this.replaceSegment(string, "<O1>", "<O2>", true);
            }
            String string22 = string21 + this.replaceSegment(string, "<O2>", "<O3>", true);
            String string23 = string22 + this.replaceSegment(string, "<O3>", "<O4>", true);
            String string24 = string23 + this.replaceSegment(string, "<O4>", "<OE>", true);
            String string25 = string24 + this.replaceSegment(string, "<H>", "<HE>", true);
            if (this.hasBuyUrl()) {
                String string26 = string25 + this.readLabel();
                String string27 = this.getString(35);
                int star = string27.indexOf('*');
                // String 35 is split at its first star: text after the star when audio is on, text
                // before it otherwise. Example: abc*def gives def or abc.
                String string28 = string27.substring(this.audioOn ? star + 1 : 0, this.audioOn ? string27.length() : star);
                string25 = string26 + " - " + string28 + "\\N\\N";
            }
            String string29 = string25 + this.replaceSegment(string, "<W>", "<WE>", true);
            this.mainText.setup(string29, this.margin, this.topY, this.width - (this.margin << 1), this.height - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.state == 66) {
            this.setStatusText(-1, 5, -1, false);
            String string = this.getString(217);
            String string30 = this.replaceSegment(string, "<A>", "<AE>", true);
            String string31 = string30 + this.replaceSegment(string, "<B>", "<BE>", true);
            String string32 = string31 + this.replaceSegment(string, "<C>", "<CE>", true);
            this.mainText.setup(string32, this.margin, this.topY, this.width - (this.margin << 1), this.height - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.state == 23) {
            this.setStatusText(3, 5, -1, false);
            int count = 0;
            ++count;
            ++count;
            ++count;
            ++count;
            String[] stringArray = new String[count];
            int pos = 0;
            stringArray[pos] = this.getString(214);
            this.itemIds[pos++] = 14;
            stringArray[pos] = this.getString(215);
            this.itemIds[pos++] = 87;
            stringArray[pos] = this.getString(216);
            this.itemIds[pos++] = 66;
            stringArray[pos] = this.getString(16);
            this.itemIds[pos++] = 13;
            this.selectById(this.menuFocus);
            this.configure(this.margin >> 1, this.topY, this.width - this.margin, this.height - this.topY - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.menuFocus, 1, null, null, true, true);
            stringArray = null;
        } else if (this.state == 90) {
            String string = this.getString(38);
            int star = string.indexOf('*');
            int hash = string.indexOf('#');
            boolean bl = this.hasBuyUrl();
            String string33 = string.substring(0, star);
            string33 = string33 + string.substring((bl ? star : hash) + 1, bl ? hash : string.length());
            this.mainText.setup(string33, this.margin, this.barHeight, this.width - (this.margin << 1), this.height - (this.barHeight << 1), 16, 0, 1, 0);
            this.lastText = string33;
            // The left soft key appears only with a buy URL. The right key's label depends on
            // whether the previous list was screen 8's.
            this.setStatusText(bl ? 40 : -1, this.buyState == 8 ? 5 : 4, -1, false);
            this.stopMusic();
        } else if (this.state == 59) {
            this.stopMusic();
            this.iconImage1 = this.loadImage("L2");
            this.mainText.setup("WWW.PUBLISHER.EXAMPLE\\N@ PUBLISHER", 1, this.iconImage1.getHeight() + 1, this.width - 2, this.height - this.iconImage1.getHeight() - this.barHeight - 2, 8, 0, 1, 0);
        } else if (this.state == 65) {
            this.stopMusic();
            try {
                // Opens the URL stored under C2M-URL- plus the current locale code. quit runs
                // whether the request succeeds or throws.
                this.midlet.platformRequest(this.midlet.getAppProperty("C2M-URL-" + localeCodes[this.langIndex]));
                this.quit();
            }
            catch (Throwable throwable) {
                this.quit();
            }
        } else if (this.state == 22) {
            // Screen 22 flushes the stored values before clearing the selection and leaving.
            this.saveState();
            this.stopMusic();
            this.quit();
        }
        // Reached by every screen except the diversion to screen 7 and the early returns on
        // screens 2 and 83.
        this.screenReady = true;
    }

    /**
     * Keeps one music track playing at a time, turns pointer drags into scroll steps and fills per-track
     * temperatures. playMusic() stops the current MidiPlayer through stopMusic() before starting
     * another, so playingTrack always names the only track that may be playing. handleResume() and
     * handlePause() branch on the inherited state to stop play, clear skipRacePaint or rebuild the pause menu.
     * handleDrag() measures pointer movement against anchorX and sets the inherited scroll flags.
     * computeTemperatures() reads the shared trackIndex and weather to index the static tables.
     */

    public void stopMusic()		// STOP PLAYING
    {
        // Errors from stopping the player are swallowed, so the index is always reset.
        if(playingTrack != -1)						// PLAYING
        {
            try
            {
                if(
                    playingTrack
                    < musicTracks.length
                    && musicTracks != null
                    && musicTracks[playingTrack] != null
                )
                    musicTracks[playingTrack].stopAndDetach();
            } catch(Throwable e)
            {
            
            }
            playingTrack = -1;
        }
    }

    public void playMusic(int track)
    {
        // Asking for the playing track again returns early, so its playback is not restarted.
        if(track == playingTrack && track != -1)		// SAME
            return;
        // Stopping first keeps at most one player running; playMusic(-1) therefore just stops.
        stopMusic();
        if((playingTrack == -1)				// NOTHING PLAYING
                && (soundMode == 1)
                && (track != -1)			// NOT NOWHERE
                && soundEnabled)					// NOT DISABLED
        {
                // Items 0 to 5 are started with play(-1), all others with play(1).
                switch(track)					// WHICH TRACK
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    musicTracks[track].play(-1);
                    break;

                default:
                    musicTracks[track].play(1);
                    break;
                }
            playingTrack = track;				// PLAYING
        }
    }

    public void handleDrag(int bx, int by, int w, int h)	// HANDLE DRAG SCROLL
    {
        // While scrolling is off, a press marks the drag for re-anchoring on its next frame inside
        // the box.
        if(pointerDown && !pointerWasDown)
            needsAnchor = true;					// ANCHOR DRAG
        if(!pointerDown && pointerWasDown)
            needsAnchor = false;					// UNANCHOR DRAG
        if(
                pointerDown
                && pointerX > bx
                && pointerX < bx + w
                && pointerY > by
                && pointerY < by + h
        )		// INSIDE BOX
        {
            if(pointerDown && (!pointerWasDown || needsAnchor))
            {
                anchorX = pointerX;
                needsAnchor = false;
            }
            if(pointerDown && pointerWasDown)				// IF DRAGGING
            {
                // Positive when the pointer has moved left of the anchor.
                int dragDist = 0 - (pointerX - anchorX);	// CHECK DRAG DIRECTION
                // For example, with w = 100 a move of more than 25 pixels triggers a step.
                // Re-anchoring then lets each further 25 pixels trigger another step.
                if(dragDist > w >> 2)				// FORWARD
                {
                    rightPressed = true;				// ENABLE DRAG
                    key6Pressed = true;
                    anchorX = pointerX;
                }
                if(dragDist < -(w >> 2))				// BACK
                {
                    leftPressed = true;				// ENABLE DRAG
                    key4Pressed = true;
                    anchorX = pointerX;

                }
            }
        }
    }
    public void handleResume(){
    	// Flags are reset before the key is checked, so every branch starts from cleared state.
    	resetFlags();
			if(state == 60)
            {
                stopMusic();
                skipRacePaint = false;
                buildPauseMenu();
            } else
            if(state == 19)
                skipRacePaint = false;
            else
            if(state != 19)	
                playMusic(0);		    
            

    }
     public void handlePause(){
                    // Unlike handleResume(), handlePause() stops playback before checking any key.
                    stopMusic();
			if(state == 60)
            {
                skipRacePaint = false;
                buildPauseMenu();
				// Setting state to 19 means a repeated call only clears skipRacePaint.
				state=19;
            } else
            if(state == 19)
                skipRacePaint = false;   }
    // Fills the three temperatures of the current track from its min/max span and the weather pattern.
    public void computeTemperatures() {
		// Temperature 0 is the minimum plus random((maximum - minimum) / 4), plus a quarter of the span
		// when flag 0 is 0. For track 0 the span is 33 - 17 = 16, so flag 0 of 1 gives 17 +
		// random(4), and flag 0 of 0 gives 21 + random(4).
		temperatures[trackIndex][0] = minTemperatures[trackIndex] + (WEATHER_PATTERNS[weather][0] - 1) * -1 * (maxTemperatures[trackIndex] - minTemperatures[trackIndex] >> 2) + nextRandom((maxTemperatures[trackIndex] - minTemperatures[trackIndex]) / 4);
		temperatures[trackIndex][1] = temperatures[trackIndex][0] + nextRandom((maxTemperatures[trackIndex] - minTemperatures[trackIndex]) / (3 + WEATHER_PATTERNS[weather][1]));
		// When the flag changes, the random step is replaced: 0 to 1 subtracts random(span / 4),
		// and 1 to 0 leaves the temperature equal to the previous one.
		if ( WEATHER_PATTERNS[weather][1] != WEATHER_PATTERNS[weather][0] ) {
			temperatures[trackIndex][1] = temperatures[trackIndex][0] + WEATHER_PATTERNS[weather][1] * -1 * nextRandom((maxTemperatures[trackIndex] - minTemperatures[trackIndex]) / 4);
		}
		// Temperature 2 follows the same rule as temperature 1, using flags 1 and 2.
		temperatures[trackIndex][2] = temperatures[trackIndex][1] + nextRandom((maxTemperatures[trackIndex] - minTemperatures[trackIndex]) / (3 + WEATHER_PATTERNS[weather][2]));
		if ( WEATHER_PATTERNS[weather][2] != WEATHER_PATTERNS[weather][1] ) {
			temperatures[trackIndex][2] = temperatures[trackIndex][1] + WEATHER_PATTERNS[weather][2] * -1 * (nextRandom((maxTemperatures[trackIndex] - minTemperatures[trackIndex]) / 4));
		}
    }

    /*
     * Runs the per-frame logic of a touch-and-keypad game UI built on MIDP. updateFrame first clears
     * the press flags, turns pointer taps into soft-key, arrow or digit presses, and then branches on
     * the integer state to the logic of one screen: a loading sequence, language choice, menus, text
     * pages, track selection, a name and level editor, list views and offer screens. Screens talk only
     * through shared fields. menuFocus and buyState record where a screen was entered from,
     * itemIds[focusIndex] names the focused menu entry, and persistent values go through getValue and
     * setValue at fixed slot numbers, with saveState used to keep them. A screen is left through
     * changeScreen or by assigning state directly. The last line copies pointerDown into pointerWasDown,
     * so the next frame can detect press and release edges.
     */


    /**
     * Every field keeps its value between frames, because updateFrame is called once per frame and
     * each screen resumes from where the last call left it. The press flags, pointer fields, screen
     * size and state used below come from GameBase.
     */
	
	/**
	 * Called once per frame. It must run top to bottom: press flags are cleared, touch is mapped
	 * into them, the screen branch consumes them, and pointer edge tracking is updated at the very
	 * end. Some branches return early, which skips that final bookkeeping for the frame.
	 */
	public void updateFrame() {
		//Reset keys
		clearKeyPressed = false;
		leftSoftPressed = false;
		rightSoftPressed = false;

		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;

		firePressed = false;
		poundKeyPressed = false;
		menuKeyPressed = false;

		key0Pressed = false;
		key1Pressed = false;
		key2Pressed = false;
		key3Pressed = false;
		key4Pressed = false;
		key5Pressed = false;
		key6Pressed = false;

		key7Pressed = false;
		key8Pressed = false;
		key9Pressed = false;

		//Touch
		final int px = pointerX;
		final int py = pointerY;
		
		// Press edge: the pointer was up last frame and is down now. The start point and start
		// time are recorded for the tap test.
		if (pointerWasDown==false&&pointerDown == true) {
			pressX = px;
			pressY = py;				
			pressTime = System.currentTimeMillis();						
		}
		// Release edge close to the start point counts as a tap. Example: press at (100,200),
		// release at (110,190) is a tap; release at (115,200) is not, since 115 is not below 115.
		// pressTime then becomes start minus now, the negative held time.
		if (pointerWasDown ==true&&pointerDown==false && px < pressX + 15 && px > pressX - 15 && py < pressY + 15 && py > pressY - 15) {
			tapped = true;
			pressTime -= System.currentTimeMillis();						
		} 
		// edgeZone is the height of the bottom band that acts as the soft-key row. Example:
		// lineSpacing 12 with no footer image gives 36 px; a 28 px footer gives 40 px.
		int edgeZone = lineSpacing * 3;
		if (footerImage != null) {
			edgeZone = footerImage.getHeight() + lineSpacing;
		}
		// Screen 60 maps its own right soft key from the pointer further down, so the generic band
		// is not used there.
		if (state!=60)
		{
			// A tap in the left or right third of the bottom band becomes the left or right soft
			// key and is consumed. On a 240 px wide screen that means x < 80 or x > 160; the
			// middle third stays a plain tap.
			if (pointerX < width/3 && pointerY > height - edgeZone && tapped == true) {
				leftSoftPressed = true;			
				pointerDown = false;		
				tapped = false;						
			}
			if (pointerX > width*2/3 && pointerY > height - edgeZone && tapped == true) {
				rightSoftPressed = true;						
				pointerDown = false;
				tapped = false;						
			}						
		}
		// Checked after the soft-key mapping, so a slow tap on a soft key still counts as that
		// key. Any other tap held over 2000 ms becomes longPressed instead.
		if (tapped == true && pressTime < -2000) {
			tapped = false;		
			longPressed = true;			
		}

		//Keys		
		// The key that went down since the last frame, and any release, reach the screens here,
		// after the reset above. A key that closes the suspend text does only that.
		if (suspended && keyCode != 0) {
			suspended = false;
			keyCode = 0;
		}
		anyKeyPressed = keyCode != 0;
		keyReleased = keyState != 0;
		switch (keyCode) {
			case -6: leftSoftPressed = true; break;
			case -7: rightSoftPressed = true; break;
			case -1: upPressed = true; break;
			case -2: downPressed = true; break;
			case -3: leftPressed = true; break;
			case -4: rightPressed = true; break;
			case -5: firePressed = true; break;
			case 35: poundKeyPressed = true; break;
			case 48: key0Pressed = true; break;
			case 49: key1Pressed = true; break;
			case 50: key2Pressed = true; break;
			case 51: key3Pressed = true; break;
			case 52: key4Pressed = true; break;
			case 53: key5Pressed = true; break;
			case 54: key6Pressed = true; break;
			case 55: key7Pressed = true; break;
			case 56: key8Pressed = true; break;
			case 57: key9Pressed = true; break;
		}
		keyCode = 0;
		keyState = 0;
		if ((leftSoftPressed == true || rightSoftPressed == true || firePressed == true || key5Pressed == true &&
			state != 76 && state != 10) && (state >= 8 && state != 60 && state != 19 
				&& state != 64 && state != 59 || state == 2 && getValue(1) == 1)) {			
			if (rightSoftPressed == true) {	
				if (rightSoftText != "")	{
				}
			}
			if (leftSoftPressed == true ||firePressed==true|| (key5Pressed == true && state != 76&& state!=10)|| 
					(key5Pressed==true&&state==76&&editingName == false)||
					(key5Pressed == true && state == 10 && nameEntered == true)) {									
			} else if (leftSoftText != "")		{
			}
		}
		// Counts every frame, including frames spent in the suspend text. Those frames are taken
		// back when the text closes.
		frameTick++;	
		//Update components
		if (suspended && state != 3) {
			if (suspendText == null) {
				suspendText = new MarqueeText(this);
				String buffer = "";							
				DataReader rs = getEntry("SSC");								
				// The SSC record holds six strings. Only the one for the chosen language (slot 2)
				// is kept, or all six when no language has been chosen yet (slot 1 is 0). Each
				// string is followed by the two-character separator, and the last separator is cut
				// off by the substring below.
				for (int i = 0; i < 6; i++) {
					String s = rs.readString();
					if (i == getValue(2) || getValue(1) == 0) {
						buffer += s + "\\N";
					}
				}
				suspendText.setup(buffer.substring(0, buffer.length() - 2), 0, 0, width, height, 8, 0, 1, 0);
				dialogStartTime = frameTick;
			} else {
				suspendText.update();
			}				
			return;
		} else if (suspendText != null) {			
			frameTick = dialogStartTime;
			suspendText = null;
			if (state == 60 && loadingStep >= 10) {
				buildPauseMenu();					
			} 			
		}	
		// Track selection. s keeps the track on entry so a change can be detected after input. The
		// tap band moves down by a quarter... by width/8 in choosingLaps; for example, 30 px on a
		// 240 px screen.
		if (state == 24) { 
			mainText.update();
			int s = trackIndex;
			int yPos = topY;
			if (choosingLaps) {
				yPos += width >> 3;			
			}

			if (tapped == true) {										
				// Taps in a band half the screen tall, in the left or right quarter, act as keys 4
				// and 6.
				if (pointerY > yPos && pointerY < yPos + (height >> 1)) {
					if (pointerX < width >> 2) {
						tapped = false;
						key4Pressed = true;
					}
					if (pointerX > width - (width >> 2)) {
						tapped = false;
						key6Pressed = true;
					}
				}		
			}
			// Lets drags over the content rectangle (margins on both sides, between topY and the
			// bottom bar) drive the same navigation as keys.
			handleDrag(margin, topY, width - (margin << 1), height - topY - barHeight);	
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				// In choosingLaps, left and right change lapCount by 2 and wrap within 1..9: 1
				// becomes 9, and 9 becomes 1 going right, so odd values stay odd. Otherwise the
				// track index wraps within 0..19.
				if (choosingLaps) {
					lapCount -= 2;
					if (lapCount < 1) {
						lapCount = 9;
					}							
				}else {									
					trackIndex--;
					if (trackIndex < 0) {
						trackIndex = 19;
					}						
				}
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				if (choosingLaps) {					
					lapCount += 2;
					if (lapCount > 9) {
						lapCount = 1;
					}												
				}else {
					trackIndex++;
					if (trackIndex > 19) {
						trackIndex = 0;
					}						
				}
			}

			// Runs only when the track index changed this frame. The status text reflects whether
			// the track is beyond the unlocked count in slot 5, unless slot 108 is 1.
			if (s != trackIndex) {
				if (trackIndex > getValue(5)&&getValue(108)!=1) {
					setStatusText(-1, 5, -1, false);
				} else {
					setStatusText(3, 5, -1, false);
				}
				// Loads the track with index trackIndex from TRACKS and builds a path sized to a
				// quarter of the width. The loader is released once the path is kept.
				SplineCurve p = new SplineCurve(this);
				p.loadFromResource("TRACKS", trackIndex, false);	
				p.setScale(600);


				trackOutline = p.sample(width >> 2, 70);


				// Every third value, starting at index 2, is summed into outlineLength. For
				// example, {a,b,5,c,d,7} gives 12.
				outlineLength = 0;
				for (int i = 2; i < trackOutline.length; i += 3) {
					outlineLength += trackOutline[i];
				}
				p.reset();
				Object menu = null;
				// Tracks 3 and 17 always get 4; other tracks draw nextRandom(7) the first time
				// and keep it afterwards.
				if (trackWeather[trackIndex] == -1) {
					if (trackIndex == 3||trackIndex == 17) {
						trackWeather[trackIndex] = 4;
					} else {
						trackWeather[trackIndex] = nextRandom(7);
					}
				}
				weather = trackWeather[trackIndex];
				if (temperatures[trackIndex][0] == -1) {
					computeTemperatures();
				}
			}
			// Right soft first leaves choosingLaps. Outside it, the track images and path are
			// dropped before going to menu 8, with menuFocus recording this screen.
			if (rightSoftPressed == true) {
				resetFlags();
				if (choosingLaps) {
					choosingLaps = false;					
				} else {
					transitionPending = true;
					menuFocus = state;
					trackOutline = null;
					dryImage = null;
					wetImage = null;
					changeScreen(8);
				}
			} else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				if (choosingLaps == false && (trackIndex <= getValue(5)||getValue(108)==1)) {								
					choosingLaps = true;
				} else if (trackIndex <= getValue(5) || getValue(108)==1) {
					transitionPending = true;
					buyState = state;
					trackOutline = null;
					dryImage = null;
					wetImage = null;
					setValue(11, lapCount);
					if (trackIndex <= getValue(5) ||getValue(108) ==1) {
						startRace(0);
					}
				}
			}
		}		
		else if (state == 64)	{
			mainText.update();
			boolean loaded = false;
			if (raceScreen != null) {
				int[] settings = new int[7];					
				settings[0] = aiSkill;
				settings[1] = lapCount;
				settings[2] = playerSlot;
				settings[3] = trackPackage;
				settings[4] = weather;
				settings[5] = 0;
				settings[6] = raceMode;
				loaded = raceScreen.load(paused, raceTrack & 0xff, raceTrack >> 8 == 1, gridOrder, settings);										
			}
			if (loaded == false) {
				// While loading is not finished, loadingStep just counts frames; with no race screen,
				// raceScreen.load is never called.
				loadingStep++; 
			} else {
				changeScreen(60);
			}
		}
		// The running session. A press in the bottom-right corner counts as right soft; on 240x320
		// that is x > 180 and y > 294, since 320/12 is 26.
		if (state==60)
		{
			if (pointerDown==true&&pointerX>width-(width>>2)&&pointerY>height-(height/12))
			{
				rightSoftPressed=true;
			}
			// Right soft keeps softKeysSet and centerSoftText in restoreSoftKeys and savedCenterText, builds
			// the pause menu and returns before tick. The next frame back here restores them once
			// and clears restoreSoftKeys.
			if (rightSoftPressed==true)
			{
				resetFlags();
				restoreSoftKeys=softKeysSet;
				savedCenterText=centerSoftText;
				buildPauseMenu();
				return;
			}
			if (restoreSoftKeys==true)
			{
				softKeysSet=restoreSoftKeys;
				restoreSoftKeys=false;
				centerSoftText=savedCenterText;
			}
			raceScreen.update();
		}
		else if (state == 19) {
			if (hasSoftkeys == false) {
					updateInput();
					if (leftSoftPressed || firePressed || key5Pressed) {
						resetFlags();
						// Item 6 toggles soundEnabled. Turning it on calls playMusic(raceMusic + 1),
						// turning it off calls stopMusic, and the label is rebuilt from
						// strings 11+14, 12 or 13 to match.
						switch (itemIds[focusIndex]) {
						case 6 : {
							if (soundEnabled == false) {
								soundEnabled = true;
								soundMode = 1;
								playMusic(raceMusic + 1);
							} else {
								if (soundMode == 1) {
									stopMusic();
									soundMode = 1;
									soundEnabled = false;
								} else {
									soundEnabled = false;
									soundMode = 1;
									playMusic(raceMusic + 1);
								}
							}	
							setValue(3, soundMode);
							String buffer = "";
							if (soundEnabled == false) {
								buffer += getString(11)+ " " + getString(14); 
							} else if (soundMode == 1) {							
								buffer += getString(12);															
							} else {
								buffer += getString(13);								
							}						
							setItem(focusIndex, buffer);
							break;
						}
						// Item 8 estimates the text height from the wrapped line count and centres
						// the text above the bar. Example: 4 lines, boldClipHeight 14, lineSpacing
						// 12 gives 4*20+12 = 92; with height 320 and bar 32 the top is
						// (320-32-92)/2 = 98.
						case 8 : {
							setStatusText(3, 2, -1, false);
							wrappedLines = wrapText(getString(103), width - margin, 0, 0, 0, ' ');
							int totalHeight = 0;
							for (int i = 0; i < wrappedLines.length; i++) {
								totalHeight += boldClipHeight + 6;
							}
							totalHeight += lineSpacing;
							mainText.setup(getString(103), margin >> 1, (height - barHeight - totalHeight) >> 1, width - margin, totalHeight, 0, 0, 1, 0);
							hasSoftkeys = true;
							break;
						}
						// Resume sets state directly rather than through changeScreen, clears skipRacePaint
						// and reselects if needed, then returns before the end-of-frame pointer
						// bookkeeping.
						case 19 :
						case 60 :
							setStatusText(-1,-1,-1,false);
							state = 60;
							skipRacePaint=false;
							if (soundMode == 1) {
								playMusic(1 + raceMusic);
							}
							return;
						// Item 64 sets paused before re-entering screen 64, and paused is the
						// first argument passed to loadStep there.
						case 64 :
							setStatusText(-1,-1,-1,false);
							paused=true;							
							skipRacePaint=false;
							stopMusic();
							changeScreen(itemIds[focusIndex]);
							return;
						}
					}								
			} else {
				mainText.update();
				if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
					resetFlags();
					changeScreen(8);
				}
				if (rightSoftPressed == true) {
					resetFlags();
					hasSoftkeys = false;
					return;
				}
			}
		}
		else if (state == 1) {
			if (frameTick > 2) {
				frameTick = 0;
				if (loadingStep == 0) {
					String buffer = "";
					audioOn = false;
					demoState = 0;
					try {
						// audioOn ends up false only when the app property is present and equal to
						// the fixed string, or when reading it throws. A missing property gives
						// true.
						String appProperty = midlet.getAppProperty("C2M-Demo");
						audioOn = appProperty == null || appProperty.compareTo("GGRS_P4ZA31OJDMNL25FAS321") != 0;
					} catch (Throwable e1) {
					}
					menuFocus = 0;
				}
				if (loadingStep == 1) {
				}
				// Step 2 loads resources. Slot 0 being 0 marks a first start, which writes
				// defaults to every slot the later branches read.
				if (loadingStep == 2) {
					loadStrings(true);
					if (getValue(0) == 0) {
						//first start: fill the saved data with defaults
						setValue(0, 1);
						// Slots 200..439 hold 24 item names of 10 chars each, and slots 441..560
						// hold 12 cell names of 10 chars each. The value -1 means the default
						// string (141+i or 165+i) is used instead.
						for (int i = 0; i < 240; i++) {
							setValue(200 + i, -1);
						}
						setValue(108, 0);
						for (int i = 0; i < 120; i++) {
							setValue(441 + i, -1);
						}
						for (int i = 0; i < 24; i++) {
							names[i] = getString(141 + i);
							itemLabels[i] = names[i];
							// Items come in pairs per cell: items 0 and 1 are in cell 0, and items
							// 22 and 23 are in cell 11. Name editors rely on this to find the two
							// items of a cell.
							driverTeams[i] = i >> 1;
							rowTeams[i] = i >> 1;
							rowDrivers[i] = i;
							driverPoints[i] = 0;
							setValue(34 + i, 0);
							rowPoints[i] = 0;
						}
						for (int i = 0; i < 12; i++) {
							teamNames[i] = getString(165 + i);
							teamLabels[i] = teamNames[i];
							teamRowIds[i] = i;
							setValue(58 + i, 0);
							teamPoints[i] = 0;
							teamRowPoints[i] = 0;
						}
						teamIndex = -1;
						playerDriver = -1;
						playerFlag = -1;
						// Slots 110..119 start as spaces (32) and are overwritten only when an
						// editor commit has a non-blank name.
						for (int i = 0; i < 10; i++) {
							setValue(110 + i, 32);
						}
						setValue(12, -1);
						setValue(8, -1);
						setValue(9, -1);
						for (int i = 0; i < 2; i++) {
							trophyPlaces[i] = -1;
						}
						setValue(98, -1);
						setValue(99, -1);
						for (int i = 0; i < 28; i++) {
							unlockedFlags[i] = false;
							setValue(70 + i, -1);
						}
						for (int i = 0; i < stats.length; i++) {
							setValue(100 + i, 0);
						}
						// First-start defaults: 3 laps (odd, matching the step of 2 used
						// everywhere), both levels 256, slot 4 as 0 and the attempt count 0.
						lapCount = 3;
						setValue(11, lapCount);
						quickRaceSkill = 256;
						careerSkill = 256;
						setValue(106, quickRaceSkill);
						setValue(107, careerSkill);
						setValue(4, 0);
						attemptCount = 0;
						setValue(13, 0);
					} else {
						teamIndex = getValue(9);
						playerDriver = getValue(8);
						playerFlag = getValue(12);
						trophyPlaces[0] = getValue(99);
						trophyPlaces[1] = getValue(98);
						for (int i = 0; i < 28; i++) {
							if (getValue(70 + i) != -1) {
								unlockedFlags[i] = true;
							} else {
								unlockedFlags[i] = false;
							}
						}
						for (int i = 0; i < stats.length; i++) {
							stats[i] = getValue(100 + i);
						}
						for (int i = 0; i < 24; i++) {
							names[i] = "";
							// A name is read char by char from its 10 slots. The first -1 replaces
							// the whole name with the default string, even if some chars were
							// read; for example, A, B, -1 gives the default, not AB.
							for (int j = 0; j < 10; j++) {
								if (getValue(200 + 10 * i + j) == -1) {
									names[i] = getString(141 + i);
									break;
								}
								names[i] += (char) getValue(200 + 10 * i + j);
							}
							//trim spaces at the end, then at the start
							int end = names[i].length() - 1;
							while (end >= 0) {
								if (names[i].charAt(end) == ' ') {
									end--;
									continue;
								}
								String buffer = "";
								for (int j = 0; j <= end; j++) {
									buffer += names[i].charAt(j);
								}
								names[i] = buffer;
								break;
							}
							int start = 0;
							while (start < names[i].length()) {
								if (names[i].charAt(start) == ' ') {
									start++;
									continue;
								}
								String buffer = "";
								for (int j = start; j < names[i].length(); j++) {
									buffer += names[i].charAt(j);
								}
								names[i] = buffer;
								break;
							}
							itemLabels[i] = names[i];
							driverTeams[i] = i >> 1;
							rowTeams[i] = i >> 1;
							rowDrivers[i] = i;
							// The saved per-item value goes to both rowPoints and driverPoints, so
							// they start equal.
							rowPoints[i] = driverPoints[i] = getValue(34 + i);
						}
						// The same read and trim as for item names, for the 12 cell names in slots
						// 441..560 and cell values in slots 58..69.
						for (int i = 0; i < 12; i++) {
							teamNames[i] = "";
							for (int j = 0; j < 10; j++) {
								if (getValue(441 + 10 * i + j) == -1) {
									teamNames[i] = getString(165 + i);
									break;
								}
								teamNames[i] += (char) getValue(441 + 10 * i + j);
							}
							//trim spaces at the end, then at the start
							int end = teamNames[i].length() - 1;
							while (end >= 0) {
								if (teamNames[i].charAt(end) == ' ') {
									end--;
									continue;
								}
								String buffer = "";
								for (int j = 0; j <= end; j++) {
									buffer += teamNames[i].charAt(j);
								}
								teamNames[i] = buffer;
								break;
							}
							int start = 0;
							while (start < teamNames[i].length()) {
								if (teamNames[i].charAt(start) == ' ') {
									start++;
									continue;
								}
								String buffer = "";
								for (int j = start; j < teamNames[i].length(); j++) {
									buffer += teamNames[i].charAt(j);
								}
								teamNames[i] = buffer;
								break;
							}
							teamLabels[i] = teamNames[i];
							teamRowIds[i] = i;
							teamRowPoints[i] = teamPoints[i] = getValue(58 + i);
						}
						lapCount = getValue(11);
						quickRaceSkill = getValue(106);
						careerSkill = getValue(107);
						attemptCount = getValue(13);
					}
				}
				// Step 3 reads the colour table, sets default bar height 32 and margin 16, and
				// takes the bar height from the BR tile when that image loads.
				if (loadingStep == 3) {
					itemIds = new int[16];
					DataReader rs = getEntry("COL");
					for (int i = 0; i < 24; i++) {
						palette[i] = rs.readInt();
					}
					setStatusText(-1, -1, -1, false);
					barHeight = 32;
					margin = 16;
					backgroundTile = loadImage("BR");
					if (backgroundTile != null) {
						barHeight = backgroundTile.getHeight();
					}
					// Two colours per cell index 0..11, both picked from palette entries.
					teamColorA = new int[12];
					teamColorB = new int[12];
					teamColorA[0] = palette[11];
					teamColorA[1] = palette[9];
					teamColorA[2] = palette[10];
					teamColorA[3] = palette[10];
					teamColorA[4] = palette[16];
					teamColorA[5] = palette[13];
					teamColorA[6] = palette[18];
					teamColorA[7] = palette[9];
					teamColorA[8] = palette[14];
					teamColorA[9] = palette[11];
					teamColorA[10] = palette[14];
					teamColorA[11] = palette[14];
					teamColorB[0] = palette[9];
					teamColorB[1] = palette[9];
					teamColorB[2] = palette[9];
					teamColorB[3] = palette[13];
					teamColorB[4] = palette[17];
					teamColorB[5] = palette[18];
					teamColorB[6] = palette[13];
					teamColorB[7] = palette[15];
					teamColorB[8] = palette[11];
					teamColorB[9] = palette[19];
					teamColorB[10] = palette[16];
					teamColorB[11] = palette[19];
				}
				// Step 4 loads the logo image and sets logoY and menuPadding.
				if (loadingStep == 4) {
					logoImage = loadImage("LOGO");
					logoY = 40;
					menuPadding = 2;
				}
				// Step 5 loads six players: index 0 from MMENU, and indexes 1..5 from
				// MGAME1..MGAME5.
				if (loadingStep == 5) {
					musicTracks = new MidiPlayer[6];
					musicTracks[0] = createMusic("MMENU");
					musicTracks[1] = createMusic("MGAME1");
					musicTracks[2] = createMusic("MGAME2");
					musicTracks[3] = createMusic("MGAME3");
					musicTracks[4] = createMusic("MGAME4");
					musicTracks[5] = createMusic("MGAME5");
				}
				if (loadingStep == 7) {
				}
				// Step 8 loads the two images that screens 24 and 70 drop to null when they are
				// left.
				if (loadingStep == 8) {
					dryImage = loadImage("W1");
					wetImage = loadImage("W2");
				}
				// Step 9 loads TIS0 alone and then paired with TIS1..TIS11.
				if (loadingStep == 9) {
					loadImage("TIS0");
					for (int i = 1; i < 12; i++) {
						loadImage("TIS0", "TIS" + i);
					}
					// CAL holds 20 pairs of shorts; only the second of each pair is used. It is
					// split into value/100 and value%100, for example 1503 gives "15.3", followed
					// by the fixed suffix.
					DataReader rs = getEntry("CAL");
					dates = new String[20];
					for (int i = 0; i < 20; i++) {
						rs.readShort();
						short date = rs.readShort();
						dates[i] = date / 100 + "." + date % 100 + ".2012";
					}
					// One flag per driver. A saved editor choice (playerDriver and playerFlag,
					// both not -1) overrides the entry at playerDriver.
					driverFlags = new int[] {9, 0, 4, 19, 8, 8, 9, 9, 6, 3, 2, 2, 8, 9, 6, 7, 18, 19, 0, 3, 14, 0, 4, 0};
					if (playerDriver != -1 && playerFlag != -1) {
						driverFlags[playerDriver] = playerFlag;
					}
				}
				if (loadingStep == 10) {
				}
				// Step 12 has two cases. With no language saved, langChoice is set to -1 to mark
				// the first pick, langIndex moves past any null locale, and screen 2 opens; the
				// return skips loadingStep++, so loading does not continue. Otherwise the saved language
				// is loaded, and kept as the choice back returns to on screen 2, and the same popup
				// opens as after a first pick.
				if (loadingStep == 12) {
					if (getValue(1) == 0) {
						langChoice = -1;
						if (localeCodes[langIndex] == null) {
							langIndex = 0;
							while (langIndex < localeCodes.length && localeCodes[langIndex] == null) {
								langIndex++;
							}
						}
						changeScreen(2);
						return;
					}
					langIndex = langChoice = getValue(2);
					loadStrings(false);
					// The popup is given screens 6 and 80. Their handlers below set soundEnabled to
					// true or false respectively and then go on to screen 5.
					showPopupWithSeparator(getString(0), getString(1), getString(2), 6, 80, true, true, false, getString(0));
					busy3 = true;
				}
				// Advances to the next loading step on every third frame until a step returns.
				loadingStep++;
			}
		}
		else if (state == 2) {
			updateInput();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				transitionPending = true;
				langIndex = itemIds[focusIndex];
				setValue(1, 1);
				setValue(2, langIndex);
				// Only on the first pick, a flag is set from the language: index 2 gives 9,
				// 3 gives 16, 5 gives 12, and all others give 8. It is saved in slot 12 and
				// applied to driverFlags at playerDriver when set.
				if (langChoice == -1) {
					if (langIndex == 0) {
						playerFlag = 8;
					} else if (langIndex == 1) {
						playerFlag = 8;
					} else if (langIndex == 2) {
						playerFlag = 9;
					} else if (langIndex == 3) {
						playerFlag = 16;
					} else if (langIndex == 4) {
						playerFlag = 8;
					} else if (langIndex == 5) {
						playerFlag = 12;
					} else {
						playerFlag = 8;
					}
					setValue(12, playerFlag);
					if (playerDriver != -1) {
						driverFlags[playerDriver] = playerFlag;
					}
				}
				saveState();
				// The first pick continues to the same popup as loading step 12; a later change
				// returns to options (9). loadStrings(false) runs again after either path so the
				// new language is used.
				if (langChoice == -1) {
					langChoice = langIndex;
					loadStrings(false);
					showPopupWithSeparator(getString(0), getString(1), getString(2), 6, 80, true, true, false, " ");
					busy3 = true;
				} else {
					langChoice = langIndex;
					menuFocus = 2;
					changeScreen(9);
				}
				loadStrings(false);
			}
			// Back works only after a language has been chosen once, and it restores the previous
			// choice.
			if (rightSoftPressed == true) {
				resetFlags();
				if (langChoice != -1) {
					langIndex = langChoice;
					menuFocus = 2;
					transitionPending = true;
					changeScreen(9);
				}
			}
		}
		else if (state == 3) {
			if (tapped == true) {
				firePressed = true;
			}
			if (frameTick > 150 || key5Pressed == true || firePressed == true) {
				changeScreen(1);
			}		 
		} else if (state == 6) {
			soundEnabled=true;
			changeScreen(5);
		}
		else if (state == 80) {
			soundEnabled=false;
			changeScreen(5);
		}
		else if (state == 5) {
			if (tapped == true) {
				firePressed = true;
			}
			if (key5Pressed == true || firePressed == true || frameTick > 150) {
				changeScreen(8);
			}
		} 
		else if (state == 7) {
			if (frameTick > 3) {
				changeScreen(pendingScreen);
			}
		} 
		else if (state == 21) {
			if (tapped == true && pointerY > topY && pointerY < height * 2 / 3) {
				if (pointerX < width >> 2) {
					tapped = false;
					key4Pressed = true;
				}
				if (pointerX > width - (width >> 2)) {
					tapped = false;
					key6Pressed = true;
				}
			}
			handleDrag(margin, topY, width - (margin << 1), height - topY - barHeight);
			mainText.update();
			boolean b = false;
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				trophyPage--;
				b = true;
				if (trophyPage < 0) {
					trophyPage = 0;
					b = false;
				}
			} else if (rightPressed == true || key6Pressed == true) {						
				resetFlags();
				trophyPage++;
				b = true;
				if (trophyPage > 1) {
					trophyPage = 1;
					b = false;
				}
			}
			if (b == true) {
				// Text and background depend on trophyPlaces for the page. At -1, strings
				// 238+step and 240+step are used alone; otherwise string 180+position is put
				// before 240+step.
				String buffer = getString((132+trophyPage));
				if(trophyPlaces[trophyPage] == -1) {
					buffer = getString(238+trophyPage);
				}
				if (trophyPlaces[trophyPage] == -1) {
					wrappedLines = wrapText(getString(240+trophyPage),width-margin-(margin<<1), 8, 0, 0, ' ');

				}
				else {
					wrappedLines = wrapText(getString(180+trophyPlaces[trophyPage])+" "+getString(240+trophyPage), width-margin-(margin<<1), 8, 0, 0, ' ');
				}
				// Background per position: 1 and 2 pair the base image with a second image, 0 uses
				// the base alone, and any other value, including -1, uses the remaining pair.
				if (trophyPage==0)
				{
					if (trophyPlaces[0]==1)
					{
						backgroundImage=loadImage("CGS", "CSS");
					} else if (trophyPlaces[0]==2)
					{
						backgroundImage=loadImage("CGS", "CBS");
					} else if (trophyPlaces[0]==0)
					{
						backgroundImage=loadImage("CGS");
					} else
					{
						backgroundImage=loadImage("CGS", "CGRS");
					}
				} else if (trophyPage==1)
				{
					if (trophyPlaces[1]==1)
					{
						backgroundImage=loadImage("CGT", "CST");
					} else if (trophyPlaces[1]==2)
					{
						backgroundImage=loadImage("CGT", "CBT");
					} else if (trophyPlaces[1]==0)
					{
						backgroundImage=loadImage("CGT")	;
					} else
					{
						backgroundImage=loadImage("CGT", "CGRT");	
					}
				}
				// The area between topY and the bar is cut into thirds, and the text box starts
				// two of them down. Example: height 320, bar 32, topY 40 gives area 248, a third
				// of 82, minus lineSpacing 12 gives 70, so h is 108, y is 180 and the box height
				// is 114.
				int newlineHeight = (height - barHeight - topY) / 3 - (lineSpacing);
				int h=height - barHeight - topY - (newlineHeight << 1);						
				mainText.setup(buffer, margin, topY+(newlineHeight << 1), width - (margin<<1), h + (lineSpacing >> 1), 8, 0, 1, 0);
			}
			// Back returns to the submenu (20), with menuFocus recording this page.
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;								
				menuFocus = state;
				changeScreen(20);			
			}					
		} else if (state == 20) {
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;									
				menuFocus = state;
				changeScreen(8);	
			} 
			if (leftSoftPressed == true || firePressed == true||key5Pressed==true) {
				resetFlags();
				switch (itemIds[focusIndex]) {
				case 21 :
					transitionPending = true;									
					menuFocus = state;
					changeScreen(itemIds[focusIndex]);						
				break;	
				case 72 :
					transitionPending = true;									
					menuFocus = state;
					changeScreen(itemIds[focusIndex]);						
				break;
				}
			}		
		} else if (state == 72) {
			if (tapped == true && pointerY > topY && pointerY < height * 2 / 3) {
				if (pointerX < width >> 2) {
					tapped = false;
					key4Pressed = true;
				}
				if (pointerX > width - (width >> 2)) {
					tapped = false;
					key6Pressed = true;
				}
			}
			handleDrag(margin, topY, width - (margin << 1), height - topY - barHeight);
			mainText.update();
			boolean b = false;
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				awardIndex--;
				b = true;
				if (awardIndex < 0) {
					awardIndex = 0;
					b = false;
				}
			}					
			else if (rightPressed == true || key6Pressed == true) {						
				resetFlags();
				awardIndex++;
				b = true;
				if (awardIndex > 27) {
					awardIndex = 27;
					b = false;
				}
			}
			if (b == true) {
				String buffer2 = "";
				String buffer = "";
				// Entries 2..21 get a title made of string 53+i and string 81, and a body made of
				// the same string 53+i, ". " and string 123. Entries 0, 1 and 22..27 use strings
				// 124..131 in a row: 0 gives 124, 1 gives 125, 22 gives 126 and 27 gives 131.
				if (awardIndex <= 21 && awardIndex > 1) {
					buffer = getString(53+awardIndex)+" "+getString(81);
				} else {
					buffer= getString(53+awardIndex);
				}
				if (awardIndex <= 21 && awardIndex > 1) {
					buffer2 = getString(55+awardIndex-2)+". "+getString(123);
				} else if (awardIndex < 2) {
					buffer2 = getString(124+awardIndex);
				} else {
					buffer2 = getString(124+awardIndex - 20);
				}
				int newlineHeight = (height - topY - barHeight) / 3 - (lineSpacing);
				int h=height - topY - barHeight - (newlineHeight << 1);
				// The title wraps to the width minus four margins, while the body box uses the
				// width minus two.
				wrappedLines = wrapText(buffer, width - (margin << 2), 0, 0, 1, ' ');
				mainText.setup(buffer2, margin, topY+(newlineHeight << 1), width - (margin<<1), h + (lineSpacing >> 1), 8, 0, 1, 0);
			}
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;									
				menuFocus = state;
				changeScreen(20);	
			}
		}
		else if (state == 90) {
			mainText.update();
			if (rightSoftPressed == false && (buyState == 8 || frameTick <= 140)) {
				if (leftSoftPressed == true) {
					resetFlags();
					if (hasBuyUrl()) {
						changeScreen(65);
					}
				}
			} else {
				menuFocus = 65;
				transitionPending = true;
				changeScreen(buyState == 8 ? 8 : 59);
			}
		}
		else if (state == 59) {
			mainText.update();
			updateInput();
			if (audioOn == false || frameTick > 80) {
				if (rightSoftPressed == true && hasBuyUrl() || frameTick > (audioOn ? 80 : 70)) {
					changeScreen(22);
				} else if (leftSoftPressed == true) {
					resetFlags();
					if (hasBuyUrl()) {
						changeScreen(65);
					}
				}
			}
		}
		else if (state == 8) {
			updateInput();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();					
				switch (itemIds[focusIndex]) {
				case 9 :
					menuFocus =itemIds[focusIndex];
					transitionPending = true;
					buyState = state;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 13 :
					transitionPending = true;
					buyState =  state;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 20 :
					menuFocus =itemIds[focusIndex];
					buyState = state;
					transitionPending = true;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 22 :
					menuFocus =itemIds[focusIndex];
					buyState=22;
					// Entry 22 asks first: yes leads to 90 when audioOn is true, otherwise to 59,
					// and no returns to this menu.
					showPopupWithSeparator(getString(21), getString(1), getString(2), (audioOn) ? 90: 59, state, true, false,true,getString(4));
				break;
				case 23:
					transitionPending = true;
					buyState =  state;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 24 :
					transitionPending = true;
					menuFocus =  itemIds[focusIndex];
					changeScreen(itemIds[focusIndex]);						
				break;
				// With audioOn, entry 65 goes straight to the offer with buyState 8, so that page
				// has no timeout. Without it, a popup asks first.
				case 65 :				
					menuFocus =itemIds[focusIndex];
					if (audioOn) {
						transitionPending = true;
						buyState = 8;
						changeScreen(90);
					} else {								
						showPopupWithSeparator(getString(222), getString(1), getString(2), 65, 8, true, false,true,readLabel());																
					}							
				break;
				case 67 :
					menuFocus =itemIds[focusIndex];
					buyState = state;
					transitionPending = true;
					changeScreen(itemIds[focusIndex]);						
					break;
				}
			}
		}
		else if ( state == 30|| state == 84)
		{
			
			if (state == 84)
			{
				if (tapped && firePressed == false)
				{
					firePressed = true;
				}
				// Once the exit timer has been started, page 84 leaves by itself 210 frames later.
				// It sets state directly and uses a different status text when going to 76.
				if (stagedHints&&hintsStart!=-1) {
					if (frameTick > hintsStart + 210)
					{
						cachedImage = null;
						state = pendingState;
						busy2=true;
						if (pendingState==76)
						{
							setStatusText(3,5,-1,false);
						}
						else
							setStatusText(-1,-1,-1,false);
					}		
				}
				mainText.update();					
			}

			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();								
				transitionPending = true;
				// On 84, the first confirm while stagedHints starts the timer and hides the status
				// text, and later confirms are ignored until the timer ends. Without stagedHints
				// the page leaves at once.
				if (state == 84)
				{
					if (stagedHints&&hintsStart==-1)
					{
						hintsStart=frameTick;
						
						setStatusText(-1,-1,-1,false);
						return;
					} else if (stagedHints&&hintsStart!=-1)
					{
						return;
					}
					cachedImage = null;	
					state = pendingState;
					if (pendingState == 76) {
						setStatusText(3,5,-1,false);
					}
					else
						setStatusText(-1, -1, -1, false);
					return;
				}
				// yesChangesScreen chooses between changeScreen and a plain state assignment to leave
				// page 30.
				if (yesChangesScreen) {
					changeScreen(this.yesScreen);
				} 
				else {
					state = this.yesScreen;
				}
			}

			// Back is ignored on 84. On 30, a return to the pause menu (19) must rebuild its
			// items, and any other target goes through changeScreen.
			if (rightSoftPressed == true && state != 84) {
				resetFlags();
				transitionPending = true;
				if (menuFocus == 19) {
					state = 19;
					buildPauseMenu();
				}
				else
					changeScreen(menuFocus);
			}					
		}		
		// This test is not chained to the branches above, so it is still evaluated in a frame
		// where one of them has already run.
		if (state == 9) {
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				menuFocus = state;
				transitionPending = true;										
				saveState();
				changeScreen(8);
			} else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();					
				boolean b = false;
				String buffer = null;
				switch (itemIds[focusIndex]) {
				case 2 :
					transitionPending = true;
					buyState = state;
					changeScreen(2);
				break;
				// The same soundEnabled toggle as in the pause menu, but it selects index 0 rather than
				// raceMusic + 1.
				case 6 :					
					if (soundEnabled == false) {
						soundEnabled = true;
						soundMode = 1;
						playMusic(0);
					} else {
						if (soundMode == 1) {
							stopMusic();
							soundMode = 1;								
							soundEnabled = false;
						} else {
							soundEnabled = false;
							soundMode = 1;
							playMusic(0);
						}
					}	
					setValue(3, soundMode);
					b = true;
					if (soundEnabled == false) {
						buffer = getString(11)+ " " + getString(14); 
					} else if (soundMode == 1) {							
						buffer = getString(12);															
					} else {
						buffer = getString(13);								
					}
				break;
				case 31 :
					transitionPending = true;									
					buyState = state;
					changeScreen(itemIds[focusIndex]);						
				break;
				// Entries 58 and 77 open popups whose yes screens (58, 77) just return to options
				// on the next frame.
				case 58 :
					menuFocus =itemIds[focusIndex];
					showPopupWithSeparator(getString(47), getString(1), getString(2),58, 9,true, false,true," ");
					break;
				// Same odd-value lap count cycle as on screen 24, saved to slot 11 at once and shown
				// in the item label.
				case 74 :								
					lapCount += 2;
					if (lapCount > 9) {
						lapCount = 1;
					}
					b = true;
					buffer = getString(105)+" "+Integer.toString(lapCount);
					setValue(11, lapCount);
				break;
				case 76 :
					transitionPending = true;
					buyState = state;
					changeScreen(itemIds[focusIndex]);
				break;
				case 77 :
					showPopupWithSeparator(getString(107), getString(1), getString(2),77, 9,true, false,true," ");
				break;
				}
				if (b) {
					setItem(focusIndex, buffer);
				}
			}
		}

		else if (state == 31) {
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				menuFocus = state;
				transitionPending = true;										
				saveState();
				changeScreen(9);
			}
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				setValue(4,focusIndex);
				menuFocus =  state;
				transitionPending = true;
				cursorIndex = focusIndex;

				setValue(4,cursorIndex);
				saveState();
				changeScreen(9);
			}
		}
		else if (state == 58) {
			changeScreen(9);
		}
		else if (state == 33) {
			boolean scrollUp = false;
			boolean scrollDown = false;
			if (pointerDown == true) {
				if (pointerX > (width >> 1) - margin && pointerX < (width >> 1) + margin) {
					if (pointerY < topY + (boldClipHeight << 2) && pointerY > topY >> 1) {
						holdScroll += 4;
					}
					if (pointerY > height - (margin << 2)) {
						holdScroll -= 4;						
					}
				}				
			}			
			if (holdScroll >= boldClipHeight << 1) {
				scrollUp = true;
				holdScroll = 0;
			} else if (holdScroll <= -(boldClipHeight << 1)) {
				scrollDown = true;
				holdScroll = 0;
			}	
			// dragStarted marks the press edge, so the first held frame inside the list area
			// records the drag start instead of moving.
			if (pointerDown == true && pointerWasDown == false) {
				dragStarted = true;
			}
			if (pointerDown == false && pointerWasDown == true) {
				dragStarted = false;
			}
			if (pointerDown == true && pointerY > topY + boldClipHeight && pointerY < height - margin && pointerY < dragLimit) {
				if (pointerDown == true && (pointerWasDown == false || dragStarted == true)) {
					dragStartY = pointerY;
					dragStarted = false;
				}											
				int j = scrollRow;
				// Each full 2*boldClipHeight of finger travel moves the index by one row, clamped
				// to 0..maxScroll. Example: boldClipHeight 14, start y 200, now 150: diff 50 gives
				// one row forward, and the start is reset to 150.
				if (pointerDown == true && pointerWasDown == true) {		
					int diff = dragStartY - pointerY;
					if (diff > boldClipHeight << 1 || diff < -(boldClipHeight << 1)) {
						int loop = diff / (boldClipHeight << 1);
						dragStartY = pointerY;
						j += loop;
						if (j >= maxScroll) {
							j = maxScroll;
						}
						if (j < 0) {
							j = 0;
						}
						scrollRow = j;
					}
				} 				
			}	
			if (rightSoftPressed == true) {
				resetFlags();					
				transitionPending = true;
				menuFocus = state;
				changeScreen(32);	
			}					
			// Keys and the hold-scroll move one row per frame, staying within 0..maxScroll.
			if (upPressed == true || key2Pressed == true || scrollUp == true) {
				if (upPressed == true || key2Pressed == true) {
					resetFlags();
				}
				if (scrollRow == 0) {
					scrollRow = scrollRow;
				} else if (scrollRow > 0){
					scrollRow--;
				}					
			} else if (downPressed == true || key8Pressed == true || scrollDown == true) {									
				if (downPressed == true || key8Pressed == true) {
					resetFlags();
				}
				if (scrollRow >= maxScroll) {
					scrollRow = scrollRow;
				} else if (scrollRow < maxScroll){
					scrollRow++;
				}										
			}							
		} 
		else if (state == 32) {	
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();					
				transitionPending = true;
				menuFocus = state;
				changeScreen(8);						
			}
			
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				switch (itemIds[focusIndex]) {
				case 70 :
					transitionPending = true;
					menuFocus = state;
					changeScreen(itemIds[focusIndex]);
				break;
				case 33 :
					transitionPending = true;
					menuFocus = state;
					changeScreen(itemIds[focusIndex]);	
				break;	
				case 69 :
					transitionPending = true;
					menuFocus = state;
					changeScreen(itemIds[focusIndex]);
				break;
				case 83 :
					transitionPending = true;
					menuFocus = state;
					changeScreen(itemIds[focusIndex]);
				break;
				}
			}
		}

		else if (state == 76) {
			if (frameTick > 3 && ((getValue(7)>>9)&0x00000001) == 0) {
				showDialog(193, "IQM");	
				setValue(7, (1<<9)|getValue(7));
				return;
			}
			if (tapped == true) {					
				// t is the lower edge of the cell row: taps above it act on the cell, and taps
				// below it act on the name rows.
				int t = topY + (boldClipHeight << 1) + (lineGap << 1) + (margin << 1) + (lineGap >> 1);
				// While editing, side columns around mid-height move the caret, and the centre
				// column above or below mid-height steps the char up or down.
				if (editingName == true) {
					//char column
					if (pointerY > (height >> 1) - (boldClipHeight << 2) && pointerY < (height >> 1) + (boldClipHeight << 2)) {
						if (pointerX < margin << 1) {
							tapped = false;
							leftPressed = true;
						}
						if (pointerX > width - (margin << 1)) {
							tapped = false;
							rightPressed = true;
						}
					}			
					if (pointerX > margin << 1 && pointerX < width - (margin << 1)) {
						if (pointerY < (height >> 1)+ (boldClipHeight >> 1) && pointerY > (boldClipHeight)) {
							tapped = false;
							upPressed = true;
						}
						if (pointerY > ((height >> 1)+(boldClipHeight))+ ((boldClipHeight)>> 1) && pointerY < height - (boldClipHeight)) {
							tapped = false;
							downPressed = true;
						}
					}
				} else {
					// Not editing: a tap on the cell row moves up when a name row is selected, or
					// changes cell from the side quarters. A tap below moves down, except that on
					// the last row (2) it moves up.
					if (pointerY > topY && pointerY < t) {
						if (editRow != 0) {
							tapped = false;
							upPressed = true;
						} else {						
							if (pointerX < width >> 2) {
								tapped = false;
								leftPressed = true;
							}
							if (pointerX > width - (width >> 2)) {
								tapped = false;
								rightPressed = true;
							}
						}
					} else if (pointerY > t && pointerY < height - barHeight) {
						if (editRow == 2) {
							tapped = false;
							upPressed = true;
						} else {
							tapped = false;
							downPressed = true;
						}
					}	
				}
			}
			// Multi-tap entry. Digits give 0..9 and # gives 10. Repeating a key steps through
			// keypadChars for it and wraps; another key starts at its first char. Example: key 2
			// pressed three times gives tapCode 20, 21, 22. The row is tapCode/10, so a row is
			// assumed to hold at most 10 chars.
			int digitKey = -1;
			if (editingName == true) {					
				if (key0Pressed == true) {
					key0Pressed = false;
					digitKey = 0;
				}
				if (key1Pressed == true) {
					key1Pressed = false;
					digitKey = 1;
				}
				if (key2Pressed == true) {
					key2Pressed = false;
					digitKey = 2;
				}
				if (key3Pressed == true) {
					key3Pressed = false;
					digitKey = 3;
				}
				if (key4Pressed == true) {
					key4Pressed = false;
					digitKey = 4;
				}
				if (key5Pressed == true) {
					key5Pressed = false;
					digitKey = 5;
				}
				if (key6Pressed == true) {
					key6Pressed = false;
					digitKey = 6;
				}
				if (key7Pressed == true) {
					key7Pressed = false;
					digitKey = 7;
				}
				if (key8Pressed == true) {
					key8Pressed = false;
					digitKey = 8;
				}
				if (key9Pressed == true) {
					key9Pressed = false;
					digitKey = 9;
				}
				if (poundKeyPressed == true) {
					poundKeyPressed = false;
					digitKey = 10;
				}
				if (digitKey >= 0) {
					resetFlags();
					if (clearOnFirstKey == true) {
						clearOnFirstKey = false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					}
					if ((tapCode/10) == digitKey && tapTimer > 0) {
						tapCode++;
					} else {
						tapCode = digitKey * 10;
					}
					tapTimer = 1;
					if (tapCode%10 >= keypadChars[tapCode/10].length) {
						tapCode = (tapCode/10)*10;
					}
					nameChars[caretPos] = keypadChars[tapCode/10][tapCode%10];
				}

				// tapTimer counts frames since the last key; after more than 15 the char is
				// kept and the caret moves right, stopping at 9.
				if (tapTimer > 15) {
					tapCode = 0;
					tapTimer = -1;
					caretPos++;
					if (caretPos > 9) {
						caretPos = 9;						
					}
				}
				if (tapTimer > 0) {
					tapTimer++;
				}				
			}						
			// Back while not editing moves up a row and retargets editedDriver. On the cell row it
			// leaves to options, restoring teamIndex from slot 9. While editing, it drops the
			// typed text.
			if (rightSoftPressed == true) {
				resetFlags();
				if (editingName == false) {
					if (editRow > 0) {
						editRow--;
						// Finds the driver whose position among the drivers of this team is
						// editRow-1. Example: team 3 has drivers 6 and 7, so row 1 selects 6 and
						// row 2 selects 7.
						int j = 0;
						for (int i = 0; i < driverTeams.length; i++) {
							if (driverTeams[i] == teamIndex) {
								if (editRow == j+1) {
									editedDriver = i;
								}
								j++;
							}
						}												
					} else {
						transitionPending = true;
						menuFocus = state;
						teamIndex = getValue(9);
						changeScreen(9);						
					}								
				} else {
					editingName = false;
					caretPos = 0;
				}
			} 
			else if (leftSoftPressed == true || firePressed == true || key5Pressed == true && editingName == false) {
				resetFlags();
				if (editingName == true) {
					String buffer = "";
					int start = 0;
					int end = 0;
					boolean foundStart = false;
					// Trims the buffer: start is the first non-space and end is one past the last,
					// while inner spaces stay. "  AB C  " becomes "AB C"; an all-blank buffer
					// gives end 0 and the old name is kept.
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != nameChars[a]) {
							end = a + 1;
							if (foundStart == false) {
								start = a;
							}
							foundStart = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == nameChars[k]) {
							buffer += " ";
						} else {
							buffer += nameChars[k];
						}
					}
					// Row 0 saves the cell name to slots 441 onward, row 1 or 2 saves the item
					// name to slots 200 onward; slot 10 is set to 1 in both cases. Both are padded
					// to 10 slots with 32. teamRowIds[i] equals i as set when the screen opens, so
					// the cell slot index matches teamIndex.
					if (editRow == 0) {
						if (end != 0) {
							teamLabels[teamIndex] = buffer;
							teamNames[teamIndex] = buffer;
						}	
						setValue(10, 1);
						int j = 0;
						int charCount = 0;
						if (teamNames[teamRowIds[teamIndex]].length() < 10) {
							charCount += teamNames[teamRowIds[teamIndex]].length();
						} else {
							charCount += 10;
						}
						for (j = 0; j < charCount; j++) {
							setValue(441 + (10*teamRowIds[teamIndex]) + j, teamNames[teamRowIds[teamIndex]].charAt(j));
						}
						for (; j < 10; j++) {
							setValue(441 + (10*teamRowIds[teamIndex]) + j, 32);
						}												
					} else {
						if (end != 0) {
							names[editedDriver] = buffer;
						}
						setValue(10, 1);
						int j = 0;
						int charCount = 0;						
						if (names[editedDriver].length() < 10) {
							charCount += names[editedDriver].length();
						} else {
							charCount += 10;
						}						
						for (j = 0; j < charCount; j++) {
							setValue(200 + (10*editedDriver) + j, names[editedDriver].charAt(j));															
						}
						for (; j < 10; j++) {
							setValue(200 + (10 * editedDriver) + j, 32);
						}
					}
					editingName = false;
					// After saving, the cursor moves to the next row, ending at row 2.
					if (editRow < 2) {
						editRow++;
						int j = 0;
						for (int i = 0; i < driverTeams.length; i++) {
							if (driverTeams[i] == teamIndex) {
								if (editRow == j+1) {
									editedDriver = i;
								}
								j++;
							}
						}						
					}
				} else {
					// Starting an edit copies the current name, up to 10 chars, into nameChars and
					// pads the rest with spaces.
					if (editingName == false) {
						if (editRow == 0) {
							for (int i = 0; i < teamNames[teamIndex].length(); i++) {
								if (i < 10) {
									nameChars[i] = teamNames[teamIndex].charAt(i);
								}
							}
							for (int i = teamNames[teamIndex].length(); i < nameChars.length; i++) {
								nameChars[i] = ' ';
							}
						} else {
							for (int i = 0; i < names[editedDriver].length(); i++) {	
								if (i < 10) {
									nameChars[i] = names[editedDriver].charAt(i);
								}
							}
							for (int i = names[editedDriver].length(); i < nameChars.length; i++) {
								nameChars[i] = ' ';
							}	
						}						
						caretPos = 0;
						editingName = true;
					}
				}
			}
			// Outside editing, left and right change cell within 0..11 without wrapping. A real
			// change resets the row to 0, and up and down move the row within 0..2.
			if (editingName == false) {
				handleDrag(margin, topY, width - (margin << 1), height - topY - barHeight);							
				boolean changed = false;
				if (leftPressed == true || key4Pressed == true) {
					resetFlags();
					teamIndex--;
					changed = true;
					if (teamIndex < 0) {
						teamIndex = 0;
						changed = false;
					}
				} else if (rightPressed == true || key6Pressed == true) {						
					resetFlags();
					teamIndex++;
					changed = true;
					if (teamIndex > 11) {
						teamIndex = 11;
						changed = false;
					}
				} else if (upPressed == true || key2Pressed == true) {
					resetFlags();
					editRow--;
					if (editRow < 0) {
						editRow = 0;
					}
					int j = 0;
					for (int i = 0; i < driverTeams.length; i++) {
						if (driverTeams[i] == teamIndex) {
							if (editRow == j+1) {
								editedDriver = i;
							}
							j++;
						}
					}						
				} else if (downPressed == true || key8Pressed == true) {
					resetFlags();
					editRow++;
					if (editRow > 2) {
						editRow = 2;
					}
					int j = 0;
					for (int i = 0; i < driverTeams.length; i++) {
						if (driverTeams[i] == teamIndex) {
							if (editRow == j+1) {
								editedDriver = i;
							}
							j++;
						}
					}											
				}
				if (changed == true) {
					editRow = 0;
					int j = 0;
				}	
			} else if (editingName == true) {
				// The caret is kept within 0..9. A space is looked up as '@', and a char not found
				// in charTable is treated as index 0.
				if (leftPressed == true) {
					resetFlags();
					caretPos--;
				} else if (rightPressed == true) {										
					resetFlags();
					caretPos++;
				}
				if (caretPos > 9) {
					caretPos = 9;
				} else if (caretPos < 0) {
					caretPos = 0;
				}
				pickedChar = nameChars[caretPos];
				if (' ' == pickedChar) {
					pickedChar = '@';
				}
				int charIndex = 0;
				for (int i = 0; i < charTable.length; i++) {
					if (pickedChar == charTable[i]) {
						charIndex = i;
					}
				}	
				// Up and down step through charTable and wrap at both ends. If clearOnFirstKey is
				// set, the first such press blanks the whole buffer instead of stepping.
				if (upPressed == true) {
					resetFlags();
					if (clearOnFirstKey== true) {
						clearOnFirstKey= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						charIndex--;	
					}
					if (charIndex < 0) {
						charIndex = charTable.length - 1;
					}
					pickedChar = charTable[charIndex];
				} else if (downPressed == true) {
					resetFlags();
					if (clearOnFirstKey== true) {
						clearOnFirstKey= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						charIndex++;	
					}
					if (charIndex > charTable.length - 1) {
						charIndex = 0;
					}
					pickedChar = charTable[charIndex];
				}																						
				// '@' is written back as a space, so it acts as the blank entry of the table.
				if (pickedChar != '@') {
					nameChars[caretPos] = (char)pickedChar;
				} else {
					nameChars[caretPos] = ' ';
				}
			}
		} 
		
		else if (state == 77) {
			changeScreen(9);
		} else if (state == 14 || state == 87 || state == 66 || state == 13) {
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;
				menuFocus = state;
				changeScreen(23);
			}
			mainText.update();
		} 
		
		//Stats
		else if (state == 23) {					
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;
				menuFocus = state;
				changeScreen(8);
			} else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				Object menu = null;
				boolean b = false;
				switch (itemIds[focusIndex]) {
				case 14 :
					transitionPending = true;
					changeScreen(14);
				break;	
				case 87 :
					transitionPending = true;										
					changeScreen(87);
				break;		
				case 13 :
					transitionPending = true;
					buyState = state;
					changeScreen(13);						
				break;
				case 66 :	
					transitionPending = true;
					changeScreen(66);
				break;
				}
			}		
		} else if (state == 67) {
			if (seasonOver == true) {
				seasonOver = false; 
				setValue(5, 0);
				for (int i = 0; i < 24; i++) {
					rowPoints[i] = 0;
					setValue(34+i, 0);
					driverPoints[i] = 0;
				}
				for (int i = 0; i < 12; i++) {
					teamRowPoints[i] = 0;
					setValue(58+i, 0);
					teamPoints[i] = 0;
				}
				saveState();
			}
			buyState = state;	
			if (getValue(6) == 0) {			
				changeScreen(10);
			} else {
				changeScreen(32);
			}
		}

		//Editor
		else if (state == 10) {
			int stepY = 0;
			int c=(margin<<1);
			int h=topY;
			if (nameEntered==false)
			{

				stepY = 	h+lineSpacing+(lineGap<<1);

			} else if (nameEntered==true&&flagChosen==false)
			{
				stepY = h+boldClipHeight+lineSpacing+(lineGap<<2);
			} else if (nameEntered==true&&flagChosen==true&&editingName==false&&confirmMode==false)
			{
				stepY = h+(c>>1)+(lineSpacing<<1)+boldClipHeight+(lineGap<<3)-lineGap;
			} else if (nameEntered==true&&flagChosen==true&&editingName==false&&confirmMode==true)
			{
				stepY = h+c+(lineSpacing<<1)+(boldClipHeight<<2)+(lineGap<<3)+(lineGap<<2)+lineSpacing;
			} else if (nameEntered==true&&flagChosen==true&&editingName==true)
			{
				stepY = h+c+(lineSpacing<<2)+(boldClipHeight<<1)+(lineGap<<3);
			}
			// Up and down taps apply only in the two typing steps; the bands lie just above and
			// below stepY.
			if (tapped == true && (nameEntered==false||(nameEntered==true&&flagChosen==true&&editingName==true)))
			{
				if (pointerX > margin << 1 && pointerX < width - (margin << 1)) {					
					if (pointerY < stepY + boldClipHeight && pointerY > stepY - (boldClipHeight<<2)) {
						tapped = false;
						upPressed = true;
					}	
					if (pointerY < stepY + ((boldClipHeight)<<2) + boldClipHeight && pointerY > stepY + boldClipHeight) {
						tapped = false;
						downPressed = true;
					}
				}
			}
			
			if (tapped == true) {					
				if (pointerY > stepY - boldClipHeight && pointerY < stepY + ((boldClipHeight)<<2)) {
					if (pointerX < margin << 1) {
						tapped = false;
						leftPressed = true;
					}
					if (pointerX > width - (margin << 1)) {
						tapped = false;
						rightPressed = true;
					}
				}	
			}
			// The same multi-tap entry as on screen 76, active in both typing steps.
			if (editingName==true||nameEntered==false)
			{
				int digitKey = -1;
			if (key0Pressed == true) {
				key0Pressed = false;
				digitKey=0;
			}
			if (key1Pressed == true) {
				key1Pressed = false;
				digitKey=1;
			}
			if (key2Pressed == true) {
				key2Pressed = false;
				digitKey=2;
			}
			if (key3Pressed == true) {
				key3Pressed = false;
				digitKey=3;
			}
			if (key4Pressed == true) {
				key4Pressed = false;
				digitKey=4;
			}
			if (key5Pressed == true) {
				key5Pressed = false;
				digitKey=5;
			}
			if (key6Pressed == true) {
				key6Pressed = false;
				digitKey=6;
			}
			if (key7Pressed == true) {
				key7Pressed = false;
				digitKey=7;
			}
			if (key8Pressed == true) {
				key8Pressed = false;
				digitKey=8;
			}
			if (key9Pressed == true) {
				key9Pressed = false;
				digitKey=9;
			}
			if (poundKeyPressed == true) {
				poundKeyPressed = false;
				digitKey=10;
			}
			
			if (digitKey>=0)
			{
				resetFlags();
				if (clearOnFirstKey== true) {
					clearOnFirstKey= false;
					for (int i = 0; i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
				} 
				if ((tapCode/10) == digitKey && tapTimer > 0) {
					tapCode++;
				} else {
					tapCode = digitKey * 10;
				}
				tapTimer = 1;
				if (tapCode%10 >= keypadChars[tapCode/10].length) {
					tapCode = (tapCode/10)*10;
				}
				nameChars[caretPos] = keypadChars[tapCode/10][tapCode%10];
				
			}

				if (tapTimer > 15) {
					tapCode = 0;
					tapTimer = -1;
					caretPos++;
					if (caretPos > 9) {
						caretPos = 9;						
					}
				}
				if (tapTimer > 0) {
					tapTimer++;
				}	
				
			}
		
			// Drag navigation applies only to the non-typing steps.
			if (nameEntered==true&&editingName==false)
			{
				handleDrag(margin, topY, width - (margin << 1), height - topY - barHeight);		
			}
			if (nameEntered==false||(nameEntered==true&&flagChosen==true&&editingName==true))
			{
				if (leftPressed == true) {
					resetFlags();
					caretPos--;
					if (caretPos<0)
						caretPos=0;
				}
				if (rightPressed == true) {										
					resetFlags();
					caretPos++;	
					if (caretPos>9)
						caretPos=9;
				}
	
				pickedChar = nameChars[caretPos];
				if (' ' == pickedChar) {
					pickedChar = '@';
				}
				int charIndex = 0;
				for (int i = 0; i < charTable.length; i++) {
					if (pickedChar == charTable[i]) {
						charIndex = i;
					}
				}	

				if (upPressed == true || key2Pressed == true) {
					resetFlags();
					if (clearOnFirstKey== true) {
						clearOnFirstKey= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						charIndex--;	
					}
					if (charIndex < 0) {
						charIndex = charTable.length - 1;
					}
					pickedChar = charTable[charIndex];
				}
				if (downPressed == true || key8Pressed == true) {
					resetFlags();
					if (clearOnFirstKey== true) {
						clearOnFirstKey= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						charIndex++;	
					}
					if (charIndex > charTable.length - 1) {
						charIndex = 0;
					}
					pickedChar = charTable[charIndex];
				}																						
				if (pickedChar != '@') {
					nameChars[caretPos] = (char)pickedChar;
				} else {
					nameChars[caretPos] = ' ';
				}					
			}
			else if (nameEntered==true&&flagChosen==false)
			{
			// The flag wraps within 0..19. Up returns to typing the name, and down moves on to
			// team choice.
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				playerFlag--;
				if (playerFlag<0)
					playerFlag=19;				
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				playerFlag++;
				if (playerFlag>19)
					playerFlag=0;				
			}
			if (upPressed == true || key2Pressed == true) {
				resetFlags();
				nameEntered=false;	
				caretPos=0;
			}
			if (downPressed == true || key8Pressed == true) {
				resetFlags();
				flagChosen=true;
				editingName=false;
			}
			}
			else if (nameEntered==true&&flagChosen==true&&editingName==false)
			{
				int prevTeamIndex=teamIndex;
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				if (confirmMode) {
					cursorIndex--;
					if (cursorIndex<0) {
						cursorIndex=2;
					}	
				} else
					teamIndex--;		
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				if (confirmMode) {
					cursorIndex++;
					if (cursorIndex>2) {
						cursorIndex=0;
					}		
				} else
					teamIndex++;
			}
			// Team index wraps within 0..11. playerDriver is set to the second driver of that team:
			// cell 3 gives 7, and driverTeams[7] is 3.
			if (!confirmMode) {				
				if (teamIndex >= 12) {
					teamIndex = 0;
				} else if (teamIndex < 0) {
					teamIndex = 11;
				}
				playerDriver=teamIndex*2+1;
			}
			if (upPressed == true || key2Pressed == true) {
				resetFlags();
				if (confirmMode) {
					editingName=true;
					caretPos=0;
					confirmMode=false;
				} else
				flagChosen=false;				
			}
			// In confirmMode, down finishes: slot 4 gets cursorIndex and slot 6 is set to 1, so
			// later visits from screen 67 skip the editor. Otherwise down starts editing the
			// chosen cell's name.
			if (downPressed == true || key8Pressed == true) {
				resetFlags();
				if (confirmMode) {
					setValue(4,cursorIndex);
					setValue(6,1);
					saveState();

					changeScreen(32);
				} else {
					for (int i = 0; i < teamNames[teamIndex].length(); i++) {
						if (i < 10) {
							nameChars[i] = teamNames[teamIndex].charAt(i);
						}
					}			
					for (int i = teamNames[teamIndex].length(); i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
					editingName = true;
				}
			}
			
			
			}

			//Back
			if (rightSoftPressed == true) {
				rightSoftPressed = false;
				if (nameEntered==false) {
					playerDriver=getValue(8);
					teamIndex = getValue(9);	
					playerFlag=getValue(12);
					changeScreen(8);
				}
				else if (nameEntered==true&&flagChosen==false)
				{
					nameEntered=false;
					caretPos=0;
				}
				else if (nameEntered==true&&flagChosen==true&&editingName==true)
				{
					// Leaving the cell-name step keeps the trimmed text in teamNames, in memory
					// only, and puts the typed player name back into nameChars from playerNameChars.
					editingName=false;
					caretPos=0;
					for (int i = 0; i < nameChars.length; i++) {
						teamNameChars[i] = nameChars[i];
					}	
					String buffer = "";
					int start = 0;
					int end = 0;
					boolean foundStart = false;
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != nameChars[a]) {
							end = a + 1;
							if (foundStart == false) {
								start = a;
							}
							foundStart = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == nameChars[k]) {
							buffer += " ";
						} else {
							buffer += nameChars[k];
						}
					}
					if (end!=0)
					{
						teamNames[teamIndex]=buffer;
					}
					for (int i = 0; i < playerNameChars.length; i++) { //the previous name
						if (i < 10) {
							nameChars[i] = playerNameChars[i];
						}
					}								
					for (int i = playerNameChars.length; i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
				}
				else if (nameEntered==true&&flagChosen==true&&editingName==false&&confirmMode==false)
				{
					flagChosen=false;
				}
				else if (nameEntered==true&&flagChosen==true&&editingName==false&&confirmMode==true)
				{
					editingName=true;
					caretPos=0;
					confirmMode=false;
				}
			} 
			else if (leftSoftPressed == true || firePressed == true || (key5Pressed == true&&nameEntered==true&&editingName==false)) {
				resetFlags();
				key5Pressed=false;
				firePressed=false;
				leftSoftPressed=false;
				if (nameEntered==false) {
					for (int i = 0; i < nameChars.length; i++) {
						playerNameChars[i] = nameChars[i];
					}					
					nameEntered=true;
					caretPos=0;
					return;
				}
				
				else if (nameEntered==true&&flagChosen==true&&editingName==false&&confirmMode==false)
				{
					for (int i = 0; i < teamNames[teamIndex].length(); i++) {
						if (i < 10) {
							nameChars[i] = teamNames[teamIndex].charAt(i);
						}
					}			
					for (int i = teamNames[teamIndex].length(); i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
					editingName = true;
				} else if (nameEntered==true&&flagChosen==true&&editingName==true&&confirmMode==false) {
					String buffer = "";
					int start = 0;
					int end = 0;
					boolean foundStart = false;
					//save the current name
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != nameChars[a]) {
							end = a + 1;
							if (foundStart == false) {
								start = a;
							}
							foundStart = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == nameChars[k]) {
							buffer += " ";
						} else {
							buffer += nameChars[k];
						}
					}
					if (end!=0)
					{
						teamNames[teamIndex]=buffer;
					}	
					setValue(10, 1);
					int j = 0;
					int charCount = 0;
					if (teamNames[teamIndex].length() < 10) {
						charCount += teamNames[teamIndex].length();
					} else {
						charCount += 10;
					}
					for (j = 0; j < charCount; j++) {
						setValue(441 + (10 * teamIndex) + j, teamNames[teamIndex].charAt(j));
					}
					for (; j < 10; j++) {
						setValue(441 + (10 * teamIndex) + j, 32);
					}
					//find the start and end of the previous name
					buffer = "";
					start = 0;
					end = 0;
					foundStart = false;
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != playerNameChars[a]) {
							end = a + 1;
							if (foundStart == false) {
								start = a;
							}
							foundStart = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == playerNameChars[k]) {
							buffer += " ";
						} else {
							buffer += playerNameChars[k];
						}
					}
					if (end!=0)
					{
						names[playerDriver]=buffer;
					} else {
						names[playerDriver]=getString(32);
					}	
					// Committing also zeroes slot 5, stores playerDriver and teamIndex in slots 8
					// and 9, and clears both trophyPlaces entries and the unlocked flags. The
					// flag is then applied to driverFlags and slot 12 before confirmMode
					// starts.
					setValue(5, 0);
					setValue(8, playerDriver);
					setValue(9, teamIndex);
					j = 0;
				 charCount = 0;
					if (names[playerDriver].length() < 10) {
						charCount += names[playerDriver].length();
					} else {
						charCount += 10;
					}
					for (j = 0; j < charCount; j++) {
						setValue(200+(playerDriver*10) + j,
								names[playerDriver].charAt(j));
						if (end!=0)
							setValue(110+j,names[playerDriver].charAt(j));
					}
					for (; j < 10; j++) {
						setValue(200+(playerDriver*10) + j, 32);
						if (end!=0)
							setValue(110+j, 32);
					}
					for (int l=0;l<2;l++)
					{
						trophyPlaces[l]=-1;
					}
					setValue(98,-1);
					setValue(99,-1);
					for (int qw=0;qw<28;qw++)
					{
						unlockedFlags[qw]=false;
					}
					driverFlags[playerDriver]=playerFlag;
					setValue(12,playerFlag);
					saveState();
					confirmMode=true;
					editingName = false;
				} else if (nameEntered==true&&flagChosen==false) {
					flagChosen=true;
					editingName=false;
					return;
				} else if (nameEntered==true&&flagChosen==true&&confirmMode==true) {
					setValue(4,cursorIndex);
					setValue(6,1);
					saveState();
					changeScreen(32);
					return;
				}
			}			
		}
		else if (state == 68 || state == 83 || state == 69 || state == 61) {
			boolean scrollUp = false;
			boolean scrollDown = false;
			
			if (tapped == true) {					
				if (pointerY > (height >> 1) - (margin << 1) && pointerY < (height >> 1) + margin+ topY) {
					if (pointerX < margin << 1) {
						tapped = false;
						key4Pressed = true;
					}
					if (pointerX > width - (margin << 1)) {
						tapped = false;
						key6Pressed = true;
					}
				}	
			}
			
			if (pointerDown == true) {
				if (pointerX > (width >> 1) - margin && pointerX < (width >> 1) + margin) {
					if (pointerY < topY + (boldClipHeight << 2) && pointerY > topY >> 1) {
						holdScroll += 4;
					}
					if (pointerY > height - (margin << 2)) {
						holdScroll -= 4;						
					}
				}				
			}			
			if (holdScroll >= boldClipHeight << 1) {
				scrollUp = true;
				holdScroll = 0;
			} else if (holdScroll <= -(boldClipHeight << 1)) {
				scrollDown = true;
				holdScroll = 0;
			}	
			if (pointerDown == true && pointerWasDown == false) {
				dragStarted = true;
			}
			if (pointerDown == false && pointerWasDown == true) {
				dragStarted = false;
			}
			if (pointerDown == true && pointerY > topY + boldClipHeight && pointerY < height - margin &&  pointerY <dragLimit) {
				if (pointerDown == true && (pointerWasDown == false || dragStarted == true)) {
					dragStartY = pointerY;
					dragStarted = false;
				}											
				int j = scrollRow;
				if (pointerDown == true && pointerWasDown == true) {		
					int diff = dragStartY - pointerY;
					if (diff > boldClipHeight << 1 || diff < -(boldClipHeight << 1)) {
						int loop = diff / (boldClipHeight << 1);
						dragStartY = pointerY;
						j += loop;
						if (j >= maxScroll) {
							j = maxScroll;
						}
						if (j < 0) {
							j = 0;
						}
						scrollRow = j;
					}
				} 				
			}	
			if (upPressed == true || key2Pressed == true || scrollUp == true) {
				if (upPressed == true || key2Pressed == true) {
					resetFlags();
				}
				if (scrollRow == 0) {
					scrollRow = scrollRow;
				} else if (scrollRow > 0){
					scrollRow--;
				}					
			} else if (downPressed == true || key8Pressed == true || scrollDown == true) {									
				if (downPressed == true || key8Pressed == true) {
					resetFlags();
				}
				if (scrollRow >= maxScroll) {
					scrollRow = scrollRow;
				} else if (scrollRow < maxScroll){
					scrollRow++;
				}										
			}
			// Paging runs only when columnPaging is set. dragDone blocks moving right until the next left
			// press, and colPage is clamped to 0..columns.
			if (columnPaging == true && (leftPressed == true || key4Pressed == true)) {
				resetFlags();
				colPage--;
				dragDone = false;
			} else if (columnPaging == true && (rightPressed == true || key6Pressed == true)) {
				resetFlags();
				if (dragDone == false) {
					colPage++;
				}							
			}
			if (colPage > columns) {
				colPage = columns;
			}
			if (colPage < 0) {
				colPage = 0;
			}	
			//Back
			if (state == 68 || state == 83) {
				if (state == 83 && menuFocus == 32) {					
					if (rightSoftPressed == true) {
						resetFlags();
						buyState = state;
						menuFocus = state;
						changeScreen(32);	
					}
				} 
				else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
					resetFlags();
					buyState = state;
					for (int j=0;j<12;j++)
					{
						teamIcons[j]=null;
					}
					if (state == 68) {
						changeScreen(83);
					}else if (menuFocus != 32) {
						changeScreen(69);						
					}
				}				
			} else if (state == 69) {
				if (menuFocus == 32) {					
					if (rightSoftPressed == true) {
						resetFlags();
						buyState = state;
						menuFocus = state;
						changeScreen(32);	
					}
				} else if (leftSoftPressed == true || firePressed == true  || key5Pressed == true) {
					resetFlags();
					buyState = state;										
					// With the season over, slot 108 is set to 1, which also makes every track
					// on screen 24 selectable. The next page depends on which trophyPlaces
					// entries are set: 81 when the first one is, 82 when only the second is, 78
					// when neither is.
					if (seasonOver == true) {
						setValue(108,1);
						boolean driverTrophy = false;
						boolean teamTrophy = false;
						for (int ii = 0; ii < 3; ii++) {
							if (trophyPlaces[0] != -1) {
								driverTrophy = true;
							}
							if (trophyPlaces[1] != -1) {
								teamTrophy = true;
							}
						}
						for (int j=0;j<12;j++)
						{
							teamIcons[j]=null;
						}
						if (driverTrophy == true){
							changeScreen(81);
						} else if (teamTrophy == true){
							changeScreen(82);
						} else {
							changeScreen(78);
						}
					} else {
						changeScreen(70);						
					}
				}
			} else if (state == 61) {
				if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
					resetFlags();
					menuFocus = state;
					buyState = state;	
					for (int j=0;j<12;j++)
					{
						teamIcons[j]=null;
					}
					showPopupWithSeparator(getString(106), getString(1), getString(2),64, 8, true, false,true,getString(106));
				}
			}
		}
		else if (state == 70) {
			int t = topY + (lineGap << 1);
			if (choosingLaps) {
				t += (width >> 2);
			}
			if (tapped == true && pointerY > t && pointerY < t + (boldClipHeight << 3)) {
				if (pointerX < width >> 2) {
					tapped = false;
					key4Pressed = true;
				}
				if (pointerX > width - (width >> 2)) {
					tapped = false;
					key6Pressed = true;
				}				
			}
			
			handleDrag(margin, topY, width - (margin << 1), height - topY - barHeight);
			// In choosingLaps, left and right run the odd lap count cycle; otherwise they switch
			// sessionChoice between 0 and 1.
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				if (choosingLaps) {
					lapCount -= 2;
					if (lapCount < 1) {
						lapCount = 9;
					}																
				} else if (sessionChoice == 1) {
					sessionChoice = 0;
				}
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				if (choosingLaps) {					
					lapCount += 2;
					if (lapCount > 9) {
						lapCount = 1;
					}																
				} else if (sessionChoice == 0) {
					sessionChoice = 1;
				}
			}
			// Right soft leaves choosingLaps and saves lapCount, or otherwise drops the images and
			// path and returns to 32.
			if (rightSoftPressed == true) {
				rightSoftPressed = false;
				resetFlags();
				if (choosingLaps) {							
					choosingLaps = false;
					setValue(11, lapCount);
				} else {
					transitionPending = true;
					menuFocus = state;
					dryImage = null;
					wetImage = null;
					trackOutline = null;
					changeScreen(32);	
				}
			}
			// The first confirm opens choosingLaps, except with sessionChoice 1, which goes straight
			// to 86. The second confirm starts play with startRace(1).
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				if (choosingLaps == false && sessionChoice != 1) {							
					choosingLaps = true;
				} else {
					buyState = state;					
					dryImage = null;
					wetImage = null;
					trackOutline = null;					
					if (sessionChoice == 1) {
						changeScreen(86);
					} else {			
						// Item tables are built only if rowDrivers is still null. Labels come from
						// names, in modelNumbers order.
						if (rowDrivers == null) {
							if (itemLabels==null)
								itemLabels = new String[24];
							if (rowPoints == null) {
								rowPoints = new int[24];
							}
							if (rowTeams==null)
								rowTeams = new int[24];
							if (rowDrivers == null) {
								rowDrivers = new int[24];
							}
							if (teamLabels == null) {
								teamLabels = new String[12]; 
							}
							if (teamRowIds == null) {
								teamRowIds = new int[12];
							}
							if (teamRowPoints == null) {
								teamRowPoints = new int[12];
							}
							for (int i=0; i < 24; i++) {																		
								rowTeams[i] = (modelNumbers[i]-1) >> 1;												
								rowDrivers[i] = modelNumbers[i]-1;												

								if (rowDrivers[i] == playerDriver) {
									itemLabels[i] = names[playerDriver];
								} else {
									itemLabels[i] = names[modelNumbers[i]-1];												
								}												
							}
						}	
						if (assetsLoaded == false && state == 83) {
							rankEntries(83, true, true);
						}
						setValue(11, lapCount);
						startRace(1);
					}						
				}
			}
		} 
		
		else if (state == 71) {
			buyState = state;
			changeScreen(83);
		}
		
		else if (state == 81) {
			mainText.update();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				buyState = state;	
				boolean teamTrophy = false;
				for (int ii = 0; ii < 3; ii++) {
					if (trophyPlaces[1] != -1) {
						teamTrophy = true;
					}
				}
				if (teamTrophy == true){
					changeScreen(82);
				} else {
					changeScreen(8);								
				}
			}
		} 
		else if (state == 82) {
			mainText.update();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				buyState = state;
				changeScreen(8);								
			}
		}

		else if (state == 78) {
			mainText.update();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
			   resetFlags();
			   buyState = state;	
			   changeScreen(8);
		   }
		}
		
		else if (state == 11) {
			timesPanel.update();
			if (leftSoftPressed == true || firePressed == true || (key5Pressed == true)) {
				resetFlags();
				menuFocus=state;
				buyState=state;
				timesPanel.release();
				startRace(1);
			}
			if (colPage > columns) {
				colPage = columns;
			}
			if (colPage < 0) {
				colPage = 0;
			}
		}		
		
		// A tap is used up at the end of every frame except on the four text pages and the race,
		// where it is left set: the race's pit-stop panel reads it later, while painting.
		if (state != 14 && state != 13 && state != 87 && state != 66 && state != 60) {
			tapped = false;
		}
	    // The next frame's edge tests compare against this frame's pointer state.
	    pointerWasDown = pointerDown;
	}

    /*
     * Draws the game's menu screens on a MIDP canvas: numbered tables with labels, flags, icons and
     * values, two-line option lists, a splash or message screen, framed panels, page dots and a
     * ten-slot name picker. All drawing shares the layout fields (margin, lineSpacing, boldClipHeight,
     * topY, barHeight) and the scroll state scrollRow and maxScroll, which the table and option
     * renderers recompute on every paint from how many rows fit. fitColumns shortens itemLabels or
     * teamLabels in place, so later drawing from those arrays sees the cut text. Localized labels and
     * buy links are read from application properties keyed by localeCodes[langIndex].
     */

	// shortens item or cell labels so that the widest row fits on screen
	private void fitColumns(String[] labels,int[] numbers,int colCount,boolean showIcons,boolean clampName)
	{
		// rightEdge keeps half a margin free on the right; icon width comes from the first
		// animation frame.
		int v,w,pad=CH_SPACE,iconW=teamIcons[0].getWidth(),rightEdge=width-(margin>>1);
		int[] colMinW=new int[colCount];
		int[] w2=new int[colCount];
		int[] colLeft=new int[colCount+1];
		int w3;

		// Each column's minimum width is its widest cell plus padding, e.g. with pad 3 and a row
		// number measuring 10 px the cell needs 3+10+6=19.
		for(int i=0;i<labels.length;i++)
		{
			w3=pad<<1;
			w2[0]=pad+measureText(""+(1+i),0,false)+w3;
			if(showIcons) w2[1]=w3+measureText(labels[i],0,false)+flagStore.getScaledWidth(0);
			else w2[1]=w3+measureText(labels[i],0,false);
			w2[2]=iconW+w3;
			if(colCount>3) w2[3]=pad+measureText(""+numbers[i],0,false)+w3;
			for(int j=0;j<colCount;j++) if(colMinW[j]<w2[j]) colMinW[j]=w2[j];
		}
		colLeft[0]=margin>>2;
		for(int i=1;i<=colCount;i++) colLeft[i]=colLeft[i-1]+colMinW[i-1];

		// v is the space left after the last column; a negative value means the table is wider
		// than the screen.
		v=rightEdge-(colLeft[colCount-1]+colMinW[colCount-1])+(margin>>2);

		if(v<0)
		{
			w=0;w2[0]=0;
			for(int i=0;i<labels.length;i++)
			{
				w=0;
				// Room for one label is what remains after the number and icon columns, the value
				// column, the label's own padding, any flag and a fixed 12 px.
				v=rightEdge-(colMinW[0]+colMinW[2]);
				if(colCount>3) v-=w2[3];
				w3=measureText(labels[i],0,false)+(pad<<1)+pad;
				v=v-w3;if(showIcons) v-=flagStore.getScaledWidth(0);
				v-=12;
				if(v<0)
				{
					// w counts the start positions j whose prefix before j is wider than the
					// overflow |v|; the label is then cut to its first w characters, in teamLabels
					// or itemLabels depending on clampName.
					for(int j=0;j<labels[i].length();j++)
					{
						w2[0]=pad+measureText(labels[i].substring(j),0,false)+(pad<<1);
						if(w3-w2[0]>abs(v)) w++;
					}
					if(clampName) teamLabels[i]=teamLabels[i].substring(0,w);
					else itemLabels[i]=itemLabels[i].substring(0,w);
				}
			}
		}
	}

	private void drawTable(Graphics g,String labels[],int points[],int teams[],int colCount,int highlightKey,int rowKeys[],boolean showIcons)
	{
		g.setClip(0,0,width,height);

		int i,j,col;
		int visibleCols=colCount;
		int size=0,rowOfs=0;int colorSel=12;int geomLine=lineSpacing;
		boolean dbi=false;
		int w,h,h2;
		h2=boldClipHeight;

		int pad=CH_SPACE,iconW=teamIcons[0].getWidth(),
		ch,rightEdge=width-(margin>>1),visRows=height-topY-(lineSpacing<<1)-barHeight;
		int colMinW[]=new int[colCount];
		int w2[]=new int[colCount];
		int colLeft[]=new int[colCount+1];
		int colRight[][]=new int[labels.length][colCount];

		for(i=0;i<labels.length;i++)
		{
			w2[0]=pad+measureText(""+(1+i),size,dbi)+(pad<<1);
			if(showIcons) w2[1]=measureText(labels[i],size,dbi)+(pad<<1)+flagStore.getScaledWidth(0);
			else w2[1]=measureText(labels[i],size,dbi)+(pad<<1);
			w2[2]=iconW+(pad<<1);
			if(colCount>3) w2[3]=pad+measureText(""+points[i],size,dbi)+(pad<<1);
			for(j=0;j<colCount;j++) if(colMinW[j]<w2[j]) colMinW[j]=w2[j];
		}
		colLeft[0]=margin>>2;
		for(i=1;i<=colCount;i++) colLeft[i]=colLeft[i-1]+colMinW[i-1];

		w=rightEdge-(colLeft[colCount-1]+colMinW[colCount-1])+(margin>>2);
		if(w<0) w=0;
		// Spare width w shifts columns 2 onward to the right, so the label column takes the slack;
		// w is clamped to 0 when the table is too wide.
		for(i=2;i<=colCount;i++) colLeft[i]+=w;
		if(w<0) rightEdge=colLeft[visibleCols+colPage]-colLeft[colPage];

		for(i=0;i<labels.length;i++)
		{
			// Row numbers are centered inside the number column.
			colRight[i][0]=colLeft[0]+((colMinW[0]-measureText(""+(1+i),size,dbi))>>1)-(pad>>1);
			colRight[i][1]=colLeft[1];
			colRight[i][2]=colLeft[2]+pad;
			if(colCount>3) colRight[i][3]=colLeft[3]+((colMinW[3]-measureText(""+points[i],size,dbi))>>1)+pad;
			if(showIcons) colRight[i][1]+=pad+flagStore.getScaledWidth(0);
		}

		// Each row is 2*boldClipHeight tall; e.g. visRows 200 and boldClipHeight 10 give h=10, so 14
		// labels yield maxScroll 4.
		h=visRows/(h2<<1);
		if(labels.length>h) maxScroll=labels.length-h;
		else maxScroll=0;
		// When all rows fit, the scroll position is reset to the top.
		if(h>=labels.length) scrollRow=0;

		// ch starts the visible block so that it sits vertically centered on the whole screen.
		if(h<=labels.length) ch=(height-(h*(h2<<1)))>>1;
		else ch=(height-(labels.length*(h2<<1)))>>1;

		int colorUnr=8;
		int keepY=ch;

		// col counts the table columns: 1 number, 2 label, 3 icon, 4 value
		for(i=scrollRow;i<h+scrollRow && i<labels.length;i++)
		{
			col=0;
			String pfx=labels[i];
			// The row whose key equals highlightKey uses colour 12; all others use colour 8.
			int c=rowKeys[i]==highlightKey?colorSel:colorUnr;

			col++;
			// A column is drawn only inside the page window colPage<col<=colPage+visibleCols; as
			// visibleCols equals colCount, page 0 shows every column.
			if(colPage<col && col<=colPage+visibleCols) drawText(g,""+(1+i),colRight[i][0],ch+(((h2<<1)-geomLine)>>1)+rowOfs,size,c,0,0);
			col++;
			if(showIcons) flagStore.drawFrame(g,colLeft[1],ch+(((h2<<1)-flagStore.getScaledHeight(rowFlags[i]))>>1),rowFlags[i]);
			if(colPage<col && col<=colPage+visibleCols) drawText(g,pfx,colRight[i][1],ch+(((h2<<1)-geomLine)>>1)+rowOfs,size,c,0,0);
			col++;
			col++;

			if(colCount>=col && colPage<col && col<=colPage+visibleCols) drawText(g,""+points[i],colRight[i][3],ch+(((h2<<1)-lineSpacing)>>1)+rowOfs,size,c,0,0);

			ch+=h2<<1;
		}
		// Second pass draws a separator above each visible row and the icon
		// teamIcons[teams[i]]; the line after the loop closes the last row.
		ch=keepY;g.setColor(palette[4]);
		g.setClip(0,0,width,height);
		for(i=scrollRow;i<h+scrollRow && i<labels.length;i++)
		{
			col=0;

			g.setColor(palette[4]);col++;
			if(columnPaging) g.fillRect(margin>>2,ch-1,rightEdge,2);
			else g.fillRect(margin>>2,ch-1,rightEdge,2);
			col++;col++;
			if(colPage<col && col<=colPage+visibleCols) g.drawImage(teamIcons[teams[i]],colRight[i][2],ch+(((h2<<1)-teamIcons[teams[i]].getHeight())>>1)+1,Graphics.TOP|Graphics.LEFT);
			col++;

			ch+=h2<<1;
		}
		g.setColor(palette[4]);
		g.fillRect(margin>>2,ch-1,rightEdge,2);

		// Scroll markers at screen center appear only while rows remain below or above the visible
		// window.
		if(h<labels.length && scrollRow<maxScroll) drawText(g,"}",width>>1,ch,size,colorUnr,1,0);
		if(h<labels.length && scrollRow>0) drawText(g,"{",width>>1,keepY-lineSpacing,size,colorUnr,1,0);

		// Column-page arrows are drawn only when columnPaging is set.
		if(!columnPaging) return;

		if(colPage+visibleCols<colCount) drawText(g,">",width-measureText(">",0,false)-(margin>>1),(ch>>1)+topY,size,colorUnr,1,0);
		if(colPage>0) drawText(g,"<",(margin>>1)+(margin>>2),(ch>>1)+topY,size,colorUnr,1,0);
	}
	public void drawPageDots(Graphics g,int sel,int items)
	{
		int dpp=10;
		int pages=1;
		// pages is items/10 rounded up and at least 1; e.g. 25 items give 3 pages, then 9 dots
		// with the selected dot at sel/3.
		for(int n=items-dpp;n>0;n-=dpp) pages++;
		int count=items;
		int a=sel;
		if(pages!=1)
		{
			count=(items-1)/pages+1;
			a=sel/pages;
		}
		if(dotImage==null) return;
		// the dot image holds the selected and unselected dot side by side
		int gap=dotImage.getWidth()>>2;int w=dotImage.getWidth()>>1;
		// Subtraction binds before the shift, so the dot row is centered: (width-total
		// width)>>1.
		int xx=width-(count*w+(count-1)*gap)>>1;int yy=height-barHeight+((barHeight-dotImage.getHeight())>>1);
		for(int i=0;i<count;i++,xx+=w+gap)
		{
			g.setClip(xx,0,w,height);
			if(i==a) g.drawImage(dotImage,xx-w,yy,Graphics.TOP|Graphics.LEFT);
			else g.drawImage(dotImage,xx,yy,Graphics.TOP|Graphics.LEFT);
		}
	}
	public String replaceSegment(String s,String a,String b,boolean extract)
	{
		// With extract, returns the text between the first a and the first b when b follows a, else s
		// unchanged; without extract, replaces only the first a with b, e.g. ("hello","l","L") gives
		// "heLlo".
		int p1=s.indexOf(a);
		if(p1!=-1)
		{
			if(extract)
			{
				int p2=s.indexOf(b);
				if(p2!=-1 && p2>p1) return s.substring(p1+a.length(),p2);
				return s;
			} else
			{
				String r=s.substring(0,p1);
				r+=b;
				if(p1+a.length()<s.length()) r+=s.substring(p1+a.length());
				return r;
			}
		}
		return s;
	}

private String readLabel()
{
	// A non-empty language label is decoded, cut to 16 characters and upper-cased; otherwise
	// string 34 is split at '*', taking the part after it when audioOn and the part before it
	// otherwise.
	String r=midlet.getAppProperty("C2M-Label-"+localeCodes[langIndex]);
	if(r!=null&&r.length()!=0)
	{
		// replace \\uXXXX escapes, mapping the characters through the CH table
		if(r.indexOf("\\u")!=-1)
		{
			// Each table entry packs a character to match in its low 16 bits and its replacement
			// in its high 16 bits.
			DataReader reader=getEntry("CH");
			int cl[]=new int[reader.readCount()];
			for(int i=0;i<cl.length;i++) cl[i]=reader.readValue();
			int o=0;
			StringBuffer sb=new StringBuffer(r);
			char p4[]=new char[4];
			do
			{
				// o first steps past a backslash; when a 'u' follows, the next four hex digits are
				// parsed, upper-cased and mapped, written over the backslash, and the 'u' plus
				// digits (five chars) removed. The loop stops before the last character so
				// charAt(o) stays in range.
				if(sb.charAt(o++)=='\\' && sb.charAt(o)=='u')
				{
					sb.getChars(o+1,o+5,p4,0);
					char c=(char)Integer.parseInt(new String(p4),16);
					c=Character.toUpperCase(c);
					for(int i=0;i<cl.length;i++) if(c==(cl[i]&0xFFFF)){ c=(char)(cl[i]>>>16); break; }
					sb.setCharAt(o-1,c);sb.delete(o,o+5);
				}
			} while(o<sb.length()-1);
			r=sb.toString();
		}
		if(r.length()>16) r=r.substring(0,16);
		r=r.toUpperCase();return r;
	}
	String c=getString(34);
	int p=c.indexOf('*');
	return c.substring(audioOn?p+1:0,audioOn?c.length():p);
}
private boolean hasBuyUrl()
{
	String p=midlet.getAppProperty("C2M-BuySetup");
	// The setup value must contain "exit" on screen 59 or on screen 90 unless buyState is 8, and
	// "menu" elsewhere; a link also needs a non-empty URL for the current language.
	if(p!=null && p.indexOf((state==90&&buyState!=8)||state==59?"exit":"menu")!=-1)
	{
		String u=midlet.getAppProperty("C2M-URL-"+localeCodes[langIndex]);
		return u!=null&&u.length()!=0;
	}
	return false;
}

	private void drawHatch(Graphics g,int px,int py,int bw,int bh) { g.setColor(11250603);g.setClip(0,0,width,height);
		int longSide=bw;int shortSide=bh;
		if(bh>longSide){longSide=bh;shortSide=bw;}
		// Diagonals every 2 px run from the top edge to the left edge, clipped to the box; d
		// reaches long+short side so they cover the whole box, then a double outline is drawn.
		g.setClip(px,py,bw,bh);for(int d=0;d<longSide+shortSide;d+=2) g.drawLine(px+d,py,px,py+d);
		g.setColor(11250603);g.setClip(0,0,width,height);g.drawRect(px,py,bw,bh);g.drawRect(px+1,py+1,bw-2,bh-2);}

	public void drawMessage(Graphics g,String title,boolean horizontalCentered)
	{
		int w,col,topOfs;
		g.setClip(0,0,width,height);g.setColor(palette[1]);
		g.fillRect(0,0,width,height);
		SpriteFrames.fillGradientBar(g,0,0,width,height,10987940,5855572,true);
		topOfs=topY>>2;

		// The logo shows on the main menu and on screen 30 and pushes later text down by its
		// height.
		if(logoImage!=null && (state==SCR_MAIN_MENU||state==30))
		{
			g.drawImage(logoImage,(width-logoImage.getWidth())>>1,logoY>>2,Graphics.TOP|Graphics.LEFT);
			topOfs+=logoImage.getHeight();
		}
		if(state==SCR_MAIN_MENU)
		{
			if(audioOn) drawText(g,getString(33),(width-measureText(getString(33),0,true))>>1,topOfs,0,4,0,0);
		}
		if(title=="") return;

		col=margin+measureText(title,0,true);
		if(col<(width>>1)) col=width>>1;

		g.setColor(0);

		// Text wraps to width-margin; several lines are centered as a two-line block within
		// topY, each line raised one extra pixel per index, while a single line is centered alone.
		String[] lines=wrapText(title,width-margin,0,0,1,' ');
		if(backgroundTile!=null) for(w=0;w<width;w+=backgroundTile.getWidth()) g.drawImage(backgroundTile,w,0,Graphics.TOP|Graphics.LEFT);

		if(lines.length>1)
			for(w=0;w<lines.length;w++)
			{
				topOfs=(topY-(boldClipHeight<<1))>>1;
				drawText(g,lines[w],margin>>1,topOfs+(w*boldClipHeight)-(w+1),0,0,0,0);
			}
		else
		{
			topOfs=(topY-boldClipHeight)>>1;
			drawText(g,title,margin>>1,topOfs,0,0,0,0);
		}
	}

	public void drawPanel(Graphics g,int px,int py,int bw,int bh)
	{
		g.setClip(0,0,width,height);
		g.setColor(palette[5]);
		g.fillRect(px,py,bw,bh);
		g.setColor(palette[22]);
		g.fillRect(px,py,bw,lineSpacing);
		// After the top strip, bh shrinks by two strips so the bottom strip drawn at py+bh ends
		// exactly at the box bottom; the two gradient quarters fill only its upper half.
		py+=lineSpacing;bh-=lineSpacing<<1;
		int quarter=bh>>2;
		SpriteFrames.fillGradientBar(g,px,py,bw,quarter,palette[3],palette[4],true);
		SpriteFrames.fillGradientBar(g,px,py+quarter,bw,quarter,palette[4],palette[5],true);
		g.setColor(palette[21]);
		g.fillRect(px,py+bh,bw,lineSpacing);
	}

	private void drawOptionRows(Graphics g,String[] labels,String[] values,int selected)
	{
		g.setClip(0,0,width,height);
		int i;
		int right=8,left=12;int size=0;
		int h=boldClipHeight;

		int f=1,
		rightEdge=width-margin,
		top=topY,visRows=height-topY-(lineSpacing<<1)-barHeight;

		// Each option row is 3*lineSpacing less a quarter, e.g. 33 px for lineSpacing 12; h2 rows
		// fit and the block is centered on screen.
		int h2=visRows/(lineSpacing*3-(lineSpacing>>2));

		if(h2>=labels.length) top=(height-(labels.length*(lineSpacing*3-(lineSpacing>>2))))>>1;
		else top=(height-(h2*(lineSpacing*3-(lineSpacing>>2))))>>1;

		int nCols=3;
		int colW[]=new int[nCols];
		int colL[]=new int[nCols];
		int[][] pos=new int[labels.length][nCols];
		int pos2[]=new int[labels.length<<1];
		// The number column fits "99" plus a margin, the flag column one flag plus a margin, and
		// the text column takes the rest.
		colW[0]=margin+measureText("99",size,true);colW[2]=flagStore.getScaledWidth(0)+margin;
		colW[1]=rightEdge-colW[0]-colW[2];
		for(i=0;i<nCols;i++) if(i==0) colL[i]=margin>>1;
			else colL[i]=colL[i-1]+colW[i-1];
		for(i=0;i<labels.length;i++)
		{
			pos[i][0]=colL[0]+((colW[0]-measureText(""+(1+i),size,true))>>1);
			pos[i][1]=colL[1]+(margin>>1);pos[i][2]=colL[2]+(margin>>1);
		}

		int rowH=lineSpacing*3-(lineSpacing>>2);
		if(labels.length>h2) maxScroll=labels.length-h2;else maxScroll=0;
		int sy2=top;
		for(i=scrollRow;i<h2+scrollRow && i<labels.length;i++)
		{
			if(i==selected)
			{
				// the selected row blinks
				if((frameTick&7)>2)
				{
					drawText(g,""+((1+i)),pos[i][0],top+((rowH-h)>>1),0,4,0,0);
					drawText(g,values[i],pos[i][1],top+(lineSpacing>>2),0,12,0,0);
					drawText(g,labels[i],pos[i][1],top+lineSpacing+(lineSpacing>>1),0,12,0,0);
				} else
				{
					drawText(g,""+((1+i)),pos[i][0],top+((rowH-h)>>1),0,0,0,0);
					drawText(g,values[i],pos[i][1],top+(lineSpacing>>2),0,8,0,0);
					drawText(g,labels[i],pos[i][1],top+lineSpacing+(lineSpacing>>1),0,8,0,0);
				}
			} else
			{
				drawText(g,""+((1+i)),pos[i][0],top+((rowH-h)>>1),0,0,0,0);
				drawText(g,values[i],pos[i][1],top+(lineSpacing>>2),0,8,0,0);
				drawText(g,labels[i],pos[i][1],top+lineSpacing+(lineSpacing>>1),0,8,0,0);
			}
			top+=rowH;
		}
		top=sy2;
		g.setClip(0,0,width,height);
		g.setColor(palette[4]);
		g.fillRect(margin>>2,top-f,width-(margin>>1),f<<1);

		int flagH;
		for(i=scrollRow;i<h2+scrollRow && i<labels.length;i++)
		{
			// Flags here are indexed by row position i, while drawTable uses rowFlags[i].
			flagH=flagStore.getScaledHeight(i);
			flagStore.drawFrame(g,pos[i][2],top+((rowH-flagH)>>1),i);
			top+=rowH;
			g.setClip(0,top-f,width,f<<1);
			g.fillRect(margin>>2,top-f,width-(margin>>1),1<<1);
		}

		if(h2<labels.length && scrollRow>0) drawText(g,"{",width>>1,sy2-lineSpacing,size,8,1,0);
		if(h2<labels.length && scrollRow<maxScroll) drawText(g,"}",width>>1,top+(lineSpacing>>2),size,8,1,0);

	}

	public void drawCharPicker(Graphics g,String title)
	{
		int w,sat=0,col=0,y;boolean b=true;int h=boldClipHeight;byte size=0;
		w=measureText("W",size,b);
		// cx is the vertical center of the screen; the panel grows upward by the wrapped title
		// height.
		int cx=height>>1;
		wrappedLines=wrapText(title,width-(margin<<1),size,sat,1,' ');
		y=wrappedLines.length*h;
		drawPanel(g,col,cx-h-y,width-(col<<1),(h<<2)+y+(lineSpacing>>2));
		for(int i=0;i<wrappedLines.length;i++)
			drawText(g,wrappedLines[i],(width-measureText(wrappedLines[i],size,b))>>1,cx-y+(i*h),size,0,0,0);
		if((frameTick&7)>3)
		{
			drawText(g,"<",col+measureText("<",size,b),cx+(h>>1),size,0,0,0);
			drawText(g,">",width-col-(measureText(">",size,b)<<1),cx+(h>>1),size,0,0,0);
		}
		String s,yx="";
		// Each of the ten slots is as wide as "W", and the row is centered; the caret slot uses
		// colour 4.
		col=(width-(10*w))>>1;
		for(int i=0;i<10;i++)
		{
			s=yx;
			if(' '==nameChars[i])s+=" ";else s+=nameChars[i];
			sat=0;
			if(i==caretPos)sat=4;
			drawText(g,s,col+(i*w)+((w-measureText(s,size,b))>>1),cx+(h>>1),size,sat,0,0);
		}
		sat=0;
		// The side arrows and the caret marker below the slot show for four of every eight values
		// of frameTick.
		if((frameTick&7)>3) drawText(g,"{",col+(caretPos*w)+((w-measureText("{",size,b))>>1),cx+h+(h>>1),size,sat,0,0);
	}

    /*
     * Draws every menu and info screen of the game into a MIDP Graphics context, picking the layout
     * from state on each call. renderScreen resets the clip, handles a blank-screen mode, then runs
     * three separate if/else chains keyed on state. Each branch usually draws a title with
     * drawMessage and then its body, either through helpers such as paintItems, drawTable and
     * MarqueeText.paint, or as hand-placed text, images and 2-pixel separator bars. Rows are stacked
     * downward from topY using lineGap, lineSpacing and boldClipHeight, and the low bits of frameTick
     * drive blinking arrows and prompts. After the body come the soft-key bar when softKeysVisible
     * is set, an overlay for screen 19, and page dots for screens 72, 21 and 24. All layout state
     * lives in fields that other code fills before painting; painting itself changes only dragLimit
     * and busy2.
     */


    /**
     * Uses width, height and state from GameBase, and suspended and the text helpers of this
     * class; every field it reads is only read here apart from dragLimit and busy2.
     */

    /**
     * Paints one frame for the current state. The three chains starting at screens 24, 32 and
     * 72 are independent, so at most one branch of each runs. The soft-key bar, the screen 19
     * overlay and the page dots are drawn afterwards, on top of the screen body.
     */
    public void renderScreen(Graphics g) {
        // The clip is reset first because branches narrow it, for example to a bar strip or half
        // of an image, and a narrowed clip would carry into the next frame.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(16777215);
        // Blank mode paints black with only suspendText on it and returns early; screen 3 is
        // exempt and is drawn normally.
        if (suspended && this.state != 3) {
            g.setColor(0);
            g.setClip(0, 0, this.width, this.height);
            g.fillRect(0, 0, this.width, this.height);
            if (this.suspendText != null)
                this.suspendText.paint(g);
            return;
        }
        // Screen 24: title row, outline path, separator, then either a blinking locked notice or
        // the coin cost and three check slots.
        if (this.state == 24) {
            drawMessage(g, getString(46), false);
            g.setClip(0, 0, this.width, this.height);
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + this.lineGap;
            String optionsStr = getString(55 + this.trackIndex);
            // Shifting right by one halves the spare width to centre the text; a width of 176 and
            // text 100 wide give x = 38.
            int titleX = (this.width - measureText(optionsStr, font, boldflag)) >> 1;
            // The arrows sit one text row below the title plus width / 8, which is 22 pixels
            // on a 176-wide screen.
            int arrowY = y2 + (textHeight + this.lineGap) + (this.width >> 3);
            if (!this.choosingLaps) {
                // arrows blink with the frame counter
                if ((this.frameTick & 0x7) > 3) {
                    drawText(g, "<", this.margin, arrowY, 0, style, 0, 0);
                    drawText(g, ">", this.width - this.margin - measureText("<", font, boldflag), arrowY, font, style, 0, 0);
                }
                // Style becomes 4 only after the arrows are drawn, so the arrows keep style 0 and
                // only the title is styled when not compact.
                style = 4;
            }
            drawText(g, optionsStr, titleX, y2, font, style, 0, 0);
            int lowerStyle = 0;
            int sepY = y2 + textHeight + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, sepY, this.width, 2);
            int pathTop = sepY + this.lineGap;
            int pathY = pathTop;
            // The non-short-circuit & evaluates every comparison but gives the same result as &&;
            // states 1, 2, 3, 4, 10 and 16 keep the path at pathTop, and all others move it down
            // half a text height.
            if ((this.trackIndex != 3)
                    & (this.trackIndex != 1)
                    & (this.trackIndex != 2)
                    & (this.trackIndex != 4)
                    & (this.trackIndex != 10)
                    & (this.trackIndex != 16))
                pathY += textHeight >> 1;
            g.setClip(0, 0, this.width, this.height);
            // The path origin sits width / 8 left of centre, so a path about width / 4
            // wide ends up centred.
            int pathX = (this.width >> 1) - (this.width >> 3);
            int shift = 0;
            // The loop draws k segments: after the last stored point j wraps to 0, so the final
            // segment returns to the first point and the outline closes. Four triples give
            // segments 0-1, 1-2, 2-3 and 3-0.
            int k = this.trackOutline.length / 3;
            int j = 0;
            int x = (this.trackOutline[(j++)] >> shift) + pathX;
            int y = (this.trackOutline[(j++)] >> shift) + pathY;
            j++;
            g.setColor(16777215);
            // thick polyline through the path points, each point stored as x, y, size
            for (int i = 0; i < k; i++) {
                int dx = (this.trackOutline[(j++)] >> shift) + pathX;
                int dy = (this.trackOutline[(j++)] >> shift) + pathY;
                int size = this.trackOutline[(j++)] >> shift;
                int sx1 = x - 1;
                int sx2 = dx - 1;
                int sy1 = y - 1;
                int sy2 = dy - 1;
                // Two passes shifted by one pixel, horizontally from x - 1 and vertically from y -
                // 1, draw each segment about 2 pixels thick.
                for (int c = 0; c < 2; c++) {
                    g.drawLine(sx1, y, sx2, dy);
                    g.drawLine(x, sy1, dx, sy2);
                    sx1++;
                    sy1++;
                    sx2++;
                    sy2++;
                }
                x = dx;
                y = dy;
                if (j >= this.trackOutline.length)
                    j = 0;
            }
            // The path band is reserved as width / 4 high plus lineGap whatever the path's
            // real extent, so content below does not depend on the trackOutline points.
            int sep2Y = pathTop + ((this.width >> 2) + this.lineGap);
            g.setColor(this.palette[4]);
            g.fillRect(0, sep2Y - 2, this.width, 2);
            int lineY = sep2Y + this.lineGap;
            // States past levelLimit(5) show the locked notice unless levelLimit(108) returns 1;
            // every other case shows the cost block.
            if ((this.trackIndex > getValue(5)) && (getValue(108) != 1)) {
                if (this.lockImage != null) {
                    // The icon is centred vertically inside the width / 4 path band,
                    // measured from topY past the title and gaps.
                    int iconY = this.topY + (textHeight + this.lineGap + (this.lineGap << 1) + (((this.width >> 2) - this.lockImage.getHeight()) >> 1));
                    g.setClip(0, 0, this.width, this.height);
                    if ((this.frameTick & 0x7) > 3) {
                        g.drawImage(this.lockImage, (this.width - this.lockImage.getWidth()) >> 1, iconY, 20);
                    }
                    // lineY moves below the icon only when the icon exists; without it the notice
                    // starts just under the second separator.
                    lineY = iconY + this.lockImage.getHeight() + (textHeight >> 1);
                }
                if ((this.frameTick & 0x7) > 3) {
                    drawText(g, getString(242), (this.width - measureText(getString(242), 0, false)) >> 1, lineY, 0, 8, 0, 0);
                }
                this.mainText.paint(g);
            } else {
                String lapText = getString(105) + " " + Integer.toString(this.lapCount);
                int lapX = (this.width - measureText(lapText, 0, false)) >> 1;
                // The compact layout emphasises the coin row with style 12 and puts the blinking
                // arrows beside it, raised by half a text height.
                if (this.choosingLaps) {
                    drawText(g, lapText, lapX, lineY, 0, 12, 0, 0);
                    if ((this.frameTick & 0x7) > 3) {
                        drawText(g, "<", this.margin, lineY - (textHeight >> 1), 0, lowerStyle, 0, 0);
                        drawText(g, ">", this.width - this.margin - measureText("<", font, boldflag), lineY - (textHeight >> 1), font, lowerStyle, 0, 0);
                    }
                } else {
                    drawText(g, lapText, lapX, lineY, 0, 8, 0, 0);
                }
                lineY += this.lineSpacing + this.lineGap;
                g.setClip(0, 0, this.width, this.height);
                g.setColor(this.palette[4]);
                g.fillRect(0, lineY - 2, this.width, 2);
                lineY += this.lineGap;
                String heading = getString(102);
                int headingWidth = measureText(heading, 0, false);
                drawText(g, heading, (this.width - headingWidth) >> 1, lineY, 0, 8, 0, 0);
                lineY += this.lineSpacing + this.lineGap;
                // vtotal is three slot widths plus two ">" widths, and the spare width after the
                // margins is split into six gaps, one on each side of every slot. Width 176, slot
                // 30, ">" 6 and margin 8 give vtotal 102, gap 9, x 17, a stride of 54 and slots at
                // 17, 71 and 125.
                int vtotal = 3 * this.dryImage.getWidth() + (measureText(">", 0, true) << 1);
                int gap = (this.width - vtotal - (this.margin << 1)) / 6;
                x = gap + this.margin;
                // On narrow screens a negative gap moves the first slot back to the margin, but
                // the stride still includes the negative gap, so slots sit closer together.
                if (gap < 0)
                    x = this.margin;
                for (int i = 0; i < 3; i++) {
                    g.setClip(0, 0, this.width, this.height);
                    // Only 0 and 1 are drawn; any other pattern value leaves the slot empty but
                    // still prints its label.
                    if (WEATHER_PATTERNS[this.weather][i] == 0) {
                        g.drawImage(this.dryImage, x + i * (this.dryImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                    } else if (WEATHER_PATTERNS[this.weather][i] == 1) {
                        g.drawImage(this.wetImage, x + i * (this.dryImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                    }
                    // The offset centres a label as wide as "00C" under the slot, so labels of
                    // other widths are only roughly centred.
                    int off = (this.dryImage.getWidth() - measureText("00C", 0, false)) >> 1;
                    // ">" appears only between slots, two for three slots, and is centred
                    // vertically on the check image.
                    if (i != 2) {
                        drawText(g, ">", x + this.dryImage.getWidth() + gap + i * (this.dryImage.getWidth() + measureText(">", 0, true) + (gap << 1)), lineY + ((this.dryImage.getHeight() - this.boldClipHeight) >> 1), 0, 0, 0, 0);
                    }
                    drawText(g, "" + this.temperatures[this.trackIndex][i] + "C", x + i * (this.dryImage.getWidth() + (gap << 1) + measureText(">", 0, true)) + off, lineY + this.dryImage.getHeight() + 2 + this.lineGap, 0, 8, 0, 0);
                }
            }
        } else if ((this.state == 60) || ((this.state == 19) && (this.lastScreen == 60))) {
            // Screen 19 shares this branch when it was opened from screen 60, so the race screen stays
            // visible under the overlay drawn at the end.
            if (!this.skipRacePaint)
                this.raceScreen.paint(g);
        } else if ((this.state == 1) || (this.state == 64)) {
            int inset = 0;
            if (this.state == 1) {
                // Progress uses 12 steps: loadingStep 5 gives cell 6, so the bar fills half of the
                // width.
                int barMax = 12;
                g.setColor(16316407);
                g.fillRect(0, 0, this.width, this.height);
                int imageHeight = this.arrowImage.getHeight();
                int y = (this.height - imageHeight - (this.height >> 3)) >> 1;
                g.drawImage(this.arrowImage, (this.width - this.arrowImage.getWidth()) >> 1, y, 20);
                int barY = this.height - 10;
                int cell = this.loadingStep + 1;
                if (cell > barMax)
                    cell = barMax;
                // The clip is limited to the strip below barY so the bar cannot draw over the
                // image.
                g.setClip(0, barY, this.width, this.height);
                g.setColor(12782082);
                g.fillRect(inset, barY + 2, (this.width - (inset << 1)) * cell / barMax, 6);
            } else {
                // The bar is half of barHeight but at least lineSpacing + 4 tall; barHeight 20 and
                // lineSpacing 14 give 10, which is raised to 18 at y = height - 18.
                int barH = this.barHeight >> 1;
                int y = this.height - barH;
                if (barH < this.lineSpacing + 4) {
                    y = this.height - this.lineSpacing - 4;
                    barH = this.lineSpacing + 4;
                }
                int barMax = 7;
                drawMessage(g, "", true);
                g.setClip(0, 0, this.width, this.height);
                int ioff = 0;
                if (this.logoImage != null) {
                    g.drawImage(this.logoImage, (this.width - this.logoImage.getWidth()) >> 1, this.topY >> 2, 20);
                    ioff = this.logoImage.getHeight() + (this.topY >> 2);
                }
                String numbers = getString(196) + "...";
                int cell = this.loadingStep + 1;
                if (cell > barMax)
                    cell = barMax;
                // The clip starts one pixel above the bar so the white line drawn at y - 1 is
                // kept.
                g.setClip(0, y - 1, this.width, this.height);
                g.setColor(0);
                g.fillRect(0, y, this.width, barH);
                g.setColor(12782082);
                g.fillRect(inset, y, (this.width - (inset << 1)) * cell / barMax, barH);
                g.setColor(16777215);
                g.drawLine(0, y - 1, this.width, y - 1);
                // The label is centred vertically in the space between the bar top and the screen
                // bottom.
                drawText(g, numbers, (this.width - measureText(numbers, 0, false)) >> 1, y + ((this.height - y - this.lineSpacing) >> 1), 1, 8, 0, 0);
                // The panel is centred in the space above the bar; adding ioff inside the halving
                // moves it down by half the logo height, and it is padded by a quarter line above.
                drawPanel(g, 0, ((this.height - this.barHeight - this.contentHeight + ioff) >> 1) - (this.lineSpacing >> 2), this.width, this.contentHeight + (this.lineSpacing >> 1));
                this.mainText.paint(g);
            }
        } else if (this.state == 2) {
            if (this.buyState == 9) {
                drawMessage(g, getString(120), false);
            } else {
                drawMessage(g, "", false);
            }
            paintItems(g);
        } else if (this.state == 3) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(16711422);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.iconImage1, (this.width - this.iconImage1.getWidth()) >> 1, (this.height - this.iconImage1.getHeight()) >> 1, 20);
        } else if (this.state == 5) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(16777215);
            g.fillRect(0, 0, this.width, this.height);
            if (this.iconImage1 != null) {
                g.drawImage(this.iconImage1, (this.width - this.iconImage1.getWidth()) >> 1, (this.height - this.iconImage1.getHeight()) >> 1, 20);
            }
            if (this.logoImage != null) {
                g.drawImage(this.logoImage, (this.width - this.logoImage.getWidth()) >> 1, this.topY >> 2, 20);
            }
            // The mask keeps bits 0, 2 and 4 of frameTick, and the result is below 8 only when bit 4
            // is clear, so the prompt shows for 16 frames and hides for 16.
            if ((this.frameTick & 21) < 8) {
                String value = getString(179);
                drawText(g, value, 0, this.height - this.boldClipHeight - 2, 0, 8, 1, this.width - measureText(value, 0, false));
            }
        } else if (this.state == 8) {
            drawMessage(g, "", true);
            paintItems(g);
        } else if ((this.state == 13) || (this.state == 14)
                || (this.state == 87) || (this.state == 66)) {
            // Title string per screen: 13 uses 16, 14 uses 214, 87 uses 215 and 66 uses 216.
            int index = 16;
            if (this.state == 14) {
                index = 214;
            } else if (this.state == 87) {
                index = 215;
            } else if (this.state == 66)
                index = 216;
            drawMessage(g, getString(index), false);
            this.mainText.paint(g);
        } else if (this.state == 23) {
            drawMessage(g, getString(15), false);
            paintItems(g);
        } else if (this.state == 10) {
            // Screen 10 stacks the wrapped intro, a ten-character name row, the flag picker, the
            // colour swatches with their name, and the save choice.
            drawMessage(g, getString(30), false);
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + this.lineGap + (this.dragLimit >> 1);
            // The width of "W" is used as a fixed cell width so the ten characters line up; with
            // "W" 8 wide on a 176-wide screen the cells start at n = 48.
            int width = measureText("W", font, boldflag);
            for (int i = 0; i < this.wrappedLines.length; i++) {
                drawText(g, this.wrappedLines[i], (this.width - measureText(this.wrappedLines[i], 0, false)) >> 1, y2 + i * this.lineSpacing, 0, 8, 0, 0);
            }
            // The advance covers every wrapped line plus a quarter-spacing gap between consecutive
            // lines.
            y2 += this.wrappedLines.length * this.lineSpacing + (this.wrappedLines.length - 1) * (this.lineSpacing >> 2) + this.lineGap;
            int n = (this.width - 10 * width) >> 1;
            if (!this.nameEntered) {
                for (int i = 0; i < 10; i++) {
                    String str2 = "";
                    String val;
                    if (' ' == this.nameChars[i]) {
                        val = str2 + " ";
                    } else {
                        val = str2 + this.nameChars[i];
                    }
                    int charStyle;
                    // Inside this branch editing is false, so only caretPos decides which
                    // character gets style 4.
                    if ((i == this.caretPos) && (!this.nameEntered)) {
                        charStyle = 4;
                    } else {
                        charStyle = 0;
                    }
                    drawText(g, val, n + i * width + ((width - measureText(val, font, boldflag)) >> 1), y2, font, charStyle, 0, 0);
                }
                style = 0;
                if ((this.frameTick & 0x7) > 3) {
                    drawText(g, "<", this.margin, y2, font, style, 0, 0);
                    drawText(g, ">", this.width - this.margin - measureText(">", font, boldflag), y2, font, style, 0, 0);
                    // "{" is drawn one text row below the caret character as a marker, blinking
                    // with the arrows.
                    drawText(g, "{", n + this.caretPos * width + ((width - measureText("{", font, boldflag)) >> 1), y2 + textHeight, font, style, 1, 0);
                }
            } else {
                // Here editing is true, so every character gets style 0 and no caret marker is
                // drawn; style stays 0 for the arrows further down.
                for (int i = 0; i < 10; i++) {
                    String str2 = "";
                    String val2;
                    if (' ' == this.playerNameChars[i]) {
                        val2 = str2 + " ";
                    } else {
                        val2 = str2 + this.playerNameChars[i];
                    }
                    if ((i == this.caretPos) && (!this.nameEntered)) {
                        style = 4;
                    } else {
                        style = 0;
                    }
                    drawText(g, val2, n + i * width + ((width - measureText(val2, font, boldflag)) >> 1), y2, font, style, 0, 0);
                }
            }
            y2 += textHeight + this.lineSpacing + this.lineGap + (this.dragLimit >> 2);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, this.width, 2);
            y2 += this.lineGap;
            drawText(g, getString(255), (this.width - measureText(getString(255), 0, false)) >> 1, y2, 0, 8, 1, 0);
            g.setClip(0, 0, this.width, this.height);
            y2 += this.lineSpacing + this.lineGap;
            // While editing, the flag row gets arrows only when flagChosen is false; the colour
            // row takes them otherwise.
            if ((this.nameEntered) && (!this.flagChosen)) {
                int arrowY = y2;
                if ((this.frameTick & 0x7) > 3) {
                    drawText(g, "<", this.margin, arrowY, font, style, 0, 0);
                    drawText(g, ">", this.width - this.margin - measureText(">", font, boldflag), arrowY, font, style, 0, 0);
                }
            }
            this.flagStore.drawFrameWithTransform(g, (this.width - this.flagStore.getScaledWidth(this.playerFlag)) >> 1, y2, this.playerFlag, 0);
            y2 += this.flagStore.getScaledHeight(this.playerFlag) + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, this.width, 2);
            y2 += this.lineGap;
            String str4 = getString(121);
            int labelX = (this.width - measureText(str4, 0, false)) >> 1;
            drawText(g, str4, labelX, y2, 0, 8, 0, 0);
            y2 += this.lineSpacing + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            // The two swatches, each 2 * margin square, meet at the horizontal centre of the
            // screen.
            g.setColor(this.teamColorA[this.teamIndex]);
            g.fillRect((this.width >> 1) - (this.margin << 1), y2, this.margin << 1, this.margin << 1);
            g.setColor(this.teamColorB[this.teamIndex]);
            g.fillRect(this.width >> 1, y2, this.margin << 1, this.margin << 1);
            // y2 advances half a swatch so the arrows below are centred on the swatches.
            y2 += this.margin;
            int m = this.width - measureText(">", font, boldflag) - this.margin;
            n = this.margin;
            // Swatch arrows need editing and flagChosen with neither editingName nor confirmMode
            // set, so only one row blinks at a time.
            if ((this.nameEntered) && (this.flagChosen) && (!this.editingName) && (!this.confirmMode) && ((this.frameTick & 0x7) > 3)) {
                drawText(g, "<", n, y2 - (textHeight >> 1), font, style, 0, 0);
                drawText(g, ">", m, y2 - (textHeight >> 1), font, style, 0, 0);
            }
            y2 += this.margin + this.lineGap;
            if (!this.editingName) {
                String str5 = this.teamNames[this.teamIndex];
                drawText(g, str5, (this.width - measureText(str5, font, boldflag)) >> 1, y2, font, 0, 0, 0);
            } else {
                n = (this.width - 10 * width) >> 1;
                for (int i = 0; i < 10; i++) {
                    String str2 = "";
                    String val2;
                    if (' ' == this.nameChars[i]) {
                        val2 = str2 + " ";
                    } else {
                        val2 = str2 + this.nameChars[i];
                    }
                    int charStyle;
                    if (i == this.caretPos) {
                        charStyle = 4;
                    } else {
                        charStyle = 0;
                    }
                    drawText(g, val2, n + i * width + ((width - measureText(val2, font, boldflag)) >> 1), y2, font, charStyle, 0, 0);
                }
                int arrowStyle = 0;
                if ((this.nameEntered) && (this.flagChosen) && (!this.confirmMode) && ((this.frameTick & 0x7) > 3)) {
                    drawText(g, "<", this.margin, y2, font, arrowStyle, 0, 0);
                    drawText(g, ">", this.width - this.margin - measureText(">", font, boldflag), y2, font, arrowStyle, 0, 0);
                    drawText(g, "{", n + this.caretPos * width + ((width - measureText("{", font, boldflag)) >> 1), y2 + textHeight, font, arrowStyle, 1, 0);
                }
            }
            int choiceStyle = 8;
            if (this.confirmMode) {
                choiceStyle = 12;
            }
            y2 += this.lineGap + textHeight + this.lineSpacing + (this.dragLimit >> 2);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, this.width, 2);
            y2 += this.lineGap;
            String saveData = getString(247);
            drawText(g, saveData, (this.width - measureText(saveData, 0, false)) >> 1, y2, 0, 8, 0, 0);
            y2 += this.lineGap + this.lineSpacing;
            // The choice text comes from string 248 + cursorIndex.
            str4 = getString(248 + this.cursorIndex);
            drawText(g, str4, (this.width - measureText(str4, 0, false)) >> 1, y2, 0, choiceStyle, 0, 0);
            if (((this.frameTick & 0x7) > 3) && (this.confirmMode)) {
                drawText(g, "<", this.margin, y2 - (this.lineSpacing >> 1), 0, 0, 0, 0);
                drawText(g, ">", this.width - this.margin - measureText(">", 0, true), y2 - (this.lineSpacing >> 1), 0, 0, 0, 0);
            }
        } else if ((this.state == 68) || (this.state == 83)) {
            // Screen 68 titles with string 82 + trackIndex; screen 83 replaces that with 41 or
            // 109.
            String str = getString(82 + this.trackIndex);
            if (this.state == 83) {
                if (this.seasonOver)
                    str = getString(41);
                else {
                    str = getString(109);
                }
            }
            drawMessage(g, str, false);
            if (this.state == 68)
                drawTable(g, this.itemLabels, this.rowPoints, this.rowTeams, this.columns, this.playerDriver, this.rowDrivers, true);
            else if (this.state == 83) {
                drawTable(g, this.itemLabels, this.rowTotals, this.rowTeams, this.columns, this.playerDriver, this.rowDrivers, true);
            }
        }
        // Second chain, independent of the first.
        if (this.state == 32) {
            drawMessage(g, getString(44), false);
            paintItems(g);
        } else if (this.state == 33) {
            drawMessage(g, getString(251), false);
            drawOptionRows(g, this.dates, this.wrappedLines, this.trackIndex);
        } else if (this.state == 69) {
            String str = getString(110);
            if (this.seasonOver) {
                str = getString(41);
            }
            drawMessage(g, str, false);
            // teamRowIds is passed in two argument positions.
            drawTable(g, this.teamLabels, this.teamRowPoints, this.teamRowIds, this.columns, this.teamIndex, this.teamRowIds, false);
        } else if (this.state == 70) {
            // Screen 70 repeats the screen 24 layout with a track selector row, and the title adds
            // string 258.
            drawMessage(g, getString(111), false);
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + this.lineGap;
            String title = getString(55 + this.trackIndex) + " " + getString(258);
            drawText(g, title, (this.width - measureText(title, font, boldflag)) >> 1, y2, font, style, 0, 0);
            y2 += textHeight + this.lineGap;
            String trackStr = getString(234) + " " + getString(119);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, this.width, 2);
            y2 += this.lineGap;
            if (this.sessionChoice < 1) {
                trackStr = getString(234) + " " + getString(23);
                if (((this.frameTick & 0x7) > 3) && (!this.choosingLaps)) {
                    drawText(g, ">", this.width - this.margin - measureText("<", 0, false), y2, 0, 8, 0, 0);
                }
            }
            if ((this.sessionChoice > 0) && (!this.choosingLaps) && ((this.frameTick & 0x7) > 3)) {
                drawText(g, "<", this.margin, y2, 0, 8, 0, 0);
            }
            int trackX = (this.width - measureText(trackStr, 0, false)) >> 1;
            if (!this.choosingLaps) {
                // Text is clipped to the screen width minus 1.5 margins and 2 pixels so it stays
                // clear of the right arrow.
                drawScrollingText(g, trackStr, trackX, y2, 0, 12, 0, 0, this.width - this.margin - (this.margin >> 1) - 2);
            } else {
                drawScrollingText(g, trackStr, trackX, y2, 0, 8, 0, 0, this.width - this.margin - (this.margin >> 1) - 2);
            }
            int pathTop = y2 + (this.lineSpacing + this.lineGap);
            int pathY;
            // Four offsets are possible. With textHeight 12 and lineGap 4: a locked state not in
            // the list gives +8, a locked listed state +5, an unlocked unlisted state +8 and an
            // unlocked listed state +2. State 16 is listed only for unlocked states.
            if ((this.trackIndex > getValue(5)) && (getValue(108) != 1)) {
                if ((this.trackIndex != 1)
                        & (this.trackIndex != 2)
                        & (this.trackIndex != 3)
                        & (this.trackIndex != 4)
                        & (this.trackIndex != 10)) {
                    pathY = pathTop + ((textHeight >> 1) + (this.lineGap >> 1));
                } else {
                    pathY = pathTop + ((textHeight >> 2) + (this.lineGap >> 1));
                }
            } else if ((this.trackIndex != 1)
                    & (this.trackIndex != 2)
                    & (this.trackIndex != 3)
                    & (this.trackIndex != 4)
                    & (this.trackIndex != 10)
                    & (this.trackIndex != 16)) {
                pathY = pathTop + ((textHeight + this.lineGap) >> 1);
            } else {
                pathY = pathTop + (this.lineGap >> 1);
            }
            g.setClip(0, 0, this.width, this.height);
            int pathX = (this.width >> 1) - (this.width >> 3);
            int shift = 0;
            int k = this.trackOutline.length / 3;
            int j = 0;
            int x = (this.trackOutline[(j++)] >> shift) + pathX;
            int y = (this.trackOutline[(j++)] >> shift) + pathY;
            j++;
            g.setColor(16777215);
            // Same closed thick outline as on screen 24, drawn from the same trackOutline points.
            for (int i = 0; i < k; i++) {
                int dx = (this.trackOutline[(j++)] >> shift) + pathX;
                int dy = (this.trackOutline[(j++)] >> shift) + pathY;
                int size = this.trackOutline[(j++)] >> shift;
                int sx1 = x - 1;
                int sx2 = dx - 1;
                int sy1 = y - 1;
                int sy2 = dy - 1;
                for (int c = 0; c < 2; c++) {
                    g.drawLine(sx1, y, sx2, dy);
                    g.drawLine(x, sy1, dx, sy2);
                    sx1++;
                    sy1++;
                    sx2++;
                    sy2++;
                }
                x = dx;
                y = dy;
                if (j >= this.trackOutline.length)
                    j = 0;
            }
            int lineY = pathTop + ((this.width >> 2) + this.lineGap);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, lineY - 1, this.width, 2);
            lineY += this.lineGap;
            String lapText = getString(105) + " " + Integer.toString(this.lapCount);
            // Page 1 shows a fixed 1 lap instead of lapCount.
            if (this.sessionChoice == 1) {
                lapText = getString(105) + " 1";
            }
            int lapX = (this.width - measureText(lapText, 0, false)) >> 1;
            if (!this.choosingLaps) {
                drawText(g, lapText, lapX, lineY, 0, 8, 0, 0);
            } else {
                drawText(g, lapText, lapX, lineY, 0, 12, 0, 0);
            }
            if ((this.choosingLaps) && (this.sessionChoice != 1) && ((this.frameTick & 0x7) > 3)) {
                drawText(g, ">", this.width - this.margin - measureText("<", 0, false), lineY, 0, 8, 0, 0);
                drawText(g, "<", this.margin, lineY, 0, 8, 0, 0);
            }
            lineY += this.lineSpacing + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, lineY - 1, this.width, 2);
            lineY += this.lineGap;
            String heading = getString(102);
            int headingWidth = measureText(heading, 0, false);
            drawText(g, heading, (this.width - headingWidth) >> 1, lineY, 0, 8, 0, 0);
            lineY += this.lineSpacing + this.lineGap;
            int vtotal = 3 * this.dryImage.getWidth() + (measureText(">", 0, true) << 1);
            int gap = (this.width - vtotal - (this.margin << 1)) / 6;
            x = gap + this.margin;
            if (gap < 0)
                x = this.margin;
            for (int i = 0; i < 3; i++) {
                g.setClip(0, 0, this.width, this.height);
                if (WEATHER_PATTERNS[this.weather][i] == 0) {
                    g.drawImage(this.dryImage, x + i * (this.dryImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                } else if (WEATHER_PATTERNS[this.weather][i] == 1) {
                    g.drawImage(this.wetImage, x + i * (this.dryImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                }
                int off = (this.dryImage.getWidth() - measureText("00C", 0, false)) >> 1;
                if (i != 2) {
                    drawText(g, ">", x + this.dryImage.getWidth() + gap + i * (this.dryImage.getWidth() + measureText(">", 0, true) + (gap << 1)), lineY + ((this.dryImage.getHeight() - textHeight) >> 1), 0, 0, 0, 0);
                }
                // Unlike screen 24, the label has no extra 2-pixel gap below the check image.
                drawText(g, "" + this.temperatures[this.trackIndex][i] + "C", x + i * (this.dryImage.getWidth() + (gap << 1) + measureText(">", 0, true)) + off, lineY + this.dryImage.getHeight() + this.lineGap, 0, 8, 0, 0);
            }
        } else if (this.state == 78) {
            drawMessage(g, getString(44), false);
            this.mainText.paint(g);
            int top = this.topY;
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            // The message is wrapped on spaces to the screen width minus four margins, with
            // finalPlace placed between strings 136 and 137.
            String[] lines = wrapText(getString(136) + " " + Integer.toString(this.finalPlace) + " " + getString(137), this.width - (this.margin << 2), 0, font, style, ' ');
            int y = top + textHeight + this.lineGap;
            for (int i = 0; i < this.wrappedLines.length; i++) {
                drawText(g, this.wrappedLines[i], (this.width - measureText(this.wrappedLines[i], font, boldflag)) >> 1, y + i * textHeight, font, style, 0, 0);
            }
            // The wrapped message starts one blank text row below the intro lines.
            int y2 = y + this.wrappedLines.length * textHeight + textHeight + this.lineGap;
            for (int i = 0; i < lines.length; i++) {
                drawText(g, lines[i], (this.width - measureText(lines[i], font, boldflag)) >> 1, y2 + i * textHeight, font, style, 0, 0);
            }
        } else if ((this.state == 81) || (this.state == 82)) {
            drawMessage(g, getString(41), false);
            this.mainText.paint(g);
            byte textHeight = this.boldClipHeight;
            int y2 = this.topY + this.lineGap;
            // y2 grows by one text height on every pass, so the image lands just below the last line.
            for (int i = 0; i < this.wrappedLines.length; i++) {
                drawText(g, this.wrappedLines[i], (this.width - measureText(this.wrappedLines[i], 0, true)) >> 1, y2, 0, 0, 0, 0);
                y2 += textHeight;
            }
            y2 += this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            // backgroundImage is centred horizontally just below the text block.
            g.drawImage(this.backgroundImage, (this.width - this.backgroundImage.getWidth()) >> 1, y2, 20);
        } else if (this.state == 11) {
            drawMessage(g, getString(29), false);
            this.timesPanel.paint(g);
        } else if (this.state == 61) {
            drawMessage(g, getString(109), false);
            // Unlike screen 68, the table always has 3 columns.
            drawTable(g, this.itemLabels, this.rowPoints, this.rowTeams, 3, this.playerDriver, this.rowDrivers, true);
        } else if (this.state == 76) {
            drawMessage(g, getString(117), false);
            g.setClip(0, 0, this.width, this.height);
            int plainStyle = 0;
            int selectedStyle = 4;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + (textHeight >> 1) + this.lineGap;
            String b = this.teamLabels[this.teamIndex];
            if (this.editRow == 0) {
                drawText(g, b, (this.width - measureText(b, font, boldflag)) >> 1, y2, font, selectedStyle, 0, 0);
            } else {
                drawText(g, b, (this.width - measureText(b, font, boldflag)) >> 1, y2, font, plainStyle, 0, 0);
            }
            // The name arrows show only on row 0 outside the picker, hidden at the ends 0 and 11.
            if (((this.frameTick & 0x7) > 3) && (!this.editingName) && (this.editRow == 0)) {
                if (this.teamIndex != 0) {
                    drawText(g, "<", this.margin, y2, font, plainStyle, 0, 0);
                }
                if (this.teamIndex != 11)
                    drawText(g, ">", this.width - this.margin - measureText(">", font, boldflag), y2, font, plainStyle, 0, 0);
            }
            y2 += textHeight + (textHeight >> 1) + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.teamColorA[this.teamIndex]);
            // The swatch pair is 4 * margin wide and starts at (width - 4 * margin) / 2, so
            // it is centred.
            g.fillRect((this.width - (this.margin << 2)) >> 1, y2 - (this.lineGap >> 1), this.margin << 1, this.margin << 1);
            g.setColor(this.teamColorB[this.teamIndex]);
            g.fillRect(((this.width - (this.margin << 2)) >> 1) + (this.margin << 1), y2 - (this.lineGap >> 1), this.margin << 1, this.margin << 1);
            y2 += (this.margin << 1) + this.lineGap;
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - (this.lineGap >> 1), this.width, 2);
            b = getString(134) + ":";
            drawText(g, b, (this.width - measureText(b, font, boldflag)) >> 1, y2, font, plainStyle, 0, 0);
            y2 += textHeight + this.lineGap;
            int count = 0;
            String[] str = new String[2];
            // Collects, in order, the labels whose group equals teamIndex, with at most two slots.
            for (int i = 0; i < this.driverTeams.length; i++) {
                if (this.driverTeams[i] == this.teamIndex) {
                    str[count] = this.names[i] + " ";
                    count++;
                }
            }
            for (int i = 0; i < 2; i++) {
                if (this.editRow == i + 1)
                    drawText(g, str[i], (this.width - measureText(str[i], font, false)) >> 1, y2 + i * textHeight, font, 12, 0, 0);
                else {
                    drawText(g, str[i], (this.width - measureText(str[i], font, false)) >> 1, y2 + i * textHeight, font, 8, 0, 0);
                }
            }
            // The picker is drawn last so it lies over the rest of the screen.
            if (this.editingName) {
                drawCharPicker(g, getString(177) + ":");
            }
        } else if (this.state == 20) {
            drawMessage(g, getString(25), false);
            paintItems(g);
        } else if (this.state == 21) {
            drawMessage(g, getString(25), false);
            g.setClip(0, 0, this.width, this.height);
            int top = this.topY;
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = top + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            if (this.backgroundImage != null) {
                // The image is centred vertically inside the dragLimit band.
                int imageOffset = (this.dragLimit - this.backgroundImage.getHeight()) >> 1;
                g.drawImage(this.backgroundImage, (this.width - this.backgroundImage.getWidth()) >> 1, y2 + imageOffset, 20);
            }
            if ((this.frameTick & 0x7) > 3) {
                if (this.trophyPage != 0)
                    drawText(g, "<", this.margin, y2 + (this.dragLimit >> 1) - (textHeight >> 1), font, style, 0, 0);
                if (this.trophyPage != 1) {
                    drawText(g, ">", this.width - this.margin - measureText("<", font, boldflag), y2 + (this.dragLimit >> 1) - (textHeight >> 1), font, style, 0, 0);
                }
            }
            y2 += this.lineGap + this.dragLimit;
            for (int i = 0; i < this.wrappedLines.length; i++) {
                // Screens 128 pixels tall or less draw each line half a line higher; both cases
                // advance by the same amount.
                if (this.height > 128) {
                    drawText(g, this.wrappedLines[i], (this.width - measureText(this.wrappedLines[i], 0, false)) >> 1, y2, 0, 8, 0, 0);
                    y2 += this.lineSpacing + (this.boldClipHeight >> 2);
                } else {
                    drawText(g, this.wrappedLines[i], (this.width - measureText(this.wrappedLines[i], 0, false)) >> 1, y2 - (this.lineSpacing >> 1), 0, 8, 0, 0);
                    y2 += this.lineSpacing + (this.boldClipHeight >> 2);
                }
            }
            y2 += this.lineGap - (this.boldClipHeight >> 2);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 2, this.width, 2);
            this.mainText.paint(g);
        }
        // Third chain, independent of the first two.
        if (this.state == 72) {
            drawMessage(g, getString(51), false);
            g.setClip(0, 0, this.width, this.height);
            int top = this.topY;
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = top + this.lineGap;
            // blockHeight is the distance from the first line to the last, so the lines are
            // centred on y2. Three lines with textHeight 12 step by 15 and sit at y2 - 15, y2 and
            // y2 + 15.
            int blockHeight = (this.wrappedLines.length - 1) * (textHeight + (textHeight >> 2));
            for (int j = 0; j < this.wrappedLines.length; j++) {
                int y3 = y2 - (blockHeight >> 1) + j * (textHeight + (textHeight >> 2));
                // Blocks of three or more lines move down half a line when they would start above
                // topY or the screen is 128 pixels wide or less.
                if (((y2 - (blockHeight >> 1) < this.topY) || (this.width <= 128)) && (this.wrappedLines.length >= 3)) {
                    y3 += (this.lineSpacing >> 1);
                }
                if (this.height <= 128)
                    drawText(g, this.wrappedLines[j], (this.width - measureText(this.wrappedLines[j], -1, false)) >> 1, y3, -1, style, 1, 0);
                else {
                    drawText(g, this.wrappedLines[j], (this.width - measureText(this.wrappedLines[j], font, boldflag)) >> 1, y3, font, style, 1, 0);
                }
            }
            // The arrows hide at the first and last entries, 0 and 27.
            if ((this.frameTick & 0x7) > 3) {
                if (this.awardIndex != 0) {
                    drawText(g, "<", this.margin, y2 - (textHeight >> 3), font, style, 0, 0);
                }
                if (this.awardIndex != 27) {
                    drawText(g, ">", this.width - this.margin - measureText("<", font, boldflag), y2 - (textHeight >> 3), font, style, 0, 0);
                }
            }
            // Short screens add two text heights before the image and narrow screens add one.
            int imageY = y2 + (this.lineGap + textHeight);
            if (this.height <= 128)
                imageY += (textHeight << 1);
            else if (this.width <= 128) {
                imageY += textHeight;
            }
            // the image holds two halves: unlocked on the left, locked on the right
            int off = (this.width - (this.backgroundImage.getWidth() >> 1)) >> 1;
            // The clip is a half-width window centred on the screen; a locked entry shifts the
            // image left by half its width. With an image 80 wide on a 176-wide screen the window
            // spans 68 to 108, and a locked image drawn at 28 shows its pixels 40 to 80.
            g.setClip(off, 0, this.backgroundImage.getWidth() >> 1, this.height);
            if (!this.unlockedFlags[this.awardIndex]) {
                off -= (this.backgroundImage.getWidth() >> 1);
            }
            g.drawImage(this.backgroundImage, off, imageY, 20);
            imageY += this.backgroundImage.getHeight() + this.lineGap;
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.palette[4]);
            g.fillRect(0, imageY - 2, this.width, 2);
            this.mainText.paint(g);
        } else if (this.state == 90) {
            drawMessage(g, getString(33), false);
            this.mainText.paint(g);
        } else if (this.state == 59) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(16777215);
            g.fillRect(0, 0, this.width, this.height);
            // The icon is centred within the visible height of mainText rather than the whole
            // screen.
            g.drawImage(this.iconImage1, (this.width - this.iconImage1.getWidth()) >> 1, (this.mainText.getPosition(true) - this.iconImage1.getHeight()) >> 1, 20);
            this.mainText.paint(g);
            // Footer texts need hideFooter clear and showFooterText() true.
            if ((!this.hideFooter) && (hasBuyUrl())) {
                drawText(g, readLabel(), 2, this.height - this.lineSpacing - 2, 0, 16, 0, 0);
                drawText(g, getString(4), this.width - measureText(getString(4), 0, false) - 2, this.height - this.lineSpacing - 2, 0, 16, 0, 0);
            }
        } else if (this.state == 84) {
            // Screen 84 shows either the staged hints over the race or the help panel, never
            // both.
            boolean paintMain = true;
            if ((this.raceScreen != null) && (this.stagedHints) && (this.hintsStart != -1)) {
                paintMain = false;
                this.raceScreen.paint(g);
                this.busy2 = false;
                int index = 0;
                // Three 70-frame windows follow hintsStart: string 243 with the left half hatched,
                // then 244 with the right half, then 245 with a bottom strip. With hintsStart 100,
                // frameTick 150 falls in the first window and 180 in the second. frameTick equal to
                // hintsStart, or past the third window, shows no text.
                if ((this.frameTick > this.hintsStart) && (this.frameTick < this.hintsStart + 70)) {
                    index = 243;
                    // The hatch blinks when (frameTick & 15) > 7, which is 8 of every 16 frames.
                    if ((this.frameTick & 0xF) > 7) {
                        drawHatch(g, this.margin >> 1, this.height >> 2, (this.width >> 1) - this.margin, this.height >> 1);
                    }
                } else if ((this.frameTick > this.hintsStart) && (this.frameTick < this.hintsStart + 140)) {
                    index = 244;
                    if ((this.frameTick & 0xF) > 7) {
                        drawHatch(g, (this.width >> 1) + (this.margin >> 1), this.height >> 2, (this.width >> 1) - this.margin, this.height >> 1);
                    }
                } else if ((this.frameTick > this.hintsStart) && (this.frameTick < this.hintsStart + 210)) {
                    index = 245;
                    if ((this.frameTick & 0xF) > 7) {
                        drawHatch(g, this.margin >> 1, this.height - (this.height >> 2), this.width - this.margin, (this.height >> 2) - this.barHeight);
                    }
                }
                if (index != 0) {
                    drawText(g, getString(index), (this.width - measureText(getString(index), 0, true)) >> 1, (this.height >> 2) - this.boldClipHeight, 0, 0, 0, 0);
                }
            }
            if (paintMain) {
                drawPanel(g, 0, this.panelTop, this.width, this.panelHeight);
                // Lines start three quarters of a bold height below panelTop and are spaced 1.5
                // bold heights apart.
                int y = this.panelTop + ((this.boldClipHeight * 3) >> 2);
                for (int i = 0; i < this.helpLines.length; i++) {
                    drawText(g, this.helpLines[i], (this.width - measureText(this.helpLines[i], 0, true)) >> 1, y + i * (this.boldClipHeight + (this.boldClipHeight >> 1)), 0, 0, 0, 0);
                }
                y += this.helpLines.length * (this.boldClipHeight + (this.boldClipHeight >> 1)) + (this.boldClipHeight >> 2);
                if (this.dialogImage != null) {
                    g.setClip(0, 0, this.width, this.height);
                    g.drawImage(this.dialogImage, (this.width - this.dialogImage.getWidth()) >> 1, y, 20);
                }
                this.mainText.paint(g);
            }
        } else if (this.state == 30) {
            drawMessage(g, "", false);
            this.mainText.paint(g);
        } else if (this.state == 9) {
            drawMessage(g, getString(10), false);
            paintItems(g);
        } else if (this.state == 31) {
            drawMessage(g, getString(247), false);
            paintItems(g);
        }
        // soft key bar at the bottom of the screen
        if (this.softKeysVisible) {
            int style = 16;
            // The label text and the footerImage strip are each centred vertically within the bar.
            int textY = this.height - this.barHeight + ((this.barHeight - this.lineSpacing) >> 1);
            int imageY;
            if (this.footerImage != null) {
                imageY = this.height - this.barHeight + ((this.barHeight - this.footerImage.getHeight()) >> 1);
            } else {
                imageY = textY;
            }
            int edge = 4;
            // An empty centerSoftText selects the left and right soft keys; otherwise centerSoftText
            // is shown alone and centred. These tests use ==, which compares references.
            if (this.centerSoftText == "") {
                if ((this.rightSoftText != "") || (this.leftSoftText != "")) {
                    g.setClip(0, 0, this.width, this.height);
                    if (this.backImage != null) {
                        for (int i = 0; i < this.width; i += this.backImage.getWidth()) {
                            g.drawImage(this.backImage, i, this.height - this.backImage.getHeight(), 20);
                        }
                    }
                }
                if (this.leftSoftText != "") {
                    if (this.footerImage != null) {
                        // The clip keeps only the first quarter of the strip, placed at the left
                        // edge.
                        g.setClip(edge, imageY, this.footerImage.getWidth() >> 2, this.height);
                        g.drawImage(this.footerImage, edge, imageY, 20);
                    } else {
                        g.setClip(0, 0, this.width, this.height);
                        drawText(g, this.leftSoftText, edge, textY, 0, style, 0, 0);
                    }
                }
                if (this.rightSoftText != "") {
                    if (this.footerImage != null) {
                        // Both cases clip the same right-hand window of a quarter width; moving
                        // the image by its full width or by half selects which quarter shows.
                        if (this.alignment == 5) {
                            g.setClip(this.width - edge - (this.footerImage.getWidth() >> 2), imageY, this.footerImage.getWidth() >> 2, this.height);
                            g.drawImage(this.footerImage, this.width - edge - this.footerImage.getWidth(), imageY, 20);
                        } else {
                            g.setClip(this.width - edge - (this.footerImage.getWidth() >> 2), imageY, this.footerImage.getWidth() >> 2, this.height);
                            g.drawImage(this.footerImage, this.width - edge - (this.footerImage.getWidth() >> 1), imageY, 20);
                        }
                    } else {
                        g.setClip(0, 0, this.width, this.height);
                        // The label is right-aligned by passing the spare width, width minus
                        // its measured width.
                        drawText(g, this.rightSoftText, -edge, textY, 0, style, 2, this.width - measureText(this.rightSoftText, 0, false));
                    }
                }
            } else {
                // Without backImage the bar falls back to a vertical gradient from palette[20] to
                // palette[21].
                if (this.drawBarBackground) {
                    if (this.backImage != null) {
                        for (int d = 0; d < this.width; d += this.backImage.getWidth()) {
                            g.drawImage(this.backImage, d, this.height - this.backImage.getHeight(), 20);
                        }
                    } else {
                        g.setColor(this.palette[21]);
                        SpriteFrames.fillGradientBar(g, 0, this.height - this.barHeight, this.width, this.barHeight, this.palette[20], this.palette[21], true);
                    }
                }
                if (this.blinkCenterText) {
                    if ((this.frameTick & 0x7) > 3) {
                        int d = measureText(this.centerSoftText, 0, false);
                        drawText(g, this.centerSoftText, (this.width - d) >> 1, textY, 0, style, 0, 0);
                    }
                } else {
                    int d = measureText(this.centerSoftText, 0, false);
                    drawText(g, this.centerSoftText, (this.width - d) >> 1, textY, 0, style, 0, 0);
                }
            }
        }
        // The screen 19 overlay is drawn after the bar so it covers both the screen body and the
        // bar.
        if (this.state == 19) {
            // dragLimit is set to 0 here, so the panel spans the full width; the field stays 0 for
            // later frames of screens 10 and 21 unless other code sets it again.
            this.dragLimit = 0;

            drawPanel(g, this.dragLimit, this.pausePanelY, this.width - (this.dragLimit << 1), this.pausePanelHeight);

            int width = measureText(getString(6), 0, true);
            int x = (this.width - width) >> 1;

            // The overlay title sits 1.5 lines below the top of the panel.
            drawText(g, getString(6), x, this.pausePanelY + this.lineSpacing + (this.lineSpacing >> 1), 0, 0, 0, 0);
            if (this.hasSoftkeys)
                this.mainText.paint(g);
            else
                paintItems(g);
        }
        // Page dot counts: 28 for screen 72, 2 for screen 21 and 20 for screen 24, each marking
        // its own cursor.
        if (this.state == 72) {
            drawPageDots(g, this.awardIndex, 28);
        } else if (this.state == 21) {
            drawPageDots(g, this.trophyPage, 2);
        } else if (this.state == 24) {
            drawPageDots(g, this.trackIndex, 20);
        }
    }

    /*
     * Lays out, animates and paints a vertical list of text items on a MIDP canvas, and separately
     * edits fixed-pattern text fields one character at a time. configure must run first: it allocates
     * the per-item arrays, measures labels, picks the row pitch, the visible row count and the first
     * visible row, and seeds the slide-in offsets. updateInput is then called once per tick to turn
     * key and pointer flags into focus moves, shrink the slide-in offsets and bounce over-wide text
     * back and forth, and paintItems draws from that same state. setItem replaces one label later and
     * writes into arrays configure created. For editing, setupFields loads pairs of buffers
     * (characters, then a type pattern), advanceEditing applies key flags to the character under each
     * field's cursor and reports completion, and the drawText overload paints a field with its cursor.
     */


    /**
     * Game canvas: menu list layout, animation and drawing, and character editing of text fields.
     */

    /**
     * Handles pointer and key navigation, then advances the slide-in animation and the scrolling of item text that
     * is too wide.
     */
    public void updateInput() {
        // Always 0 here, so the hit tests compare against the rows exactly as paintItems lays them
        // out.
        int y = 0;
        if (pointerDown) {
            for (int i = 0; i < visibleRows; i++) {
                // Both bounds are inclusive, so a pointer on a row border matches two rows and the
                // lower one wins; for firstRowY 40 and pitch 20, pointerY 60 matches rows 0 and
                // 1 and focuses row 1.
                if (pointerY >= (firstRowY + (i * rowPitch)) - y
                    && pointerY <= (firstRowY + ((i + 1) * rowPitch)) - y) {
                    focusIndex = i + firstVisible;
                }
            }
        }
        // The up and down bands only exist when the list has more items than rows.
        if (tapped && visibleRows < menuEntries.length) {
            if (pointerY < firstRowY && pointerY > firstRowY - (boldClipHeight << 1)) {
                upBandTapped = true;
                tapped = false;
            }
            if ((pointerY > firstRowY + (visibleRows * rowPitch))
                && pointerY < firstRowY + (visibleRows * rowPitch) + (boldClipHeight << 1)) {
                downBandTapped = true;
                tapped = false;
            }
        }
        // Runs after the band checks, which clear tapped, so a press on a band never also
        // becomes a select.
        if (tapped && pointerX > menuX && pointerX < menuX + menuWidth && pointerY > firstRowY - y
            && pointerY < (firstRowY - y) + (visibleRows * rowPitch)) {
            firePressed = true;
            tapped = false;
        }
        // A focus move restarts the focused item's text scroll from its start with the default
        // step.
        if (upPressed || upBandTapped) {
            upPressed = false;
            upBandTapped = false;
            focusIndex--;
            idleCounter = 0;
            focusScroll = 0;
            focusScrollStep = defaultSpeed;
            // Moving above the window scrolls the window by one row.
            if (focusIndex < firstVisible) {
                firstVisible--;
            }
            // At the top, focus and window pin to the first item.
            if (focusIndex < 0) {
                focusIndex = 0;
                firstVisible = 0;
            }
            // Keeps the focus inside the window after the adjustments above.
            if (focusIndex < firstVisible) {
                focusIndex = firstVisible;
            }
        } else if (downPressed || downBandTapped) {
            downPressed = false;
            downBandTapped = false;
            focusIndex++;
            idleCounter = 0;
            focusScroll = 0;
            focusScrollStep = defaultSpeed;
            // Moving below the last visible row scrolls the window by one.
            if (focusIndex - firstVisible >= visibleRows) {
                firstVisible++;
            }
            // At the end, focus pins to the last item and the window to the last full page; 10
            // items with 4 rows give firstVisible 6.
            if (focusIndex >= menuEntries.length) {
                focusIndex = menuEntries.length - 1;
                firstVisible = menuEntries.length - visibleRows;
            }
            if (focusIndex >= firstVisible + visibleRows) {
                focusIndex = (firstVisible + visibleRows) - 1;
            }
        }
        // Each offset shrinks by a twentieth of the screen height while it is larger than that,
        // then halves, then drops by one; with height 320, 50 goes 34, 18, 2, 1, 0.
        for (int i = 0; i < slideY.length; i++) {
            // decrease from (h)height to 0
            if (slideY[i] > height / 20) {
                slideY[i] -= height / 20;

            } else if (slideY[i] > 2) {
                slideY[i] = slideY[i] / 2;

            } else if (slideY[i] > 0) {
                slideY[i]--;
            }
        }
        // Same easing for the horizontal offset, using a quarter of the screen width as the big
        // step.
        for (int i = 0; i < slideX.length; i++) {
            // decrease to 0
            if (slideX[i] > width >> 2) {
                slideX[i] -= width >> 2;

            } else if (slideX[i] > 2) {
                slideX[i] = slideX[i] >> 1;

            } else if (slideX[i] > 0) {
                slideX[i]--;
            }
        }

        int j2 = (margin >> 1) + margin;
        // Padding subtracted from the menu width to get the text room; margin 8 gives 3 + 4 + 8 =
        // 15.
        int k = 3 + (margin >> 1) + margin;
        // Only over-wide focused text scrolls. After the idle delay it moves by the step each tick
        // and reverses once it has moved past the overflow or back above 0; width 150, menu 120
        // and padding 15 give an overflow of 45, so a step of 2 turns at -46.
        if (labelWidths[focusIndex] > menuWidth - k) {
            if (idleCounter++ > scrollDelay) {
                focusScroll -= focusScrollStep;
                if ((focusScrollStep > 0 && focusScroll < -(labelWidths[focusIndex] - menuWidth + k))
                    || (focusScrollStep < 0 && focusScroll > 0)) {
                    focusScrollStep = -focusScrollStep;
                    idleCounter = 0;
                }
            }
        }
        // The same bounce runs for every item with its own counter, offset and step; these
        // per-item values, not the focused-item ones, are what paintItems draws with.
        for (int i = 0; i < scrollSteps.length; i++) {
            if (labelWidths[i] > menuWidth - k) {
                if (scrollWaits[i]++ > scrollDelay) {
                    textScrolls[i] -= scrollSteps[i];
                    if ((scrollSteps[i] > 0 && textScrolls[i] < -(labelWidths[i] - menuWidth + k))
                        || (scrollSteps[i] < 0 && textScrolls[i] > 0)) {
                        scrollSteps[i] = -scrollSteps[i];
                        scrollWaits[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Paints the backgrounds and strings of the visible menu items, applying the slide-in offsets and scrolling item
     * text that is too wide, then the up and down arrows when more items are available.
     *
     * @param g The graphics context.
     */
    public void paintItems(Graphics g) {
        String s1 = "";
        int i5 = 0;
        int j5 = 0;
        // Draws only the visible rows, so firstVisible + visibleRows must not exceed the number of
        // labels.
        for (int row = 0; row < visibleRows; row++) {
            int i = firstVisible + row;
            int y = (firstRowY + (row * rowPitch)) - i5;
            String s = menuEntries[i];
            int shift = 0;
            int l5 = 3 + (margin >> 1) + margin;
            int pad = 3 + (margin >> 1) + margin;
            // Over-wide labels are drawn as the substring from clipText at the current scroll
            // offset, shifted by the value findCharIndex returns for that offset.
            if (labelWidths[i] > menuWidth - pad) {
                shift = findCharIndex(s, textScrolls[i], font, itemStyle, ((menuWidth - horizontalOffset) - pad));
                s = clipText(menuEntries[i], textScrolls[i], font, itemStyle,
                    ((menuWidth - horizontalOffset) - pad));
            }
            // The focused row uses the highlight images; every row's background and text are
            // pushed right by its horizontal slide-in offset.
            if (i == focusIndex) {
                drawItemBackground(g, (menuX + slideX[i]) - 3, y, focusImage, focusImageRight, focusImageLeft);

                // textOffsetY centers the text inside the background image.
                y += textOffsetY;
                // When state is 19 the focused text always uses the highlight style; otherwise
                // it keeps the normal style while its vertical slide-in offset is above 1, so the
                // highlight appears once the row has nearly settled.
                if (state == 19) {
                    drawText(g, s, (itemTextX[i] + shift) + slideX[i], y, font, focusStyle, 0, 0);

                } else {
                    drawText(g, s, (itemTextX[i] + shift) + slideX[i], y, font,
                        (slideY[i] > 1) ? itemStyle : focusStyle, 0, 0);
                }
            } else {
                drawItemBackground(g, (menuX + slideX[i]) - 3, y, imageMb5, imageMb4, imageMb6);

                y += textOffsetY;
                if (state == 19) {
                    drawText(g, s, (itemTextX[i] + shift) + slideX[i], y, font, itemStyle, 0, 0);

                } else {
                    drawText(g, s, (itemTextX[i] + shift) + slideX[i], y, font, itemStyle, 0, 0);
                }
            }
        }
        // Arrow x: screen width minus the menu x minus half the slack between the menu width and
        // the content width.
        int arrowX = (width - (menuX + ((menuWidth - contentWidth) >> 1)));
        // The up arrow shows only when rows are hidden above, and blinks with frameTick.
        if (firstVisible > 0) {
            if ((frameTick & 7) > 3) {
                int k = firstRowY - rowPadding - (rowGap >> 1);
                drawText(g, "{", arrowX, k, 0, itemStyle, 0, 0);
            }
        }
        if (firstVisible + visibleRows < menuEntries.length) {
            // The down arrow also waits until the last item has almost finished sliding in.
            if ((frameTick & 7) > 3 && ((slideY[slideY.length - 1] < 2))) {
                drawText(g, "}", arrowX, firstRowY + (visibleRows * rowPitch), 0, itemStyle, 0, 0);
            }
        }
    }

    /**
     * Draws the background under an item, tiled from its start, middle and end images based on the content width.
     *
     * @param g           The graphics context.
     * @param x           The x coordinate of the background.
     * @param y           The y coordinate of the background.
     * @param middleImage The image used for the middle of the background.
     * @param endImage    The image used for the right end of the background.
     * @param startImage  The image used for the left end of the background.
     */
    private void drawItemBackground(Graphics g, int x, int y, Image middleImage, Image endImage, Image startImage) {
        // Nothing is drawn without a middle image; missing end images fall back to it.
        if (middleImage == null) {
            return;
        }
        if (endImage == null) {
            endImage = middleImage;
        }
        if (startImage == null) {
            startImage = middleImage;
        }
        y++;
        // Refreshed on every call, so the tiling step always matches the middle image passed in.
        tileWidth = middleImage.getWidth();
        // The background is anchored to the screen's right edge less half a margin, and x only
        // shifts it; width 240, margin 8, contentWidth 120 and x 10 give 126.
        int startX = (width - (margin >> 1)) - contentWidth + x;
        int w = contentWidth;
        // Tiled: the start image first, then middle tiles while another tile plus the start image
        // width still fit, then the end image flush with the right edge. Each pass grows dx2, so
        // the loop ends.
        if (tiledBackground) { // tiled background
            g.setClip(startX, y, w, middleImage.getHeight());
            for (int dx2 = 0; dx2 < w;) {
                if (dx2 == 0) {
                    g.drawImage(startImage, startX + dx2, y, Graphics.TOP | Graphics.LEFT);
                    dx2 += startImage.getWidth();
                } else if (dx2 + tileWidth + startImage.getWidth() <= w) {
                    g.drawImage(middleImage, startX + dx2, y, Graphics.TOP | Graphics.LEFT);
                    dx2 += middleImage.getWidth();
                } else {
                    // The last middle tile before the end image is drawn only when the two ends
                    // together leave a gap.
                    if (startImage.getWidth() + endImage.getWidth() < contentWidth) {
                        g.drawImage(middleImage, (startX + w) - startImage.getWidth() - tileWidth, y,
                            Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawImage(endImage, (startX + w) - endImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
                    dx2 += tileWidth;
                }
            }
        } else {
            // Untiled: the middle image is drawn once at x, clipped to the same box the tiled case
            // uses.
            g.setClip(startX, y, w, middleImage.getHeight());
            g.drawImage(middleImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the text of an item in the menu.
     *
     * @param i        The index of the item.
     * @param text     The new text of the item.
     */
    public void setItem(int i, String text) {
        // Indexes past the end are ignored; a negative index throws from the array access.
        if (i >= menuEntries.length) {
            return;
        }
        menuEntries[i] = text;
        int k5 = margin + 3;
        int l5 = margin >> 1;
        String s1 = "...";
        int gap = measureText(s1, font, itemStyle <= 4);
        labelWidths[i] = measureText(menuEntries[i], font, itemStyle < 8);
        // For labels too wide, only the local text used for alignment is cut to leave room for
        // "..."; the stored label stays whole, so paintItems still scrolls the full text.
        if (labelWidths[i] >= menuWidth - margin - (margin >> 1)) {
            final int dx1 = menuWidth - gap - margin - (margin >> 1);
            text = clipText(text, 0, font, itemStyle, dx1) + s1;
        }
        // Here the content width can only grow, then is clamped to at least half the menu width,
        // at most the menu width and at most the screen width less 10; width 200 plus padding 12
        // with a 180 menu gives 180, and a 176 screen then gives 166.
        if (contentWidth < labelWidths[i] + (rowPadding << 1)) {
            contentWidth = labelWidths[i] + (rowPadding << 1);
            if (contentWidth < (menuWidth >> 1)) {
                contentWidth = menuWidth >> 1;
            }
            if (contentWidth > menuWidth) {
                contentWidth = menuWidth;
            }
            if (contentWidth > width - 10) {
                contentWidth = width - 10;
            }
        }
        // Text x by alignment: centered in the menu, right-aligned less half a margin, at the
        // menu's left, or anchored to the right of the screen.
        if (textAlign == 1) { // HORIZ_ALIGN_CENTER
            itemTextX[i] = menuX + ((menuWidth - measureText(text, font, itemStyle < 8)) >> 1);
        } else if (textAlign == 2) { // HORIZ_ALIGN_RIGHT
            itemTextX[i] = menuX + (menuWidth - measureText(text, font, itemStyle < 8)) - l5;
        } else if (textAlign == 3) { // HORIZ_ALIGN_LEFT
            itemTextX[i] = menuX;
        } else {
            itemTextX[i] = menuX + ((width - contentWidth));
        }
    }

    /**
     * Sets up the menu: its bounds, items, text styles, alignment and selected item.
     * <p>
     * The menu scrolls its items if it does not have enough room for all of them. Values such as
     * {@link #boldClipHeight} and {@link #lineSpacing} are used to compute the position of the items.
     */
    public void configure(int menuX, int menuY, int menuWidth, int menuHeight, String[] menuEntries,
        int rowGap, int font, int itemStyle, int focusStyle, int textAlign, int focusIndex, int reserved,
        Image reservedImage, Image reservedImage1, boolean tiled, boolean animateEntry) {
        // Row spacing depends on imageMb5 or focusImage, which configure reads but never sets, so
        // assign them before calling it.
        this.menuX = menuX;
        this.menuY = menuY;
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
        this.font = font;
        this.itemStyle = itemStyle;
        this.focusStyle = focusStyle;

        this.rowGap = rowGap;

        this.menuEntries = menuEntries;
        this.textAlign = textAlign;

        itemTextX = null;
        labelWidths = null;

        this.animateEntry = animateEntry;

        iconEnabled = 0;
        tiledBackground = tiled;
        // Small text styles use the bold height, larger ones the line spacing; this padding also
        // widens the highlight and trims the usable height.
        rowPadding = itemStyle < 8 ? boldClipHeight : lineSpacing;
        // Default row pitch; rowPadding 14, lineSpacing 16 and rowGap 4 give 14 + 8 + 4 = 26.
        rowPitch = rowPadding + (lineSpacing >> 1) + this.rowGap;

        // With a background image the pitch becomes the image height plus the gap, and textOffsetY centers
        // the font inside the image.
        if (imageMb5 != null) {
            backgroundX = this.menuX + ((this.menuWidth - imageMb5.getWidth()) >> 1);
            textOffsetY = ((imageMb5.getHeight() - (this.itemStyle <= 4 ? boldClipHeight : lineSpacing)) >> 1);
            rowPitch = imageMb5.getHeight() + this.rowGap;
            if (tiledBackground) {
                tileWidth = (this.menuWidth / 3);
                backgroundX = this.menuX;
            }
        } else if (focusImage != null) {
            backgroundX = this.menuX + ((this.menuWidth - focusImage.getWidth()) >> 1);
            textOffsetY = ((focusImage.getHeight() - (this.itemStyle <= 4 ? boldClipHeight : lineSpacing)) >> 1);
            rowPitch = focusImage.getHeight() + this.rowGap;
            if (tiledBackground) {
                tileWidth = (this.menuWidth / 3);
                backgroundX = this.menuX;
            }
        }
        // When animating, row i starts height - menuY + 20i pixels low, so later rows arrive
        // later; height 320 and menuY 40 give 280, 300, 320.
        slideY = new int[this.menuEntries.length];
        for (int i = 0; i < slideY.length; i++) {
            if (this.animateEntry) {
                slideY[i] = height - menuY + (20 * i);
            } else {
                slideY[i] = 0;
            }
        }
        slideX = new int[this.menuEntries.length];
        cellFlags = new boolean[this.menuEntries.length];
        for (int i = 0; i < slideX.length; i++) {
            if (this.animateEntry) {
                // Rows also start to the right, each half a screen width further than the one
                // before.
                slideX[i] = (width - menuX) + ((width >> 1) * i);
            } else {
                slideX[i] = 0;
            }
        }
        // Every scroll state starts at rest, with the idle delay still to run.
        horizontalOffset = 0;
        focusScroll = 0;
        focusScrollStep = defaultSpeed;
        idleCounter = 0;
        scrollWaits = new int[this.menuEntries.length];
        scrollSteps = new int[this.menuEntries.length];
        textScrolls = new int[this.menuEntries.length];
        for (int i = 0; i < this.menuEntries.length; i++) {
            scrollWaits[i] = 0;
            scrollSteps[i] = defaultSpeed;
            textScrolls[i] = 0;
        }
        this.focusIndex = focusIndex;

        visibleRows = firstVisible = 0;
        itemTextX = new int[this.menuEntries.length];
        labelWidths = new int[this.menuEntries.length];
        // Rows that fit are the menu height less twice the padding, divided by the pitch, capped
        // at the item count; 200, 14 and 40 give 172 / 40 = 4.
        visibleRows = this.menuHeight - (rowPadding << 1);
        visibleRows /= rowPitch;
        visibleRows = visibleRows >= this.menuEntries.length ? this.menuEntries.length : visibleRows;
        // If only one item would be hidden, all are shown, so the list may overrun the box by one
        // row rather than scroll.
        if (visibleRows + 1 == this.menuEntries.length) {
            visibleRows = this.menuEntries.length;
        }
        // Centers the block of rows vertically in the box; menuY 40, height 200, 5 rows of 40 and a
        // gap of 4 give 40 + 2 = 42.
        firstRowY = this.menuY + ((this.menuHeight - (visibleRows * rowPitch) + this.rowGap) >> 1);
        int i2 = 0;
        for (int i4 = 0; i4 < this.menuEntries.length; i4++) {
            String s1 = this.menuEntries[i4];
            String s = "...";
            int gap = measureText(s, this.font, this.itemStyle <= 4);
            labelWidths[i4] = measureText(s1, this.font, this.itemStyle < 8);
        }
        // An out-of-range focus falls back to the first item.
        if (this.focusIndex >= this.menuEntries.length) {
            this.focusIndex = 0;
        }
        i2 = this.focusIndex;
        // A focus beyond the first page becomes the top row, clamped so the window ends on the
        // last item; 10 items, 4 rows and focus 8 give 8, then 6.
        if (i2 >= visibleRows) {
            firstVisible = i2;
            if (firstVisible + visibleRows >= this.menuEntries.length) {
                firstVisible = this.menuEntries.length - visibleRows;
            }
        }
        // The content width is the widest label plus twice the padding, clamped as in setItem; it
        // feeds the backgrounds and right-anchored text.
        contentWidth = 0;
        for (int i3 = 0; i3 < labelWidths.length; i3++) {
            if (labelWidths[i3] > contentWidth) {
                contentWidth = labelWidths[i3];
            }
        }
        contentWidth += rowPadding << 1;
        if (contentWidth < menuWidth >> 1) {
            contentWidth = menuWidth >> 1;
        }
        if (contentWidth > menuWidth) {
            contentWidth = menuWidth;
        }
        if (contentWidth > width - 10) {
            contentWidth = width - 10;
        }
        int i5 = 0;
        // Widths are measured again and every text x is set with the same rules as setItem,
        // clipping from the start of the label.
        for (int j5 = 0; j5 < this.menuEntries.length; j5++) {
            String s1 = this.menuEntries[j5];
            int gap = measureText("...", this.font, this.itemStyle <= 4);
            labelWidths[j5] = measureText(s1, this.font, this.itemStyle < 8);
            if (labelWidths[j5] >= menuWidth - margin - (margin >> 1)) {
                s1 = clipText(s1, i5, this.font, this.itemStyle, menuWidth - gap - margin - (margin >> 1)) + "...";
            }
            int k5 = margin + 3;
            int l5 = margin >> 1;
            if (textAlign == 1) {
                itemTextX[j5] = this.menuX
                    + ((menuWidth - measureText(s1, this.font, this.itemStyle < 8)) >> 1);
            } else if (textAlign == 2) {
                itemTextX[j5] = this.menuX + menuWidth
                    - measureText(s1, this.font, this.itemStyle < 8) - l5;
            } else if (textAlign == 3) {
                itemTextX[j5] = this.menuX;
            } else {
                itemTextX[j5] = this.menuX + ((width - contentWidth));
            }
        }
    }

    /**
     * Sets menuFocus to the index of the given id in the item ids, or to 0 when it is not found.
     */
    public void selectById(int i) {
        // Linear search; the first matching id wins, and itemIds must already be assigned.
        for (int j = 0; j < itemIds.length; j++) {
            if (itemIds[j] == i) {
                menuFocus = j;
                return;
            }
        }
        menuFocus = 0;
    }

    /**
     * psa must have even length, or writing the cursor slot for the last entry throws. Both
     * buffers of a pair write the same slot; the type buffer runs second, resets it to 0 and
     * rescans, so its first 'd', 'c' or 'l' from position 1 on stands, and 0 stays when none is
     * found.
     */
    private void setupFields(String[] psa, int fontSize, int iFlags, int iStart, boolean fStart, boolean bPre,
        boolean fLinefeedStart) {
        int i;
        this.fieldStyle = fontSize;
        this.fieldFont = iFlags;
        this.completionRule = iStart;
        this.keepUnderscore = bPre;
        if (fontSize <= 4) {
            this.smallFont = true;
        } else {
            this.smallFont = false;
        }
        this.blinkEditedChar = fStart;
        this.fieldBuffers = new StringBuffer[psa.length];
        int j = psa.length >> 1;
        this.fieldCursors = new int[j];
        for (i = 0; i < psa.length; i++) {
            this.fieldBuffers[i] = new StringBuffer(psa[i]);
            this.fieldCursors[i >> 1] = 0;
            StringBuffer str = this.fieldBuffers[i];
            // place the cursor on the first editable character after the first one
            for (int k = this.fieldCursors[i >> 1] + 1; k < str.length(); k++) {
                char ch = str.charAt(k);
                for (int j1 = 0; j1 < this.editableTypes.length(); j1++) {
                    if (ch == this.editableTypes.charAt(j1)) {
                        this.fieldCursors[i >> 1] = k;
                        k = str.length();
                        break;
                    }
                }
            }

        }
    }

    /**
     * Steps one character within its type: 'd' digits, 'c' capitals, 'l' capitals then digits.
     * reverse moves forward. '_' counts as blank and leads to the first value in the direction of
     * travel. At a range end the value wraps, or becomes '_' when bEnablePassword is set; forward
     * 'l' goes 'Z' to '0' and '9' to 'A' or '_', and backward goes '0' to 'Z'. Any other type
     * returns ch unchanged.
     */
    private char cycleChar(char type, char ch, boolean reverse, boolean bEnablePassword) {
        if (reverse) {
            if (type == 'd') {
                if (ch == '_') {
                    ch = '0';
                } else {
                    ch++;
                    if (ch > '9') {
                        if (!bEnablePassword) {
                            ch = '0';
                        } else {
                            ch = '_';
                        }
                    }
                }
            } else if (type == 'c') {
                if (ch == '_') {
                    ch = 'A';
                } else {
                    ch++;
                    if (ch > 'Z') {
                        if (!bEnablePassword) {
                            ch = 'A';
                        } else {
                            ch = '_';
                        }
                    }
                }
            } else if (type == 'l') {
                if (ch == '_') {
                    ch = 'A';
                } else if (ch >= 'A' && ch <= 'Z') {
                    ch++;
                    if (ch > 'Z') {
                        ch = '0';
                    }
                } else {
                    ch++;
                    if (ch > '9') {
                        if (!bEnablePassword) {
                            ch = 'A';
                        } else {
                            ch = '_';
                        }
                    }
                }
            }
        } else if (type == 'd') {
            if (ch == '_') {
                ch = '9';
            } else {
                ch--;
                if (ch < '0') {
                    if (!bEnablePassword) {
                        ch = '9';
                    } else {
                        ch = '_';
                    }
                }
            }
        } else if (type == 'c') {
            if (ch == '_') {
                ch = 'Z';
            } else {
                ch--;
                if (ch < 'A') {
                    if (!bEnablePassword) {
                        ch = 'Z';
                    } else {
                        ch = '_';
                    }
                }
            }
        } else if (type == 'l') {
            if (ch == '_') {
                ch = '9';
            } else if (ch >= 'A' && ch <= 'Z') {
                ch--;
                if (ch < 'A') {
                    if (!bEnablePassword) {
                        ch = '9';
                    } else {
                        ch = '_';
                    }
                }
            } else {
                ch--;
                if (ch < '0') {
                    ch = 'Z';
                }
            }
        }
        return ch;
    }

    /**
     * Handles one tick of editing for field i, whose characters are at buffer 2i and types at 2i +
     * 1; it applies the key flags, then reports completion by completionRule.
     */
    private boolean advanceEditing(int i) {
        final StringBuffer sbType = this.fieldBuffers[(i * 2 + 1)];
        final StringBuffer sbChar = this.fieldBuffers[i * 2];
        // Read before the cursor moves, so a key press edits the old position even if a jump flag
        // is also set.
        int cursor = this.fieldCursors[i];
        // Without keepUnderscore a character may always cycle to '_'; with it, only while the next
        // editable position is still '_'.
        boolean passwordEnabled = true;
        if (this.keepUnderscore) {
            for (int j = (this.fieldCursors[i] + 1); j < sbType.length(); j++) {
                char ch = sbType.charAt(j);
                for (int k = 0; k < this.editableTypes.length(); k++) {
                    if (ch == this.editableTypes.charAt(k)) {
                        if (sbChar.charAt(j) == '_') {
                            passwordEnabled = true;
                        } else {
                            passwordEnabled = false;
                        }
                        j = sbType.length();
                        break;
                    }
                }
            }
        }
        // Down steps backward and up steps forward; if both flags are set, down wins and both are
        // cleared.
        if (this.upPressed || this.downPressed) {
            char newChar;
            if (this.downPressed) {
                newChar = this.cycleChar(sbType.charAt(cursor),
                    sbChar.charAt(cursor), false, passwordEnabled);
            } else {
                newChar = this.cycleChar(sbType.charAt(cursor),
                    sbChar.charAt(cursor), true, passwordEnabled);
            }
            sbChar.setCharAt(cursor, newChar);
            this.downPressed = false;
            this.upPressed = false;
        }
        // Moves the cursor to the nearest editable position on the left and leaves it in place
        // when there is none.
        if (this.leftPressed) {
            this.leftPressed = false;
            int j = this.fieldCursors[i];
            while (true) {
                --j;
                if (j >= 0) {
                    char ch = sbType.charAt(j);
                    for (int k = 0; k < this.editableTypes.length(); ++k) {
                        if (ch == this.editableTypes.charAt(k)) {
                            this.fieldCursors[i] = j;
                            j = 0;
                            break;
                        }
                    }
                    if (j > 0) {
                        continue;
                    }
                }
                break;
            }
        }
        // Moves the cursor to the next editable position on the right; with keepUnderscore it
        // stays put while the current character is '_', so fields fill from left to right.
        if (this.rightPressed) {
            this.rightPressed = false;
            int j = this.fieldCursors[i];
            while (true) {
                ++j;
                if (j < sbType.length()) {
                    char ch = sbType.charAt(j);
                    for (int k = 0; k < this.editableTypes.length(); ++k) {
                        if (ch == this.editableTypes.charAt(k)) {
                            if (!this.keepUnderscore
                                || sbChar.charAt(this.fieldCursors[i]) != '_') {
                                this.fieldCursors[i] = j;
                            }
                            j = sbType.length();
                            break;
                        }
                    }
                    if (j < sbType.length()) {
                        continue;
                    }
                }
                break;
            }
        }
        // -2: true once any editable position is filled. -1: true only when none is '_'. 0: always
        // true. n > 0: scanning editable positions from the left, false at the first '_' met
        // before n are filled, true at the nth filled one, and false when there are fewer than n.
        boolean result = false;
        switch (this.completionRule) {
            case -2:
                for (int j = 0; j < sbType.length(); j++) {
                    final char ch = sbType.charAt(j);
                    for (int k = 0; k < this.editableTypes.length(); k++) {
                        if ((ch == this.editableTypes.charAt(k)) && sbChar.charAt(j) != '_') {
                            result = true;
                        }
                    }
                }
                return result;
            case -1:
                result = true;
                for (int j = 0; j < sbType.length(); ++j) {
                    final char ch = sbType.charAt(j);
                    for (int k = 0; k < this.editableTypes.length(); ++k) {
                        if (ch == this.editableTypes.charAt(k)
                            && sbChar.charAt(j) == '_') {
                            result = false;
                        }
                    }
                }
                return result;
            case 0:
                return true;
            default:
                int j = 0;
                for (int k = 0; k < sbType.length(); ++k) {
                    final char ch = sbType.charAt(k);
                    for (int l = 0; l < this.editableTypes.length(); ++l) {
                        if (ch == this.editableTypes.charAt(l)) {
                            if (sbChar.charAt(k) == '_') {
                                return false;
                            }
                            if (++j >= this.completionRule) {
                                return true;
                            }
                            break;
                        }
                    }
                }
                return result;
        }
    }

    /**
     * Returns field i up to its first '_'; with flag false that one '_' is kept as well. "AB__C"
     * gives "AB_", or "AB" with flag set.
     */
    private String getVisibleText(int i, boolean flag) {
        final String fullString = this.fieldBuffers[i << 1].toString();
        String substring = "";
        boolean bHide = true;
        for (int j = 0; j < fullString.length(); ++j) {
            final char ch = fullString.charAt(j);
            if (ch != '_' || bHide) {
                if (!bHide) {
                    break;
                }
                if (ch == '_') {
                    if (flag) {
                        break;
                    }
                    bHide = false;
                }
                substring = new StringBuffer().append(substring).append(ch).toString();
            }
        }
        return substring;
    }

    /**
     * Paints each visible character separately, advancing by its width plus fieldFont. With
     * blinkEditedChar set, the cursor character blinks with frameTick, and drawBox adds arrow marks
     * above and below it. A cursor past the visible text gets no mark.
     */
    private void drawText(Graphics g, int i, int x, int y, boolean drawBox, boolean bPassword) {
        final String s = this.getVisibleText(i, bPassword);
        final int width = s.length();
        for (int j = 0; j < width; ++j) {
            final String substring = "" + s.charAt(j);
            final int stringWidth = measureText(substring, this.fieldFont, this.smallFont);
            if (!this.blinkEditedChar || j != this.fieldCursors[i]
                || (this.frameTick & 0x7) < 4) {
                drawText(g, substring, x, y, this.fieldFont, this.fieldStyle, 0, 0);
            }
            if (this.fieldCursors[i] == j && drawBox) {
                final String s2 = "{";
                // Centers the marks over the cursor character, measured in style 0.
                final int deltaX = (stringWidth - measureText(s2, 0, this.smallFont)) >> 1;
                drawText(g, s2, (x + deltaX), (y - this.boldClipHeight - 1), 0,
                    this.fieldStyle, 0, 0);
                this.drawText(g, "}", (x + deltaX), (y + this.boldClipHeight + 1), 0,
                    this.fieldStyle, 0, 0);
            }
            x += stringWidth + this.fieldFont;
        }
    }

    /**
     * Returns the absolute value of the given number.
     */
    public int abs(int value) {
        // Integer.MIN_VALUE stays negative, because negating it overflows in int arithmetic.
        if (value < 0) {
            return (value * (-1));
        } else {
            return value;
        }
    }

    /*
     * The members below join GameBase's loop, input and resource calls to the screens above.
     */

    /**
     * The build name and the two keys HttpFetcher encodes its requests with; their values are not
     * part of this version.
     */
    String buildName, buildKey, gameKey;
    /** Graphics.TOP | Graphics.LEFT, the anchor the race screen draws with. */
    public static final int ANCHOR = 20;
    /** Set while the phone has hidden the game; the suspend text shows until a key is pressed. */
    private boolean suspended;
    private boolean screenReady;
    private boolean repaint, inputLocked, ready;
    /** One-shot flags: a key went down since the last frame. updateFrame sets them from keyCode. */
    public boolean leftSoftPressed, rightSoftPressed, upPressed, downPressed, leftPressed, rightPressed, firePressed;
    public boolean key0Pressed, key1Pressed, key2Pressed, key3Pressed, key4Pressed, key5Pressed, key6Pressed,
            key7Pressed, key8Pressed, key9Pressed, poundKeyPressed, clearKeyPressed, menuKeyPressed;
    /** Any key went down, or a key was released, since the last frame. */
    public boolean anyKeyPressed, keyReleased;
    /** The pointer position and whether it is held, from the Canvas pointer callbacks. */
    public int pointerX, pointerY;
    public boolean pointerDown;
    /** Set when the start lights go out. */
    public boolean raceStarted;
    /** The race's virtual keys and touch zones, set by RaceEngine.tick from the pointer or the held keys. */
    public boolean upKey, downKey, leftKey, rightKey, upTouch, downTouch, leftTouch, rightTouch, raceActive;
    /** Menu-list band hits of updateInput: the band above and the band below the rows. */
    private boolean upBandTapped, downBandTapped;

    public void initGame() {
        initState();
    }

    public void update() {
        updateFrame();
    }

    public void render(Graphics g) {
        renderScreen(g);
    }

    public void onPause() {
        handlePause();
        suspended = true;
    }

    public void onResumed() {
        handleResume();
    }

    /**
     * Keeps the code of the key that went down, for the next frame's Keys block in updateFrame.
     */
    protected void keyPressed(int code) {
        super.keyPressed(code);
        keyCode = code;
    }

    protected void keyReleased(int code) {
        super.keyReleased(code);
        keyState = code;
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = false;
    }

    /**
     * Loads the page dots, the one piece of the shared screen frame that buildPauseMenu does not
     * load itself.
     */
    private void prepareAssets() {
        if (dotImage == null) dotImage = loadImage("PD");
    }

    /**
     * Brings an angle in degrees into 0 to 359.
     */
    public int wrapAngle(int deg) {
        return (deg % 360 + 360) % 360;
    }

    /**
     * A short beep for race events, only while the sound is on.
     */
    public void playSound() {
        if (soundEnabled && soundMode == 1) {
            try {
                Manager.playTone(72, 100, 60);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A mutable image for drawing into; the name only labels it.
     */
    public Image createImage(int w, int h, String name) {
        return Image.createImage(w, h);
    }
}
