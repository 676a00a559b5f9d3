import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page font, and the text codec. Each font size 1 to 5 uses three glyph slots; size 1 takes 8,
 * 9 and 10, the slots of the default size tag that THJava.checkHistoryLimit queues.
 */
final class Encoder {
	/**
	 * The slots of the sizes loaded so far, up to the first zero.
	 */
	private static int[] loaded = new int[16];

	Font font;

	Encoder(int size) {
		// Sizes up to 2 are small, 3 is medium, and anything larger is large.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size <= 2 ? Font.SIZE_SMALL : (size == 3 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
		load(size);
	}

	static int slot(int size, int i) {
		// For example, size 2 and i 0 give slot 11.
		return 5 + 3 * size + i;
	}

	/**
	 * Row 0 is the page font; row n is the font of language pack n - 1, which uses the same
	 * loaded slots.
	 */
	static int[][] slots() {
		int[][] rows = new int[1 + AppInfo.languagePacks.size()][];
		for (int i = 0; i < rows.length; i++) {
			// Every row is the same array, so a change shows in all rows; reset replaces the
			// array, and rows fetched earlier keep the old one.
			rows[i] = loaded;
		}
		return rows;
	}

	private static void load(int size) {
		int end = 0;
		// For sizes 1 to 5, at most 15 of the 16 entries fill, so a zero always ends the scan.
		while (loaded[end] != 0) {
			// A size counts as loaded when its first slot is present.
			if (loaded[end++] == slot(size, 0)) {
				return;
			}
		}
		for (int i = 0; i < 3; i++) {
			loaded[end + i] = slot(size, i);
		}
	}

	/**
	 * Keeps the slots of one size only.
	 */
	static void trim(int size) {
		reset();
		load(size);
	}

	static void reset() {
		loaded = new int[16];
	}

	static String decode(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			// An unsupported encoding yields an empty string.
			return "";
		}
	}

	static String toText(byte[] data) {
		return decode(data);
	}

	int ascent() {
		return font.getBaselinePosition();
	}

	int getLineHeight() {
		return font.getHeight();
	}

	int getRowHeight() {
		return font.getHeight() + 2;
	}

	int stringWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * y is the baseline.
	 */
	void drawString(Graphics g, String text, int x, int y) {
		g.setFont(font);
		g.drawString(text, x, y, Graphics.BASELINE | Graphics.LEFT);
	}
}
