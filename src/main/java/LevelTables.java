/**
 * Per-level road fog and the frame groups of the effect animations.
 */
final class LevelTables {

	/**
	 * Effect groups {first cache slot, frame count}: group 0 is animation 0 of widgets[45] (race),
	 * 12 and 11 are animations 0 and 1 of widgets[26] (rocket stage). The count is the number of
	 * frames of that animation; other groups are unused.
	 */
	static final int[][] spriteGroups = {
		{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
		{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 4, 4 }, { 0, 4 } };

	/** Fog colour of each level and its strength at the far end (fog reaches 1 << shift of 256). */
	static final int[] fogColors = { 0xFFB0D8F0, 0xFFE8D8B0, 0xFFC8C8D0, 0xFF90A8C0, 0xFFD0C0E0 };
	/**
	 * Each shift pairs with the colour at the same index: 7 gives 128 of 256 (half), 6 gives 64 (a
	 * quarter).
	 */
	static final int[] fogShifts = { 7, 7, 6, 7, 6 };
}
