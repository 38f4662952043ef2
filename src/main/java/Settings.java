/**
 * Start value of GameScreen.initialValue.
 */
final class Settings {

	/**
	 * A compile-time constant, so every class reading it must be rebuilt after a change.
	 */
	static final int initialValue = 0;
}
