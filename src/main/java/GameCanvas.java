/*
 * Keeps the menu, dialog and text state for the game screens, loads the bitmap font metrics and
 * the localized string table, and builds the main menu, the help dialog and the popup screen.
 * initState allocates the per-game arrays and hands off to changeScreen; loadImages must run
 * before any layout, because the menu and dialog geometry comes from lineSpacing and
 * boldClipHeight. loadStrings fills stringTable, which getString reads and which setStatusText,
 * buildMainMenu and showDialog all call through, so it must run first. switchMode picks a key mask
 * from the current state, fills savedArray with a shuffled or copied order for the next mode, and
 * then changes to screen 64.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends GameBase {
    public boolean enabled;
    public int nameEntryMode;
    private int startVariant;
    public int selectedIndex;
    private Actor[] actors;
    protected int originX;
    protected int originY;
    public boolean scrollable;
    public boolean pointerPressed;
    protected long lastTickTime;
    protected boolean longPressed;
    private boolean animationRunning;
    private int frameCounter;
    private int tickCount;
    private int frameDelay;
    private boolean frameDirty;
    private Image fontImage;
    private Image altFontImage;
    /**
     * Advance width for each byte value 0 to 255, filled by loadImages. It stays 0 for every code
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
    public Panel panel;
    public int[] stringIds;
    public DataReader stringReader;
    public String separatorText;
    public byte alignX = 0;
    public byte alignY = 0;
    private boolean dialogShowing;
    private boolean dialogClosing;
    private Image titleImage;
    private Image logoImage;
    private Image dialogImage;
    private Image iconImage;
    private Image checkOffImage;
    private Image checkOnImage;
    private Image arrowImage;
    private Image footerImage;
    public Image backgroundImage;
    private Image cursorImage;
    private Image[] frameImages;
    private int[] cursorPosition;
    private int cursorStep;
    private int currentState;
    private int cursorRow;
    public boolean[] unlockedFlags;
    public int[] counters = {0, 0, 0, 0};
    private Image highlightImage;
    private int[] slotValues;
    private boolean slotsChanged;
    private String[] messages;
    private int messageIndex;
    private int menuOffset;
    private boolean menuChanged;
    private int difficulty;
    private boolean soundOn;
    private int stage;
    private int stageTimer;
    private int stageProgress;
    public static final int[] COLUMN_WIDTH = {33, 37, 28, 42, 35, 26, 31, 28, 24, 29, 34, 27, 33, 33, 30, 29, 30, 44, 29, 26};
    public static final int[] COLUMN_HEIGHT = {17, 19, 10, 25, 14, 19, 17, 15, 7, 10, 18, 8, 15, 21, 15, 14, 16, 24, 11, 7};
    private int[][] gridCells;
    private int gridIndex;
    public static final int[][] ROW_PATTERNS = {{1, 1, 1}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}, {1, 1, 0}, {0, 1, 1}};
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
    private int[] levelScores;
    private int[] levelTimes;
    private int[] levelRanks;
    private int[] cellValues;
    public String[] recordLabels;
    private String[] recordNames;
    private int[] recordTimes;
    private int[] recordHits;
    private int[] recordLevels;
    private int[] recordScores;
    private int[] itemFlags;
    private int[] baseValues;
    private int[] itemOrder;
    private int[] cellUpperBound;
    private String[] cellNames;
    private String[] cellLabels;
    private int[] cellCount;
    private boolean clearRecords;
    private int[] cellLowerBound;
    private boolean difficultyAvailable;
    /**
     * Fixed 10-character buffers, so any text built in them is capped at 10 characters.
     */
    private char[] nameChars = new char[10];
    public int cellIndex;
    private int hiddenValue;
    private int levelCount;
    private int nameLength;
    private int namePosition;
    private char[] entryScratch = new char[10];
    private char[] alphaChars = new char[10];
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
    public int cellX;
    private int cellY;
    public int barHeight;
    private int barTop;
    public int margin;
    private String[] menuLabels;
    private int[] itemIds;
    private int pageStyle;
    private int menuCount;
    private int menuTop;
    private int pendingState;
    public boolean busy;
    public MarqueeText mainText;
    public MarqueeText statusText;
    private int messageCodeA;
    private int messageCodeB;
    private int messageCode3;
    private boolean messageFlag;
    private boolean hasTiledBackground;
    private String lastText2;
    private String dialogText;
    private String dialogBackup;
    private boolean needsUpdate;
    private boolean textChanged;
    private String pendingText;
    private boolean blinkHidden;
    RaceScreen dialog;
    private MarqueeText subText;
    private int scrollPosition;
    private int scrollLimit;
    private int bottomY;
    private int bottomHeight;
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
     * Holds the values 1 to 24. switchMode subtracts 1 from each to start from the identity order
     * 0 to 23 before shuffling.
     */
    public static final byte[] ROTATE_TABLE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24};
    public static final short[] LEVEL_SPEEDS = {256, 256, 256, 256, 256, 256, 252, 252, 252, 252, 248, 248, 248, 248, 248, 248,
            244, 244, 244, 244, 244, 244, 244, 244};
    public static final byte[] CORRECT = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final byte[] LEVEL_LIVES = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte[] BASE_POINTS = {98, 88, 100, 90, 96, 94, 92, 80, 84, 58, 82, 74, 66, 54, 56, 50, 50, 50, 50, 50,
            50, 50, 50, 50};
    private int savedValue;
    private int[] savedArray;
    private int keyMask;
    private int nextMode;
    private int previousState;
    private boolean rankingOpen;
    private String rankingText;
    private int rankingIndex;
    private boolean paused;
    private int coins;
    private int bonus;
    private int bonusTimer;
    private int ambientLevel;
    private int effectLevel;
    private int modeIndex;
    private boolean modeChanged;
    private Effect effect;
    private String[] helpLines;
    private int lineTop;
    private int lineBottom;
    public int[] questionIds;
    public int[] answerIds;
    MIDlet midlet;
    private MarqueeText hintText;
    private int hintTimer;
    private int dialogChoice;
    private boolean exitPending;
    public boolean exitRequested;
    /**
     * Seven locale codes. loadStrings opens a table only for langIndex 0 to 5, and never reads
     * this array.
     */
    protected static String[] localeCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
    public boolean demoMode;
    public int menuSelection;
    public String highscores;
    private int[] scoreDigits;
    private int scrollOffset;
    /**
     * Starts at 8. showPopupWithSeparator replaces it with its center1 argument.
     */
    private int charSlot = 8;
    private int scrollSpeed;
    private int scrollDelay;
    private int scrollTarget;
    int keyState;
    private boolean keyHeld;
    private int keyRepeat;
    private int keyCode;
    private int lastKey;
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
    private int buttonIndex;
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
     * Clears the pointer, scroll and long-press flags on top of whatever the base class resets.
     */
    public void resetFlags() {
        super.resetFlags();
        pointerPressed = false;
        scrollable = false;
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
        currentState = 0;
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
        demoMode = false;
        gridLocked = false;
        gridChanged = false;
        busy = false;
        menuOffset = 0;
        menuChanged = false;
        rankingOpen = false;
        slotsChanged = false;
        difficulty = 0;
        cursorStep = 0;
        cursorPosition = new int[2];
        cursorRow = 0;
        unlockedFlags = new boolean[28];
        cellValues = new int[12];
        levelScores = new int[24];
        slotValues = new int[20];
        // -1 marks a slot as empty, since 0 is a valid slot value.
        for (int i = 0; i < 20; i++) {
            slotValues[i] = -1;
        }
        recordLabels = new String[24];
        recordNames = new String[24];
        recordTimes = new int[24];
        recordHits = new int[24];
        recordLevels = new int[24];
        recordScores = new int[24];
        itemFlags = new int[24];
        itemOrder = new int[24];
        cellNames = new String[12];
        cellLabels = new String[12];
        cellCount = new int[12];
        cellUpperBound = new int[12];
        // 20 rows of 3 cells. The counts match the 20 entries in COLUMN_WIDTH and COLUMN_HEIGHT
        // and the three columns of each ROW_PATTERNS entry.
        gridCells = new int[20][3];
        selectedIndex = -1;
        subText = new MarqueeText(this);
        mainText = new MarqueeText(this);
        statusText = new MarqueeText(this);
        backgroundTile = null;
        backImage = null;
        highlightImage = null;
        changeScreen(3);
        startVariant = randomBelow(5);
    }

    /**
     * Chooses the status texts from string ids. If dialogCode is -1 and both ids are -1, it
     * returns early: the previous texts are kept and needsUpdate stays false. If dialogCode is -1
     * and at least one id is set, lastText2 and dialogText get the strings and dialogBackup is
     * emptied. Any other dialogCode puts its string in dialogBackup and empties the other two. For
     * example, buildMainMenu calls (3, -1, -1, false), which leaves lastText2 = getString(3) and
     * dialogText = "".
     */
    public void setStatusText(int id1, int id2, int dialogCode, boolean flag) {
        hasTiledBackground = flag;
        needsUpdate = false;
        messageCodeA = id1;
        messageCodeB = id2;
        messageCode3 = dialogCode;
        messageFlag = hasTiledBackground;
        blinkHidden = false;
        if (dialogCode == -1) {
            if (id1 == -1 && id2 == -1) {
                return;
            }
            dialogBackup = "";
            needsUpdate = true;
            if (id1 == -1) {
                lastText2 = "";
            } else {
                lastText2 = getString(id1);
            }
            if (id2 == -1) {
                dialogText = "";
            } else {
                dialogText = getString(id2);
            }
            return;
        }
        // Code 179 is the one showDialog passes. It also sets blinkHidden.
        if (dialogCode == 179) {
            blinkHidden = true;
        }
        dialogBackup = getString(dialogCode);
        lastText2 = "";
        dialogText = "";
        needsUpdate = true;
    }

    /**
     * Stores the current state as previousState and picks keyMask from it. States 1, 2 and 4 share
     * 514, states without a listed value get 0, and states 3 and 17 get 0 explicitly. It then
     * builds savedArray for mode 0 or mode 1, clears paused, and always ends on screen 64,
     * whatever the mode.
     */
    private void switchMode(int mode) {
        previousState = currentState;
        if (currentState != 1 && currentState != 2 && currentState != 4) {
            if (currentState == 5) {
                keyMask = 771;
            } else if (currentState == 6) {
                keyMask = 260;
            } else if (currentState == 7 || currentState == 19) {
                keyMask = 261;
            } else if (currentState == 8 || currentState == 9 || currentState == 10 || currentState == 11 || currentState == 12 || currentState == 15) {
                keyMask = 517;
            } else if (currentState == 14) {
                keyMask = 519;
            } else if (currentState == 13) {
                keyMask = 1542;
            } else if (currentState == 0) {
                keyMask = 257;
            } else if (currentState == 17 || currentState == 3) {
                keyMask = 0;
            } else if (currentState == 16) {
                keyMask = 513;
            } else if (currentState == 18) {
                keyMask = 259;
            } else {
                keyMask = 0;
            }
        } else {
            keyMask = 514;
        }
        // The RaceScreen is created once and reused on later calls.
        if (dialog == null) {
            dialog = new RaceScreen(this);
        }
        nextMode = mode;
        switch (nextMode) {
            case 0: {
                coins = randomRange(11);
                modeIndex = 0;
                // Builds the identity order 0 to 23 from ROTATE_TABLE.
                savedArray = new int[ROTATE_TABLE.length];
                for (int i = 0; i < ROTATE_TABLE.length; i++) {
                    savedArray[i] = ROTATE_TABLE[i] - 1;
                }
                int j = savedArray.length;
                boolean bool1 = randomRange(6) == 1;
                // In this branch the hidden value is swapped with slot 23, which works because the
                // array is still the identity at this point. j is then reduced to 23, so the
                // shuffle below never touches slot 23 and the hidden value stays there. For
                // example, hiddenValue 7 puts 7 at index 23 and 23 at index 7, and gives cellIndex
                // 3.
                if (bool1) {
                    j--;
                    savedValue = 23;
                    hiddenValue = randomRange(8);
                    cellIndex = hiddenValue >> 1;
                    savedArray[23] = hiddenValue;
                    savedArray[hiddenValue] = 23;
                }
                // Performs exactly 100 swaps of two different indices. When both picks are equal,
                // k-- repeats that round. The loop needs j of at least 2 to end; j is 23 or 24
                // here.
                for (int k = 0; k < 100; k++) {
                    int i1 = randomBelow(j);
                    int i2 = randomBelow(j);
                    if (i1 == i2) {
                        k--;
                    } else {
                        int i3 = savedArray[i1];
                        savedArray[i1] = savedArray[i2];
                        savedArray[i2] = i3;
                    }
                }
                // Without the forced pick, the hidden value is whatever the shuffle left in the
                // last slot. The last slot is index 23, so savedValue still points at it.
                if (!bool1) {
                    savedValue = 23;
                    hiddenValue = savedArray[savedArray.length - 1];
                    cellIndex = savedArray[savedArray.length - 1] >> 1;
                    if (hiddenValue != -1 && levelCount > -1) {
                        baseValues[hiddenValue] = levelCount;
                    }
                }
                bonus = ambientLevel;
                break;
            }
            case 1:
                hiddenValue = randomRange(8);
                // In the first branch, itemFlags is copied and given 50 real swaps, again retrying
                // when both picks are equal. The last index holding hiddenValue is then swapped
                // into slot 23. If no slot matches, k stays 0 and slot 0 is swapped instead. Slot
                // 23 needs itemFlags to have at least 24 entries, which initState provides.
                if (difficulty == 0 && (modeIndex != 2 || (modeIndex == 2 && rankingOpen))) {
                    modeIndex = 1;
                    savedArray = new int[itemFlags.length];
                    int k = 0;
                    coins = randomRange(11);
                    int i1;
                    for (i1 = 0; i1 < itemFlags.length; i1++) {
                        savedArray[i1] = itemFlags[i1];
                    }
                    i1 = savedArray.length;
                    int i2;
                    for (i2 = 0; i2 < 50; i2++) {
                        int i3 = randomBelow(i1);
                        int i4 = randomBelow(i1);
                        if (i3 == i4) {
                            i2--;
                        } else {
                            int i5 = savedArray[i3];
                            savedArray[i3] = savedArray[i4];
                            savedArray[i4] = i5;
                        }
                    }
                    for (i2 = 0; i2 < itemFlags.length; i2++) {
                        if (savedArray[i2] == hiddenValue) {
                            k = i2;
                        }
                    }
                    savedValue = 23;
                    // The loop acts only when i2 equals k, so it makes a single swap between slot
                    // k and slot savedValue.
                    for (i2 = 0; i2 < itemFlags.length; i2++) {
                        if (i2 == k) {
                            int i3 = savedArray[i2];
                            savedArray[i2] = savedArray[savedValue];
                            savedArray[savedValue] = i3;
                        }
                    }
                    rankingOpen = false;
                } else if (modeIndex == 2 && difficulty != 1) {
                    modeIndex = 1;
                    coins = randomRange(11);
                    savedArray = new int[itemFlags.length];
                    for (int b1 = 0; b1 < itemFlags.length; b1++) {
                        savedArray[b1] = itemFlags[b1];
                        if (savedArray[b1] == hiddenValue) {
                            savedValue = b1;
                        }
                    }
                } else {
                    modeIndex = 2;
                    savedArray = new int[1];
                    savedArray[0] = hiddenValue;
                    savedValue = 0;
                    coins = 1;
                }
                bonus = effectLevel;
                break;
            default:
                break;
        }
        paused = false;
        changeScreen(64);
    }

    /**
     * Builds the main menu list and its layout. Assets are prepared and loaded only when the
     * screen is not already 19. Images that are already loaded are kept, so calling this again
     * costs nothing extra.
     */
    private void buildMainMenu() {
        clearSelection();
        if (screen != 19) {
            prepareAssets();

            // Load main menu specific assets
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

        // menuSize comes to 4, or 5 when modeIndex is 0.
        int menuSize = 2;
        menuSize++;
        if (modeIndex == 0) {
            menuSize++;
        }
        menuSize++;

        String[] titles = new String[menuSize];
        int idx = 0;

        titles[idx] = getString(7);
        itemIds[idx++] = screen;

        if (modeIndex == 0) {
            titles[idx] = getString(112);
            itemIds[idx++] = 64;
        }

        // The third entry depends on state. When enabled is false, it joins strings 11 and 14 with
        // a space; otherwise it shows string 12 if nameEntryMode is 1 and string 13 if not.
        if (!enabled) {
            titles[idx] = new StringBuffer().append(getString(11)).append(" ").append(getString(14)).toString();
        } else {
            titles[idx] = (nameEntryMode == 1) ? getString(12) : getString(13);
        }
        itemIds[idx++] = 6;

        titles[idx] = getString(103);
        itemIds[idx++] = 8;

        // Subtraction binds tighter than shift, so this is ((screenHeight - barHeight) >> 1) +
        // lineSpacing. With screenHeight 320, barHeight 40 and lineSpacing 12, h = 140 + 12 = 152.
        int h = (screenHeight - this.barHeight >> 1) + this.lineSpacing;

        // Continuing that example with boldClipHeight 16: bottomHeight = 152 + 24 + 12 + 16 = 204,
        // and bottomY = (320 - 40 - 204) >> 1 = 38.
        this.bottomHeight = h + (this.lineSpacing << 1) + this.lineSpacing
            + this.boldClipHeight;
        this.bottomY = screenHeight - this.barHeight - this.bottomHeight >> 1;

        // This centres the list in the space above the bar and moves it down by half of one bold
        // line. In the same example, topY = ((320 - 40 - 152) >> 1) + (28 >> 1) = 64 + 14 = 78.
        int topY = (screenHeight - this.barHeight - h >> 1)
            + (this.lineSpacing + this.boldClipHeight >> 1);
        this.configure(this.margin >> 1, topY, screenWidth - this.margin, h, titles, 3, 0, 0, 0, 2, 0, 1, null, null, true, true);

        // Set status text
        setStatusText(3, -1, -1, false);

        // Setting screen to 19 here is what lets a second call skip the asset loading above.
        screen = 19;

        // Restarts the dialog's animator whenever the menu is rebuilt, if one exists.
        if (this.dialog != null && this.dialog.animator != null) {
            this.dialog.animator.restart = true;
        }
    }

    /**
     * Maps a message id to its help-text id: 183 maps to 18, 185 to 187 map to 228, 188 to 190 map
     * to 229, and 191 to 194 map to 230 to 233. Any other id uses string 0. The help lines, the
     * optional title image and the message body are stacked into one centred block. The current
     * screen is saved in pendingState, the screen switches to 84, and the status bar gets code
     * 179.
     */
    public void showDialog(int stringId, String titleImage) {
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
        helpLines = wrapText(getString(helpId), screenWidth - (this.margin << 2), 0, 0, 0, ' ');
        if (titleImage == null) {
            dialogImage = null;
        } else {
            dialogImage = loadImage(titleImage);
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
        int linesTotal = wrapText(getString(stringId), screenWidth - this.margin, 8, 0, 0, ' ').length;
        int h = linesTotal * (this.lineSpacing + 6) + this.lineSpacing;

        // On screens 128 pixels high or less, the body is trimmed first so the block ends above
        // the bar.
        if (screenHeight <= 128 && l + h > screenHeight - this.barHeight) {
            h -= l + h - (screenHeight - this.barHeight);
        }
        // If the block is still taller than the screen minus two margins, the body height is
        // clamped and the block is pinned one margin from the top. Otherwise the block is centred
        // vertically.
        if (l + h > screenHeight - (this.margin << 1)) {
            h = screenHeight - (this.margin << 1) - l;
            this.lineTop = this.margin;
            this.lineBottom = screenHeight - (this.margin << 1) + this.lineSpacing;
        } else {
            this.lineTop = screenHeight - (l + h) >> 1;
            this.lineBottom = l + h + this.lineSpacing;
        }

        mainText.setup(getString(stringId), this.margin >> 1,
            lineTop + l, screenWidth - this.margin, h, 8, 0, 1,
            0);
        pendingState = screen;
        screen = 84;
        setStatusText(-1, -1, 179, true);
        exitPending = false;
        dialogChoice = -1;
        // Only message 183 arms exitPending; every other message clears it above.
        if (stringId == 183) {
            exitPending = true;
        }
    }

    private void showPopup(String message, String text1, String text2, int center1, int center2, boolean addRect, boolean weight, boolean fromSlot) {
        showPopupWithSeparator(message, text1, text2, center1, center2, addRect, weight, fromSlot, " ");
    }

    /**
     * Sets up screen 30: the logo at the top, the message below it, and status texts chosen from
     * which of text1 and text2 are non-empty. The background images are loaded only if missing,
     * but the logo is loaded again on every call.
     */
    private void showPopupWithSeparator(String message, String text1, String text2, int center1, int center2, boolean addRect, boolean weight, boolean fromSlot, String separator) {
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
        this.charSlot = center1;
        this.pageStyle = center2;

        // When both texts are given, both status ids are used. When only text1 is given, id 2 is
        // added only if center2 is 19. When text1 is empty, only id 2 is shown.
        if (text1 == "" || text2 == "") {
            if (text1 != "") {
                if (center2 == 19) {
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
            mainText.setup(message, this.margin >> 1, logoImage.getHeight() + boldClipHeight, screenWidth - this.margin, screenHeight >> 1, 0, 0, 1, 0);
        } else {
            mainText.setup(message, this.margin >> 1, boldClipHeight, screenWidth - this.margin, (screenHeight >> 1) - (lineSpacing >> 1), 0, 0, 1, 0);
        }
        cellX = 0;
        dialogShowing = addRect;
        screen = 30;
    }

    /**
     * Reads the metrics for the two bitmap fonts. Each resource starts with three bytes: space
     * width, row height and column width. These are followed by (code, advance) byte pairs that
     * end at a -1 byte. Glyphs are laid out top to bottom in the sheet. When a column reaches the
     * image height, the next glyph starts at the top of the next column.
     */
    private void loadImages() {
        fontImage = loadImage("FS1");
        altFontImage = loadImagePair("FS1", "FS2");
        DataReader reader = openReader("FS");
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
        fontLargeAlpha = loadImagePair("FB1", "FB2");
        DataReader reader2 = openReader("FB");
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
            DataReader reader = openReader("L");
            for (int i1 = 0; i1 < 28; i1++) {
                labelTable[i1] = reader.readString();
            }
        } else {
            stringReader = null;
        }

        // Load string table based on language
        if (langIndex == 0) {
            stringReader = openReader("T_EN");
        }
        if (langIndex == 1) {
            stringReader = openReader("T_FR");
        }
        if (langIndex == 2) {
            stringReader = openReader("T_DE");
        }
        if (langIndex == 3) {
            stringReader = openReader("T_ES");
        }
        if (langIndex == 4) {
            stringReader = openReader("T_PT");
        }
        if (langIndex == 5) {
            stringReader = openReader("T_IT");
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

}
