import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: boots the MIDlet once in MicroEmulator's headless mode (the MIDlet's classes are
 * loaded by the system class loader, so tests see its statics), and drives it with MIDP key codes
 * and touches on the game's own canvas.
 */
final class Game {
    /**
     * The negative key codes the game's canvas takes for the arrows, fire and both soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            // The flag is set before the thread starts and under the class lock, so only one
            // emulator is ever launched for all tests.
            booted = true;
            new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "GloftTOPG" })).start();
        }
        // Every call waits, so a later caller also blocks until the screen and canvas exist.
        waitFor(() -> GloftTOPG.gameScreen != null && GameBase.canvas != null);
    }

    /** The screen state, GameScreen's screenId. */
    static int screen() {
        return (Integer) get("screenId");
    }

    /** A static field of GameScreen, private ones too. */
    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            // Needed for private fields. get(null) works because the fields are static.
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The name of the game's record store: the one store MIDP lists for the MIDlet. */
    static String store() {
        String[] names = RecordStore.listRecordStores();
        // With no store or several, the name would be ambiguous, so the test fails instead.
        if (names == null || names.length != 1) {
            throw new AssertionError("the game keeps one record store, not " + java.util.Arrays.toString(names));
        }
        return names[0];
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void key(int code) {
        GameBase.canvas.keyPressed(code);
        // The frames between press and release let the frame loop see the key held down.
        frames(3);
        GameBase.canvas.keyReleased(code);
        frames(3);
    }

    /** A touch at (x, y) on the 640x360 screen. */
    static void tap(int x, int y) {
        GloftTOPG.gameScreen.pointerPressed(x, y);
        frames(3);
        GloftTOPG.gameScreen.pointerReleased(x, y);
        frames(3);
    }

    /** Taps the top left corner of touch region i (row i on screen) that the screen registered. */
    static void tapRegion(int i) {
        // This gives the screen time to register its regions before they are read.
        frames(2);
        waitFor(() -> touchAreas("regions").size() > i);
        int[] b = ((TouchZone) touchAreas("regions").elementAt(i)).bounds;
        // Two pixels in from the corner, which the inclusive bounds still count as inside.
        tap(b[0] + 2, b[1] + 2);
    }

    /** Taps the middle of the touch zone that stands for the MIDP key code. */
    static void tapZone(int code) {
        frames(2);
        for (Object zone : touchAreas("zones")) {
            int[] b = ((TouchZone) zone).bounds;
            if (((TouchZone) zone).keyCode == code) {
                // The middle point: left 600 and right 640 give x 620.
                tap((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
                return;
            }
        }
        throw new AssertionError("no touch zone for key " + code);
    }

    /** TouchController's list of touch regions or zones. */
    static java.util.Vector<?> touchAreas(String name) {
        try {
            Field f = TouchController.class.getDeclaredField(name);
            f.setAccessible(true);
            return (java.util.Vector<?>) f.get(get("commandBar"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets n frames run (counted one by one: a race start sets the frame counter back to 0). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame waits for any change of the counter, not for a target value, so a reset
            // to 0 still counts as one frame.
            int now = GameBase.frameCount;
            waitFor(() -> GameBase.frameCount != now);
        }
    }

    /** Waits until the game shows the screen, at most 20 seconds. */
    static void waitScreen(int id) {
        waitFor(() -> screen() == id);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) {
        // There is one 20-second limit for every wait. The failure message names the screen shown
        // at the time.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + (GloftTOPG.gameScreen == null ? "none" : "" + screen()));
            }
            try {
                // The condition is polled every 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
