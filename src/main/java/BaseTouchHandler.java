/**
 * The default handler: region i is row i of the visible page of the current menu list.
 */
class BaseTouchHandler implements TouchHandler {

	public void setThreshold(int threshold) {
	}

	/**
	 * A tap on the row that is already selected returns false and changes nothing.
	 */
	public boolean onSelect(int index) {
		int row = GameScreen.firstVisibleRow + index;
		if (GameScreen.selectedRows[GameScreen.menuDepth] == row) {
			return false;
		}
		GameScreen.selectedRows[GameScreen.menuDepth] = row;
		return true;
	}
}
