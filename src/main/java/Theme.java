import javax.microedition.lcdui.Font;

/**
 * Menu look. Monitor.prepare sets the screen-dependent values.
 */
final class Theme {
	/**
	 * The menu line height adds 4 pixels to this font's height; a 14-pixel font gives 18-pixel
	 * rows.
	 */
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font charFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Row height of menus that have no owner encoder.
	 */
	static int lineHeight = font.getHeight() + 4;

	/**
	 * Top of the soft-key bar.
	 */
	static int bottomY = 0;

	/**
	 * Lowest y a menu may reach.
	 */
	static int maxY = 0;

	/**
	 * Left inset of the scroll bar inside a row.
	 */
	static int offsetX = 0;
}
