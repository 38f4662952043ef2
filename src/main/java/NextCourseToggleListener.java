/**
 * Sets gameScreen.nextCourseChosen true for index 0 and false otherwise, returning true only when
 * the flag changes.
 */
final class NextCourseToggleListener implements TouchHandler {

	public final void setThreshold(int threshold) {
	}

	public final boolean onSelect(int index) {
		boolean selected = index == 0;
		if (selected == GloftTOPG.gameScreen.nextCourseChosen) {
			return false;
		}

		GloftTOPG.gameScreen.nextCourseChosen = selected;
		return true;
	}
}
