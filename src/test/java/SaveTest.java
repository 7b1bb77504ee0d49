import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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

    /** Runs a GameCanvas method, private ones included, on the event thread like the game loop. */
    static Object call(final String name, final Object... args) {
        final Object[] result = new Object[1];
        Display.getDisplay(Phone.midlet()).callSerially(new Runnable() {
            public void run() {
                for (Class<?> c = GameCanvas.class; c != null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
                        try {
                            m.setAccessible(true);
                            result[0] = m.invoke(game(), args);
                        } catch (Exception e) {
                            result[0] = e;
                        }
                        return;
                    }
                }
            }
        });
        Phone.flush();
        if (result[0] instanceof Exception) throw new RuntimeException((Exception) result[0]);
        return result[0];
    }

    static int[] ids() {
        return (int[]) field("itemIds");
    }

    static int focus() {
        return (Integer) field("focusIndex");
    }

    /** Moves the menu focus to the row that leads to the given id and confirms it. */
    static void choose(int id) {
        int row = 0;
        while (row < 16 && ids()[row] != id) row++;
        assertTrue("no row for " + id, row < 16);
        while (focus() > row) Phone.press(-1);
        while (focus() < row) Phone.press(-2);
        Phone.press(-5);
    }

    /** Types a space and, after the caret has moved on, one key into a name being edited. */
    static void typeOneLetter(int key) {
        Phone.press(35);
        Phone.frames(20);
        Phone.press(key);
    }

    /** The value stored for slot n in record 1 of the game's record store. */
    static int savedValue(int n) throws Exception {
        RecordStore rs = RecordStore.openRecordStore((String) field("recordStoreName"), false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        int slots = (Integer) field("slotCols") * (Integer) field("slotRows");
        int i = slots * (4 + (Integer) field("slotTextLength")) + 4 * n;
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }

    /** The player's way out: exit in the main menu, yes, past the offer and the exit splash. */
    static void exitFromTheMainMenu() throws Exception {
        GameCanvas g = game();
        choose(22);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(90, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(59, 10));
        // quit() calls notifyDestroyed; the emulator shows its launcher and the game's loop stops.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletAccess().midlet instanceof start; i++) Thread.sleep(100);
        assertFalse(MIDletBridge.getMIDletAccess().midlet instanceof start);
        int frame = g.cellX;
        Thread.sleep(500);
        assertEquals(frame, g.cellX);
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
        assertEquals(1, savedValue(0));
        assertEquals(1, savedValue(1));
        assertEquals(3, savedValue(11));
        assertEquals(-1, savedValue(8));
        assertEquals(-1, savedValue(200));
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
        choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        choose(31);
        assertTrue(Phone.waitForScreen(31, 10));
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        choose(74);
        choose(76);
        assertTrue(Phone.waitForScreen(84, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(76, 10));
        Phone.press(-5);
        typeOneLetter(57);
        Phone.press(-5);
        Phone.press(-5);
        typeOneLetter(54);
        Phone.press(-5);
        String team = ((String[]) field("cellNames"))[0];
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
        call("changeScreen", 67);
        assertTrue(Phone.waitForScreen(10, 10));
        Phone.press(50);
        for (int step = 0; step < 5; step++) Phone.press(-5);
        assertTrue(Phone.waitForScreen(32, 10));
        int driver = game().getValue(8);

        // Three races done (tracks 0 to 3 open) and award 4 won, stored as the end of a race
        // stores them.
        call("setValue", 5, 3);
        call("setValue", 70 + 4, 1);
        call("saveState");
        call("changeScreen", 8);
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
        assertFalse(g.enabled);
        assertEquals(1, field("nameEntryMode"));
        assertEquals(language, field("langIndex"));
        assertEquals(2, g.getValue(4));
        assertEquals(5, field("coins"));
        assertEquals(team, ((String[]) field("cellNames"))[0]);
        assertEquals(first, g.names[0]);
        assertEquals(driver, field("hiddenValue"));
        assertEquals("A", g.names[driver]);
        for (int i = 0; i < 28; i++) assertEquals(i == 4, g.unlockedFlags[i]);

        // Options show the saved choices; back from the language list keeps the saved language.
        choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        choose(2);
        assertTrue(Phone.waitForScreen(2, 10));
        assertEquals(language, ids()[focus()]);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(language, field("langIndex"));
        choose(31);
        assertTrue(Phone.waitForScreen(31, 10));
        assertEquals(2, focus());
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));

        // Track 3 is open in the quick race, and the career goes on in its menu.
        choose(24);
        assertTrue(Phone.waitForScreen(24, 10));
        for (int i = 0; i < 3; i++) Phone.press(-4);
        Phone.press(-5);
        assertTrue((Boolean) field("compactLayout"));
        call("changeScreen", 67);
        assertTrue(Phone.waitForScreen(32, 10));
    }
}
