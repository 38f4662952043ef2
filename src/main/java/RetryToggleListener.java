/**
 * Same toggle for gameScreen.retryChosen: index 0 sets it true, any other index false, and true is
 * returned only on change.
 */
final class RetryToggleListener implements TouchHandler {

	public final void setThreshold(int threshold) {
	}

	public final boolean onSelect(int index) {
		boolean selected = index == 0;
		if (selected == GloftTOPG.gameScreen.retryChosen) {
			return false;
		}

		GloftTOPG.gameScreen.retryChosen = selected;
		return true;
	}
}
