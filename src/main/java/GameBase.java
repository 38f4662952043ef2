import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: lifecycle, the frame loop on a persistent off-screen surface, key
 * input, the pack reader, saved records, the text table and fixed-point maths.
 */
abstract class GameBase extends Canvas implements Runnable {

    static Display display;

    /** The one canvas, so that touch code can feed it key codes. */
    static GameBase canvas;

    private static MIDlet midlet;

    private static volatile Thread loop;

    /** The surface every frame draws on; it keeps its pixels from frame to frame. */
    private static Image surface;

    /** Where drawing goes: the surface's Graphics, unless GameScreen swaps in another one. */
    static Graphics graphics;

    // ---- timing, read by runFrame ----

    /** Milliseconds since runFrame last set lastFrameTime (0 on the first frame). */
    static int frameDelta;

    static long lastFrameTime;

    /** About the sum of the last 12 frame steps (fixed-point seconds), so /12 is the mean step. */
    static int frameInterval = GameConfig.frameDelayMs * 12 * (1 << GameConfig.fixedShift) / 1000;

    static int frameCount;

    /** Set while the canvas is hidden; runFrame then adds no time. */
    static volatile boolean interrupted;

    /** Set when the canvas is shown again after being hidden; runFrame consumes it. */
    static volatile boolean resumeFlag;

    /** A pending request to open the pause menu, consumed by runFrame in a race. */
    static boolean pauseRequested;

    GameBase(Object midlet, Object display) {
        canvas = this;
        GameBase.midlet = (MIDlet) midlet;
        if (display != null) {
            GameBase.display = (Display) display;
        }
        setFullScreenMode(true);
    }

    /** One frame of the game. */
    abstract void runFrame();

    /** Makes the surface and clears the input. */
    final void init() {
        surface = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        graphics = surface.getGraphics();
        resetInput();
    }

    /** Shows the canvas and starts the frame loop. */
    final void start() {
        // The surface is made once; a later start reuses it and its pixels.
        if (surface == null) {
            init();
        }
        (loop = new Thread(this)).start();
        display.setCurrent(this);
    }

    /** Makes the canvas current again (startApp). */
    final void resume() {
        display.setCurrent(this);
    }

    /** Stops the frame loop and ends the MIDlet. */
    static void exit() {
        loop = null;
        midlet.notifyDestroyed();
    }

    public final void run() {
        // exit clears loop, and a new start replaces it; either way this thread ends after its
        // current frame.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // lastFrameTime 0, as set by prepareStage, means there is no previous frame, so no
            // delta is measured.
            if (lastFrameTime != 0) {
                frameDelta = (int) (start - lastFrameTime);
                if (!interrupted && !resumeFlag) {
                    // A running mean: the new step goes in and a twelfth of the sum comes out. A
                    // 50 ms frame adds toFixed(50) / 1000, a twentieth of a second. Hidden and
                    // resumed frames are left out, so a pause does not count as a step.
                    frameInterval += toFixed(frameDelta) / 1000 - frameInterval / 12;
                }
            }
            // Keys are latched before the frame, so the whole frame sees one snapshot.
            latchKeys();
            try {
                runFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits until paint has copied the surface, so the next frame does not
            // draw on it during the copy.
            serviceRepaints();
            long wait = GameConfig.frameDelayMs - (System.currentTimeMillis() - start);
            try {
                // Sleeps at least 1 ms even after an overrun frame, so other threads still run.
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        if (surface != null) {
            g.drawImage(surface, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void hideNotify() {
        // MicroEmulator also sends a hide when the canvas is made current while it already is.
        if (display.getCurrent() != this) {
            interrupted = true;
        }
    }

    protected final void showNotify() {
        // Only a hide that counted as an interruption leads to a resume.
        if (interrupted) {
            interrupted = false;
            resumeFlag = true;
        }
    }

    // ---- drawing ----

    static void setClipArea(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /** Draws text in the current font; a vertical centre anchor (2) is allowed too. */
    static void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // Text anchors may not use VCENTER, so it becomes TOP with y raised by half the font
            // height.
            y -= graphics.getFont().getHeight() >> 1;
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    // ---- keys ----
    // Game key numbers: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + d the digit d, 16 '*',
    // 17 '#', 18 left soft key, 19 right soft key.

    /** Keys held now, pressed and released since the last frame, as the events arrive. */
    private static int heldKeys, pressEvents, releaseEvents, lastKey;

    /** The same, as this frame sees them. */
    private static int keysDown, keysPressed, keysReleased, frameKey, heldFrames;

    protected final void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (GameBase.class) {
            // Touch buttons send keyPressed every frame while held: only the first one is a press.
            if ((heldKeys & 1 << key) == 0) {
                pressEvents |= 1 << key;
                lastKey = key;
            }
            heldKeys |= 1 << key;
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (GameBase.class) {
            heldKeys &= ~(1 << key);
            releaseEvents |= 1 << key;
        }
    }

    /**
     * Keys that match nothing map to 0, whose bit latchKeys clears, so they are ignored.
     */
    private int gameKey(int keyCode) {
        switch (keyCode) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 3;
            case -4: return 4;
            case -5: return 5;
            case -6: return 18;
            case -7: return 19;
            case KEY_STAR: return 16;
            case KEY_POUND: return 17;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so digit d maps to 6 + d.
            return 6 + keyCode - KEY_NUM0;
        }
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
        }
        return 0;
    }

    /**
     * Takes the key events of the last frame for this one. A key pressed and released within one
     * frame still reads as down and pressed in this frame.
     */
    private static synchronized void latchKeys() {
        // ~1 drops key 0, the unmapped key.
        keysPressed = pressEvents & ~1;
        keysReleased = releaseEvents & ~1;
        // A press already released still counts as down for this frame.
        keysDown = (heldKeys | pressEvents) & ~1;
        // When several keys arrive in one frame, only the last one is kept.
        frameKey = keysPressed != 0 ? lastKey : 0;
        pressEvents = releaseEvents = 0;
        // Counts the frames since the last press; repeatKey uses it.
        heldFrames = keysPressed != 0 ? 0 : heldFrames + 1;
    }

    static boolean isKeyDown(int key) {
        return (keysDown & 1 << key) != 0;
    }

    static boolean isKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0;
    }

    static boolean isKeyReleased(int key) {
        return (keysReleased & 1 << key) != 0;
    }

    /** True when the key is pressed, then again every 4 frames once it is held for 20 frames. */
    static boolean repeatKey(int key) {
        // Fires on the press, then again 20, 24, 28 and so on frames after it while the key stays
        // down.
        return isKeyPressed(key) || GameConfig.repeatKeys && isKeyDown(key) && heldFrames >= 20 && heldFrames % 4 == 0;
    }

    /** The game number of the key pressed in this frame, or 0. */
    static int getKeyCode() {
        return frameKey;
    }

    static boolean confirmPressed() {
        return isKeyPressed(5) || isKeyPressed(18);
    }

    /** Forgets every key, held or pressed, until it is pressed again. */
    static synchronized void resetInput() {
        heldKeys = pressEvents = releaseEvents = lastKey = 0;
        keysDown = keysPressed = keysReleased = frameKey = 0;
    }

    // ---- packs: u16 N, N + 1 u32 offsets from the end of the table, then the entries ----

    private static Object archive, archiveKey;

    private static byte[] pack;

    /** The name of the open pack. */
    private static String packName;

    private static int packEntries, packData, pos;

    /** Keeps the archive and its key for the pack reader. */
    static void setResourceArchive(Object archive, Object key) {
        GameBase.archive = archive;
        archiveKey = key;
    }

    /**
     * Opens a pack of the JAR ("/0".."/9") in place of the open one, at its first entry; the pack
     * already open is not read again.
     */
    static void openResource(String name) {
        if (pack != null && name.equals(packName)) {
            // Reopening the open pack only rewinds it to entry 0.
            seekEntry(0);
            return;
        }
        try {
            InputStream in = GameBase.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int n = 0;
            // The buffer doubles whenever it fills, so the array may be longer than the pack; the
            // offset table gives the entry bounds.
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0; ) {
                if ((n += r) == buf.length) {
                    byte[] grown = new byte[n << 1];
                    System.arraycopy(buf, 0, grown, 0, n);
                    buf = grown;
                }
            }
            in.close();
            pack = buf;
            packName = name;
        } catch (IOException e) {
            pack = null;
            // Only read errors become a RuntimeException carrying the pack name.
            throw new RuntimeException(name);
        }
        pos = 0;
        packEntries = readShort();
        // Entry data starts after the u16 count and the N + 1 offsets: 10 entries give 2 + 44 =
        // 46.
        packData = 2 + (packEntries + 1) * 4;
        seekEntry(0);
    }

    static void closeResource() {
        pack = null;
        packEntries = 0;
    }

    private static int entryOffset(int entry) {
        // pos is saved and restored, so reading the table does not move the reader.
        int p = pos;
        pos = 2 + entry * 4;
        int offset = readInt();
        pos = p;
        return packData + offset;
    }

    /** Puts the reader at the start of an entry of the open pack. */
    static void seekEntry(int entry) {
        pos = entryOffset(entry);
    }

    /** The bytes of an entry of the open pack, or null when it is empty or not there. */
    static byte[] loadData(int entry) {
        if (entry < 0 || entry >= packEntries) {
            return null;
        }
        int start = entryOffset(entry);
        // The end of entry N is offset N + 1, hence the extra slot in the table.
        int length = entryOffset(entry + 1) - start;
        if (length <= 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(pack, start, data, 0, length);
        return data;
    }

    static byte readByte() {
        return pack[pos++];
    }

    static int readShort() {
        return (readByte() & 255) << 8 | readByte() & 255;
    }

    static int readInt() {
        return readShort() << 16 | readShort();
    }

    /** Three bytes of RGB as an opaque ARGB colour. */
    static int readPackedInt() {
        // The high byte is masked so that its sign cannot spill into alpha.
        return 0xff000000 | (readByte() & 255) << 16 | readShort();
    }

    static void readBytes(byte[] to, int offset, int length) {
        System.arraycopy(pack, pos, to, offset, length);
        pos += length;
    }

    static void skipBytes(int count) {
        pos += count;
    }

    // ---- the text table: see loadPack ----

    private static String[] texts;

    private static byte[][] loaded;

    /** Keeps the raw entries first..last of a pack for prepareEntries. */
    static void loadPack(String name, int first, int last) {
        openResource(name);
        // Sized last + 1 so that entries keep their numbers; slots before first stay null.
        loaded = new byte[last + 1][];
        for (int entry = first; entry <= last; entry++) {
            loaded[entry] = loadData(entry);
        }
        closeResource();
    }

    /**
     * Builds the text table from the entries kept by loadPack: entry 0 holds the text count
     * (u16), entries first..last the texts in id order, each a u16 length and UTF-8 bytes.
     */
    static void prepareEntries(int first, int last) throws IOException {
        // Entry 0 must be among the kept entries, as its first two bytes give the table size.
        texts = new String[(loaded[0][0] & 255) << 8 | loaded[0][1] & 255];
        int id = 0;
        for (int entry = first; entry <= last; entry++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(loaded[entry]));
            while (in.available() > 0) {
                // readUTF reads a u16 length and then the bytes; ids run on in order across the
                // entries.
                texts[id++] = in.readUTF();
            }
        }
        loaded = null;
    }

    /** A text of the table; empty until the table is built (the loading pages draw before it). */
    static String getText(int id) {
        return texts != null ? texts[id] : "";
    }

    /** The language chosen when nothing is saved: the first, as the game has one text table. */
    static int readSelection() {
        return 0;
    }

    // ---- saved records (RMS): one record per store ----

    /** The saved record of that name, or null when there is none. */
    static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record ids start at 1, and the store keeps only that one record.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- loading, memory and checks ----

    /** Shows what is drawn so far, between the steps of a long load. */
    static void refreshProgress() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Starts a load: closes the open pack and frees memory. */
    static void prepareLoad() {
        closeResource();
        collectGarbage();
    }

    /** Before play starts or ends: forgets the keys and restarts the frame clock. */
    static void prepareStage() {
        resetInput();
        // With 0, run measures no delta on the next frame, so the load time is not counted as a
        // step.
        lastFrameTime = 0;
        frameDelta = 0;
        collectGarbage();
    }

    static void collectGarbage() {
        System.gc();
    }

    /** Fails with the message when the condition does not hold. */
    static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException(message);
        }
    }

    // ---- fixed point (GameConfig.fixedShift fraction bits) and angles (1024 a turn) ----

    static final int fixedOne = 1 << GameConfig.fixedShift;

    static final int fixedHalf = fixedOne >> 1;

    private static final int[] SINES = new int[1024];

    static {
        for (int a = 0; a < 1024; a++) {
            // Rounded to the nearest value: 256, a quarter turn, gives exactly fixedOne.
            SINES[a] = (int) Math.floor(Math.sin(a * Math.PI / 512) * fixedOne + 0.5);
        }
    }

    static int toFixed(int value) {
        return value << GameConfig.fixedShift;
    }

    static int fromFixed(int value) {
        return value >> GameConfig.fixedShift;
    }

    static int fixedMul(int a, int b) {
        // The long product keeps the multiplication from overflowing before the shift.
        return (int) ((long) a * b >> GameConfig.fixedShift);
    }

    static int fixedDiv(int a, int b) {
        // b of 0 throws ArithmeticException.
        return (int) (((long) a << GameConfig.fixedShift) / b);
    }

    /** The sine of an angle (1024 a turn), in fixed point. */
    static int sin(int angle) {
        // & 1023 wraps any angle, negative ones too: -1 becomes 1023.
        return SINES[angle & 1023];
    }

    static int cos(int angle) {
        // cos(a) is sin(a + 256), a quarter turn ahead.
        return SINES[angle + 256 & 1023];
    }

    static int toAngle(int degrees) {
        // Rounds toward zero: 1 degree gives 2, as 1024 / 360 is about 2.84.
        return degrees * 1024 / 360;
    }

    static int toDegrees(int angle) {
        return angle * 360 / 1024;
    }

    /** The angle (1024 a turn) of the direction (x, y), 0 along +x, 256 along +y. */
    static int angleOf(int x, int y) {
        // Searches the first quadrant, 0 to 256, on absolute values and then mirrors the result.
        int ax = Math.abs(x), ay = Math.abs(y), lo = 0, hi = 256;
        // In the first quadrant y * cos(a) - x * sin(a) falls as a grows; find where it crosses 0.
        while (lo < hi) {
            int mid = lo + hi >> 1;
            // The long products cannot overflow.
            if ((long) ay * cos(mid) > (long) ax * sin(mid)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // x < 0 mirrors into the second quadrant, y < 0 into the lower half. (-1, 0) gives 512 and
        // (0, 0) gives 0.
        int angle = x < 0 ? 512 - lo : lo;
        return (y < 0 ? -angle : angle) & 1023;
    }

    private static final java.util.Random RANDOM = new java.util.Random();

    static int random() {
        return RANDOM.nextInt();
    }

    /** A random number from lo up to but not including hi (lo when hi <= lo). */
    static int random(int lo, int hi) {
        // >>> 1 makes the value non-negative, so % stays within 0 to hi - lo - 1.
        return hi > lo ? lo + (RANDOM.nextInt() >>> 1) % (hi - lo) : lo;
    }

}
