import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trophy room from the main menu: the cups (21) and the awards (72), before and after a
 * season won in its last race. The career is entered behind the trial check (screen 67 directly).
 */
public class TrophyTest {
    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
    }

    static Object get(String name) {
        return CareerTest.get(name);
    }

    /** Opens the cups page (21) from the main menu and checks both pages against the pictures and texts. */
    static void checkCups(String driverPalette, String driverText, String teamPalette, String teamText) {
        GameCanvas game = Phone.game();
        Phone.choose(20);
        assertTrue(Phone.waitForScreen(20, 10));
        Phone.choose(21);
        assertTrue(Phone.waitForScreen(21, 10));
        assertSame(game.loadImage("CGS", driverPalette), get("backgroundImage"));
        assertEquals(Arrays.asList(driverText), Arrays.asList((String[]) get("wrappedLines")));
        Phone.paint();
        // Right turns to the teams' cups, left back.
        Phone.press(-4);
        assertEquals(1, get("trophyPage"));
        assertSame(game.loadImage("CGT", teamPalette), get("backgroundImage"));
        assertEquals(Arrays.asList(teamText), Arrays.asList((String[]) get("wrappedLines")));
        Phone.paint();
        Phone.press(-3);
        assertEquals(0, get("trophyPage"));
        assertSame(game.loadImage("CGS", driverPalette), get("backgroundImage"));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(20, 10));
    }

    /** Opens the awards (72) from screen 20, moves right to the last one, and returns its state. */
    static boolean lastAward() {
        Phone.choose(72);
        assertTrue(Phone.waitForScreen(72, 10));
        for (int i = 0; i < 30 && (Integer) get("awardIndex") < 27; i++) Phone.press(-4);
        assertEquals(27, get("awardIndex"));
        // Award 27's title and text.
        assertEquals("T80", ((String[]) get("wrappedLines"))[0]);
        Phone.paint();
        boolean shown = Phone.game().unlockedFlags[(Integer) get("awardIndex")];
        Phone.press(-3);
        assertEquals(26, get("awardIndex"));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(20, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
        return shown;
    }

    @Test
    public void seasonWonShowsItsCupsAndTheChampionsAward() {
        GameCanvas game = Phone.game();
        // Nothing won yet: grey cups with the "not won" texts, the champion's award locked.
        checkCups("CGRS", "T240", "CGRT", "T241");
        assertFalse(lastAward());

        // Setup: 19 races done, the player (driver 5, team 2) far ahead in both standings.
        CareerTest.enterCareer(5, 19);
        game.setValue(11, 1);
        CareerTest.standing("driverPoints", 34, 5, 100);
        CareerTest.standing("teamPoints", 58, 2, 100);
        Phone.choose(70);
        assertTrue(Phone.waitForScreen(70, 10));
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 30));
        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(68, 10));
        // The last race, won as champion of both tables, unlocked award 27 and saved it.
        assertTrue(game.unlockedFlags[27]);
        assertEquals(1, game.getValue(70 + 27));

        // Season's end: drivers' final table, teams' final table, the gold cups (81, 82), menu.
        Phone.press(-5);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.game().state == 83 && (Boolean) get("seasonOver");
            }
        }, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(69, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(81, 10));
        assertSame(game.loadImage("CGS"), get("backgroundImage"));
        Phone.paint();
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(82, 10));
        assertSame(game.loadImage("CGT"), get("backgroundImage"));
        Phone.paint();
        assertEquals(0, game.getValue(99));
        assertEquals(0, game.getValue(98));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));

        // The trophy room now shows both gold cups (first place) and the award unlocked.
        checkCups("CGS", "T180 T240", "CGT", "T180 T241");
        assertTrue(lastAward());
    }
}
