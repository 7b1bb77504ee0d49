/*
 * Parses a binary table of vector sprite frames and replays a frame's drawing commands onto an
 * LCDUI Graphics at a given position. 'load' walks the whole resource once and keeps the
 * DataReader. It records each frame's offset and size, a default scale of 256 and an image
 * threshold of 64. Every draw call then seeks back to the frame and decodes its commands again, so
 * load must run before any draw, and all draws share the reader's position. Points are mirrored in
 * frame coordinates, scaled by the per-frame 8.8 factor, then offset to the target position. The
 * static fillTriangle and fillGradientBar helpers paint triangles, polygons and gradient rects in
 * 2-pixel bands.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Vector sprite frames read from a resource. Each frame is a list of drawing commands (lines, rects, triangles,
 * image clips and filled polygons). When 'load' is called with 'bScaled' set, image clips are drawn through a
 * ScaledImage instead of the plain image.
 */
public class SpriteFrames {

    /**
     * Drawn directly through a clip window when an image command is drawn at scale 0x10000; only
     * load with bScaled false sets it.
     */
    protected Image image;
    /**
     * Used for image commands whenever the direct path is not taken: any draw scale other than
     * 0x10000, or no plain image.
     */
    protected ScaledImage scaledImage;
    /**
     * Positioned by seek on each draw; it stays null until load has walked every frame, and both
     * draw methods return early while it is null.
     */
    private DataReader reader;
    private GameCanvas renderer;
    /**
     * Per-frame values indexed by frame number: width and height from the frame header, scale in
     * 8.8 fixed point (256 is 1:1, reset by every load), and the lowest scale (default 64) at
     * which image commands are still drawn.
     */
    private int[] widths, heights, scales, thresholds;
    /**
     * Positions read from the frame table; drawFrame seeks to one and expects the frame's command
     * count, width and height there.
     */
    protected int[] frameOffsets;

    public SpriteFrames(GameCanvas renderer) {
        this.renderer = renderer;
        this.reader = null;
    }

    /**
     * After this, every draw returns at once, and the size and scale accessors throw
     * NullPointerException until load runs again.
     */
    public void release() {
        image = null;
        scaledImage = null;
        frameOffsets = null;
        reader = null;
        widths = heights = scales = thresholds = null;
    }

    /**
     * Frame size in 8.8 fixed point: a frame 40 wide at scale 128 gives (40*128)>>8 = 20.
     */
    public int getScaledWidth(int frameNum) {
        return (widths[frameNum] * scales[frameNum]) >> 8;
    }

    public int getScaledHeight(int frameNum) {
        return (heights[frameNum] * scales[frameNum]) >> 8;
    }

    public int getScale(int frameNum) {
        return scales[frameNum];
    }

    /**
     * 256 draws at frame size and 0 makes drawFrame skip the frame; below the frame's threshold,
     * image commands are dropped but lines and shapes still draw.
     */
    public void setScale(int frameNum, int scale) {
        scales[frameNum] = scale;
    }

    public int getThreshold(int frameNum) {
        return thresholds[frameNum];
    }

    public void setThreshold(int frameNum, int t) {
        thresholds[frameNum] = t;
    }

    public void load(String name, Image image) {
        load(name, image, false);
    }

    public void load(String name, Image image, boolean bScaled) {
        load(name, image, bScaled, 0);
    }

    /**
     * Reads the frame table and records where each frame starts. Commands are only
     * skipped here and are parsed again on every draw. With bScaled set, image clips go through a
     * ScaledImage built from 'image', with levels generated when levels > 0; otherwise 'image' is
     * drawn directly.
     */
    public void load(String name, Image image, boolean bScaled, int levels) {
        // Only the chosen image path is updated: with bScaled set, 'image' keeps its earlier
        // value, and without it, 'scaledImage' keeps its earlier value.
        if (bScaled) {
            if (image != null) {
                scaledImage = new ScaledImage(image);
                if (levels > 0)
                    scaledImage.generateLevels(levels);
                else scaledImage.release();
            } else scaledImage = null;
        } else this.image = image;

        // The local reader becomes the field only at the end, so draws keep returning early until
        // the whole table has been walked.
        DataReader reader = renderer.getEntry(name);
        reader.seek(0);

        // The layout is an int frame count, then for each frame an unsigned-short offset, the
        // frame header (int command count, short width, short height) and its commands.
        int numFrames = reader.readInt();

        frameOffsets = new int[numFrames];
        widths = new int[numFrames];
        heights = new int[numFrames];
        scales = new int[numFrames];
        thresholds = new int[numFrames];

        for (int frame = 0; frame < numFrames; frame++) {
            frameOffsets[frame] = reader.readUnsignedShort();

            int numCmds = reader.readInt();
            widths[frame] = reader.readShort();
            heights[frame] = reader.readShort();
            scales[frame] = 256;
            thresholds[frame] = 64;

            // Commands are skipped, not decoded; each skip must use exactly the bytes drawFrame
            // reads for the same code, or the next command code and every later frame header here
            // would be read from the wrong place.
            for (int command = 0; command < numCmds; command++) // commands pass
            {
                int cmd = reader.readInt();

                if (cmd == 0) {
                    // Line: 12 bytes, covering what drawFrame reads as a color and four shorts.
                    reader.skip(4 * 3);
                } else if (cmd == 1) {
                    reader.skip(4 * 3);
                    // Fill types above 1 are gradients and carry a second color, skipped as 4 more
                    // bytes.
                    if (reader.readByte() > 1)
                        reader.skip(4);
                } else if (cmd == 2) {
                    reader.skip(4 * 4);
                    // Any non-zero fill byte is a gradient followed by a second color.
                    if (reader.readByte() != 0)
                        reader.skip(4);
                } else if (cmd == 3) {
                    // Image clip: six shorts.
                    reader.skip(4 * 3);
                } else {
                    // Any other code is a polygon: a color, a short point count, then two shorts
                    // per point, so 3 points skip 12 bytes.
                    reader.skip(4);
                    int numPoints = reader.readShort();
                    reader.skip(numPoints * 4);
                }
            }
        }

        this.reader = reader;
    }

    /**
     * Fills a triangle at half vertical resolution: y values are halved, the vertices sorted top
     * to bottom, and each row drawn as a 2-pixel-high rect between the long edge (v0 to v2) and
     * the short edges (v0 to v1, then v1 to v2). color1 of -1 gives a solid fill, and any other
     * value shades rows from color0 toward color1. Example: y values 0, 4, 10 become 0, 2, 5,
     * which gives rows at y 0 and 2, then 4, 6 and 8; the bottom vertex row itself is never drawn.
     */
    public static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color0,
                                    int color1) {
        y0 >>= 1;
        y1 >>= 1;
        y2 >>= 1;

        int t;

        // Three compare-and-swaps sort the vertices so y0 <= y1 <= y2, and each x moves with its
        // y. The third repeats the first because the second swap may have moved a smaller y into
        // v1.
        if (y0 > y1) {
            t = x0;
            x0 = x1;
            x1 = t;
            t = y0;
            y0 = y1;
            y1 = t;
        }

        if (y1 > y2) {
            t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
        }

        if (y0 > y1) {
            t = x0;
            x0 = x1;
            x1 = t;
            t = y0;
            y0 = y1;
            y1 = t;
        }

        // Calculate the rate of change
        // of the x-coordinates for the 3
        // edges
        int dx_long = (x2 - x0) << 16;
        int dx_mid = (x1 - x0) << 16;
        int dx_low = (x2 - x1) << 16;

        // Height of the 3 edges
        int height_long = y2 - y0;
        int height_mid = y1 - y0;
        int height_low = y2 - y1;

        // Initial coordinates of the
        // first 2 ends of the scanline
        int xa = x0 << 16;
        int xb;

        int dxa, dxb, dxc;

        // Slopes are x steps per half-res row in 16.16 fixed point: x 0 to 10 over 5 rows gives
        // (10<<16)/5 = 131072, or 2 pixels per row. A zero-height edge gets slope 0. With a flat
        // top (height_mid 0), xb starts at x1 so the lower part still spans v0 to v1.
        if (height_mid != 0) {
            dxa = dx_mid / height_mid;
            xb = xa;
        } else {
            dxa = 0;
            xb = x1 << 16;
        }

        if (height_long != 0)
            dxb = dx_long / height_long;
        else dxb = 0;

        if (height_low != 0)
            dxc = dx_low / height_low;
        else dxc = 0;

        // y goes back to screen rows as an even value, so an odd input y is rounded down to the
        // even row above it.
        int y = y0 << 1, cnt = 0;

        // Drawing first part of triangle
        if (color1 == -1) {
            g.setColor(color0);
            while (cnt < height_mid) {
                cnt++;
                int xai = xa >> 16, xbi = xb >> 16;

                // Rows run from the smaller end to the larger, so edge order does not matter; the
                // right end pixel is left out, and equal ends draw nothing.
                if (xbi > xai)
                    g.fillRect(xai, y, xbi - xai, 2);
                else g.fillRect(xbi, y, xai - xbi, 2);

                // xa follows the long edge through both parts; xb follows v0 to v1 here and v1 to
                // v2 in the second loop.
                xa += dxb;
                xb += dxa;
                y += 2;
            }

            // Drawing second part
            // of triangle
            cnt = 0;
            // xa keeps its value from the first part, so the long edge carries on unbroken into
            // the lower part.
            while (cnt < height_low) {
                cnt++;
                int xai = xa >> 16, xbi = xb >> 16;

                if (xbi > xai)
                    g.fillRect(xai, y, xbi - xai, 2);
                else g.fillRect(xbi, y, xai - xbi, 2);

                xa += dxb;
                xb += dxc;
                y += 2;
            }
        } else {
            // Each channel is held as value<<8 (8.8 fixed point) so that small per-row steps add
            // up; red 0xFF in 0xFF0000 becomes 0xFF00.
            int r0 = (color0 & 0xff0000) >> 8, g0 = (color0 & 0xff00), b0 = (color0 & 0xff) << 8,
                    r1 = (color1 & 0xff0000) >> 8, g1 = (color1 & 0xff00), b1 = (color1 & 0xff) << 8;

            // The steps spread the whole change over every row. From red 0xFF to black over 10
            // rows, dr is -65280/10 = -6528, so the second row has red (65280-6528)>>8 = 229.
            int dr = r1 - r0, dg = g1 - g0, db = b1 - b0;
            int dh = height_mid + height_low;

            // dh of 0 means no rows are drawn at all; the check only avoids dividing by zero.
            if (dh != 0) {
                dr /= dh;
                dg /= dh;
                db /= dh;
            }

            // Drawing first part of triangle
            while (cnt < height_mid) {
                cnt++;
                int xai = xa >> 16, xbi = xb >> 16;

                g.setColor(r0 >> 8, g0 >> 8, b0 >> 8);

                if (xbi > xai)
                    g.fillRect(xai, y, xbi - xai, 2);
                else g.fillRect(xbi, y, xai - xbi, 2);

                r0 += dr;
                g0 += dg;
                b0 += db;
                xa += dxb;
                xb += dxa;
                y += 2;
            }

            // Drawing second part
            // of triangle
            cnt = 0;
            while (cnt < height_low) {
                cnt++;
                int xai = xa >> 16, xbi = xb >> 16;

                g.setColor(r0 >> 8, g0 >> 8, b0 >> 8);

                if (xbi > xai)
                    g.fillRect(xai, y, xbi - xai, 2);
                else g.fillRect(xbi, y, xai - xbi, 2);

                r0 += dr;
                g0 += dg;
                b0 += db;
                xa += dxb;
                xb += dxc;
                y += 2;
            }
        }
    }

    /**
     * Fills a rect in 2-pixel bands along the chosen axis and steps the color from csrc toward
     * cdst once per band, with the same 8.8 channel layout as fillTriangle; an odd length ends
     * with a 1-pixel band.
     */
    public static void fillGradientBar(Graphics g, int x, int y, int width, int height, int csrc, int cdst, boolean vertical) {
        int step = 2;
        int r = (csrc & 0xff0000) >> 8, gr = (csrc & 0xff00), b = (csrc & 0xff) << 8, r1 = (cdst & 0xff0000) >> 8, g1 = (cdst & 0xff00), b1 = (cdst & 0xff) << 8;
        int dr = r1 - r, dg = g1 - gr, db = b1 - b;

        if (vertical) {
            // One color step per 2-pixel band: height 10 gives 5 bands, and each step is a fifth
            // of the change.
            int dh = height >> 1;

            if (dh != 0) {
                dr /= dh;
                dg /= dh;
                db /= dh;
            }

            int h = height + y;

            // The loop stops before a band could start on the last row. Height 5 draws bands at y
            // and y+2; then y+4 equals h-1, so the single row below is drawn.
            while (y < h - 1) {
                g.setColor(r >> 8, gr >> 8, b >> 8);
                g.fillRect(x, y, width, step);

                r += dr;
                gr += dg;
                b += db;

                y += step;
            }

            if (y == h - 1) {
                g.setColor(r >> 8, gr >> 8, b >> 8);
                g.fillRect(x, y, width, 1);
            }
        } else {
            // The horizontal case repeats the vertical one, with x and width in place of y and
            // height.
            int dh = width >> 1;

            if (dh != 0) {
                dr /= dh;
                dg /= dh;
                db /= dh;
            }

            int w = width + x;

            while (x < w - 1) {
                g.setColor(r >> 8, gr >> 8, b >> 8);
                g.fillRect(x, y, step, height);

                r += dr;
                gr += dg;
                b += db;

                x += step;
            }

            if (x == w - 1) {
                g.setColor(r >> 8, gr >> 8, b >> 8);
                g.fillRect(x, y, 1, height);
            }
        }
    }

    /**
     * Uses draw scale 0x10000, so image clips take the plain-image path when an image is loaded.
     */
    public void drawFrameWithTransform(Graphics g, int x, int y, int frameNum, int transform) {
        drawFrame(g, x, y, frameNum, transform, 0x10000);
    }

    /**
     * Replays one frame's commands and decodes each one from the reader. 'transform' is a TRANS_
     * value and mirrors points within the frame's width and height; the frame's 8.8 scale then
     * multiplies coordinates, and x, y offset the result. 'scale' (16.16, with 0x10000 as 1:1)
     * only affects image commands, where it chooses between the plain image and the ScaledImage. A
     * bad frame number, no prior load or a frame scale of 0 draws nothing.
     */
    public void drawFrame(Graphics g, int x, int y, int frameNum, int transform, int scale) {
        if (frameOffsets == null || reader == null) return;

        if (frameNum < 0 || frameNum >= frameOffsets.length) return;

        final int frameScale = scales[frameNum];

        if (frameScale == 0) return;

        // Width and height from this header are the axes that mirroring reflects across below.
        reader.seek(frameOffsets[frameNum]);

        int numCmds = reader.readInt();
        short width = reader.readShort();
        short height = reader.readShort();

        for (int command = 0; command < numCmds; command++) {
            int cmd = reader.readInt();

            if (cmd == 0) // line
            {
                int color = reader.readColor();
                int x0 = reader.readShort();
                int y0 = reader.readShort();
                int x1 = reader.readShort();
                int y1 = reader.readShort();

                // transform points
                if (transform != TRANS_NONE) {
                    // Each point is reflected across the frame size: x 3 in a frame 20 wide
                    // becomes 17.
                    if (transform == TRANS_MIRROR_X || transform == TRANS_MIRROR_XY) {
                        x0 = width - x0;
                        x1 = width - x1;
                    }
                    if (transform == TRANS_MIRROR_Y || transform == TRANS_MIRROR_XY) {
                        y0 = height - y0;
                        y1 = height - y1;
                    }
                }

                // scale points
                if (frameScale != 256) {
                    // Multiplying before shifting keeps precision: x 30 at scale 192 becomes
                    // 5760>>8 = 22.
                    x0 *= frameScale;
                    y0 *= frameScale;
                    x1 *= frameScale;
                    y1 *= frameScale;
                    x0 >>= 8;
                    y0 >>= 8;
                    x1 >>= 8;
                    y1 >>= 8;
                }

                x0 += x;
                y0 += y;
                x1 += x;
                y1 += y;

                g.setColor(color);
                g.drawLine(x0, y0, x1, y1);
            } else if (cmd == 1) // rect
            {
                // fill type follows the rect geometry:
                // stroked - (byte 0)
                // fill with color - (byte 1)
                // v gradient fill - (byte 2)
                // h gradient fill - (any other value)
                // (second gradient color is present in the gradient cases)

                int color = reader.readColor();
                int x0 = reader.readShort();
                int y0 = reader.readShort();
                // The stored size is one less than the pixel size. Adding 1 lets fillRect cover
                // it, and drawRect, which draws one pixel past its size, gets rectWidth - 1, so
                // outline and fill match. A stored width of 9 gives 10 pixels either way.
                int rectWidth = reader.readShort() + 1;
                int rectHeight = reader.readShort() + 1;

                // transform points
                if (transform != TRANS_NONE) {
                    if (transform == TRANS_MIRROR_X || transform == TRANS_MIRROR_XY)
                        x0 = width - (x0 + rectWidth); // mirror the whole rect, not just its origin
                    if (transform == TRANS_MIRROR_Y || transform == TRANS_MIRROR_XY)
                        y0 = height - (y0 + rectHeight);
                }

                // scale points
                if (frameScale != 256) {
                    // Both corners are scaled and the size is taken as their difference, so rects
                    // that share an edge still meet after rounding: x 1, width 2 at scale 128
                    // gives corners 0 and 1, so width 1.
                    int x1 = x0, y1 = y0;

                    x1 += rectWidth;
                    y1 += rectHeight;

                    x0 *= frameScale;
                    y0 *= frameScale;
                    x1 *= frameScale;
                    y1 *= frameScale;
                    x0 >>= 8;
                    y0 >>= 8;
                    x1 >>= 8;
                    y1 >>= 8;

                    rectWidth = x1 - x0;
                    rectHeight = y1 - y0;
                }

                x0 += x;
                y0 += y;

                // The fill byte comes after the geometry, so it is read only now; a gradient's
                // second color follows it.
                byte fillType = reader.readByte();

                g.setColor(color);
                if (fillType == 0) {
                    g.drawRect(x0, y0, rectWidth - 1, rectHeight - 1);
                } else if (fillType == 1) {
                    g.fillRect(x0, y0, rectWidth, rectHeight); // filled
                } else {
                    // its gradient fill (h or v)

                    int cdst = reader.readColor();
                    if (fillType == 2) // 'v' gradient first
                        fillGradientBar(g, x0, y0, rectWidth, rectHeight, color, cdst, true);
                    else fillGradientBar(g, x0, y0, rectWidth, rectHeight, color, cdst, false); // the 'h' type
                }
            } else if (cmd == 2) { // triangle
                int color = reader.readColor();
                int x0 = reader.readShort();
                int y0 = reader.readShort();
                int x1 = reader.readShort();
                int y1 = reader.readShort();
                int x2 = reader.readShort();
                int y2 = reader.readShort();

                // transform points
                if (transform != TRANS_NONE) {
                    if (transform == TRANS_MIRROR_X || transform == TRANS_MIRROR_XY)
                    {
                        x0 = width - x0;
                        x1 = width - x1;
                        x2 = width - x2;
                    }
                    if (transform == TRANS_MIRROR_Y || transform == TRANS_MIRROR_XY)
                    {
                        y0 = height - y0;
                        y1 = height - y1;
                        y2 = height - y2;
                    }
                }

                // scale points
                if (frameScale != 256) {
                    x0 *= frameScale;
                    y0 *= frameScale;
                    x1 *= frameScale;
                    y1 *= frameScale;
                    x2 *= frameScale;
                    y2 *= frameScale;
                    x0 >>= 8;
                    y0 >>= 8;
                    x1 >>= 8;
                    y1 >>= 8;
                    x2 >>= 8;
                    y2 >>= 8;
                }

                x0 += x;
                y0 += y;
                x1 += x;
                y1 += y;
                x2 += x;
                y2 += y;

                byte fill = reader.readByte();
                if (fill == 0) // normal fill
                    fillTriangle(g, x0, y0, x1, y1, x2, y2, color, -1);
                else // gradient, load second color
                {
                    int color1 = reader.readColor();
                    fillTriangle(g, x0, y0, x1, y1, x2, y2, color, color1);
                }
            } else if (cmd == 3) { // image

                // Image clip: a w by h window placed at (x0, y0) in the frame, showing the region
                // at (dx, dy) of the source image.
                int x0 = reader.readShort();
                int y0 = reader.readShort();
                short w = reader.readShort();
                short h = reader.readShort();
                short dx = reader.readShort();
                short dy = reader.readShort();

                // transform points
                if (transform != TRANS_NONE) {
                    // mirror
                    if (transform == TRANS_MIRROR_X || transform == TRANS_MIRROR_XY)
                        x0 = width - (x0 + w);
                    if (transform == TRANS_MIRROR_Y || transform == TRANS_MIRROR_XY)
                        y0 = height - (y0 + h);
                }

                // Images below the frame's threshold are left out while shapes still draw; with
                // the default 64 this happens below a quarter of frame size.
                if (frameScale >= thresholds[frameNum]) {
                    // scale points
                    if (frameScale != 256) {
                        // Only the window's centre moves with the scale, and its size stays w by
                        // h. For x0 10, w 20 at scale 128, the centre 20 becomes 10, so x0 becomes
                        // 0.
                        int ix = x0 + (w >> 1);
                        int iy = y0 + (h >> 1);
                        ix *= frameScale;
                        iy *= frameScale;
                        ix >>= 8;
                        iy >>= 8;
                        x0 = ix - (w >> 1);
                        y0 = iy - (h >> 1);
                    }

                    int tx = x0 + x;
                    int ty = y0 + y;

                    // Clipping to the window and drawing the whole image shifted by (dx, dy) shows
                    // only that region. The clip is then set to the renderer's full size, which
                    // replaces any clip the caller had.
                    if (scale == 0x10000 && image != null) {
                        g.setClip(tx, ty, w, h);
                        g.drawImage(image, tx - dx, ty - dy, Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, renderer.width, renderer.height);
                    } else if (scaledImage != null)
                        scaledImage.drawSubImage(g, scale, tx, ty, dx, dy, w, h);
                }

            } else // filled polygon (triangle fan)
            {
                // Polygon points are mirrored, scaled and offset like the other shapes, then
                // filled as a fan from point 0.
                int color = reader.readColor();
                int numPoints = reader.readShort();

                int[] xPoints = new int[numPoints];
                int[] yPoints = new int[numPoints];

                for (int p = 0; p < numPoints; p++) {
                    int x0 = reader.readShort();
                    int y0 = reader.readShort();
                    if (transform == TRANS_MIRROR_X || transform == TRANS_MIRROR_XY)
                        x0 = width - x0;
                    if (transform == TRANS_MIRROR_Y || transform == TRANS_MIRROR_XY)
                        y0 = height - y0;
                    xPoints[p] = x0;
                    yPoints[p] = y0;
                }

                // scale points
                if (frameScale != 256) {
                    for (int p = 0; p < numPoints; p++) {
                        xPoints[p] *= frameScale;
                        yPoints[p] *= frameScale;
                        xPoints[p] >>= 8;
                        yPoints[p] >>= 8;
                    }
                }

                for (int p = 0; p < numPoints; p++) {
                    xPoints[p] += x;
                    yPoints[p] += y;
                }

                // Fan triangles share point 0: 4 points give (0,1,2) and (0,2,3), and fewer than 3
                // points draw nothing.
                for (int p = 2; p < numPoints; p++)
                    fillTriangle(g, xPoints[0], yPoints[0], xPoints[p - 1], yPoints[p - 1], xPoints[p], yPoints[p], color, -1);
            }
        }
    }

    /**
     * Mirror codes for drawFrame; MIRROR_XY applies both reflections, and any other value mirrors
     * nothing.
     */
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_X = 1;
    public static final int TRANS_MIRROR_Y = 2;
    public static final int TRANS_MIRROR_XY = 3;

    /**
     * Calls drawFrameScaled, not the transformable drawFrame, so only the frame's first command is
     * drawn, as an image clip at 1:1.
     */
    public void drawFrame(Graphics g, int x, int y, int frameNum) {
        drawFrameScaled(g, x, y, frameNum, 0x10000);
    }

    /**
     * Draws a frame as a single image clip. The first command after the header is read as an image
     * command whatever its code, and no mirror, frame scale or threshold applies. 'scale' (16.16)
     * both moves the clip offset and picks the image path.
     */
    public void drawFrameScaled(Graphics g, int x, int y, int frameNum, int scale) {
        if (frameOffsets == null || reader == null) return;
        if (frameNum < 0 || frameNum >= frameOffsets.length) return;

        reader.seek(frameOffsets[frameNum]);

        // frame header: command count, width, height
        reader.readInt();
        reader.readShort();
        reader.readShort();

        reader.readInt(); // cmd, expect it to be image

        // The x and y offsets are multiplied by scale >> 16.
        int x0 = reader.readShort() * scale >> 16;
        int y0 = reader.readShort() * scale >> 16;
        short w = reader.readShort();
        short h = reader.readShort();
        short dx = reader.readShort();
        short dy = reader.readShort();

        x0 += x;
        y0 += y;

        // Same clip-and-shift drawing as the image command in drawFrame, which also resets the
        // clip to the renderer's full size.
        if (scale == 0x10000 && image != null) {
            g.setClip(x0, y0, w, h);
            g.drawImage(image, x0 - dx, y0 - dy, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, renderer.width, renderer.height);
        } else if (scaledImage != null)
            scaledImage.drawSubImage(g, scale, x0, y0, dx, dy, w, h);
    }
}
