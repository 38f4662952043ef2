/**
 * Menu, course and character tables. Every value that names a text is an id of the text table.
 */
final class Table {

	/**
	 * Six groups of five courses: {level, car, name text, mode icon (widgets[49] frame), stage}.
	 * A stage of 0 or more is the record of the level in "/3", whose field 0 is the mode; a
	 * negative stage is the mode -stage - 1 itself (-21: the rocket stage).
	 */
	static final int[][][] courseTable = {
		{ { 0, 0, 262, 0, 0 }, { 1, 1, 263, 2, 0 }, { 2, 2, 264, 3, 0 }, { 3, 3, 265, 6, 0 }, { 4, 4, 266, 7, 0 } },
		{ { 1, 0, 267, 0, 1 }, { 2, 1, 268, 1, 1 }, { 3, 2, 269, 4, 1 }, { 4, 3, 270, 5, 1 }, { 0, 4, 271, 8, -21 } },
		{ { 2, 0, 272, 0, 2 }, { 3, 1, 273, 2, 2 }, { 4, 2, 274, 3, 2 }, { 0, 3, 275, 5, 1 }, { 1, 4, 276, 0, 2 } },
		{ { 3, 0, 277, 0, 3 }, { 4, 1, 278, 6, 3 }, { 0, 2, 279, 1, 2 }, { 1, 3, 280, 3, 3 }, { 2, 4, 281, 7, 3 } },
		{ { 4, 0, 282, 0, 4 }, { 0, 1, 283, 2, 3 }, { 1, 2, 284, 4, 4 }, { 2, 3, 285, 6, 4 }, { 0, 4, 286, 8, -21 } },
		{ { 0, 0, 287, 0, 4 }, { 1, 1, 288, 0, 5 }, { 2, 2, 289, 5, 5 }, { 3, 3, 290, 0, 4 }, { 4, 4, 291, 3, 5 } } };

	/** Per car: {name text (at most 127, kept in a byte), widgets sprite, "/2" record}. */
	static final int[][] carInfo = { { 101, 1, 0 }, { 102, 2, 1 }, { 103, 3, 2 }, { 104, 5, 3 }, { 105, 6, 4 } };

	/** Names of the six course groups. */
	static final int[] levelGroupLabels = { 292, 293, 294, 295, 296, 297 };

	/**
	 * Pages shown while the game loads: page 0 once, then page 1 until loading is done (the
	 * loader leaves only when the page index reaches the length, so at most two pages).
	 */
	static final int[] loadingPages = { 320, 321 };

	/** Sound prompt: item 0 off, item 1 on. */
	static final int[] soundPromptItems = { 10, 9 };

	/** Options: sound, voice clips, reset progress. */
	static final int[] optionLabels = { 350, 351, 352 };

	/** Pause menu: resume, restart, sound, help, quit to the menu, quit the game. */
	static final int[] menuLabels = { 314, 315, 316, 317, 318, 319 };

	/** Main menu: play, story, options, help, credits, exit. */
	static final int[] basicMenuItems = { 132, 133, 135, 136, 137, 138 };

	/** Main menu with the extra item 2, whose text the menu variant sets. */
	static final int[] extendedMenuItems = { 132, 133, 139, 135, 136, 137, 138 };

	/** One description per main menu item, for each menu variant. */
	static final int[] menuDescriptions = { 143, 144, 145, 146, 147, 148, 149 };
	/**
	 * Both arrays have seven entries, one per item of extendedMenuItems. Entry i belongs to menu
	 * item i, so adding or moving an item needs a matching text in both arrays.
	 */
	static final int[] altMenuDescriptions = { 150, 151, 152, 153, 154, 155, 156 };

	/** Per character: name, two unused, four stat lines (columns 3 to 6). */
	static final int[][] characterInfo = {
		{ 298, 298, 298, 306, 308, 310, 312 }, { 299, 299, 299, 307, 309, 311, 313 },
		{ 300, 300, 300, 306, 309, 310, 313 }, { 301, 301, 301, 307, 308, 311, 312 },
		{ 302, 302, 302, 306, 308, 311, 313 }, { 303, 303, 303, 307, 309, 310, 312 },
		{ 304, 304, 304, 306, 309, 311, 312 }, { 305, 305, 305, 307, 308, 310, 313 } };

	/** Characters in story order. */
	static final int[] storyOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };

	/** Portrait sprite (widgets) of each character. */
	static final int[] portraitSprites = { 52, 53, 54, 55, 56, 57, 58, 59 };

	/** Choices of the comic row (texts 345 and 346). */
	static final int[] comicModes = { 0, 1 };
}
