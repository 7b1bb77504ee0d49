import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The options screen (9) from the main menu: each row, and what the game reads of it later.
 */
public class OptionsTest {
    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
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

    static String label(int id) {
        String[] labels = (String[]) field("menuEntries");
        for (int i = 0; i < labels.length; i++) {
            if (ids()[i] == id) return labels[i];
        }
        return null;
    }

    /** Every test starts on the options screen, opened from the main menu. */
    @Before
    public void toOptions() {
        if (game().state != 8) {
            Phone.call(game(), "changeScreen", 8);
            assertTrue(Phone.waitForScreen(8, 10));
        }
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
    }

    @Test
    public void difficultyIsStoredAndOfferedWhenACareerStarts() {
        Phone.choose(31);
        assertTrue(Phone.waitForScreen(31, 10));
        assertEquals(game().getValue(4), focus());
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(2, game().getValue(4));

        // Opened again, the choice stands on the stored row; a new career starts with it.
        Phone.choose(31);
        assertTrue(Phone.waitForScreen(31, 10));
        assertEquals(2, focus());
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.call(game(), "changeScreen", 67);
        assertTrue(Phone.waitForScreen(10, 10));
        assertEquals(2, field("cursorIndex"));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
    }

    /** Opens the name editor (76) from options, closing the first-visit hint if it shows. */
    static void toNames() {
        Phone.choose(76);
        assertTrue(Phone.waitForScreen(76, 10));
        Phone.frames(8);
        if (game().state == 84) {
            Phone.press(-5);
            assertTrue(Phone.waitForScreen(76, 10));
        }
    }

    /** Loads a quick race on track 0 with the stored laps, from options. */
    static void loadQuickRace() {
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
        Phone.choose(24);
        assertTrue(Phone.waitForScreen(24, 10));
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 30));
    }

    static int[] saved(int from, int count) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) v[i] = game().getValue(from + i);
        return v;
    }

    static int[] chars(String s) {
        int[] v = new int[10];
        for (int i = 0; i < 10; i++) v[i] = i < s.length() ? s.charAt(i) : 32;
        return v;
    }

    @Test
    public void lapsChangeInPlaceAndSetTheNextRace() {
        int laps = game().getValue(11);
        for (int i = 0; i < 5; i++) {
            laps = laps == 9 ? 1 : laps + 2;
            Phone.choose(74);
            Phone.frames(2);
            assertEquals(9, game().state);
            assertEquals(laps, game().getValue(11));
            assertEquals(game().getString(105) + " " + laps, label(74));
        }
        while (game().getValue(11) != 1) Phone.choose(74);

        // The quick race picks them up: its laps row shows them and the race is loaded with them.
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
        Phone.choose(24);
        assertTrue(Phone.waitForScreen(24, 10));
        assertEquals(1, field("lapCount"));
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 30));
        assertEquals(1, Phone.field(game().raceScreen, "lapCount"));
    }

    @Test
    public void editedNamesAreStoredAndShowInTheResultTable() {
        // A first visit (bit 9 of slot 7 clear) shows hint 193 with the IQM picture once.
        Phone.call(game(), "setValue", 7, game().getValue(7) & ~(1 << 9));
        Phone.choose(76);
        assertTrue(Phone.waitForScreen(84, 10));
        assertEquals(76, field("pendingState"));
        assertSame(game().loadImage("IQM"), game().dialogImage);
        assertEquals(1 << 9, game().getValue(7) & (1 << 9));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(76, 10));

        // Team 0 with the keypad: the first key clears the name, # is a space; after a pause the
        // caret moves on, 2 2 (multi-tap) gives B, then 3 gives D. The spaces are trimmed.
        Phone.press(-5);
        assertTrue((Boolean) field("editingName"));
        Phone.press(35);
        Phone.frames(20);
        Phone.press(50);
        Phone.press(50);
        Phone.frames(20);
        Phone.press(51);
        Phone.press(-5);
        assertFalse((Boolean) field("editingName"));
        assertEquals("BD", ((String[]) field("teamNames"))[0]);
        assertArrayEquals(chars("BD"), saved(441, 10));
        assertEquals(1, game().getValue(10));

        // The cursor moved on to the team's first driver (item 0); the character picker steps
        // his first letter from T to U.
        assertEquals(1, field("editRow"));
        String driver = game().names[0];
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        String edited = "U" + driver.substring(1);
        assertEquals(edited, game().names[0]);
        assertArrayEquals(chars(edited), saved(200, 10));

        // Back leads up the rows and out to options, which saves on its own back.
        Phone.press(-7);
        Phone.press(-7);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));

        // The result table of the next quick race names driver 0 so (unless he is the player's car).
        loadQuickRace();
        Phone.call(game(), "changeScreen", 61);
        int[] ids = (int[]) field("rowDrivers");
        String[] labels = (String[]) field("itemLabels");
        int row = 0;
        while (ids[row] != 0) row++;
        int player = (Integer) field("playerDriver");
        assertEquals(player == 0 ? game().getString(32) : edited, labels[row]);
    }

    @Test
    public void anEditLeftHalfDoneChangesNothing() {
        toNames();
        String team = ((String[]) field("teamNames"))[0];
        int[] slots = saved(441, 10);
        int edited = game().getValue(10);

        Phone.press(-5);
        Phone.press(55);
        Phone.press(-2);
        Phone.press(-7);
        assertFalse((Boolean) field("editingName"));
        assertEquals(76, game().state);
        assertEquals(team, ((String[]) field("teamNames"))[0]);
        assertArrayEquals(slots, saved(441, 10));
        assertEquals(edited, game().getValue(10));

        // Editing again starts from the stored name, not from the dropped letters.
        Phone.press(-5);
        assertEquals(team, new String((char[]) field("nameChars")).trim());
        Phone.press(-7);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
    }

    @Test
    public void theNameScreenDrawsEveryTeamWithItsDrivers() {
        toNames();
        for (int team = 0; team < 12; team++) {
            assertEquals(team, field("teamIndex"));
            Phone.paint();
            Phone.press(-4);
        }
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
    }

    @Test
    public void aTeamNameEditedAfterARaceIsStoredUnderThatTeam() {
        loadQuickRace();
        Phone.call(game(), "changeScreen", 8);
        assertTrue(Phone.waitForScreen(8, 10));
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        toNames();
        int[] team0 = saved(441, 10);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(35);
        Phone.frames(20);
        Phone.press(57);
        Phone.press(-5);
        assertEquals("W", ((String[]) field("teamNames"))[3]);
        assertArrayEquals(chars("W"), saved(471, 10));
        assertArrayEquals(team0, saved(441, 10));
    }

    @Test
    public void restoringTheDefaultNamesAsksFirst() throws Exception {
        // An edit of team 1 makes the restore row appear.
        toNames();
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(35);
        Phone.frames(20);
        Phone.press(54);
        Phone.press(-5);
        String name = ((String[]) field("teamNames"))[1];
        assertEquals("M", name);
        Phone.press(-7);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(game().getString(118), label(77));

        // No keeps the names.
        Phone.choose(77);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(name, ((String[]) field("teamNames"))[1]);

        // Yes restores and saves them, and the row goes away.
        Phone.choose(77);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(game().getString(166), ((String[]) field("teamNames"))[1]);
        int player = (Integer) field("playerDriver");
        for (int i = 0; i < 24; i++) {
            if (i != player) assertEquals(game().getString(141 + i), game().names[i]);
        }
        assertEquals(-1, game().getValue(441 + 10));
        assertEquals(-1, Phone.savedValue(10));
        assertNull(label(77));
    }

    @Test
    public void soundTurnsOffAndOnInPlace() {
        assertTrue(game().soundEnabled);
        Phone.choose(6);
        Phone.frames(2);
        assertEquals(9, game().state);
        assertFalse(game().soundEnabled);
        assertEquals(-1, field("playingTrack"));
        assertEquals(game().getString(11) + " " + game().getString(14), label(6));

        // The menu music stays off in the main menu.
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
        assertEquals(-1, field("playingTrack"));

        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.choose(6);
        Phone.frames(2);
        assertTrue(game().soundEnabled);
        assertEquals(0, field("playingTrack"));
        assertEquals(game().getString(12), label(6));
    }

    @Test
    public void anotherLanguageReopensTheStringTable() {
        int language = (Integer) field("langIndex");
        int flagCount = game().getValue(12);
        String[] table = (String[]) field("stringTable");
        Phone.choose(2);
        assertTrue(Phone.waitForScreen(2, 10));
        assertEquals(9, field("buyState"));
        assertEquals(language, ids()[focus()]);

        // Back keeps the language.
        Phone.press(-2);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(language, field("langIndex"));
        assertEquals(language, game().getValue(2));

        // A new pick is stored and its string table is read again.
        table[105] = "-";
        Phone.choose(2);
        assertTrue(Phone.waitForScreen(2, 10));
        Phone.press(language == 0 ? -2 : -1);
        int picked = ids()[focus()];
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(picked, field("langIndex"));
        assertEquals(picked, game().getValue(2));
        assertEquals("T105", table[105]);
        assertEquals(flagCount, game().getValue(12));
    }

    @Test
    public void resettingTheCareerAsksFirstAndClearsIt() throws Exception {
        // Without a career, yes changes nothing.
        assertEquals(0, game().getValue(6));
        Phone.choose(58);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(0, game().getValue(6));

        // A career made in the career editor: name A, team 0, and the rest as offered.
        Phone.call(game(), "changeScreen", 67);
        assertTrue(Phone.waitForScreen(10, 10));
        Phone.press(50);
        for (int step = 0; step < 5; step++) Phone.press(-5);
        assertTrue(Phone.waitForScreen(32, 10));
        int driver = game().getValue(8);
        assertEquals(1, game().getValue(6));
        assertEquals("A", game().names[driver]);

        // No keeps it.
        Phone.call(game(), "changeScreen", 8);
        assertTrue(Phone.waitForScreen(8, 10));
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        Phone.choose(58);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(1, game().getValue(6));

        // Yes clears and saves it; the career entry then opens the editor again.
        Phone.choose(58);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(9, 10));
        assertEquals(0, game().getValue(6));
        assertEquals(0, Phone.savedValue(6));
        assertEquals(-1, game().getValue(8));
        assertEquals(-1, game().getValue(9));
        assertEquals(game().getString(141 + driver), game().names[driver]);
        assertEquals(-1, game().getValue(200 + 10 * driver));
        Phone.call(game(), "changeScreen", 67);
        assertTrue(Phone.waitForScreen(10, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
    }

    @Test
    public void backSavesAndReturnsToTheMainMenu() throws Exception {
        int laps = game().getValue(11);
        Phone.choose(74);
        assertEquals(laps, Phone.savedValue(11));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
        assertEquals(game().getValue(11), Phone.savedValue(11));
        assertNotEquals(laps, Phone.savedValue(11));
    }
}
