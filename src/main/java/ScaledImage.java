/*
 * Turns an Image into an ARGB pixel array in which magenta areas become fully transparent, then
 * draws it at other sizes by nearest-neighbour sampling in 16.16 fixed point, where 65536 means
 * 1.0. Without generateLevels, drawScaled builds a fresh bitmap of the requested size on each call
 * and drawZoomed converts its zoom to a size and calls drawScaled. After generateLevels, smaller
 * bitmaps are built once; drawZoomed picks the closest of them, and drawScaled converts its size
 * to a zoom and calls drawZoomed. The sub-image methods always sample the full-size array,
 * whatever mode is in use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScaledImage {

    public ScaledImage(Image source) {
        this.image = source;
        this.unscaled = true;
        this.widths = new int[1];
        this.heights = new int[1];
        this.widths[0] = source.getWidth();
        this.heights[0] = source.getHeight();

        //vybere pixely
        this.pixels = new int[1][];
        this.pixels[0] = new int[this.widths[0] * this.heights[0]];

        //nacte obrazek jako pole pixelu vc. pruhledne barvy
        Image tmp = Image.createImage(this.widths[0], this.heights[0]);
        Graphics g = tmp.getGraphics();
        // Magenta fill marks every pixel the source leaves uncovered, so the loop below can find
        // transparent areas once the image is flattened.
        g.setColor(0xff00ff);
        g.fillRect(0, 0, this.widths[0], this.heights[0]);
        g.drawImage(this.image, 0, 0, Graphics.LEFT | Graphics.TOP);
        tmp.getRGB(this.pixels[0], 0, this.widths[0], 0, 0, this.widths[0], this.heights[0]);

        //nahradi pruhlednou barvu mist v poli pixelu konstantou
        for (int y = 0; y < this.pixels[0].length; y++) {
            // Alpha is masked off before comparing because getRGB returns opaque values; matches
            // become 0, which drawRGB skips when it processes alpha.
            if ((this.pixels[0][y] & 0xffffff) == 0xff00ff) {
                this.pixels[0][y] = 0x00000000;
            }
        }
        tmp = null;

    }

    public void release() {
        this.image = null;
    }

    public void generateLevels(int quality) {
        this.unscaled = false;
        int p0[] = this.pixels[0];
        this.pixels = new int[quality][];
        this.pixels[0] = p0;
        int w[] = new int[quality];
        int h[] = new int[quality];
        w[0] = this.widths[0];
        h[0] = this.heights[0];
        this.widths = w;
        this.heights = h;

        //generuje jednotlive urovne
        for (int lev = 1; lev < quality; lev++) {
            // Level sizes drop in equal fractions: quality 4 and width 100 give 75, 50 and 25.
            this.widths[lev] = (this.widths[0] * (quality - lev)) / quality;
            this.heights[lev] = (this.heights[0] * (quality - lev)) / quality;
            // Source step per destination pixel; for 100 to 75 it is (100<<16)/75 = 87381, about
            // 1.33, and starting at half a step samples pixel centres.
            int xs = (this.widths[0] << 16) / this.widths[lev];
            int xp = xs >> 1;
            int ys = (this.heights[0] << 16) / this.heights[lev];
            int yp = ys >> 1;

            this.pixels[lev] = new int[this.widths[lev] * this.heights[lev]];
            for (int x = 0; x < this.widths[lev]; x++) {
                for (int y = 0; y < this.heights[lev]; y++) {
                    this.pixels[lev][x + this.widths[lev] * y] = this.pixels[0][(xp >> 16) + this.widths[0] * (yp >> 16)];
                    yp += ys;
                }
                xp += xs;
                // Rows restart at the top for each new column, while xp keeps advancing across
                // columns.
                yp = ys >> 1;
            }
        }
    }

    public void drawScaled(Graphics g, int w, int h, int sx, int sy) {
        //pokud nebylo zavoláno generateLevels(), pouzije sploseni pixelu na snizeni
        //kvality
        if (!this.unscaled) {
            // Only the width sets the zoom; the height follows the proportions of the chosen
            // level.
            drawZoomed(g, (w << 16) / this.widths[0], sx, sy);
        } else {
            int xs = (this.widths[0] << 16) / w;
            int xp = xs >> 1;
            int ys = (this.heights[0] << 16) / h;
            int yp = ys >> 1;

            int[] p = new int[w * h];
            int wo = this.widths[0];

            //plni pole pixelu ktere se pouzije jako bitmapa
            for (int x = 0; x < w; x++) {
                yp = ys >> 1;
                // p is row-major, so y walks down column x by stepping w: x, x+w, x+2w, and so on,
                // up to w*h+x.
                for (int y = x, c = w * h + x; y < c; y += w) {
                    p[y] = this.pixels[0][(xp >> 16) + wo * (yp >> 16)];
                    yp += ys;
                }
                xp += xs;
            }

            g.drawRGB(p, 0, w, sx, sy, w, h, true);
            p = null;
        }
    }

    public void drawZoomed(Graphics g, int zoom, int sx, int sy) {
        //pokud nebylo zavolano generateLevels(), pouzije sploseni pixelu na snizeni
        //kvality
        if (this.unscaled) {
            drawScaled(g, (this.widths[0] * zoom) >> 16, (this.heights[0] * zoom) >> 16, sx, sy);
        } else {
            int bandZoom = 65536;
            // Bands split 1.0 evenly by level count. With 4 levels the step is 16384: level 0
            // above 57344, level 1 above 40960, level 2 above 24576, level 3 above 8192, and a
            // zoom at or below 8192 draws nothing.
            int step = bandZoom / this.widths.length;

            for (int level = 0; level < this.widths.length; level++) {
                if (zoom > bandZoom - (step >> 1)) {
                    //pokud je urovne nulova, pouzije originalni obrazek, jinak pouyije
                    //ulozena bitmapa
                    if (level == 0) {
                        // Level 0 draws the held Image, not the pixel array, so it needs an image
                        // that release has not cleared.
                        g.drawImage(this.image, sx, sy, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawRGB(this.pixels[level], 0, this.widths[level], sx, sy, this.widths[level], this.heights[level], true);
                    }
                    break;
                }

                bandZoom -= step;
            }
        }
    }

    public void drawSubImageScaled(Graphics g, int w, int h, int sx, int sy, int subx, int suby, int subw, int subh) {
        // Early return keeps a zero target size out of the step divisions below.
        if (w == 0 || h == 0) {
            return;
        }
        int xs = (subw << 16) / w;
        int xp = xs >> 1;
        int ys = (subh << 16) / h;
        int yp = ys >> 1;

        int[] p = new int[w * h];
        int wo = this.widths[0];

        //plni pole pixelu ktere se pouzije jako bitmapa
        for (int x = 0; x < w; x++) {
            // suby is shifted into 16.16 so each column starts at the sub-rectangle's top edge;
            // subx is added when the index is built.
            yp = (ys >> 1) + (suby << 16);
            for (int y = x, c = h * w + x; y < c; y += w) {
                p[y] = this.pixels[0][(subx + (xp >> 16)) + wo * (yp >> 16)];
                yp += ys;
            }
            xp += xs;
        }

        try {
            // Any exception from drawRGB is ignored, so a failed draw leaves that area unchanged.
            g.drawRGB(p, 0, w, sx, sy, w, h, true);
        } catch (Exception e) {
        }
        p = null;
    }

    public void drawSubImage(Graphics g, int zoom, int sx, int sy, int subx, int suby, int subw, int subh) {
        // Zoom scales the sub-rectangle's size; zoom 32768 with subw 40 and subh 20 draws 20 by
        // 10.
        drawSubImageScaled(g, (subw * zoom) >> 16, (subh * zoom) >> 16, sx, sy, subx, suby, subw, subh);
    }
    public static final int LEVEL_LIMIT = 16;
    private Image image;
    private boolean unscaled;
    /**
     * Index 0 holds the full-size pixels and size; widths and heights run in parallel with pixels,
     * one entry per level.
     */
    private int pixels[][], widths[], heights[];
}
