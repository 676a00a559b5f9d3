/**
 * The entry under the cursor while a list is shown in proxy mode.
 */
final class Holder {
	static Holder current = null;

	/**
	 * 0 for a stored entry.
	 */
	int kind;

	Record record;

	Holder(int kind, Record record) {
		// kind 0 marks a stored entry.
		this.kind = kind;
		this.record = record;
	}
}
