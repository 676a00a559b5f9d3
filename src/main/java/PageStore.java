import java.util.Vector;

/**
 * Pages kept on the phone by their index in the server's history, so that back and forward need
 * no request, with the view each was left in.
 */
final class PageStore {
	/**
	 * A page to show before any stored one: one opened at a link level above 0.
	 */
	static PageStore pending = null;
	static boolean hasPending = false;
	static int activeIndex = -1;

	/**
	 * The store is ordered oldest first: select and store move an entry to the end, and trim
	 * removes from the front.
	 */
	private static Vector store = new Vector();

	String title;
	String url;

	private Page page;
	private int index;
	private int originX, originY, cursorX, cursorY;

	static PageStore find(int index) {
		for (int i = 0; i < store.size(); i++) {
			PageStore entry = (PageStore) store.elementAt(i);
			if (entry.index == index) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The page stored or selected last.
	 */
	static PageStore lastPage() {
		return store.isEmpty() ? null : (PageStore) store.lastElement();
	}

	static void reset() {
		pending = null;
		hasPending = false;
	}

	static void select(int index) {
		PageStore entry = find(index);
		if (entry != null) {
			store.removeElement(entry);
			store.addElement(entry);
		}
	}

	/**
	 * Keeps the keep pages selected last; -1 drops them all.
	 */
	static void trim(int keep) {
		// With keep 3 and 5 entries, the 2 at the front are dropped; any keep below 1 empties the
		// store.
		while (store.size() > Math.max(keep, 0)) {
			store.removeElementAt(0);
		}
	}

	void set(int index, Page page) {
		this.index = index;
		this.page = page;
		url = page.anchor;
		title = page.title;
	}

	/**
	 * Stores the page in place of any with the same index.
	 */
	void store(int index, Page page) {
		set(index, page);
		// If this entry was stored before, find may return it, and it is then removed and added
		// again at the end.
		PageStore old = find(index);
		if (old != null) {
			store.removeElement(old);
		}
		store.addElement(this);
	}

	Page open() {
		return page;
	}

	int index() {
		return index;
	}

	void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	int originX() {
		return originX;
	}

	int originY() {
		return originY;
	}

	int cursorX() {
		return cursorX;
	}

	int cursorY() {
		return cursorY;
	}
}
