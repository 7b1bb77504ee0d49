import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
    @BeforeClass
    public static void boot() {
        new Phone();
        Phone.toMainMenu();
    }

    @Test
    public void explore() {
        final GameCanvas g = Phone.game();
        start m = Phone.midlet();
        System.out.println("items " + java.util.Arrays.toString((int[]) Phone.field(g, "itemIds")));
        for (int i = 0; i < 4; i++) Phone.press(-2);
        Phone.press(-5);
        System.out.println("popup " + Phone.waitForScreen(30, 10));
        Phone.press(-5);
        long t0 = System.currentTimeMillis();
        System.out.println("90 " + Phone.waitForScreen(90, 10));
        System.out.println("59 " + Phone.waitForScreen(59, 20) + " " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 100; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) {}
            boolean d = (Boolean) Phone.field(m, "destroyed");
            if (d) { System.out.println("destroyed after " + (System.currentTimeMillis() - t0)); break; }
        }
        int c = g.cellX;
        try { Thread.sleep(2000); } catch (InterruptedException e) {}
        System.out.println("cellX " + c + " -> " + g.cellX + " thread " + Phone.field(g, "gameThread") + " state " + g.state + " access " + org.microemu.MIDletBridge.getMIDletAccess().midlet);
    }
}
