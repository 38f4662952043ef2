import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of a race (state 25) and what its items lead to, by keys and by touch. The tests
 * run in name order on the one running game; the last quits the game and takes it back to the
 * main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    /**
     * Left soft key pauses (in the countdown and in the race), the race stands still; resume goes
     * back to the same race screen.
     */
    @Test
    public void a_pauseByKeyAndResume() {
        // Boots if needed and brings the game into a race, or resumes one left paused by an
        // earlier test; this test pauses once in the countdown (60) and once in the race (61).
        toRace();
        Game.key(Game.LEFT_SOFT);
        at(25);
        // lastState is the race screen the pause menu returns to, so here it must still be the
        // countdown.
        assertEquals(60, Game.get("lastState"));
        Game.key(Game.FIRE);
        Game.waitScreen(60);
        // Fire steps through the countdown's clips into the race.
        for (int i = 0; i < 30 && Game.screen() == 60; i++) {
            Game.key(Game.FIRE);
        }
        Game.key(Game.LEFT_SOFT);
        at(25);
        // Read only after at(25) has let the menu's first frames run, so the race cannot still be
        // ticking when the clock is taken.
        int clock = clock();
        assertEquals(61, Game.get("lastState"));
        Game.frames(20);
        // Twenty frames later the summed clocks are unchanged, which shows the pause menu stops
        // both.
        assertEquals(clock, clock());
        Game.key(Game.FIRE);
        Game.waitScreen(61);
    }

    /** The pause button, then the resume row, by touch. */
    @Test
    public void b_pauseByTouchAndResume() {
        toRace();
        Game.tapZone(Game.LEFT_SOFT);
        at(25);
        // Read instead of asserted, since toRace may hand over in the countdown or in the race.
        int race = (Integer) Game.get("lastState");
        Game.tapRegion(0);
        Game.waitScreen(race);
    }

    /** Coming back from another screen (a call) opens the pause menu. */
    @Test
    public void c_pauseOnResumeFromInterruption() {
        toRace();
        // Showing another Displayable hides the canvas and must set GameBase.interrupted before
        // the canvas is shown again.
        GameBase.display.setCurrent(new Form("call"));
        Game.waitFor(() -> GameBase.interrupted);
        GameBase.display.setCurrent(GameBase.canvas);
        at(25);
        int race = (Integer) Game.get("lastState");
        // The call may come in either race screen; both must resume through the pause menu.
        assertTrue(race == 60 || race == 61);
        Game.key(Game.FIRE);
        Game.waitScreen(race);
    }

    /** Six items, three rows at a time: paging and wrapping; the sound row toggles sound. */
    @Test
    public void d_soundAndPaging() {
        pause();
        boolean on = sound();
        // Up from item 0 wraps to the last item, 5, and the three-row view pages to rows 3..5.
        Game.key(Game.UP);
        assertEquals(5, selection());
        assertEquals(3, Game.get("firstVisibleRow"));
        // Three downs from item 5 wrap through 0 and 1 to item 2, the sound row.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor(() -> sound() != on);
        // Sound is now !on, so effect 0 is disabled exactly when it was on before.
        assertEquals(on, Effect.isDisabled(0));
        // The view is back at rows 0..2, so touch region 2 is the sound row again and switches the
        // sound back.
        Game.tapRegion(2);
        Game.waitFor(() -> sound() == on);
        assertEquals(25, Game.screen());
    }

    /** In-race help: pages turn both ways and wrap, back returns to the pause menu. */
    @Test
    public void e_helpPages() {
        pause();
        // Item 3 opens the in-race help, screen 28.
        select(3);
        Game.key(Game.FIRE);
        at(28);
        Game.key(Game.RIGHT);
        // Pages count from 1: right from 1/5 gives 2/5, and two lefts go back to 1/5 and then wrap
        // to 5/5.
        assertEquals("2/5", page());
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals("5/5", page());
        Game.key(Game.RIGHT_SOFT);
        at(25);

        // The menu's first frame has set the selection back to 0; three down touches bring it to 3
        // and scroll the view to rows 1..3.
        for (int i = 0; i < 3; i++) {
            Game.tapZone(Game.DOWN);
        }
        assertEquals(1, Game.get("firstVisibleRow"));
        // Region 2 of rows 1..3 is item 3, the help again.
        Game.tapRegion(2);
        at(28);
        Game.tapZone(Game.RIGHT);
        assertEquals("2/5", page());
        Game.tapZone(Game.LEFT);
        assertEquals("1/5", page());
        // A tap at this point on the help screen goes back to the pause menu, as the right soft
        // key did.
        Game.tap(630, 355);
        at(25);
    }

    /** Restart asks first: No goes back to the pause menu, Yes starts the race over (through 87). */
    @Test
    public void f_restart() {
        // Resumes the race that e_helpPages left paused, so pause() below starts from a running
        // race.
        toRace();
        pause();
        select(1);
        Game.key(Game.FIRE);
        at(26);
        // The confirmation opens on No; down then fire picks Yes.
        Game.key(Game.FIRE);
        at(25);
        select(1);
        Game.key(Game.FIRE);
        at(26);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor(PauseTest::inRace);
        // A restart goes back through the touch tutorial, which menuState records as 87.
        assertEquals(87, Game.get("menuState"));

        pause();
        // With the view at the top, region 1 is the restart row; on the confirmation, region 1 is
        // Yes and region 0 is No.
        Game.tapRegion(1);
        at(26);
        Game.tapRegion(1);
        Game.waitFor(() -> inRace() && (Integer) Game.get("menuState") == 87);
    }

    /** Quit to the menus: No keeps the race, Yes goes to the main menu and leaves no quit pending. */
    @Test
    public void g_quitToMenus() {
        pause();
        select(4);
        Game.key(Game.FIRE);
        at(26);
        // finishFlag is raised while the quit confirmation is open, and No must clear it again.
        assertTrue((Boolean) Game.get("finishFlag"));
        Game.tapRegion(0);
        at(25);
        assertFalse((Boolean) Game.get("finishFlag"));
        select(4);
        Game.key(Game.FIRE);
        at(26);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Yes lands on the main menu, 12, and must leave finishFlag cleared.
        Game.waitScreen(12);
        assertFalse((Boolean) Game.get("finishFlag"));

        // From the main menu, pause() goes through toRace and starts a new race first.
        pause();
        // Four down touches take the selection from 0 to 4 and the view to rows 2..4, so region 2
        // is item 4.
        for (int i = 0; i < 4; i++) {
            Game.tapZone(Game.DOWN);
        }
        Game.tapRegion(2);
        at(26);
        Game.tapRegion(1);
        Game.waitScreen(12);
    }

    /**
     * Quit the game: No goes back; Yes saves (the sound just switched in the pause menu) and leaves.
     * The MIDlet and its sounds are kept (MicroEmulator could not start it again in this JVM:
     * exit() meets no MIDlet and the frame loop ends), then the game goes to the main menu.
     */
    @Test
    public void h_quitTheGame() throws Exception {
        pause();
        select(2);
        // Item 2 toggles sound; on is the state the saved record must show at the end.
        boolean on = !sound();
        Game.key(Game.FIRE);
        Game.waitFor(() -> sound() == on);
        // Three up touches go from item 2 through 1 and 0, wrapping to 5; the view pages to rows
        // 3..5, so region 2 is item 5.
        Game.tapZone(Game.UP);
        Game.tapZone(Game.UP);
        Game.tapZone(Game.UP);
        assertEquals(5, selection());
        Game.tapRegion(2);
        at(26);
        Game.tapRegion(0);
        at(25);
        // The menu's first frame has set the selection back to 0, so up wraps straight to item 5.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        at(26);
        // Yes is only highlighted here; it is fired by hand below, once the MIDlet has been taken
        // away.
        Game.key(Game.DOWN);

        Field midlet = GameBase.class.getDeclaredField("midlet"), loop = GameBase.class.getDeclaredField("loop");
        midlet.setAccessible(true);
        loop.setAccessible(true);
        Object app = midlet.get(null);
        Thread running = (Thread) loop.get(null);
        // With no MIDlet, exit() finds nothing to destroy; with cleanupEffects off the sounds stay
        // loaded for later tests in this JVM.
        midlet.set(null, null);
        GameConfig.cleanupEffects = false;
        // Sent straight to the canvas, because the frame loop ends with this press.
        GameBase.canvas.keyPressed(Game.FIRE);
        GameBase.canvas.keyReleased(Game.FIRE);
        // The bounded join makes a loop that does not end fail the assertions below instead of
        // hanging the run.
        running.join(20000);
        // Restored before any assertion, so a failure cannot leave later tests without the MIDlet.
        midlet.set(null, app);
        GameConfig.cleanupEffects = true;
        assertEquals(-1, Game.screen());
        assertNull(loop.get(null));
        // Byte 2 of the saved record is the sound flag, 1 for on.
        assertEquals(on ? 1 : 0, GameBase.loadRecord(Game.store())[2]);

        // Back to the menus the way the pause menu's quit to the menus goes.
        Game.set("finishFlag", true);
        // State 23 with finishFlag set is the path quit-to-menus takes; start() brings back the
        // frame loop that just ended.
        Method setState = GameScreen.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        setState.invoke(null, 23);
        GameBase.canvas.start();
        at(12);
    }

    private static boolean sound() {
        return (Boolean) Game.get("soundOn");
    }

    private static int selection() {
        // selectedRows holds one selection per menu depth; depth 0 is the pause menu's.
        return ((int[]) Game.get("selectedRows"))[0];
    }

    /** The help page counter, "page/pages". */
    private static String page() {
        return Game.get("textBuffer").toString();
    }

    /** The countdown's clock (state 60) plus the race's (61). */
    private static int clock() {
        return (Integer) Game.get("cursorX") + (Integer) Game.get("elapsedTicks");
    }

    private static boolean inRace() {
        return Game.screen() == 60 || Game.screen() == 61;
    }

    /** Waits for the screen and its first frame (which sets its selection back). */
    private static void at(int screen) {
        Game.waitScreen(screen);
        // Two frames make sure the new screen's first frame, which sets its selection back, has
        // run.
        Game.frames(2);
    }

    /** Moves the pause menu's selection to the item by keys. */
    private static void select(int item) {
        // At most one press per item, so an item that cannot be reached fails the assertion rather
        // than looping.
        for (int i = 0; i < 6 && selection() != item; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(item, selection());
    }

    /** A race (60 or 61): resumed from the pause menu, or started through the menus. */
    private static void toRace() {
        Game.boot();
        Game.waitFor(() -> Game.screen() >= 10);
        // A pause menu left by an earlier test is resumed with its first item.
        if (Game.screen() == 25) {
            select(0);
            Game.key(Game.FIRE);
        }
        if (!inRace()) {
            // To the main menu: prompts and notices answer fire, menus go back.
            for (int i = 0; i < 40 && Game.screen() != 12; i++) {
                int s = Game.screen();
                // Screens up to 11, 52..58 and 78 are prompts and notices that take fire; every
                // other screen is left with the right soft key.
                Game.key(s <= 11 || s >= 52 && s <= 58 || s == 78 ? Game.FIRE : Game.RIGHT_SOFT);
            }
            at(12);
            first();
            Game.key(Game.FIRE);
            at(67);
            first();
            // Fire through group, course and start (67..70) until loading begins.
            for (int i = 0; i < 30 && Game.screen() >= 67 && Game.screen() <= 70; i++) {
                Game.key(Game.FIRE);
            }
            Game.waitFor(() -> Game.screen() == 87 || inRace());
            Game.frames(2);
            // The touch tutorial: each hinted zone in turn (zone 0 is the pause button).
            for (int i = 1; i < 6 && Game.screen() == 87; i++) {
                int[] b = ((TouchZone) Game.touchAreas("zones").elementAt(i)).bounds;
                Game.tap((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
            }
            Game.waitFor(PauseTest::inRace);
        }
        Game.frames(2);
    }

    /** The first item of the current menu list (the main menu's race item, the first group). */
    private static void first() {
        // Up to nine ups, until the selection at the current menu depth is 0.
        for (int i = 0; i < 9 && ((int[]) Game.get("selectedRows"))[(Integer) Game.get("menuDepth")] != 0; i++) {
            Game.key(Game.UP);
        }
    }

    /** The pause menu, from wherever toRace starts, by keys. */
    private static void pause() {
        // From any other screen a race is reached first, then paused by the left soft key.
        if (Game.screen() != 25) {
            toRace();
            Game.key(Game.LEFT_SOFT);
        }
        at(25);
    }
}
