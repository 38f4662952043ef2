/**
 * Interface fields are static and evaluated once at first use, so they capture the screen size of
 * that moment.
 */
interface Layout {
	int centerOffset = GameBase.toFixed(80);
	int fullWidth = GameConfig.screenWidth;
	int halfWidth = GameConfig.screenWidth >> 1;
	int widthMinus48 = GameConfig.screenWidth - 48;
	int heightMinus15 = GameConfig.screenHeight - 15;
	/**
	 * Multiplying before dividing keeps precision: a 360 high screen gives 3960 / 24 = 165.
	 */
	int scaledHeight = GameConfig.screenHeight * 11 / 24;
	int screenHeightRef = GameConfig.screenHeight;

	int heightMinus3 = GameConfig.screenHeight - 3;
	/**
	 * The half-width fields from here read GameScreen's size, the others GameConfig's; both are
	 * captured at first use.
	 */
	int halfLayoutOffset = (GameScreen.screenWidth >> 1) - 29;
	int beginOffset = GameConfig.computeBeginOffset();
	int halfHeightOffset = (GameConfig.screenHeight >> 1) - 70;
	/**
	 * Must stay below beginOffset: an interface field cannot use a later field by its simple name.
	 */
	int leftMargin = beginOffset;
	/**
	 * With a 360 high screen, halfHeightOffset is 110 and this 114.
	 */
	int topMargin = halfHeightOffset + 4;
	int heightMinus100 = GameConfig.screenHeight - 100;
	int letterboxHeight = GameScreen.screenHeight / 5;
	/**
	 * With a 360 high screen, a fifth is 72 and the remainder 288, assuming GameScreen shares that
	 * height.
	 */
	int letterboxBottomY = GameScreen.screenHeight - letterboxHeight;

	/** End of the lap-progress needle (start scaledHeight), mirrored about angle 0 (1024 per turn). */
	int scrollLimit = 1024 - scaledHeight;
	/** x where the race clip panel (widgets[37]) is drawn. */
	int clipPanelX = 0;
	/** One entry per language; the saved language index stays below its length. */
	int[] languages = { 0 };
	/** Start position of each racer slot (up to 8; the player's car is the last slot). */
	int[] startPositions = { 0, 1, 2, 3, 4, 5, 6, 7 };

	int halfLayoutA = GameScreen.screenWidth >> 1;
	int halfLayoutB = GameScreen.screenWidth >> 1;
	int halfLayoutC = GameScreen.screenWidth >> 1;
	int halfLayoutD = GameScreen.screenWidth >> 1;
	int halfLayoutE = (GameScreen.screenWidth >> 1) - 18;
	int halfLayoutF = GameScreen.screenWidth >> 1;
	int halfLayoutG = GameScreen.screenWidth >> 1;
	int halfLayoutH = GameScreen.screenWidth >> 1;
	int halfLayoutI = GameScreen.screenWidth >> 1;
	int halfLayoutJ = GameScreen.screenWidth >> 1;
	int halfLayoutK = GameScreen.screenWidth >> 1;
}
