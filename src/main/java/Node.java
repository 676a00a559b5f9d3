import javax.microedition.lcdui.Graphics;

/**
 * An element of the page tree. A leaf is a line of text, and a link when link is above 0.
 */
class Node {
	int x;
	int y;

	/**
	 * The height taken in the owner; the owner gives it back in removeChild.
	 */
	int size;

	Callback owner;

	String text;

	/**
	 * The id the server gave a link or a list box; 0 for plain text.
	 */
	int link;

	/**
	 * The address a link opens outside the browser.
	 */
	String url;

	void paint(Graphics g) {
		Encoder font = Session.textEncoder;
		// The text is wrapped at the view width, as relayout wraps it, so its lines fill the
		// height given in size.
		String[] lines = Utils.wrap(text, THJava.instance.getCanvas().viewWidth(), font.font);
		int left = x - owner.getOffsetX();
		int top = y - owner.getOffsetY();
		g.setColor(link > 0 ? 0x0000CC : 0x000000);
		for (int i = 0; i < lines.length; i++) {
			// base is the baseline, and the link underline runs one pixel below it.
			int base = top + i * font.getRowHeight() + font.ascent();
			font.drawString(g, lines[i], left, base);
			if (link > 0) {
				g.drawLine(left, base + 1, left + font.stringWidth(lines[i]), base + 1);
			}
		}
	}
}
