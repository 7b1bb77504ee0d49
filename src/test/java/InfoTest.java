import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The info menu's text pages and About page, and a hint dialog over a screen. The descriptor
 * (src/test/resources/about.jad) gives MIDlet-Name, MIDlet-Version and MIDlet-Vendor.
 */
public class InfoTest {
    @BeforeClass
    public static void boot() {
        new Phone("--propertiesjad", InfoTest.class.getResource("/about.jad").getPath());
        Phone.toMainMenu();
    }

    static int firstLine() {
        return (Integer) Phone.field(Phone.game().mainText, "firstLine");
    }

    static void hold(int key, int frames) {
        Phone.display().keyPressed(key);
        Phone.frames(frames);
        Phone.display().keyReleased(key);
        Phone.frames(1);
    }

    static void back(int screen) {
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(screen, 10));
    }

    static String text() {
        StringBuilder b = new StringBuilder();
        for (String line : Phone.game().mainText.lines) b.append(line).append('|');
        return b.toString();
    }

    @Test
    public void textPagesOpenAndScrollWithKeysAndPointer() {
        GameCanvas g = Phone.game();
        Phone.choose(23);
        assertTrue(Phone.waitForScreen(23, 10));
        int[] pages = {14, 87, 66};
        String[] ids = {"T49", "T48", "T217"};
        for (int p = 0; p < pages.length; p++) {
            Phone.choose(pages[p]);
            assertTrue(Phone.waitForScreen(pages[p], 10));
            MarqueeText m = g.mainText;
            assertTrue(text().startsWith(ids[p] + "|"));
            assertTrue(m.lines.length > m.visibleLines);
            assertEquals(0, firstLine());

            // Held down scrolls forward, held up back to the top.
            hold(-2, 15);
            int down = firstLine();
            assertTrue(down > 0);
            hold(-1, 30);
            assertEquals(0, firstLine());

            // Dragging the text up by three lines scrolls it by three.
            int x = (Integer) Phone.field(m, "originX") + 4;
            int y = m.baseY + 4 * m.lineHeight;
            Phone.display().pointerPressed(x, y);
            Phone.frames(2);
            Phone.display().pointerDragged(x, y - 3 * m.lineHeight - 2);
            Phone.frames(2);
            Phone.display().pointerReleased(x, y - 3 * m.lineHeight - 2);
            Phone.frames(2);
            assertEquals(3, firstLine());

            // Back returns to the info list with the page's row still focused.
            back(23);
            assertEquals(pages[p], ((int[]) Phone.field(g, "itemIds"))[(Integer) Phone.field(g, "focusIndex")]);
        }
        back(8);
    }

    @Test
    public void aboutShowsTheDescriptorValues() {
        Phone.choose(23);
        assertTrue(Phone.waitForScreen(23, 10));
        Phone.choose(13);
        assertTrue(Phone.waitForScreen(13, 10));
        // Name and vendor upper-cased, the version after string 223, and in the trial version
        // string 33.
        assertEquals("TEST RACER|T223 9.8.7-B||T33||T20 TEST VENDOR|", text());
        back(23);
        back(8);
    }

    @Test
    public void hintShowsOnceOverItsScreenAndReturnsToIt() {
        GameCanvas g = Phone.game();
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        // The name editor shows its hint (string 193) on the first visit.
        Phone.choose(76);
        assertTrue(Phone.waitForScreen(84, 10));
        assertEquals(76, Phone.field(g, "pendingState"));
        assertEquals("T193|", text());
        assertNotNull(g.dialogImage);

        // Back does not close it; a tap does, and the editor is there again with its soft keys.
        Phone.press(-7);
        assertEquals(84, g.state);
        Phone.tap(g.width / 2, g.height / 2);
        assertEquals(76, g.state);
        assertEquals(3, Phone.field(g, "leftSoftId"));

        // Seen once: the next visit shows no hint.
        back(9);
        Phone.choose(76);
        assertTrue(Phone.waitForScreen(76, 10));
        Phone.frames(10);
        assertEquals(76, g.state);
        back(9);
        back(8);
    }
}
