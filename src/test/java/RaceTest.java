import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick race from the main menu's first row to the result table, again, and back to the menu.
 * Then one more, whose stats must reach the record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
    }

    static int placeOfPlayer() {
        RaceScreen race = Phone.game().raceScreen;
        return race.getValue(2, race.raceEngine.queryState(0, 0));
    }

    @Test
    public void quickRaceFromMenuToResultsAndBack() {
        GameCanvas game = Phone.game();
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(24, 10));

        // Only the tracks up to slot 5 (races done, 0 on a first start) are open: track 1 is refused.
        Phone.press(-4);
        Phone.press(-5);
        Phone.frames(5);
        assertEquals(24, game.state);
        assertFalse((Boolean) Phone.field(game, "choosingLaps"));

        // Track 0, then the laps: 3 by default, left makes it 1.
        Phone.press(-3);
        Phone.press(-5);
        Phone.press(-3);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 20));
        assertEquals(1, game.getValue(11));
        assertEquals(0, game.raceScreen.raceEngine.trackId);

        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(61, 10));
        // The table lists the cars in the order the race placed them, the player's row included.
        int[] ids = (int[]) Phone.field(game, "rowDrivers");
        int[] grid = (int[]) Phone.field(game, "gridOrder");
        for (int slot = 0; slot < grid.length; slot++) {
            assertEquals(grid[slot], ids[game.raceScreen.getValue(2, slot) - 1]);
        }
        int place = placeOfPlayer();
        assertEquals(Phone.field(game, "playerDriver"), ids[place - 1]);
        // The AI level follows the player's place.
        assertEquals(256 + (place <= 3 ? 2 : place > 7 ? -2 : 0), game.getValue(106));

        // Race again: the same track from the loading screen.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 20));
        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(61, 10));

        // No: back to the main menu.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
    }

    @Test
    public void statsAreSavedAfterAFinishBelowThirdWithNoNewAward() throws Exception {
        GameCanvas game = Phone.game();
        // A player who holds every award: this race unlocks nothing.
        Arrays.fill(game.unlockedFlags, true);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(24, 10));
        Phone.press(-5);
        while ((Integer) Phone.field(game, "lapCount") != 1) Phone.press(-3);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 20));
        Phone.raceToTheEnd(180);
        assertTrue(Phone.waitForScreen(61, 10));
        assertTrue(placeOfPlayer() > 3);
        // Starting last, the player has gained places.
        assertTrue(game.stats[0] > 0);
        for (int i = 0; i < game.stats.length; i++) {
            assertEquals(game.stats[i], Phone.savedValue(100 + i));
        }
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(8, 10));
    }
}
