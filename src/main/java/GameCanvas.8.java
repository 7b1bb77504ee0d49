/*
 * Lays out, animates and paints a vertical list of text items on a MIDP canvas, and separately
 * edits fixed-pattern text fields one character at a time. configure must run first: it allocates
 * the per-item arrays, measures labels, picks the row pitch, the visible row count and the first
 * visible row, and seeds the slide-in offsets. updateInput is then called once per tick to turn
 * key and pointer flags into focus moves, shrink the slide-in offsets and bounce over-wide text
 * back and forth, and paintItems draws from that same state. setItem replaces one label later and
 * writes into arrays configure created. For editing, prepareWrapping loads pairs of buffers
 * (characters, then a type pattern), advanceEditing applies key flags to the character under each
 * field's cursor and reports completion, and the drawText overload paints a field with its cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: menu list layout, animation and drawing, and character editing of text fields.
 */
public class GameCanvas extends GameBase {
    /**
     * Width of the item highlight.
     */
    private int contentWidth;

    /**
     * If true, the items slide into place after the menu is configured.
     */
    private boolean animateEntry;

    /**
     * Cursor position of each editable field, one slot per pair of buffers; prepareWrapping fills
     * it and advanceEditing moves it.
     */
    private int[] breakIndex;
    private boolean[] cellFlags;

    /**
     * The y coordinate where the first visible item starts.
     */
    private int innerBottom;

    /**
     * Vertical slide-in offset of each item.
     */
    private int cellCounts[];

    /**
     * Scroll step for item text that is too wide for the menu.
     */
    private int defaultSpeed = 2;

    /**
     * Set from bPre in prepareWrapping. When true, the cursor cannot move right off a '_', and a
     * character may only cycle to '_' while the next editable position is still '_', so blanks
     * stay a trailing run.
     */
    private boolean keepUnderscore;

    /**
     * Editable character types: 'd' digits, 'c' capitals, 'l' capitals and digits.
     */
    private String saveKeyPrefix = "dcl";

    /**
     * Per item counter before its text starts scrolling.
     */
    private int columnScores[];

    /**
     * Horizontal slide-in offset of each item.
     */
    private int cellTimes[];

    /**
     * Item ids searched by {@link #selectById(int)}.
     */
    private int[] itemIds;
    /**
     * Written only by selectById: the index of the matched id, or 0.
     */
    private int pageStyle;

    private int charSlot = 8;
    /**
     * Signed step of the focused item's text scroll; each focus move resets it to defaultSpeed,
     * and it flips sign at each end of the travel.
     */
    private int scoreDisplayWidth;

    /**
     * The currently selected menu item.
     */
    private int focusIndex;

    /**
     * Index (starting at 0) of the first menu item visible on the screen.
     */
    private int firstVisible;

    /**
     * The vertical distance in pixels between two items.
     */
    private int iconOffset;

    /**
     * Default items font.
     */
    private int font;

    /**
     * Text style of the selected item.
     */
    private int highlightColor;

    /**
     * An array of strings that contains the menu items.
     */
    private String[] iconLabels;

    /**
     * The alignment of the item text: 1 centered, 2 right, 3 left, any other value anchored to the right of the
     * screen.
     */
    private int alignment2;

    private int iconEnabled;

    /**
     * Middle image of the background of an unselected item.
     */
    private Image imageMb5;

    /**
     * Right end image of the background of an unselected item.
     */
    private Image imageMb4;

    /**
     * Left end image of the background of an unselected item.
     */
    private Image imageMb6;

    /**
     * Middle image of the highlight of the selected item.
     */
    private Image focusImage;

    /**
     * Image used as the left end of the highlight.
     */
    private Image focusImageLeft;

    /**
     * Image used as the right end of the highlight.
     */
    private Image focusImageRight;

    /**
     * Computed by configure as the left x of a background image centered in the menu, or gapX when
     * backgrounds are tiled.
     */
    private int countdownTicks;
    /**
     * configure sets it to a third of the menu width for tiled backgrounds, but drawItemBackground
     * overwrites it with the middle image width on every call.
     */
    private int countdownStep;

    /**
     * If true, the item backgrounds are tiled from their start, middle and end images.
     */
    private boolean countdownActive;

    /**
     * Iterator used to add a time delay at the beginning of the scrolling of the items text.
     */
    private int idleCounter;

    /**
     * The amount of horizontal scrolling of the focused item text.
     */
    private int scoreDisplayHeight;
    /**
     * Horizontal scroll offset of each item's text, starting at 0 and going negative; paintItems
     * passes it to findCharIndex and clipText.
     */
    private int cellScores[];
    /**
     * Its low three bits drive blinking: the arrows show when (cellX & 7) is 4 to 7, and a
     * blinking cursor character shows when it is 0 to 3. Nothing here advances it.
     */
    public int cellX;

    /**
     * Amount of scrolling to put between each frame.
     */
    private int[] cellHeights2;

    /**
     * Reset to 0 by configure and taken off the clip width for scrolled text in paintItems.
     */
    private int horizontalOffset;
    /**
     * Ticks that over-wide text waits before it starts scrolling and after each reversal; because
     * the test is counter++ > 12, movement begins on the fourteenth tick.
     */
    private int scrollDelay = 12;

    /**
     * Horizontal padding; text room is borderWidth minus one and a half margins, plus 3 pixels in
     * the scroll tests.
     */
    public int margin;
    /**
     * The x coordinate where each item's text starts, derived from the alignment by configure and
     * setItem.
     */
    private int[] iconHeights;
    /**
     * Full pixel width of each item's label; any item wider than the text room scrolls.
     */
    private int[] iconWidths;

    /**
     * Set outside this class on a press; updateInput clears it once the press becomes an up, down
     * or select action, so one press yields one action.
     */
    public boolean pointerPressed;

    /**
     * Left x of the menu box.
     */
    private int gapX;
    /**
     * Top y of the menu box; it also sets how far below the screen the items start sliding in.
     */
    private int gapY;

    /**
     * The width of the menu.
     */
    private int borderWidth;

    /**
     * The height of the menu.
     */
    private int borderHeight;

    /**
     * Number of menu items visible at a time.
     */
    private int innerLeft;

    /**
     * Vertical padding derived from the font height.
     */
    private int iconScale;

    /**
     * Extra vertical gap added to the row pitch; half of it lifts the up arrow.
     */
    private int iconIndex;

    /**
     * Font height used when the text style value is 8 or more, and the source of the half-line
     * spacing in the row pitch.
     */
    public byte lineSpacing;
    /**
     * Font height used for small text styles; twice this is the height of the pointer bands above
     * and below the rows that act as up and down.
     */
    public byte boldClipHeight;

    /**
     * Handles pointer and key navigation, then advances the slide-in animation and the scrolling of item text that
     * is too wide.
     */
    public void updateInput() {
        // Always 0 here, so the hit tests compare against the rows exactly as paintItems lays them
        // out.
        int y = 0;
        if (pointerActive) {
            for (int i = 0; i < innerLeft; i++) {
                // Both bounds are inclusive, so a pointer on a row border matches two rows and the
                // lower one wins; for innerBottom 40 and pitch 20, pointerY 60 matches rows 0 and
                // 1 and focuses row 1.
                if (pointerY >= (innerBottom + (i * iconOffset)) - y
                    && pointerY <= (innerBottom + ((i + 1) * iconOffset)) - y) {
                    focusIndex = i + firstVisible;
                }
            }
        }
        // The up and down bands only exist when the list has more items than rows.
        if (pointerPressed && innerLeft < iconLabels.length) {
            if (pointerY < innerBottom && pointerY > innerBottom - (boldClipHeight << 1)) {
                pointerUp = true;
                pointerPressed = false;
            }
            if ((pointerY > innerBottom + (innerLeft * iconOffset))
                && pointerY < innerBottom + (innerLeft * iconOffset) + (boldClipHeight << 1)) {
                pointerDown = true;
                pointerPressed = false;
            }
        }
        // Runs after the band checks, which clear pointerPressed, so a press on a band never also
        // becomes a select.
        if (pointerPressed && pointerX > gapX && pointerX < gapX + borderWidth && pointerY > innerBottom - y
            && pointerY < (innerBottom - y) + (innerLeft * iconOffset)) {
            pointerSelect = true;
            pointerPressed = false;
        }
        // A focus move restarts the focused item's text scroll from its start with the default
        // step.
        if (keyUp || pointerUp) {
            keyUp = false;
            pointerUp = false;
            focusIndex--;
            idleCounter = 0;
            scoreDisplayHeight = 0;
            scoreDisplayWidth = defaultSpeed;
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
        } else if (keyDown || pointerDown) {
            keyDown = false;
            pointerDown = false;
            focusIndex++;
            idleCounter = 0;
            scoreDisplayHeight = 0;
            scoreDisplayWidth = defaultSpeed;
            // Moving below the last visible row scrolls the window by one.
            if (focusIndex - firstVisible >= innerLeft) {
                firstVisible++;
            }
            // At the end, focus pins to the last item and the window to the last full page; 10
            // items with 4 rows give firstVisible 6.
            if (focusIndex >= iconLabels.length) {
                focusIndex = iconLabels.length - 1;
                firstVisible = iconLabels.length - innerLeft;
            }
            if (focusIndex >= firstVisible + innerLeft) {
                focusIndex = (firstVisible + innerLeft) - 1;
            }
        }
        // Each offset shrinks by a twentieth of the screen height while it is larger than that,
        // then halves, then drops by one; with screenHeight 320, 50 goes 34, 18, 2, 1, 0.
        for (int i = 0; i < cellCounts.length; i++) {
            // decrease from (h)height to 0
            if (cellCounts[i] > screenHeight / 20) {
                cellCounts[i] -= screenHeight / 20;

            } else if (cellCounts[i] > 2) {
                cellCounts[i] = cellCounts[i] / 2;

            } else if (cellCounts[i] > 0) {
                cellCounts[i]--;
            }
        }
        // Same easing for the horizontal offset, using a quarter of the screen width as the big
        // step.
        for (int i = 0; i < cellTimes.length; i++) {
            // decrease to 0
            if (cellTimes[i] > screenWidth >> 2) {
                cellTimes[i] -= screenWidth >> 2;

            } else if (cellTimes[i] > 2) {
                cellTimes[i] = cellTimes[i] >> 1;

            } else if (cellTimes[i] > 0) {
                cellTimes[i]--;
            }
        }

        int j2 = (margin >> 1) + margin;
        // Padding subtracted from the menu width to get the text room; margin 8 gives 3 + 4 + 8 =
        // 15.
        int k = 3 + (margin >> 1) + margin;
        // Only over-wide focused text scrolls. After the idle delay it moves by the step each tick
        // and reverses once it has moved past the overflow or back above 0; width 150, menu 120
        // and padding 15 give an overflow of 45, so a step of 2 turns at -46.
        if (iconWidths[focusIndex] > borderWidth - k) {
            if (idleCounter++ > scrollDelay) {
                scoreDisplayHeight -= scoreDisplayWidth;
                if ((scoreDisplayWidth > 0 && scoreDisplayHeight < -(iconWidths[focusIndex] - borderWidth + k))
                    || (scoreDisplayWidth < 0 && scoreDisplayHeight > 0)) {
                    scoreDisplayWidth = -scoreDisplayWidth;
                    idleCounter = 0;
                }
            }
        }
        // The same bounce runs for every item with its own counter, offset and step; these
        // per-item values, not the focused-item ones, are what paintItems draws with.
        for (int i = 0; i < cellHeights2.length; i++) {
            if (iconWidths[i] > borderWidth - k) {
                if (columnScores[i]++ > scrollDelay) {
                    cellScores[i] -= cellHeights2[i];
                    if ((cellHeights2[i] > 0 && cellScores[i] < -(iconWidths[i] - borderWidth + k))
                        || (cellHeights2[i] < 0 && cellScores[i] > 0)) {
                        cellHeights2[i] = -cellHeights2[i];
                        columnScores[i] = 0;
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
        // Draws only the visible rows, so firstVisible + innerLeft must not exceed the number of
        // labels.
        for (int k5 = 0; k5 < innerLeft; k5++) {
            int i = firstVisible + k5;
            int y = (innerBottom + (k5 * iconOffset)) - i5;
            String s = iconLabels[i];
            int k4 = 0;
            int l5 = 3 + (margin >> 1) + margin;
            int l4 = 3 + (margin >> 1) + margin;
            // Over-wide labels are drawn as the substring from clipText at the current scroll
            // offset, shifted by the value findCharIndex returns for that offset.
            if (iconWidths[i] > borderWidth - l4) {
                k4 = findCharIndex(s, (int) cellScores[i], font, iconCount, ((borderWidth - horizontalOffset) - l4));
                s = clipText(iconLabels[i], (int) cellScores[i], font, iconCount,
                    ((borderWidth - horizontalOffset) - l4));
            }
            // The focused row uses the highlight images; every row's background and text are
            // pushed right by its horizontal slide-in offset.
            if (i == focusIndex) {
                drawItemBackground(g, (gapX + (int) cellTimes[i]) - 3, y, focusImage, focusImageRight, focusImageLeft);

                // dy2 centers the text inside the background image.
                y += dy2;
                // When lastKey is 19 the focused text always uses the highlight style; otherwise
                // it keeps the normal style while its vertical slide-in offset is above 1, so the
                // highlight appears once the row has nearly settled.
                if (lastKey == 19) {
                    drawText(g, s, (iconHeights[i] + k4) + (int) cellTimes[i], y, font, highlightColor, 0, 0);

                } else {
                    drawText(g, s, (iconHeights[i] + k4) + (int) cellTimes[i], y, font,
                        ((int) cellCounts[i] > 1) ? iconCount : highlightColor, 0, 0);
                }
            } else {
                drawItemBackground(g, (gapX + (int) cellTimes[i]) - 3, y, imageMb5, imageMb4, imageMb6);

                y += dy2;
                if (lastKey == 19) {
                    drawText(g, s, (iconHeights[i] + k4) + (int) cellTimes[i], y, font, iconCount, 0, 0);

                } else {
                    drawText(g, s, (iconHeights[i] + k4) + (int) cellTimes[i], y, font, iconCount, 0, 0);
                }
            }
        }
        // Arrow x: screen width minus the menu x minus half the slack between the menu width and
        // the content width.
        int xxx = (screenWidth - (gapX + ((borderWidth - contentWidth) >> 1)));
        // The up arrow shows only when rows are hidden above, and blinks with cellX.
        if (firstVisible > 0) {
            if ((int) (cellX & 7) > 3) {
                int k = innerBottom - iconScale - (iconIndex >> 1);
                drawText(g, "{", xxx, k, 0, iconCount, 0, 0);
            }
        }
        if (firstVisible + innerLeft < iconLabels.length) {
            // The down arrow also waits until the last item has almost finished sliding in.
            if ((int) (cellX & 7) > 3 && (((int) cellCounts[cellCounts.length - 1] < 2))) {
                drawText(g, "}", xxx, innerBottom + (innerLeft * iconOffset), 0, iconCount, 0, 0);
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
        countdownStep = middleImage.getWidth();
        // The background is anchored to the screen's right edge less half a margin, and x only
        // shifts it; screenWidth 240, margin 8, contentWidth 120 and x 10 give 126.
        int startX = (screenWidth - (margin >> 1)) - contentWidth + x;
        int w = contentWidth;
        // Tiled: the start image first, then middle tiles while another tile plus the start image
        // width still fit, then the end image flush with the right edge. Each pass grows dx2, so
        // the loop ends.
        if (countdownActive) { // tiled background
            g.setClip(startX, y, w, middleImage.getHeight());
            for (int dx2 = 0; dx2 < w;) {
                if (dx2 == 0) {
                    g.drawImage(startImage, startX + dx2, y, Graphics.TOP | Graphics.LEFT);
                    dx2 += startImage.getWidth();
                } else if (dx2 + countdownStep + startImage.getWidth() <= w) {
                    g.drawImage(middleImage, startX + dx2, y, Graphics.TOP | Graphics.LEFT);
                    dx2 += middleImage.getWidth();
                } else {
                    // The last middle tile before the end image is drawn only when the two ends
                    // together leave a gap.
                    if (startImage.getWidth() + endImage.getWidth() < contentWidth) {
                        g.drawImage(middleImage, (startX + w) - startImage.getWidth() - countdownStep, y,
                            Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawImage(endImage, (startX + w) - endImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
                    dx2 += countdownStep;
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
     * @param iconText The new text of the item.
     */
    public void setItem(int i, String iconText) {
        // Indexes past the end are ignored; a negative index throws from the array access.
        if (i >= iconLabels.length) {
            return;
        }
        iconLabels[i] = iconText;
        int k5 = margin + 3;
        int l5 = margin >> 1;
        String s1 = "...";
        int gap = measureText(s1, font, iconCount <= 4);
        iconWidths[i] = measureText(iconLabels[i], font, iconCount < 8);
        // For labels too wide, only the local text used for alignment is cut to leave room for
        // "..."; the stored label stays whole, so paintItems still scrolls the full text.
        if (iconWidths[i] >= borderWidth - margin - (margin >> 1)) {
            final int dx1 = borderWidth - gap - margin - (margin >> 1);
            iconText = clipText(iconText, 0, font, iconCount, dx1) + s1;
        }
        // Here the content width can only grow, then is clamped to at least half the menu width,
        // at most the menu width and at most the screen width less 10; width 200 plus padding 12
        // with a 180 menu gives 180, and a 176 screen then gives 166.
        if (contentWidth < iconWidths[i] + (iconScale << 1)) {
            contentWidth = iconWidths[i] + (iconScale << 1);
            if (contentWidth < (borderWidth >> 1)) {
                contentWidth = borderWidth >> 1;
            }
            if (contentWidth > borderWidth) {
                contentWidth = borderWidth;
            }
            if (contentWidth > screenWidth - 10) {
                contentWidth = screenWidth - 10;
            }
        }
        // Text x by alignment: centered in the menu, right-aligned less half a margin, at the
        // menu's left, or anchored to the right of the screen.
        if (alignment2 == 1) { // HORIZ_ALIGN_CENTER
            iconHeights[i] = gapX + ((borderWidth - measureText(iconText, font, iconCount < 8)) >> 1);
        } else if (alignment2 == 2) { // HORIZ_ALIGN_RIGHT
            iconHeights[i] = gapX + (borderWidth - measureText(iconText, font, iconCount < 8)) - l5;
        } else if (alignment2 == 3) { // HORIZ_ALIGN_LEFT
            iconHeights[i] = gapX;
        } else {
            iconHeights[i] = gapX + ((screenWidth - contentWidth));
        }
    }

    /**
     * Sets up the menu: its bounds, items, text styles, alignment and selected item.
     * <p>
     * The menu scrolls its items if it does not have enough room for all of them. Values such as
     * {@link #boldClipHeight} and {@link #lineSpacing} are used to compute the position of the items.
     */
    public void configure(int gapX, int gapY, int borderWidth, int borderHeight, String[] iconLabels,
        int iconIndex, int font, int iconCount, int highlightColor, int alignment2, int focusIndex, int reserved,
        Image reservedImage, Image reservedImage1, boolean tiled, boolean animateEntry) {
        // Row spacing depends on imageMb5 or focusImage, which configure reads but never sets, so
        // assign them before calling it.
        this.gapX = gapX;
        this.gapY = gapY;
        this.borderWidth = borderWidth;
        this.borderHeight = borderHeight;
        this.font = font;
        this.iconCount = iconCount;
        this.highlightColor = highlightColor;

        this.iconIndex = iconIndex;

        this.iconLabels = iconLabels;
        this.alignment2 = alignment2;

        iconHeights = null;
        iconWidths = null;

        this.animateEntry = animateEntry;

        iconEnabled = 0;
        countdownActive = tiled;
        // Small text styles use the bold height, larger ones the line spacing; this padding also
        // widens the highlight and trims the usable height.
        iconScale = iconCount < 8 ? boldClipHeight : lineSpacing;
        // Default row pitch; iconScale 14, lineSpacing 16 and iconIndex 4 give 14 + 8 + 4 = 26.
        iconOffset = iconScale + (lineSpacing >> 1) + this.iconIndex;

        // With a background image the pitch becomes the image height plus the gap, and dy2 centers
        // the font inside the image.
        if (imageMb5 != null) {
            countdownTicks = this.gapX + ((this.borderWidth - imageMb5.getWidth()) >> 1);
            dy2 = ((imageMb5.getHeight() - (this.iconCount <= 4 ? boldClipHeight : lineSpacing)) >> 1);
            iconOffset = imageMb5.getHeight() + this.iconIndex;
            if (countdownActive) {
                countdownStep = (this.borderWidth / 3);
                countdownTicks = this.gapX;
            }
        } else if (focusImage != null) {
            countdownTicks = this.gapX + ((this.borderWidth - focusImage.getWidth()) >> 1);
            dy2 = ((focusImage.getHeight() - (this.iconCount <= 4 ? boldClipHeight : lineSpacing)) >> 1);
            iconOffset = focusImage.getHeight() + this.iconIndex;
            if (countdownActive) {
                countdownStep = (this.borderWidth / 3);
                countdownTicks = this.gapX;
            }
        }
        // When animating, row i starts screenHeight - gapY + 20i pixels low, so later rows arrive
        // later; screenHeight 320 and gapY 40 give 280, 300, 320.
        cellCounts = new int[this.iconLabels.length];
        for (int i = 0; i < cellCounts.length; i++) {
            if (this.animateEntry) {
                cellCounts[i] = screenHeight - gapY + (20 * i);
            } else {
                cellCounts[i] = 0;
            }
        }
        cellTimes = new int[this.iconLabels.length];
        cellFlags = new boolean[this.iconLabels.length];
        for (int i = 0; i < cellTimes.length; i++) {
            if (this.animateEntry) {
                // Rows also start to the right, each half a screen width further than the one
                // before.
                cellTimes[i] = (screenWidth - gapX) + ((screenWidth >> 1) * i);
            } else {
                cellTimes[i] = 0;
            }
        }
        // Every scroll state starts at rest, with the idle delay still to run.
        horizontalOffset = 0;
        scoreDisplayHeight = 0;
        scoreDisplayWidth = defaultSpeed;
        idleCounter = 0;
        columnScores = new int[this.iconLabels.length];
        cellHeights2 = new int[this.iconLabels.length];
        cellScores = new int[this.iconLabels.length];
        for (int i = 0; i < this.iconLabels.length; i++) {
            columnScores[i] = 0;
            cellHeights2[i] = defaultSpeed;
            cellScores[i] = 0;
        }
        this.focusIndex = focusIndex;

        innerLeft = firstVisible = 0;
        iconHeights = new int[this.iconLabels.length];
        iconWidths = new int[this.iconLabels.length];
        // Rows that fit are the menu height less twice the padding, divided by the pitch, capped
        // at the item count; 200, 14 and 40 give 172 / 40 = 4.
        innerLeft = this.borderHeight - (iconScale << 1);
        innerLeft /= iconOffset;
        innerLeft = innerLeft >= this.iconLabels.length ? this.iconLabels.length : innerLeft;
        // If only one item would be hidden, all are shown, so the list may overrun the box by one
        // row rather than scroll.
        if (innerLeft + 1 == this.iconLabels.length) {
            innerLeft = this.iconLabels.length;
        }
        // Centers the block of rows vertically in the box; gapY 40, height 200, 5 rows of 40 and a
        // gap of 4 give 40 + 2 = 42.
        innerBottom = this.gapY + ((this.borderHeight - (innerLeft * iconOffset) + this.iconIndex) >> 1);
        int i2 = 0;
        for (int i4 = 0; i4 < this.iconLabels.length; i4++) {
            String s1 = this.iconLabels[i4];
            String s = "...";
            int gap = measureText(s, this.font, this.iconCount <= 4);
            iconWidths[i4] = measureText(s1, this.font, this.iconCount < 8);
        }
        // An out-of-range focus falls back to the first item.
        if (this.focusIndex >= this.iconLabels.length) {
            this.focusIndex = 0;
        }
        i2 = this.focusIndex;
        // A focus beyond the first page becomes the top row, clamped so the window ends on the
        // last item; 10 items, 4 rows and focus 8 give 8, then 6.
        if (i2 >= innerLeft) {
            firstVisible = i2;
            if (firstVisible + innerLeft >= this.iconLabels.length) {
                firstVisible = this.iconLabels.length - innerLeft;
            }
        }
        // The content width is the widest label plus twice the padding, clamped as in setItem; it
        // feeds the backgrounds and right-anchored text.
        contentWidth = 0;
        for (int i3 = 0; i3 < iconWidths.length; i3++) {
            if (iconWidths[i3] > contentWidth) {
                contentWidth = iconWidths[i3];
            }
        }
        contentWidth += iconScale << 1;
        if (contentWidth < borderWidth >> 1) {
            contentWidth = borderWidth >> 1;
        }
        if (contentWidth > borderWidth) {
            contentWidth = borderWidth;
        }
        if (contentWidth > screenWidth - 10) {
            contentWidth = screenWidth - 10;
        }
        int i5 = 0;
        // Widths are measured again and every text x is set with the same rules as setItem,
        // clipping from the start of the label.
        for (int j5 = 0; j5 < this.iconLabels.length; j5++) {
            String s1 = this.iconLabels[j5];
            int gap = measureText("...", this.font, this.iconCount <= 4);
            iconWidths[j5] = measureText(s1, this.font, this.iconCount < 8);
            if (iconWidths[j5] >= borderWidth - margin - (margin >> 1)) {
                s1 = clipText(s1, i5, this.font, this.iconCount, borderWidth - gap - margin - (margin >> 1)) + "...";
            }
            int k5 = margin + 3;
            int l5 = margin >> 1;
            if (alignment2 == 1) {
                iconHeights[j5] = this.gapX
                    + ((borderWidth - measureText(s1, this.font, this.iconCount < 8)) >> 1);
            } else if (alignment2 == 2) {
                iconHeights[j5] = this.gapX + borderWidth
                    - measureText(s1, this.font, this.iconCount < 8) - l5;
            } else if (alignment2 == 3) {
                iconHeights[j5] = this.gapX;
            } else {
                iconHeights[j5] = this.gapX + ((screenWidth - contentWidth));
            }
        }
    }

    /**
     * Sets the page style to the index of the given id in the item ids, or to 0 when it is not found.
     */
    public void selectById(int i) {
        // Linear search; the first matching id wins, and itemIds must already be assigned.
        for (int j = 0; j < itemIds.length; j++) {
            if (itemIds[j] == i) {
                pageStyle = j;
                return;
            }
        }
        pageStyle = 0;
    }

    private int dy2;

    /**
     * If true, the edited character blinks.
     */
    private boolean lineBufferReady;

    /**
     * Passed as the font to measureText and drawText, and added as extra spacing after each
     * character.
     */
    private int lineBufferCount;
    /**
     * Completion rule read by advanceEditing: -2, -1, 0, or a positive count of filled editable
     * positions.
     */
    private int lineBufferOffset;
    /**
     * Set when the font size is 4 or less and passed as the flag to measureText.
     */
    private boolean lineBufferDirty;
    /**
     * Buffers at even indexes hold a field's characters; the next odd index holds its type
     * pattern.
     */
    private StringBuffer[] lineBuffers;
    /**
     * Passed in the text style position of drawText when a field is painted.
     */
    private int fontSizeClass;

    /**
     * Text style of the items.
     */
    private int iconCount;

    /**
     * psa must have even length, or writing the cursor slot for the last entry throws. Both
     * buffers of a pair write the same slot; the type buffer runs second, resets it to 0 and
     * rescans, so its first 'd', 'c' or 'l' from position 1 on stands, and 0 stays when none is
     * found.
     */
    private void prepareWrapping(String[] psa, int fontSize, int iFlags, int iStart, boolean fStart, boolean bPre,
        boolean fLinefeedStart) {
        int i;
        this.fontSizeClass = fontSize;
        this.lineBufferCount = iFlags;
        this.lineBufferOffset = iStart;
        this.keepUnderscore = bPre;
        if (fontSize <= 4) {
            this.lineBufferDirty = true;
        } else {
            this.lineBufferDirty = false;
        }
        this.lineBufferReady = fStart;
        this.lineBuffers = new StringBuffer[psa.length];
        int j = psa.length >> 1;
        this.breakIndex = new int[j];
        for (i = 0; i < psa.length; i++) {
            this.lineBuffers[i] = new StringBuffer(psa[i]);
            this.breakIndex[i >> 1] = 0;
            StringBuffer str = this.lineBuffers[i];
            // place the cursor on the first editable character after the first one
            for (int k = this.breakIndex[i >> 1] + 1; k < str.length(); k++) {
                char ch = str.charAt(k);
                for (int j1 = 0; j1 < this.saveKeyPrefix.length(); j1++) {
                    if (ch == this.saveKeyPrefix.charAt(j1)) {
                        this.breakIndex[i >> 1] = k;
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
     * 1; it applies the key flags, then reports completion by lineBufferOffset.
     */
    private boolean advanceEditing(int i) {
        final StringBuffer sbType = this.lineBuffers[(i * 2 + 1)];
        final StringBuffer sbChar = this.lineBuffers[i * 2];
        // Read before the cursor moves, so a key press edits the old position even if a jump flag
        // is also set.
        int breakIndex = this.breakIndex[i];
        // Without keepUnderscore a character may always cycle to '_'; with it, only while the next
        // editable position is still '_'.
        boolean passwordEnabled = true;
        if (this.keepUnderscore) {
            for (int j = (this.breakIndex[i] + 1); j < sbType.length(); j++) {
                char ch = sbType.charAt(j);
                for (int k = 0; k < this.saveKeyPrefix.length(); k++) {
                    if (ch == this.saveKeyPrefix.charAt(k)) {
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
        if (this.keyUp || this.keyDown) {
            char newChar;
            if (this.keyDown) {
                newChar = this.cycleChar((char) sbType.charAt(breakIndex),
                    (char) sbChar.charAt(breakIndex), false, passwordEnabled);
            } else {
                newChar = this.cycleChar((char) sbType.charAt(breakIndex),
                    (char) sbChar.charAt(breakIndex), true, passwordEnabled);
            }
            sbChar.setCharAt(breakIndex, newChar);
            this.keyDown = false;
            this.keyUp = false;
        }
        // Moves the cursor to the nearest editable position on the left and leaves it in place
        // when there is none.
        if (this.jumpBack) {
            this.jumpBack = false;
            int j = this.breakIndex[i];
            while (true) {
                --j;
                if (j >= 0) {
                    char ch = (char) sbType.charAt(j);
                    for (int k = 0; k < this.saveKeyPrefix.length(); ++k) {
                        if (ch == this.saveKeyPrefix.charAt(k)) {
                            this.breakIndex[i] = j;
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
        if (this.jumpForward) {
            this.jumpForward = false;
            int j = this.breakIndex[i];
            while (true) {
                ++j;
                if (j < sbType.length()) {
                    char ch = (char) sbType.charAt(j);
                    for (int k = 0; k < this.saveKeyPrefix.length(); ++k) {
                        if (ch == this.saveKeyPrefix.charAt(k)) {
                            if (!this.keepUnderscore
                                || sbChar.charAt(this.breakIndex[i]) != '_') {
                                this.breakIndex[i] = j;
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
        switch (this.lineBufferOffset) {
            case -2:
                for (int j = 0; j < sbType.length(); j++) {
                    final char ch = (char) sbType.charAt(j);
                    for (int k = 0; k < this.saveKeyPrefix.length(); k++) {
                        if ((ch == this.saveKeyPrefix.charAt(k)) && sbChar.charAt(j) != '_') {
                            result = true;
                        }
                    }
                }
                return result;
            case -1:
                result = true;
                for (int j = 0; j < sbType.length(); ++j) {
                    final char ch = (char) sbType.charAt(j);
                    for (int k = 0; k < this.saveKeyPrefix.length(); ++k) {
                        if (ch == this.saveKeyPrefix.charAt(k)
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
                    final char ch = (char) sbType.charAt(k);
                    for (int l = 0; l < this.saveKeyPrefix.length(); ++l) {
                        if (ch == this.saveKeyPrefix.charAt(l)) {
                            if (sbChar.charAt(k) == '_') {
                                return false;
                            }
                            if (++j >= this.lineBufferOffset) {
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
        final String fullString = this.lineBuffers[i << 1].toString();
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
     * Paints each visible character separately, advancing by its width plus lineBufferCount. With
     * lineBufferReady set, the cursor character blinks with cellX, and drawBox adds arrow marks
     * above and below it. A cursor past the visible text gets no mark.
     */
    private void drawText(Graphics g, int i, int x, int y, boolean drawBox, boolean bPassword) {
        final String s = this.getVisibleText(i, bPassword);
        final int width = s.length();
        for (int j = 0; j < width; ++j) {
            final String substring = "" + s.charAt(j);
            final int stringWidth = measureText(substring, this.lineBufferCount, this.lineBufferDirty);
            if (!this.lineBufferReady || j != this.breakIndex[i]
                || (this.cellX & 0x7) < 4) {
                drawText(g, substring, x, y, this.lineBufferCount, this.fontSizeClass, 0, 0);
            }
            if (this.breakIndex[i] == j && drawBox) {
                final String s2 = "{";
                // Centers the marks over the cursor character, measured in style 0.
                final int deltaX = (stringWidth - measureText(s2, 0, this.lineBufferDirty)) >> 1;
                drawText(g, s2, (x + deltaX), (y - this.boldClipHeight - 1), 0,
                    this.fontSizeClass, 0, 0);
                this.drawText(g, "}", (x + deltaX), (y + this.boldClipHeight + 1), 0,
                    this.fontSizeClass, 0, 0);
            }
            x += stringWidth + this.lineBufferCount;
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
}
