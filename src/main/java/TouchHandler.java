/**
 * What a touched region does on the current screen.
 */
interface TouchHandler {

	/**
	 * Called with the number of regions already registered when the handler is installed.
	 */
	void setThreshold(int threshold);

	/**
	 * Called with the index of the touched region; returns true when the touch changed the
	 * selection.
	 */
	boolean onSelect(int index);
}
