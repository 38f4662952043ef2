/**
 * Global game configuration values and flags.
 */
final class GameConfig {

	// ---- Screen dimensions ----
	public static int screenWidth = 640;
	/**
	 * Read together with screenWidth when Layout, MetricsConstants and TouchController build their
	 * constants, so a change made after those classes are initialised does not move the offsets
	 * and touch zones they already hold; at 640 by 360, for example, TouchController's right soft
	 * key covers x 480 to 640 and y 330 to 360.
	 */
	public static int screenHeight = 360;

	/**
	 * The fields from here on are public, static and not final, so any class can change them at
	 * run time and the values written here are only their start values, unlike the final
	 * fixed-point constants further down.
	 */
	public static boolean soundEnabled = true;
	public static int startIndex = 0;

	public static boolean musicEnabled = true;
	public static boolean debugMode = false;
	public static boolean pauseOnFocusLoss = false;
	public static boolean showFps = true;
	public static int maxLives = 10;
	public static boolean cheatsEnabled = false;
	public static boolean skipIntro = false;
	public static boolean vibrateEnabled = true;
	public static boolean tutorialDone = false;
	public static int loadTimeoutMs = 3000;
	public static boolean demoMode = false;
	public static boolean networkEnabled = false;
	public static boolean fullscreen = true;

	// ---- Key bindings ----
	public static int keySoftLeft = -6;
	/**
	 * Key codes that TouchController hands to GameBase.canvas.keyPressed and keyReleased, so a
	 * touch reaches the game as the same key event a device key would give; keySoftLeft is the
	 * pause zone's code and is also pressed and released on screens 58 and 78 for any press or
	 * release of the pointer.
	 */
	public static int keySoftRight = -7;
	/**
	 * Code of every region added through addRegion, setRegion or addTextRegion, and of the boost
	 * and full-screen zones.
	 */
	public static int keySelect = -5;
	/**
	 * Code of the zone addControls places in the bottom-right corner, the first zone the tutorial
	 * hints at with "gear up".
	 */
	public static int keyUp = -1;
	/**
	 * Brake zone code; the tutorial's second hint points at that zone.
	 */
	public static int keyArrowDown = -2;
	/**
	 * Left and right steering codes; runTutorial compares the hinted zone's code with them to draw
	 * the car turned by -2 or 2.
	 */
	public static int keyArrowLeft = -3;
	public static int keyArrowRight = -4;

	// ---- Misc flags ----
	public static boolean showSplash = true;
	public static boolean showMenuHints = false;
	public static boolean forceRedraw = false;
	public static int fontSize = 12;
	public static int lineHeight = 11;
	public static boolean autoSave = true;
	public static boolean enableShadows = true;
	public static boolean showGrid = false;
	public static boolean smoothScroll = true;
	public static int buttonCount = 2;
	public static boolean slowMotion = false;
	public static boolean invertY = false;
	public static boolean showTimer = false;
	public static boolean showScore = false;
	public static boolean pixelSnap = true;
	public static boolean retryOnFail = false;
	public static boolean vsync = true;
	public static boolean alphaBlend = true;
	public static boolean clipToScreen = true;
	public static int cacheSize = 256;
	public static boolean useCache = false;
	public static boolean lowMemory = false;
	public static boolean logEnabled = false;
	public static boolean profileMode = false;
	public static boolean trackInput = false;
	public static int textureCount = 4;
	public static int tileSize = 55;
	public static int cellSize = 16;
	public static int layerCount = 3;
	public static int atlasWidth = 256;
	public static int atlasHeight = 256;
	public static int padding = 8;
	public static boolean shakeEnabled = false;
	public static boolean hintEnabled = false;
	public static boolean pauseOverlay = false;
	public static boolean muteOnStart = false;
	public static boolean repeatKeys = true;
	public static boolean waitForAnim = false;
	public static boolean autoFire = true;
	public static boolean mirrorFrameOffsets = true;
	public static boolean showMinimap = true;
	public static boolean hardcore = false;
	public static boolean bonusRound = false;
	public static boolean rankingEnabled = false;
	public static boolean onlineMode = false;
	public static int difficulty = 1;
	public static boolean comboEnabled = true;
	public static boolean showCredits = false;
	public static boolean splitScreen = false;
	public static boolean reverseSteer = false;
	public static boolean nightMode = false;
	public static boolean showTrail = true;
	public static boolean slowStart = false;
	public static boolean touchOverlay = false;
	public static boolean stickyKeys = true;
	public static boolean debugDraw = false;
	public static boolean showBorders = false;
	public static int frameDelayMs = 16;
	/**
	 * Fraction bits of the fixed-point numbers (GameBase.toFixed/fromFixed/sin/cos, race time in
	 * fixed-point seconds): one is 1 << fixedShift.
	 */
	public static final int fixedShift = 10;
	/** Fraction bits of the sine and cosine in rotateSprite (one is 256 there). */
	public static final int precisionBits = 8;
	/** Number of effect frame groups (LevelTables.spriteGroups rows). */
	public static final int chunkTypeCount = 13;
	/** Whether the sound player is released when the game quits. */
	public static boolean cleanupEffects = true;
	public static boolean loopMusic = false;
	public static boolean fadeScreens = false;
	public static boolean dimBackground = false;
	public static boolean quickSave = false;
	public static boolean lockOrientation = false;
	public static boolean confirmExit = true;
	public static boolean showLabels = true;
	public static boolean rumbleEnabled = false;
	public static boolean decode1Bit = true;
	public static boolean decode2Bit = true;
	public static boolean decode4Bit = true;
	public static boolean decodeRlm = true;
	public static boolean decodeRle = true;
	public static boolean decodeRleLiterals = true;
	public static boolean decode8Bit = true;
	public static boolean cutscenes = false;
	public static boolean serverSync = false;
	public static boolean trailEnabled = true;
	public static boolean particlesEnabled = true;
	public static boolean mirrorMode = false;
	public static boolean touchEnabled = true;
	public static boolean keyEnabled = false;
	public static boolean legacyInput = false;
	public static boolean experimental = false;
	public static boolean showPing = false;
	public static boolean reconnect = true;
	public static boolean vibrateOnHit = false;
	public static boolean flashOnHit = false;
	public static boolean idleTimeout = true;
	public static boolean keepAwake = true;
	public static boolean openSocial = false;
	public static boolean showAchievements = false;
	public static boolean autoPause = true;
	public static boolean saveProgress = true;
	public static boolean compressAssets = false;
	public static boolean preloadSounds = true;
	public static boolean freeRoam = false;
	public static boolean mapWrap = true;
	public static boolean sandbox = false;
	public static boolean showTutorialHints = false;
	public static boolean pollInput = true;
	public static boolean lowQuality = false;
	public static boolean pseudoRandom = false;
	public static boolean verbose = false;
	public static boolean trainingMode = false;
	public static int maxScore = 100;

	/**
	 * Returns half the configured width, 320 at the default 640. It stands here, not in
	 * Layout, because MicroEmulator's class rewriting cannot call an interface's static
	 * method.
	 */
	static int computeBeginOffset() {
		// The shift floors, so an odd width such as 641 also yields 320; Layout takes this result
		// as beginOffset and leftMargin.
		return GameConfig.screenWidth >> 1;
	}
}
