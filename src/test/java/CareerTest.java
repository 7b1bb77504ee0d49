import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career, entered behind the trial check: the main menu hides its row (no C2M-Demo key), so
 * every test opens screen 67 directly on the running game.
 */
public class CareerTest {
    /** Championship points by finishing place, as the race result awards them. */
    static final int[] POINTS = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
    }

    static Object get(String name) {
        return Phone.field(Phone.game(), name);
    }

    /** Setup for a career that already exists: driver id and team in slots 8 and 9, then screen 67. */
    static void enterCareer(int driver, int racesDone) {
        GameCanvas game = Phone.game();
        game.setValue(6, 1);
        game.setValue(8, driver);
        game.setValue(9, driver >> 1);
        game.setValue(5, racesDone);
        Phone.call(game, "changeScreen", 67);
        assertTrue(Phone.waitForScreen(32, 10));
    }

    static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    @Test
    public void newProfileThroughOneRaceToTheStandings() {
        GameCanvas game = Phone.game();
        // The trial check holds: the main menu offers no career row.
        Phone.call(game, "changeScreen", 8);
        assertTrue((Boolean) get("audioOn"));
        int rows = ((String[]) get("menuEntries")).length;
        assertEquals(-1, indexOf(Arrays.copyOf((int[]) get("itemIds"), rows), 67));

        // No career yet and 3 laps, as on a first start: 67 opens the new profile (10).
        game.setValue(6, 0);
        game.setValue(11, 3);
        Phone.call(game, "changeScreen", 67);
        assertTrue(Phone.waitForScreen(10, 10));
        // Name "AB" by multi-tap: 2 once, wait for the caret to move on, then 2 twice.
        Phone.press(50);
        Phone.frames(20);
        Phone.press(50);
        Phone.press(50);
        Phone.frames(20);
        Phone.paint();
        // Flag 1, team 2, its name kept, commit, then the second of the three choices.
        Phone.press(-5);
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-4);
        Phone.press(-4);
        Phone.paint();
        Phone.press(-5);
        Phone.press(-5);
        assertTrue((Boolean) get("confirmMode"));
        Phone.press(-4);
        Phone.paint();
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(32, 10));
        assertEquals(1, game.getValue(6));
        assertEquals(5, game.getValue(8));
        assertEquals(2, game.getValue(9));
        assertEquals(1, game.getValue(12));
        assertEquals(1, game.getValue(4));
        assertEquals(0, game.getValue(5));
        assertEquals("AB", game.names[5]);
        assertEquals('A', game.getValue(200 + 50));
        assertEquals('B', game.getValue(111));
        Phone.paint();

        // From the career menu both standings go back to it.
        Phone.choose(83);
        assertTrue(Phone.waitForScreen(83, 10));
        Phone.paint();
        Phone.press(-5);
        Phone.frames(5);
        assertEquals(83, game.state);
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(32, 10));
        Phone.choose(69);
        assertTrue(Phone.waitForScreen(69, 10));
        Phone.paint();
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(32, 10));

        // The calendar shows the season's dates from CAL (day 1, month 3 first), race 0 next.
        Phone.choose(33);
        assertTrue(Phone.waitForScreen(33, 10));
        assertEquals("1.3.2012", ((String[]) get("dates"))[0]);
        assertEquals(0, get("trackIndex"));
        Phone.paint();
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(32, 10));

        // Next race: track 0, a straight race, laps down from 3 to 1.
        Phone.choose(70);
        assertTrue(Phone.waitForScreen(70, 10));
        assertEquals(0, get("trackIndex"));
        Phone.paint();
        Phone.press(-5);
        Phone.press(-3);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 30));
        assertEquals(1, game.getValue(11));
        assertEquals(1, get("raceMode"));
        int[] grid = (int[]) get("gridOrder");
        assertEquals(5, grid[(Integer) get("playerSlot")]);

        int driverBefore = game.getValue(34 + 5), teamBefore = game.getValue(58 + 2);
        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(68, 10));
        int place = game.raceScreen.getValue(2, (Integer) get("playerSlot"));
        int points = POINTS[place - 1];
        // The result lists the player at that place with that race's points, which are added to
        // the driver's total; the team's total gains both its drivers' points.
        int[] ids = (int[]) get("rowDrivers");
        int[] racePoints = (int[]) get("rowPoints");
        assertEquals(5, ids[place - 1]);
        assertEquals(points, racePoints[place - 1]);
        assertEquals(driverBefore + points, game.getValue(34 + 5));
        assertEquals(teamBefore + points + POINTS[indexOf(ids, 4)], game.getValue(58 + 2));
        assertEquals(1, game.getValue(5));
        Phone.paint();

        // Drivers' standings: totals in order, the player's with the race's points.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(83, 10));
        int[] totals = (int[]) get("rowTotals");
        assertEquals(driverBefore + points, totals[indexOf((int[]) get("rowDrivers"), 5)]);
        for (int i = 1; i < 24; i++) assertTrue(totals[i - 1] >= totals[i]);
        Phone.paint();

        // Teams' standings: the player's team with its total.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(69, 10));
        int[] teams = (int[]) get("teamRowIds");
        assertEquals(game.getValue(58 + 2), ((int[]) get("teamRowPoints"))[indexOf(teams, 2)]);
        Phone.paint();

        // On to the next race, track 1.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(70, 10));
        assertEquals(1, get("trackIndex"));
    }

    @Test
    public void qualifyingSetsTheGrid() {
        GameCanvas game = Phone.game();
        enterCareer(5, 0);
        Phone.choose(70);
        assertTrue(Phone.waitForScreen(70, 10));
        // The qualifying page: a time trial alone on the track, one lap.
        Phone.press(-4);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 30));
        assertEquals(2, get("raceMode"));
        assertArrayEquals(new int[] {5}, (int[]) get("gridOrder"));
        assertEquals(1, get("lapCount"));

        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(11, 10));
        // The times table: fastest first, the player's row with the time driven.
        int[] order = ((int[]) get("rowDrivers")).clone();
        int[] times = (int[]) get("recordTimes");
        for (int i = 1; i < 24; i++) assertTrue(times[i - 1] <= times[i]);
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < 24; i++) assertEquals(i, sorted[i]);
        RaceScreen race = game.raceScreen;
        int lap = race.didNotFinish ? 999999999
                : (race.getValue(28, 0) & 0xff) << 16 | (race.getValue(29, 0) & 0xff) << 8 | race.getValue(30, 0) & 0xff;
        assertEquals(lap, times[indexOf(order, 5)]);
        Phone.paint();

        // Confirm starts the race with the grid in qualifying order.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(64, 10));
        assertEquals(1, get("raceMode"));
        assertArrayEquals(order, (int[]) get("gridOrder"));
        assertEquals(indexOf(order, 5), get("playerSlot"));
        assertTrue(Phone.waitForScreen(60, 30));
        assertEquals(indexOf(order, 5), game.raceScreen.raceEngine.queryState(0, 0));
    }

    /** Setup: a driver's or team's points so far, in its slot and in the game's running totals. */
    static void standing(String totals, int slot, int index, int points) {
        Phone.game().setValue(slot + index, points);
        ((int[]) get(totals))[index] = points;
    }

    @Test
    public void seasonEndsAfterTheLastRace() {
        GameCanvas game = Phone.game();
        // Setup: 19 races done, three drivers and three teams far ahead of the player (driver 5,
        // team 2), one lap.
        enterCareer(5, 19);
        game.setValue(11, 1);
        for (int d = 0; d < 3; d++) standing("driverPoints", 34, d, 100);
        standing("teamPoints", 58, 0, 200);
        standing("teamPoints", 58, 1, 200);
        standing("teamPoints", 58, 3, 200);

        Phone.choose(70);
        assertTrue(Phone.waitForScreen(70, 10));
        assertEquals(19, get("trackIndex"));
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 30));
        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(68, 10));
        assertEquals(20, game.getValue(5));

        // The drivers' standings pass through 71 and come back as the final table.
        Phone.press(-5);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.game().state == 83 && (Boolean) get("seasonOver");
            }
        }, 10));
        int place = indexOf((int[]) get("rowDrivers"), 5) + 1;
        assertTrue(place > 3);
        assertEquals(place, get("finalPlace"));
        assertEquals(-1, ((int[]) get("trophyPlaces"))[0]);
        Phone.paint();

        // Teams' final table, then no trophy (78) with the place; every track is now open.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(69, 10));
        assertEquals(-1, ((int[]) get("trophyPlaces"))[1]);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(78, 10));
        assertEquals(1, game.getValue(108));
        Phone.paint();
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));

        // The next visit to the career starts a new season.
        Phone.call(game, "changeScreen", 67);
        assertTrue(Phone.waitForScreen(32, 10));
        assertEquals(0, game.getValue(5));
        assertEquals(0, game.getValue(34));
        assertEquals(0, game.getValue(58));
    }
}
