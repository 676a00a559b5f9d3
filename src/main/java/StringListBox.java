/*
 * A form control holding a list of strings parsed from a byte buffer. It draws either an open
 * list, scrolled to keep the selection in view and highlighted, or a one-line box showing the
 * selected string next to a square button. Drawing uses Session's shared graphics and encoder,
 * offset by the callback's scroll offsets. A tap inside opens an ItemMenu on it, and serialize
 * writes its tag with the mode and selected index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StringListBox extends ListBase {

	boolean listMode;

	/**
	 * Selected index in the data vector.
	 */

	short selectedItem;

	/**
	 * The strings we display.
	 */

	Vector items = new Vector();

	/**
	 * The font used to draw the items in the list.
	 */

	Encoder itemFont;

	/**
	 * listMode true draws a single-line box with a button square; false draws
	 * the open list.
	 */
	public StringListBox(int x, int y, int width, int height, byte[] data, int selectedItem, Callback callback, boolean listMode) {
		super();
		// paintItems draws with Session.textEncoder, not with this field.
		itemFont = Session.defaultEncoder;
		this.listMode = listMode;
		if (data != null) {
			parseItems(data);
		}
		setBounds(x, y, width, height);
		this.selectedItem = (short) selectedItem;
		this.callback = callback;
		style = 1;
	}

	/**
	 * Items are UTF-8 runs, each ended by byte -2. Empty runs and bytes after the last separator
	 * are dropped, and a run that fails to decode is added as an empty string. For example, "a",
	 * -2, -2, "bc", -2 gives "a" and "bc".
	 */
	private void parseItems(byte[] data) {
		String value;
		int start = 0;
		for (int i = 0; i < data.length; ++i) {
			/* -2 separates the items. */
			if (data[i] == -2) {
				value = "";
				if (i > start) {
					try {
						value = new String(data, start, i - start, "UTF-8");
					} catch (Exception e) {
					}
					items.addElement(value);
				}
				start = i + 1;
			}
		}
	}

	final void paintItems() {
		Graphics g = Session.graphics;	
		Encoder font = Session.textEncoder;	
		
		int fx = x - callback.getOffsetX();
		int fy = y - callback.getOffsetY();
		int w = width();
		int h = height();

		int orgColor = g.getColor();

		if (!listMode) {

			/* Fill with white. */

			g.setColor(0xFFFFFF);
			Monitor.fillRect(fx, fy, w, h, g);
			
			/* Draw outline. */
			
			g.setColor(0x7F9DB9);
			g.drawRect(fx, fy, w - 1, h - 1);
			
			int color;

			/* Draw items. */

			g.setColor(0xF6F6F6);

			Session.saveClip();
			g.clipRect(fx, fy, w, h);

			int itemCount = items.size();
			// Number of whole rows that fit in the box.
			int pageInc = h / font.getRowHeight();

			// some heuristic magic to ensure maximal use of the box
			int centred = selectedItem >= pageInc ? selectedItem - pageInc + pageInc / 2 + 1 : 0;
			int first = Math.max(Math.min(centred, itemCount-pageInc-1), 0);

			// Draws every row from first to the end; the clip hides the rows below the box.
			for (int j = first, row = 0; j < itemCount; ++j) {
				String item = (String)items.elementAt(j);
				color = 0x000000;

				if (selectedItem == j) {
					g.setColor(0x316AC5);
					Monitor.fillRect(fx + 1, 1 + fy + row * font.getRowHeight(), w - 3, font.getRowHeight() + 1, g);
					color = 0xFFFFFF;
				}

				g.setColor(color);
				font.drawString(g, item, fx + 3, 1 + fy + row * font.getRowHeight() + font.ascent());
				++row;
			}

			Session.restoreClip();

		} else {

			// Shows a single space when the list is empty.
			String text = items.size() > 0 ? (String) items.elementAt(selectedItem) : " ";

			/* Fill with white. */

			g.setColor(0xFFFFFF);
			Monitor.fillRect(fx, fy, w, h, g);

			/* Draw outline. */

			g.setColor(0x7F9DB9);
			g.drawRect(fx, fy, w - 1, h - 1);
			// Divider for the square button, whose side equals the box height, at the right edge.
			g.drawLine(fx + w - h, fy, fx + w - h, fy + h - 1);

			Notifier.fillGradient(g, fx + w - h + 1, fy + 1, h - 2, h - 2, 0xFFC3C3C3, 0xFF4B4B4E, 0, 0, 0);
			Notifier.drawFrame(Session.graphics, fx + w - h + 1, fy + 1, h - 2, h - 2);

			Session.saveClip();
			g.clipRect(fx, fy, w - h, h);
			g.setColor(0x000000);
			font.drawString(g, text, fx + 2, fy + 1 + font.ascent());
			Session.restoreClip();
		}
		// While the canvas has pending changes and the monitor is active, each paint reports this
		// control to the canvas.
		if (THJava.instance.getCanvas().pendingCount != 0 && Monitor.active) {
			THJava.instance.getCanvas().notifyChanged(this, 0, null);
		}
		g.setColor(orgColor);
	}

	final boolean handlePointerEvent(int x, int y) {
		// While a request is running, events are consumed and ignored.
		if (RequestTask.busy) {
			return true;
		}

		if (!Monitor.locked && contains(x, y)) {
			new ItemMenu(this).show();
			return true;
		}
		return false;
	}

	/**
	 * For example, listMode true with selection 3 gives the tag followed by "<dm,3>" and CRLF.
	 */
	final String serialize() {
		return getTag()
			+ (listMode ? "<dm," : "<lm,")
			+ selectedItem
			+ ">\r\n";
	}
}
