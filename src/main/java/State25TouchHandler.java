/**
 * The pause menu (state 25): region i is row i of its visible page, kept in list slot 0.
 */
final class State25TouchHandler implements TouchHandler {

	public final void setThreshold(int threshold) {
	}

	public final boolean onSelect(int index) {
		// Rows are absolute: region 2 on a page starting at row 3 selects row 5.
		int row = GameScreen.firstVisibleRow + index;
		if (GameScreen.selectedRows[0] == row) {
			return false;
		}
		GameScreen.selectedRows[0] = row;
		return true;
	}
}
