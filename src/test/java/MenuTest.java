import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus from the sound prompt on: each job by keys and by touch, the saved record and the
 * next start. The tests run in name order on the one running game; the last leaves it at the
 * sound prompt, where a fresh boot ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_soundPromptAndTitleByKeys() throws Exception {
        Game.boot();
        // Waits out the boot. Screen -1 follows an exit, and any screen but 10 is restarted back
        // to the prompt.
        Game.waitFor(() -> Game.screen() >= 10 || Game.screen() < 0);
        if (Game.screen() != 10) {
            restart();
        }
        // Item 1 of the sound prompt is on, so FIRE turns sound on.
        Game.key(Game.DOWN);
        assertEquals(1, selection());
        Game.key(Game.FIRE);
        Game.waitScreen(11);
        assertTrue(sound());
        // LEFT leaves the title, screen 11, for the main menu, screen 12.
        Game.key(Game.LEFT);
        Game.waitScreen(12);
        assertEquals(0, selection());
    }

    /** Seven items, four rows at a time: the window follows the selection and wraps. */
    @Test
    public void b_mainMenuPages() {
        home();
        // Four rows are visible: selecting item 4 moves the window to rows 1..4.
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(4, selection());
        assertEquals(1, Game.get("firstVisibleRow"));
        // Five steps up from 4 wrap past 0 to 6, with the window on rows 3..6.
        for (int i = 0; i < 5; i++) {
            Game.key(Game.UP);
        }
        assertEquals(6, selection());
        assertEquals(3, Game.get("firstVisibleRow"));
        Game.key(Game.DOWN);
        assertEquals(0, selection());
        assertEquals(0, Game.get("firstVisibleRow"));
        for (int i = 0; i < 4; i++) {
            Game.tapZone(Game.DOWN);
        }
        assertEquals(4, selection());
        assertEquals(1, Game.get("firstVisibleRow"));
        Game.tapZone(Game.UP);
        assertEquals(3, selection());
    }

    @Test
    public void c_promotionScreenAndBack() {
        home();
        // Item 2 is the extra menu item, and it opens screen 4.
        open(2, 4);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
        // With the window back at row 0, region 2 is the same item by touch.
        Game.tapRegion(2);
        Game.waitScreen(4);
        Game.tap(320, 180);
        Game.waitScreen(12);
    }

    @Test
    public void d_optionsByKeys() {
        home();
        open(3, 14);
        assertNotSame(Game.get("backBuffer3"), GameBase.graphics); // the panel went to the back buffer only
        // Starts from sound on, whatever earlier tests left.
        if (!sound()) {
            Game.key(Game.FIRE);
        }
        assertTrue(sound());
        assertFalse(Effect.isDisabled(0));
        Game.key(Game.FIRE);
        assertFalse(sound());
        // Turning sound off disables effect 0 and stops it.
        assertTrue(Effect.isDisabled(0));
        assertFalse(Effect.isPlaying(0));
        Game.key(Game.DOWN);
        boolean clips = voiceClips();
        Game.key(Game.FIRE);
        assertEquals(!clips, voiceClips());

        // Reset progress: No keeps it, Yes clears it back to the first two groups.
        int[] best = (int[]) Game.get("bestResults");
        // A marker value shows whether the reset cleared the results.
        best[0] = 99;
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Screen 37 is the yes/no question. Its first choice, No, is the one FIRE takes here.
        Game.waitScreen(37);
        Game.key(Game.FIRE);
        Game.waitScreen(14);
        assertEquals(99, best[0]);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(37);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(14);
        assertEquals(0, best[0]);
        // The value 3 keeps only the bits of the first two groups.
        assertEquals((byte) 3, Game.get("unlockBits"));

        // Leaving saves the settings.
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
        // Byte 2 holds sound and byte 3 holds voice clips, with 1 meaning on.
        byte[] record = GameBase.loadRecord(Game.store());
        assertEquals(0, record[2]);
        assertEquals(voiceClips() ? 1 : 0, record[3]);
    }

    @Test
    public void e_optionsByTouch() {
        home();
        // While the window starts at row 0, region 3 is the options row.
        Game.tapRegion(3);
        Game.waitScreen(14);
        boolean on = sound();
        // In options a touched row acts at once: row 0 is sound, row 1 voice clips, row 2 reset.
        Game.tapRegion(0);
        assertEquals(!on, sound());
        boolean clips = voiceClips();
        Game.tapRegion(1);
        assertEquals(!clips, voiceClips());
        Game.tapRegion(2);
        Game.waitScreen(37);
        // Region 0 of the dialog is No, which leaves progress alone.
        Game.tapRegion(0);
        Game.waitScreen(14);
        tapBack();
        Game.waitScreen(12);
    }

    /** Nine pages of help: left and right turn them and each turn redraws the page. */
    @Test
    public void f_helpPages() {
        home();
        open(4, 15);
        assertNotSame(Game.get("backBuffer3"), GameBase.graphics);
        Game.key(Game.RIGHT);
        assertEquals(1, selection());
        // textBuffer holds the one-based page counter.
        assertEquals("2/9", Game.get("textBuffer").toString());
        Game.key(Game.LEFT);
        // LEFT from page 1 wraps to page 9.
        Game.key(Game.LEFT);
        assertEquals("9/9", Game.get("textBuffer").toString());
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);

        // Four DOWNs select item 4 and show rows 1..4, so help is region 3.
        for (int i = 0; i < 4; i++) {
            Game.tapZone(Game.DOWN);
        }
        Game.tapRegion(3);
        Game.waitScreen(15);
        Game.tapZone(Game.RIGHT);
        assertEquals("2/9", Game.get("textBuffer").toString());
        Game.tapZone(Game.LEFT);
        assertEquals("1/9", Game.get("textBuffer").toString());
        tapBack();
        Game.waitScreen(12);
    }

    /** The credits scroll up and name the MIDlet's version. */
    @Test
    public void g_credits() {
        home();
        open(5, 16);
        Game.frames(10);
        // Within ten frames the credits must have scrolled up.
        assertTrue((Integer) Game.get("creditsY") < 307);
        String version = GloftTOPG.instance.getAppProperty("MIDlet-Version");
        // Without the property, the game shows 0.0.0.
        assertEquals(version == null ? "0.0.0" : version, Game.get("statusText"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);

        // Five DOWNs select item 5 and show rows 2..5, so credits are region 3.
        for (int i = 0; i < 5; i++) {
            Game.tapZone(Game.DOWN);
        }
        Game.tapRegion(3);
        Game.waitScreen(16);
        tapBack();
        Game.waitScreen(12);
    }

    /**
     * Exit asks first (No goes back), saves settings and progress, and the next start reads them
     * before the sound prompt; the prompt then answers by touch.
     */
    @Test
    public void h_exitSavesAndTheNextStartReadsIt() throws Exception {
        home();
        // UP from item 0 wraps to item 6, exit.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitScreen(13);
        // FIRE takes the first dialog choice, No, which returns to the menu.
        Game.key(Game.FIRE);
        Game.waitScreen(12);

        boolean on = sound(), clips = voiceClips();
        int[] best = (int[]) Game.get("bestResults");
        // A marker in the results proves they survive the restart.
        best[3] = 4321;
        Game.tapZone(Game.UP);
        assertEquals(6, selection());
        assertEquals(3, Game.get("firstVisibleRow"));
        Game.tapRegion(3);
        Game.waitScreen(13);
        // Region 1 is Yes, and exit ends on screen -1.
        Game.tapRegion(1);
        Game.waitScreen(-1);
        byte[] record = GameBase.loadRecord(Game.store());
        // A full record of settings and progress is 155 bytes.
        assertEquals(155, record.length);
        assertEquals(on ? 1 : 0, record[2]);
        assertEquals(clips ? 1 : 0, record[3]);
        assertEquals((Boolean) Game.get("extraSetting") ? 1 : 0, record[4]);

        // Both flags are flipped in memory, so only loading the record can bring them back.
        Game.set("soundOn", !on);
        Game.set("canOpenMenu", !clips);
        restart();
        assertEquals(on, sound());
        assertEquals(clips, voiceClips());
        assertEquals(4321, ((int[]) Game.get("bestResults"))[3]);

        // Region 1 of the prompt is on, matching soundPromptItems.
        Game.tapRegion(1);
        Game.waitScreen(11);
        assertTrue(sound());
        Game.tap(320, 180);
        Game.waitScreen(12);
    }

    /** A record too short to read gives the defaults, which are saved over it. */
    @Test
    public void i_shortRecordGivesDefaults() throws Exception {
        home();
        // The default is true, so loading the defaults shows up as a change from this false.
        Game.set("canOpenMenu", false);
        // Ten bytes are too short to read, so the next start falls back to the defaults.
        GameBase.saveRecord(Game.store(), new byte[10]);
        restart();
        assertTrue(voiceClips());
        assertEquals(155, GameBase.loadRecord(Game.store()).length);
    }

    private static boolean sound() {
        return (Boolean) Game.get("soundOn");
    }

    private static boolean voiceClips() {
        return (Boolean) Game.get("canOpenMenu");
    }

    /** The selected row of the current menu. */
    private static int selection() {
        // selectedRows keeps one row per menu level, indexed by menuDepth.
        return ((int[]) Game.get("selectedRows"))[(Integer) Game.get("menuDepth")];
    }

    /** From the sound prompt, title, main menu or a submenu to the main menu. */
    private static void home() {
        Game.boot();
        // At most three backs, since screens above 12 are submenus or dialogs.
        for (int i = 0; i < 3 && Game.screen() > 12; i++) {
            Game.key(Game.RIGHT_SOFT);
        }
        Game.waitFor(() -> Game.screen() >= 10 && Game.screen() <= 12);
        if (Game.screen() == 10) {
            Game.key(Game.FIRE);
        }
        if (Game.screen() == 11) {
            Game.key(Game.FIRE);
        }
        Game.waitScreen(12);
        Game.frames(2);
    }

    /** Opens main menu item by keys. */
    private static void open(int item, int screen) {
        // DOWN wraps, so any existing item is reached.
        while (selection() != item) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitScreen(screen);
        Game.frames(2);
    }

    /** The right soft key's corner. */
    private static void tapBack() {
        // The bottom right corner of the 640x360 screen.
        Game.tap(630, 355);
    }

    /** The next start: stops the frame loop (if exit has not), boots from state 1 to the prompt. */
    private static void restart() throws Exception {
        Field loop = GameBase.class.getDeclaredField("loop");
        loop.setAccessible(true);
        Thread running = (Thread) loop.get(null);
        // Clearing the field ends the frame loop, and join waits for the thread to finish.
        loop.set(null, null);
        if (running != null) {
            running.join(5000);
        } else {
            // After an exit there is no thread to join, so a short sleep is used instead.
            Thread.sleep(300);
        }
        Method setState = GameScreen.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        // State 1 begins the boot sequence, as on a fresh start.
        setState.invoke(null, 1);
        // statics a fresh JVM starts with: the first loading page, the root of the menu stack
        Game.set("roundIndex", 0);
        Game.set("menuDepth", 0);
        GameBase.canvas.start();
        Game.waitScreen(10);
    }
}
