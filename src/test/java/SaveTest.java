import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings and progress in record 1 of the game's record store, across an end and a new start of
 * the MIDlet, on MicroEmulator's file record store (as in the README's window) in a temporary home.
 */
public class SaveTest {
    static File home;

    @BeforeClass
    public static void temporaryHome() throws Exception {
        home = Files.createTempDirectory("racing-home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet on the file record store (a later --rms replaces Phone's memory store). */
    static void boot() {
        new Phone("--rms", "file");
    }

    static void emptyStore() {
        delete(new File(home, ".microemulator"));
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    static GameCanvas game() {
        return Phone.game();
    }

    static Object field(String name) {
        return Phone.field(game(), name);
    }

    static int[] ids() {
        return (int[]) field("itemIds");
    }

    static int focus() {
        return (Integer) field("focusIndex");
    }

    /** Types a space and, after the caret has moved on, one key into a name being edited. */
    static void typeOneLetter(int key) {
        Phone.press(35);
        Phone.frames(20);
        Phone.press(key);
    }

    /** The player's way out: exit in the main menu, yes, past the offer and the exit splash. */
    static void exitFromTheMainMenu() throws Exception {
        GameCanvas g = game();
        Phone.choose(22);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(90, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(59, 10));
        // quit() calls notifyDestroyed; the emulator shows its launcher and the game's loop stops.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletAccess().midlet instanceof start; i++) Thread.sleep(100);
        assertFalse(MIDletBridge.getMIDletAccess().midlet instanceof start);
        int frame = g.frameTick;
        Thread.sleep(500);
        assertEquals(frame, g.frameTick);
    }

    @Test
    public void aFirstStartOnAnEmptyStoreWritesTheDefaults() throws Exception {
        emptyStore();
        boot();
        assertTrue(Phone.waitForScreen(3, 10));
        Phone.press(-5);
        // No language saved yet: the loading stops at the language list, with the defaults set.
        assertTrue(Phone.waitForScreen(2, 20));
        GameCanvas g = game();
        assertEquals(1, g.getValue(0));
        assertEquals(0, g.getValue(1));
        assertEquals(0, g.getValue(4));
        assertEquals(0, g.getValue(6));
        assertEquals(3, g.getValue(11));
        assertEquals(-1, g.getValue(8));
        assertEquals(-1, g.getValue(9));
        assertEquals(256, g.getValue(106));
        assertEquals(0, g.getValue(108));
        for (int i = 0; i < 28; i++) {
            assertEquals(-1, g.getValue(70 + i));
            assertFalse(g.unlockedFlags[i]);
        }
        for (int i = 0; i < 24; i++) {
            assertEquals(-1, g.getValue(200 + 10 * i));
            assertEquals(g.getString(141 + i), g.names[i]);
        }
        for (int i = 0; i < 12; i++) assertEquals(-1, g.getValue(441 + 10 * i));

        // The language pick stores them.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        assertEquals(1, Phone.savedValue(0));
        assertEquals(1, Phone.savedValue(1));
        assertEquals(3, Phone.savedValue(11));
        assertEquals(-1, Phone.savedValue(8));
        assertEquals(-1, Phone.savedValue(200));
    }

    @Test
    public void savedProgressComesBackAfterARestart() throws Exception {
        emptyStore();
        boot();
        // First start: the second language, sound on.
        assertTrue(Phone.waitForScreen(3, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(2, 20));
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(5, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));
        int language = (Integer) field("langIndex");
        assertEquals(1, language);

        // Options: difficulty 2, 5 laps, team 0 named W and its first driver M; back saves.
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.choose(31);
        assertTrue(Phone.waitForScreen(31, 10));
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.choose(74);
        Phone.choose(76);
        assertTrue(Phone.waitForScreen(84, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(76, 10));
        Phone.press(-5);
        typeOneLetter(57);
        Phone.press(-5);
        Phone.press(-5);
        typeOneLetter(54);
        Phone.press(-5);
        String team = ((String[]) field("teamNames"))[0];
        String first = game().names[0];
        assertEquals("W", team);
        assertNotEquals(game().getString(141), first);
        Phone.press(-7);
        Phone.press(-7);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));

        // A career (player A, team 0), made and saved by the career editor.
        Phone.call(game(), "changeScreen", 67);
        assertTrue(Phone.waitForScreen(10, 10));
        Phone.press(50);
        for (int step = 0; step < 5; step++) Phone.press(-5);
        assertTrue(Phone.waitForScreen(32, 10));
        int driver = game().getValue(8);

        // Three races done (tracks 0 to 3 open) and award 4 won, stored as the end of a race
        // stores them.
        Phone.call(game(), "setValue", 5, 3);
        Phone.call(game(), "setValue", 70 + 4, 1);
        Phone.call(game(), "saveState");
        Phone.call(game(), "changeScreen", 8);
        assertTrue(Phone.waitForScreen(8, 10));

        exitFromTheMainMenu();

        // The new start finds the language and asks only about the sound.
        boot();
        assertTrue(Phone.waitForScreen(3, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 20));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(5, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));
        GameCanvas g = game();
        assertFalse(g.soundEnabled);
        assertEquals(1, field("soundMode"));
        assertEquals(language, field("langIndex"));
        assertEquals(2, g.getValue(4));
        assertEquals(5, field("lapCount"));
        assertEquals(team, ((String[]) field("teamNames"))[0]);
        assertEquals(first, g.names[0]);
        assertEquals(driver, field("playerDriver"));
        assertEquals("A", g.names[driver]);
        for (int i = 0; i < 28; i++) assertEquals(i == 4, g.unlockedFlags[i]);

        // Options show the saved choices; back from the language list keeps the saved language.
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.choose(2);
        assertTrue(Phone.waitForScreen(2, 10));
        assertEquals(language, ids()[focus()]);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(language, field("langIndex"));
        Phone.choose(31);
        assertTrue(Phone.waitForScreen(31, 10));
        assertEquals(2, focus());
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));

        // Track 3 is open in the quick race, and the career goes on in its menu.
        Phone.choose(24);
        assertTrue(Phone.waitForScreen(24, 10));
        for (int i = 0; i < 3; i++) Phone.press(-4);
        Phone.press(-5);
        assertTrue((Boolean) field("choosingLaps"));
        Phone.call(game(), "changeScreen", 67);
        assertTrue(Phone.waitForScreen(32, 10));
    }
}
