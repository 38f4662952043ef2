/**
 * Holds one offset: screen height minus 159, which is 201 at height 360.
 */
interface MetricsConstants {
	int offsetFromBottom = GameConfig.screenHeight - 159;
}
