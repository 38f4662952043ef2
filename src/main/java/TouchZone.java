/**
 * A touch rectangle that stands for one key code.
 */
final class TouchZone {

	final int keyCode;

	/**
	 * { left, top, right, bottom }; the edges belong to the zone.
	 */
	final int[] bounds;

	TouchZone(int keyCode, int[] bounds) {
		this.keyCode = keyCode;
		this.bounds = bounds;
	}

	/**
	 * Edges are inclusive: bounds {0, 0, 9, 9} cover 10 by 10 pixels.
	 */
	final boolean contains(int x, int y) {
		return x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
	}
}
