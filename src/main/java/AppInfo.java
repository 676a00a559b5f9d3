import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The lists the server hands the application, kept in the record store "AppInfo": the node menu
 * entries, the language packs and the languages.
 */
final class AppInfo {
	static Vector entries = new Vector();
	static Vector languagePacks = new Vector();
	static Vector languages = new Vector();

	/**
	 * The entry of the node menu to preselect.
	 */
	static int footer = 0;

	static boolean dirtyPages = false;
	static boolean dirtyLinks = false;
	static boolean dirtyBookmarks = false;

	/**
	 * Writes the lists when any of them changed.
	 */
	static void persist() {
		// Nothing is written unless a dirty flag is set; persist leaves the flags set, and only
		// flush clears them.
		if (!dirtyPages && !dirtyLinks && !dirtyBookmarks) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			Utils.writeRecords(out, entries);
			out.writeInt(footer);
			writeItems(out, languagePacks);
			writeItems(out, languages);
		} catch (Exception e) {
		}
		Utils.write("AppInfo", bytes);
	}

	static void load() {
		DataInputStream in = Utils.read("AppInfo");
		if (in == null) {
			return;
		}
		try {
			// The read order must match persist: entries, footer, language packs, languages.
			Utils.readRecords(in, entries);
			footer = in.readInt();
			readItems(in, languagePacks);
			readItems(in, languages);
		} catch (Exception e) {
		}
	}

	static void flush() {
		dirtyPages = false;
		dirtyLinks = false;
		dirtyBookmarks = false;
	}

	private static void writeItems(DataOutputStream out, Vector items) throws Exception {
		// A count prefix, which readItems uses as its loop bound.
		out.writeInt(items.size());
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			out.writeInt(item.key);
			out.writeUTF(item.label);
		}
	}

	private static void readItems(DataInputStream in, Vector items) throws Exception {
		// Emptied first, so loading replaces the list instead of appending to it.
		items.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			items.addElement(new Item(in.readInt(), in.readUTF()));
		}
	}
}
