/**
 * Addresses opened outside the browser.
 */
final class HandlerUI {
	HandlerUI(HandlerUIIFace application) {
	}

	/**
	 * The address handed to platformRequest: the one it is given.
	 */
	static String QueryTheUrl(String url, boolean external) {
		// Returned unchanged, whatever external is.
		return url;
	}
}
