/*
 * Tests of settings lists, font sizes, alerts, problem reports, history, favorites, persistence
 * across exits and pauses, outside addresses, request progress and memory recovery, mostly from a
 * phone on the accepted home page. Settings are chosen by numbered commands and list picks, and
 * results are read from the static fields of Settings, Session, Alerts and Monitor and from what
 * the server received. Tree, pruned and leaf build small node trees whose removal order
 * reclaimMemory records.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

public class StateTest {
    THJava app;

    @Before
    public void startAndAccept() throws Exception {
        app = Phone.accepted();
    }

    @Test
    public void choiceListsStoreTheirPicksByTheReverseOfTheirPreselection() throws Exception {
        // Picking entry 1 of the list from command 11 stores 1 as it is.
        app.handleCommand(11);
        Phone.pick(1);
        assertEquals(1, Settings.selectedIndex);
        app.handleCommand(32);
        // The list from command 32 opens on entry 3; picking 0 stores lpMode 1 and reopening
        // preselects 0, while picking 3 stores lpMode 0.
        assertEquals(3, ((List) Phone.screen()).getSelectedIndex());
        Phone.pick(0);
        assertEquals(1, Settings.lpMode);
        app.handleCommand(32);
        assertEquals(0, ((List) Phone.screen()).getSelectedIndex());
        Phone.pick(3);
        assertEquals(0, Settings.lpMode);
        app.handleCommand(38);
        // In the list from command 38, picking entry 2 stores rotation 3.
        Phone.pick(2);
        assertEquals(3, Settings.rotation);
        app.handleCommand(144);
        assertEquals("Latin", ((List) Phone.screen()).getString(0));
        Phone.command(Command.BACK);
        assertSame(app.getCanvas(), Phone.screen());
    }

    @Test
    public void aPickedFontSizeIsAskedForDrawnAndKeptAndAListIsRedrawnInIt() throws Exception {
        int small = Session.textEncoder.getRowHeight();
        // A second language pack makes the font-size request send one LP line per pack, 1 and 2.
        AppInfo.languagePacks.addElement(new Item(2, "Greek"));
        app.handleCommand(26);
        // Picking entry 2 sends FZ with 3 as its first value, then the LP lines, then the url of
        // the page.
        Phone.request(() -> Phone.pick(2));
        assertTrue(Phone.last().endsWith("<FZ,3,1,8,9,10>\r\n<LP 1 1 3 8 9 10>\r\n<LP 1 2 3 8 9 10>\r\n<url home>\r\n"));
        assertTrue(Phone.texts().contains("FZ: 3,1,8,9,10"));
        int medium = Session.textEncoder.getRowHeight();
        assertTrue(medium > small);
        // The second node of the reloaded page takes the new row height as its size.
        assertEquals(medium, ((Node) Session.page.root.children.elementAt(1)).size);
        app = Phone.restart();
        // The picked size is kept across a restart, and the list reopens on entry 2.
        assertEquals(medium, Session.textEncoder.getRowHeight());
        app.handleCommand(26);
        assertEquals(2, ((List) Phone.screen()).getSelectedIndex());

        app.handleCommand(24);
        // Picking entry 0 of the history list sends an FO line and shows the History page in the
        // small size.
        Phone.request(() -> Phone.pick(0));
        assertTrue(Phone.last().endsWith("<FO,null>\r\n"));
        assertEquals("History", Monitor.pageTitle);
        assertEquals(small, ((Node) Session.page.root.children.elementAt(0)).size);
        app.handleCommand(26);
        // Picking the size again while the history list is shown redraws it in the medium size.
        Phone.pick(2);
        assertEquals(medium, ((Node) Session.page.root.children.elementAt(0)).size);
    }

    @Test
    public void alertsRunTheirCommandsAndANonDismissableOneStaysUntilCleared() throws Exception {
        app.handleCommand(12);
        // The second soft key cancels the clear confirmation without sending anything.
        Phone.softKey(1);
        assertNull(Monitor.overlay);
        assertEquals("Menu", Phone.label(0));

        // A node whose removeChild throws makes reclaimMemory fail, which should leave error kind
        // 1 and a Problem alert.
        Callback failing = new Callback() {
            void removeChild(Node node) {
                throw new IllegalStateException();
            }
        };
        leaf(failing, "x");
        Session.page.root.add(failing);
        THJava.reclaimMemory(Integer.MAX_VALUE, null);
        assertEquals(1, Recovery.errorKind);
        assertEquals("Problem", Alerts.active.title);
        // The Problem alert's first soft key opens a menu over it; the second closes only the
        // menu, and a second press clears the alert.
        Phone.softKey(0);
        assertNotNull(Notifier.topMenu);
        Phone.softKey(1);
        assertNull(Notifier.topMenu);
        assertSame(Alerts.active, Monitor.overlay);
        Phone.softKey(1);
        assertNull(Alerts.active);
        assertNull(Monitor.overlay);
    }

    @Test
    public void addedInformationGoesIntoTheProblemReport() throws Exception {
        Recovery.errorKind = 1;
        // Built not dismissable, so the alert stays as the overlay when its menu's text entry
        // returns to the canvas.
        Alerts.show("Problem", "", "Menu", 118, "Cancel", 120).dismissable = false;
        Phone.softKey(0);
        // The second entry of the alert's menu opens the text box for added information.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.await(TextBox.class).setString("it froze");
        Phone.command(Command.OK);
        assertSame(app.getCanvas(), Phone.screen());
        assertSame(Alerts.active, Monitor.overlay);
        app.handleCommand(98);
        // Command 98 shows the report as the page address, then the added text, each ending in a
        // newline.
        assertEquals("home\nit froze\n", Phone.await(TextBox.class).getString());
        // Command 122 clears both the alert and the error log buffer.
        app.handleCommand(122);
        assertNull(Alerts.active);
        assertNull(ErrorLog.buffer);
    }

    @Test
    public void theHistoryListsEveryPageLeftDeletesAndBackRestoresThePageWhereItWas() throws Exception {
        // Each follow(1) opens the page one link further, adding "/next" to the address.
        for (int i = 0; i < 3; i++) Phone.follow(1);
        Phone.action(Canvas.DOWN);
        int cursor = app.getCanvas().cursorY;
        app.handleCommand(24);
        java.util.List<String> urls = new ArrayList<>();
        for (Object record : Session.history.visited) urls.add(((Record) record).url);
        // The history keeps all four pages in the order they were visited, the one still shown
        // included.
        assertEquals(Arrays.asList("home", "home/next", "home/next/next", "home/next/next/next"), urls);
        assertEquals(4, Phone.texts().size());
        // One DOWN moves the selection to the "home" entry, which command 105 with the confirming
        // soft key deletes.
        Phone.action(Canvas.DOWN);
        assertEquals("home", Holder.current.record.url);
        app.handleCommand(105);
        Phone.softKey(0);
        assertEquals(3, Session.history.visited.size());
        assertEquals(3, Phone.texts().size());
        // Command 113 leaves the history and restores the last page with the cursor row saved
        // before the history was opened.
        app.handleCommand(113);
        assertFalse(THJava.proxyMode);
        assertEquals("Address: home/next/next/next", Phone.texts().get(0));
        assertEquals(cursor, app.getCanvas().cursorY);
    }

    @Test
    public void anAddressEnteredInTheFavoritesIsKeptAndDeleteAllEmptiesThem() throws Exception {
        app.handleCommand(8);
        // Command 106 on empty favorites only reports that the list is empty.
        app.handleCommand(106);
        assertEquals("The list is empty.", Alerts.active.body);
        Phone.softKey(0);
        // Command 3 opens address entry; the typed address is loaded and also stored as the first
        // bookmark.
        app.handleCommand(3);
        Phone.await(TextBox.class).setString("fav.example");
        Phone.request(() -> Phone.command(Command.OK));
        assertEquals("Address: fav.example", Phone.texts().get(0));
        assertEquals("fav.example", ((Record) Session.history.bookmarks.elementAt(0)).url);

        app.handleCommand(8);
        assertEquals("fav.example", Phone.texts().get(0));
        // Following the bookmark sends its url and leaves proxy mode off.
        Phone.follow(1);
        assertTrue(Phone.last().endsWith("<url fav.example>\r\n"));
        assertFalse(THJava.proxyMode);
        app.handleCommand(8);
        // With a bookmark stored, command 106 asks first, and confirming empties the list.
        app.handleCommand(106);
        assertEquals("Delete all favorites?", Alerts.active.body);
        Phone.softKey(0);
        assertEquals(0, Session.history.bookmarks.size());
    }

    @Test
    public void settingsAndListsSurviveAnExitAndTheNextStartResumesWithTheHistory() throws Exception {
        Phone.follow(1);
        app.handleCommand(11);
        Phone.pick(1);
        // Command 104 sends QT, which exits.
        Phone.request(() -> app.handleCommand(104));
        assertTrue(Phone.last().contains("<QT>"));

        // Restarting without a request resumes with the history list, so no query is sent; the
        // stored setting and both languages are reloaded.
        Phone.restart(false);
        assertEquals(1, Settings.selectedIndex);
        assertEquals(2, AppInfo.languages.size());
        assertTrue(THJava.proxyMode);
        assertEquals(Arrays.asList("home"), Phone.texts());
        Phone.request(() -> app.handleCommand(113));
        assertEquals("Address: home", Phone.texts().get(0));
    }

    @Test
    public void anOutsideAddressGoesToThePlatformAndTheTimestampIsSavedOrCleared() throws Exception {
        // Three DOWN presses and FIRE reach a link to an outside address, which goes to
        // platformRequest instead of the server.
        for (int i = 0; i < 3; i++) Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(Arrays.asList("http://home"), MidpTestSupport.PLATFORM_REQUESTS);
        assertNull(Session.platformUrl);
        // Command 111 saves a timestamp; command 110 clears it, passes the stored platform URL on
        // and sends QT.
        app.handleCommand(111);
        assertTrue(Settings.lastTimestamp > 0);
        Session.platformUrl = "tel:100";
        Phone.request(() -> app.handleCommand(110));
        assertEquals(0L, Settings.lastTimestamp);
        assertEquals("tel:100", MidpTestSupport.PLATFORM_REQUESTS.get(1));
        assertTrue(Phone.last().contains("<QT>"));
    }

    @Test
    public void aRequestStillRunningAfterTwoSecondsOffersStopAndShowsItsProgress() throws Exception {
        Phone.follow(1);
        // The server waits 3000 ms before it answers, so after 2300 ms the request is still
        // running and the second soft key reads Stop.
        Phone.delay = 3000;
        Phone.request(() -> {
            Phone.action(Canvas.DOWN);
            Phone.action(Canvas.FIRE);
            Thread.sleep(2300);
            assertEquals("Stop", Phone.label(1));
        });
        Phone.request(() -> {
            app.handleCommand(7);
            Thread.sleep(2300);
            // Flags.guard is set while the slow refresh runs and is clear again once every answer
            // is in.
            assertTrue(Flags.guard);
            assertEquals("Stop", Phone.label(1));
            app.handleCommand(24);
            assertFalse(THJava.proxyMode);
            // The stopped refresh's late end leaves the newer request its Stop.
            app.handleCommand(6);
            // Answers to requests begun in Stop's millisecond are dropped too.
            Thread.sleep(20);
            app.handleCommand(7);
            Thread.sleep(2300);
            assertEquals("Stop", Phone.label(1));
        });
        assertFalse(Flags.guard);
        // After the requests finish, the progress total reads 100.
        assertEquals(100, app.scroller.total);
    }

    @Test
    public void lowMemoryDropsStoredPagesPrunesThePageAndTellsTheUser() throws Exception {
        // A reserve no free memory can meet makes the Ticker run drop every stored page.
        THJava.memoryReserve = Integer.MAX_VALUE;
        new Ticker(1).run();
        assertNull(PageStore.lastPage());
        // Pruning then removes every node of the page and shows the Problem alert.
        THJava.handleLowMemory();
        assertEquals(0, Session.page.root.children.size());
        assertEquals("Problem", Alerts.active.title);
    }

    /**
     * Filled by Tree.removeChild in removal order; cleared before each use because it is shared
     * between tests.
     */
    static final java.util.List<String> pruned = new ArrayList<>();

    static class Tree extends Callback {
        void removeChild(Node node) {
            pruned.add(node.text);
        }
    }

    /**
     * Each leaf has size 1 and is added to its owner before being returned.
     */
    static Node leaf(Callback owner, String text) {
        Node node = new Node();
        node.text = text;
        node.size = 1;
        owner.add(node);
        return node;
    }

    @Test
    public void pruningGoesFromTheLastChildAndUnlinksEmptiedSubTrees() throws Exception {
        // Builds root [a, sub[b, c], d], so the removal order shows both the last-first order and
        // the descent into sub.
        Tree root = new Tree();
        Tree sub = new Tree();
        leaf(root, "a");
        root.add(sub);
        leaf(sub, "b");
        leaf(sub, "c");
        leaf(root, "d");
        pruned.clear();
        // The sub-tree is emptied from c to b and then unlinked, before a is reached.
        THJava.reclaimMemory(Integer.MAX_VALUE, root);
        assertEquals(Arrays.asList("d", "c", "b", "a"), pruned);
        assertEquals(0, root.children.size());
    }

    @Test
    public void allSlotsAreFilledOnlyForTheSizesLoaded() throws Exception {
        // Only size 1 is loaded at start, so its slots are filled and those of size 2 are not.
        assertTrue(THJava.allSlotsFilled(1));
        assertFalse(THJava.allSlotsFilled(2));
    }

    @Test
    public void afterAPauseTheResumedPhoneOpensItsMenuAndHasItsLists() throws Exception {
        Phone.bookmark("news", "news.example");
        // Pausing clears the in-memory bookmarks, and resuming without a request reloads them, so
        // the favorites list shows "news" again.
        app.pauseApp();
        assertEquals(0, Session.history.bookmarks.size());
        // Inside request, so the checks run only after the resumed start has sent its query and
        // the answer is applied.
        Phone.request(() -> Phone.resume(false));
        Phone.softKey(0);
        assertNotNull(Notifier.topMenu);
        Phone.softKey(1);
        app.handleCommand(8);
        assertEquals(Arrays.asList("news"), Phone.texts());
    }
}
