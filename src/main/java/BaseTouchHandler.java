/**
 * The default handler: region i is row i of the visible page of the current menu list.
 */
class BaseTouchHandler implements TouchHandler {

	public void setThreshold(int threshold) {
	}

	public boolean onSelect(int index) {
		int row = GameScreen.fixedShift + index;
		if (GameScreen.colorIndices[GameScreen.counterIndex] == row) {
			return false;
		}
		GameScreen.colorIndices[GameScreen.counterIndex] = row;
		return true;
	}
}
