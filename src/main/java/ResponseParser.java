import java.io.InputStream;

/**
 * Reads an answer: its thread fills buffer from the stream while the reader takes bytes out,
 * waiting for those not yet read. Numbers are varints of seven bits a byte, the most significant
 * group first, with the high bit set on the last byte; strings are a varint length and UTF-8.
 */
final class ResponseParser implements Runnable {
	/**
	 * Filled by run on the parser's own thread and read by readByte; setLimit replaces it with a
	 * new array of limit bytes.
	 */
	byte[] buffer = null;

	private InputStream in;
	private int limit = 0;
	private int filled = 0;
	private int position = 0;
	private boolean done = false;

	ResponseParser(InputStream in) {
		this.in = in;
	}

	/**
	 * Limit and buffer are kept, so setLimit has to follow before a new run.
	 */
	void reset() {
		filled = 0;
		position = 0;
		done = false;
	}

	/**
	 * The number of bytes to read.
	 */
	void setLimit(int limit) {
		this.limit = limit;
		buffer = new byte[limit];
	}

	public void run() {
		try {
			int n;
			// Ends when limit bytes are in, or when read returns 0 or -1; a read error ends it
			// too.
			while (filled < limit && (n = in.read(buffer, filled, limit - filled)) > 0) {
				// Holding the lock while raising filled lets readByte see the new count, and
				// notifyAll wakes it.
				synchronized (this) {
					filled += n;
					notifyAll();
				}
			}
		} catch (Exception e) {
		}
		// Done is set even after an error, so a waiting reader wakes and throws.
		synchronized (this) {
			done = true;
			notifyAll();
		}
	}

	/**
	 * Reading past the end of the answer throws.
	 */
	synchronized byte readByte() {
		while (position >= filled && !done) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		if (position >= filled) {
			throw new IllegalStateException("answer ends early");
		}
		return buffer[position++];
	}

	void readFully(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = readByte();
		}
	}

	int readVarInt() {
		int x = 0;
		byte b;
		do {
			b = readByte();
			// & binds tighter than |, so only the low seven bits are added; a lone 0x85 gives 5.
			x = (x << 7) | b & 0x7F;
		} while ((b & 0x80) == 0);
		return x;
	}

	byte[] readBytes() {
		// A length past the bytes left ends in readByte's exception.
		byte[] data = new byte[readVarInt()];
		readFully(data);
		return data;
	}

	String readString() {
		return Encoder.decode(readBytes());
	}

	void close() {
		done = true;
		try {
			in.close();
		} catch (Exception e) {
		}
	}
}
