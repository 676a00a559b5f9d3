import javax.microedition.lcdui.Graphics;

/**
 * A form element of the page: a box at x, y whose state goes to the server.
 */
abstract class ListBase extends Node {
	Callback callback;

	int style = 0;

	private int width;

	void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		// The height is kept in size, the field that Callback.removeChild subtracts.
		this.size = height;
	}

	int width() {
		return width;
	}

	int height() {
		return size;
	}

	/**
	 * x and y are page coordinates.
	 */
	boolean contains(int x, int y) {
		// Right and bottom edges are exclusive. For example, x 10 and width 50 cover 10 to 59.
		return x >= this.x && x < this.x + width && y >= this.y && y < this.y + size;
	}

	/**
	 * Names the element in its serialised state.
	 */
	String getTag() {
		return "<el," + link + ">";
	}

	void paint(Graphics g) {
		paintItems();
	}

	abstract void paintItems();

	abstract boolean handlePointerEvent(int x, int y);

	abstract String serialize();
}
