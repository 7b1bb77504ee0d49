/*
 * Builds each screen of a menu-driven game canvas. changeScreen first releases the previous
 * screen's images, sprite store, wrapped text and dialog. It then either diverts once to screen 7,
 * remembering the requested id, or runs that screen's setup. Setup can mean a selectable list
 * through configure, scrolling text through marquee.setup, a ranked table through rankEntries and
 * fitColumns, a two-column record list in helpPanel, or a reset of persisted values. Screens share
 * one set of layout fields (topY, barHeight, lineGap, dragLimit, maxScroll, cursorIndex2) and one
 * itemIds array, so each screen overwrites what the last one left. Settings live in numbered slots
 * read with loadInt, written with storeInt and flushed with saveState.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Layout and list state live in instance fields that every screen change overwrites. Arrays such
 * as itemLabels, itemFlags and cellLabels are allocated lazily by the first screen that needs them
 * and kept afterwards. keyBuffer, itemIds, cursorPosition, names, cellNames, baseValues,
 * savedArray, recordTimes and altIds are only read or written here and never allocated, so they
 * must already exist before a screen that touches them is built.
 */
public class GameCanvas
extends GameBase {
    /**
     * Chooses the option label on screen 9: when false the row shows strings 11 and 14 together,
     * when true it shows string 12 or 13 depending on nameEntryMode.
     */
    public boolean enabled;
    /**
     * Read from slot 3, where a stored 0 is replaced by 1 and written back. The value 1 makes
     * several screens call select and makes screen 60 step animFrame.
     */
    public int nameEntryMode;
    /**
     * Cycles through 0 to 4 on each visit to screen 60 while nameEntryMode is 1, and drives
     * select(1 + animFrame).
     */
    private int animFrame;
    private int columnCount;
    /**
     * Holds the id that was requested when a one-shot transition diverted the change to screen 7.
     */
    private int pendingScreen;
    /**
     * When set, the next changeScreen call clears it, shows screen 7 instead of the requested
     * screen and skips all per-screen setup.
     */
    private boolean transitionPending;
    public byte lineSpacing;
    public byte boldClipHeight;
    /**
     * Read at a stride of four (entries 0, 4, 8 up to 20) to label one language row per locale on
     * screen 2.
     */
    public String[] labelTable;
    /**
     * A value of -1 makes screen 2 offer only one soft key. Any other value adds the second one.
     */
    public int langChoice;
    public int langIndex;
    /**
     * Released and dropped on every screen change. Screens 10, 33, 61, 68 and 83 reload it from
     * the FLAGS resource when they find it null.
     */
    public SpriteFrames flagStore;
    public byte alignX = 0;
    public byte alignY = 0;
    private boolean pendingReturn;
    private Image iconImage1;
    private Image logoImage;
    private Image cachedImage;
    private Image iconImage;
    private Image checkOffImage;
    private Image checkOnImage;
    private Image iconImage5;
    private Image footerImage;
    public Image backgroundImage;
    private Image overlayImage;
    private Image[] animationFrames;
    /**
     * Entries 0 and 1 hold a top-three position (0 to 2) or -1 for none. Screens 83 and 69 persist
     * them to slots 99 and 98, and screens 21, 81 and 82 use them to pick background images and
     * strings.
     */
    private int[] cursorPosition;
    private int cursorStep;
    private int currentState;
    private int cursorIndex3;
    public boolean[] unlockedFlags;
    /**
     * Its length, not its contents, sets how many slots from 100 upward screen 58 zeroes.
     */
    public int[] counters = new int[]{0, 0, 0, 0};
    private Image dotImage;
    private int[] keyBuffer;
    private boolean allUnlocked;
    private int contentHeight;
    private int cursorPos;
    private boolean editing2;
    private int difficulty;
    private boolean compactLayout;
    private int gameCount;
    private int lineGap;
    private int dragLimit;
    /**
     * Allocated once as 20 rows of 3. Screens 24 and 70 mark column 0 of every row with -1 before
     * computePositions runs.
     */
    private int[][] gridCells;
    private int currentTrack;
    private boolean editing;
    private boolean cellEditing;
    private boolean confirmMode;
    private Image backgroundTile;
    private Image backImage;
    private int cursorIndex2;
    private int moveDelay;
    private int maxScroll;
    private int colPage;
    private boolean dragDone;
    private boolean flipY;
    private int columns;
    private int[] bestTimes;
    private int[] cellValues;
    public String[] names;
    private String[] itemLabels;
    private int[] itemFlags2;
    private int[] altIds;
    private int[] itemRows;
    private int[] groupOfItem;
    private int[] itemFlags;
    private int[] baseValues;
    private int[] rowIds;
    private int[] cellFlags2;
    private String[] cellNames;
    private String[] cellLabels;
    private int[] cellGroups;
    private boolean assetsLoaded;
    private int[] recordTimes;
    private boolean clearPending;
    /**
     * Ten characters edited on the name screens. Screen 10 fills them from slots 110 to 119, using
     * a space wherever a slot holds -1.
     */
    private char[] nameChars = new char[10];
    public int cellIndex;
    private int hiddenValue;
    private int levelCount;
    private int caretPos;
    /**
     * Ten-character working copy of a cell name. Characters past the name's length are spaces.
     */
    private char[] entryScratch = new char[10];
    private int charPosition;
    private int keypadIndex;
    public int cellX;
    private int cellY;
    public int barHeight;
    private int topY;
    public int margin;
    private String[] wrappedLines;
    /**
     * Parallel to the rows of the list passed to configure: entry k holds the id for row k. Each
     * menu screen rewrites it from index 0, so stale entries past the current row count stay in
     * place.
     */
    private int[] itemIds;
    private int pageStyle;
    private int buyState;
    private int lastScreen;
    public MarqueeText marquee;
    private boolean needsUpdate;
    private boolean dialogShown;
    RaceScreen dialog;
    private int logoY;
    private int buttonIndex;
    private int buttonCount;
    private int cursorOffset;
    private Image arrowImage;
    private boolean animating;
    public boolean hasSoftkeys;
    private int attemptCount;
    /**
     * Holds 1-based values that screen 86 turns into indices by subtracting one. Because the
     * values run 1 to 24 in order, item i maps to index i.
     */
    public static final byte[] levelIndexTable = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * Indexed by item position on screen 86, where each value is shifted right by 3 before it is
     * added to the rating: 256 adds 32, 244 adds 30.
     */
    public static final short[] speedTable = new short[]{256, 256, 256, 256, 256, 256, 252, 252, 252, 252, 248, 248, 248, 248, 248, 248, 244, 244, 244, 244, 244, 244, 244, 244};
    public static final byte[] bonusA = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final byte[] bonusB = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Screen 86 adds a tenth of each value, rounded down by integer division, to the rating: 98
     * adds 9, 50 adds 5.
     */
    public static final byte[] baseScore = new byte[]{98, 88, 100, 90, 96, 94, 92, 80, 84, 58, 82, 74, 66, 54, 56, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    private int[] savedArray;
    private int nextMode;
    private boolean ranking;
    private boolean paused;
    private int coins;
    private int bonus;
    private int cursorIndex;
    private int ambientLevel;
    private ScrollPanel helpPanel;
    MIDlet midlet;
    /**
     * Static and changed in place: screen 1 nulls the entries the platform does not list. The
     * filtering therefore lasts for the life of the class, is shared by every instance and cannot
     * be undone by visiting screen 1 again.
     */
    protected static String[] localeCodes = new String[]{"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
    public boolean audioOn;
    public String lastText;
    private int[] arrowPath;
    private int bufferLength;
    private int columnOffset;
    private int defaultMode;
    private Image imageMb5;
    private Image imageMb4;
    private Image imageMb6;
    private Image focusImage;
    private Image focusImageLeft;
    private Image focusImageRight;
    /**
     * Copied into defaultMode on every screen change, so a mode changed by one screen never
     * carries into the next.
     */
    private int defaultSpeed = 2;

    /**
     * Switches to screenId and rebuilds its state. Shared teardown runs first, then the chrome
     * images load for every screen except 1, 3, 5 and 60, then exactly one per-screen branch sets
     * up lists, text or persisted values. Screens 3 and 5 may call changeScreen again from inside
     * this call when their image fails to load. The nested call leaves this.screen at its own id,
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
        this.screen = screenId;
        // logoImage is left out of the release list below, so it survives most changes. Only
        // screen 60 drops it here, and screen 60's own branch drops it again.
        if (this.screen == 60) {
            this.logoImage = null;
        }
        this.cachedImage = null;
        this.iconImage = null;
        this.checkOffImage = null;
        this.checkOnImage = null;
        this.iconImage5 = null;
        this.footerImage = null;
        this.backgroundImage = null;
        this.overlayImage = null;
        this.animationFrames = null;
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
        // The dialog is kept alive while paused and when moving to screens 60 or 64. On any other
        // change it is disposed but the reference is kept.
        if (!this.paused && this.dialog != null && this.screen != 60 && this.screen != 64) {
            this.dialog.dispose();
        }
        this.columnOffset = 0;
        this.defaultMode = this.defaultSpeed;
        // System.gc is requested twice with a short sleep between, so images released above can be
        // collected before the new screen loads its own.
        this.resetFlags();
        System.gc();
        try {
            Thread.sleep(100);
        }
        catch (Exception exception) {}
        System.gc();
        this.cellX = 0;
        this.cellY = 0;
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
            this.screen = 7;
            this.setStatusText(-1, -1, 8, true);
            this.screenReady = true;
            return;
        }
        this.charPosition = -1;
        this.pendingReturn = false;
        // Screens 1, 3, 5 and 60 draw without the shared frame. Every other screen loads it. The
        // MB and footer images were nulled above, so they reload on each change. dotImage,
        // backgroundTile and backImage are not in the release list, so after the first load their
        // null checks skip them.
        switch (this.screen) {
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
        // 20-entry keyBuffer. keyBuffer must already hold at least 20 entries.
        if (this.screen == 24) {
            this.cursorIndex = loadInt(4);
            this.currentState = 0;
            this.compactLayout = false;
            this.coins = loadInt(11);
            // The curve is sampled once to build arrowPath, and its buffers are released right
            // after. Only the sampled array and its summed length are kept.
            SplineCurve splineCurve = new SplineCurve(this);
            splineCurve.loadFromResource("TRACKS", this.currentState, false);
            splineCurve.setScale(600);
            this.arrowPath = splineCurve.sample(this.screenWidth >> 2, 70);
            this.bufferLength = 0;
            // every third entry of the sampled path holds a segment length
            for (int i = 2; i < this.arrowPath.length; i += 3) {
                this.bufferLength += this.arrowPath[i];
            }
            splineCurve.reset();
            splineCurve = null;
            this.iconImage = this.loadImage("LCK");
            for (int i = 0; i < 20; ++i) {
                this.keyBuffer[i] = -1;
            }
            this.currentTrack = 4;
            this.checkOffImage = this.loadImage("W1");
            this.checkOnImage = this.loadImage("W2");
            // After keyBuffer is cleared to -1, only the slot for the current state keeps a track
            // number.
            this.keyBuffer[this.currentState] = this.currentTrack;
            if (this.gridCells == null) {
                this.gridCells = new int[20][3];
            }
            for (int i = 0; i < 20; ++i) {
                this.gridCells[i][0] = -1;
            }
            // gridCells must be marked with -1 in column 0 before computePositions runs.
            this.computePositions();
            String string = this.getString(237);
            byte rowHeight = this.boldClipHeight;
            // Splits the height left after the header, footer, a bold row, the quarter-width
            // preview, three lineSpacings and the W1 image plus 2 into ten gaps. Example:
            // screenHeight 320, barHeight and topY 24, boldClipHeight 14, screenWidth 240 (preview
            // 60), lineSpacing 10, W1 height 16 gives (320 - 48 - 122) / 10 = 15.
            this.lineGap = (this.screenHeight - this.barHeight - this.topY - (rowHeight + (this.screenWidth >> 2) + (this.lineSpacing << 1) + this.lineSpacing + (this.checkOffImage.getHeight() + 2))) / 10;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            // Text starts below the bold row, four gaps, 2 pixels and the preview, pulled up by
            // one lineSpacing. The marquee box then runs from there to the footer.
            int textY = this.topY + rowHeight + (this.lineGap << 2) + 2 + (this.screenWidth >> 2) - this.lineSpacing;
            int textHeight = this.screenHeight - textY - this.barHeight + this.lineSpacing;
            this.marquee.setup(string, 2 + (this.margin >> 1), textY, this.screenWidth - this.margin - 4, textHeight, 8, 0, 1, 0);
            this.setStatusText(3, 5, -1, false);
        } else if (this.screen == 64) {
            String string;
            this.setStatusText(-1, -1, -1, false);
            this.needsUpdate = false;
            String string2 = "";
            int rank = 0;
            if (this.nextMode != 0) {
                rank = this.rankEntries(83, false, false);
            }
            // nextMode is already required to be non-zero, so the inner nextMode == 0 tests never
            // pass. The condition reduces to: at least three earlier attempts, and a positive gap,
            // taken against altIds[1] when rank is 0 and against altIds[rank] otherwise.
            if (this.nextMode != 0 && this.attemptCount >= 3 && (this.nextMode == 0 || rank != 0 || this.altIds[0] - this.altIds[1] > 0) && (this.nextMode == 0 || rank == 0 || this.altIds[0] - this.altIds[rank] > 0)) {
                // variant is passed to randomInt(2) and then used as an offset into pairs of
                // strings, 259 and 260 or 261 and 262.
                int variant = this.randomInt(2);
                if (rank == 0) {
                    // A lead of 1 to 9 gets template 263 with the number placed between its P1 and
                    // P3 pieces. Example: altIds[0] = 50 and altIds[1] = 44 put " 6" between the
                    // two pieces. A bigger lead gets one of strings 259 or 260 instead.
                    if (this.altIds[0] - this.altIds[1] < 10 && this.altIds[0] - this.altIds[1] > 0) {
                        String string3 = this.getString(263);
                        String string4 = this.replaceSegment(string3, "<P1>", "<P1E>", true);
                        String string5 = string4 + " " + (this.altIds[0] - this.altIds[1]);
                        string5 = string5 + this.replaceSegment(string3, "<P3>", "<P3E>", true);
                        string = string5;
                    } else {
                        string = this.getString(259 + variant);
                    }
                } else {
                    String string6 = this.getString(261 + variant);
                    if (variant == 0) {
                        String string7 = this.replaceSegment(string6, "<P1>", "<P1E>", true);
                        string7 = string7 + " " + (this.altIds[0] - this.altIds[rank]);
                        string7 = string7 + this.replaceSegment(string6, "<P3>", "<P3E>", true);
                        string = string7;
                    } else {
                        String string8 = string2 + " " + (this.altIds[0] - this.altIds[rank]);
                        string8 = string8 + this.replaceSegment(string6, "<P2>", "<P2E>", true);
                        string = string8;
                    }
                }
            } else {
                // The first three visits always land here, because attemptCount is checked before
                // it is incremented: counts 0, 1 and 2 pick one of strings 224 to 227.
                string = this.getString(224 + this.randomInt(4));
            }
            // The visit counter is written to slot 13 here. saveState is not called in this
            // branch.
            ++this.attemptCount;
            storeInt(13, this.attemptCount);
            this.contentHeight = 0;
            int logoHeight = 0;
            this.logoImage = this.loadImage("LOGO");
            if (this.logoImage != null) {
                // The logo reserves its own height plus a quarter of topY. Example: a 60-pixel
                // logo with topY 24 reserves 66.
                logoHeight = this.logoImage.getHeight() + (this.topY >> 2);
            }
            this.wrappedLines = this.wrapText(string, this.screenWidth - (this.margin << 1), 8, 0, 0, ' ');
            int lineCount = this.wrappedLines.length;
            // Each wrapped line takes lineSpacing + 6, plus two more lineSpacings of padding.
            // Example: 4 lines at lineSpacing 10 give 4 * 16 + 20 = 84.
            this.contentHeight = lineCount * (this.lineSpacing + 6) + this.lineSpacing + this.lineSpacing;
            // The + binds tighter than >>, so the whole sum is halved to centre the box. Example:
            // (320 - 24 - 84 + 66) >> 1 = 139.
            this.marquee.setup(string, this.margin >> 1, this.screenHeight - this.barHeight - this.contentHeight + logoHeight >> 1, this.screenWidth - this.margin, this.contentHeight, 8, 0, 1, 0);
        } else if (this.screen == 60) {
            this.dialogShown = false;
            this.iconImage1 = null;
            this.lastScreen = this.screen;
            this.pageStyle = -1;
            this.paused = false;
            this.itemLabels = null;
            this.itemFlags = null;
            this.itemRows = null;
            this.gridCells = null;
            this.cellFlags2 = null;
            this.cellLabels = null;
            this.cellGroups = null;
            this.logoImage = null;
            this.iconImage = null;
            this.backgroundImage = null;
            this.dotImage = null;
            this.overlayImage = null;
            this.animationFrames = null;
            if (this.nameEntryMode == 1) {
                ++this.animFrame;
                if (this.animFrame == 5) {
                    this.animFrame = 0;
                }
                this.select(1 + this.animFrame);
            }
        } else if (this.screen == 1) {
            this.loadImages();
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
            this.helpPanel = new ScrollPanel(this);
        } else if (this.screen == 2) {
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
                storeInt(1, 1);
                storeInt(2, this.langIndex);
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
                this.configure(this.margin >> 1, this.topY, this.screenWidth - this.margin, this.screenHeight - this.barHeight - this.topY, stringArray, 3, 0, this.alignY, this.alignX, 2, this.pageStyle, 0, null, null, true, true);
            } else {
                this.configure(this.margin >> 1, 0, this.screenWidth - this.margin, this.screenHeight - this.barHeight, stringArray, 3, 0, this.alignY, this.alignX, 2, this.pageStyle, 0, null, null, true, true);
            }
            stringArray = null;
        }
        if (this.screen == 3) {
            this.iconImage1 = this.loadImage("L2");
            // When L2 cannot be loaded, control moves on to screen 1 through a nested changeScreen
            // call.
            if (this.iconImage1 == null) {
                this.changeScreen(1);
            }
        } else if (this.screen == 6) {
            // Screens 6 and 80 load nameEntryMode from slot 3 and store 1 there when the slot
            // holds 0.
            if (loadInt(3) == 0) {
                this.nameEntryMode = 1;
                storeInt(3, this.nameEntryMode);
            } else {
                this.nameEntryMode = loadInt(3);
            }
        } else if (this.screen == 80) {
            if (loadInt(3) == 0) {
                this.nameEntryMode = 1;
                storeInt(3, this.nameEntryMode);
            } else {
                this.nameEntryMode = loadInt(3);
            }
        } else if (this.screen == 5) {
            this.iconImage1 = this.loadImage("T1");
            this.logoImage = this.loadImage("LOGO");
            // When T1 is missing the nested call moves to screen 8. select(0) below still runs
            // afterwards.
            if (this.iconImage1 == null) {
                this.changeScreen(8);
            }
            this.select(0);
        } else if (this.screen == 8) {
            this.buyState = 8;
            this.animating = false;
            this.assetsLoaded = false;
            this.logoImage = this.loadImage("LOGO");
            this.select(0);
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
            this.selectById(this.pageStyle);
            // The list starts under a quarter of topY, the logo, and one extra bold row when audio
            // is on. Example: topY 24, logo 80, boldClipHeight 14 gives 6 + 80 + 14 = 100.
            int menuTop = this.topY >> 2;
            if (this.logoImage != null) {
                menuTop += this.logoImage.getHeight();
            }
            if (this.audioOn) {
                menuTop += this.boldClipHeight;
            }
            this.configure(this.margin >> 1, menuTop, this.screenWidth - this.margin, this.screenHeight - menuTop - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.pageStyle, 1, null, null, true, true);
            this.setStatusText(3, -1, -1, false);
            stringArray = null;
        } else if (this.screen == 61) {
            if (this.nameEntryMode == 1) {
                this.select(0);
            }
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadAltImage(string, string));
            }
            // TIS0 is loaded as the base image. Frames 1 to 11 are derived from it through
            // loadAltImage under their own names.
            this.animationFrames = new Image[12];
            this.animationFrames[0] = this.loadImage("TIS0");
            for (int i = 1; i < 12; ++i) {
                this.animationFrames[i] = this.loadAltImage("TIS0", "TIS" + i);
            }
            this.cursorIndex2 = 0;
            this.moveDelay = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.flipY = false;
            this.columns = 3;
            String string = "";
            if (this.itemLabels == null) {
                this.itemLabels = new String[24];
            }
            if (this.itemFlags2 == null) {
                this.itemFlags2 = new int[24];
            }
            if (this.itemRows == null) {
                this.itemRows = new int[24];
            }
            if (this.itemFlags == null) {
                this.itemFlags = new int[24];
            }
            if (this.cellLabels == null) {
                this.cellLabels = new String[12];
            }
            if (this.cellGroups == null) {
                this.cellGroups = new int[12];
            }
            if (this.cellFlags2 == null) {
                this.cellFlags2 = new int[12];
            }
            if (this.rowIds == null) {
                this.rowIds = new int[24];
            }
            // rowIds starts as a copy of baseValues, and the loop below overwrites only the
            // positions the dialog reports.
            for (int i = 0; i < 24; ++i) {
                this.rowIds[i] = this.baseValues[i];
            }
            // dialog.getEntry(2, j) is 1-based: an entry of 1 places savedArray[j] at position 0.
            // itemRows halves the item index, so items 2k and 2k+1 share row k.
            for (int i = 0; i < this.savedArray.length; ++i) {
                for (int j = 0; j < this.savedArray.length; ++j) {
                    if (this.dialog.getEntry(2, j) - 1 != i) continue;
                    this.itemLabels[i] = this.names[this.savedArray[j]];
                    this.itemRows[i] = this.savedArray[j] >> 1;
                    this.itemFlags[i] = this.savedArray[j];
                    this.rowIds[i] = this.baseValues[this.savedArray[j]];
                }
            }
            for (int i = 0; i < 24; ++i) {
                // The hiddenValue item is relabelled: with slot 6 equal to 1 it shows
                // names[loadInt(8)], otherwise string 32.
                if (this.itemFlags[i] != this.hiddenValue) continue;
                if (loadInt(6) == 1) {
                    this.itemLabels[i] = string;
                    this.itemLabels[i] = this.names[loadInt(8)];
                    continue;
                }
                this.itemLabels[i] = this.getString(32);
            }
            for (int i = 0; i < this.cellNames.length; ++i) {
                this.cellLabels[i] = this.cellNames[i];
            }
            // Finishing in positions 0 to 2 adds 2 and finishing past position 6 subtracts 2. The
            // result is then held in 200 to 300. Example: 299 after a position 1 finish becomes
            // 301 and is clamped to 300.
            for (int i = 0; i < this.savedArray.length; ++i) {
                if (this.itemFlags[i] != this.hiddenValue) continue;
                if (i < 3) {
                    this.ambientLevel += 2;
                }
                if (i > 6) {
                    this.ambientLevel -= 2;
                }
                if (this.ambientLevel > 300) {
                    this.ambientLevel = 300;
                }
                if (this.ambientLevel >= 200) continue;
                this.ambientLevel = 200;
            }
            // ambientLevel goes to slot 106 and is flushed at once.
            storeInt(106, this.ambientLevel);
            this.saveState();
            // Rows that fit between header and footer at two bold rows each. Example: (320 - 10 -
            // 24 - 10 - 24) / 28 = 9 rows, so with 24 items maxScroll is 15.
            int visibleRows = (this.screenHeight - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.itemFlags.length > visibleRows) {
                this.maxScroll = this.itemFlags.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            // Scrolls so the hiddenValue item is shown: a position at or past visibleRows becomes
            // the scroll, clamped to maxScroll. Example: position 20 gives 20, then 15. Position 5
            // leaves scroll 0.
            for (int i = 0; i < this.itemFlags.length; ++i) {
                if (this.itemFlags[i] != this.hiddenValue) continue;
                if (i >= visibleRows) {
                    this.cursorIndex2 = i;
                }
                if (i < this.maxScroll) continue;
                this.cursorIndex2 = this.maxScroll;
            }
            this.columnCount = 0;
            // dragLimit is the full list height, two bold rows per label. Example: 24 labels at
            // boldClipHeight 14 give 672.
            this.dragLimit = this.itemLabels.length * (this.boldClipHeight << 1);
            this.fitColumns(this.itemLabels, this.itemFlags2, this.columns, true, false);
            this.setStatusText(3, -1, -1, false);
        } else if (this.screen == 10) {
            this.cellIndex = 0;
            this.hiddenValue = 0;
            this.levelCount = 0;
            this.editing2 = false;
            this.confirmMode = false;
            this.cursorIndex = loadInt(4);
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadAltImage(string, string));
            }
            this.cellEditing = false;
            this.clearPending = true;
            this.caretPos = 0;
            this.editing = false;
            for (int i = 0; i < this.nameChars.length; ++i) {
                if (loadInt(110 + i) != -1) {
                    this.nameChars[i] = (char)loadInt(110 + i);
                    continue;
                }
                this.nameChars[i] = ' ';
            }
            // Only the first ten characters are copied. The padding loop starts at the name's
            // length, so a name of ten or more characters adds no padding.
            for (int i = 0; i < this.cellNames[this.cellIndex].length(); ++i) {
                if (i >= 10) continue;
                this.entryScratch[i] = this.cellNames[this.cellIndex].charAt(i);
            }
            for (int i = this.cellNames[this.cellIndex].length(); i < this.entryScratch.length; ++i) {
                this.entryScratch[i] = ' ';
            }
            String string = this.getString(31);
            byte rowHeight = this.boldClipHeight;
            this.wrappedLines = this.wrapText(string, this.screenWidth - this.margin - 2, rowHeight, 0, 1, ' ');
            int available = this.screenHeight - this.barHeight - this.topY;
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
        } else if (this.screen == 32) {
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
            this.selectById(this.pageStyle);
            int menuTop = this.topY;
            this.configure(this.margin >> 1, menuTop, this.screenWidth - this.margin, this.screenHeight - menuTop - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.pageStyle, 1, null, null, true, true);
            this.setStatusText(3, 5, -1, false);
            stringArray = null;
        } else if (this.screen == 33) {
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadAltImage(string, string));
            }
            this.wrappedLines = new String[20];
            for (int i = 0; i < 20; ++i) {
                this.wrappedLines[i] = this.getString(55 + i);
            }
            this.currentState = loadInt(5);
            this.cursorIndex2 = 0;
            // Each row here takes three lineSpacings minus a quarter. Example: lineSpacing 10
            // gives 28 per row.
            int visibleRows = (this.screenHeight - this.topY - (this.lineSpacing << 1) - this.barHeight) / (this.lineSpacing * 3 - (this.lineSpacing >> 2));
            if (20 > visibleRows) {
                this.maxScroll = 20 - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < 20; ++i) {
                if (i != this.currentState) continue;
                if (i >= visibleRows) {
                    this.cursorIndex2 = i;
                }
                if (i <= this.maxScroll) continue;
                this.cursorIndex2 = this.maxScroll;
            }
            this.columnCount = 0;
            this.dragLimit = this.wrappedLines.length * (this.boldClipHeight << 1);
            this.setStatusText(-1, 5, -1, false);
        } else if (this.screen == 83 || this.screen == 68) {
            this.animationFrames = new Image[12];
            this.animationFrames[0] = this.loadImage("TIS0");
            for (int i = 1; i < 12; ++i) {
                this.animationFrames[i] = this.loadAltImage("TIS0", "TIS" + i);
            }
            if (this.flagStore == null) {
                String string = "FLAGS";
                this.flagStore = new SpriteFrames(this);
                this.flagStore.load(string, this.loadAltImage(string, string));
            }
            if (this.screen == 68) {
                if (this.nameEntryMode == 1) {
                    this.select(0);
                }
                // The state in slot 5 advances by one per visit and stops at 20. Example: 19
                // becomes 20, and 20 stays 20.
                int trackCount = loadInt(5);
                if (++trackCount >= 20) {
                    trackCount = 20;
                }
                storeInt(5, trackCount);
                this.saveState();
            } else {
                // Arriving with buyState 71 unlocks everything. Otherwise reaching state 20 sends
                // the player to screen 71 and returns before the list is built.
                if (this.buyState == 71) {
                    this.allUnlocked = true;
                }
                if (!this.allUnlocked && loadInt(5) >= 20) {
                    this.changeScreen(71);
                    return;
                }
            }
            this.cursorIndex2 = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.flipY = false;
            this.columns = 4;
            if (this.screen == 83) {
                this.rankEntries(83, true, true);
                this.fitColumns(this.itemLabels, this.altIds, this.columns, true, false);
            }
            if (this.screen == 68) {
                this.rankEntries(68, false, false);
                this.fitColumns(this.itemLabels, this.itemFlags2, this.columns, true, false);
            }
            int visibleRows = (this.screenHeight - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.itemFlags.length > visibleRows) {
                this.maxScroll = this.itemFlags.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < this.itemFlags.length; ++i) {
                if (this.itemFlags[i] != this.hiddenValue) continue;
                if (i >= visibleRows) {
                    this.cursorIndex2 = i;
                }
                if (i < this.maxScroll) continue;
                this.cursorIndex2 = this.maxScroll;
            }
            // When everything is unlocked, gameCount becomes the hiddenValue item's 1-based
            // position. A top-three finish is recorded in cursorPosition[0] and slot 99; a lower
            // finish sets cursorPosition[0] to -1 and leaves slot 99 as it was.
            if (this.allUnlocked && this.screen == 83) {
                for (int i = 0; i < this.itemFlags.length; ++i) {
                    if (this.itemFlags[i] != this.hiddenValue) continue;
                    this.gameCount = i + 1;
                    if (i < 3) {
                        this.cursorPosition[0] = i;
                        storeInt(99, i);
                        continue;
                    }
                    this.cursorPosition[0] = -1;
                }
            }
            this.columnCount = 0;
            this.dragLimit = this.itemLabels.length * (this.boldClipHeight << 1);
            // With pageStyle 32 only the right soft key is shown. Otherwise only the left one is.
            if (this.screen == 83 && this.pageStyle == 32) {
                this.setStatusText(-1, 5, -1, false);
            } else {
                this.setStatusText(3, -1, -1, false);
            }
        }
        // Screen 69 ranks the twelve cells and scrolls to cellIndex. When everything is unlocked a
        // top-three cell position goes into cursorPosition[1] and slot 98.
        if (this.screen == 69) {
            this.animationFrames = new Image[12];
            this.animationFrames[0] = this.loadImage("TIS0");
            for (int i = 1; i < 12; ++i) {
                this.animationFrames[i] = this.loadAltImage("TIS0", "TIS" + i);
            }
            this.cursorIndex2 = 0;
            this.moveDelay = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.flipY = false;
            this.columns = 4;
            this.rankEntries(this.screen, false, true);
            int visibleRows = (this.screenHeight - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.cellGroups.length > visibleRows) {
                this.maxScroll = this.cellGroups.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < this.cellGroups.length; ++i) {
                if (this.cellGroups[i] != this.cellIndex) continue;
                if (i >= visibleRows) {
                    this.cursorIndex2 = i;
                }
                if (i <= this.maxScroll) continue;
                this.cursorIndex2 = this.maxScroll;
            }
            if (this.allUnlocked) {
                for (int i = 0; i < this.cellGroups.length; ++i) {
                    if (this.cellGroups[i] != this.cellIndex || i >= 3) continue;
                    this.cursorPosition[1] = i;
                    storeInt(98, i);
                }
            }
            this.columnCount = 0;
            this.dragLimit = this.cellLabels.length * (this.boldClipHeight << 1);
            this.fitColumns(this.cellLabels, this.cellFlags2, this.columns, false, true);
            if (this.pageStyle == 32) {
                this.setStatusText(-1, 5, -1, false);
            } else {
                this.setStatusText(3, -1, -1, false);
            }
        } else if (this.screen == 70) {
            this.cursorIndex = loadInt(4);
            this.currentState = loadInt(5);
            this.difficulty = 0;
            this.compactLayout = false;
            this.coins = loadInt(11);
            SplineCurve splineCurve = new SplineCurve(this);
            splineCurve.loadFromResource("TRACKS", this.currentState, false);
            splineCurve.setScale(600);
            this.arrowPath = splineCurve.sample(this.screenWidth >> 2, 70);
            this.bufferLength = 0;
            // every third entry of the sampled path holds a segment length
            for (int i = 2; i < this.arrowPath.length; i += 3) {
                this.bufferLength += this.arrowPath[i];
            }
            splineCurve.reset();
            splineCurve = null;
            if (this.currentState != 3 && this.currentState != 17) {
                this.currentTrack = this.randomInt(7);
            } else {
                this.currentTrack = 4;
            }
            this.checkOffImage = this.loadImage("W1");
            this.checkOnImage = this.loadImage("W2");
            if (this.gridCells == null) {
                this.gridCells = new int[20][3];
            }
            for (int i = 0; i < 20; ++i) {
                this.gridCells[i][0] = -1;
            }
            this.computePositions();
            byte rowHeight = this.boldClipHeight;
            // As on screen 24, but the fixed part has four lineSpacings and the leftover is split
            // into eleven gaps instead of ten.
            this.lineGap = (this.screenHeight - this.topY - this.barHeight - (rowHeight + (this.screenWidth >> 2) + (this.lineSpacing << 2) + (this.checkOffImage.getHeight() + 2))) / 11;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            this.setStatusText(3, 5, -1, false);
        } else if (this.screen == 86) {
            if (this.itemLabels == null) {
                this.itemLabels = new String[24];
            }
            if (this.itemFlags2 == null) {
                this.itemFlags2 = new int[24];
            }
            if (this.itemRows == null) {
                this.itemRows = new int[24];
            }
            if (this.itemFlags == null) {
                this.itemFlags = new int[24];
            }
            if (this.cellLabels == null) {
                this.cellLabels = new String[12];
            }
            if (this.cellGroups == null) {
                this.cellGroups = new int[12];
            }
            if (this.cellFlags2 == null) {
                this.cellFlags2 = new int[12];
            }
            int[] nArray = new int[24];
            for (int i = 0; i < 24; ++i) {
                this.itemRows[i] = levelIndexTable[i] - 1 >> 1;
                this.itemFlags[i] = levelIndexTable[i] - 1;
                if (this.itemFlags[i] == this.hiddenValue) {
                    // The hiddenValue item gets a fixed packed value of 72 in the minute field,
                    // with seconds and fraction 0.
                    nArray[i] = 4718592;
                    this.itemLabels[i] = this.names[this.hiddenValue];
                    continue;
                }
                this.itemLabels[i] = this.names[levelIndexTable[i] - 1];
                // Example for item 0 with bonus 0: 6 + 6 + 9 + 32 + 0 = 53, so seconds = 74 + 9 =
                // 83, packed as minute 1 and second 23, with a fraction from randomInt(29 + 26). A
                // higher rating gives a shorter time.
                int rating = bonusA[i] + bonusB[i] + baseScore[i] / 10 + (speedTable[i] >> 3) + this.bonus / 10;
                int seconds = 74 + (62 - rating);
                // minutes, seconds and a random fraction packed into one int
                nArray[i] = (0xFFFF & seconds / 60) << 16 | (0xFFFF & seconds - seconds / 60 * 60) << 8 | 0xFFFF & this.randomInt(29 + (rating >> 1));
            }
            // Every pair is compared both ways, and a swap happens when the later-compared value
            // is larger. The net effect sorts nArray ascending, so the smallest packed time comes
            // first, and labels, rows and flags move with their times.
            for (int i = 0; i < nArray.length; ++i) {
                for (int j = 0; j < nArray.length; ++j) {
                    if (i == j || nArray[j] <= nArray[i]) continue;
                    int time = nArray[i];
                    String string = this.itemLabels[i];
                    int row = this.itemRows[i];
                    int flag = this.itemFlags[i];
                    nArray[i] = nArray[j];
                    this.itemLabels[i] = this.itemLabels[j];
                    this.itemRows[i] = this.itemRows[j];
                    this.itemFlags[i] = this.itemFlags[j];
                    nArray[j] = time;
                    this.itemLabels[j] = string;
                    this.itemRows[j] = row;
                    this.itemFlags[j] = flag;
                }
            }
            // ranking is set before switchMode so the mode change sees the table as a ranking.
            // Screen 11 clears it again.
            this.ranking = true;
            this.switchMode(1);
        } else if (this.screen == 81) {
            this.backgroundImage = this.loadImage("CGS");
            if (this.cursorPosition[0] == 1) {
                this.backgroundImage = this.loadAltImage("CGS", "CSS");
            } else if (this.cursorPosition[0] == 2) {
                this.backgroundImage = this.loadAltImage("CGS", "CBS");
            }
            String string = this.getString(198 + this.cursorPosition[0]);
            this.wrappedLines = this.wrapText(string, this.screenWidth - (this.margin << 1), 8, 0, 1, ' ');
            // Multiplication binds before the shift, so this is lines times lineSpacing times 2.
            // wrappedLines is then reused for the header text.
            int textHeight = this.wrappedLines.length * this.lineSpacing << 1;
            this.wrappedLines = this.wrapText(this.getString(197), this.screenWidth - (this.margin << 1), 0, 0, 1, ' ');
            this.lineGap = this.screenHeight - this.topY - this.barHeight - this.wrappedLines.length * this.boldClipHeight - this.backgroundImage.getHeight() - textHeight;
            int textY = this.topY + this.wrappedLines.length * this.boldClipHeight + this.backgroundImage.getHeight();
            // A quarter of the leftover height becomes lineGap, and the text box starts two gaps
            // below the picture.
            this.lineGap >>= 2;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            textY += this.lineGap << 1;
            this.marquee.setup(string, this.margin, textY, this.screenWidth - (this.margin << 1) - 2, textHeight + (this.lineGap << 1), 8, 0, 1, 0);
            this.setStatusText(3, -1, -1, false);
        } else if (this.screen == 82) {
            this.backgroundImage = this.loadImage("CGT");
            if (this.cursorPosition[1] == 1) {
                this.backgroundImage = this.loadAltImage("CGT", "CST");
            } else if (this.cursorPosition[1] == 2) {
                this.backgroundImage = this.loadAltImage("CGT", "CBT");
            }
            String string = this.getString(201 + this.cursorPosition[1]);
            this.wrappedLines = this.wrapText(string, this.screenWidth - (this.margin << 1), 8, 0, 1, ' ');
            int textHeight = this.wrappedLines.length * this.lineSpacing << 1;
            this.wrappedLines = this.wrapText(this.getString(197), this.screenWidth - (this.margin << 1), 0, 0, 1, ' ');
            int textY = this.topY + this.wrappedLines.length * this.boldClipHeight + this.backgroundImage.getHeight();
            this.lineGap = this.screenHeight - this.topY - this.barHeight - this.wrappedLines.length * this.boldClipHeight - this.backgroundImage.getHeight() - textHeight;
            this.lineGap >>= 2;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            textY += this.lineGap << 1;
            this.marquee.setup(string, this.margin, textY, this.screenWidth - (this.margin << 1) - 2, textHeight + (this.lineGap << 1), 8, 0, 1, 0);
            this.setStatusText(3, -1, -1, false);
        } else if (this.screen == 78) {
            String string = this.getString(135);
            String string10 = this.getString(136) + " " + Integer.toString(this.gameCount) + " " + this.getString(137);
            String string11 = this.getString(138);
            this.marquee.setup(string11, this.margin, this.screenHeight, this.screenWidth - (this.margin << 1), 0, 0, 0, 1, 0);
            this.wrappedLines = this.wrapText(string, this.screenWidth - (this.margin << 2), 0, 0, 1, ' ');
            String[] stringArray = this.wrapText(string10, this.screenWidth - (this.margin << 2), 0, 0, 1, ' ');
            int textTop = this.topY + this.boldClipHeight + (this.wrappedLines.length + stringArray.length) * this.boldClipHeight + this.boldClipHeight;
            int boxHeight = this.screenHeight - (this.margin << 1) - textTop;
            // The box is capped: when taller than half the screen it becomes half the screen minus
            // two margins. One third of the remaining space is used twice to place it below the
            // headers.
            if (boxHeight > this.screenHeight >> 1) {
                boxHeight = (this.screenHeight >> 1) - (this.margin << 1);
            }
            int gap = (this.screenHeight - boxHeight - textTop) / 3;
            if (gap < 0) {
                gap = 0;
            }
            this.marquee.setup(string11, this.margin, textTop + (gap << 1), this.screenWidth - (this.margin << 1), boxHeight, 0, 0, 1, 0);
            this.setStatusText(3, -1, -1, false);
        } else if (this.screen == 11) {
            if (this.nameEntryMode == 1) {
                this.select(0);
            }
            this.cursorIndex2 = 0;
            this.colPage = 0;
            this.dragDone = false;
            this.flipY = false;
            this.columns = 3;
            this.difficulty = 0;
            if (this.itemLabels == null) {
                this.itemLabels = new String[24];
            }
            if (this.itemFlags2 == null) {
                this.itemFlags2 = new int[24];
            }
            if (this.itemRows == null) {
                this.itemRows = new int[24];
            }
            if (this.itemFlags == null) {
                this.itemFlags = new int[24];
            }
            if (this.cellLabels == null) {
                this.cellLabels = new String[12];
            }
            if (this.cellGroups == null) {
                this.cellGroups = new int[12];
            }
            if (this.cellFlags2 == null) {
                this.cellFlags2 = new int[12];
            }
            int visibleRows = (this.screenHeight - this.lineSpacing - this.topY - this.lineSpacing - this.barHeight) / (this.boldClipHeight << 1);
            if (this.itemFlags.length > visibleRows) {
                this.maxScroll = this.itemFlags.length - visibleRows;
            } else {
                this.maxScroll = 0;
            }
            for (int i = 0; i < this.itemFlags.length; ++i) {
                if (this.itemFlags[i] != this.hiddenValue) continue;
                if (i >= visibleRows) {
                    this.cursorIndex2 = i;
                }
                if (i <= this.maxScroll) continue;
                this.cursorIndex2 = this.maxScroll;
            }
            int itemIndex = 0;
            int rowHeight = this.boldClipHeight << 1;
            int padding = this.margin << 1;
            int columnWidth = (this.screenWidth - this.margin >> 1) - 2;
            int selected = 0;
            this.helpPanel.init(24, (this.margin >> 1) + 2, this.topY + 4, this.screenWidth - this.margin - 4, this.screenHeight - this.topY - this.barHeight - (this.lineSpacing >> 1) - 5, 0);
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
                // of the last hiddenValue match, or 0 when none matches.
                this.helpPanel.addItem(itemIndex++, (i & 1) == 1 ? 0 : columnWidth, itemY, columnWidth, rowHeight, null, "" + (i + 1) + ". " + this.itemLabels[i] + "\\N" + time, true, 1 | 0x20 | 0x40, this.itemFlags[i] == this.hiddenValue);
                if (this.itemFlags[i] != this.hiddenValue) continue;
                selected = itemIndex - 1;
            }
            this.helpPanel.scrollToItem(selected);
            this.ranking = false;
            this.setStatusText(3, -1, -1, false);
        } else if (this.screen == 21) {
            this.cursorStep = 0;
            if (this.cursorPosition[0] == 1) {
                this.backgroundImage = this.loadAltImage("CGS", "CSS");
            } else if (this.cursorPosition[0] == 2) {
                this.backgroundImage = this.loadAltImage("CGS", "CBS");
            } else if (this.cursorPosition[0] == 0) {
                this.backgroundImage = this.loadImage("CGS");
            } else {
                this.backgroundImage = this.loadAltImage("CGS", "CGRS");
            }
            if (this.cursorPosition[this.cursorStep] == -1) {
                this.wrappedLines = this.wrapText(this.getString(240 + this.cursorStep), this.screenWidth - this.margin - (this.margin << 1), 8, 0, 0, ' ');
            } else {
                this.wrappedLines = this.wrapText(this.getString(180 + this.cursorPosition[this.cursorStep]) + " " + this.getString(240 + this.cursorStep), this.screenWidth - this.margin - (this.margin << 1), 8, 0, 0, ' ');
            }
            this.iconImage = this.loadImage("LCK");
            // dragLimit holds the picture height here, not a scroll limit.
            this.dragLimit = this.backgroundImage.getHeight();
            // The content area is split so the text box takes what is left below two thirds.
            // Example: an area of 276 and lineSpacing 10 give upperHeight 82 and a 112-pixel box.
            int upperHeight = (this.screenHeight - this.topY - this.barHeight) / 3 - this.lineSpacing;
            int boxHeight = this.screenHeight - this.topY - this.barHeight - (upperHeight << 1);
            this.lineGap = (this.screenHeight - this.topY - this.barHeight - boxHeight - this.dragLimit - this.wrappedLines.length * this.lineSpacing) / 3;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            String string = this.getString(132 + this.cursorStep);
            if (this.cursorPosition[this.cursorStep] == -1) {
                string = this.getString(238 + this.cursorStep);
            }
            this.marquee.setup(string, this.margin, this.topY + (upperHeight << 1), this.screenWidth - (this.margin << 1), boxHeight + (this.lineSpacing >> 1), 8, 0, 1, 0);
            this.setStatusText(-1, 5, -1, false);
        } else if (this.screen == 72) {
            this.cursorIndex3 = 0;
            this.backgroundImage = this.loadImage("GD");
            String string = this.getString(53 + this.cursorIndex3);
            String string14 = this.getString(124 + this.cursorIndex3);
            byte rowHeight = this.boldClipHeight;
            int upperHeight = (this.screenHeight - this.topY - this.barHeight) / 3 - this.lineSpacing;
            int boxHeight = this.screenHeight - this.topY - this.barHeight - (upperHeight << 1);
            this.wrappedLines = this.wrapText(string, this.screenWidth - (this.margin << 2), 0, 0, 1, ' ');
            this.marquee.setup(string14, this.margin, this.topY + (upperHeight << 1), this.screenWidth - (this.margin << 1), boxHeight + (this.lineSpacing >> 1), 8, 0, 1, 0);
            this.lineGap = (this.screenHeight - this.topY - this.barHeight - boxHeight - this.backgroundImage.getHeight() - this.wrappedLines.length * rowHeight) / 3;
            // On screens 128 pixels tall or shorter, the gap assumes three title rows instead of
            // the wrapped count.
            if (this.screenHeight <= 128) {
                this.lineGap = (this.screenHeight - this.topY - this.barHeight - boxHeight - this.backgroundImage.getHeight() - 3 * rowHeight) / 3;
            }
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            this.setStatusText(-1, 5, -1, false);
        } else if (this.screen == 20) {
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
            this.selectById(this.pageStyle);
            this.configure(this.margin >> 1, this.topY + (this.buttonIndex >> 1), this.screenWidth - this.margin, this.screenHeight - this.topY - this.buttonIndex - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.pageStyle, 1, null, null, true, true);
            stringArray = null;
        } else if (this.screen == 76) {
            if (this.cellLabels == null) {
                this.cellLabels = new String[12];
            }
            if (this.cellGroups == null) {
                this.cellGroups = new int[12];
            }
            this.clearPending = true;
            this.caretPos = 0;
            for (int i = 0; i < this.nameChars.length; ++i) {
                this.nameChars[i] = ' ';
            }
            this.cursorPos = 0;
            this.editing2 = false;
            this.cellIndex = 0;
            for (int i = 0; i < 12; ++i) {
                this.cellLabels[i] = this.cellNames[i];
            }
            for (int i = 0; i < this.cellLabels[0].length(); ++i) {
                if (i >= 10) continue;
                this.nameChars[i] = this.cellLabels[0].charAt(i);
            }
            for (int i = this.cellLabels[0].length(); i < this.nameChars.length; ++i) {
                this.nameChars[i] = ' ';
            }
            byte rowHeight = this.boldClipHeight;
            int contentTop = this.topY + (rowHeight << 2) + (this.margin << 1) + rowHeight;
            // The height left after the header, four bold rows, two margins and two more bold rows
            // is split into five gaps.
            this.lineGap = (this.screenHeight - this.margin - (this.topY + (rowHeight << 2) + (this.margin << 1) + (rowHeight << 1))) / 5;
            if (this.lineGap < 0) {
                this.lineGap = 0;
            }
            this.setStatusText(3, 5, -1, false);
        } else if (this.screen == 77) {
            storeInt(10, -1);
            for (int i = 0; i < 24; ++i) {
                if (i == this.hiddenValue) continue;
                this.names[i] = this.getString(141 + i);
            }
            // Slots 200 to 439 hold ten records per item. The hiddenValue item's block is kept.
            // Example: hiddenValue 3 keeps slots 230 to 239.
            for (int i = 0; i < 240; ++i) {
                if (i / 10 == this.hiddenValue) continue;
                storeInt(200 + i, -1);
            }
            for (int i = 0; i < 12; ++i) {
                this.cellNames[i] = this.getString(165 + i);
            }
            for (int i = 0; i < 120; ++i) {
                storeInt(441 + i, -1);
            }
            this.saveState();
        } else if (this.screen == 9) {
            this.select(0);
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
            if (loadInt(10) == 1) {
                ++count;
            }
            String[] stringArray = new String[count];
            int pos = 0;
            stringArray[pos] = this.getString(247);
            this.itemIds[pos++] = 31;
            this.coins = loadInt(11);
            // The coin count is read from slot 11 and shown in the row label, so it is current
            // when the list is built.
            stringArray[pos] = this.getString(105) + " " + Integer.toString(this.coins);
            this.itemIds[pos++] = 74;
            stringArray[pos] = this.getString(117);
            this.itemIds[pos++] = 76;
            if (loadInt(10) == 1) {
                stringArray[pos] = this.getString(118);
                this.itemIds[pos++] = 77;
            }
            if (!this.enabled) {
                stringArray[pos] = this.getString(11) + " " + this.getString(14);
            } else {
                stringArray[pos] = this.nameEntryMode == 1 ? this.getString(12) : this.getString(13);
            }
            this.itemIds[pos++] = 6;
            if (languages > 1) {
                stringArray[pos] = this.getString(42);
                this.itemIds[pos++] = 2;
            }
            stringArray[pos] = this.getString(52);
            this.itemIds[pos++] = 58;
            this.selectById(this.pageStyle);
            this.configure(this.margin >> 1, this.topY + (this.buttonIndex >> 1), this.screenWidth - this.margin, this.screenHeight - this.topY - this.buttonIndex - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.pageStyle, 1, null, null, true, true);
            this.setStatusText(3, 5, -1, false);
            stringArray = null;
        } else if (this.screen == 31) {
            String[] stringArray = new String[3];
            int pos = 0;
            stringArray[pos] = this.getString(248);
            this.itemIds[pos++] = 31;
            stringArray[pos] = this.getString(249);
            this.itemIds[pos++] = 31;
            stringArray[pos] = this.getString(250);
            this.itemIds[pos++] = 31;
            this.cursorIndex = loadInt(4);
            this.pageStyle = this.cursorIndex;
            this.configure(this.margin >> 1, this.topY + (this.buttonIndex >> 1), this.screenWidth - this.margin, this.screenHeight - this.topY - this.buttonIndex - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.pageStyle, 1, null, null, true, true);
            this.setStatusText(3, 5, -1, false);
            stringArray = null;
        } else if (this.screen == 58) {
            if (loadInt(6) == 1) {
                if (this.itemLabels == null) {
                    this.itemLabels = new String[24];
                }
                if (this.itemFlags2 == null) {
                    this.itemFlags2 = new int[24];
                }
                if (this.itemRows == null) {
                    this.itemRows = new int[24];
                }
                if (this.itemFlags == null) {
                    this.itemFlags = new int[24];
                }
                if (this.cellLabels == null) {
                    this.cellLabels = new String[12];
                }
                if (this.cellGroups == null) {
                    this.cellGroups = new int[12];
                }
                if (this.cellFlags2 == null) {
                    this.cellFlags2 = new int[12];
                }
                // hiddenValue must be read from slot 8 before the resets, because it picks which
                // name to restore and which record block to clear. It is set to -1 only
                // afterwards.
                this.hiddenValue = loadInt(8);
                storeInt(6, 0);
                this.allUnlocked = false;
                storeInt(98, -1);
                storeInt(99, -1);
                storeInt(5, 0);
                for (int i = 0; i < 2; ++i) {
                    this.cursorPosition[i] = -1;
                }
                for (int i = 0; i < 28; ++i) {
                    this.unlockedFlags[i] = false;
                    storeInt(70 + i, -1);
                }
                for (int i = 0; i < this.counters.length; ++i) {
                    storeInt(100 + i, 0);
                }
                this.names[this.hiddenValue] = this.getString(141 + this.hiddenValue);
                for (int i = 0; i < 10; ++i) {
                    storeInt(200 + this.hiddenValue * 10 + i, -1);
                }
                // The defaults put item i at position i, with row and group i >> 1, and zero its
                // per-item flags, slots 34 to 57 and best time.
                for (int i = 0; i < 24; ++i) {
                    this.itemLabels[i] = this.names[i];
                    this.groupOfItem[i] = i >> 1;
                    this.itemRows[i] = i >> 1;
                    this.itemFlags[i] = i;
                    this.itemFlags2[i] = 0;
                    storeInt(34 + i, 0);
                    this.bestTimes[i] = 0;
                }
                for (int i = 0; i < 12; ++i) {
                    this.cellLabels[i] = this.cellNames[i];
                    this.cellGroups[i] = i;
                    this.cellFlags2[i] = 0;
                    storeInt(58 + i, 0);
                    this.cellValues[i] = 0;
                }
                storeInt(8, -1);
                storeInt(9, -1);
                this.hiddenValue = -1;
                this.cellIndex = -1;
                // The per-language count is 8, 8, 9, 16, 8 or 12 for indices 0 to 5, and 8 for
                // anything else. It is stored in slot 12.
                if (this.langIndex == 0) {
                    this.levelCount = 8;
                } else if (this.langIndex == 1) {
                    this.levelCount = 8;
                } else if (this.langIndex == 2) {
                    this.levelCount = 9;
                } else if (this.langIndex == 3) {
                    this.levelCount = 16;
                } else if (this.langIndex == 4) {
                    this.levelCount = 8;
                } else if (this.langIndex == 5) {
                    this.levelCount = 12;
                } else {
                    this.levelCount = 8;
                }
                storeInt(12, this.levelCount);
                this.saveState();
            }
        } else if (this.screen == 13) {
            // Screen 13 builds its text from the standard MIDlet-Name and MIDlet-Version
            // attributes, a notice when audio is on, and string 20.
            this.setStatusText(-1, 5, -1, false);
            String string = this.midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + this.getString(223) + " " + this.midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
            if (this.audioOn) {
                string = string + this.getString(33) + "\\N\\N";
            }
            String string15 = string + this.getString(20);
            String[] stringArray = this.wrapText(string15, this.screenWidth, 16, 0, 3, ' ');
            boolean bl = false;
            // The text is wrapped at full width only to test whether any line would exceed the
            // width minus the margin. If one would, a line break marker is inserted after every @.
            for (int i = 0; i < stringArray.length; ++i) {
                if (this.measureText(stringArray[i], 0, false) <= this.screenWidth - this.margin) continue;
                bl = true;
            }
            stringArray = null;
            String string16 = "";
            if (bl) {
                String string17 = string15;
                for (int i = 0; i < string17.length(); ++i) {
                    if (string17.charAt(i) == '@') {
                        string16 = string16 + "@\\N";
                        continue;
                    }
                    string16 = string16 + string17.charAt(i);
                }
            } else {
                string16 = string15;
            }
            // replaceSegment is called with the <V> marker and the upper-cased MIDlet-Vendor
            // attribute before the text is shown.
            String string18 = this.replaceSegment(string16, "<V>", this.midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            this.marquee.setup(string18, this.margin, this.topY, this.screenWidth - (this.margin << 1), this.screenHeight - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.screen == 14) {
            this.setStatusText(-1, 5, -1, false);
            String string = this.getString(49);
            this.marquee.setup(string, this.margin, this.topY, this.screenWidth - (this.margin << 1), this.screenHeight - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.screen == 87) {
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
            this.marquee.setup(string29, this.margin, this.topY, this.screenWidth - (this.margin << 1), this.screenHeight - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.screen == 66) {
            this.setStatusText(-1, 5, -1, false);
            String string = this.getString(217);
            String string30 = this.replaceSegment(string, "<A>", "<AE>", true);
            String string31 = string30 + this.replaceSegment(string, "<B>", "<BE>", true);
            String string32 = string31 + this.replaceSegment(string, "<C>", "<CE>", true);
            this.marquee.setup(string32, this.margin, this.topY, this.screenWidth - (this.margin << 1), this.screenHeight - this.topY - this.barHeight, 8, 0, 1, 0);
        } else if (this.screen == 23) {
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
            this.selectById(this.pageStyle);
            this.configure(this.margin >> 1, this.topY, this.screenWidth - this.margin, this.screenHeight - this.topY - this.barHeight, stringArray, 3, 0, 0, 0, 2, this.pageStyle, 1, null, null, true, true);
            stringArray = null;
        } else if (this.screen == 90) {
            String string = this.getString(38);
            int star = string.indexOf('*');
            int hash = string.indexOf('#');
            boolean bl = this.hasBuyUrl();
            String string33 = string.substring(0, star);
            string33 = string33 + string.substring((bl ? star : hash) + 1, bl ? hash : string.length());
            this.marquee.setup(string33, this.margin, this.barHeight, this.screenWidth - (this.margin << 1), this.screenHeight - (this.barHeight << 1), 16, 0, 1, 0);
            this.lastText = string33;
            // The left soft key appears only with a buy URL. The right key's label depends on
            // whether the previous list was screen 8's.
            this.setStatusText(bl ? 40 : -1, this.buyState == 8 ? 5 : 4, -1, false);
            this.clearSelection();
        } else if (this.screen == 59) {
            this.clearSelection();
            this.iconImage1 = this.loadImage("L2");
            this.marquee.setup("WWW.PUBLISHER.EXAMPLE\\N@ PUBLISHER", 1, this.iconImage1.getHeight() + 1, this.screenWidth - 2, this.screenHeight - this.iconImage1.getHeight() - this.barHeight - 2, 8, 0, 1, 0);
        } else if (this.screen == 65) {
            this.clearSelection();
            try {
                // Opens the URL stored under C2M-URL- plus the current locale code. leaveScreen
                // runs whether the request succeeds or throws.
                this.midlet.platformRequest(this.midlet.getAppProperty("C2M-URL-" + localeCodes[this.langIndex]));
                this.leaveScreen();
            }
            catch (Throwable throwable) {
                this.leaveScreen();
            }
        } else if (this.screen == 22) {
            // Screen 22 flushes the stored values before clearing the selection and leaving.
            this.saveState();
            this.clearSelection();
            this.leaveScreen();
        }
        // Reached by every screen except the diversion to screen 7 and the early returns on
        // screens 2 and 83.
        this.screenReady = true;
    }

}
