/**
 * Archive handed to the pack reader: none, the packs are plain.
 */
final class ResourceFiles {

	/**
	 * Both stay null, so the pack reader is handed no archive and no key.
	 */
	static final Object archive = null;
	static final Object archiveKey = null;
}
