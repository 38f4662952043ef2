/**
 * The yes/no dialog of the pause menu (state 26): region i is choice i, kept in list slot 1.
 */
final class State26TouchHandler implements TouchHandler {

	public final void setThreshold(int threshold) {
	}

	public final boolean onSelect(int index) {
		// Touching the choice already held changes nothing and returns false.
		if (GameScreen.selectedRows[1] == index) {
			return false;
		}
		GameScreen.selectedRows[1] = index;
		return true;
	}
}
