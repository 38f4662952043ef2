import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A race from the menus to its results and the unlock notices, by keys and by touch: choosing a
 * race (67, 70, 69), loading and the touch tutorial (8, 21, 22, 87), the countdown (60), the race
 * (61), the results (75) and what follows them (23, 18, 52, 53, 58, 78), then the win rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void boot() {
        // One boot for the whole class: the tests run in name order and each continues from where
        // the previous one stopped.
        Game.boot();
    }

    /** Group, course and start by keys: a locked group is refused, the first course loads. */
    @Test
    public void a_chooseRaceByKeys() {
        mainMenu();
        // Opens only the given progress, so group 1 must be refused while group 0's first course
        // can be played.
        progress(2, 2);
        Game.key(Game.FIRE);
        Game.waitScreen(67);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // A fixed wait instead of waitScreen, because the screen must stay the same.
        Game.frames(10);
        assertEquals("group 1 is locked", 67, Game.screen());
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitScreen(69);
        assertEquals(0, Game.get("difficulty"));
        assertEquals(0, Game.get("rowStep"));
        ((TouchController) Game.get("commandBar")).setHintDone(false);
        for (int i = 0; i < 30 && Game.screen() == 69; i++) {
            Game.key(Game.FIRE);
        }
        Game.waitScreen(87);
        assertNotNull(Game.get("player"));
    }

    /** The loading tip is built; the tutorial ends when each hinted control is touched. */
    @Test
    public void b_tutorialByTouch() {
        assertTrue(((String) Game.get("helpText")).startsWith(GameBase.getText(59)));
        // The same points the race uses below: gear up (600, 320), brake (470, 270), steer right
        // (440, 340).
        int[][] hints = { { 600, 320 }, { 470, 270 }, { 200, 300 }, { 440, 340 }, { 36, 280 } };
        for (int[] h : hints) {
            assertEquals(87, Game.screen());
            Game.tap(h[0], h[1]);
        }
        Game.waitScreen(60);
        assertTrue(((TouchController) Game.get("commandBar")).isHintDone());
    }

    /** Key 5 steps through the countdown's clips, then the race clock starts. */
    @Test
    public void c_countdownByKeys() {
        assertEquals(2, Game.get("introPhase"));
        Game.key(Game.FIRE);
        assertEquals(1, Game.get("introPage"));
        for (int i = 0; i < 30 && Game.screen() == 60; i++) {
            Game.key(Game.FIRE);
        }
        assertEquals(61, Game.screen());
        // Times carry 10 fraction bits, so 2 << 10 is 2048 and the race has only just begun.
        assertTrue(Node.raceTime < 2 << 10);
    }

    /** The car answers keys and touches, rivals drive, ranks and laps follow the track. */
    @Test
    public void d_raceByKeysAndTouch() {
        Node p = player();
        int time = Node.raceTime;
        // a gear holds only above the lower gear's shift-down speed
        Game.waitFor(() -> p.state == 3);
        Game.key(Game.UP);
        assertEquals("gear up by key", 2, p.gear);
        Game.waitFor(() -> p.state == 3);
        Game.tap(600, 320);
        assertEquals("gear up by touch", 3, p.gear);
        int lane = p.laneOffset;
        hold(Game.LEFT, 10);
        assertTrue("steer left by key", p.laneOffset < lane);
        lane = p.laneOffset;
        touch(440, 340, 10);
        assertTrue("steer right by touch", p.laneOffset > lane);
        Game.frames(20);
        int speed = p.speed;
        touch(470, 270, 5);
        assertTrue("brake by touch", p.speed < speed);
        assertTrue(Node.raceTime > time);
        Node[] racers = (Node[]) Game.get("racers");
        Node rival = racers[0] == p ? racers[1] : racers[0];
        // Segment and fraction packed into one int, so any forward movement changes the value.
        int place = rival.trackPosition << 10 | rival.trackFraction;
        Game.frames(10);
        assertNotEquals("rivals drive", place, rival.trackPosition << 10 | rival.trackFraction);
        // put the car ahead of the field near the end of its lap: it leads, then starts lap 2
        p.trackPosition = (Integer) Game.get("mapWidth") - 1;
        Game.frames(30);
        assertEquals(0, p.rank);
        assertEquals(2, p.lap);
        // displayedPlace counts from 1, while rank counts from 0.
        assertEquals(1, Game.get("displayedPlace"));
        // braked to a crawl, the slow-car clip comes after slowVoiceDelay, then its delay starts again
        GameBase.canvas.keyPressed(Game.DOWN);
        // The timer has to climb past half the delay and then drop below it again, which only a
        // restart of the delay can cause.
        Game.waitFor(() -> (Integer) Game.get("slowTimer") > Config.slowVoiceDelay / 2);
        Game.waitFor(() -> (Integer) Game.get("slowTimer") < Config.slowVoiceDelay / 2);
        GameBase.canvas.keyReleased(Game.DOWN);
    }

    /** A won race reaches the results, keeps its best place, opens the next course and goes on. */
    @Test
    public void e_winAndNextRaceByKeys() {
        Game.set("retryBlocked", true);
        // Lap 3 is past the last of the two laps every course has, so the race finishes.
        player().lap = 3;
        Game.waitScreen(75);
        assertEquals(true, Game.get("stageWon"));
        assertEquals(1, ((int[]) Game.get("bestResults"))[0]);
        int row = ((int[]) Game.get("courseProgress"))[0];
        // Three bits per course: 6 | 3 << 3 is 30, and the mask 63 keeps courses 0 and 1.
        assertEquals("course 0 done, course 1 new", 6 | 3 << 3, row & 63);
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.screen() == 60 || Game.screen() == 87);
        assertEquals(1, Game.get("rowStep"));
        assertEquals(5, Game.get("gameMode"));
    }

    /** A race out of time is lost; the keys move between its buttons, a touch on retry restarts. */
    @Test
    public void f_loseAndRetryByTouch() {
        toRace();
        // One unit left runs out on the next tick.
        Game.set("timeLeft", 1);
        Game.waitScreen(75);
        assertEquals(false, Game.get("stageWon"));
        // Down moves the selection to the menu button and up moves it back to retry; after the
        // last down, the touch alone has to pick retry.
        Game.key(Game.DOWN);
        assertFalse("menu chosen", GloftTOPG.gameScreen.retryChosen);
        Game.key(Game.UP);
        assertTrue("retry chosen", GloftTOPG.gameScreen.retryChosen);
        Game.key(Game.DOWN);
        Game.tap(200, 116);
        Game.waitFor(() -> Game.screen() == 60 || Game.screen() == 87);
        assertEquals(1, Game.get("rowStep"));
    }

    /**
     * Winning the group's last course and leaving the results by touch shows the new character
     * (52) and the new group (53), then the group list.
     */
    @Test
    public void g_unlockNotices() {
        toRace();
        ((int[]) Game.get("courseProgress"))[0] = 6 | 2 << 3 | 6 << 6 | 6 << 9 | 6 << 12;
        Game.set("unlockBits", (byte) 3);
        player().lap = 3;
        Game.waitScreen(75);
        assertEquals(true, Game.get("showUnlockScreen"));
        Game.tap(200, 140);
        Game.waitScreen(52);
        assertEquals(2, Game.get("selectionIndex"));
        byte[] record = GameBase.loadRecord(Game.store());
        // The unlock is saved as soon as notice 52 shows, before the notices are left.
        assertEquals("the new character is saved", 7, record[34]);
        assertEquals("the tutorial is saved done", 1, record[5]);
        shortTap();
        Game.waitScreen(53);
        shortTap();
        Game.waitScreen(67);
        assertEquals(1, Game.get("difficulty"));
        // 2 << 2 is 8, the group flag bit the unlock sets.
        assertTrue(((Integer) Game.get("flagBits") & 2 << 2) != 0);
    }

    /** The course screen by touch: a locked course is refused, an open one is started. */
    @Test
    public void h_courseByTouch() {
        mainMenu();
        progress(2, 2);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(67);
        Game.tap(200, 110);
        Game.waitScreen(70);
        // Course buttons are 128 apart, so x 192 is course 1, next to course 0 at 64.
        Game.tap(64 + 128, 96);
        Game.frames(10);
        assertEquals("course 1 is locked", 70, Game.screen());
        Game.tap(64, 96);
        Game.waitScreen(69);
        ((TouchController) Game.get("commandBar")).setHintDone(true);
        for (int i = 0; i < 20 && Game.screen() == 69; i++) {
            Game.tap(240, 320);
            Game.frames(10);
        }
        Game.waitFor(() -> Game.screen() == 60 || Game.screen() == 87);
        assertEquals(0, Game.get("rowStep"));
    }

    /** Winning the last course of all shows the ending (58), then credits and the promotion. */
    @Test
    public void j_ending() {
        toRace();
        int[] rows = (int[]) Game.get("courseProgress");
        for (int i = 0; i < 6; i++) {
            rows[i] = 6 | 6 << 3 | 6 << 6 | 6 << 9 | 6 << 12;
        }
        // the race counts as the first course of the last group, the only one not done
        rows[5] &= ~4;
        Game.set("difficulty", 5);
        Game.set("rowStep", 0);
        Game.set("unlockBits", (byte) 127);
        player().lap = 3;
        Game.waitScreen(75);
        Game.key(Game.FIRE);
        Game.waitScreen(52);
        Game.key(Game.FIRE);
        Game.waitScreen(58);
        shortTap();
        Game.waitScreen(16);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.screen() == 78 || Game.screen() == 12);
    }

    /** Each mode's win rule, on the values a race leaves behind (the race paused meanwhile). */
    @Test
    public void i_winRules() throws Exception {
        toRace();
        Game.key(Game.LEFT_SOFT);
        Game.waitScreen(25);
        Node p = player();
        int lap = p.lap;
        // 120 << 10 is the 120 second limit every stage record of MakePacks gives.
        int limit = 120 << 10;
        // mode, then: rank, laps driven past the last, time left, slide distance, damage, count,
        // jump distance (mode 1 on its own stage record, the others on record 0)
        Object[][] cases = {
            { 1, "jumped far enough", true, 0, 1, limit, 0, 0, 0, 50 },
            { 1, "jumped short", false, 0, 1, limit, 0, 0, 0, 49 },
            { 0, "rank 0, laps done", true, 0, 1, limit, 0, 0, 0, 0 },
            { 0, "second place", false, 1, 1, limit, 0, 0, 0, 0 },
            { 5, "in time", true, 0, 1, limit / 2, 0, 0, 0, 0 },
            { 4, "slid far enough", true, 0, 1, limit, 20 << 10, 0, 0, 0 },
            { 4, "slid too little", false, 0, 1, limit, 19 << 10, 0, 0, 0 },
            { 4, "out of time", false, 0, 1, 0, 20 << 10, 0, 0, 0 },
            { 7, "car whole", true, 0, 1, limit, 0, 50, 0, 0 },
            { 7, "car wrecked", false, 0, 1, limit, 0, 100, 0, 0 },
            { 8, "enough hits", true, 0, 1, limit, 0, 0, 100, 0 },
            { 8, "too few hits", false, 0, 1, limit, 0, 0, 90, 0 },
            { 10, "time left", true, 0, 1, limit, 0, 0, 0, 0 },
            { 10, "no time left", false, 0, 1, 0, 0, 0, 0, 0 } };
        Method updateRoundResult = GameScreen.class.getDeclaredMethod("updateRoundResult");
        updateRoundResult.setAccessible(true);
        // Kept and put back, since each updateRoundResult call may record its made-up result as a
        // best.
        int[] bestResults = ((int[]) Game.get("bestResults")).clone();
        Game.set("lockState", 1);
        for (Object[] c : cases) {
            Game.set("gameMode", c[0]);
            Game.set("levelIndex", 0);
            // Mode 1 is stage record 2 of level 0, {0, 12, 1, 5, 13}.
            Game.set("stageIndex", (Integer) c[0] == 1 ? 2 : 0);
            Game.set("currentTurn", 2);
            Game.set("retryBlocked", true);
            Game.set("roundOver", true);
            Game.set("exitFlag", false);
            Game.set("finishDelay", 0);
            p.rank = (Integer) c[3];
            // lap 2 + c[4] puts the car c[4] laps past the last.
            p.lap = 2 + (Integer) c[4];
            Game.set("timeLeft", c[5]);
            Game.set("cumulativeDistance", c[6]);
            Node.damageTaken = (Integer) c[7];
            Game.set("comboPoints", c[8]);
            Game.set("jumpDistance", c[9]);
            updateRoundResult.invoke(null);
            assertEquals("mode " + c[0] + ": " + c[1], c[2], Game.get("stageWon"));
        }
        // Everything the cases touched is put back, so the paused race resumes normally.
        Game.set("lockState", 0);
        Game.set("finishDelay", 0);
        Game.set("bestResults", bestResults);
        Game.set("gameMode", 0);
        Game.set("stageIndex", 0);
        Game.set("jumpDistance", 0);
        Game.set("roundOver", false);
        Game.set("exitFlag", false);
        Game.set("timeLeft", limit);
        Node.damageTaken = 0;
        Node.moving = true;
        p.lap = lap;
        Game.key(Game.FIRE);
        Game.waitScreen(61);
    }

    /** The jump course (mode 1): over the crest, landed, braked to a stop past the distance. */
    @Test
    public void k_jumpByDriving() {
        mainMenu();
        progress(10, 6);
        ((int[]) Game.get("courseProgress"))[1] = 6 | 2 << 3;
        Game.key(Game.FIRE);
        Game.waitScreen(67);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(69);
        for (int i = 0; i < 30 && Game.screen() == 69; i++) {
            Game.key(Game.FIRE);
        }
        // Takes the loading and the countdown on into the race.
        toRace();
        assertEquals(1, Game.get("gameMode"));
        Node p = player();
        // at 108 km/h in third gear, eight segments before the crest of lap 1
        p.lap = 1;
        // CREST is 104 in MakePacks, so segment 96 is eight before it.
        p.trackPosition = 96;
        p.speed = 30 << 10;
        p.gear = 3;
        Game.waitFor(p::isAirborne);
        // 50 metres is the distance the jump stage record sets to beat.
        Game.waitFor(() -> (Integer) Game.get("jumpDistance") >= 50);
        GameBase.canvas.keyPressed(Game.DOWN);
        Game.waitScreen(75);
        GameBase.canvas.keyReleased(Game.DOWN);
        assertEquals(true, Game.get("stageWon"));
    }

    static Node player() {
        return (Node) Game.get("player");
    }

    /** Progress: the group flags and row 0 of the courses (the other rows empty). */
    private static void progress(int groups, int row0) {
        Game.set("flagBits", groups);
        int[] rows = (int[]) Game.get("courseProgress");
        for (int i = 0; i < rows.length; i++) {
            rows[i] = 0;
        }
        rows[0] = row0;
    }

    /** Brings the game to the main menu through its screens. */
    private static void mainMenu() {
        // At most 60 steps through the loop; screens with no key here advance on their own while
        // frames pass.
        for (int i = 0; i < 60 && Game.screen() != 12; i++) {
            switch (Game.screen()) {
                case 10:
                case 11:
                case 52:
                case 53:
                case 58:
                case 78:
                    Game.key(Game.FIRE);
                    break;
                case 16:
                case 67:
                case 69:
                case 70:
                case 3:
                case 4:
                    Game.key(Game.RIGHT_SOFT);
                    break;
                default:
                    Game.frames(5);
            }
        }
        Game.waitScreen(12);
    }

    /** From the results of the current course (or anywhere before them) into its race again. */
    private static void toRace() {
        // Loading may stop at the tutorial, 87, which is marked done on every pass so fire carries
        // on to the race.
        Game.waitFor(() -> Game.screen() >= 60 && Game.screen() <= 61 || Game.screen() == 87);
        for (int i = 0; i < 30 && Game.screen() != 61; i++) {
            if (Game.screen() == 87) {
                ((TouchController) Game.get("commandBar")).setHintDone(true);
            }
            Game.key(Game.FIRE);
        }
        // Set at the start of every race these tests drive.
        Game.set("retryBlocked", true);
    }

    private static void hold(int code, int frames) {
        GameBase.canvas.keyPressed(code);
        Game.frames(frames);
        GameBase.canvas.keyReleased(code);
        Game.frames(2);
    }

    private static void touch(int x, int y, int frames) {
        GloftTOPG.gameScreen.pointerPressed(x, y);
        Game.frames(frames);
        GloftTOPG.gameScreen.pointerReleased(x, y);
        Game.frames(2);
    }

    /** A touch of one frame: full-screen zones take it as one press of fire. */
    private static void shortTap() {
        // The centre of the 640 x 360 screen.
        touch(320, 180, 1);
        Game.frames(3);
    }
}
