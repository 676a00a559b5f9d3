/**
 * A saved clip rectangle.
 */
final class ClipRegion {
	short left;
	short right;
	int top;
	int bottom;

	ClipRegion(int x, int y, int width, int height) {
		// The horizontal edges are cast to short and wrap outside -32768 to 32767; the vertical
		// edges keep the full int range.
		left = (short) x;
		right = (short) (x + width);
		top = y;
		bottom = y + height;
	}

	int width() {
		return right - left;
	}

	int height() {
		return bottom - top;
	}
}
