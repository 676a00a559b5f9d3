import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a Menu.
 */
final class MenuItem {
	private int commandId;
	private String title;
	char accel;
	private Record data;
	Menu subMenu;
	private Image image;
	private boolean hasArrow;

	/**
	 * 0 for text, accelerator and image rows, 1 for rows that show a Record.
	 */
	private int kind;

	MenuItem(int commandId, String title, char accel, Record data, Menu subMenu, Image image, boolean hasArrow, int kind) {
		this.commandId = commandId;
		this.title = title;
		this.accel = accel;
		this.data = data;
		this.subMenu = subMenu;
		this.image = image;
		this.hasArrow = hasArrow;
		this.kind = kind;
	}

	/**
	 * y is the text top, three pixels below the row top; width spans the row and textWidth is the
	 * menu's own width, at whose right edge the accelerator stands.
	 */
	void paint(int x, int y, int width, boolean selected, Graphics g, int textWidth) {
		if (selected) {
			g.setColor(0x316AC5);
			// The highlight starts three pixels above y, at the row top, and covers one full row,
			// one pixel short of the right edge.
			g.fillRect(x, y - 3, width - 1, Menu.itemHeight);
		}
		g.setColor(selected ? 0xFFFFFF : 0x000000);
		int left = x + 3;
		if (image != null) {
			g.drawImage(image, left, y, Graphics.TOP | Graphics.LEFT);
			left += image.getWidth() + 2;
		}
		g.setFont(Theme.font);
		g.drawString(title == null ? "" : title, left, y, Graphics.TOP | Graphics.LEFT);
		int right = x + textWidth;
		if (hasArrow) {
			Image arrow = THJava.instance.getCanvas().arrowImage;
			g.drawImage(arrow, right, y, Graphics.TOP | Graphics.RIGHT);
		} else if (subMenu != null) {
			g.drawString(">", right, y, Graphics.TOP | Graphics.RIGHT);
		} else if (accel != ' ' && kind == 0) {
			// A space means no accelerator. It shows only on kind 0 rows that have no arrow and no
			// submenu.
			g.setFont(Theme.charFont);
			g.drawChar(accel, right, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Right or fire on a row with a submenu opens it beside the row; fire on any other row closes
	 * the menus and runs the command, then opens the row's Record address if it has one.
	 */
	void handleKey(int key) {
		Menu menu = Notifier.currentMenu;
		if (subMenu != null) {
			// Any key handed to a row with a submenu opens it. Clearing the submenu's nextMenu
			// ends the chain of open menus at it.
			subMenu.attachTo(menu, menu.selectedIndex);
			subMenu.nextMenu = null;
			menu.nextMenu = subMenu;
			Notifier.currentMenu = subMenu;
		} else if (key == Canvas.FIRE) {
			// The soft keys are reset before the command runs, so any labels the command sets
			// stay.
			THJava.updateSoftKeys();
			THJava.instance.handleCommand(commandId);
			if (data != null && data.url != null) {
				THJava.sendMarkup(RequestTask.buildQuery(data.url));
			}
		}
		THJava.instance.getCanvas().repaint();
	}
}
