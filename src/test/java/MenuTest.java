/*
 * Drives a started app whose terms are accepted through the Phone helper: soft keys, directional
 * actions, number keys and pointer events. Each test then checks the static menu state in
 * Notifier, the soft-key labels, the shown page and the query text Phone.last gives after
 * Phone.request. Private Menu fields (scrollOffset, x, y, scrollBar) are read by reflection to
 * check where rows are placed and how far the menu scrolled.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    THJava app;

    @Before
    public void startAndAccept() throws Exception {
        app = Phone.accepted();
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuAndUpWrapsToExitWhichEndsTheMidlet() throws Exception {
        MidpTestSupport.APP_PROPERTIES.setProperty("MIDlet-Version", "1.2");
        Phone.softKey(0);
        assertNotNull(Notifier.topMenu);
        assertEquals("Select", Phone.label(0));
        assertEquals("Cancel", Phone.label(1));
        // Up from the first row wraps to the last, row 7, whose action sends <QT>;
        // RequestTask.started stays false for that request.
        Phone.action(Canvas.UP);
        assertEquals(7, Notifier.topMenu.selectedIndex);
        Phone.request(() -> Phone.action(Canvas.FIRE));
        assertTrue(Phone.last().startsWith("<QT>"));
        assertFalse(RequestTask.started);
    }

    @Test
    public void aSubmenuOpensBesideItsRowClosesWithLeftAndAcceleratorsFire() throws Exception {
        Phone.softKey(0);
        Menu top = Notifier.topMenu;
        // Two downs select row 2; right opens its submenu as nextMenu and makes it current, and
        // left closes it again.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
        assertSame(top.nextMenu, Notifier.currentMenu);
        assertEquals(top.selectedIndex, 2);
        Phone.action(Canvas.LEFT);
        assertNull(top.nextMenu);
        assertSame(top, Notifier.currentMenu);

        // Key 1 reopens the submenu, and star fires an entry that closes every menu and shows the
        // history list, a page of state 1.
        Phone.key(Canvas.KEY_NUM1);
        assertSame(top.nextMenu, Notifier.currentMenu);
        Phone.key(Canvas.KEY_STAR);
        assertNull(Notifier.topMenu);
        assertEquals(1, Session.page.state);
        assertEquals("History", Monitor.pageTitle);
    }

    @Test
    public void cancelClosesTheMenuAndBringsTheDefaultSoftKeysBack() throws Exception {
        Phone.softKey(0);
        // handleDrag returns false for a menu whose rows all fit.
        assertFalse("a menu that fits takes no drags", Notifier.topMenu.handleDrag(10, 10));
        Phone.softKey(1);
        assertNull(Notifier.topMenu);
        assertEquals("Menu", Phone.label(0));
        assertEquals("Back", Phone.label(1));
    }

    @Test
    public void aLongMenuScrollsWithTheSelectionAndATapFiresTheRowUnderIt() throws Exception {
        // Twelve bookmarks plus the entry after them give 13 rows, more than maxHeight holds;
        // command 34 opens this menu.
        for (int i = 0; i < 12; i++) {
            Phone.bookmark("mark " + i, "site" + i);
        }
        app.handleCommand(34);
        Menu menu = Notifier.topMenu;
        assertTrue(menu.contentHeight > menu.maxHeight);
        Field offset = Menu.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        Phone.action(Canvas.UP);
        assertEquals(12, menu.selectedIndex);
        // With the last row selected, the offset is the overflow plus 2; wrapping down to row 0
        // scrolls back to 0.
        assertEquals(menu.contentHeight - menu.maxHeight + 2, offset.get(menu));
        Phone.action(Canvas.DOWN);
        assertEquals(0, offset.get(menu));

        Field x = Menu.class.getDeclaredField("x");
        Field y = Menu.class.getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        int left = (Integer) x.get(menu) + 10;
        int top = (Integer) y.get(menu);
        Field bar = Menu.class.getDeclaredField("scrollBar");
        bar.setAccessible(true);
        assertTrue(((ScrollBar) bar.get(menu)).right <= app.getCanvas().width);
        // A 16-pixel upward drag scrolls by whole rows: the offset is a nonzero multiple of
        // itemHeight.
        app.getCanvas().pointerPressed(left, top + 80);
        app.getCanvas().pointerDragged(left, top + 80);
        app.getCanvas().pointerDragged(left, top + 64);
        int rows = (Integer) offset.get(menu) / Menu.itemHeight;
        assertTrue(rows > 0);
        assertEquals(rows * Menu.itemHeight, offset.get(menu));
        app.getCanvas().pointerReleased(left, top + 64);
        // A tap in the middle of the top visible row fires the bookmark at index rows, so the
        // scrolled-off row count picks the site.
        Phone.request(() -> app.getCanvas().pointerReleased(left, top + 2 + Menu.itemHeight / 2));
        assertTrue(Phone.last().endsWith("<url site" + rows + ">\r\n"));
        assertEquals("site" + rows, Session.page.anchor);

        app.handleCommand(34);
        // Up selects the entry after the bookmarks and scrolls it to the bottom; a release on the
        // menu's last pixel fires it and shows the history list.
        Phone.action(Canvas.UP);
        app.getCanvas().pointerReleased(left, top + Notifier.topMenu.maxHeight - 1);
        assertEquals("History", Monitor.pageTitle);

        // With 117 bookmarks a 10-pixel drag still moves the offset above 0.
        for (int i = 12; i < 117; i++) {
            Phone.bookmark("mark " + i, "site" + i);
        }
        app.handleCommand(34);
        app.getCanvas().pointerPressed(left, top + 80);
        app.getCanvas().pointerDragged(left, top + 80);
        app.getCanvas().pointerDragged(left, top + 70);
        assertTrue((Integer) offset.get(Notifier.topMenu) > 0);
    }

    @Test
    public void theFavoritesMenuOpensABookmarkAndItsAddEntryShowsTheHistory() throws Exception {
        Phone.bookmark("news", "news.example");
        app.handleCommand(34);
        Phone.request(() -> Phone.action(Canvas.FIRE));
        assertEquals("news.example", Session.page.anchor);

        app.handleCommand(34);
        // The row after the single bookmark opens the history list in proxy mode.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals("History", Monitor.pageTitle);
        assertTrue(THJava.proxyMode);
    }

    @Test
    public void theNodeMenuShowsTheEntriesAtTheNodeWithTheFooterPreselected() throws Exception {
        // Focus lands on a link; star opens the node menu at the node's screen y, link.y − originY
        // + padY, with the footer row 1 selected, and row 0 sends <url home>.
        Phone.follow(1);
        Phone.action(Canvas.DOWN);
        Node link = app.getCanvas().focus();
        Phone.key(Canvas.KEY_STAR);
        Menu menu = Notifier.topMenu;
        assertEquals(1, menu.selectedIndex);
        Field y = Menu.class.getDeclaredField("y");
        y.setAccessible(true);
        assertEquals(link.y - app.getCanvas().originY + app.getCanvas().padY, y.get(menu));
        Phone.action(Canvas.UP);
        Phone.request(() -> Phone.action(Canvas.FIRE));
        assertTrue(Phone.last().endsWith("<url home>\r\n"));
    }

    @Test
    public void aFailedRequestRaisesAnAlertWhoseRecoveryMenuSendsItAgain() throws Exception {
        int port = Phone.server.getAddress().getPort();
        // Port 1 makes command 7 fail; run's catch sets errorKind 2 and keeps the query for retry.
        // The menu opens over the alert, and firing its first row after the port is restored sends
        // the query again, which holds <RF>, and dismisses the alert.
        Settings.proxyHost = "127.0.0.1:1";
        Phone.request(() -> app.handleCommand(7));
        assertEquals(2, Recovery.errorKind);
        assertEquals("Menu", Phone.label(0));
        Phone.softKey(0);
        assertSame(Alerts.active, Monitor.overlay);
        assertNotNull(Notifier.topMenu);
        Settings.proxyHost = "127.0.0.1:" + port;
        Phone.request(() -> Phone.action(Canvas.FIRE));
        assertNull(Alerts.active);
        assertTrue(Phone.last().contains("<RF>"));
    }

    @Test
    public void rowsArePlacedAtTheirPositionAndOnlyATallMenuGetsAScrollBar() throws Exception {
        // A menu of 3 rows takes a row at position 0 but gives null for position 5; its content
        // fits, so maxHeight equals contentHeight.
        Menu menu = new Menu(3, 0, Layout.menuY, false);
        assertNotNull(menu.add(7, "a", 0, null));
        assertNull(menu.add(8, "b", 5, null));
        assertEquals(menu.contentHeight, menu.maxHeight);
        Notifier.display(menu);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        assertEquals(0, menu.selectedIndex);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Field x = Menu.class.getDeclaredField("x");
        Field y = Menu.class.getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        // The release lands near the bottom, on a row that holds no entry, and leaves the menu
        // open.
        app.getCanvas().pointerReleased((Integer) x.get(menu) + 5, (Integer) y.get(menu) + menu.maxHeight - 8);
        assertSame("empty rows do nothing", menu, Notifier.topMenu);
    }
}
