import javax.microedition.lcdui.Graphics;

/**
 * The browsing state: the page shown, the page saved while a list is shown in proxy mode, the
 * history, the view mode and the markup queued for the next request.
 */
final class Session {
	static Encoder defaultEncoder = null;
	static Encoder textEncoder = null;

	/**
	 * Node menus are drawn with this encoder and so keep the node's position.
	 */
	static Encoder menuEncoder = null;

	static History history = null;

	static Page page = null;
	static Page savedPage = null;
	static String savedTitle = null;
	static String savedUrl = null;
	static int savedX = 0;
	static int savedY = 0;
	static int offsetX = 0;
	static int offsetY = 0;

	static Object cache = null;
	static Object sessionData = null;
	static Object pendingRequest = null;
	static Object pendingMode = null;

	static boolean forceFetch = false;
	static byte viewMode = 0;

	/**
	 * 0 is the history, 1 the feeds and 2 the bookmarks.
	 */
	static int shownList = 0;

	static String platformUrl = null;

	/**
	 * Tags that go out with the next request.
	 */
	static StringBuffer pendingMarkup = new StringBuffer();

	static Graphics graphics = null;

	private static ClipRegion clip = null;

	boolean backLocked = false;
	boolean viewLocked = false;

	Session() {
		setFont();
		// SetFont replaces textEncoder and defaultEncoder but not menuEncoder, so a later font
		// change leaves menus on the encoder set here.
		menuEncoder = textEncoder;
		history = new History();
		AppInfo.load();
	}

	/**
	 * The state of the page's list boxes, sent before back and forward.
	 */
	static String prefix() {
		return page == null ? "" : page.root.markup();
	}

	/**
	 * Makes the page's fonts of the font size set.
	 */
	static void setFont() {
		textEncoder = new Encoder(Settings.fontSize);
		defaultEncoder = textEncoder;
	}

	static void clearCache() {
		PageStore.trim(-1);
	}

	static void clearPending() {
		// Setting the length to 0 keeps the buffer's capacity for the next markup.
		pendingMarkup.setLength(0);
	}

	static void saveClip() {
		Graphics g = graphics;
		// Graphics must be set first. RestoreClip needs a prior saveClip, because until then clip
		// is null.
		clip = new ClipRegion(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	static void restoreClip() {
		graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
	}

	/**
	 * Keeps the last 20 visited pages.
	 */
	void trimHistory() {
		// The oldest entry sits at index 0, so 25 entries lose their first 5.
		while (history.visited.size() > 20) {
			history.visited.removeElementAt(0);
		}
	}
}
