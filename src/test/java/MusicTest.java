import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The music follows the screens: the menu tune on the title and the menus, the race tunes in turn
 * in the race, and nothing while the sound is off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    @BeforeClass
    public static void boot() {
        new Phone();
    }

    static MidiPlayer track(int n) {
        return ((MidiPlayer[]) Phone.field(Phone.game(), "musicTracks"))[n];
    }

    static int animFrame() {
        return (Integer) Phone.field(Phone.game(), "raceMusic");
    }

    /** The given tune is the current music and its player runs. */
    static Player playing(int n) {
        MidiPlayer m = track(n);
        assertSame(m, Phone.game().currentMusic);
        assertNotNull(m.player);
        assertEquals(Player.STARTED, m.player.getState());
        return m.player;
    }

    static int focusedId() {
        GameCanvas g = Phone.game();
        return ((int[]) Phone.field(g, "itemIds"))[(Integer) Phone.field(g, "focusIndex")];
    }

    @Test
    public void a_soundOnStartsTheMenuMusic() {
        assertTrue(Phone.waitForScreen(3, 10));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(2, 20));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(30, 10));
        assertNull(Phone.game().currentMusic);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(5, 10));
        Player title = playing(0);
        // The main menu keeps the same tune playing.
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));
        assertSame(title, playing(0));
    }

    @Test
    public void b_raceSwitchesToTheRaceTunesInTurn() {
        Player menu = playing(0);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(24, 10));
        Phone.press(-5);
        Phone.press(-3);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(60, 20));
        int first = animFrame();
        playing(1 + first);
        assertEquals(Player.CLOSED, menu.getState());

        // Restart from the pause menu: the race plays the next tune.
        Phone.press(-7);
        assertEquals(19, Phone.game().state);
        Phone.choose(64);
        assertTrue(Phone.waitForScreen(60, 20));
        assertEquals((first + 1) % 5, animFrame());
        playing(1 + animFrame());

        // Quit to the main menu: the menu tune again.
        Phone.press(-7);
        Phone.choose(8);
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(8, 10));
        playing(0);
    }

    @Test
    public void c_hidingStopsTheMusicAndShowingStartsItAgain() {
        Player before = playing(0);
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("call"));
        Phone.frames(3);
        assertNull(Phone.game().currentMusic);
        assertEquals(Player.CLOSED, before.getState());
        Display.getDisplay(Phone.midlet()).setCurrent(Phone.game());
        Phone.frames(3);
        assertNotSame(before, playing(0));
        Phone.press(-5);
        assertEquals(8, Phone.game().state);
    }

    @Test
    public void d_soundOffInTheOptionsStopsIt() {
        Phone.choose(9);
        assertTrue(Phone.waitForScreen(9, 10));
        Player menu = playing(0);
        Phone.choose(6);
        assertFalse(Phone.game().soundEnabled);
        assertNull(Phone.game().currentMusic);
        assertEquals(Player.CLOSED, menu.getState());
        // Back on: the menu tune starts again.
        Phone.choose(6);
        assertTrue(Phone.game().soundEnabled);
        playing(0);
    }

    @Test
    public void e_stoppingATuneThatIsNotPlayingDoesNothing() {
        // The first race tune is not playing in the menu.
        Phone.call(track(1), "stop");
        assertNull(track(1).player);
        playing(0);
    }
}
