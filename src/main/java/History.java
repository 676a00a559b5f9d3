import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The visited pages, the feeds and the bookmarks, kept in the record store "History", and the
 * titles of the links followed on the current page.
 */
final class History {
	Vector visited = new Vector();
	Vector feeds = new Vector();
	Vector bookmarks = new Vector();

	int linkCount = 0;
	String[] linkTitles = new String[8];

	private boolean loaded = false;

	private ByteArrayOutputStream saved = null;

	History() {
		// Reads the store once here; later reloads do nothing until clearAll.
		reload();
	}

	/**
	 * Loads the lists again after clearAll dropped them; lists already in memory are kept.
	 */
	void reload() {
		if (loaded) {
			return;
		}
		loaded = true;
		DataInputStream in = Utils.read("History");
		if (in != null) {
			try {
				Utils.readRecords(in, visited);
				Utils.readRecords(in, feeds);
				Utils.readRecords(in, bookmarks);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Serialises the lists; flushAll writes them to the store.
	 */
	void saveAll() {
		// A fresh buffer each time, so only the latest snapshot is written.
		saved = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(saved);
		try {
			Utils.writeRecords(out, visited);
			Utils.writeRecords(out, feeds);
			Utils.writeRecords(out, bookmarks);
		} catch (Exception e) {
		}
	}

	void clearAll() {
		visited.removeAllElements();
		feeds.removeAllElements();
		bookmarks.removeAllElements();
		linkCount = 0;
		// Lets the next reload read the store again.
		loaded = false;
	}

	void flushAll() {
		if (saved != null) {
			Utils.write("History", saved);
			// Cleared after writing, so flushAll writes nothing again until the next saveAll.
			saved = null;
		}
	}

	/**
	 * Remembers the title of a followed link; the oldest goes when all slots are used.
	 */
	void addLink(String title) {
		if (linkCount == linkTitles.length) {
			// Drops the oldest. For example, with 8 titles, slots 1 to 7 move to 0 to 6 and the
			// new title takes slot 7.
			System.arraycopy(linkTitles, 1, linkTitles, 0, --linkCount);
		}
		linkTitles[linkCount++] = title;
	}
}
