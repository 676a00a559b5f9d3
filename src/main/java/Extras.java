/**
 * The list that an address entered in proxy mode is added to.
 */
final class Extras {
	/**
	 * Null means entered addresses are not added; ActionTask clears it after one add.
	 */
	static Options sel = null;
}
