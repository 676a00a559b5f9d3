import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser's screen: a title bar, the page under it and the soft-key bar with the open menus
 * at the bottom. Page coordinates become screen coordinates by subtracting the origin and adding
 * the padding; the cursor is in screen coordinates and marks the focused link or list box.
 */
final class Monitor extends Canvas {
	/**
	 * While an alert is set, keys and taps do not reach the page, and with no menu open the soft
	 * keys take the alert's commands.
	 */
	static Alerts overlay = null;

	/**
	 * The title of the page shown.
	 */
	static String pageTitle = null;
	static String pageUrl = null;
	static Object queued = null;

	static boolean active = false;
	static boolean forceReload = false;
	static boolean loading = false;

	/**
	 * Set while a list box's items are open.
	 */
	static boolean locked = false;

	static int minCharWidth = 10;
	static int scrollBarWidth = 6;
	static int screenW = 0;
	static int screenH = 0;
	static int scrollMax = 0;
	static int stateFlags = 0;

	Object activeDialog = null;
	boolean dirtyView = false;
	int width = 0;
	int height = 0;
	int originX = 0;
	int originY = 0;
	int cursorX = 0;
	int cursorY = 0;
	int padX = 2;
	int padY = 0;
	int viewHeight = 0;
	int viewLimit = 0;
	int pendingCount = 0;
	int pendingScroll = 0;
	Image linkImage = null;
	Image arrowImage = null;

	private THJava owner = null;
	private boolean busy = false;

	Monitor() {
		setFullScreenMode(true);
	}

	static void show(Displayable screen) {
		Display.getDisplay(THJava.instance).setCurrent(screen);
	}

	static void fillRect(int x, int y, int width, int height, Graphics g) {
		g.fillRect(x, y, width, height);
	}

	/**
	 * Drops the stored pages and tells the user that memory is short.
	 */
	static void lowMemory() {
		PageStore.trim(-1);
		Alerts.show(Texts.text(126), Texts.text(134), 1, 0, 0);
	}

	/**
	 * Measures the screen; the soft-key bar is one menu row high.
	 */
	void prepare() {
		width = getWidth();
		height = getHeight();
		screenW = width;
		screenH = height;
		// bottomY is the top of the soft-key bar, one text line above the bottom of the screen.
		Theme.bottomY = height - Theme.lineHeight;
		Theme.maxY = Theme.bottomY;
		Layout.defaultMenuY = Theme.bottomY;
		Layout.menuY = Theme.bottomY;
		// A 5 by 7 arrow pointing right: row r is opaque for columns 0 to min(r, 6 - r), so rows 0
		// and 6 have one pixel and row 3 has four.
		int[] arrow = new int[5 * 7];
		for (int i = 0; i < arrow.length; i++) {
			int row = i / 5;
			arrow[i] = i % 5 <= Math.min(row, 6 - row) ? 0xFF000000 : 0;
		}
		arrowImage = Image.createRGBImage(arrow, 5, 7, true);
		// A start after a pause makes a new canvas but no new Notifier, so it is given its owner here.
		add(THJava.instance);
		setMode(0);
	}

	/**
	 * The MIDlet whose commands the soft keys run.
	 */
	void add(THJava midlet) {
		owner = midlet;
	}

	/**
	 * Mode 2 gives the whole screen above the soft-key bar to the page; mode 0 shows the title
	 * bar.
	 */
	void setMode(int mode) {
		// Only bit 2 counts. padY is the title bar height, and every mode without that bit shows
		// the bar.
		padY = (mode & 2) != 0 ? 0 : Theme.lineHeight;
		viewHeight = Theme.bottomY - padY;
		viewLimit = viewHeight;
		dirtyView = true;
		repaint();
	}

	boolean isLocked() {
		return locked;
	}

	int getAvailableHeight() {
		return height;
	}

	int getUsableWidth() {
		return width;
	}

	int viewWidth() {
		return width - 2 * padX;
	}

	void setBusy(boolean busy) {
		this.busy = busy;
		repaint();
	}

	void flush() {
		repaint();
		serviceRepaints();
	}

	void setPosition(int x, int y) {
		originX = x;
		originY = y;
	}

	/**
	 * Stacks the page's nodes from the top, each as wide as the view.
	 */
	void relayout() {
		Page page = Session.page;
		if (page == null) {
			return;
		}
		Encoder font = Session.textEncoder;
		int y = 0;
		Vector nodes = page.root.children;
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.elementAt(i);
			if (node instanceof StringListBox) {
				int rows = ((StringListBox) node).listMode ? 1 : 4;
				((ListBase) node).setBounds(0, y, viewWidth(), rows * font.getRowHeight() + 2);
			} else {
				node.x = 0;
				node.y = y;
				node.size = Utils.wrap(node.text, viewWidth(), font.font).length * font.getRowHeight();
			}
			// Every node is followed by a 2-pixel gap, so two one-line nodes at a row height of 12
			// give a page height of 28.
			y += node.size + 2;
		}
		page.root.heightSpan = y;
		page.pageHeight = y;
	}

	/**
	 * Puts the view at the top of the page with nothing focused.
	 */
	void layout() {
		resetView();
	}

	void resetView() {
		setPosition(0, 0);
		cursorX = padX;
		// With the origin at 0, a cursor at -1 lies above every node, so focus() finds none.
		cursorY = -1;
		repaint();
	}

	/**
	 * Takes the page's text and list boxes off the view.
	 */
	void clearView() {
		if (Session.page != null) {
			Session.page.root.children.removeAllElements();
			relayout();
		}
		resetView();
	}

	void resetIdle() {
		THJava.stopIdleTimer();
		THJava.startIdleTimer();
	}

	/**
	 * A key the program sends itself: 13 goes back a page.
	 */
	void sendKey(int key) {
		if (key == 13) {
			THJava.instance.handleCommand(113);
		}
	}

	/**
	 * A list box changed its selection: the next request carries the page's state.
	 */
	void notifyChanged(ListBase box, int kind, Object data) {
		pendingCount = 0;
		Session.forceFetch = true;
	}

	protected void showNotify() {
		active = true;
	}

	protected void hideNotify() {
		active = false;
	}

	/**
	 * The soft keys run their commands; with a menu open the keys go to it, digits, * and # as
	 * accelerators; otherwise up and down move between links and list boxes, fire follows or
	 * opens the focused one, * opens the node menu at it and 5 applies the view mode.
	 */
	protected void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction throws for a code that is not a valid key, and action then stays 0.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		Menu menu = Notifier.currentMenu;
		// -6 is taken as the left soft key and -7 as the right one. They run their commands even
		// with a menu open.
		if (keyCode == -6 || keyCode == -7) {
			if (owner != null) {
				owner.handleCommand(Notifier.notifier.command(keyCode == -6 ? 0 : 1));
			}
		} else if (menu != null) {
			// A key the menu takes as an accelerator is not also passed on as a game action.
			if (!menu.fire((char) keyCode) && action != 0) {
				menu.handleKey(action);
			}
		} else if (keyCode == KEY_NUM5) {
			// Key 5 is tested before the game action, so it never fires the focused node, even
			// where it maps to FIRE.
			setMode(Session.viewMode);
		} else if (overlay == null && Session.page != null) {
			if (keyCode == KEY_STAR && focus() != null) {
				owner.buildPopupMenu(focus());
			} else if (action == UP || action == DOWN) {
				move(action == UP ? -1 : 1);
			} else if (action == FIRE) {
				fire();
			}
		}
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		if (Notifier.currentMenu != null) {
			Notifier.currentMenu.handlePointer(x, y, true);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (Notifier.currentMenu != null) {
			Notifier.currentMenu.handleDrag(x, y);
		}
	}

	/**
	 * A tap goes to the open menu, or to the list box under it.
	 */
	protected void pointerReleased(int x, int y) {
		if (Notifier.currentMenu != null) {
			Notifier.currentMenu.handlePointer(x, y, false);
		} else if (overlay == null && Session.page != null) {
			Vector nodes = Session.page.root.children;
			for (int i = 0; i < nodes.size(); i++) {
				if (nodes.elementAt(i) instanceof ListBase
						&& ((ListBase) nodes.elementAt(i)).handlePointerEvent(x + originX - padX, y + originY - padY)) {
					break;
				}
			}
		}
		repaint();
	}

	/**
	 * The link or list box under the cursor.
	 */
	Node focus() {
		Vector nodes = Session.page.root.children;
		int y = cursorY + originY - padY;
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.elementAt(i);
			if (node.link > 0 && node.y <= y && y < node.y + node.size) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Focuses the next link or list box in the direction and scrolls it into view; without one
	 * the page scrolls a row.
	 */
	private void move(int direction) {
		Vector nodes = Session.page.root.children;
		Node current = focus();
		// Without focus, the search starts just outside the list, so down begins at the first node
		// and up at the last.
		int i = current == null ? (direction > 0 ? -1 : nodes.size()) : nodes.indexOf(current);
		for (i += direction; i >= 0 && i < nodes.size(); i += direction) {
			Node node = (Node) nodes.elementAt(i);
			if (node.link > 0) {
				// The view scrolls only as far as needed, and a node taller than the view shows
				// its bottom. With a view of 100 and a node at 150 of size 20, an origin of 0
				// becomes 70.
				originY = Math.min(originY, node.y);
				originY = Math.max(originY, node.y + node.size - viewHeight);
				cursorX = node.x - originX + padX;
				cursorY = node.y - originY + padY;
				// In a proxy list the focused entry is held for deletion. Link ids are 1-based
				// indexes into the list.
				if (Session.page.state == 1) {
					Holder.current = new Holder(0, (Record) Options.current.list().elementAt(node.link - 1));
				}
				return;
			}
		}
		int y = originY + direction * Session.textEncoder.getRowHeight();
		// The origin is clamped to the page, so a page shorter than the view keeps it at 0.
		originY = Math.max(0, Math.min(y, Session.page.pageHeight - viewHeight));
	}

	/**
	 * A list box opens its items; an address for outside the browser goes to command 109; an
	 * entry of a list shown in proxy mode opens its address; a link is followed with the page's
	 * state.
	 */
	private void fire() {
		Node node = focus();
		if (node instanceof ListBase) {
			((ListBase) node).handlePointerEvent(node.x, node.y);
		} else if (node != null && node.url != null) {
			Session.platformUrl = node.url;
			THJava.instance.handleCommand(109);
		} else if (node != null && Session.page.state == 1) {
			THJava.sendMarkup(RequestTask.buildQuery(((Record) Options.current.list().elementAt(node.link - 1)).url));
			resetIdle();
		} else if (node != null) {
			Session.history.addLink(node.text);
			THJava.sendMarkup("<mc " + node.link + ">\r\n");
			resetIdle();
		}
	}

	protected void paint(Graphics g) {
		Session.graphics = g;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		Page page = Session.page;
		if (page != null) {
			g.setClip(0, padY, width, viewHeight);
			page.root.paint(g);
			Node node = focus();
			if (node != null) {
				g.setColor(0xFF8000);
				g.drawRect(node.x - originX + padX - 1, node.y - originY + padY - 1, viewWidth() + 1, node.size + 1);
			}
			g.setClip(0, 0, width, height);
		}
		if (padY > 0) {
			Notifier.fillGradient(g, 0, 0, width, padY, 0x0FA8D4, 0x0156A5, 0, 0, 0);
			if (busy) {
				g.setColor(0xA8DCE8);
				// The bar fills width × total / 100, capped at 100 percent: at a width of 240 and
				// a total of 50 it is 120 pixels.
				g.fillRect(0, padY - 3, width * Math.min(THJava.instance.scroller.total, 100) / 100, 3);
			}
			g.setColor(0xFFFFFF);
			g.setFont(Theme.charFont);
			g.drawString(pageTitle == null ? "" : pageTitle, padX, 2, Graphics.TOP | Graphics.LEFT);
		}
		if (overlay != null) {
			overlay.paint(g, width);
		}
		if (Notifier.notifier != null) {
			Notifier.notifier.paint(g, width, height);
		}
		THJava.instance.scroller.lastShown = THJava.instance.scroller.total;
	}
}
