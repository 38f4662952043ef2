/**
 * Car control units (fixed point, one = 1 << GameConfig.fixedShift).
 */
final class Metrics {

	/** One unit of the drive step given to the car during the finish run. */
	static final int unit = 1 << GameConfig.fixedShift;

	/** Tilt the car eases back to. */
	static final int centerTilt = 0;

	/** Nitro charge that makes one bar layer. */
	static final int chargeDivisor = 1 << GameConfig.fixedShift;
}
