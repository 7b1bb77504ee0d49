/*
 * init must run before update and paint. It wraps the text through the DataSource, measures each
 * line, sets each line's x from the alignment and places the block vertically in the box, and only
 * then clears stopped. Each call to update moves the scroll state once, driven by the up and down
 * keys or by itself depending on scrollMode. paint then draws the rows that this state selects, so
 * the two methods share firstLine, offset, overflow, forward and pauseTicks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Lays out text in a w x h box and scrolls it. Single-line mode keeps one line and slides it
 * sideways; multi-line mode word-wraps the text and scrolls it vertically by the mode given to init.
 */
public final class TextScroller {
    private int alignment;
    private boolean multiLine;
    private int baseX;
    private int baseY;
    private int charWidth;
    private int color;
    int padding;
    private DataSource game;
    private int lineGap;
    private int[] lineOffsets;
    private int lineHeight;
    public String[] lines;
    private int[] lineWidths;
    private int scrollPos;
    private int scrollStep;
    private int frameStep;
    /**
     * This is the pixel shift of the rows within one line step; it moves by frameStep per update
     * and goes back to 0 whenever a line step completes.
     */
    private int offset;
    private int scrollMode;
    /**
     * Only scroll mode 2 uses this: it counts line steps taken past the last line, and paint drops
     * that many rows.
     */
    private int overflow;
    /**
     * In scroll mode 4, paint draws rows up to cursor instead of visibleLines; init sets it to 0.
     */
    private int cursor;
    /**
     * Its meaning depends on the mode: the hold before a single line slides, the
     * every-other-update stepper and end pause in mode 1, or a count of lines stepped in mode 2.
     */
    private int pauseTicks;
    private int width;
    private int height;
    private boolean scrolling;
    private boolean forward;
    private boolean stopped;
    private int font;
    public int visibleLines;
    private int firstLine;
    public int textTop;
    private boolean looping;

    public TextScroller(DataSource mainCanvas) {
        this.game = mainCanvas;
        this.multiLine = false;
    }

    /**
     * The font, alignment and scrollMode arguments are ignored: this overload always uses font 0,
     * alignment 1, scroll mode 0 and no looping.
     */
    public final void init(String text, int x, int y, int w, int h, int color, int font, int alignment, int scrollMode) {
        this.looping = false;
        init(text, x, y, w, h, color, 0, 1, 0, this.looping);
    }

    public final void init(String text, int x, int y, int w, int h, int color, int font, int alignment, int scrollMode, boolean looping) {
        this.looping = looping;
        this.scrollMode = scrollMode;
        this.multiLine = true;
        this.forward = true;
        this.overflow = 0;
        // The gap between rows is 6 pixels, or 3 when color is above 4.
        this.lineGap = 6 >> (color > 4 ? 1 : 0);
        this.baseX = x;
        this.baseY = y;
        this.width = w;
        this.height = h;
        this.color = color;
        this.font = font;
        this.scrolling = false;
        this.alignment = alignment;
        this.stopped = true;
        this.lines = null;
        this.lineOffsets = null;
        this.lineWidths = null;
        // multiLine was just set to true, so only the wrapping branch runs here.
        if (!this.multiLine) {
            this.lines = new String[1];
            this.lines[0] = text;
            this.charWidth = this.game.stringWidth("W", this.font);
            this.scrollStep = 2;
            this.scrollPos = this.scrolling ? this.width : 0;
            this.pauseTicks = 0;
        } else {
            this.forward = true;
            this.overflow = 0;
            this.offset = 0;
            this.lines = this.game.wrapText(text, this.width, this.font, 0);
            this.cursor = 0;
        }
        this.lineOffsets = new int[this.lines.length];
        this.lineWidths = new int[this.lines.length];
        // pos is never changed, so fitText measures from the start of the line and firstLine
        // starts at 0.
        int pos = 0;
        for (int i = 0; i < this.lines.length; i++) {
            String line = this.lines[i];
            // The ellipsis width is only used when a single line overflows and is cut.
            int ellipsWidth = this.game.stringWidth("...", this.font);
            this.lineWidths[i] = this.game.stringWidth(line, this.font);
            if (!this.multiLine && this.lineWidths[i] > this.width) {
                line = new StringBuffer().append(this.game.fitText(line, pos, this.font, this.color, this.width - ellipsWidth)).append("...").toString();
            }
            // Alignments 1 and 3 centre the line and 2 right-aligns it: in a 100-pixel box, a
            // 60-pixel line starts at baseX + 20 when centred, or at baseX + 40 when
            // right-aligned.
            if (this.alignment == 1 || this.alignment == 3) {
                this.lineOffsets[i] = this.baseX + (this.width - this.game.stringWidth(line, this.font) >> 1);
            } else if (this.alignment == 2) {
                this.lineOffsets[i] = (this.baseX + this.width) - this.game.stringWidth(line, this.font);
            } else {
                this.lineOffsets[i] = this.baseX;
            }
            if (!this.multiLine && this.scrolling) {
                this.lineOffsets[i] = this.baseX;
            }
        }
        if (this.multiLine) {
            this.padding = this.game.fontHeight;
            this.lineHeight = this.padding + this.lineGap;
            this.firstLine = pos;
            // This counts the rows that fit inside one font height of padding above and below:
            // height 100, font height 12 and gap 6 give (100 - 24) / 18 = 4, capped at the number
            // of lines.
            this.visibleLines = this.height - (this.padding << 1);
            this.visibleLines /= this.lineHeight;
            this.visibleLines = this.visibleLines >= this.lines.length ? this.lines.length : this.visibleLines;
            this.frameStep = 4;
            // If only one line would stay hidden, all lines are shown instead, and the last row
            // takes up the padding; with 5 lines the 4 above becomes 5.
            if (this.visibleLines + 1 == this.lines.length) {
                this.visibleLines = this.lines.length;
            }
            this.textTop = this.baseY;
            if (this.alignment != 3) {
                // Alignment 3 pins the rows to the top. Any other value centres them, with lineGap
                // added back because the last row has no gap after it: 4 rows of 18 in 100 pixels
                // give baseY + ((100 - 72 + 6) >> 1) = baseY + 17.
                this.textTop = this.baseY + (((this.height - (this.visibleLines * this.lineHeight)) + this.lineGap) >> 1);
            }
        }
        // stopped stays true while the layout is built, and update and paint do nothing until it
        // is cleared here.
        this.stopped = false;
    }

    public final void update() {
        if (!this.stopped) {
            if (!this.multiLine) {
                if (this.scrolling) {
                    this.scrollPos -= this.scrollStep;
                    if (this.scrollPos < -this.lineWidths[0]) {
                        this.scrollPos = this.width;
                    }
                } else if (this.lineWidths[0] <= this.width) {
                } else {
                    // A line wider than the box waits 13 updates, then slides by scrollStep. It
                    // bounces between 0 and the point where its end sits one charWidth past the
                    // right edge: a 150-pixel line in a 100-pixel box with charWidth 8 moves
                    // between 0 and -42, and the pause runs again after each bounce.
                    if (this.pauseTicks++ > 12) {
                        this.scrollPos -= this.scrollStep;
                        if (this.scrolling) {
                            if (this.scrollPos < -this.lineWidths[0]) {
                                this.scrollPos = this.width;
                            }
                        } else if ((this.scrollStep <= 0 || this.scrollPos >= -(this.lineWidths[0] - this.width - this.charWidth)) && (this.scrollStep >= 0 || this.scrollPos <= 0)) {
                        } else {
                            // reverse direction at either end of the text
                            this.scrollStep = -this.scrollStep;
                            this.pauseTicks = 0;
                        }
                    }
                }
            } else {
                switch (this.scrollMode) {
                    case 0:
                    case 4:
                        // Mode 4 keeps cursor within visibleLines: firstLine moves down one when
                        // cursor passes visibleLines, and up two when cursor is above firstLine.
                        if (this.scrollMode == 4) {
                            if (this.cursor > this.visibleLines) {
                                this.cursor = this.visibleLines;
                                this.firstLine++;
                            } else if (this.cursor < this.firstLine) {
                                this.firstLine -= 2;
                            }
                        }
                        // Up is checked first, so it wins when both keys are held. Once offset
                        // passes a full lineHeight, or the rows already touch that end, offset
                        // resets and firstLine moves one line: with lineHeight 18 and frameStep 4,
                        // the fifth held update (offset 20) moves a line.
                        if (!this.game.keyUp && !this.game.keyUpAlt) {
                            if (this.game.keyDown || this.game.keyDownAlt) {
                                this.offset += this.frameStep;
                                if (this.offset > this.lineHeight || this.firstLine + this.visibleLines == this.lines.length) {
                                    this.offset = 0;
                                    this.firstLine++;
                                }
                            }
                        } else {
                            this.offset -= this.frameStep;
                            if (this.offset < -this.lineHeight || this.firstLine == 0) {
                                this.offset = 0;
                                this.firstLine--;
                            }
                        }
                        if (this.firstLine + this.visibleLines >= this.lines.length) {
                            this.firstLine = this.lines.length - this.visibleLines;
                        }
                        if (this.firstLine < 0) {
                            this.firstLine = 0;
                            return;
                        }
                        return;
                    case 1:
                        // Mode 1 scrolls by itself, one frameStep every second update: a positive
                        // pauseTicks triggers a step and resets it to 0, and otherwise it only
                        // counts up. Setting it to -12 at either end holds the text for 13
                        // updates.
                        if (this.pauseTicks > 0) {
                            this.pauseTicks = 0;
                            if (this.forward) {
                                this.offset += this.frameStep;
                                if (this.offset > this.lineHeight || this.firstLine + this.visibleLines == this.lines.length) {
                                    this.offset = 0;
                                    this.firstLine++;
                                }
                                // At the bottom, the firstLine++ above goes one past the last row,
                                // and that overshoot clamps back and reverses the direction. When
                                // all lines fit, this happens on the first step, so the text only
                                // pauses at each end.
                                if (this.firstLine + this.visibleLines > this.lines.length) {
                                    this.firstLine = this.lines.length - this.visibleLines;
                                    this.forward = false;
                                    this.pauseTicks = -12;
                                }
                                if (this.firstLine >= 0) {
                                    return;
                                }
                                this.firstLine = 0;
                                return;
                            }
                            this.offset -= this.frameStep;
                            if (this.offset < -this.lineHeight || this.firstLine == 0) {
                                this.offset = 0;
                                this.firstLine--;
                            }
                            if (this.firstLine < 0) {
                                this.firstLine = 0;
                                this.forward = true;
                                this.pauseTicks = -12;
                                return;
                            }
                            return;
                        }
                        this.pauseTicks++;
                        return;
                    case 2:
                        // Mode 2 rolls forward without keys and counts in pauseTicks each line it
                        // steps. Once the rows sit at the bottom, each further line step where
                        // pauseTicks exceeds the number of hidden lines adds one to overflow. When
                        // overflow reaches visibleLines, the direction flips.
                        if (this.forward) {
                            this.offset += this.frameStep;
                            if (this.offset > this.lineHeight) {
                                this.offset = 0;
                                this.firstLine++;
                                this.pauseTicks++;
                            }
                            if (this.firstLine + this.visibleLines >= this.lines.length) {
                                this.firstLine = this.lines.length - this.visibleLines;
                                if (this.offset == 0 && this.pauseTicks > this.lines.length - this.visibleLines) {
                                    this.overflow++;
                                }
                                if (this.overflow >= this.visibleLines) {
                                    // The clamp below catches this negative value, so the backward
                                    // phase starts with firstLine at 0.
                                    this.firstLine = -this.overflow;
                                    this.forward = false;
                                    this.pauseTicks = this.visibleLines + 1;
                                }
                            }
                            if (this.firstLine >= 0) {
                                return;
                            }
                            this.firstLine = 0;
                            return;
                        } else {
                            // Going backward, each line step lowers overflow and raises firstLine
                            // by one, so their sum stays the same while paint shows one more row;
                            // once overflow drops below 0, it is reset and forward rolling
                            // resumes.
                            this.offset += this.frameStep;
                            if (this.offset > this.lineHeight) {
                                this.offset = 0;
                                this.overflow--;
                                this.firstLine++;
                            }
                            if (this.overflow < 0) {
                                this.overflow = 0;
                                this.forward = true;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (!this.stopped) {
            if (!this.multiLine) {
                if (this.scrolling) {
                    this.game.drawText(g, this.lines[0], this.lineOffsets[0] + this.scrollPos, this.baseY, this.font, this.color, 0, 0);
                } else if (this.lineWidths[0] <= this.width) {
                } else {
                    // eol is the width handed to fitText: a positive scrollPos leaves scrollPos
                    // fewer pixels in the box, and one charWidth is always held back at the right
                    // edge.
                    int eol;
                    if (this.scrollPos > 0) {
                        eol = (this.width - this.scrollPos) - this.charWidth;
                    } else {
                        eol = this.width - this.charWidth;
                    }
                    int textOffset = this.game.clipOffset(this.lines[0], this.scrollPos, this.font, this.color);
                    this.game.drawText(g, this.game.fitText(this.lines[0], this.scrollPos, this.font, this.color, eol), this.lineOffsets[0] + textOffset, this.baseY, this.font, this.color, 0, 0);
                }
            } else if (this.scrollMode == 0 || this.scrollMode == 1 || this.scrollMode == 4) {
                if (this.scrollMode != 1) {
                    // blinking arrows show that more text lies above or below
                    if ((this.firstLine > 0 || this.offset > 0) && (this.game.frameCounter & 7) > 3) {
                        // An arrow shows on four of every eight frames, while (frameCounter & 7)
                        // is 4 to 7, and both arrows are centred by the width of the "{" glyph.
                        this.game.drawText(g, "{", this.baseX + (this.width - this.game.stringWidth("{", this.font) >> 1), (this.textTop - this.padding) + 1, 0, this.color, 0, 0);
                    }
                    if ((this.firstLine + this.visibleLines < this.lines.length || this.offset < 0) && (this.game.frameCounter & 7) > 3) {
                        this.game.drawText(g, "}", this.baseX + (this.width - this.game.stringWidth("{", this.font) >> 1), ((this.textTop + (this.visibleLines * this.lineHeight)) - this.lineGap) - 1, 0, this.color, 0, 0);
                    }
                }
                // A positive offset has moved the top row partly out, so drawing starts at row 1;
                // a negative offset skips the last row instead.
                int fromLine = this.offset > 0 ? 1 : 0;
                int upToLine = this.scrollMode == 4 ? this.cursor : this.visibleLines;
                int endLine = this.offset < 0 ? upToLine - 1 : upToLine;
                int i = fromLine;
                while (i < endLine) {
                    this.game.drawText(g, this.lines[this.firstLine + i], this.lineOffsets[this.firstLine + i], (this.textTop + (i * this.lineHeight)) - this.offset, this.font, this.color, 0, 0);
                    i++;
                }
            } else if (this.scrollMode == 2) {
                int nextLine = 0;
                while (true) {
                    // Fewer rows are drawn as overflow grows, visibleLines - overflow of them,
                    // each read overflow lines further into the text. When rolling back, every row
                    // is also pushed down by overflow line heights, so the rows come in from the
                    // bottom.
                    int upToLine = this.visibleLines - this.overflow;
                    int line = nextLine;
                    if (line >= upToLine) {
                        return;
                    }
                    int index = this.firstLine + this.overflow + line;
                    this.game.drawText(g, this.lines[index], this.lineOffsets[index], (((this.textTop + (line * this.lineHeight)) - this.offset) + (!this.forward ? this.lineHeight * this.overflow : 0)) + this.padding, this.font, this.color, 0, 0);
                    nextLine = line + 1;
                }
            }
        }
    }
}
