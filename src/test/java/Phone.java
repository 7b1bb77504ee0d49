import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: boots the MIDlet "start" in MicroEmulator headless, in the test's own class loader,
 * and drives it with key and pointer events while the game's own loop runs.
 */
public class Phone {
    /** The URL the MIDlet last handed to platformRequest. */
    static volatile String requestedUrl;

    final Common emulator;

    Phone(String... args) {
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        emulator = new Common(context);
        ArrayList<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        params.addAll(Arrays.asList(args));
        params.add("start");
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static start midlet() {
        return (start) MIDletBridge.getMIDletAccess().midlet;
    }

    static GameCanvas game() {
        return midlet().game;
    }

    /** Reads a field of an object, private ones included, searching its class and superclasses. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Runs a method of o, private ones included, on the event thread like the game loop. */
    static Object call(final Object o, final String name, final Object... args) {
        final Object[] out = new Object[2];
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                                m.setAccessible(true);
                                out[0] = m.invoke(o, args);
                                return;
                            }
                        }
                    }
                    out[1] = new NoSuchMethodException(name);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    out[1] = e.getCause();
                } catch (Throwable e) {
                    out[1] = e;
                }
            }
        });
        flush();
        if (out[1] != null) throw new AssertionError(name + " threw " + out[1], (Throwable) out[1]);
        return out[0];
    }

    /** Draws the current screen once into an image, failing on what the drawing throws. */
    static void paint() {
        call(game(), "renderScreen", Image.createImage(game().width, game().height).getGraphics());
    }

    /** Moves the focus of the menu on screen to the row that leads to screen id, and confirms it. */
    static void choose(int id) {
        int[] ids = (int[]) field(game(), "itemIds");
        int row = 0;
        while (row < ids.length && ids[row] != id) row++;
        if (row == ids.length) throw new AssertionError("no row for " + id);
        while ((Integer) field(game(), "focusIndex") > row) press(-1);
        while ((Integer) field(game(), "focusIndex") < row) press(-2);
        press(-5);
    }

    /** The value stored for slot n in record 1 of the game's record store. */
    static int savedValue(int n) throws Exception {
        GameCanvas g = game();
        RecordStore rs = RecordStore.openRecordStore((String) field(g, "recordStoreName"), false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        int slots = (Integer) field(g, "slotCols") * (Integer) field(g, "slotRows");
        int i = slots * (4 + (Integer) field(g, "slotTextLength")) + 4 * n;
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }

    /** Waits until the event queue has run everything sent so far. */
    static void flush() {
        final CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        display().serviceRepaints();
    }

    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        frames(2);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** Lets the game's loop run about n frames. */
    static void frames(int n) {
        try {
            Thread.sleep(60L * n);
        } catch (InterruptedException e) {
        }
        flush();
    }

    interface Condition {
        boolean holds();
    }

    /** Runs frames until the condition holds, at most for the given seconds. */
    static boolean waitFor(Condition c, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            frames(1);
        }
        return c.holds();
    }

    /** From the start, on a first start: splash, language, sound on, title, main menu. */
    static void toMainMenu() {
        waitForScreen(3, 10);
        press(-5);
        waitForScreen(2, 20);
        press(-5);
        waitForScreen(30, 10);
        press(-5);
        waitForScreen(5, 10);
        press(-5);
        waitForScreen(8, 10);
    }

    /**
     * Runs the race until the game leaves screens 60 and 84, closing every hint and message on
     * the way.
     */
    static void raceToTheEnd(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            GameCanvas g = game();
            if (g.state != 60 && g.state != 84 && g.state != 64 && g.state != 7) return;
            if (g.state == 84 || (g.state == 60 && (g.raceScreen.state == 0 || g.raceScreen.state >= 6))) press(-5);
            else frames(5);
        }
    }

    static boolean waitForScreen(final int screen, int seconds) {
        return waitFor(new Condition() {
            public boolean holds() {
                return game().state == screen;
            }
        }, seconds);
    }
}
