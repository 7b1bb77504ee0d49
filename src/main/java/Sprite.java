/*
 * Reads a sprite's frame table from a data entry and draws frames out of one sheet image. load has
 * to run before drawFrame: it stores each frame's header in the per-frame arrays and records where
 * each frame starts in the shared DataReader, and drawFrame seeks back there to draw that frame's
 * first module. fillGradient is a standalone helper.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private GameCanvas game;
    private Image image;
    private DataReader data;
    private int[] frameOffsets;
    int[] frameTicks;
    private int[] frameWidths;
    private int[] frameThresholds;
    private ScaledImage scaledImage;
    int[] frameScale;

    public Sprite(GameCanvas mainCanvas) {
        this.game = mainCanvas;
        this.data = null;
    }

    /**
     * frameScale is 8.8 fixed point, so with the 256 that load sets, a stored width of 40 gives
     * (40 * 256) >> 8 = 40.
     */
    public final int frameWidth(int frameNum) {
        return (this.frameWidths[0] * this.frameScale[0]) >> 8;
    }

    public final void load(String name, Image image) {
        // scaled is always false, so the image is drawn directly and scaledImage stays unset.
        boolean scaled = false;
        if (scaled) {
            if (image != null) {
                this.scaledImage = new ScaledImage(image);
            } else {
                this.scaledImage = null;
            }
        } else {
            this.image = image;
        }
        DataReader dr = this.game.getEntry(name);
        dr.position = 0;
        int numFrames = dr.readUnsignedByte();
        this.frameOffsets = new int[numFrames];
        this.frameTicks = new int[numFrames];
        this.frameWidths = new int[numFrames];
        this.frameScale = new int[numFrames];
        this.frameThresholds = new int[numFrames];

        for (int f = 0; f < numFrames; f++) {
            // The offset points at the frame's module-count byte, where drawFrame later re-reads
            // the header.
            this.frameOffsets[f] = dr.position;

            int modules = dr.readUnsignedByte();
            this.frameTicks[f] = dr.readShort();
            this.frameWidths[f] = dr.readShort();
            this.frameScale[f] = 256;
            this.frameThresholds[f] = 64;

            // skip the module records, only the frame start offsets are kept
            for (int m = 0; m < modules; m++) {
                // The skips after each type byte must match the record sizes exactly, because they
                // decide where the next record and the next frame begin: 12 bytes for types 0 and
                // 3, 12 plus a fill byte (and 4 more) for type 1, 16 plus a flag byte (and 4 more)
                // for type 2, and 4 bytes plus a short count of 4-byte entries for other types.
                int type = dr.readUnsignedByte();

                if (type == 0) {
                    dr.advance(12);
                } else if (type == 1) {
                    dr.advance(12);

                    int fillType = dr.readByte();
                    if (fillType > 1) {
                        dr.advance(4);
                    }
                } else if (type == 2) {
                    dr.advance(16);

                    if (dr.readByte() == 1) {
                        dr.advance(4);
                    }
                } else if (type == 3) {
                    dr.advance(12);
                } else {
                    dr.advance(4);
                    dr.advance(dr.readShort() << 2);
                }
            }
        }

        this.data = dr;
    }

    /**
     * Channels are kept in 8.8 fixed point so each band's step keeps its fraction, and the ramp
     * runs down the rows whatever horizontal says. From black to 0xFF0000 with h = 11, the five
     * two-row bands get red 0, 51, 102, 153 and 204, and the odd last row reaches 255. With h of 0
     * or 1 nothing is divided, and h = 1 paints one row of startColor.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean horizontal) {
        int rStart = (startColor & 0xFF0000) >> 8;
        int gStart = (startColor & 0x00FF00);
        int bStart = (startColor & 0x0000FF) << 8;
        
        int rEnd = (endColor & 0xFF0000) >> 8;
        int gEnd = (endColor & 0x00FF00);
        int bEnd = (endColor & 0x0000FF) << 8;
        
        int dr = rEnd - rStart;
        int dg = gEnd - gStart;
        int db = bEnd - bStart;

        int blockSize = 2;
        int bandCount = h >> 1;
        if (bandCount != 0) {
            dr /= bandCount;
            dg /= bandCount;
            db /= bandCount;
        }
        
        int limit = y + h;
        while (y < limit - 1) {
            g.setColor(rStart >> 8, gStart >> 8, bStart >> 8);
            
            g.fillRect(x, y, w, blockSize);
            rStart += dr; 
            gStart += dg;
            bStart += db;            
            
            y += blockSize;
        }
        if (y == limit - 1) {
            g.setColor(rStart >> 8, gStart >> 8, bStart >> 8);
            g.fillRect(x, y, w, 1);
            return;
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        if (this.frameOffsets != null && this.data != null && frame >= 0 && frame < this.frameOffsets.length) {
            this.data.position = this.frameOffsets[frame];

            int modules = this.data.readUnsignedByte();
            this.data.readShort();
            this.data.readShort();

            // Only the first module record is read: its type byte, then six shorts for position,
            // size and the sheet point to show.
            this.data.readUnsignedByte();
            int modX = this.data.readShort() * 65536 >> 16;
            int modY = this.data.readShort();
            int modWidth = this.data.readShort();
            int modHeight = this.data.readShort();
            int anchorX = this.data.readShort();
            int anchorY = this.data.readShort();

            int drawX = modX + x;
            int drawY = modY + y;
            if (this.image != null) {
                // The clip is the module rectangle, and the whole sheet is drawn shifted so that
                // its point (anchorX, anchorY) lands at the clip's top-left corner, which leaves
                // only that region visible.
                g.setClip(drawX, drawY, modWidth, modHeight);
                g.drawImage(this.image, drawX - anchorX, drawY - anchorY, Graphics.LEFT | Graphics.TOP);
            } else {
                if (this.scaledImage != null) {
                    this.scaledImage.drawSubImageScaled(g, (modWidth * 65536) >> 16, (modHeight * 65536) >> 16, drawX, drawY, anchorX, anchorY, modWidth, modHeight);
                    return;
                }
            }
            return;
        }
    }
}
