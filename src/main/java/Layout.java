/**
 * The y that menus are placed above; Monitor.prepare sets both to the top of the soft-key bar.
 */
final class Layout {
	static int defaultMenuY = 0;
	static int menuY = 0;
}
