import java.util.TimerTask;

/**
 * Kind 0 is the idle step, run 2 s after startIdleTimer while a request is still going on; kind
 * 1 is the periodic memory trim.
 */
final class Ticker extends TimerTask {
	/**
	 * Bit 1 is set while the idle timer is armed.
	 */
	static int flags = 0;

	private int kind;

	Ticker(int kind) {
		this.kind = kind;
	}

	public void run() {
		// Any kind other than 1 runs the idle step.
		if (kind == 1) {
			THJava.trimCache();
		} else {
			// Both conditions are tested, and onIdle called, under the RequestTask class lock, so
			// code holding that lock cannot change them in between.
			synchronized (RequestTask.class) {
				if ((flags & 1) != 0 && RequestTask.busy) {
					THJava.instance.onIdle();
					// The Stop label set on this thread is drawn at once.
					THJava.instance.getCanvas().repaint();
				}
			}
		}
	}
}
