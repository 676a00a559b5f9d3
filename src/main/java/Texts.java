/*
 * Holds the static table of interface strings and the stored language header, loaded from the
 * "Languages" record store at start-up or replaced by a new pack. Record 1 holds version, language
 * id and text direction; record 2 holds the pack: a count, then length-prefixed strings, read
 * through a ResponseParser started on its own thread. Without a version 2 pack, DefaultStrings
 * fills in built-in text. After every successful load the application's commands are rebuilt so
 * that labels use the new strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Message translations and localization
 */

class Texts {

	/**
	 * All three are updated together from record 1 or by saveLanguage.
	 */
	public static int version = -1;
	public static int languageId = -1;
	public static byte textDirection = 0;

	private static ResponseParser reader;

	/**
	 * Starts with 261 slots; loadStrings replaces it when a pack has a different count.
	 */
	static String[] strings = null;

	static {
		strings = new String[261];
	}

	/**
	 * An index out of range, or an unset entry, yields an empty string.
	 */
	public static String text(int i) {
		String message = null;
		try {
			if (strings != null) {
				message = strings[i];
			}
		} catch (Exception e) {}
		if (message == null) {
			message = "";
		}
		return message;
	}

	private static String readString() {
		int length = readVarInt();
		byte[] buffer = new byte[length];
		reader.readFully(buffer);
		return Encoder.decode(buffer);
	}

	/**
	 * The parser's run method starts on a new thread while this thread reads from it. The parser
	 * is closed and dropped afterwards, so each load needs a fresh one.
	 */
	private static void loadStrings(int limit) {
		reader.reset();
		reader.setLimit(limit);
		new Thread(reader).start();
		int elementCount = readVarInt();
		if (strings == null || elementCount != strings.length) {
			strings = new String[elementCount];
		}
		for (int i = 0; i < elementCount; ++i) {
			strings[i] = readString();
		}
		reader.close();
		reader = null;
	}

	/**
	 * Big-endian groups of 7 bits, where a set high bit marks the last byte. Bytes 0x01 then 0x85
	 * give (1 << 7) | 5 = 133.
	 */
	private static int readVarInt() {
		int x = 0;
		byte b;
		do {
			b = reader.readByte();
			x = (x << 7) | b & 0x7F;
		} while ((b & 0x80) == 0);
		return x;
	}

	public static void init() {
		RecordStore language = null;
		try {
			language = RecordStore.openRecordStore("Languages", true);
			/* First RecordStore entry contains header info. */
			if (language.getNumRecords() > 1) {
				byte[] buffer = language.getRecord(1);
				DataInputStream langHeader = new DataInputStream(
					new ByteArrayInputStream(buffer)
				);
				version = langHeader.readInt();
				languageId = langHeader.readInt();
				textDirection = langHeader.readByte();
				langHeader.close();
				if (version == 2) {
					/* Second record contains the strings, read on another Thread. */
					byte[] toLoad = language.getRecord(2);
					reader = new ResponseParser(new ByteArrayInputStream(toLoad));
					reader.buffer = null;
					loadStrings(toLoad.length);
					THJava.instance.rebuildCommands();
				} else {
					DefaultStrings.loadDefaults();
					THJava.instance.rebuildCommands();
					// Without stored strings, bit 4 of Settings.flags is cleared; saveLanguage sets
					// it.
					Settings.flags &= ~4;
				}
			} else {
				DefaultStrings.loadDefaults();
				THJava.instance.rebuildCommands();
				Settings.flags &= ~4;
			}
		} catch (Exception e) {
		}
		try {
			if (language != null) {
				language.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the stored pack, then loads it at once. Any exception ends the attempt silently.
	 */
	public static void saveLanguage(byte[] data, int id, byte direction) {
		try {
			// A fresh store gives the header record id 1 and the strings record id 2, matching
			// init.
			RecordStore.deleteRecordStore("Languages");
		} catch (Exception e) {}
		try {

			int version = 2;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
			DataOutputStream header = new DataOutputStream(baos);
			header.writeInt(version);
			header.writeInt(id);
			header.writeByte(direction);
			header.flush();
			RecordStore language = RecordStore.openRecordStore("Languages", true);
			int avail = language.getSizeAvailable();
			// Asks for 100 bytes more than the pack. With a 5000-byte pack and 3000 available, the
			// shortfall is 2100; after a full-store failure it asks for 4200 and retries once in a
			// new store.
			int required = data.length + 100;
			int shortfall = required - avail;
			if (shortfall > 0) {
				THJava.checkHistoryLimit(shortfall);
			}
			try {
				language.addRecord(baos.toByteArray(), 0, baos.size());
				language.addRecord(data, 0, data.length);
			} catch (RecordStoreFullException rs) {
				THJava.checkHistoryLimit(shortfall << 1);
				language.closeRecordStore();
				RecordStore.deleteRecordStore("Languages");
				language = RecordStore.openRecordStore("Languages", true);
				language.addRecord(baos.toByteArray(), 0, baos.size());
				language.addRecord(data, 0, data.length);
			}
			language.closeRecordStore();
			languageId = id;
			textDirection = direction;
			Texts.version = version;
			// Closes a parser left from an earlier load before creating a new one.
			if (reader != null) {
				reader.close();
			}
			reader = new ResponseParser(new ByteArrayInputStream(data));
			reader.buffer = null;
			loadStrings(data.length);
			// Marks that a stored language is in use, the opposite of the clearing done in init.
			Settings.flags |= 4;
			THJava.instance.rebuildCommands();
			header.close();
		} catch (Exception e) {
		}
	}
}
