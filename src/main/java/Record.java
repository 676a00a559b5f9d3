/**
 * One entry of the history, bookmark and feed lists and of the node menu.
 */
final class Record {
	/**
	 * 1 gets the arrow image in menus; a top history entry of type 2 hides "Delete All".
	 */
	int type;

	String title;

	/**
	 * Without a url, a menu row runs its command and opens nothing.
	 */
	String url;
}
