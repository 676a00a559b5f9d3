/**
 * A page: a tree under root. State 1 marks a list built on the phone in proxy mode.
 */
final class Page {
	Callback root = new Callback();

	int pageHeight = 0;

	int state = 0;

	/**
	 * The page's address.
	 */
	String anchor = null;

	String title = "";

	String query() {
		return anchor;
	}

	/**
	 * Drops nodes from the end until the text the page holds, two bytes a character, fits
	 * within limit bytes.
	 */
	void reclaim(int limit) {
		int weight = 0;
		for (int i = 0; i < root.children.size(); i++) {
			Node node = (Node) root.children.elementAt(i);
			weight += node.text == null ? 0 : node.text.length() * 2;
		}
		// At least one node always stays, however long it is. With a limit of 100 and nodes of 30
		// and 40 characters (weight 140), only the second is dropped.
		while (weight > limit && root.children.size() > 1) {
			Node node = (Node) root.children.lastElement();
			root.children.removeElement(node);
			root.removeChild(node);
			weight -= node.text == null ? 0 : node.text.length() * 2;
		}
	}

	/**
	 * Puts the page on the visited pages, or moves it to their end.
	 */
	void save() {
		java.util.Vector visited = Session.history.visited;
		for (int i = visited.size() - 1; i >= 0; i--) {
			// A null address matches no entry, so such a page is added again each time.
			if (anchor != null && anchor.equals(((Record) visited.elementAt(i)).url)) {
				visited.removeElementAt(i);
			}
		}
		visited.addElement(record());
	}

	Record record() {
		Record record = new Record();
		record.title = title;
		record.url = anchor;
		return record;
	}
}
