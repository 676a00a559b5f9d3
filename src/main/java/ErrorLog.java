/**
 * The failures since the errors were last cleared, one a line.
 */
final class ErrorLog {
	static StringBuffer buffer = null;

	static void add(String line) {
		// Created on first use, so null means no failures have been logged.
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		buffer.append(line).append('\n');
	}
}
