/*
 * Tests the pause menu of a one-lap quick race on track 0, driven through the headless emulator
 * helper with key codes and taps. The race is set up once in boot and shared, so the cases run in
 * name order: a0 sorts before a_ because '0' comes before '_'. The restart case calls startRace
 * again to leave a running race for the quit case, which must run last because it leaves for the
 * main menu. The race timer is read by reflection before and after frames to tell whether the race
 * is running or frozen.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu over a running quick race, and the phone hiding and showing the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void boot() {
        // Booting the emulator must come first, since every static Phone call reads the MIDlet it
        // starts.
        new Phone();
        Phone.toMainMenu();
        // Quick race on track 0, 1 lap.
        Phone.press(-5);
        Phone.waitForScreen(24, 10);
        // On the track choice (screen 24), fire takes track 0, left lowers the laps from the
        // default 3 to 1, and fire confirms.
        Phone.press(-5);
        Phone.press(-3);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 20));
        startRace();
    }

    static RaceScreen race() {
        return Phone.game().raceScreen;
    }

    static int timer() {
        return (Integer) Phone.field(race(), "timer");
    }

    /** Starts the lights and closes hints until the cars race (race state 2). */
    static void startRace() {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                int s = race().state;
                // State 0 waits for a key to start the lights and states 6 and above are hints, so
                // only these get a fire press.
                if (s == 0 || s >= 6) Phone.press(-5);
                // Screen 60 is also required, so a hint shown on another screen does not count as
                // racing.
                return s == 2 && Phone.game().state == 60;
            }
        }, 20));
    }

    static int focusedId() {
        GameCanvas g = Phone.game();
        // itemIds holds the target screen id of each menu row, so this is the id the confirm key
        // would open.
        return ((int[]) Phone.field(g, "itemIds"))[(Integer) Phone.field(g, "focusIndex")];
    }

    static void show(Displayable d) {
        Display.getDisplay(Phone.midlet()).setCurrent(d);
        // Three frames let the hide or show notice reach the game and its loop react before the
        // asserts.
        Phone.frames(3);
    }

    @Test
    public void a0_carDrawingLeavesTheWholeScreenOpen() {
        GameCanvas game = Phone.game();
        // The race draws each car with drawFrame, then its badge and the rest of the race.
        SpriteFrames car = ((SpriteFrames[][]) Phone.field(race().raceEngine, "spriteSets"))[0][0];
        Graphics g = Image.createImage(game.width, game.height).getGraphics();
        // drawFrame runs on the event thread, and the clip must still cover the whole image
        // afterwards.
        Phone.call(car, "drawFrame", g, 10, 10, 0);
        assertEquals(game.width, g.getClipWidth());
        assertEquals(game.height, g.getClipHeight());
    }

    @Test
    public void a_rightSoftKeyPausesAndResumeRowGoesOn() {
        GameCanvas game = Phone.game();
        Phone.press(-7);
        assertEquals(19, game.state);
        // Resume, restart (a quick race), sound, quit.
        assertEquals(4, ((String[]) Phone.field(game, "menuEntries")).length);
        // Only the first four ids are compared, because the array may be longer than the rows
        // shown.
        assertArrayEquals(new int[] {60, 64, 6, 8}, Arrays.copyOf((int[]) Phone.field(game, "itemIds"), 4));
        int t = timer();
        Phone.frames(5);
        // Five frames pass in pause state 19 with the timer unchanged, so the race is frozen.
        assertEquals(t, timer());
        Phone.choose(60);
        assertEquals(60, game.state);
        Phone.frames(5);
        assertTrue(timer() > t);
    }

    @Test
    public void b_tapInTheCornerPauses() {
        GameCanvas game = Phone.game();
        Phone.tap(game.width - 2, game.height - 2);
        assertEquals(19, game.state);
        Phone.choose(60);
        assertEquals(60, game.state);
    }

    @Test
    public void c_hidingPausesAndShowingWaitsForAKey() {
        GameCanvas game = Phone.game();
        // The player is taken before hiding, because currentMusic becomes null while hidden.
        Player music = game.currentMusic.player;
        // A Form taking the display hides the canvas, as an incoming call would.
        show(new Form("call"));
        // Hidden: the pause menu is open under the suspend mark, the music is closed, nothing runs.
        assertEquals(19, game.state);
        assertTrue((Boolean) Phone.field(game, "suspended"));
        assertNull(game.currentMusic);
        assertEquals(Player.CLOSED, music.getState());
        int t = timer();

        // Shown again: the suspend text waits for a key, and that key only closes it.
        show(game);
        assertNotNull(Phone.field(game, "suspendText"));
        // This first key only clears the suspend mark and its text; the menu stays and the timer
        // stays frozen.
        Phone.press(-5);
        assertFalse((Boolean) Phone.field(game, "suspended"));
        assertNull(Phone.field(game, "suspendText"));
        assertEquals(19, game.state);
        assertEquals(t, timer());

        Phone.choose(60);
        assertEquals(60, game.state);
        assertNotNull(game.currentMusic);
        Phone.frames(3);
        assertTrue(timer() > t);
    }

    @Test
    public void d_soundRowTurnsTheSoundOffAndOn() {
        GameCanvas game = Phone.game();
        Phone.press(-7);
        Phone.choose(6);
        assertFalse(game.soundEnabled);
        assertEquals(19, game.state);
        // The race goes on without music.
        Phone.choose(60);
        assertEquals(60, game.state);
        assertNull(game.currentMusic);

        Phone.press(-7);
        Phone.choose(6);
        assertTrue(game.soundEnabled);
        // Slot 3 reads 1 once sound is back on.
        assertEquals(1, game.getValue(3));
        MidiPlayer[] tracks = (MidiPlayer[]) Phone.field(game, "musicTracks");
        // The player restarted is the musicTracks entry at raceMusic plus one.
        assertSame(tracks[1 + (Integer) Phone.field(game, "raceMusic")], game.currentMusic);
        Phone.choose(60);
        assertEquals(60, game.state);
    }

    @Test
    public void e_restartRowLoadsTheRaceAgain() {
        GameCanvas game = Phone.game();
        Phone.press(-7);
        Phone.choose(64);
        assertTrue(Phone.waitForScreen(60, 20));
        // The race comes back at state 0, before the lights, on the same track.
        assertEquals(0, race().state);
        assertEquals(0, race().raceEngine.trackId);
        startRace();
    }

    @Test
    public void f_quitRowAsksAndGoesToTheMainMenu() {
        GameCanvas game = Phone.game();
        Phone.press(-7);
        Phone.choose(8);
        // Quit opens a question with its own soft keys.
        assertTrue((Boolean) Phone.field(game, "hasSoftkeys"));
        // Back closes the question and keeps the pause menu.
        Phone.press(-7);
        assertEquals(19, game.state);
        assertFalse((Boolean) Phone.field(game, "hasSoftkeys"));
        Phone.choose(8);
        // Fire confirms quitting, and the game goes to the main menu (screen 8).
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));
    }
}
