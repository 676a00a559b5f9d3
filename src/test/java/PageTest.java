/*
 * JUnit tests that drive the browser through Phone against the local test server, starting each
 * one from the home page after the terms are accepted. Each test acts by keys, soft keys, list
 * picks or numbered commands. It then checks the query text the server received last, the node
 * texts of the page shown and the screen current on the display. Phone.request wraps each action
 * that sends a query, so assertions after it see the answer already applied.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

public class PageTest {
    /**
     * Reassigned where a test restarts, because each restart builds a new THJava.
     */
    THJava app;

    @Before
    public void startAndAccept() throws Exception {
        // Phone.accepted starts a fresh phone and presses the first soft key on the terms alert
        // inside request, so every test begins on the applied home page.
        app = Phone.accepted();
    }

    @Test
    public void anEnteredAddressIsOpened() throws Exception {
        // Soft-key slot 0 sends key code -6; the menu it opens has the address entry first, which
        // FIRE picks.
        Phone.softKey(0);
        Phone.action(Canvas.FIRE);
        TextBox box = Phone.await(TextBox.class);
        box.setString("example.org/a");
        // The OK command of the text box sends the query; request waits for a new, idle
        // RequestTask before the asserts run.
        Phone.request(() -> Phone.command(Command.OK));
        // The typed address goes out unchanged in a url line at the end of the query.
        assertTrue(Phone.last().endsWith("<url example.org/a>\r\n"));
        assertEquals("Address: example.org/a", Phone.texts().get(0));
        assertSame(app.getCanvas(), Phone.screen());
    }

    @Test
    public void aFollowedLinkSendsThePageStateAndShowsTheLinkedPage() throws Exception {
        // One DOWN then FIRE follows the first link of the home page.
        Phone.follow(1);
        // The whole query is the FB line, the list box state and the link request, in that order.
        assertEquals("<FB 0 0>\r\n<el,3><dm,0>\r\n<mc 1>\r\n", Phone.last());
        assertEquals("Address: home/next", Phone.texts().get(0));
        assertEquals(1, THJava.currentPage);
        assertEquals(1, Session.history.linkCount);
    }

    @Test
    public void aListBoxPickGoesOutWithTheNextLink() throws Exception {
        Phone.follow(1);
        // Four DOWN presses on the linked page move the focus onto the list box, and FIRE opens
        // its entries as an ItemMenu.
        for (int i = 0; i < 4; i++) Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        List items = Phone.await(ItemMenu.class);
        assertEquals("FB", items.getString(0));
        // Picking entry 2 both stores it in the box and returns to the canvas.
        Phone.pick(2);
        StringListBox box = (StringListBox) app.getCanvas().focus();
        assertEquals(2, box.selectedItem);
        assertSame(app.getCanvas(), Phone.screen());
        // Three UP presses go back to the link, and follow(0) fires it without moving.
        for (int i = 0; i < 3; i++) Phone.action(Canvas.UP);
        Phone.follow(0);
        // The pick of entry 2 turns the "<dm,0>" sent earlier into "<dm,2>".
        assertTrue(Phone.last().contains("<el,3><dm,2>\r\n<mc 1>"));
        assertTrue(Phone.texts().contains("Choice: dm"));
    }

    @Test
    public void aTapOnAListBoxOpensItsItems() throws Exception {
        // The list box is the last child of the home page root.
        StringListBox box = (StringListBox) Session.page.root.children.lastElement();
        Monitor canvas = app.getCanvas();
        // Maps the box's page position to a canvas point by subtracting originX/originY and adding
        // padX/padY; with box.x 10, originX 0 and padX 2, the tap lands at x 17.
        canvas.pointerReleased(box.x + 5 - canvas.originX + canvas.padX, box.y + 5 - canvas.originY + canvas.padY);
        Phone.await(ItemMenu.class);
        assertTrue(Monitor.locked);
    }

    @Test
    public void backAndForwardUseStoredPagesAndAskTheServerForOthers() throws Exception {
        // The cursor is moved first, so the check after going back shows that the position was
        // restored and not just reset.
        Phone.action(Canvas.DOWN);
        int cursor = app.getCanvas().cursorY;
        Phone.follow(0);
        // The query count here is the baseline showing that back and forward send nothing while
        // the pages are stored.
        int sent = Phone.queries.size();
        // Soft-key slot 1 (key -7) goes back.
        Phone.softKey(1);
        assertEquals("Address: home", Phone.texts().get(0));
        assertEquals(cursor, app.getCanvas().cursorY);
        // Command 4 goes forward again.
        app.handleCommand(4);
        assertEquals("Address: home/next", Phone.texts().get(0));
        assertEquals(sent, Phone.queries.size());

        // Trimming with -1 empties the page store, so the next back must ask the server, which it
        // does with a GB line after the page state.
        PageStore.trim(-1);
        Phone.request(() -> Phone.softKey(1));
        assertEquals("<el,3><dm,0>\r\n<GB>\r\n", Phone.last());
        assertEquals("Address: home", Phone.texts().get(0));
    }

    @Test
    public void linkLevelsAreOpenedAndClosedThroughTheServer() throws Exception {
        // Two DOWN presses reach the link that opens link level 1, and the second soft key then
        // reads "Close".
        Phone.follow(2);
        assertEquals(1, THJava.linkLevel);
        assertEquals("Close", Phone.label(1));
        Phone.request(() -> app.handleCommand(30));
        // The query may begin with other lines, so only the part from "<CN" is compared.
        assertEquals("<CN 2>\r\n", Phone.last().substring(Phone.last().indexOf("<CN")));
        assertEquals(2, THJava.linkLevel);
        // Command 29 lowers the level from 2 back to 1.
        Phone.request(() -> app.handleCommand(29));
        assertEquals(1, THJava.linkLevel);
        Phone.follow(1);
        assertEquals(1, THJava.linkSubLevel);
        // With a sub-level open, command 29 closes that first, sending CN 3 and leaving linkLevel
        // as it was.
        Phone.request(() -> app.handleCommand(29));
        assertTrue(Phone.last().contains("<CN 3>"));
        assertEquals(0, THJava.linkSubLevel);
        // Going back from level 1 sends CN 0 and returns to home.
        Phone.request(() -> Phone.softKey(1));
        assertTrue(Phone.last().contains("<CN 0>"));
        assertEquals(0, THJava.linkLevel);
        assertEquals("Address: home", Phone.texts().get(0));
        assertEquals("home", Monitor.pageTitle);
    }

    @Test
    public void commandsSendWhatTheyBuildAndThePageShowsIt() throws Exception {
        Phone.request(() -> app.handleCommand(13));
        // The UA line gives the length in hex before the text; a 20-character agent shows as "UA:
        // 14 " followed by the agent.
        assertTrue(Phone.texts().contains("UA: " + Integer.toHexString(Settings.userAgent.length()) + " " + Settings.userAgent));
        app = Phone.restart();
        // After a restart the user agent is Texts.text(105) again.
        assertEquals(Texts.text(105), Settings.userAgent);
        Phone.request(() -> app.handleCommand(115));
        assertEquals("<DR 0>\r\n", Phone.last());
        assertTrue(Phone.texts().contains("DR: 0"));
        Phone.request(() -> app.handleCommand(107));
        assertTrue(Phone.texts().contains("Reports: on"));
        // One command sets the page text, the app's last message and the server message.
        assertEquals("Reports on", app.lastMessage);
        assertEquals("ts on", Settings.serverMessage);
        Phone.request(() -> app.handleCommand(140));
        assertTrue(Phone.last().contains("<RF>"));
        // With the history list shown (command 24), command 13 sends nothing and only queues a UA
        // line in pendingMarkup.
        app.handleCommand(24);
        app.handleCommand(13);
        assertTrue(Session.pendingMarkup.toString().startsWith("<UA "));
        // The next request, command 113, carries the queued UA line after its url line.
        Phone.request(() -> app.handleCommand(113));
        assertTrue(Phone.last().contains("<url home>\r\n<UA "));

        // Command 15 removes the vertical padding and command 16 restores some.
        app.handleCommand(15);
        assertEquals(0, app.getCanvas().padY);
        app.handleCommand(16);
        assertTrue(app.getCanvas().padY > 0);
    }

    @Test
    public void clearAsksFirstThenTheServerClearsAndSaysSo() throws Exception {
        Phone.follow(1);
        // Command 12 asks for confirmation first; nothing is sent until the Delete soft key is
        // pressed.
        app.handleCommand(12);
        assertEquals("Delete", Phone.label(0));
        Phone.request(() -> Phone.softKey(0));
        assertTrue(Phone.last().contains("<KD>"));
        // The server's answer arrives as a ChoiceList whose ticker names the page that stays.
        ChoiceList info = Phone.await(ChoiceList.class);
        assertEquals("History cleared; home/next stays.", info.getTicker().getString());
        assertTrue(Phone.texts().contains("Page 1 of 1"));
    }

    @Test
    public void stopDropsTheAnswerOfTheRunningRequest() throws Exception {
        Page shown = Session.page;
        // The server holds its answer for 300 ms, so the request is still running when Stop is
        // pressed.
        Phone.delay = 300;
        // Command 7 sends the RF request; the loop below waits until it is running.
        app.handleCommand(7);
        while (!RequestTask.busy) Thread.sleep(5);
        // Command 6 stops the running request.
        app.handleCommand(6);
        assertFalse(Flags.guard);
        // 800 ms is well past the 300 ms delay, so the answer has come back, yet the page object
        // shown stays the same one.
        Thread.sleep(800);
        assertTrue(Phone.last().contains("<RF>"));
        assertSame(shown, Session.page);
    }

    @Test
    public void theLanguageIsAskedForUntilStoredAndAPickedOneReplacesIt() throws Exception {
        // The very first query ends with an LN line carrying -1, and queries after the terms are
        // accepted have no LN line.
        assertTrue(Phone.queries.get(0).endsWith("<LN 1 2 -1>\r\n"));
        assertFalse(Phone.last().contains("<LN"));
        assertEquals("Tools", Texts.text(31));
        assertEquals(1, Texts.languageId);

        // Command 146 opens the language list; picking entry 1 makes the next request send "<LN 1
        // 2 2>".
        app.handleCommand(146);
        Phone.pick(1);
        Phone.request(() -> app.handleCommand(7));
        assertTrue(Phone.last().endsWith("<LN 1 2 2>\r\n"));
        // The soft-key label switches to the new language at once, and after a restart text 31
        // comes in that language without any LN line.
        assertEquals("MENU", Phone.label(0));
        Phone.restart();
        assertEquals("TOOLS", Texts.text(31));
        assertFalse(Phone.last().contains("<LN"));
    }

    @Test
    public void listBoxItemsEndWithFeAndEmptyOrUnendedOnesAreDropped() throws Exception {
        // 0xFE is -2 as a signed byte; "a" ends at the first FE, the empty item between two FEs is
        // dropped, "bc" ends at the next FE, and "d" has no FE, so it is dropped too.
        byte[] data = {'a', -2, -2, 'b', 'c', -2, 'd'};
        StringListBox box = new StringListBox(0, 0, 10, 10, data, 0, Session.page.root, true);
        assertEquals(java.util.Arrays.asList("a", "bc"), box.items);
        // A box built from null data and no parent still serializes, with a count of 0.
        assertEquals("<el,0><lm,0>\r\n", new StringListBox(0, 0, 10, 10, null, 0, null, false).serialize());
    }

    @Test
    public void anOpenListBoxScrollsToShowItsSelectedItem() throws Exception {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        // Twelve items, each ended by 0xFE, so more items than the box can show at once.
        for (int i = 0; i < 12; i++) {
            data.writeBytes(("item " + i).getBytes());
            data.write(0xFE);
        }
        StringListBox box = new StringListBox(0, 0, 0, 0, data.toByteArray(), 8, Session.page.root, false);
        // Inserted as the first child, so after relayout the box starts at the top padding of the
        // canvas.
        Session.page.root.children.insertElementAt(box, 0);
        app.getCanvas().relayout();
        javax.microedition.lcdui.Image image = Phone.painted();
        int[] row = new int[box.width()];
        int selected = 0;
        // Scans the box's rows for pixels of 0x316AC5, the colour the test takes as the selected
        // row's background; any match means the selected item was scrolled into view.
        for (int y = app.getCanvas().padY; y < app.getCanvas().padY + box.height(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) if ((pixel & 0xFFFFFF) == 0x316AC5) selected++;
        }
        assertTrue("the selected row is in the box", selected > 0);
    }

    @Test
    public void queriesCarryContextAndLanguageByTheRules() throws Exception {
        // Markup given to sendMarkup alone goes out as the whole query.
        Phone.request(() -> THJava.sendMarkup("<DR 1>\r\n"));
        assertEquals("<DR 1>\r\n", Phone.last());
        // With bit 4 of Settings.flags cleared, the next query gets an LN line after its markup,
        // and the pending FZ line comes after that.
        Settings.flags &= ~4;
        RequestTask.appendPending("<FZ,1,1,8,9,10>\r\n");
        Phone.request(() -> THJava.sendMarkup("<RF>\r\n"));
        assertEquals("<FB 0 0>\r\n<RF>\r\n<LN 1 2 1>\r\n<FZ,1,1,8,9,10>\r\n", Phone.last());
        // When the markup already has an LN line, no second one is added and nothing pending
        // follows.
        Phone.request(() -> THJava.sendMarkup("<LN 1 2 1>\r\n<RF>\r\n"));
        assertEquals("<FB 0 0>\r\n<LN 1 2 1>\r\n<RF>\r\n", Phone.last());
    }
}
