/**
 * Holds fourteen mutable static defaults, eleven booleans and three ints, as package-level fields
 * with no methods, so any class in the package may read or overwrite them.
 */
final class DefaultFlags {
	// Default flags
	static boolean defaultA = true;
	static int defaultB = 2;
	static int defaultC = 0;
	static boolean defaultD = true;
	static boolean defaultE = true;
	static boolean defaultF = false;
	static boolean defaultG = true;
	static int defaultH = 2;
	static boolean defaultI = true;
	static boolean defaultJ = false;
	static boolean defaultK = true;
	static boolean defaultL = false;
	static boolean defaultM = false;
	static boolean defaultN = false;
}
