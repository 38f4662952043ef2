import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The swing minigame (mode 19, group 0 course 4) and the rocket stage (mode 20, group 1 course 4),
 * from the main menu to the results, by keys and by touch (in both, a touch anywhere is fire).
 * The tests run in name order on the one running game: b and d retry the results of a and c.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {

    /**
     * Swing by keys: the intro pages of dialog row 39, three launches let go as the car passes the
     * bottom, so it flies far past the landing zones; no points lose.
     */
    @Test
    public void a_swingByKeys() {
        start(0, 19);
        // The intro text id is the row's first dialog entry plus 105.
        assertEquals(DialogData.dialogSets[39][0] + 105, Game.get("messageTextId"));
        pauseAndResume();
        // Letting go at 10 sends the car past every landing zone.
        swing(false, 10);
        assertFalse((Boolean) Game.get("stageWon"));
        assertEquals(0, Game.get("resultValue"));
    }

    /**
     * The results' retry restarts the swing; by touch, each car let go just after the swing turns
     * lands near the point under the pivot, and the points reach the target.
     */
    @Test
    public void b_swingRetryByTouch() {
        Game.key(Game.FIRE);
        Game.waitScreen(61);
        // Retry puts the swing back in its intro phase with no bounces counted.
        assertEquals(0, Game.get("swingPhase"));
        assertEquals(0, Game.get("bounceCount"));
        // Letting go at 92 means just after the swing turns.
        swing(true, 92);
        assertTrue((Boolean) Game.get("stageWon"));
        assertTrue(value("resultValue") >= swingTarget());
        // 4 << 12 is the won bit of course 4, in the three-bit field at bit 12.
        assertNotEquals(0, ((int[]) Game.get("courseProgress"))[0] & 4 << 12);
        toMenus();
    }

    /** Rocket by keys: intro pages of dialog row 43, angle and power gauges, three flights. */
    @Test
    public void c_rocketByKeys() {
        start(1, 20);
        assertEquals(DialogData.dialogSets[43][0] + 105, Game.get("messageTextId"));
        // the car built of body, top and rocket keeps the body's pivot, raised by the top's rows
        short[][] info = (short[][]) Game.get("imageInfo");
        short[] body = info[GameData.bodyImage], top = info[GameData.carImageIds[(Integer) Game.get("carIndex")]];
        for (int car : new int[] { GameData.carImage, GameData.rocketCarImage }) {
            assertEquals(body[2], info[car][2]);
            // The rocket car's pivot y is raised by the top's rows less 7: a body y of 30 and a
            // top of 20 rows give 17.
            assertEquals(body[3] - (top[1] - 7), info[car][3]);
        }
        pauseAndResume();
        // One point short of the target loses.
        rocket(false, Config.targetScores[1] - 1);
        assertFalse((Boolean) Game.get("stageWon"));
        assertEquals(Config.targetScores[1] - 1, Game.get("resultValue"));
    }

    /** The results' retry restarts the stage; by touch, the target score wins. */
    @Test
    public void d_rocketRetryByTouch() {
        Game.key(Game.FIRE);
        Game.waitScreen(61);
        // State 6 is the intro pages, where fire only turns pages.
        assertEquals(6, Game.get("state"));
        assertEquals(0, Game.get("attempt"));
        rocket(true, Config.targetScores[1]);
        assertTrue((Boolean) Game.get("stageWon"));
        toMenus();
    }

    /** From the results of a win, the second choice (one step down) leads back to the menus. */
    private static void toMenus() {
        GameBase.canvas.keyPressed(Game.DOWN);
        GameBase.canvas.keyReleased(Game.DOWN);
        Game.frames(3);
        Game.key(Game.FIRE);
        // Leaving the results screen, 75, is all that is awaited.
        Game.waitFor(() -> Game.screen() != 75);
    }

    /** Career entry of the group: its courses 0..3 won and course 4 open, so course 4 starts. */
    private static void start(int group, int mode) {
        Game.boot();
        Game.waitFor(() -> Game.screen() >= 10);
        // At most eight keys: FIRE through the prompt, the title and screens 52 and 53, and back
        // out of anything else.
        for (int i = 0; i < 8 && Game.screen() != 12; i++) {
            int s = Game.screen();
            Game.key(s < 12 || s == 52 || s == 53 ? Game.FIRE : Game.RIGHT_SOFT);
        }
        Game.waitScreen(12);
        ((int[]) Game.get("courseProgress"))[group] = 06666 | 2 << 12;
        // Sets the group's two-bit field to 2: for group 1 that is 2 << 2, which is 8.
        Game.set("flagBits", (Integer) Game.get("flagBits") | 2 << (group << 1));
        // Item 0 of the main menu leads to screen 67, the list of groups.
        select(0);
        Game.key(Game.FIRE);
        Game.waitScreen(67);
        Game.frames(2);
        select(group);
        Game.key(Game.FIRE);
        Game.waitScreen(61);
        assertEquals(mode, Game.get("gameMode"));
        Game.waitFor(() -> (Boolean) Game.get("messageShowing"));
    }

    /** The pause menu opens over the minigame's own scene (drawn without failing), and resumes. */
    private static void pauseAndResume() {
        Game.key(Game.LEFT_SOFT);
        Game.waitScreen(25);
        Game.frames(2);
        assertFalse((Boolean) Game.get("needsInit"));
        Game.key(Game.FIRE);
        Game.waitScreen(61);
    }

    /** Moves the selection of a menu list up to the item. */
    private static void select(int item) {
        // UP wraps, so seven presses reach any item of a list of up to seven.
        for (int i = 0; i < 7 && ((int[]) Game.get("selectedRows"))[value("menuDepth")] != item; i++) {
            Game.key(Game.UP);
        }
    }

    private static int swingTarget() {
        // Field 1 of the stage's behaviorData entry is the score the swing must reach.
        return ((short[][][]) Game.get("behaviorData"))[(Integer) Game.get("levelIndex")][(Integer) Game.get("stageIndex")][1];
    }

    /** Intro pages, then three launches, each as the swing's angle comes down through {@code at}. */
    private static void swing(boolean touch, int at) {
        presses = 0;
        while (value("swingPhase") == 0) {
            fire(touch);
        }
        for (int landing = 1; landing <= 3; landing++) {
            until("swingPhase", 2);
            while (value("swingPhase") == 2) {
                int last = 0;
                // Uses the angle's whole part after dropping ten low bits. The loop stops only
                // when one frame is above at and the next is at or below it, that is, coming down
                // through it. The limit is 600 frames.
                for (int a, n = 0; (a = Math.abs(value("angle") >> 10)) > at || last <= at; last = a) {
                    assertTrue(++n < 600);
                    Game.frames(1);
                }
                fire(touch);
            }
            // After the third landing no fire is sent, and the results follow.
            while (landing < 3 && value("swingPhase") != 2) {
                fire(touch);
            }
        }
        Game.waitScreen(75);
        assertEquals(3, Game.get("bounceCount"));
    }

    /** Intro pages, then three flights; the last landing makes the total {@code score}. */
    private static void rocket(boolean touch, int score) {
        presses = 0;
        while (value("state") == 6) {
            fire(touch);
        }
        for (int flight = 1; flight <= 3; flight++) {
            until("state", 1);
            fire(touch);
            until("state", 2);
            int angle = value("angle");
            assertTrue(angle >= GameData.minAngle && angle <= GameData.maxAngle);
            fire(touch);
            until("state", 5);
            if (flight == 3) {
                // The total is set so that adding posX - 10 gives exactly the score: a score of
                // 500 with posX 110 sets 400.
                Game.set("totalDistance", score - (value("posX") - 10));
            }
        }
        Game.waitScreen(75);
        assertEquals(3, Game.get("attempt"));
    }

    private static int presses;

    /** One fire, at most 60 in a row without the awaited change. */
    private static void fire(boolean touch) {
        // Stops a screen that never reacts from looping forever. until() resets the count.
        assertTrue(++presses < 60);
        if (touch) {
            // A touch anywhere is fire, and (320, 200) lies inside the 640x360 screen.
            Game.tap(320, 200);
        } else {
            Game.key(Game.FIRE);
        }
    }

    private static int value(String field) {
        return (Integer) Game.get(field);
    }

    private static void until(String field, int v) {
        Game.waitFor(() -> value(field) == v);
        presses = 0;
    }
}
