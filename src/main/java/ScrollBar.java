import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Menu scroll bar: a track at left..right, top..bottom and a thumb inside it.
 */
final class ScrollBar {
	int left;
	int right;
	int top;
	int bottom;

	ClipRegion thumb = new ClipRegion(0, 0, 0, 0);

	private Image image = null;

	/**
	 * Right and bottom are exclusive: x + width and y + height.
	 */
	ScrollBar(int x, int y, int width, int height) {
		left = x;
		right = x + width;
		top = y;
		bottom = y + height;
	}

	/**
	 * A strip one pixel high, repeated down the thumb.
	 */
	void setImage(Image image) {
		this.image = image;
	}

	void setThumb(int x, int y, int width, int height) {
		thumb = new ClipRegion(x, y, width, height);
	}

	/**
	 * The thumb is drawn in the track's column, moved by dx and dy.
	 */
	void paint(Graphics g, int dx, int dy) {
		g.setColor(0xD4D0C8);
		g.fillRect(left + dx, top + dy, right - left, bottom - top);
		g.setColor(0x316AC5);
		// Thumb rows use the same absolute y as the track, and dy shifts both alike.
		for (int y = thumb.top; y < thumb.bottom; y++) {
			if (image != null) {
				// The strip is cut to the track width, so a wider image never draws past right.
				g.drawRegion(image, 0, 0, Math.min(image.getWidth(), right - left), 1, Sprite.TRANS_NONE, left + dx, y + dy, 0);
			} else {
				// Right is exclusive, so the line ends at right - 1.
				g.drawLine(left + dx, y + dy, right - 1 + dx, y + dy);
			}
		}
	}
}
