/*
 * Loads and saves the settings as one record in the store "Settings", through Utils.read and
 * Utils.write. The record is a DataOutputStream sequence of fixed order, including
 * Session.shownList, so that load must read fields in the same order save writes them. A missing
 * store leaves the static defaults in place, and save replaces the whole store each time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Settings kept in the record store "Settings". Bit 1 of flags marks the accepted terms, bit 4 a
 * stored language.
 */
final class Settings {
	static int flags = 0;
	static byte fontSize = 1;
	static boolean fzFlag = false;
	static boolean autoLoad = false;
	static int lpMode = 0;
	static int mode = 0;
	static int rotation = 1;
	static int selectedIndex = 0;
	static int sessionMode = 0;
	static String userAgent = null;
	static String proxyHost = null;
	static String serverMessage = null;
	static long lastTimestamp = 0L;

	/**
	 * Without a stored record every value keeps its default.
	 */
	static void load() {
		DataInputStream in = Utils.read("Settings");
		if (in == null) {
			return;
		}
		try {
			// Any read that fails, such as on a shorter record, ends load there: the fields read
			// so far keep their new values and the rest keep what they held.
			flags = in.readInt();
			fontSize = in.readByte();
			fzFlag = in.readBoolean();
			autoLoad = in.readBoolean();
			lpMode = in.readInt();
			mode = in.readInt();
			rotation = in.readInt();
			selectedIndex = in.readInt();
			sessionMode = in.readInt();
			Session.shownList = in.readInt();
			userAgent = in.readUTF();
			proxyHost = in.readUTF();
			lastTimestamp = in.readLong();
		} catch (Exception e) {
		}
	}

	static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(flags);
			out.writeByte(fontSize);
			out.writeBoolean(fzFlag);
			out.writeBoolean(autoLoad);
			out.writeInt(lpMode);
			out.writeInt(mode);
			out.writeInt(rotation);
			out.writeInt(selectedIndex);
			out.writeInt(sessionMode);
			out.writeInt(Session.shownList);
			// Null is written as an empty string, so after the next load these hold "" rather than
			// null.
			out.writeUTF(userAgent == null ? "" : userAgent);
			out.writeUTF(proxyHost == null ? "" : proxyHost);
			out.writeLong(lastTimestamp);
		} catch (Exception e) {
		}
		// This runs even if a write above threw, storing only the bytes written until then.
		Utils.write("Settings", bytes);
	}

	static void setUserAgent(String agent) {
		userAgent = agent;
		save();
	}
}
