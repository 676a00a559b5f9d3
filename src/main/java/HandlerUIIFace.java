/**
 * What the application hands to HandlerUI.
 */
interface HandlerUIIFace {
	void startPoint();
}
