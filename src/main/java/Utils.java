import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

final class Utils {

	/**
	 * Cuts characters off the end until the text plus the ellipsis fits maxWidth. A text that
	 * fits is returned unchanged.
	 */
	static String truncate(String text, int maxWidth, Font font, int ellipsisWidth) {
		if (text == null || font.stringWidth(text) <= maxWidth) {
			return text;
		}
		int end = text.length();
		// When even one character plus the ellipsis is too wide, end reaches 0 and the result is
		// "...".
		while (end > 0 && font.substringWidth(text, 0, end) + ellipsisWidth > maxWidth) {
			end--;
		}
		// The ellipsis width is the caller's figure, not measured from this "...".
		return text.substring(0, end) + "...";
	}

	/**
	 * Breaks the text at spaces into lines no wider than width; a word wider than that stands on
	 * a line of its own. Null gives no lines.
	 */
	static String[] wrap(String text, int width, Font font) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (text != null && start < text.length()) {
			// Two spaces in a row give an empty word, which stays as a double space; leading
			// spaces are dropped.
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			// Skipping past the space; at the end of the text this passes length and ends the
			// loop.
			start = end + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Each store holds one record; a missing store gives null.
	 */
	static DataInputStream read(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			// Only record 1 is read; any other records in the store are ignored.
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	static void write(String store, ByteArrayOutputStream data) {
		try {
			try {
				// Deleting first gives the new record id 1 again, the id read uses. A missing
				// store makes the delete throw, and that is ignored.
				RecordStore.deleteRecordStore(store);
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore(store, true);
			rs.addRecord(data.toByteArray(), 0, data.size());
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static void writeRecords(DataOutputStream out, Vector records) throws Exception {
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			Record r = (Record) records.elementAt(i);
			out.writeInt(r.type);
			// Null title or url is written as "", so it reads back as "" and not null.
			out.writeUTF(r.title == null ? "" : r.title);
			out.writeUTF(r.url == null ? "" : r.url);
		}
	}

	static void readRecords(DataInputStream in, Vector records) throws Exception {
		// The vector is emptied first, so a read that fails partway leaves only the records read
		// so far.
		records.removeAllElements();
		// The count comes first; zero or a negative count reads no records.
		for (int n = in.readInt(); n > 0; n--) {
			Record r = new Record();
			r.type = in.readInt();
			r.title = in.readUTF();
			r.url = in.readUTF();
			records.addElement(r);
		}
	}
}
