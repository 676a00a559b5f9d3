import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar and the chain of open menus, from topMenu through nextMenu to the one that
 * has the focus, currentMenu.
 */
final class Notifier {
	static Notifier notifier = null;
	static Menu topMenu = null;
	static Menu currentMenu = null;
	static Menu visibleMenu = null;
	static int menuMargin = 2;

	private String[] labels = {"", ""};
	private int[] commands = {0, 0};

	Notifier() {
		notifier = this;
	}

	/**
	 * Slot 0 is the left soft key, slot 1 the right one.
	 */
	void setStatus(String label, int id, int slot) {
		labels[slot] = label;
		commands[slot] = id;
	}

	/**
	 * An alert shown with no menu over it has the soft keys: 9001 on the left, 9002 on the right.
	 */
	int command(int slot) {
		return alertKeys() ? 9001 + slot : commands[slot];
	}

	private static boolean alertKeys() {
		// An open menu takes the soft keys back from an alert.
		return Monitor.overlay != null && topMenu == null;
	}

	/**
	 * Shows a menu, or with null closes every open menu.
	 */
	static void display(Menu menu) {
		topMenu = menu;
		currentMenu = menu;
		visibleMenu = menu;
		if (menu != null) {
			// The new menu ends the chain, so no submenu still linked from it is painted.
			menu.nextMenu = null;
		}
		if (THJava.instance.getCanvas() != null) {
			THJava.instance.getCanvas().repaint();
		}
	}

	/**
	 * Hands a key to the menu that has the focus.
	 */
	static void display(int key, Monitor canvas) {
		if (currentMenu != null) {
			currentMenu.handleKey(key);
		}
		canvas.repaint();
	}

	void paint(Graphics g, int width, int height) {
		// Parents are painted first, so each submenu lies over the menu it was opened from.
		for (Menu m = topMenu; m != null; m = m.nextMenu) {
			m.paint(g);
		}
		// The soft-key bar is drawn after the menus, over any part of them that reaches it.
		fillGradient(g, 0, Theme.bottomY, width, height - Theme.bottomY, 0x5A5A5A, 0x181818, 0, 0, 0);
		g.setColor(0xFFFFFF);
		g.setFont(Theme.charFont);
		String left = alertKeys() ? Monitor.overlay.okLabel : labels[0];
		String right = alertKeys() ? Monitor.overlay.cancelLabel : labels[1];
		g.drawString(left == null ? "" : left, 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(right == null ? "" : right, width - 3, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * A raised frame: light on the top and left edges, dark on the bottom and right ones.
	 */
	static void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xECECEC);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(0x4B4B4E);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	/**
	 * Direction 0 runs the colours from top to bottom, 1 from left to right; the alpha byte is
	 * ignored. The area is moved by dx and dy.
	 */
	static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to, int dx, int dy, int direction) {
		// A width or height of 0 or less draws nothing.
		int steps = direction == 0 ? height : width;
		for (int i = 0; i < steps; i++) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = (from >> shift) & 0xFF;
				int b = (to >> shift) & 0xFF;
				// Each channel runs linearly, so the last line is exactly to: from 0 to 255 over
				// three lines gives 0, 127, 255. With one line the colour is from.
				color |= (a + (b - a) * i / Math.max(steps - 1, 1)) << shift;
			}
			g.setColor(color);
			if (direction == 0) {
				g.drawLine(x + dx, y + dy + i, x + dx + width - 1, y + dy + i);
			} else {
				g.drawLine(x + dx + i, y + dy, x + dx + i, y + dy + height - 1);
			}
		}
	}
}
