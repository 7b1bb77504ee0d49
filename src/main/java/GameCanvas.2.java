/*
 * Draws text with bitmap fonts and builds the race and championship ranking tables. For text,
 * measureText sums per-glyph advances, drawText blits each glyph from a font sheet through a
 * one-glyph clip, wrapText breaks a string into lines, and drawScrollingText uses clipText to
 * bounce a too-wide string back and forth. The fields rowSpan, columnOffset and defaultMode carry
 * that scroll state from one call to the next. For rankings, rankEntries and findPlayerRank fill
 * parallel arrays, reorder them in step, and return the position of the entry whose id equals
 * hiddenValue or cellIndex. findPlayerRank reads hiddenValue, which in this class only rankEntries
 * assigns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends GameBase {
    /**
     * Counts calls to drawScrollingText since the last reversal; the text only moves once this
     * passes scrollDelay.
     */
    private int rowSpan;
    /**
     * Signed step subtracted from columnOffset on each moving call; its sign flips at each end of
     * the travel.
     */
    private int defaultMode;
    /**
     * Current horizontal scroll offset handed to clipText as the start position of the first
     * character.
     */
    private int columnOffset;
    private int effectLevel;
    public String[] names;
    /**
     * Number of calls the scrolling text rests at each end before it moves again.
     */
    private int scrollDelay = 12;
    private int[] recordTimes;
    private String[] itemLabels;
    private int[] itemRows;
    private int[] itemFlags;
    private int[] baseValues;
    private int bonus;
    private int[] bestTimes;
    private int[] cellValues;
    private int[] cellFlags2;
    private int[] cellGroups;
    private String[] cellLabels;
    private String[] cellNames;
    private int[] rowIds;
    private byte clipWidth;
    private int keypadIndex;
    private int[] itemFlags2;
    private Image fontImage;
    private Image altFontImage;
    private short[] charOffsetX;
    public byte lineSpacing;
    private Image fontLargeImage;
    private Image fontLargeAlpha;
    private short[] boldOffsetX;
    private byte[] boldCharAdvance;
    private byte[] charAdvance;
    private short[] charOffsetY;
    public byte boldClipHeight;
    private short[] boldOffsetY;
    private byte boldClipWidth;
    RaceScreen dialog;
    public int cellIndex;
    private boolean assetsLoaded;
    /**
     * Maps an item id to its group, used as the row and as the index into cellValues when results
     * are recorded.
     */
    private int groupOfItem[];
    private int hiddenValue;
    private int[] altIds;
    /**
     * Maps a result slot k to an item id when the race result table is built.
     */
    private int[] savedArray;

    /**
     * Entry i holds i + 1, so levelIndexTable[i] - 1 gives back row i as the item id; for example
     * row 5 gives id 5 and group 5 >> 1 = 2.
     */
    public static final byte levelIndexTable[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * The tables on these lines are indexed by the same 24 rows and feed the simulated times in
     * findPlayerRank.
     */
    public static final short speedTable[] = {256, 256, 256, 256, 256, 256, 252, 252, 252, 252, 248, 248, 248, 248, 248, 248, 244, 244, 244, 244, 244, 244, 244, 244};
    public static final byte bonusA[] = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final byte bonusB[] = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte baseScore[] = {98, 88, 100, 90, 96, 94, 92, 80, 84, 58, 82, 74, 66, 54, 56, 50, 50, 50, 50, 50, 50, 50, 50, 50};

    /**
     * Draws the specified String; if it is wider than width, it scrolls
     * back and forth within that width.
     *
     * @param g       Graphics
     * @param s       Text
     * @param x       , y target position
     * @param font    Extra pixel space between characters
     * @param style   Font style, 0 and 4 use the bold font
     * @param align   1 centre, 2 right, 3 justify
     * @param spacing Width used for the alignment
     * @param width   Visible width
     */
    public void drawScrollingText(Graphics g, String s, int x, int y, int
            font, int style, int align, int spacing, int width) {
        // Bold advances are used for measuring only when style is 0 or 4.
        int textWidth = measureText(s, font, style == 0 || style == 4);
        if (textWidth > width) {
            // Midpoint of the full text; the clipped text is recentred on it so the visible part
            // stays centred on the same point.
            int centerX = x + (textWidth >> 1);
            // Post-increment means the pause lasts scrollDelay + 1 calls before the first step.
            if (rowSpan++ > scrollDelay) {
                columnOffset -= defaultMode;
                // Moving left stops once the offset passes the overflow plus two margins; for
                // example textWidth 120, width 80 and boldClipHeight 10 give a limit of -(40 + 20)
                // = -60. Moving right stops once the offset exceeds one margin. rowSpan is reset
                // so the text rests at each end.
                if ((defaultMode > 0 && columnOffset < -(textWidth - width + (boldClipHeight << 1))) || (defaultMode < 0 && columnOffset > boldClipHeight)) {
                    defaultMode = -defaultMode;
                    rowSpan = 0;
                }
            }
            // A negative columnOffset makes clipText drop the leading characters that start left
            // of zero; the width is reduced by one margin.
            String s1 = clipText(s, columnOffset, font, style, width - boldClipHeight);
            int clippedWidth = measureText(s1, font, style == 0 || style == 4);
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
     * @param style   true for the bold font
     * @return
     */
    public int measureText(String s, int spacing, boolean style) {
        int length = s.length();
        // Counts spacing once per gap between characters, so an empty string yields -spacing.
        int width = (length - 1) * spacing;
        if (style) {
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
     * @param online true to add the points of the result to the totals
     * @return the position in the table
     */
    public int rankEntries(int type, boolean load, boolean online) {

        // Stat keys read through scoreFor: key 8 gives the player's item id, key 9 the player's
        // group id.
        int keyStorageName = 9;
        int keyMyIndex = 8;

        hiddenValue = scoreFor(keyMyIndex);
        cellIndex = scoreFor(keyStorageName);
        int interval = 2;

        assetsLoaded = true;

        // Base key for per-item stats: item id n is read at scoreFor(34 + n) and written at
        // setStat(34 + n). Group totals are written at 24 + 34 + group.
        int optId = 34;
        // Arrays are created only once, so their contents last between calls. The type 83 branch
        // without load depends on this, because it reuses the itemFlags order from an earlier
        // call.
        if (itemLabels == null) {
            itemLabels = new String[24];
        }
        if (itemRows == null) {
            itemRows = new int[24];
        }
        if (itemFlags == null) {
            itemFlags = new int[24];
        }
        if (itemFlags2 == null) {
            itemFlags2 = new int[24];
        }
        if (altIds == null) {
            altIds = new int[24];
        }
        if (cellLabels == null) {
            cellLabels = new String[12];
        }
        if (cellGroups == null) {
            cellGroups = new int[12];
        }
        if (cellFlags2 == null) {
            cellFlags2 = new int[12];
        }
        if (rowIds == null) {
            rowIds = new int[24];
        }

        for (int i = 0; i < cellNames.length; i++) {
            cellLabels[i] = cellNames[i];
        }
        int aId[] = new int[altIds.length];
        // rowIds is refilled from baseValues on every call so it can be carried along by the sorts
        // below.
        for (int i = 0; i < names.length; i++) {
            rowIds[i] = baseValues[i];
        }

        if (type == 83) {
            if (load) {

                // itemRows pairs the items into groups (i / 2: ids 0 and 1 form group 0, ids 2 and
                // 3 group 1), itemFlags keeps the id, and altIds holds the stored score.
                for (int i = 0; i < names.length; i++) {
                    itemLabels[i] = names[i];
                    itemRows[i] = i / interval;
                    itemFlags[i] = i;
                    altIds[i] = scoreFor(optId + itemFlags[i]);

                }
                // Alphabetical bubble sort that moves all parallel arrays in step. Every one of
                // the 24 labels must be non-null here, so names needs at least 24 entries.
                for (int i = 0; i < itemLabels.length - 1; i++) {
                    for (int j = 0; j < itemLabels.length - 1; j++) {
                        if (itemLabels[j + 1].compareTo(itemLabels[j]) < 0) {
                            String temp = itemLabels[j];
                            itemLabels[j] = itemLabels[j + 1];
                            itemLabels[j + 1] = temp;
                            int tempInt = itemRows[j];
                            itemRows[j] = itemRows[j + 1];
                            itemRows[j + 1] = tempInt;
                            tempInt = itemFlags[j];
                            itemFlags[j] = itemFlags[j + 1];
                            itemFlags[j + 1] = tempInt;
                            tempInt = altIds[j];
                            altIds[j] = altIds[j + 1];
                            altIds[j + 1] = tempInt;
                            tempInt = rowIds[j];
                            rowIds[j] = rowIds[j + 1];
                            rowIds[j + 1] = tempInt;
                        }
                    }
                }
                // The score sort swaps only on a strict less-than, so it is stable: entries with
                // equal scores keep the alphabetical order from the previous sort.
                for (int i = 0; i < altIds.length - 1; i++) {
                    for (int j = 0; j < altIds.length - 1; j++) {
                        if (altIds[j] < altIds[j + 1]) {
                            String temp = itemLabels[j];
                            itemLabels[j] = itemLabels[j + 1];
                            itemLabels[j + 1] = temp;
                            int tempInt = itemRows[j];
                            itemRows[j] = itemRows[j + 1];
                            itemRows[j + 1] = tempInt;
                            tempInt = altIds[j];
                            altIds[j] = altIds[j + 1];
                            altIds[j + 1] = tempInt;
                            tempInt = itemFlags[j];
                            itemFlags[j] = itemFlags[j + 1];
                            itemFlags[j + 1] = tempInt;
                            tempInt = rowIds[j];
                            rowIds[j] = rowIds[j + 1];
                            rowIds[j + 1] = tempInt;
                        }
                    }
                }
            } else {

                // Without load, scores are reread in the stored itemFlags order. Only altIds, the
                // id copy aId and rowIds are reordered; labels, rows and flags keep their earlier
                // order.
                for (int i = 0; i < names.length; i++) {
                    altIds[i] = scoreFor(optId + itemFlags[i]);
                }
                for (int i = 0; i < altIds.length; i++) {
                    aId[i] = itemFlags[i];
                }
                for (int i = 0; i < altIds.length - 1; i++) {
                    for (int j = 0; j < altIds.length - 1; j++) {
                        if (altIds[j] < altIds[j + 1]) {
                            int temp = altIds[j];
                            altIds[j] = altIds[j + 1];
                            altIds[j + 1] = temp;
                            int tempInt = aId[j];
                            aId[j] = aId[j + 1];
                            aId[j + 1] = tempInt;
                            tempInt = rowIds[j];
                            rowIds[j] = rowIds[j + 1];
                            rowIds[j + 1] = tempInt;
                        }
                    }
                }
            }
            // Position of the player's id in the score order.
            for (int i = 0; i < 24; i++) {
                if (aId[i] == hiddenValue) {
                    return i;
                }
            }
        } else if (type == 68) {

            // For each finishing position j, search for the slot k whose phaseOf(2, k) equals j +
            // 1, then take that slot's item through savedArray. phaseOf(2, k) is therefore treated
            // as a one-based position.
            for (int j = 0; j < itemLabels.length; j++) {
                for (int k = 0; k < itemLabels.length; k++) {

                    if (dialog.phaseOf(2, k) - 1 == j) {
                        itemLabels[j] = names[savedArray[k]];
                        itemRows[j] = groupOfItem[savedArray[k]];
                        itemFlags[j] = savedArray[k];
                        rowIds[j] = baseValues[savedArray[k]];
                        int tempNet = 0;
                        // Points by finishing position: 25 for first down to 1 for tenth, and 0
                        // below tenth.
                        switch (j) {
                            case 0:
                                tempNet = 25;
                                break;
                            case 1:
                                tempNet = 18;
                                break;
                            case 2:
                                tempNet = 15;
                                break;
                            case 3:
                                tempNet = 12;
                                break;
                            case 4:
                                tempNet = 10;
                                break;
                            case 5:
                                tempNet = 8;
                                break;
                            case 6:
                                tempNet = 6;
                                break;
                            case 7:
                                tempNet = 4;
                                break;
                            case 8:
                                tempNet = 2;
                                break;
                            case 9:
                                tempNet = 1;
                                break;
                            default:
                                tempNet = 0;
                                break;
                        }
                        // Adds the points to the item's total and its group's total, then writes
                        // both totals back to storage.
                        if (online) {
                            itemFlags2[j] = tempNet;
                            bestTimes[itemFlags[j]] += tempNet;
                            cellValues[itemRows[j]] += tempNet;
                            setStat(optId + itemFlags[j], bestTimes[itemFlags[j]]);
                            setStat(24 + 34 + itemRows[j], cellValues[itemRows[j]]);
                        }
                    }
                }
            }
            // Adjusts effectLevel by the player's place: +4 for the top three, -4 below seventh,
            // then clamped to 200..300. For example 298 after a win becomes 302 and is cut to 300.
            for (int j = 0; j < itemLabels.length; j++) {
                if (itemFlags[j] == hiddenValue) {
                    if (j < 3) {
                        effectLevel += 4;
                    }
                    if (j > 6) {
                        effectLevel -= 4;
                    }
                    if (effectLevel > 300) {
                        effectLevel = 300;
                    }
                    if (effectLevel < 200) {
                        effectLevel = 200;
                    }
                }
            }
            setStat(107, effectLevel);
            refreshValues();

        } else if (type == 69) {

            // Group standings use the same two-step order as items: alphabetical first, then a
            // stable sort by points, highest first.
            for (int i = 0; i < cellNames.length; i++) {
                cellGroups[i] = i;
                cellFlags2[i] = cellValues[i];

            }
            for (int i = 0; i < cellLabels.length - 1; i++) {
                for (int j = 0; j < cellLabels.length - 1; j++) {
                    if (cellLabels[j + 1].compareTo(cellLabels[j]) < 0) {
                        String temp = cellLabels[j];
                        cellLabels[j] = cellLabels[j + 1];
                        cellLabels[j + 1] = temp;
                        int temp2 = cellGroups[j];
                        cellGroups[j] = cellGroups[j + 1];
                        cellGroups[j + 1] = temp2;
                        temp2 = cellFlags2[j];
                        cellFlags2[j] = cellFlags2[j + 1];
                        cellFlags2[j + 1] = temp2;
                    }
                }
            }
            for (int i = 0; i < cellFlags2.length - 1; i++) {
                for (int j = 0; j < cellFlags2.length - 1; j++) {
                    if (cellFlags2[j] < cellFlags2[j + 1]) {
                        String temp = cellLabels[j];
                        cellLabels[j] = cellLabels[j + 1];
                        cellLabels[j + 1] = temp;
                        int temp2 = cellGroups[j];
                        cellGroups[j] = cellGroups[j + 1];
                        cellGroups[j + 1] = temp2;
                        temp2 = cellFlags2[j];
                        cellFlags2[j] = cellFlags2[j + 1];
                        cellFlags2[j + 1] = temp2;
                    }
                }
            }
            // Position of the player's group in the standings.
            for (int i = 0; i < 24; i++) {
                if (cellGroups[i] == cellIndex) {
                    return i;
                }
            }
        }
        // Type 68, any other type, and a search that finds nothing all return 0.
        return 0;
    }

    /**
     * Builds a finishing order of packed times with the player's real time among simulated ones,
     * and returns the player's place, or -1 if no entry matches hiddenValue.
     */
    public int findPlayerRank() {

        if (itemRows == null) {
            itemRows = new int[24];
        }
        if (itemFlags == null) {
            itemFlags = new int[24];
        }
        if (itemLabels == null) {
            itemLabels = new String[24];
        }
        if (rowIds == null) {
            rowIds = new int[24];
        }
        // recordTimes is created fresh on every call, unlike the other arrays, which are kept.
        recordTimes = new int[24];

        for (int i = 0; i < 24; i++) {
            rowIds[i] = baseValues[i];
            // Group and id come from levelIndexTable, using the same pairing into groups as
            // rankEntries.
            itemRows[i] = (levelIndexTable[i] - 1) >> 1;
            itemFlags[i] = (levelIndexTable[i] - 1);
            if (itemFlags[i] == hiddenValue) {
                // Three byte fields packed as first << 16 | second << 8 | third, so plain int
                // comparison orders by the first field, then the second, then the third.
                recordTimes[i] = (0x000000ff & dialog.phaseOf(28, 0)) << 16 | (0x000000ff & dialog.phaseOf(29, 0)) << 8 | (0x000000ff & dialog.phaseOf(30, 0));
                if (dialog.finishing) {
                    // 999999999 is larger than any packed value (at most 0xFFFFFF), so this entry
                    // sorts last.
                    recordTimes[i] = 999999999;
                }

                itemLabels[i] = names[hiddenValue];

            } else {
                itemLabels[i] = names[levelIndexTable[i] - 1];
                // For example row 0 with bonus 0 gives 6 + 6 + 98 / 10 + 256 >> 3 = 6 + 6 + 9 + 32
                // = 53. A higher total makes a shorter simulated time.
                int totalScore = bonusA[i] + bonusB[i] + (baseScore[i] / 10) + (speedTable[i] >> 3) + (bonus / 10);
                int time = 74 + (62 - totalScore);
                // Continuing the example, time = 74 + (62 - 53) = 83, packed as 1 in the top field
                // and 23 in the middle field. The low byte comes from colorAt(29 + 26).
                recordTimes[i] = (0x000000ff & (time / 60)) << 16 | (0x000000ff & (time - ((time / 60) * 60))) << 8 | (0x000000ff & colorAt(29 + (totalScore >> 1)));
            }
        }
        // Compares every pair (i, j) and swaps whenever recordTimes[j] > recordTimes[i]. Over the
        // full double loop this leaves recordTimes in ascending order, fastest first, with labels,
        // groups, ids and rowIds moved along.
        for (int i = 0; i < recordTimes.length; i++) {
            for (int j = 0; j < recordTimes.length; j++) {
                if (recordTimes[j] > recordTimes[i]) {
                    int temp2 = recordTimes[i];
                    String tempString = itemLabels[i];
                    int tempInt = itemRows[i];
                    int tempInt2 = itemFlags[i];
                    recordTimes[i] = recordTimes[j];
                    itemLabels[i] = itemLabels[j];
                    itemRows[i] = itemRows[j];
                    itemFlags[i] = itemFlags[j];
                    recordTimes[j] = temp2;
                    itemLabels[j] = tempString;
                    itemRows[j] = tempInt;
                    itemFlags[j] = tempInt2;
                    int tempIntx = rowIds[i];
                    rowIds[i] = rowIds[j];
                    rowIds[j] = tempIntx;
                }
            }
        }
        // Place of the player's id in the sorted order.
        for (int i = 0; i < recordTimes.length; i++) {
            if (itemFlags[i] == hiddenValue) {
                return i;
            }
        }
        return -1;
    }
}
