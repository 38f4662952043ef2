/**
 * Race message timing.
 */
final class GameTables {

	/** Time a race clip stays on screen (fixed-point seconds). */
	static final int maxTicks = 3 << GameConfig.fixedShift;
}
