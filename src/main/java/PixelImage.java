import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Holds either a read-only indexed image (indices plus palette) or a mutable buffer of 16-bit
 * pixels; only the mutable form has a pixel buffer, so only it can be drawn into or painted.
 */
public class PixelImage
{

  /**
   * Game instance
   */
  private GameBase   owner;

  /** 
   * Drawing buffer
   */
  public short[]     pixels;

  /**
   * Image Dimension of graphic in pixels
   */
  public int         width;
  public int         height;

  /**
   * Image data
   */
  public byte[]      indices;

  /**
   * Image color palette
   */
  public short[]     palette;

  /**
   * Number of pixels in the image
   */
  public int         pixelCount;

  /**
   * Flag indicating whether this image data can be modified
   */
  public boolean     mutable;

  /**
   * Flag indicating whether this image includes an alpha channel
   */
  public boolean     hasAlpha;

  /**
   * Transparent pixel index
   */
  public int         transparentIndex;

  public static final int  NO_FLAGS = 0x0000;
  public static final int FLAG_SOLID = 0x2000;
  public static final int FLAG_MASKED = 0x4000;
                
  /**
   * Constructor for loading images
   * 
   * @param    indices        Pixel array
   * @param    palette        Image's palette
   * @param    width          Image width in pixels
   * @param    height         Image height in pixels
   * @param    hasAlpha       Flag indicating image includes an alpha channel
   * @param    transparentIndex Transparency index
   */
  public PixelImage(GameBase owner, byte[] indices, short[] palette, int width, int height, boolean hasAlpha, int transparentIndex)
  {
    this.owner = owner;
    this.indices = indices;
    this.palette = palette;
    this.width = width;
    this.height = height;
    this.transparentIndex = transparentIndex;
    mutable = false;
    this.hasAlpha = hasAlpha;
  }

  /**
   * Constructor for creating memory buffers
   * 
   * @param    owner          Game instance
   * @param    width          Image width in pixels
   * @param    height         Image height in pixels
   * @param    hasAlpha       Flag indicating image includes an alpha channel
   */
  public PixelImage(GameBase owner, int width, int height, boolean hasAlpha)
  {
    this.owner = owner;
    // pixelCount is the fixed capacity of the buffer; resize never grows it.
    pixelCount = width * height;
    pixels = new short[pixelCount];
    for (int i = 0; i < pixelCount; i++)
    {
      pixels[i] = 0;
    }
    this.width = width;
    this.height = height;
    mutable = true;
    this.hasAlpha = hasAlpha;
  }

  /**
   * Resizes a mutable image
   * 
   * @param      newWidth     New width
   * @param      newHeight     New height (reduced to fit the pixel count)
   */
  public void resize(int newWidth, int newHeight)
  {
    if (!mutable)
    {
      return;
    }
    // Keeps the new area within the allocated buffer. For example, with pixelCount 100, resize(20,
    // 10) gives height 100 / 20 = 5. newWidth must be non-zero when the area exceeds the capacity.
    if (newWidth * newHeight > pixelCount)
    {
      newHeight = pixelCount / newWidth;
    }
    width = newWidth;
    height = newHeight;
  }

  /**
   * Clears a mutable image
   */
  public void clear()
  {
    if (!mutable)
    {
      return;
    }
    // Only the current width by height area is cleared; pixels beyond it after a shrink keep their
    // values.
    int size = width * height;
    for (int i = 0; i < size; i++)
    {
      pixels[i] = 0;
    }
  }

  /**
   * Copies palette image data into this mutable image
   * 
   * @param    image        Source image
   * @param    xPos         X-position in this image
   * @param    yPos         Y-position in this image
   * @param    w            Width of the copied area
   * @param    h            Height of the copied area
   * @param    xImagePos    X-position of source area
   * @param    yImagePos    Y-position of source area
   */
  public void drawImage(PixelImage image, int xPos, int yPos, int w, int h, int xImagePos, int yImagePos)
  {
    if (!mutable)
    {
      return;
    }
    int imageWidth = image.width;
    // Clips against this image's left edge and shifts the source by the same amount. For example,
    // xPos -3 with w 10 gives w 7, xImagePos + 3 and xPos 0.
    if (xPos < 0)
    {
      w += xPos;
      xImagePos -= xPos;
      xPos = 0;
    }
    if (yPos < 0)
    {
      h += yPos;
      yImagePos -= yPos;
      yPos = 0;
    }
    if (xPos + w >= width)
    {
      w -= (xPos + w) - width;
    }
    if (yPos + h >= height)
    {
      h -= (yPos + h) - height;
    }
    // A negative source position moves the destination right and narrows the copy, so both images
    // stay in bounds.
    if (xImagePos < 0)
    {
      xPos -= xImagePos;
      w += xImagePos;
      xImagePos = 0;
    }
    if (yImagePos < 0)
    {
      yPos -= yImagePos;
      h += yImagePos;
      yImagePos = 0;
    }
    if (xImagePos + w >= imageWidth)
    {
      w -= (xImagePos + w) - imageWidth;
    }
    if (yImagePos + h >= image.height)
    {
      h -= (yImagePos + h) - image.height;
    }
    // A zero or negative height needs no check here, because outLimitY is then at or before outPos
    // and the row loop does not run.
    if (w <= 0)
    {
      return;
    }
    int yPosLimit = h + yPos;
    int outPos = yPos * width;
    int outIndex = 0;
    int outLimit = 0;
    int outLimitY = yPosLimit * width;
    int inPos = 0;
    int inRowStart = yImagePos * imageWidth;
    short[] colorTable = image.palette;
    byte[] colorData = image.indices;
    // This buffer's alpha flag, not the source's, selects whether index 0 is skipped.
    if (!hasAlpha)
    {
      for (; outPos < outLimitY; outPos += width)
      {
        outIndex = outPos + xPos;
        outLimit = outIndex + w;
        inPos = xImagePos + inRowStart;
        for (; outIndex < outLimit; outIndex++)
        {
          // The mask turns the signed byte into a palette index from 0 to 255. For example, index
          // 200 is stored as -56.
          pixels[outIndex] = colorTable[(colorData[inPos++] & 0xFF)];
        }
        inRowStart += imageWidth;
      }
    }
    else
    {
      for (; outPos < outLimitY; outPos += width)
      {
        outIndex = outPos + xPos;
        outLimit = outIndex + w;
        inPos = xImagePos + inRowStart;
        for (; outIndex < outLimit; outIndex++)
        {
          // Index 0 is transparent
          byte colorIndex = colorData[inPos++];
          // Skipping index 0 leaves the pixel already in the buffer showing through.
          if (colorIndex != 0)
          {
            pixels[outIndex] = colorTable[(colorIndex & 0xFF)];
          }
        }
        inRowStart += imageWidth;
      }
    }
  }

  /**
   * Render image to an external set of graphics using DirectGraphics. Rotates image as required.
   * 
   * @param    graphics           External set of graphics
   * @param    tmode              Transformation mode (consult DirectGraphics documentation for details)
   */
  public void paintDirect(Graphics graphics, int xPos, int yPos, int tmode)
  {
    // Immutable images have no pixels array, so there is nothing to paint.
    if (!mutable)
    {
      return;
    }
    // Nothing is drawn when the image lies entirely above or left of the origin.
    if (xPos + width <= 0 || yPos + height <= 0)
    {
      return;
    }
    int w = width;
    int h = height;
    // Replaces the caller's clip with the image rectangle and does not restore it afterwards.
    graphics.setClip(xPos, yPos, w, h);
    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
    if (!hasAlpha)
    {
      // The 16-bit pixels are taken as 4-4-4 RGB without alpha and as 4-4-4-4 ARGB with alpha.
      dg.drawPixels(pixels, false, 0, width, xPos, yPos, w, h, tmode, DirectGraphics.TYPE_USHORT_444_RGB);
    }
    else
    {
      dg.drawPixels(pixels, true, 0, width, xPos, yPos, w, h, tmode, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    dg = null;
  }

  /**
   * Render image at the origin of an external set of graphics.
   * 
   * @param    g           External set of graphics
   */
  public void paint(Graphics g)
  {
    paintDirect(g, 0, 0, 0);
  }

  /**
   * Render image to an external set of graphics.
   * 
   * @param    g           External set of graphics
   * @param    xPos        X-position
   * @param    yPos        Y-position
   */
  public void paint(Graphics g, int xPos, int yPos)
  {
    paintDirect(g, xPos, yPos, 0);
  }
}
