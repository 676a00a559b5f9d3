import java.util.Vector;

/**
 * The list shown in proxy mode: kind 0 is the bookmarks, 1 the feeds and 2 the history.
 */
final class Options {
	static Options current = null;
	static Options pending = null;

	int kind;

	Options(int kind) {
		this.kind = kind;
	}

	Vector list() {
		History h = Session.history;
		// Any kind other than 0 and 1 gives the visited pages.
		return kind == 0 ? h.bookmarks : (kind == 1 ? h.feeds : h.visited);
	}

	/**
	 * 0 deletes the entry under the cursor, 1 deletes the whole list and 2 adds the page the list
	 * was opened from. The list is then shown again.
	 */
	static void select(int action) {
		Vector list = current.list();
		// Deleting an entry needs one focused in the list.
		if (action == 0 && Holder.current != null) {
			list.removeElement(Holder.current.record);
			Holder.current = null;
		} else if (action == 1) {
			list.removeAllElements();
			Holder.current = null;
		} else if (action == 2 && Session.savedPage != null) {
			list.addElement(Session.savedPage.record());
		}
		// The list is rebuilt from the changed entries.
		RequestTask.showList(Session.shownList, true);
	}
}
