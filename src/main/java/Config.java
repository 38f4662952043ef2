/**
 * Race, swing and level constants. Times are fixed-point seconds (one second is
 * 1 << GameConfig.fixedShift, the unit of frameStep); angles use 1024 units per turn.
 */
final class Config {

	/** Courses per group (cells per row of the progress bits). */
	static final int stageCount = 5;

	/** Music id in "/6" for each of the 5 levels. */
	static final int[] levelThemes = { 1, 6, 7, 8, 9 };

	/** Sound set chosen for each level (the level's music id). */
	static final int[] levelSets = { 1, 6, 7, 8, 9 };

	/** Text pack of each language (one language). */
	static final String[] textPacks = { "/1" };

	/** Value handed to the loader for each language. */
	static final int[] levelValues = { 0 };

	/**
	 * Seven values per level around the track's band sprite (widgets[bandSprite]): 2 frame drawn,
	 * 3 frame set on load, 5 y offset, 6 1 when the band scrolls by itself.
	 */
	static final int[] sceneLayout = {
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 1,
		0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 1,
		0, 0, 0, 0, 0, 0, 0 };

	// ---- race ----
	static final int horizon = 0;
	static final int defaultHorizon = 0;
	/** Fixed-point divisor of the start grid camera pan (non-zero). */
	static final int gridSpacing = 2 << GameConfig.fixedShift;
	/** Non-zero divisor of the start-up timing. */
	static final int timeScale = 1 << GameConfig.fixedShift;
	/** Height the camera keeps above an airborne car. */
	static final int airCameraOffset = 40;
	/** Race time limit (Node.raceTime), 10 minutes. */
	static final int maxRaceTime = 600 << GameConfig.fixedShift;
	/** Time of the health mode (7) against which the remaining time is shown in percent. */
	static final int totalTime = 180 << GameConfig.fixedShift;
	/** Health of the car in the health mode (7). */
	static final int maxHealth = 100;
	/** Below this speed the slow-car clip plays after slowVoiceDelay. */
	static final int slowSpeed = 30 << GameConfig.fixedShift;
	/**
	 * Three seconds below slowSpeed before the clip plays.
	 */
	static final int slowVoiceDelay = 3 << GameConfig.fixedShift;
	/** Repeat time of the "not leading" clip in mode 15. */
	static final int voiceInterval = 8 << GameConfig.fixedShift;
	/** Slow motion after the measured jump starts. */
	static final int slowMotionTime = 1 << GameConfig.fixedShift;
	/** Life of a score popup. */
	static final int messageTime = 3 << (GameConfig.fixedShift - 1);
	/** Car mode set when the finished car is stopped. */
	static final int idleMode = 0;
	/** Nitro bar: layers that fill it, layers needed to boost. */
	static final int nitroMax = 3;
	/**
	 * One of the nitroMax layers is enough to boost; a value above nitroMax would make a boost
	 * unreachable.
	 */
	static final int nitroThreshold = 1;
	/** Speed lines: centre and radius (tenths of 16 pixels). */
	static final int gaugeX = 320;
	static final int gaugeY = 180;
	static final int gaugeRadius = 250;
	/** Letterbox fade {start, middle, end}; all at or after 0, so no bars are drawn. */
	static final int[] fadeRange = { 0, 1, 2 };
	static final int bonusLabelY = 120;
	/** Result strip: shown time, slide time and the x it slides out to. */
	static final int flashDuration = 3 << GameConfig.fixedShift;
	/**
	 * Half a second: 1 << (fixedShift - 1) is half of fixedOne, so fixedShift must be at least 1.
	 */
	static final int flashFadeTime = 1 << (GameConfig.fixedShift - 1);
	static final int flashTargetX = 640;
	/** Required place (text 181 + place) and score of the rocket stage per group. */
	static final int[] requiredPlace = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Both tables hold six entries, one per group and indexed by group, so no group number may
	 * reach six.
	 */
	static final int[] targetScores = { 6000, 6000, 6000, 6000, 6000, 6000 };

	// ---- swing minigame (mode 19) ----
	/**
	 * Four widgets[25] ids per swing set (stage field 3): swinging frame, HUD icon frame,
	 * landing animation, landed frame.
	 */
	static final int[] spriteIds = { 9, 10, 1, 11, 12, 13, 2, 14 };
	static final int topY = 10;
	static final int bottomY = 280;
	/** Largest swing angle (angle units) and the swing acceleration at 100 percent. */
	static final int maxAngle = 100;
	static final int angleScale = 900;
	/**
	 * Added to a flying car's fall speed (fixed-point pixels a second) each frame: about 720 pixels
	 * a second squared at 60 frames a second, the swing's own pull.
	 */
	static final int gravity = 12 << GameConfig.fixedShift;
}
