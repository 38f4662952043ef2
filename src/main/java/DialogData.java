/**
 * Dialog rows and the places of the menu texts. Times are fixed-point seconds.
 */
final class DialogData {

	/**
	 * 44 rows of pairs {text id, face frame of widgets[37] (0..3)}; a row is the set of variants
	 * or pages of one dialog. Menus show the text id, races add the race text offset (105).
	 * Rows: 0 to 19 race remarks, 7 to 14 also the eight characters, 20 + mode the mode's
	 * introduction (23 mode 2 with a rival of type 6), 39 the swing minigame, 40 to 42 race
	 * remarks, 43 the rocket stage.
	 */
	static final int[][] dialogSets = {
		{ 200, 0, 150, 1 }, { 201, 1, 151, 2 }, { 202, 2, 152, 3 }, { 203, 3, 153, 0 },
		{ 204, 0, 154, 1 }, { 205, 1, 155, 2 }, { 206, 2, 156, 3 }, { 207, 3, 157, 0 },
		{ 208, 0, 158, 1 }, { 209, 1, 159, 2 }, { 210, 2, 160, 3 }, { 211, 3, 161, 0 },
		{ 212, 0, 162, 1 }, { 213, 1, 163, 2 }, { 214, 2, 164, 3 }, { 215, 3, 165, 0 },
		{ 216, 0, 166, 1 }, { 217, 1, 167, 2 }, { 218, 2, 168, 3 }, { 219, 3, 169, 0 },
		{ 220, 0, 170, 1 }, { 221, 1, 171, 2 }, { 222, 2, 172, 3 }, { 223, 3, 173, 0 },
		{ 224, 0, 174, 1 }, { 225, 1, 175, 2 }, { 226, 2, 176, 3 }, { 227, 3, 177, 0 },
		{ 228, 0, 178, 1 }, { 229, 1, 179, 2 }, { 230, 2, 180, 3 }, { 231, 3, 181, 0 },
		{ 232, 0, 182, 1 }, { 233, 1, 183, 2 }, { 234, 2, 184, 3 }, { 235, 3, 185, 0 },
		{ 236, 0, 186, 1 }, { 237, 1, 187, 2 }, { 238, 2, 188, 3 }, { 239, 3, 189, 0 },
		{ 240, 0, 190, 1 }, { 241, 1, 191, 2 }, { 242, 2, 192, 3 }, { 243, 3, 193, 0 } };

	/** Wait before a character's dialog opens. */
	static final int introDelay = 1 << (GameConfig.fixedShift - 1);

	/** Time each loading page stays. */
	static final int pageDelay = 2 << GameConfig.fixedShift;

	/** Width of the loading bar. */
	static final int loadTotal = 620;

	/** y of the title prompt; y of the help text, its width and the page counter. */
	static final int promptY = 300;
	static final int textY = 180;
	static final int textWidth = 400;
	static final int pageCounterY = 290;

	/** x of the group panel of the main menu. */
	static final int x = 400;

	/** Credit lines drawn without a gap above: after a title, and in the list. */
	static final int[] compactTitleLines = { 14 };
	/**
	 * Credit lines not listed here keep their gap above.
	 */
	static final int[] compactCreditLines = { 17, 18 };
}
