import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit from the main menu through the offer and the exit splash, and the buy link that only the
 * descriptor properties C2M-BuySetup and C2M-URL-&lt;locale&gt; switch on. Each test boots its own
 * MIDlet, since each ends it.
 */
public class ExitTest {
    static final String URL = "http://example.invalid/buy";

    static int[] rows() {
        int[] ids = (int[]) Phone.field(Phone.game(), "itemIds");
        return java.util.Arrays.copyOf(ids, ((String[]) Phone.field(Phone.game(), "menuEntries")).length);
    }

    static boolean ended(final start midlet, int seconds) {
        return Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (Boolean) Phone.field(midlet, "destroyed");
            }
        }, seconds);
    }

    @Test
    public void exitAsksThenOffersAndEndsTheMidletWithTheValuesSaved() throws Exception {
        new Phone();
        Phone.toMainMenu();
        Phone.requestedUrl = null;
        final GameCanvas g = Phone.game();
        start midlet = Phone.midlet();
        // No descriptor properties: no buy row.
        assertArrayEquals(new int[] {24, 20, 9, 23, 22}, rows());

        // The exit row asks first (string 21); no stays in the menu.
        Phone.choose(22);
        assertTrue(Phone.waitForScreen(30, 10));
        assertEquals("T21", g.mainText.lines[0]);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));

        // A value still unsaved when the player leaves.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                g.setValue(13, 77);
            }
        });
        Phone.flush();

        // Yes: the trial version shows the offer (90) without a buy key; the left key does nothing.
        Phone.choose(22);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(90, 10));
        assertEquals(-1, Phone.field(g, "leftSoftId"));
        Phone.press(-6);
        assertEquals(90, g.state);

        // The offer times out to the exit splash (59), which times out and ends the MIDlet through
        // screen 22: the values are saved and the music stopped.
        assertTrue(Phone.waitForScreen(59, 20));
        assertTrue(ended(midlet, 20));
        assertEquals(22, g.state);
        assertEquals(-1, g.playingTrack);
        RecordStore rs = RecordStore.openRecordStore((String) Phone.field(g, "recordStoreName"), false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        int at = saved.length - 4 * ((Integer) Phone.field(g, "valueCount") - 13);
        assertEquals(77, saved[at]);
        assertNull(Phone.requestedUrl);
    }

    @Test
    public void descriptorPropertiesAddTheBuyRowAndTheLinkOnTheOffer() throws Exception {
        new Phone("--propertiesjad", ExitTest.class.getResource("/buy.jad").getPath());
        Phone.toMainMenu();
        Phone.requestedUrl = null;
        GameCanvas g = Phone.game();
        start midlet = Phone.midlet();
        // The buy row stands before the exit row.
        assertArrayEquals(new int[] {24, 20, 9, 23, 65, 22}, rows());

        // From the menu the trial version shows the offer with the buy key (40); back returns to
        // the menu on the buy row.
        Phone.choose(65);
        assertTrue(Phone.waitForScreen(90, 10));
        assertEquals(40, Phone.field(g, "leftSoftId"));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
        assertEquals(65, rows()[(Integer) Phone.field(g, "focusIndex")]);

        // On the way out the offer has the buy key too: it opens the link and ends the MIDlet.
        Phone.choose(22);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(90, 10));
        assertEquals(40, Phone.field(g, "leftSoftId"));
        Phone.press(-6);
        assertTrue(ended(midlet, 10));
        assertEquals(URL, Phone.requestedUrl);
    }
}
