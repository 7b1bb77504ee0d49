import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A pit stop in a quick race: the advice icon, the pit entry on the right, the drive to the box,
 * the panel's help, fire on the icons at the line, and the refill. All cases share one race: the
 * first to run drives it into the box, and the miss runs first, as it leaves the panel open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PitStopTest {
    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
    }

    static GameCanvas game() {
        return Phone.game();
    }

    static RaceScreen race() {
        return game().raceScreen;
    }

    static RaceEngine engine() {
        return race().raceEngine;
    }

    static StatusPanel panel() {
        return race().statusPanel;
    }

    static int player() {
        return engine().playerIndex;
    }

    static byte tileOfPlayer() {
        byte[] track = (byte[]) Phone.field(engine(), "trackData");
        int[] cell = (int[]) Phone.field(engine(), "carTrackPos");
        return track[cell[player()] + 5];
    }

    /** Closes hints and messages while the race runs; true if it had one to close. */
    static boolean closeHint() {
        GameCanvas g = game();
        if (g.state == 84 || g.state == 60 && (race().state == 0 || race().state == 8)) {
            Phone.press(-5);
            return true;
        }
        return false;
    }

    /**
     * Starts a quick race (track 0, 3 laps), drains fuel and wears the car down, steers right at
     * the pit entry and lets the car drive itself to its box, where the panel opens. Does nothing
     * when the panel is already open.
     */
    static void intoThePit() {
        if (game().state == 60 && race().state == 5) return;
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(24, 10));
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 20));
        assertEquals(3, game().getValue(11));

        // The advice icon needs the pit entry ahead (query 34) and fuel or damage low.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !closeHint() && race().state == 2 && engine().queryState(34, player()) == 1;
            }
        }, 30));
        Phone.frames(2);
        assertFalse((Boolean) Phone.field(race(), "showPitIcon"));
        Display.getDisplay(Phone.midlet()).callSerially(new Runnable() {
            public void run() {
                engine().carEnergy[player()] = 30;
                engine().carDurability[player()] = 39;
            }
        });
        Phone.flush();
        Phone.frames(2);
        assertTrue((Boolean) Phone.field(race(), "showPitIcon"));

        // Far right on the pit-entry tiles turns the car into the pit lane. Closing a hint clears
        // the held keys, so right is pressed again after each. Damage 39 stays below 40 even if
        // the car scrapes a roadside sprite or two on the way.
        Phone.display().keyPressed(-4);
        boolean entered = Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                if (closeHint()) {
                    Phone.display().keyPressed(-4);
                    return false;
                }
                return (Boolean) Phone.field(engine(), "playerInPitLane");
            }
        }, 20);
        byte entry = tileOfPlayer();
        Phone.display().keyReleased(-4);
        assertTrue(entered);
        assertTrue(entry == 7 || entry == 10);

        // The car goes on by itself to its box, tile 25, where the panel opens with its help.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                if (race().state != 5) closeHint();
                return race().state == 5 && game().state == 84;
            }
        }, 20));
        assertEquals(25, tileOfPlayer());
        assertEquals(5, race().state);
        assertEquals(1, (game().getValue(7) >> 10) & 1);
        assertEquals(game().getString(233), ((String[]) Phone.field(game(), "helpLines"))[0]);
        assertNotNull(Phone.field(game(), "dialogImage"));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 5));
    }

    @Test
    public void fireOnEveryIconRefuelsAndRepairsAndTheCarLeavesThePit() {
        intoThePit();
        StatusPanel p = panel();
        // Fuel and damage below 40 (set to 30 and 39) are each worth two icons, two cells an icon,
        // of both kinds.
        int[] kinds = (int[]) Phone.field(p, "cellKinds");
        assertEquals(8, kinds.length);
        int hitLineX = (Integer) Phone.field(p, "hitLineX");
        int step = (Integer) Phone.field(p, "scrollStep");
        int icon = race().getIconHeight();
        int fuel = engine().carEnergy[player()];
        int damage = engine().carDurability[player()];
        assertTrue(fuel < 40 && fuel >= 10 && damage < 40 && damage >= 10);
        long end = System.currentTimeMillis() + 60000;
        while (race().state == 5 && System.currentTimeMillis() < end) {
            int[] x = (int[]) Phone.field(p, "cellX");
            boolean[] hit = (boolean[]) Phone.field(p, "cellHit");
            boolean fire = false;
            for (int i = 0; i < x.length; i++) {
                // In the window one or two steps from now, when the press is read.
                fire |= !hit[i] && x[i] + step > hitLineX - icon && x[i] + 2 * step < hitLineX + (icon >> 2);
            }
            if (fire) {
                Phone.display().keyPressed(-5);
                Phone.display().keyReleased(-5);
                Phone.frames(2);
            } else {
                assertEquals(fuel, engine().carEnergy[player()]);
                assertEquals(damage, engine().carDurability[player()]);
                Phone.frames(1);
            }
        }
        assertEquals(2, race().state);
        assertEquals(100, engine().carEnergy[player()]);
        assertEquals(100, engine().carDurability[player()]);
        assertEquals(0, engine().queryState(25, player()));
        assertEquals(0, engine().queryState(26, player()));

        // Refuelled, the car drives out of the pit lane back onto the track.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !closeHint() && !(Boolean) Phone.field(engine(), "playerInPitLane");
            }
        }, 20));
        int[][] physics = (int[][]) Phone.field(engine(), "carPhysics");
        assertTrue(physics[player()][0] >= -1024);
        assertFalse(((boolean[]) Phone.field(engine(), "carInPitLane"))[player()]);
    }

    /** The acceleration penalty the engine takes for the player's car at the given durability. */
    static int accelerationPenalty(final int durability) {
        final int[] out = {-1};
        Display.getDisplay(Phone.midlet()).callSerially(new Runnable() {
            public void run() {
                int kept = engine().carDurability[player()];
                engine().carDurability[player()] = durability;
                try {
                    java.lang.reflect.Method rate = RaceEngine.class.getDeclaredMethod("rateCar", int.class, int.class);
                    rate.setAccessible(true);
                    out[0] = (Integer) rate.invoke(engine(), player(), 2);
                } catch (Exception e) {
                }
                engine().carDurability[player()] = kept;
            }
        });
        Phone.flush();
        return out[0];
    }

    @Test
    public void aWreckedCarAcceleratesWorseThanAWornOne() {
        intoThePit();
        assertTrue(accelerationPenalty(5) > accelerationPenalty(50));
        assertTrue(accelerationPenalty(50) > accelerationPenalty(100));
    }

    @Test
    public void aTapOffTheLineHitsNothingAndTheIconGoesRoundAgain() {
        intoThePit();
        final StatusPanel p = panel();
        final int hitLineX = (Integer) Phone.field(p, "hitLineX");
        // The tap waits for the icon nearest the line to be on screen and a quarter of the way to
        // it at most, so the miss sends it past the window.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                int nearest = -hitLineX;
                for (int x : (int[]) Phone.field(p, "cellX")) nearest = Math.max(nearest, x);
                return nearest >= 0 && nearest < hitLineX / 4;
            }
        }, 20));
        int[] before = ((int[]) Phone.field(p, "cellX")).clone();
        int fuel = engine().carEnergy[player()];
        int damage = engine().carDurability[player()];
        // Every icon is still left of the window: the tap misses.
        int nearest = 0;
        for (int i = 0; i < before.length; i++) {
            assertTrue(before[i] + race().getIconHeight() < hitLineX - 20);
            if (before[i] > before[nearest]) nearest = i;
        }
        Phone.tap(game().width / 2, game().height / 2);
        for (boolean h : (boolean[]) Phone.field(p, "cellHit")) assertFalse(h);
        // The icon nearest the line is sent on past it and comes round again behind the others.
        Phone.frames(2);
        int[] after = (int[]) Phone.field(p, "cellX");
        for (int i = 0; i < after.length; i++) {
            if (i != nearest) assertTrue(after[nearest] < after[i]);
        }
        assertEquals(5, race().state);
        assertEquals(fuel, engine().carEnergy[player()]);
        assertEquals(damage, engine().carDurability[player()]);
    }
}
