import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots the MIDlet as the phone does and walks from the publisher splash to the main menu.
 */
public class StartTest {
    @BeforeClass
    public static void boot() {
        new Phone();
    }

    @Test
    public void keysLeadFromTheStartToTheMainMenu() {
        // Publisher splash (3), then loading (1) ends on the language list (2) on a first start.
        assertTrue(Phone.waitForScreen(3, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(2, 20));

        // Back on the first start is a harmless mistake: there is no language to go back to.
        Phone.press(-7);
        Phone.frames(10);
        assertEquals(2, Phone.game().state);

        // Choosing a language opens the sound question (30); yes turns the sound on.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(5, 10));
        assertTrue(Phone.game().soundEnabled);
        assertEquals(1, Phone.game().getValue(1));

        // The title waits for a key, then the main menu (8) shows.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));

        // The loop keeps the data's 20 frames per second: at most 61 frames in 3 seconds.
        int before = (Integer) Phone.field(Phone.game(), "frameTick");
        Phone.frames(50);
        assertTrue((Integer) Phone.field(Phone.game(), "frameTick") - before <= 61);
    }
}
