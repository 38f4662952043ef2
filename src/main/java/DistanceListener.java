final class DistanceListener extends BaseTouchHandler {

	private int threshold;

	public final boolean onSelect(int index) {
		// Indices below the threshold are handled by the base handler
		if (index < threshold) {
			super.onSelect(index);
			return true;
		}

		// Step counts from the first region after the base handler's ones; an unchanged step
		// returns false and skips the redraw.
		int step = index - threshold;
		if (step == GameScreen.rowStep) {
			return false;
		}

		GameScreen.rowStep = step;
		GameScreen.visited[GameScreen.menuDepth] = true;
		return true;
	}

	/**
	 * Set to the region count at the moment the listener is installed.
	 */
	public final void setThreshold(int n) {
		threshold = n;
	}
}
