/**
 * Progress of the running request, in percent, and the guard set by the idle step.
 */
final class Flags {
	/**
	 * Set by THJava.onIdle; cleared by command 6 or when the request ends.
	 */
	static boolean guard = false;

	int total = 0;
	int offset = 0;

	/**
	 * The total at the last paint.
	 */
	int lastShown = 0;

	void setPos(int position) {
		// Sets total only; offset is left unchanged.
		total = position;
	}
}
