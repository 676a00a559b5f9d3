/**
 * The y that menus are placed above; Monitor.prepare sets both to the top of the soft-key bar.
 */
final class Layout {
	static int defaultMenuWidth = 0;
	static int menuWidth = 0;
}
