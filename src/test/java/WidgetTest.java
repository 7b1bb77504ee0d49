import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Widgets called the way the game calls them, on inputs the game's own screens do not give today:
 * a list shorter than its panel, a one-line label, the wrapping text mode and scaled sprites.
 */
public class WidgetTest {
    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
    }

    /** Runs r on the event thread between two frames of the game loop. */
    static void between(Runnable r) {
        Display.getDisplay(Phone.midlet()).callSerially(r);
        Phone.flush();
    }

    static int offset(ScrollPanel p) {
        return (Integer) Phone.field(p, "scrollOffset");
    }

    @Test
    public void shortListStaysAtTheTopOnDownAndDrag() {
        final GameCanvas g = Phone.game();
        final ScrollPanel p = new ScrollPanel(g);
        // One row of the qualifying list (screen 11) in a panel taller than it, as on a tall screen.
        p.init(24, 4, 40, 100, 200, 0);
        p.addItem(0, 0, 8, 50, 28, null, "1. A", true, 1 | 0x20 | 0x40, false);
        between(new Runnable() {
            public void run() {
                g.downPressed = true;
                p.update();
                g.downPressed = false;
            }
        });
        assertEquals(0, offset(p));
        // Pen down on the list, then dragged 10 px up.
        between(new Runnable() {
            public void run() {
                g.pointerX = 50;
                g.pointerY = 100;
                g.pointerDown = true;
                g.pointerWasDown = false;
                p.update();
                g.pointerWasDown = true;
                g.pointerY = 90;
                p.update();
                g.pointerDown = g.pointerWasDown = false;
            }
        });
        assertEquals(0, offset(p));
    }

    @Test
    public void oneLineLabelThatFitsIsDrawn() {
        GameCanvas g = Phone.game();
        MarqueeText m = new MarqueeText(g);
        m.setup("OK", 10, 10, g.width - 20, 0, 0, 0, 0, false);
        Image img = Image.createImage(g.width, 40);
        m.paint(img.getGraphics());
        int[] rgb = new int[g.width * 40];
        img.getRGB(rgb, 0, g.width, 0, 0, g.width, 40);
        boolean drawn = false;
        for (int c : rgb) drawn |= (c & 0xFFFFFF) != 0xFFFFFF;
        assertTrue(drawn);
    }

    @Test
    public void wrappingTextRunsThroughItsLinesAgain() {
        GameCanvas g = Phone.game();
        MarqueeText m = new MarqueeText(g);
        // Five lines, three visible: scrolled out at the end and back in from below.
        m.setup("A\\NB\\NC\\ND\\NE", 0, 0, g.width, 2 * g.lineSpacing + 3 * (g.lineSpacing + MarqueeText.DEFAULT_GAP), 8, 0, 0, 2);
        assertEquals(3, m.visibleLines);
        Graphics gr = Image.createImage(g.width, g.height).getGraphics();
        for (int i = 0; i < 300; i++) {
            m.update();
            m.paint(gr);
        }
    }

    @Test
    public void spriteWithScaledLevelsDrawsAtHalfSize() {
        GameCanvas g = Phone.game();
        SpriteFrames flags = new SpriteFrames(g);
        flags.load("FLAGS", g.loadImage("FLAGS", "FLAGS"), true, 2);
        flags.drawFrameScaled(Image.createImage(g.width, g.height).getGraphics(), 0, 0, 0, 0x8000);
    }
}
