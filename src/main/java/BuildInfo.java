/**
 * Adds the application version to the main menu as an item that does nothing (command 153).
 */
final class BuildInfo {
	static int addItems(Menu menu, int idx) {
		String version = THJava.instance.getAppProperty("MIDlet-Version");
		// The return is the number of items added, so 0 when MIDlet-Version is absent.
		if (version == null) {
			return 0;
		}
		menu.add(153, "v" + version, idx, null);
		return 1;
	}
}
