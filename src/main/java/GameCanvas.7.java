/*
 * Draws every menu and info screen of the game into a MIDP Graphics context, picking the layout
 * from screenId on each call. renderScreen resets the clip, handles a blank-screen mode, then runs
 * three separate if/else chains keyed on screenId. Each branch usually draws a title with
 * drawMessage and then its body, either through helpers such as paintItems, drawTable and
 * MarqueeText.paint, or as hand-placed text, images and 2-pixel separator bars. Rows are stacked
 * downward from topY using lineGap, lineSpacing and boldClipHeight, and the low bits of cellX
 * drive blinking arrows and prompts. After the body come the soft-key bar when hasTiledBackground
 * is set, an overlay for screen 19, and page dots for screens 72, 21 and 24. All layout state
 * lives in fields that other code fills before painting; painting itself changes only dragLimit
 * and busy2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses screenWidth, screenHeight, screenId, blankScreen and the text helpers without declaring
 * them, so they are inherited from GameBase; every field below is only read here apart from
 * dragLimit and busy2.
 */
public class GameCanvas extends GameBase {
    /**
     * Row advance for ordinary text lines; on screen 64 it also sets the minimum loading-bar
     * height, lineSpacing + 4.
     */
    public byte lineSpacing;

    /**
     * Height of bold text, used as textHeight in most layouts; screen 84 steps its lines by 1.5
     * times this value.
     */
    public byte boldClipHeight;

    /**
     * Sprite frames for screen 10, drawn at frame levelCount and centred using that frame's scaled
     * width.
     */
    public SpriteFrames flagStore;

    /**
     * Image centred on screens 3, 5 and 59; screens 3 and 59 draw it without a null check, so it
     * must be loaded before those screens paint.
     */
    private Image iconImage1;

    /**
     * Optional image drawn at topY / 4 on screens 5 and 64; on screen 64 its height also pushes
     * the text panel down.
     */
    private Image logoImage;

    /**
     * Optional image placed under the help lines on screen 84.
     */
    private Image hintImage;

    /**
     * Icon that blinks in the path band on screen 24 when the selected state is past the level
     * limit.
     */
    private Image iconImage;

    /**
     * Its width sets the spacing of all three slots in the cost rows, so checkOnImage is laid out
     * as if it had the same size.
     */
    private Image checkOffImage;

    private Image checkOnImage;

    /**
     * Sprite strip for the soft keys: the left key shows its first quarter, and the right key
     * shows its last quarter when alignment is 5 and its second quarter otherwise.
     */
    private Image helpString;

    /**
     * Shared image for screens 21, 72 and 81/82; on screen 72 it holds two halves side by side.
     */
    public Image bgImage;

    /**
     * Page index on screen 21: the left arrow is hidden at 0 and the right arrow at 1, which
     * matches the two page dots drawn for that screen.
     */
    private int cursorStep;

    /**
     * Selected entry on screens 24 and 70; it picks the gridCells row and the title string 55 +
     * currentState, and screen 24 shows it as one of 20 page dots.
     */
    private int currentState;

    /**
     * Entry index on screen 72, from 0 to 27; it indexes unlockedFlags and picks which of the 28
     * page dots is current.
     */
    private int cursorIndex3;

    /**
     * Indexed by cursorIndex3; false makes screen 72 show the right half of bgImage instead of the
     * left.
     */
    public boolean[] unlockedFlags;

    /**
     * When set, screens 69 and 83 show title string 41 instead of 110 or 109.
     */
    private boolean allUnlocked;

    private String[] dates;

    /**
     * Height of the panel drawn behind mainText on screen 64.
     */
    private int contentHeight;

    /**
     * Selected row on screen 76: 0 highlights the name, and 1 and 2 highlight the first and second
     * grouped label.
     */
    private int cursorPos;

    /**
     * On screen 76 it opens the character picker and hides the name arrows; on screen 10 it
     * replaces cellNames with the editable nameChars row.
     */
    private boolean editing2;

    /**
     * Page on screen 70: page 0 uses string 23 and shows only the right arrow, later pages show
     * the left arrow, and page 1 prints a cost of 1 instead of coins.
     */
    private int optionPage;

    /**
     * Moves the blinking arrows on screens 24 and 70 from the title or track row down to the coin
     * row, and swaps which of those rows gets style 12.
     */
    private boolean compactLayout;

    private int gameCount;

    /**
     * Vertical padding between sections; separator bars sit one lineGap above the row that follows
     * them.
     */
    private int lineGap;

    /**
     * On screen 21 it is the height of the image band; on screen 10 it adds half of itself before
     * the text and a quarter before the separators.
     */
    private int dragLimit;

    /**
     * Indexed [currentState][slot]; each value is printed with a "C" suffix under one of the three
     * check images.
     */
    private int[][] gridCells;

    /**
     * Row of ROW_PATTERNS used for the three slots; it must lie in 0..6.
     */
    private int currentTrack;

    /**
     * Each row gives, for three slots, 1 to draw checkOnImage and 0 to draw checkOffImage; row 5,
     * {1, 1, 0}, draws the first two slots on and the third off.
     */
    public static final int[][] ROW_PATTERNS = new int[][] { { 1, 1, 1 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 0, 0, 0 }, { 1, 1, 0 }, { 0, 1, 1 } };

    /**
     * Screen 10 mode flag: when false the nameChars row is drawn with a caret and arrows, and when
     * true the alphaChars row is drawn plainly and the arrows move to lower rows.
     */
    private boolean editing;

    /**
     * While editing on screen 10, false puts the arrows on the flag row and true puts them on the
     * colour or name row.
     */
    private boolean cellEditing;

    /**
     * On screen 10 it highlights the save choice with style 12, adds arrows beside it, and
     * suppresses the colour and name-row arrows.
     */
    private boolean confirmMode;

    /**
     * Tile repeated left to right along the bottom edge as the soft-key bar background.
     */
    private Image rgImage;

    /**
     * Column count handed to drawTable on screens 68, 83 and 69.
     */
    private int columns;

    /**
     * Left swatch colour for each cellIndex; colorB holds the right swatch colour for the same
     * index.
     */
    private int[] bgColors;

    private int[] colorB;

    /**
     * Labels grouped by groupOfItem; screen 76 lists those whose group equals cellIndex.
     */
    public String[] cellLabels;

    private String[] itemLabels;

    private int[] itemFlags2;

    private int[] itemFlags;

    private int[] itemRows;

    /**
     * Parallel to cellLabels; screen 76 stores matches in a two-element array, so more than two
     * items in one group would throw ArrayIndexOutOfBoundsException.
     */
    private int[] groupOfItem;

    private int[] itemValues;

    private int[] cellFlags2;

    /**
     * Name shown under the colour swatches on screen 10 while editing2 is false.
     */
    private String[] cellNames;

    /**
     * Title on screen 76 and labels for the screen 69 table, indexed by cellIndex.
     */
    private String[] names;

    private int[] cellGroups;

    /**
     * Fixed ten-character buffer drawn one character per cell of "W" width, so its length must
     * stay 10 to match the drawing loops.
     */
    private char[] nameChars = new char[10];

    /**
     * Selected colour or group index shared by screens 10, 69 and 76; screen 76 hides its arrows
     * at 0 and 11, so it ranges 0..11 there.
     */
    public int cellIndex;

    /**
     * Passed to drawTable as the argument after the column count on screens 68, 83 and 61.
     */
    private int hiddenValue;

    /**
     * Frame of flagStore drawn on screen 10.
     */
    private int levelCount;

    /**
     * Caret column in the ten-character rows, 0..9; it selects the highlighted character and the
     * position of the "{" marker.
     */
    private int caretPos;

    private char[] alphaChars = new char[10];

    /**
     * Frame counter: (cellX & 7) > 3 is true for 4 of every 8 values, so blinking arrows and
     * prompts show half the time; screen 84 also times its staged hints against it.
     */
    public int cellX;

    /**
     * Loading progress: the bar shows cellY + 1 steps, capped at 12 on screen 1 and at 7 on screen
     * 64.
     */
    private int cellY;

    /**
     * Height of the soft-key bar; screen 64 uses half of it for its progress bar.
     */
    public int barHeight;

    /**
     * Y where content starts below the title.
     */
    private int topY;

    /**
     * Horizontal inset for the arrow glyphs and the size unit of the colour swatches, which are 2
     * * margin squares.
     */
    public int margin;

    /**
     * Text already wrapped into lines before painting, read by screens 10, 21, 33, 72, 78 and
     * 81/82.
     */
    private String[] wrappedLines;

    /**
     * A value of 9 switches the screen 2 title to string 120.
     */
    private int buyState;

    /**
     * Screen 19 still paints the dialog underneath its overlay when lastScreen is 60.
     */
    private int lastScreen;

    /**
     * When set, screen 60 skips painting the dialog.
     */
    public boolean busy;

    public MarqueeText mainText;

    /**
     * A value of 5 selects the last quarter of helpString for the right soft key.
     */
    private int alignment;

    private boolean drawBarBackground;

    /**
     * Left soft-key label; it is drawn only when it is not "".
     */
    private String lastText2;

    /**
     * Right soft-key label, drawn right-aligned.
     */
    private String dialogText;

    /**
     * Centred bar message; when it is not "" it replaces both soft keys.
     */
    private String dialogBackup;

    /**
     * Gates the whole soft-key bar at the bottom of the screen.
     */
    private boolean hasTiledBackground;

    /**
     * When set, the centred bar message blinks with cellX.
     */
    private boolean blinkHidden;

    /**
     * Race screen painted on screen 60 and behind the staged hints on screen 84.
     */
    RaceScreen dialog;

    /**
     * Top and height of the panel drawn by the screen 19 overlay.
     */
    private int bottomY;

    private int bottomHeight;

    /**
     * Colour table: index 4 fills separator bars, and indexes 20 and 21 are the gradient ends of
     * the soft-key bar.
     */
    public int[] palette = new int[26];

    /**
     * Image centred above the progress bar on screen 1.
     */
    private Image arrowImage;

    /**
     * Makes the screen 19 overlay paint mainText instead of paintItems.
     */
    public boolean hasSoftkeys;

    /**
     * Number printed after string 105 in the cost rows of screens 24 and 70.
     */
    private int coins;

    /**
     * Offset from string 248 that gives the save choice shown on screen 10.
     */
    private int cursorIndex;

    private ScrollPanel helpPanel;

    private String[] helpLines;

    /**
     * Screen 84 draws its panel at lineTop and passes lineBottom as the panel height.
     */
    private int lineTop;

    private int lineBottom;

    /**
     * Painted only in blank-screen mode, over the black fill.
     */
    private MarqueeText currentDialog;

    /**
     * Frame value of cellX at which the staged hints on screen 84 start; -1 turns them off.
     */
    private int exitTimer;

    private boolean exitPending;

    /**
     * Cleared on every frame that paints the screen 84 staged hints.
     */
    public boolean busy2;

    /**
     * When set, suppresses the footer texts on screen 59.
     */
    public boolean hideFooter;

    /**
     * Flat list of points stored as x, y and size triples relative to the path origin; the first
     * triple is the starting point.
     */
    private int[] arrowPath;

    private int charSlot = 8;

    /**
     * Paints one frame for the current screenId. The three chains starting at screens 24, 32 and
     * 72 are independent, so at most one branch of each runs. The soft-key bar, the screen 19
     * overlay and the page dots are drawn afterwards, on top of the screen body.
     */
    public void renderScreen(Graphics g) {
        // The clip is reset first because branches narrow it, for example to a bar strip or half
        // of an image, and a narrowed clip would carry into the next frame.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // Blank mode paints black with only currentDialog on it and returns early; screen 3 is
        // exempt and is drawn normally.
        if (blankScreen && this.screenId != 3) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.currentDialog != null)
                this.currentDialog.paint(g);
            return;
        }
        // Screen 24: title row, outline path, separator, then either a blinking locked notice or
        // the coin cost and three check slots.
        if (this.screenId == 24) {
            drawMessage(g, getString(46), false);
            g.setClip(0, 0, screenWidth, screenHeight);
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + this.lineGap;
            String optionsStr = getString(55 + this.currentState);
            // Shifting right by one halves the spare width to centre the text; a width of 176 and
            // text 100 wide give x = 38.
            int titleX = (screenWidth - measureText(optionsStr, font, boldflag)) >> 1;
            // The arrows sit one text row below the title plus screenWidth / 8, which is 22 pixels
            // on a 176-wide screen.
            int arrowY = y2 + (textHeight + this.lineGap) + (screenWidth >> 3);
            if (!this.compactLayout) {
                // arrows blink with the frame counter
                if ((this.cellX & 0x7) > 3) {
                    drawText(g, "<", this.margin, arrowY, 0, style, 0, 0);
                    drawText(g, ">", screenWidth - this.margin - measureText("<", font, boldflag), arrowY, font, style, 0, 0);
                }
                // Style becomes 4 only after the arrows are drawn, so the arrows keep style 0 and
                // only the title is styled when not compact.
                style = 4;
            }
            drawText(g, optionsStr, titleX, y2, font, style, 0, 0);
            int lowerStyle = 0;
            int sepY = y2 + textHeight + this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, sepY, screenWidth, 2);
            int pathTop = sepY + this.lineGap;
            int pathY = pathTop;
            // The non-short-circuit & evaluates every comparison but gives the same result as &&;
            // states 1, 2, 3, 4, 10 and 16 keep the path at pathTop, and all others move it down
            // half a text height.
            if ((this.currentState != 3)
                    & (this.currentState != 1)
                    & (this.currentState != 2)
                    & (this.currentState != 4)
                    & (this.currentState != 10)
                    & (this.currentState != 16))
                pathY += textHeight >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            // The path origin sits screenWidth / 8 left of centre, so a path about screenWidth / 4
            // wide ends up centred.
            int pathX = (screenWidth >> 1) - (screenWidth >> 3);
            int shift = 0;
            // The loop draws k segments: after the last stored point j wraps to 0, so the final
            // segment returns to the first point and the outline closes. Four triples give
            // segments 0-1, 1-2, 2-3 and 3-0.
            int k = this.arrowPath.length / 3;
            int j = 0;
            int x = (this.arrowPath[(j++)] >> shift) + pathX;
            int y = (this.arrowPath[(j++)] >> shift) + pathY;
            j++;
            g.setColor(16777215);
            // thick polyline through the path points, each point stored as x, y, size
            for (int i = 0; i < k; i++) {
                int dx = (this.arrowPath[(j++)] >> shift) + pathX;
                int dy = (this.arrowPath[(j++)] >> shift) + pathY;
                int size = this.arrowPath[(j++)] >> shift;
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
                if (j >= this.arrowPath.length)
                    j = 0;
            }
            // The path band is reserved as screenWidth / 4 high plus lineGap whatever the path's
            // real extent, so content below does not depend on the arrowPath points.
            int sep2Y = pathTop + ((screenWidth >> 2) + this.lineGap);
            g.setColor(this.palette[4]);
            g.fillRect(0, sep2Y - 2, screenWidth, 2);
            int lineY = sep2Y + this.lineGap;
            // States past levelLimit(5) show the locked notice unless levelLimit(108) returns 1;
            // every other case shows the cost block.
            if ((this.currentState > levelLimit(5)) && (levelLimit(108) != 1)) {
                if (this.iconImage != null) {
                    // The icon is centred vertically inside the screenWidth / 4 path band,
                    // measured from topY past the title and gaps.
                    int iconY = this.topY + (textHeight + this.lineGap + (this.lineGap << 1) + (((screenWidth >> 2) - this.iconImage.getHeight()) >> 1));
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if ((this.cellX & 0x7) > 3) {
                        g.drawImage(this.iconImage, (screenWidth - this.iconImage.getWidth()) >> 1, iconY, 20);
                    }
                    // lineY moves below the icon only when the icon exists; without it the notice
                    // starts just under the second separator.
                    lineY = iconY + this.iconImage.getHeight() + (textHeight >> 1);
                }
                if ((this.cellX & 0x7) > 3) {
                    drawText(g, getString(242), (screenWidth - measureText(getString(242), 0, false)) >> 1, lineY, 0, 8, 0, 0);
                }
                this.mainText.paint(g);
            } else {
                String coinstr = getString(105) + " " + Integer.toString(this.coins);
                int cxx = (screenWidth - measureText(coinstr, 0, false)) >> 1;
                // The compact layout emphasises the coin row with style 12 and puts the blinking
                // arrows beside it, raised by half a text height.
                if (this.compactLayout) {
                    drawText(g, coinstr, cxx, lineY, 0, 12, 0, 0);
                    if ((this.cellX & 0x7) > 3) {
                        drawText(g, "<", this.margin, lineY - (textHeight >> 1), 0, lowerStyle, 0, 0);
                        drawText(g, ">", screenWidth - this.margin - measureText("<", font, boldflag), lineY - (textHeight >> 1), font, lowerStyle, 0, 0);
                    }
                } else {
                    drawText(g, coinstr, cxx, lineY, 0, 8, 0, 0);
                }
                lineY += this.lineSpacing + this.lineGap;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(this.palette[4]);
                g.fillRect(0, lineY - 2, screenWidth, 2);
                lineY += this.lineGap;
                String aboutstr = getString(102);
                int awidth = measureText(aboutstr, 0, false);
                drawText(g, aboutstr, (screenWidth - awidth) >> 1, lineY, 0, 8, 0, 0);
                lineY += this.lineSpacing + this.lineGap;
                // vtotal is three slot widths plus two ">" widths, and the spare width after the
                // margins is split into six gaps, one on each side of every slot. Width 176, slot
                // 30, ">" 6 and margin 8 give vtotal 102, gap 9, x 17, a stride of 54 and slots at
                // 17, 71 and 125.
                int vtotal = 3 * this.checkOffImage.getWidth() + (measureText(">", 0, true) << 1);
                int gap = (screenWidth - vtotal - (this.margin << 1)) / 6;
                x = gap + this.margin;
                // On narrow screens a negative gap moves the first slot back to the margin, but
                // the stride still includes the negative gap, so slots sit closer together.
                if (gap < 0)
                    x = this.margin;
                for (int i = 0; i < 3; i++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Only 0 and 1 are drawn; any other pattern value leaves the slot empty but
                    // still prints its label.
                    if (ROW_PATTERNS[this.currentTrack][i] == 0) {
                        g.drawImage(this.checkOffImage, x + i * (this.checkOffImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                    } else if (ROW_PATTERNS[this.currentTrack][i] == 1) {
                        g.drawImage(this.checkOnImage, x + i * (this.checkOffImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                    }
                    // The offset centres a label as wide as "00C" under the slot, so labels of
                    // other widths are only roughly centred.
                    int off = (this.checkOffImage.getWidth() - measureText("00C", 0, false)) >> 1;
                    // ">" appears only between slots, two for three slots, and is centred
                    // vertically on the check image.
                    if (i != 2) {
                        drawText(g, ">", x + this.checkOffImage.getWidth() + gap + i * (this.checkOffImage.getWidth() + measureText(">", 0, true) + (gap << 1)), lineY + ((this.checkOffImage.getHeight() - this.boldClipHeight) >> 1), 0, 0, 0, 0);
                    }
                    drawText(g, "" + this.gridCells[this.currentState][i] + "C", x + i * (this.checkOffImage.getWidth() + (gap << 1) + measureText(">", 0, true)) + off, lineY + this.checkOffImage.getHeight() + 2 + this.lineGap, 0, 8, 0, 0);
                }
            }
        } else if ((this.screenId == 60) || ((this.screenId == 19) && (this.lastScreen == 60))) {
            // Screen 19 shares this branch when it was opened from screen 60, so the dialog stays
            // visible under the overlay drawn at the end.
            if (!this.busy)
                this.dialog.paint(g);
        } else if ((this.screenId == 1) || (this.screenId == 64)) {
            int inset = 0;
            if (this.screenId == 1) {
                // Progress uses 12 steps: cellY 5 gives cell 6, so the bar fills half of the
                // width.
                int barMax = 12;
                g.setColor(16316407);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int imageHeight = this.arrowImage.getHeight();
                int y = (screenHeight - imageHeight - (screenHeight >> 3)) >> 1;
                g.drawImage(this.arrowImage, (screenWidth - this.arrowImage.getWidth()) >> 1, y, 20);
                int barY = screenHeight - 10;
                int cell = this.cellY + 1;
                if (cell > barMax)
                    cell = barMax;
                // The clip is limited to the strip below barY so the bar cannot draw over the
                // image.
                g.setClip(0, barY, screenWidth, screenHeight);
                g.setColor(12782082);
                g.fillRect(inset, barY + 2, (screenWidth - (inset << 1)) * cell / barMax, 6);
            } else {
                // The bar is half of barHeight but at least lineSpacing + 4 tall; barHeight 20 and
                // lineSpacing 14 give 10, which is raised to 18 at y = screenHeight - 18.
                int barH = this.barHeight >> 1;
                int y = screenHeight - barH;
                if (barH < this.lineSpacing + 4) {
                    y = screenHeight - this.lineSpacing - 4;
                    barH = this.lineSpacing + 4;
                }
                int barMax = 7;
                drawMessage(g, "", true);
                g.setClip(0, 0, screenWidth, screenHeight);
                int ioff = 0;
                if (this.logoImage != null) {
                    g.drawImage(this.logoImage, (screenWidth - this.logoImage.getWidth()) >> 1, this.topY >> 2, 20);
                    ioff = this.logoImage.getHeight() + (this.topY >> 2);
                }
                String numbers = getString(196) + "...";
                int cell = this.cellY + 1;
                if (cell > barMax)
                    cell = barMax;
                // The clip starts one pixel above the bar so the white line drawn at y - 1 is
                // kept.
                g.setClip(0, y - 1, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, y, screenWidth, barH);
                g.setColor(12782082);
                g.fillRect(inset, y, (screenWidth - (inset << 1)) * cell / barMax, barH);
                g.setColor(16777215);
                g.drawLine(0, y - 1, screenWidth, y - 1);
                // The label is centred vertically in the space between the bar top and the screen
                // bottom.
                drawText(g, numbers, (screenWidth - measureText(numbers, 0, false)) >> 1, y + ((screenHeight - y - this.lineSpacing) >> 1), 1, 8, 0, 0);
                // The panel is centred in the space above the bar; adding ioff inside the halving
                // moves it down by half the logo height, and it is padded by a quarter line above.
                drawPanel(g, 0, ((screenHeight - this.barHeight - this.contentHeight + ioff) >> 1) - (this.lineSpacing >> 2), screenWidth, this.contentHeight + (this.lineSpacing >> 1));
                this.mainText.paint(g);
            }
        } else if (this.screenId == 2) {
            if (this.buyState == 9) {
                drawMessage(g, getString(120), false);
            } else {
                drawMessage(g, "", false);
            }
            paintItems(g);
        } else if (this.screenId == 3) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16711422);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.iconImage1, (screenWidth - this.iconImage1.getWidth()) >> 1, (screenHeight - this.iconImage1.getHeight()) >> 1, 20);
        } else if (this.screenId == 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.iconImage1 != null) {
                g.drawImage(this.iconImage1, (screenWidth - this.iconImage1.getWidth()) >> 1, (screenHeight - this.iconImage1.getHeight()) >> 1, 20);
            }
            if (this.logoImage != null) {
                g.drawImage(this.logoImage, (screenWidth - this.logoImage.getWidth()) >> 1, this.topY >> 2, 20);
            }
            // The mask keeps bits 0, 2 and 4 of cellX, and the result is below 8 only when bit 4
            // is clear, so the prompt shows for 16 frames and hides for 16.
            if ((this.cellX & 21) < 8) {
                String value = getString(179);
                drawText(g, value, 0, screenHeight - this.boldClipHeight - 2, 0, 8, 1, screenWidth - measureText(value, 0, false));
            }
        } else if (this.screenId == 8) {
            drawMessage(g, "", true);
            paintItems(g);
        } else if ((this.screenId == 13) || (this.screenId == 14)
                || (this.screenId == 87) || (this.screenId == 66)) {
            // Title string per screen: 13 uses 16, 14 uses 214, 87 uses 215 and 66 uses 216.
            int index = 16;
            if (this.screenId == 14) {
                index = 214;
            } else if (this.screenId == 87) {
                index = 215;
            } else if (this.screenId == 66)
                index = 216;
            drawMessage(g, getString(index), false);
            this.mainText.paint(g);
        } else if (this.screenId == 23) {
            drawMessage(g, getString(15), false);
            paintItems(g);
        } else if (this.screenId == 10) {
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
                drawText(g, this.wrappedLines[i], (screenWidth - measureText(this.wrappedLines[i], 0, false)) >> 1, y2 + i * this.lineSpacing, 0, 8, 0, 0);
            }
            // The advance covers every wrapped line plus a quarter-spacing gap between consecutive
            // lines.
            y2 += this.wrappedLines.length * this.lineSpacing + (this.wrappedLines.length - 1) * (this.lineSpacing >> 2) + this.lineGap;
            int n = (screenWidth - 10 * width) >> 1;
            if (!this.editing) {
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
                    if ((i == this.caretPos) && (!this.editing)) {
                        charStyle = 4;
                    } else {
                        charStyle = 0;
                    }
                    drawText(g, val, n + i * width + ((width - measureText(val, font, boldflag)) >> 1), y2, font, charStyle, 0, 0);
                }
                style = 0;
                if ((this.cellX & 0x7) > 3) {
                    drawText(g, "<", this.margin, y2, font, style, 0, 0);
                    drawText(g, ">", screenWidth - this.margin - measureText(">", font, boldflag), y2, font, style, 0, 0);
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
                    if (' ' == this.alphaChars[i]) {
                        val2 = str2 + " ";
                    } else {
                        val2 = str2 + this.alphaChars[i];
                    }
                    if ((i == this.caretPos) && (!this.editing)) {
                        style = 4;
                    } else {
                        style = 0;
                    }
                    drawText(g, val2, n + i * width + ((width - measureText(val2, font, boldflag)) >> 1), y2, font, style, 0, 0);
                }
            }
            y2 += textHeight + this.lineSpacing + this.lineGap + (this.dragLimit >> 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, screenWidth, 2);
            y2 += this.lineGap;
            drawText(g, getString(255), (screenWidth - measureText(getString(255), 0, false)) >> 1, y2, 0, 8, 1, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            y2 += this.lineSpacing + this.lineGap;
            // While editing, the flag row gets arrows only when cellEditing is false; the colour
            // row takes them otherwise.
            if ((this.editing) && (!this.cellEditing)) {
                int arrowY = y2;
                if ((this.cellX & 0x7) > 3) {
                    drawText(g, "<", this.margin, arrowY, font, style, 0, 0);
                    drawText(g, ">", screenWidth - this.margin - measureText(">", font, boldflag), arrowY, font, style, 0, 0);
                }
            }
            this.flagStore.drawFrameWithTransform(g, (screenWidth - this.flagStore.getScaledWidth(this.levelCount)) >> 1, y2, this.levelCount, 0);
            y2 += this.flagStore.getScaledHeight(this.levelCount) + this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, screenWidth, 2);
            y2 += this.lineGap;
            String str4 = getString(121);
            int labelX = (screenWidth - measureText(str4, 0, false)) >> 1;
            drawText(g, str4, labelX, y2, 0, 8, 0, 0);
            y2 += this.lineSpacing + this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            // The two swatches, each 2 * margin square, meet at the horizontal centre of the
            // screen.
            g.setColor(this.bgColors[this.cellIndex]);
            g.fillRect((screenWidth >> 1) - (this.margin << 1), y2, this.margin << 1, this.margin << 1);
            g.setColor(this.colorB[this.cellIndex]);
            g.fillRect(screenWidth >> 1, y2, this.margin << 1, this.margin << 1);
            // y2 advances half a swatch so the arrows below are centred on the swatches.
            y2 += this.margin;
            int m = screenWidth - measureText(">", font, boldflag) - this.margin;
            n = this.margin;
            // Swatch arrows need editing and cellEditing with neither editing2 nor confirmMode
            // set, so only one row blinks at a time.
            if ((this.editing) && (this.cellEditing) && (!this.editing2) && (!this.confirmMode) && ((this.cellX & 0x7) > 3)) {
                drawText(g, "<", n, y2 - (textHeight >> 1), font, style, 0, 0);
                drawText(g, ">", m, y2 - (textHeight >> 1), font, style, 0, 0);
            }
            y2 += this.margin + this.lineGap;
            if (!this.editing2) {
                String str5 = this.cellNames[this.cellIndex];
                drawText(g, str5, (screenWidth - measureText(str5, font, boldflag)) >> 1, y2, font, 0, 0, 0);
            } else {
                n = (screenWidth - 10 * width) >> 1;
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
                if ((this.editing) && (this.cellEditing) && (!this.confirmMode) && ((this.cellX & 0x7) > 3)) {
                    drawText(g, "<", this.margin, y2, font, arrowStyle, 0, 0);
                    drawText(g, ">", screenWidth - this.margin - measureText(">", font, boldflag), y2, font, arrowStyle, 0, 0);
                    drawText(g, "{", n + this.caretPos * width + ((width - measureText("{", font, boldflag)) >> 1), y2 + textHeight, font, arrowStyle, 1, 0);
                }
            }
            int choiceStyle = 8;
            if (this.confirmMode) {
                choiceStyle = 12;
            }
            y2 += this.lineGap + textHeight + this.lineSpacing + (this.dragLimit >> 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, screenWidth, 2);
            y2 += this.lineGap;
            String saveData = getString(247);
            drawText(g, saveData, (screenWidth - measureText(saveData, 0, false)) >> 1, y2, 0, 8, 0, 0);
            y2 += this.lineGap + this.lineSpacing;
            // The choice text comes from string 248 + cursorIndex.
            str4 = getString(248 + this.cursorIndex);
            drawText(g, str4, (screenWidth - measureText(str4, 0, false)) >> 1, y2, 0, choiceStyle, 0, 0);
            if (((this.cellX & 0x7) > 3) && (this.confirmMode)) {
                drawText(g, "<", this.margin, y2 - (this.lineSpacing >> 1), 0, 0, 0, 0);
                drawText(g, ">", screenWidth - this.margin - measureText(">", 0, true), y2 - (this.lineSpacing >> 1), 0, 0, 0, 0);
            }
        } else if ((this.screenId == 68) || (this.screenId == 83)) {
            // Screen 68 titles with string 82 + currentState; screen 83 replaces that with 41 or
            // 109.
            String str = getString(82 + this.currentState);
            if (this.screenId == 83) {
                if (this.allUnlocked)
                    str = getString(41);
                else {
                    str = getString(109);
                }
            }
            drawMessage(g, str, false);
            if (this.screenId == 68)
                drawTable(g, this.itemLabels, this.itemFlags2, this.itemRows, this.columns, this.hiddenValue, this.itemValues, true);
            else if (this.screenId == 83) {
                drawTable(g, this.itemLabels, this.itemFlags, this.itemRows, this.columns, this.hiddenValue, this.itemValues, true);
            }
        }
        // Second chain, independent of the first.
        if (this.screenId == 32) {
            drawMessage(g, getString(44), false);
            paintItems(g);
        } else if (this.screenId == 33) {
            drawMessage(g, getString(251), false);
            drawOptionRows(g, this.dates, this.wrappedLines, this.currentState);
        } else if (this.screenId == 69) {
            String str = getString(110);
            if (this.allUnlocked) {
                str = getString(41);
            }
            drawMessage(g, str, false);
            // cellGroups is passed in two argument positions.
            drawTable(g, this.names, this.cellFlags2, this.cellGroups, this.columns, this.cellIndex, this.cellGroups, false);
        } else if (this.screenId == 70) {
            // Screen 70 repeats the screen 24 layout with a track selector row, and the title adds
            // string 258.
            drawMessage(g, getString(111), false);
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + this.lineGap;
            String title = getString(55 + this.currentState) + " " + getString(258);
            drawText(g, title, (screenWidth - measureText(title, font, boldflag)) >> 1, y2, font, style, 0, 0);
            y2 += textHeight + this.lineGap;
            String trackStr = getString(234) + " " + getString(119);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 1, screenWidth, 2);
            y2 += this.lineGap;
            if (this.optionPage < 1) {
                trackStr = getString(234) + " " + getString(23);
                if (((this.cellX & 0x7) > 3) && (!this.compactLayout)) {
                    drawText(g, ">", screenWidth - this.margin - measureText("<", 0, false), y2, 0, 8, 0, 0);
                }
            }
            if ((this.optionPage > 0) && (!this.compactLayout) && ((this.cellX & 0x7) > 3)) {
                drawText(g, "<", this.margin, y2, 0, 8, 0, 0);
            }
            int trackX = (screenWidth - measureText(trackStr, 0, false)) >> 1;
            if (!this.compactLayout) {
                // Text is clipped to the screen width minus 1.5 margins and 2 pixels so it stays
                // clear of the right arrow.
                drawTextClipped(g, trackStr, trackX, y2, 0, 12, 0, 0, screenWidth - this.margin - (this.margin >> 1) - 2);
            } else {
                drawTextClipped(g, trackStr, trackX, y2, 0, 8, 0, 0, screenWidth - this.margin - (this.margin >> 1) - 2);
            }
            int pathTop = y2 + (this.lineSpacing + this.lineGap);
            int pathY;
            // Four offsets are possible. With textHeight 12 and lineGap 4: a locked state not in
            // the list gives +8, a locked listed state +5, an unlocked unlisted state +8 and an
            // unlocked listed state +2. State 16 is listed only for unlocked states.
            if ((this.currentState > levelLimit(5)) && (levelLimit(108) != 1)) {
                if ((this.currentState != 1)
                        & (this.currentState != 2)
                        & (this.currentState != 3)
                        & (this.currentState != 4)
                        & (this.currentState != 10)) {
                    pathY = pathTop + ((textHeight >> 1) + (this.lineGap >> 1));
                } else {
                    pathY = pathTop + ((textHeight >> 2) + (this.lineGap >> 1));
                }
            } else if ((this.currentState != 1)
                    & (this.currentState != 2)
                    & (this.currentState != 3)
                    & (this.currentState != 4)
                    & (this.currentState != 10)
                    & (this.currentState != 16)) {
                pathY = pathTop + ((textHeight + this.lineGap) >> 1);
            } else {
                pathY = pathTop + (this.lineGap >> 1);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            int pathX = (screenWidth >> 1) - (screenWidth >> 3);
            int shift = 0;
            int k = this.arrowPath.length / 3;
            int j = 0;
            int x = (this.arrowPath[(j++)] >> shift) + pathX;
            int y = (this.arrowPath[(j++)] >> shift) + pathY;
            j++;
            g.setColor(16777215);
            // Same closed thick outline as on screen 24, drawn from the same arrowPath points.
            for (int i = 0; i < k; i++) {
                int dx = (this.arrowPath[(j++)] >> shift) + pathX;
                int dy = (this.arrowPath[(j++)] >> shift) + pathY;
                int size = this.arrowPath[(j++)] >> shift;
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
                if (j >= this.arrowPath.length)
                    j = 0;
            }
            int lineY = pathTop + ((screenWidth >> 2) + this.lineGap);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, lineY - 1, screenWidth, 2);
            lineY += this.lineGap;
            String coinstr = getString(105) + " " + Integer.toString(this.coins);
            // Page 1 shows a fixed cost of 1 instead of coins.
            if (this.optionPage == 1) {
                coinstr = getString(105) + " 1";
            }
            int cxx = (screenWidth - measureText(coinstr, 0, false)) >> 1;
            if (!this.compactLayout) {
                drawText(g, coinstr, cxx, lineY, 0, 8, 0, 0);
            } else {
                drawText(g, coinstr, cxx, lineY, 0, 12, 0, 0);
            }
            if ((this.compactLayout) && (this.optionPage != 1) && ((this.cellX & 0x7) > 3)) {
                drawText(g, ">", screenWidth - this.margin - measureText("<", 0, false), lineY, 0, 8, 0, 0);
                drawText(g, "<", this.margin, lineY, 0, 8, 0, 0);
            }
            lineY += this.lineSpacing + this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, lineY - 1, screenWidth, 2);
            lineY += this.lineGap;
            String aboutstr = getString(102);
            int awidth = measureText(aboutstr, 0, false);
            drawText(g, aboutstr, (screenWidth - awidth) >> 1, lineY, 0, 8, 0, 0);
            lineY += this.lineSpacing + this.lineGap;
            int vtotal = 3 * this.checkOffImage.getWidth() + (measureText(">", 0, true) << 1);
            int gap = (screenWidth - vtotal - (this.margin << 1)) / 6;
            x = gap + this.margin;
            if (gap < 0)
                x = this.margin;
            for (int i = 0; i < 3; i++) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (ROW_PATTERNS[this.currentTrack][i] == 0) {
                    g.drawImage(this.checkOffImage, x + i * (this.checkOffImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                } else if (ROW_PATTERNS[this.currentTrack][i] == 1) {
                    g.drawImage(this.checkOnImage, x + i * (this.checkOffImage.getWidth() + (gap << 1) + measureText(">", 0, true)), lineY, 20);
                }
                int off = (this.checkOffImage.getWidth() - measureText("00C", 0, false)) >> 1;
                if (i != 2) {
                    drawText(g, ">", x + this.checkOffImage.getWidth() + gap + i * (this.checkOffImage.getWidth() + measureText(">", 0, true) + (gap << 1)), lineY + ((this.checkOffImage.getHeight() - textHeight) >> 1), 0, 0, 0, 0);
                }
                // Unlike screen 24, the label has no extra 2-pixel gap below the check image.
                drawText(g, "" + this.gridCells[this.currentState][i] + "C", x + i * (this.checkOffImage.getWidth() + (gap << 1) + measureText(">", 0, true)) + off, lineY + this.checkOffImage.getHeight() + this.lineGap, 0, 8, 0, 0);
            }
        } else if (this.screenId == 78) {
            drawMessage(g, getString(44), false);
            this.mainText.paint(g);
            int top = this.topY;
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            // The message is wrapped on spaces to the screen width minus four margins, with
            // gameCount placed between strings 136 and 137.
            String[] lines = measureTextLines(getString(136) + " " + Integer.toString(this.gameCount) + " " + getString(137), screenWidth - (this.margin << 2), 0, font, style, ' ');
            int y = top + textHeight + this.lineGap;
            for (int i = 0; i < this.wrappedLines.length; i++) {
                drawText(g, this.wrappedLines[i], (screenWidth - measureText(this.wrappedLines[i], font, boldflag)) >> 1, y + i * textHeight, font, style, 0, 0);
            }
            // The wrapped message starts one blank text row below the intro lines.
            int y2 = y + this.wrappedLines.length * textHeight + textHeight + this.lineGap;
            for (int i = 0; i < lines.length; i++) {
                drawText(g, lines[i], (screenWidth - measureText(lines[i], font, boldflag)) >> 1, y2 + i * textHeight, font, style, 0, 0);
            }
        } else if ((this.screenId == 81) || (this.screenId == 82)) {
            drawMessage(g, getString(41), false);
            this.mainText.paint(g);
            byte textHeight = this.boldClipHeight;
            int y2 = this.topY + this.lineGap;
            // y2 grows on every pass while i * textHeight is also added, so lines land two text
            // heights apart: y2, y2 + 2h, y2 + 4h.
            for (int i = 0; i < this.wrappedLines.length; i++) {
                drawText(g, this.wrappedLines[i], (screenWidth - measureText(this.wrappedLines[i], 0, true)) >> 1, y2 + i * textHeight, 0, 0, 0, 0);
                y2 += textHeight;
            }
            y2 += this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            // bgImage is centred horizontally just below the text block.
            g.drawImage(this.bgImage, (screenWidth - this.bgImage.getWidth()) >> 1, y2, 20);
        } else if (this.screenId == 11) {
            drawMessage(g, getString(29), false);
            this.helpPanel.paint(g);
        } else if (this.screenId == 61) {
            drawMessage(g, getString(109), false);
            // Unlike screen 68, the table always has 3 columns.
            drawTable(g, this.itemLabels, this.itemFlags2, this.itemRows, 3, this.hiddenValue, this.itemValues, true);
        } else if (this.screenId == 76) {
            drawMessage(g, getString(117), false);
            g.setClip(0, 0, screenWidth, screenHeight);
            int plainStyle = 0;
            int selectedStyle = 4;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = this.topY + (textHeight >> 1) + this.lineGap;
            String b = this.names[this.cellIndex];
            if (this.cursorPos == 0) {
                drawText(g, b, (screenWidth - measureText(b, font, boldflag)) >> 1, y2, font, selectedStyle, 0, 0);
            } else {
                drawText(g, b, (screenWidth - measureText(b, font, boldflag)) >> 1, y2, font, plainStyle, 0, 0);
            }
            // The name arrows show only on row 0 outside the picker, hidden at the ends 0 and 11.
            if (((this.cellX & 0x7) > 3) && (!this.editing2) && (this.cursorPos == 0)) {
                if (this.cellIndex != 0) {
                    drawText(g, "<", this.margin, y2, font, plainStyle, 0, 0);
                }
                if (this.cellIndex != 11)
                    drawText(g, ">", screenWidth - this.margin - measureText(">", font, boldflag), y2, font, plainStyle, 0, 0);
            }
            y2 += textHeight + (textHeight >> 1) + this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.bgColors[this.cellIndex]);
            // The swatch pair is 4 * margin wide and starts at (screenWidth - 4 * margin) / 2, so
            // it is centred.
            g.fillRect((screenWidth - (this.margin << 2)) >> 1, y2 - (this.lineGap >> 1), this.margin << 1, this.margin << 1);
            g.setColor(this.colorB[this.cellIndex]);
            g.fillRect(((screenWidth - (this.margin << 2)) >> 1) + (this.margin << 1), y2 - (this.lineGap >> 1), this.margin << 1, this.margin << 1);
            y2 += (this.margin << 1) + this.lineGap;
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - (this.lineGap >> 1), screenWidth, 2);
            b = getString(134) + ":";
            drawText(g, b, (screenWidth - measureText(b, font, boldflag)) >> 1, y2, font, plainStyle, 0, 0);
            y2 += textHeight + this.lineGap;
            int count = 0;
            String[] str = new String[2];
            // Collects, in order, the labels whose group equals cellIndex, with at most two slots.
            for (int i = 0; i < this.groupOfItem.length; i++) {
                if (this.groupOfItem[i] == this.cellIndex) {
                    str[count] = this.cellLabels[i] + " ";
                    count++;
                }
            }
            for (int i = 0; i < 2; i++) {
                if (this.cursorPos == i + 1)
                    drawText(g, str[i], (screenWidth - measureText(str[i], font, false)) >> 1, y2 + i * textHeight, font, 12, 0, 0);
                else {
                    drawText(g, str[i], (screenWidth - measureText(str[i], font, false)) >> 1, y2 + i * textHeight, font, 8, 0, 0);
                }
            }
            // The picker is drawn last so it lies over the rest of the screen.
            if (this.editing2) {
                drawCharPicker(g, getString(177) + ":");
            }
        } else if (this.screenId == 20) {
            drawMessage(g, getString(25), false);
            paintItems(g);
        } else if (this.screenId == 21) {
            drawMessage(g, getString(25), false);
            g.setClip(0, 0, screenWidth, screenHeight);
            int top = this.topY;
            int style = 0;
            int font = 0;
            byte textHeight = this.boldClipHeight;
            boolean boldflag = true;
            int y2 = top + this.lineGap;
            // The image is centred vertically inside the dragLimit band.
            int imageOffset = (this.dragLimit - this.bgImage.getHeight()) >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.bgImage != null) {
                g.drawImage(this.bgImage, (screenWidth - this.bgImage.getWidth()) >> 1, y2 + imageOffset, 20);
            }
            if ((this.cellX & 0x7) > 3) {
                if (this.cursorStep != 0)
                    drawText(g, "<", this.margin, y2 + (this.dragLimit >> 1) - (textHeight >> 1), font, style, 0, 0);
                if (this.cursorStep != 1) {
                    drawText(g, ">", screenWidth - this.margin - measureText("<", font, boldflag), y2 + (this.dragLimit >> 1) - (textHeight >> 1), font, style, 0, 0);
                }
            }
            y2 += this.lineGap + this.dragLimit;
            for (int i = 0; i < this.wrappedLines.length; i++) {
                // Screens 128 pixels tall or less draw each line half a line higher; both cases
                // advance by the same amount.
                if (screenHeight > 128) {
                    drawText(g, this.wrappedLines[i], (screenWidth - measureText(this.wrappedLines[i], 0, false)) >> 1, y2, 0, 8, 0, 0);
                    y2 += this.lineSpacing + (this.boldClipHeight >> 2);
                } else {
                    drawText(g, this.wrappedLines[i], (screenWidth - measureText(this.wrappedLines[i], 0, false)) >> 1, y2 - (this.lineSpacing >> 1), 0, 8, 0, 0);
                    y2 += this.lineSpacing + (this.boldClipHeight >> 2);
                }
            }
            y2 += this.lineGap - (this.boldClipHeight >> 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, y2 - 2, screenWidth, 2);
            this.mainText.paint(g);
        }
        // Third chain, independent of the first two.
        if (this.screenId == 72) {
            drawMessage(g, getString(51), false);
            g.setClip(0, 0, screenWidth, screenHeight);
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
                if (((y2 - (blockHeight >> 1) < this.topY) || (screenWidth <= 128)) && (this.wrappedLines.length >= 3)) {
                    y3 += (this.lineSpacing >> 1);
                }
                if (screenHeight <= 128)
                    drawText(g, this.wrappedLines[j], (screenWidth - measureText(this.wrappedLines[j], -1, false)) >> 1, y3, -1, style, 1, 0);
                else {
                    drawText(g, this.wrappedLines[j], (screenWidth - measureText(this.wrappedLines[j], font, boldflag)) >> 1, y3, font, style, 1, 0);
                }
            }
            // The arrows hide at the first and last entries, 0 and 27.
            if ((this.cellX & 0x7) > 3) {
                if (this.cursorIndex3 != 0) {
                    drawText(g, "<", this.margin, y2 - (textHeight >> 3), font, style, 0, 0);
                }
                if (this.cursorIndex3 != 27) {
                    drawText(g, ">", screenWidth - this.margin - measureText("<", font, boldflag), y2 - (textHeight >> 3), font, style, 0, 0);
                }
            }
            // Short screens add two text heights before the image and narrow screens add one.
            int imageY = y2 + (this.lineGap + textHeight);
            if (screenHeight <= 128)
                imageY += (textHeight << 1);
            else if (screenWidth <= 128) {
                imageY += textHeight;
            }
            // the image holds two halves: unlocked on the left, locked on the right
            int off = (screenWidth - (this.bgImage.getWidth() >> 1)) >> 1;
            // The clip is a half-width window centred on the screen; a locked entry shifts the
            // image left by half its width. With an image 80 wide on a 176-wide screen the window
            // spans 68 to 108, and a locked image drawn at 28 shows its pixels 40 to 80.
            g.setClip(off, 0, this.bgImage.getWidth() >> 1, screenHeight);
            if (!this.unlockedFlags[this.cursorIndex3]) {
                off -= (this.bgImage.getWidth() >> 1);
            }
            g.drawImage(this.bgImage, off, imageY, 20);
            imageY += this.bgImage.getHeight() + this.lineGap;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.palette[4]);
            g.fillRect(0, imageY - 2, screenWidth, 2);
            this.mainText.paint(g);
        } else if (this.screenId == 90) {
            drawMessage(g, getString(33), false);
            this.mainText.paint(g);
        } else if (this.screenId == 59) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The icon is centred within the visible height of mainText rather than the whole
            // screen.
            g.drawImage(this.iconImage1, (screenWidth - this.iconImage1.getWidth()) >> 1, (this.mainText.getVisibleHeight(true) - this.iconImage1.getHeight()) >> 1, 20);
            this.mainText.paint(g);
            // Footer texts need hideFooter clear and showFooterText() true.
            if ((!this.hideFooter) && (showFooterText())) {
                drawText(g, getFooterText(), 2, screenHeight - this.lineSpacing - 2, 0, 16, 0, 0);
                drawText(g, getString(4), screenWidth - measureText(getString(4), 0, false) - 2, screenHeight - this.lineSpacing - 2, 0, 16, 0, 0);
            }
        } else if (this.screenId == 84) {
            // Screen 84 shows either the staged hints over the dialog or the help panel, never
            // both.
            boolean paintMain = true;
            if ((this.dialog != null) && (this.exitPending) && (this.exitTimer != -1)) {
                paintMain = false;
                this.dialog.paint(g);
                this.busy2 = false;
                int index = 0;
                // Three 70-frame windows follow exitTimer: string 243 with the left half hatched,
                // then 244 with the right half, then 245 with a bottom strip. With exitTimer 100,
                // cellX 150 falls in the first window and 180 in the second. cellX equal to
                // exitTimer, or past the third window, shows no text.
                if ((this.cellX > this.exitTimer) && (this.cellX < this.exitTimer + 70)) {
                    index = 243;
                    // The hatch blinks when (cellX & 15) > 7, which is 8 of every 16 frames.
                    if ((this.cellX & 0xF) > 7) {
                        drawHatch(g, this.margin >> 1, screenHeight >> 2, (screenWidth >> 1) - this.margin, screenHeight >> 1);
                    }
                } else if ((this.cellX > this.exitTimer) && (this.cellX < this.exitTimer + 140)) {
                    index = 244;
                    if ((this.cellX & 0xF) > 7) {
                        drawHatch(g, (screenWidth >> 1) + (this.margin >> 1), screenHeight >> 2, (screenWidth >> 1) - this.margin, screenHeight >> 1);
                    }
                } else if ((this.cellX > this.exitTimer) && (this.cellX < this.exitTimer + 210)) {
                    index = 245;
                    if ((this.cellX & 0xF) > 7) {
                        drawHatch(g, this.margin >> 1, screenHeight - (screenHeight >> 2), screenWidth - this.margin, (screenHeight >> 2) - this.barHeight);
                    }
                }
                if (index != 0) {
                    drawText(g, getString(index), (screenWidth - measureText(getString(index), 0, true)) >> 1, (screenHeight >> 2) - this.boldClipHeight, 0, 0, 0, 0);
                }
            }
            if (paintMain) {
                drawPanel(g, 0, this.lineTop, screenWidth, this.lineBottom);
                // Lines start three quarters of a bold height below lineTop and are spaced 1.5
                // bold heights apart.
                int y = this.lineTop + ((this.boldClipHeight * 3) >> 2);
                for (int i = 0; i < this.helpLines.length; i++) {
                    drawText(g, this.helpLines[i], (screenWidth - measureText(this.helpLines[i], 0, true)) >> 1, y + i * (this.boldClipHeight + (this.boldClipHeight >> 1)), 0, 0, 0, 0);
                }
                y += this.helpLines.length * (this.boldClipHeight + (this.boldClipHeight >> 1)) + (this.boldClipHeight >> 2);
                if (this.hintImage != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.hintImage, (screenWidth - this.hintImage.getWidth()) >> 1, y, 20);
                }
                this.mainText.paint(g);
            }
        } else if (this.screenId == 30) {
            drawMessage(g, "", false);
            this.mainText.paint(g);
        } else if (this.screenId == 9) {
            drawMessage(g, getString(10), false);
            paintItems(g);
        } else if (this.screenId == 31) {
            drawMessage(g, getString(247), false);
            paintItems(g);
        }
        // soft key bar at the bottom of the screen
        if (this.hasTiledBackground) {
            int style = 16;
            // The label text and the helpString image are each centred vertically within the bar.
            int textY = screenHeight - this.barHeight + ((this.barHeight - this.lineSpacing) >> 1);
            int imageY;
            if (this.helpString != null) {
                imageY = screenHeight - this.barHeight + ((this.barHeight - this.helpString.getHeight()) >> 1);
            } else {
                imageY = textY;
            }
            int edge = 4;
            // An empty dialogBackup selects the left and right soft keys; otherwise dialogBackup
            // is shown alone and centred. These tests use ==, which compares references.
            if (this.dialogBackup == "") {
                if ((this.dialogText != "") || (this.lastText2 != "")) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (this.rgImage != null) {
                        for (int i = 0; i < screenWidth; i += this.rgImage.getWidth()) {
                            g.drawImage(this.rgImage, i, screenHeight - this.rgImage.getHeight(), 20);
                        }
                    }
                }
                if (this.lastText2 != "") {
                    if (this.helpString != null) {
                        // The clip keeps only the first quarter of the strip, placed at the left
                        // edge.
                        g.setClip(edge, imageY, this.helpString.getWidth() >> 2, screenHeight);
                        g.drawImage(this.helpString, edge, imageY, 20);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawText(g, this.lastText2, edge, textY, 0, style, 0, 0);
                    }
                }
                if (this.dialogText != "") {
                    if (this.helpString != null) {
                        // Both cases clip the same right-hand window of a quarter width; moving
                        // the image by its full width or by half selects which quarter shows.
                        if (this.alignment == 5) {
                            g.setClip(screenWidth - edge - (this.helpString.getWidth() >> 2), imageY, this.helpString.getWidth() >> 2, screenHeight);
                            g.drawImage(this.helpString, screenWidth - edge - this.helpString.getWidth(), imageY, 20);
                        } else {
                            g.setClip(screenWidth - edge - (this.helpString.getWidth() >> 2), imageY, this.helpString.getWidth() >> 2, screenHeight);
                            g.drawImage(this.helpString, screenWidth - edge - (this.helpString.getWidth() >> 1), imageY, 20);
                        }
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The label is right-aligned by passing the spare width, screenWidth minus
                        // its measured width.
                        drawText(g, this.dialogText, -edge, textY, 0, style, 2, screenWidth - measureText(this.dialogText, 0, false));
                    }
                }
            } else {
                // Without rgImage the bar falls back to a vertical gradient from palette[20] to
                // palette[21].
                if (this.drawBarBackground) {
                    if (this.rgImage != null) {
                        for (int d = 0; d < screenWidth; d += this.rgImage.getWidth()) {
                            g.drawImage(this.rgImage, d, screenHeight - this.rgImage.getHeight(), 20);
                        }
                    } else {
                        g.setColor(this.palette[21]);
                        SpriteFrames.fillGradient(g, 0, screenHeight - this.barHeight, screenWidth, this.barHeight, this.palette[20], this.palette[21], true);
                    }
                }
                if (this.blinkHidden) {
                    if ((this.cellX & 0x7) > 3) {
                        int d = measureText(this.dialogBackup, 0, false);
                        drawText(g, this.dialogBackup, (screenWidth - d) >> 1, textY, 0, style, 0, 0);
                    }
                } else {
                    int d = measureText(this.dialogBackup, 0, false);
                    drawText(g, this.dialogBackup, (screenWidth - d) >> 1, textY, 0, style, 0, 0);
                }
            }
        }
        // The screen 19 overlay is drawn after the bar so it covers both the screen body and the
        // bar.
        if (this.screenId == 19) {
            // dragLimit is set to 0 here, so the panel spans the full width; the field stays 0 for
            // later frames of screens 10 and 21 unless other code sets it again.
            this.dragLimit = 0;

            drawPanel(g, this.dragLimit, this.bottomY, screenWidth - (this.dragLimit << 1), this.bottomHeight);

            int width = measureText(getString(6), 0, true);
            int x = (screenWidth - width) >> 1;

            // The overlay title sits 1.5 lines below the top of the panel.
            drawText(g, getString(6), x, this.bottomY + this.lineSpacing + (this.lineSpacing >> 1), 0, 0, 0, 0);
            if (this.hasSoftkeys)
                this.mainText.paint(g);
            else
                paintItems(g);
        }
        // Page dot counts: 28 for screen 72, 2 for screen 21 and 20 for screen 24, each marking
        // its own cursor.
        if (this.screenId == 72) {
            drawPageDots(g, this.cursorIndex3, 28);
        } else if (this.screenId == 21) {
            drawPageDots(g, this.cursorStep, 2);
        } else if (this.screenId == 24) {
            drawPageDots(g, this.currentState, 20);
        }
    }
}
