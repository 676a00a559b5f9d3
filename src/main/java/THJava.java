/*
 * Runs the MIDlet's lifecycle and acts as the central controller of a browser whose pages come
 * from a server. At class load it detects device traits. It then boots settings and the first
 * request on a background thread, and turns numbered menu commands into tagged text queries that
 * RequestTask threads send. Every query passes through dispatch, which prepends page context,
 * appends queued and language tags, and reads request options from a bit mask. Navigation relies
 * on a PageStore of pages keyed by index and on shared static state (currentPage, linkLevel,
 * proxyMode, Session.page) that menus, soft keys and back handling all read. When memory runs
 * short, cached pages are trimmed and the current page's node tree is pruned until free heap
 * reaches a reserve.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and reached through instance, which startPoint sets before anything else
 * runs. handleCommand receives the numbered commands that menus, alerts and soft keys fire.
 */
public final class THJava extends MIDlet implements Runnable, HandlerUIIFace
{
    /**
     * Computed once at class load by trying to load the wireless messaging connection class.
     */
    public static final boolean messagingSupported = checkMessagingSupport();
    public static boolean useStreams = false;
    public static boolean useTls = false;
    /**
     * Free-heap threshold used by every memory-recovery path: one tenth of the total heap above
     * 140000 bytes. A 2,000,000-byte heap gives (2,000,000 - 140,000) / 10 = 186,000. A heap below
     * 140000 bytes makes the value negative, so no free-memory check against it ever fails.
     */
    public static int memoryReserve = (int)((Runtime.getRuntime().totalMemory() - 140000L) / 10L);

    private static final String PLATFORM_P910 = "P910";
    /**
     * The platform property is read twice, so the null test guards the second read.
     */
    public static boolean isP910 = ((System.getProperty("microedition.platform") != null) &&
                                      (System.getProperty("microedition.platform").indexOf(PLATFORM_P910) != -1));

    private static final String TEST_IMAGE = "/jtest.jpg";
    private static final String PLATFORM_J2ME = "j2me";
    /**
     * Either 0 or 1, fixed at class load by checkImageSupport.
     */
    public static final int imageSupport = checkImageSupport();

    public static boolean suspended = false;

    public static final boolean isSonyEricsson = System.getProperty("microedition.platform") != null &&
                                                 System.getProperty("microedition.platform").indexOf("Sony") != -1;
    /**
     * True when the platform string equals "j2me" ignoring case, or when any of five vendor
     * utility classes can be loaded. run() then forces Settings.mode to 1.
     */
    private static boolean isSamsung = (System.getProperty("microedition.platform") != null &&
                                         System.getProperty("microedition.platform").toLowerCase().equals(PLATFORM_J2ME)) ||
                                        classExists("com.samsung.util.AudioClip") ||
                                        classExists("com.samsung.util.LCDLight") ||
                                        classExists("com.samsung.util.SM") ||
                                        classExists("com.samsung.util.SMS") ||
                                        classExists("com.samsung.util.Vibration");
    /**
     * True when the platform string contains any of the three model markers.
     */
    public static final boolean isNokiaSeries = System.getProperty("microedition.platform") != null &&
                                                (System.getProperty("microedition.platform").indexOf(PLATFORM_P910) != -1 ||
                                                 System.getProperty("microedition.platform").indexOf("P900") != -1 ||
                                                 System.getProperty("microedition.platform").indexOf("P990") != -1);

    /**
     * Read by clearPending at the start of each navigateTo, which clears it and drops
     * currentFrame.
     */
    public static boolean resetPending = false;
    public static Callback currentFrame = null;

    private static final String[] LEGACY_NOKIA_MODELS = {"Nokia6101", "Nokia6020", "Nokia6070"};

    /**
     * Fixed at class load by substring-matching the platform string against the three models
     * above.
     */
    public static final boolean isLegacyNokia = isLegacyNokiaDevice(LEGACY_NOKIA_MODELS);
    public static boolean soundEnabled = true;
    public static boolean proxyMode = false;
    public static boolean showExtras = true;
    public static THJava instance;
    public static Notifier menuManager;
    /**
     * The single Monitor canvas, created by startPoint. Drawing, cursor, scroll origin and command
     * registration all go through it.
     */
    private Monitor canvas;
    public static boolean initialized = false;
    HandlerUI handlerUI = new HandlerUI(this);
    /**
     * Set by onDataReceived from the full payload.
     */
    public String lastMessage;
    public Flags scroller;
    public static Session browserState = null;
    /**
     * Index in PageStore of the page now shown. The value -1 means none, which stops dispatch from
     * adding an FB context tag based on this field and hides the page back item.
     */
    public static int currentPage = -1;
    /**
     * Sent in every FB context tag. The page menu offers its forward item only while currentPage
     * differs from this value.
     */
    public static int pageSeq = 0;
    /**
     * Copied back into linkLevel and linkSubLevel when case 113 restores a saved page.
     */
    public static int savedLinkLevel = 0;
    public static int savedLinkSubLevel = 0;
    /**
     * Link depth of the current page. Values 1 and 2 decide which CN tags the link menu offers.
     * After a pending page opens, navigateTo takes the value from the high half of
     * PageStore.activeIndex.
     */
    public static int linkLevel = 0;
    public static int linkSubLevel = 0;
    /**
     * Set while the bookmark menu of case 34 is open, and cleared by cases 2 and 35.
     */
    public static boolean inSubmenu = false;
    public static Command primaryCommand = null;
    private static Command secondaryCommand = null;
    public static Command backCommand = null;
    public static Command homeCommand = null;
    private static Command reloadCommand = null;
    private static Command bookmarkAddCommand = null;
    public static Command bookmarkOpenCommand = null;
    public static Command optionsCommand = null;
    public static Command helpCommand = null;
    /**
     * Label for the view-toggle tool while the view is in mode 2. rebuildCommands reloads it so
     * that a new language reaches it.
     */
    private static String defaultLabel = Texts.text(37);
    public static boolean pendingDownload = false;
    public static TransferState transferState = null;
    private static Timer idleTimer = null;
    private static Timer periodicTimer = null;
    private static Ticker idleTask = null;
    private static Ticker periodicTask = null;
    public static StateStore sessionStore = null;
    public static boolean advancedMode = true;
    /**
     * Query held back by dispatch while bit 1 of Settings.flags is clear. Case 135 sets that bit
     * and sends this query.
     */
    public static String pendingText = null;
    public static String lastUrl = null;
    public static String tempPath;
    public static TextBoxHandler textBoxHandler = null;
    public static TBHandlerTmplt textBoxHandlerTemplate = null;

    /**
     * Replaces every soft command with labels drawn from the current Texts, resets the user agent
     * and redraws the list and soft keys.
     */
    public final void rebuildCommands()
    {
        // The old Command objects must leave the canvas before the fields point at new ones, or
        // the stale labelled commands would stay attached.
        if (canvas != null)
        {
            if (primaryCommand != null) canvas.removeCommand(primaryCommand);
            if (secondaryCommand != null) canvas.removeCommand(secondaryCommand);
            if (backCommand != null) canvas.removeCommand(backCommand);
            if (homeCommand != null) canvas.removeCommand(homeCommand);
            if (reloadCommand != null) canvas.removeCommand(reloadCommand);
            if (bookmarkAddCommand != null) canvas.removeCommand(bookmarkAddCommand);
            if (bookmarkOpenCommand != null) canvas.removeCommand(bookmarkOpenCommand);
            if (optionsCommand != null) canvas.removeCommand(optionsCommand);
        }

        // Priorities order commands of the same type: the OK commands use 1, 4, 5 and 6, and the
        // BACK commands use 2 and 3.
        primaryCommand = new Command(Texts.text(48), Command.OK, 1);
        secondaryCommand = new Command(Texts.text(48), Command.OK, 1);
        backCommand = new Command(Texts.text(26), Command.BACK, 2);
        homeCommand = new Command(Texts.text(20), Command.BACK, 3);
        reloadCommand = new Command(Texts.text(51), Command.OK, 1);
        bookmarkAddCommand = new Command(Texts.text(58) + " " + Texts.text(21), Command.OK, 5);
        bookmarkOpenCommand = new Command(Texts.text(58) + " " + Texts.text(22), Command.OK, 6);
        optionsCommand = new Command(Texts.text(99), Command.OK, 4);

        // An empty user agent gets the first default. An agent whose first 11 characters match
        // that default (case-sensitive) is normalised to it. Any other agent is replaced by the
        // second default.
        if ((Settings.userAgent == null) || (Settings.userAgent.length() == 0))
        {
            Settings.userAgent = Texts.text(104);
        }
        else if (Settings.userAgent.regionMatches(false, 0, Texts.text(104), 0, 11))
        {
            Settings.userAgent = Texts.text(104);
        }
        else
        {
            Settings.userAgent = Texts.text(105);
        }

        defaultLabel = Texts.text(37);
        // Failures while redrawing the list or restarting the timer are dropped. By then the new
        // commands and user agent are already in place.
        try
        {
            // A page in state 1 is a list, shown again so it can pick up the rebuilt labels.
            if ((Session.page != null) && (Session.page.state == 1))
            {
                RequestTask.showList(Session.shownList, true);
            }

            updateSoftKeys();
            startIdleTimer();
        }
        catch (Exception e) {}
    }

    /**
     * Called once from run(), and guarded there by initialized. It registers the controller on the
     * canvas, sets the start-up soft keys and starts both timers.
     */
    public static synchronized void startMainLoop()
    {
        menuManager = new Notifier();
        instance.canvas.add(instance);
        // Slot 1 is cleared with command 0. Slot 0 gets text 19 with command 1, the number that
        // opens the main menu in handleCommand.
        Notifier.notifier.setStatus("", 0, 1);
        Notifier.notifier.setStatus(Texts.text(19), 1, 0);
        initialized = true;

        try
        {
            startIdleTimer();
            periodicTimer = new Timer();
            periodicTask = new Ticker(1);
            // The kind-1 ticker first fires after 2 s and then every 30 s. No code in this class
            // cancels periodicTimer.
            periodicTimer.schedule(periodicTask, 2000L, 30000L);
        }
        catch (Exception e) {}
    }

    /**
     * The first five bytes are skipped for serverMessage, and the rest is decoded with the
     * platform default charset. A 12-byte payload gives a 7-byte string from offset 5. A payload
     * of 5 bytes or fewer leaves the previous serverMessage unchanged.
     */
    public final void onDataReceived(byte[] bytes)
    {
        lastMessage = Encoder.toText(bytes);
        if (bytes.length > 5) Settings.serverMessage = new String(bytes, 5, bytes.length - 5);
    }

    /**
     * Shows the stored page pageIndex, or the pending page if one exists, after saving the
     * outgoing page's position. It then syncs link levels, soft keys, view mode and the cursor to
     * the new page.
     */
    static void navigateTo(int pageIndex)
    {
        clearPending();
        PageStore oldPage = PageStore.find(currentPage);
        PageStore newPage = PageStore.find(pageIndex);
        Monitor canvas = instance.canvas;
        boolean isPending = false;

        // A pending page overrides the requested index. The outgoing page is then not saved, and
        // the store's selection is not moved to it.
        if (PageStore.pending != null)
        {
            oldPage = null;
            newPage = PageStore.pending;
            isPending = true;
            linkLevel = 1;
        }

        // With neither a stored nor a pending page, nothing changes, not even currentPage.
        if (newPage == null) return;

        // The outgoing page's title, URL, scroll origin and cursor must be captured before
        // Session.page is replaced, or returning to it would lose the position.
        if (oldPage != null)
        {
            oldPage.title = Monitor.pageTitle;
            oldPage.url = Monitor.pageUrl;

            if (Session.page != null)
            {
                Callback root = Session.page.root;
                if (root != null)
                {
                    // The saved origin is the root's offset plus the canvas scroll origin, so
                    // reopening the page scrolls back to the same spot.
                    oldPage.setOrigin(root.getX() + canvas.originX, root.getY() + canvas.originY);
                    oldPage.setCursor(canvas.cursorX, canvas.cursorY);
                }
                Session.page.save();
            }
        }

        // switch page
        Session.page = newPage.open();
        instance.canvas.relayout();
        // Scales the root's height by the screen's width-to-height ratio. A heightSpan of 600 on a
        // 240x320 screen gives 600 * 240 / 320 = 450.
        Monitor.scrollMax = Session.page.root.heightSpan * Monitor.screenW / Monitor.screenH;
        if (!isPending) PageStore.select(newPage.index());

        currentPage = newPage.index();
        linkLevel = 0;
        linkSubLevel = 0;

        if (isPending)
        {
            // activeIndex packs two 16-bit values. For example, 0x00020003 yields linkLevel 2 and
            // linkSubLevel 3.
            linkLevel = (PageStore.activeIndex >> 16) & 0xFFFF;
            linkSubLevel = PageStore.activeIndex & 0xFFFF;
        }

        Monitor.pageUrl = newPage.url;
        Monitor.pageTitle = newPage.title;
        Session.history.reload();

        Monitor.queued = null;
        updateSoftKeys();
        canvas.setBusy(false);
        canvas.layout();
        // loading is raised only while the canvas flushes in busy mode, and lowered right after.
        Monitor.loading = true;
        canvas.setBusy(true);
        canvas.flush();
        canvas.setBusy(false);
        Monitor.loading = false;

        // A nonzero pendingScroll, which case 113 sets from the old view mode, is used once and
        // selects mode 2. Otherwise the view returns to mode 0.
        if (canvas.pendingScroll != 0)
        {
            canvas.pendingScroll = 0;
            canvas.setMode(2);
        }
        else
        {
            canvas.setMode(0);
        }

        canvas.cursorX = newPage.cursorX();
        canvas.cursorY = newPage.cursorY();
        canvas.setPosition(newPage.originX(), newPage.originY());

        if (isPending)
        {
            // -2 fails every activeIndex >= 0 test in dispatch and case 113, so no stored page
            // counts as active once the pending page has been shown.
            PageStore.activeIndex = -2;
            PageStore.reset();
        }
        else
        {
            PageStore.activeIndex = currentPage;
        }

        repaintNow();
        // Requests a collection once the old page has been replaced and repainted.
        System.gc();
    }

    /**
     * Builds the final query text from context, held-back and language tags, then runs it on a new
     * RequestTask thread. Flags are bits: 1 turns keepAlive off, 2 hides progress, 4 forces
     * sending, 8 allows local history navigation, 0x10 marks the request secure, 0x20 sets the
     * shared draining flag and 0x40 shares a page cache.
     */
    private static void dispatch(String query, int flags)
    {
        try
        {
            // history back/forward: navigate locally when the target page is stored
            boolean handled = (flags & 8) != 0;
            int targetId = -1;

            if (handled)
            {
                // A <GB or <GF tag targets the page before or after currentPage. For example,
                // currentPage 3 with <GB targets 2. If that page is not in PageStore, the query
                // goes to the server instead. With currentPage 0, <GB yields -1, which skips the
                // store check and is passed to navigateTo.
                if (query.indexOf("<GB") >= 0)
                {
                    targetId = currentPage - 1;
                }
                else if (query.indexOf("<GF") >= 0)
                {
                    targetId = currentPage + 1;
                }
                else
                {
                    handled = false;
                }

                if ((targetId >= 0) && (PageStore.find(targetId) == null))
                {
                    handled = false;
                }

                if (handled)
                {
                    navigateTo(targetId);
                    return;
                }
            }

            // FB context for normal nav
            boolean sendContext = ((proxyMode && (PageStore.activeIndex >= 0) && (PageStore.pending == null)) ||
                                   Session.forceFetch || (PageStore.lastPage() != null));
            if (PageStore.hasPending) sendContext = true;
            // A locked back state or a <DR tag suppresses context, whatever the checks above
            // decided.
            if (browserState.backLocked || (query.indexOf("<DR") >= 0)) sendContext = false;

            // In proxy mode, a query without <mc or <url carries no context and gets an <HP>
            // header, unless back is locked.
            if (proxyMode && (query.indexOf("<mc") < 0) && (query.indexOf("<url") < 0))
            {
                sendContext = false;
                if (!browserState.backLocked) query = "<HP>\r\n" + query;
            }

            // While bit 1 of Settings.flags is clear, any query without <QT> or <EU> (matched in
            // upper case) is parked in pendingText and replaced by a bare <EU> request.
            if (((Settings.flags & 1) != 1) &&
                (query.toUpperCase().indexOf("<QT>") == -1) &&
                (query.toUpperCase().indexOf("<EU>") == -1))
            {
                pendingText = query;
                query = "<EU>\r\n";
            }
            else if (sendContext && advancedMode)
            {
                // Page markup is added only for <mc queries. With proxy mode, activeIndex 4 and
                // pageSeq 7, the result is "<FB 4 7>\r\n" + markup + query.
                String markup = "";
                if ((Session.page != null) && (Session.page.root != null) && (query.indexOf("<mc") >= 0))
                    markup = Session.page.root.markup();

                if (proxyMode && (PageStore.activeIndex >= 0))
                {
                    query = "<FB " + PageStore.activeIndex + " " + pageSeq + ">\r\n" + markup + query;
                }
                else if (currentPage >= 0)
                {
                    query = "<FB " + currentPage + " " + pageSeq + ">\r\n" + markup + query;
                }
            }
            else if (Session.forceFetch && !advancedMode)
            {
                // Without advanced mode, a forced fetch adds the FB tag without markup, and only
                // when the query has no <HP.
                if ((query.indexOf("<HP") < 0) && (currentPage >= 0))
                    query = "<FB " + currentPage + " " + pageSeq + ">\r\n" + query;
            }

            if (((Settings.flags & 4) != 4) && (query.indexOf("<LN 1") == -1))
            {
                // Language tag, appended unless bit 4 of Settings.flags is set or the query
                // already has one. With languageId 9 it reads "<LN 1 2 9>\r\n".
                query = query + "<LN 1 2 " + Texts.languageId + ">\r\n";
            }

            if (Session.pendingMarkup.length() > 0)
            {
                query = query + Session.pendingMarkup.toString();
                // The buffer is emptied once its markup has been appended, so no later request
                // sends it again.
                Session.pendingMarkup.delete(0, Session.pendingMarkup.length());
            }

            RequestTask request = new RequestTask(query);
            request.keepAlive = (flags & 1) == 0;
            request.showProgress = (flags & 2) == 0;
            request.forceSend = (flags & 4) == 4;
            request.secure = (flags & 0x10) == 0x10;

            // draining blocks the CN commands and the non-proxy back request in handleCommand
            // until case 6 clears it.
            if ((flags & 0x20) == 0x20) RequestTask.draining = true;
            if ((flags & 0x40) != 0)
            {
                // Bit 0x40 reuses the page cache of the request in flight, or starts a new
                // PageStore when there is none.
                if ((RequestTask.current != null) && (RequestTask.current.pageCache != null))
                    request.pageCache = RequestTask.current.pageCache;
                else request.pageCache = new PageStore();
            }

            Thread thread = new Thread(request);

            // The next request after a completed transfer takes up a pending download. Mode 1
            // makes this request secure. Mode 0 sets the shared secureLink flag when this request
            // is not secure.
            if (pendingDownload && RequestTask.txComplete)
            {
                if (Settings.mode == 1)
                    request.secure = true;
                else if ((Settings.mode == 0) && !request.secure)
                    RequestTask.secureLink = true;
                pendingDownload = false;
            }

            thread.start();
            // Yields only when progress is shown.
            if (request.showProgress) Thread.yield();
        }
        catch (Exception e) {}
        catch (OutOfMemoryError error)
        {
            reclaimMemory(memoryReserve, null);
        }
    }

    public static void sendWithContext(String query, int flags)
    {
        // Like sendMarkup, but the caller chooses the flags and Session.prefix() is prepended.
        dispatch(Session.prefix() + query, flags);
    }

    public static void sendMarkup(String query)
    {
        int flags = 0;
        // In advanced mode, an <NT query uses flag 64 so that it reuses the current request's page
        // cache.
        if ((query.indexOf("<NT") >= 0) && advancedMode) flags = 64;
        dispatch(query, flags);
    }

    public static void sendSilently(String query)
    {
        // Flag 2 hides progress and leaves keepAlive on.
        dispatch(query, 2);
    }

    public final Monitor getCanvas()
    {
        return canvas;
    }

    /**
     * Reclaims the current page down to 45000 bytes, prunes toward memoryReserve and redraws. If
     * the reserve is still not free, it calls Monitor.lowMemory. It reads Session.page without a
     * null test.
     */
    public static void handleLowMemory()
    {
        Session.page.reclaim(45000);
        reclaimMemory(memoryReserve, null);
        instance.canvas.setBusy(true);
        instance.canvas.flush();
        instance.canvas.setBusy(false);
        instance.canvas.repaint();
        System.gc();

        if (Runtime.getRuntime().freeMemory() < memoryReserve) Monitor.lowMemory();
    }

    /**
     * Runs on first start and on every resume. Each call goes through startPoint, which builds a
     * fresh canvas and thread.
     */
    protected final void startApp() { startPoint(); }

    /**
     * Reports whether Class.forName finds the named class, returning false when it throws an
     * Exception.
     */
    private static boolean classExists(String name)
    {
        try
        {
            Class.forName(name);
            return true;
        }
        catch (Exception ignore) {}
        return false;
    }

    /**
     * Runs on the thread that startPoint starts. It boots once, then either shows the saved list
     * or sends the initial request.
     */
    public final void run()
    {
        try
        {
            // Only the first run builds Session. browserState also gates handleCommand, which
            // ignores every command until it is set.
            if (browserState == null)
            {
                Settings.load();
                instance.canvas.prepare();
                Texts.init();
                browserState = new Session();

                if ((Settings.userAgent == null) || (Settings.userAgent.length() == 0)) Settings.userAgent = Texts.text(104);
                // Fills in a default proxy host when the stored one is empty.
                if ((Settings.proxyHost == null) || (Settings.proxyHost.length() <= 0)) Settings.proxyHost = "us.proxy.example";
            }

            // With bit 4 set and either auto-load or a visited page present, startup shows the
            // saved list and skips the initial request.
            if (!RequestTask.started && (Settings.autoLoad || (Session.history.visited.size() != 0)) &&
                ((Settings.flags & 4) != 0))
            {
                RequestTask.showList(Session.shownList, true);
                return;
            }

            // initialized makes sure later runs skip startMainLoop.
            if (!initialized) startMainLoop();
            RequestTask request = new RequestTask();

            // Samsung devices get mode 1 before the initial request is sent.
            if (isSamsung) Settings.mode = 1;
            request.send(true);
        }
        catch (Exception e) {}
        catch (OutOfMemoryError error)
        {
            handleLowMemory();
        }
    }

    /**
     * Saves app info and history in a fixed order: persist, load, flush, then save, clear, flush.
     * It does nothing before Session has created the history. pauseApp and destroyApp both call
     * it.
     */
    public static final void saveState()
    {
        if (Session.history != null)
        {
            AppInfo.persist();
            AppInfo.load();
            AppInfo.flush();

            Session.history.saveAll();
            Session.history.clearAll();
            Session.history.flushAll();
        }
    }

    protected final void pauseApp()
    {
        saveState();
    }

    /**
     * When RequestTask.txComplete is set, cached session data and the current page are dropped and
     * a silent <QT> quit is sent. Settings and state are saved either way.
     */
    protected final void destroyApp(boolean unconditional)
    {
        try
        {
            if (RequestTask.txComplete)
            {
                ErrorLog.buffer = null;
                Session.cache = null;
                Session.clearCache();
                Session.sessionData = null;
                Session.pendingRequest = null;
                Session.pendingMode = null;
                Session.page = null;
                Encoder.reset();
                dispatch("<QT>\r\n", 2);
            }

            // Session mode 4 skips marking pages, links and bookmarks dirty.
            if (Settings.sessionMode != 4)
            {
                AppInfo.dirtyPages = true;
                AppInfo.dirtyLinks = true;
                AppInfo.dirtyBookmarks = true;
            }

            Settings.save();
            saveState();
            RequestTask.started = false;
        }
        catch (OutOfMemoryError | Exception ignore) {}

        // Sits outside the try, so the text-box template is saved even when an earlier step
        // throws.
        if (textBoxHandlerTemplate != null) textBoxHandlerTemplate.SaveRms();
    }

    /**
     * Runs its work at most once until Flags.guard is cleared again, which case 6 and startup
     * through the guard's default do.
     */
    public final void onIdle()
    {
        if (!Flags.guard)
        {
            Flags.guard = true;

            // A scroller total above 20 resets the offset to 0 and forces a repaint through
            // updateScroll(0).
            if (scroller.total > 20)
            {
                scroller.offset = 0;
                updateScroll(0);
            }

            // When every slot row holds all three size slots and saved content exists, the right
            // key shows text 27 with command 6 and the idle timer stops.
            if (allSlotsFilled(Settings.fontSize) && (Settings.autoLoad || (Session.history.visited.size() > 0)))
            {
                Notifier.notifier.setStatus(Texts.text(27), 6, 1);
                clearNotifications();
            }
        }
    }

    /**
     * Moves the scroller and limits repaints. While the canvas is shown, it repaints on a zero
     * delta, a total of 90 or more, or at least 2 steps since the last shown value. While hidden,
     * it repaints only after 15 steps.
     */
    public final void updateScroll(int delta)
    {
        scroller.setPos(delta + scroller.offset);

        if (canvas.isShown())
        {
            if ((delta == 0) || (scroller.total >= 90) || ((scroller.total - scroller.lastShown) >= 2))
                canvas.repaint();
        }
        else if ((scroller.total - scroller.lastShown) >= 15)
        {
            canvas.repaint();
        }
    }

    /**
     * Shows a confirmation alert that stays until the user dismisses it.
     */
    public static void showAlert(String title, String body)
    {
        Alert alert = new Alert(title, body, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        Monitor.show(alert);
    }

    /**
     * Splits on every occurrence of delim and trims each piece. "a, b,,c" on "," gives [a, b, "",
     * c]. A trailing delimiter adds no empty last piece, and an empty input gives an empty Vector.
     * delim must be non-empty, since an empty one never moves searchIdx forward.
     */
    public static Vector splitString(String input, String delim)
    {
        Vector result = new Vector();
        int searchIdx = 0;
        int splitIdx = 0;
        int delimLen = delim.length();
        int inputLen = input.length();

        while ((splitIdx = input.indexOf(delim, searchIdx)) != -1)
        {
            result.addElement(input.substring(searchIdx, splitIdx).trim());
            searchIdx = splitIdx + delimLen;
        }

        if (searchIdx < inputLen) result.addElement(input.substring(searchIdx).trim());
        return result;
    }

    final void buildPopupMenu(Node node)
    {
        int size = AppInfo.entries.size();
        int itemIndex = 0;
        // Converts the node's position into menu coordinates: relative to its owner, minus the
        // scroll origin, plus the canvas padding.
        int x = node.x - node.owner.getX() - canvas.originX + canvas.padX;
        int y = node.y - node.owner.getY() - canvas.originY + canvas.padY;

        clearNotifications();
        Notifier.notifier.setStatus(Texts.text(45), 101, 0);
        Notifier.notifier.setStatus(Texts.text(20), 2, 1);

        Menu menu = new Menu(size, x, y, Session.menuEncoder);
        // Two fifths of the view width. A 240-pixel view gives 96.
        menu.setFixedWidth(2 * canvas.viewWidth() / 5);
        menu.useVerticalGradient();
        menu.setCompact();

        // Entries without a title are skipped but keep their index, so a chosen item still maps to
        // its position in AppInfo.entries.
        while (itemIndex < size)
        {
            Record entry = (Record)AppInfo.entries.elementAt(itemIndex);
            if (entry.title != null) menu.add(147, entry, itemIndex);
            itemIndex++;
        }

        menu.select(AppInfo.footer);
        Notifier.display(menu);
        canvas.repaint();
    }

    /**
     * Carries out one numbered command from menus, alerts or keys. Unless a case turns refresh off
     * or returns early, it finally restores the default left key and restarts the idle timer.
     */
    public final void handleCommand(int command)
    {
        try
        {
            if (browserState == null) return;
            boolean refresh = true;

            // An overlay such as an active alert sees every command before the switch.
            if (Monitor.overlay != null) Monitor.overlay.handleKey(command);
            // The idle timer is stopped for every command, and restarted at the end only when
            // refresh is still true.
            stopIdleTimer();

            switch (command)
            {
                default:
                    break;

                case 0:
                    refresh = false;
                    break;

                case 1:
                    // The main menu is built only while no dialog is active. idx counts top-level
                    // items so that each one, including those BuildInfo.addItems adds (it returns
                    // how many), gets the next position.
                    if (instance.getCanvas().activeDialog == null)
                    {
                        clearNotifications();
                        Notifier.notifier.setStatus(Texts.text(45), 101, 0);
                        int idx = 0;
                        Notifier.notifier.setStatus(Texts.text(20), 2, 1);
                        Menu menu = new Menu(-1, 0, Layout.menuY, false);

                        if (proxyMode)
                        {
                            menu.add(3, Texts.text(59), '3', 0, null);
                            idx++;

                            if ((Holder.current != null) &&
                                ((Options.current.kind == 2) || (Options.current.kind == 1)))
                            {
                                // Item 98 takes text 124 only for holder kind 0 with option kind
                                // 2. Item 105 is added only for holder kinds 0 and 1.
                                if ((Holder.current.kind == 0) && (Options.current.kind == 2))
                                {
                                    menu.add(98, Texts.text(124), 1, null);
                                    idx++;
                                }
                                else
                                {
                                    menu.add(98, Texts.text(125), 1, null);
                                    idx++;
                                }

                                if ((Holder.current.kind == 0) || (Holder.current.kind == 1))
                                {
                                    menu.add(105, Texts.text(46), 2, null);
                                    idx++;
                                }
                            }
                            else
                            {
                                menu.add(98, Texts.text(125), 1, null);
                                idx++;
                            }

                            // The last item appears only if the list matching the current option
                            // kind is non-empty. For kind 2, the last visited entry must also not be
                            // of type 2.
                            if (((Options.current.kind == 0) &&
                                 (Session.history.bookmarks.size() > 0)) ||
                                ((Options.current.kind == 1) &&
                                 (Session.history.feeds.size() > 0)) ||
                                ((Options.current.kind == 2) &&
                                 (Session.history.visited.size() > 0) &&
                                 (((Record)Session.history.visited.elementAt(Session.history.visited.size() - 1)).type != 2)))
                            {
                                menu.add(106, Texts.text(47), idx++, null);
                            }
                        }
                        else
                        {
                            // With a link level or stored links, a submenu replaces the plain item
                            // 28. Level 2 offers command 29. Level 1 offers 30, and also 29 when
                            // linkSubLevel exceeds 1.
                            if ((linkLevel > 0) || (Session.history.linkCount > 0))
                            {
                                int subIdx = 0;
                                Menu sub = new Menu(-1, 0, 0, true);
                                menu.add(-1, Texts.text(24), 0, sub);
                                idx++;
                                sub.add(28, Texts.text(59), '3', 0, null);
                                subIdx++;

                                if (linkLevel == 2)
                                {
                                    sub.add(29, Texts.text(91), 1, null);
                                    subIdx++;
                                }
                                else if (linkLevel == 1)
                                {
                                    sub.add(30, Texts.text(90), 1, null);
                                    subIdx++;
                                    if (linkSubLevel > 1)
                                    {
                                        sub.add(29, Texts.text(91), 2, null);
                                        subIdx++;
                                    }
                                }

                                if (Session.history.linkCount > 0)
                                    sub.addLink(Texts.text(166), subIdx, instance.getCanvas().linkImage);
                            }
                            else
                            {
                                menu.add(28, Texts.text(59), '3', 0, null);
                                idx++;
                            }

                            // A locked view hides item 98.
                            if (!browserState.viewLocked)
                            {
                                menu.add(98, Texts.text(125), 1, null);
                                idx++;
                            }

                            Menu navMenu = new Menu(-1, 0, Layout.menuY, true);
                            navMenu.add(24, Texts.text(80), '*', 0, null);
                            navMenu.add(8, Texts.text(30), '0', 1, null);
                            navMenu.add(102, Texts.text(110), '#', 2, null);
                            menu.add(-1, Texts.text(149), '1', idx++, navMenu);

                            Menu pageMenu = new Menu(-1, 0, 0, true);
                            menu.add(-1, Texts.text(36), idx++, pageMenu);

                            int pageSub = 0;
                            pageMenu.add(7, Texts.text(28), 0, null);
                            pageSub++;

                            // The forward item appears only while currentPage differs from
                            // pageSeq. At link level 1, item 27 takes the place of back (5).
                            if (currentPage != pageSeq)
                            {
                                pageMenu.add(4, Texts.text(25), '9', 1, null);
                                pageSub++;
                            }

                            if (linkLevel == 1)
                                pageMenu.add(27, Texts.text(29), pageSub++, null);
                            else if (currentPage >= 0)
                                pageMenu.add(5, Texts.text(26), pageSub++, null);

                            if (Settings.lpMode != 0)
                                pageMenu.add(18, Texts.text(42), pageSub, null);
                        }

                        idx = idx + BuildInfo.addItems(menu, idx);

                        // tools
                        Menu toolsMenu = new Menu(-1, 0, 0, true);
                        menu.add(-1, Texts.text(31), idx++, toolsMenu);

                        // The label shows which view the toggle will leave: defaultLabel when
                        // pendingScroll is 2 or the proxy view mode is 2, and text 38 otherwise.
                        if ((canvas.pendingScroll == 2) || (proxyMode && (Session.viewMode == 2)))
                            toolsMenu.add(15, defaultLabel, '5', 0, null);
                        else
                            toolsMenu.add(15, Texts.text(38), '5', 0, null);

                        toolsMenu.add(26, Texts.text(11), 1, null);
                        toolsMenu.add(32, Texts.text(43), 2, null);
                        toolsMenu.add(11, Texts.text(32), 3, null);
                        toolsMenu.add(12, Texts.text(33), 4, null);

                        // The label names the agent the toggle would switch away from, based on
                        // whether the first default is active.
                        if (Texts.text(104).equals(Settings.userAgent))
                            toolsMenu.add(13, Texts.text(138), 5, null);
                        else
                            toolsMenu.add(13, Texts.text(139), 5, null);

                        toolsMenu.add(144, Texts.text(169), 6, null);

                        // The language item appears only when more than one language is available.
                        if (AppInfo.languages.size() > 1)
                            toolsMenu.add(146, Texts.text(181), 7, null);

                        menu.add(17, Texts.text(39), idx++, null);
                        menu.add(104, Texts.text(18), idx, null);
                        menu.refresh();
                        Notifier.display(menu);
                        refresh = false;
                    }
                    break;

                case 2:
                    // Closing menus restores an active alert's soft keys (9001 and 9002) unless
                    // stateFlags holds both bits of 0xc or both bits of 0xa. Otherwise the idle
                    // timer restarts.
                    if ((Alerts.active != null) && ((Monitor.stateFlags & 0xc) != 0xc) &&
                        ((Monitor.stateFlags & 0xa) != 0xa))
                    {
                        Monitor.overlay = null;
                        Notifier.notifier.setStatus(Alerts.active.okLabel, 9001, 0);
                        Notifier.notifier.setStatus(Alerts.active.cancelLabel, 9002, 1);
                        Monitor.overlay = Alerts.active;
                    }
                    else
                    {
                        startIdleTimer();
                    }

                    inSubmenu = false;
                    Notifier.display(null);
                    updateSoftKeys();
                    refresh = false;
                    break;

                case 3:
                case 28:
                    // In proxy mode the pending option is copied into Extras.sel. startFetch(0)
                    // then runs ActionTask with step 1 and delay 4.
                    if (proxyMode) Extras.sel = Options.pending;
                    startFetch(0);
                    refresh = false;
                    break;

                case 4:
                    String query = Session.prefix() + "<GF>\r\n";
                    // 40 is 8 plus 32: a stored next page opens locally, and otherwise the request
                    // sets draining.
                    if (advancedMode)
                        sendWithContext(query, 40);
                    else
                        sendMarkup(query);
                    break;

                case 5:
                    if (proxyMode)
                    {
                        // In proxy mode, back goes through case 113. Otherwise the canvas gets a
                        // forced reload and key code 13.
                        instance.handleCommand(113);
                    }
                    else
                    {
                        Monitor.forceReload = true;
                        canvas.sendKey(13);
                    }
                    break;

                case 6:
                    // Clears the guards that block lists and link commands, then reports status.
                    // The idle timer restarts only when no menu is visible.
                    Session.forceFetch = true;
                    RequestTask.markTime();
                    browserState.backLocked = false;
                    RequestTask.draining = false;
                    Flags.guard = false;

                    RequestTask.reportStatus();
                    updateSoftKeys();
                    refresh = false;
                    if (Notifier.visibleMenu == null) startIdleTimer();
                    break;

                case 7:
                    sendMarkup("<RF>\r\n");
                    break;

                case 8:
                    if (!Flags.guard) RequestTask.showList(2, true);
                    break;

                case 11:
                    String[] modes = {Texts.text(94), Texts.text(93)};
                    new ChoiceList(modes, Texts.text(32), Settings.selectedIndex, 11).show();
                    break;

                case 12:
                    Alerts.show(Texts.text(49), Texts.text(50), 3, 112, 0).okLabel = Texts.text(46);
                    break;

                case 13:
                    String newAgent = null;
                    if (Texts.text(104).equals(Settings.userAgent))
                        newAgent = Texts.text(105);
                    else
                        newAgent = Texts.text(104);

                    Settings.setUserAgent(newAgent);

                    String agent = Settings.userAgent;
                    if (advancedMode) PageStore.trim(-1);

                    if (proxyMode)
                    {
                        if (RequestTask.txComplete)
                        {
                            RequestTask.removePending("<UA");
                            // The length goes in hex, so a 26-character agent gives "<UA 1a ...>".
                            // In proxy mode the tag is queued in place of any older one, and only
                            // once the transfer is complete. Otherwise it is sent at once.
                            RequestTask.appendPending("<UA " + Integer.toHexString(agent.length()) + " " + agent +
                                                      ">\r\n");
                        }
                        updateSoftKeys();
                    }
                    else
                    {
                        sendMarkup("<UA " + Integer.toHexString(agent.length()) + " " + agent + ">\r\n");
                    }
                    break;

                case 14:
                    canvas.resetView();
                    break;

                case 15:
                case 16:
                    // 2 - viewMode swaps 0 and 2 and leaves 1 unchanged.
                    Session.viewMode = (byte)(2 - Session.viewMode);
                    if (proxyMode) updateSoftKeys();
                    // The '5' key is the same shortcut given to the view toggle item.
                    canvas.keyPressed(Canvas.KEY_NUM5);
                    break;

                case 17:
                    // The eighth option (text 172) is offered only outside proxy mode with
                    // showExtras on.
                    if (proxyMode || !showExtras)
                    {
                        String[] extras = {
                                Texts.text(71), Texts.text(152), Texts.text(153),
                                Texts.text(154), Texts.text(155), Texts.text(156), Texts.text(157)
                        };
                        new ChoiceList(extras, Texts.text(39), 0, 19).show();
                    }
                    else
                    {
                        String[] extras = {
                                Texts.text(71), Texts.text(152), Texts.text(153),
                                Texts.text(154), Texts.text(155), Texts.text(156), Texts.text(157),
                                Texts.text(172)
                        };
                        new ChoiceList(extras, Texts.text(39), 0, 19).show();
                    }
                    break;

                case 18:
                    if (RequestTask.txComplete) canvas.clearView();
                    break;

                case 104:
                case 20:
                    // Commands 20 and 104 both save state and end the MIDlet.
                    destroyApp(true);
                    notifyDestroyed();
                    break;

                case 24:
                    if (!Flags.guard)
                    {
                        RequestTask.showList(0, true);
                    }
                    break;

                case 26:
                    new ChoiceList(new String[] {
                            Texts.text(12), Texts.text(95), Texts.text(16),
                            Texts.text(13), Texts.text(14), Texts.text(17)
                    }, Texts.text(11), Settings.fontSize - 1, 16).show();
                    break;

                case 27:
                    // draining is set before sending, so a second press cannot send another CN tag
                    // until it is cleared.
                    if ((linkLevel == 1) && !RequestTask.draining)
                    {
                        RequestTask.draining = true;
                        sendMarkup("<CN 0>\r\n");
                    }
                    break;

                case 29:
                    if ((linkLevel > 0) && !RequestTask.draining)
                    {
                        if (linkLevel == 2)
                        {
                            RequestTask.draining = true;
                            sendMarkup("<CN 1>\r\n");
                        }
                        else if ((linkLevel == 1) && (linkSubLevel > 0))
                        {
                            RequestTask.draining = true;
                            sendMarkup("<CN 3>\r\n");
                        }
                    }
                    break;

                case 30:
                    if ((linkLevel > 0) && !RequestTask.draining)
                    {
                        RequestTask.draining = true;
                        sendMarkup("<CN 2>\r\n");
                    }
                    break;

                case 31:
                    Monitor.show(new Recovery(2, null, null).build());
                    updateSoftKeys();
                    break;

                case 32:
                    String[] layouts = {
                            Texts.text(96), Texts.text(95), Texts.text(97),
                            Texts.text(185)
                    };
                    // lpMode 0 preselects the fourth entry. Any other value preselects lpMode - 1,
                    // so lpMode 2 selects index 1.
                    new ChoiceList(layouts, Texts.text(43), Settings.lpMode == 0 ? 3 : Settings.lpMode - 1, 17).show();
                    break;

                case 34:
                    clearNotifications();
                    Notifier.notifier.setStatus(Texts.text(45), 101, 0);
                    Notifier.notifier.setStatus(Texts.text(20), 2, 1);

                    int marks = Session.history.bookmarks.size();
                    int mi = 0;
                    // Both position and width derive from the view height. A height of 300 places
                    // the menu at x 100 with width 200. One extra row holds the add entry.
                    Menu markMenu = new Menu(marks + 1, canvas.viewHeight / 3, Layout.menuY, false);
                    markMenu.setFixedWidth(2 * canvas.viewHeight / 3);

                    while (mi < marks)
                    {
                        Record mark = (Record)Session.history.bookmarks.elementAt(mi);
                        if (mark.title != null) markMenu.add(35, mark, mi);
                        mi++;
                    }

                    // The add entry has no URL and fires command 24, after every bookmark that has
                    // a title.
                    Record bmAdd = new Record();
                    bmAdd.title = Texts.text(148);
                    bmAdd.url = null;
                    markMenu.add(24, bmAdd, mi);

                    Notifier.display(markMenu);
                    refresh = false;
                    inSubmenu = true;
                    canvas.repaint();
                    break;

                case 35:
                    inSubmenu = false;
                    break;

                case 38:
                    String[] rotOpts = {Texts.text(96), Texts.text(95), Texts.text(97)};
                    // Preselects rotation - 1.
                    new ChoiceList(rotOpts, Texts.text(44), Settings.rotation - 1, 26).show();
                    break;

                case 91:
                    new ActionTask().start();
                    updateSoftKeys();
                    refresh = false;
                    break;

                case 96:
                    if (proxyMode && (Holder.current != null) && (Holder.current.kind == 0))
                    {
                        Monitor.show(new Recovery(1, null, null).build());
                        updateSoftKeys();
                    }
                    break;

                case 98:
                    if (instance.getCanvas().activeDialog == null)
                    {
                        repaintNow();
                        Monitor.show(new Recovery(1, null, null).build());
                        updateSoftKeys();
                    }
                    break;

                case 99:
                    Monitor.show(new Recovery(2, null, null).build());
                    updateSoftKeys();
                    break;

                case 101:
                    Notifier.display(Canvas.FIRE, getCanvas());
                    refresh = false;
                    break;

                case 102:
                    if (!Flags.guard)
                    {
                        RequestTask.showList(1, true);
                    }
                    break;

                case 105:
                    String question = "";
                    // Shown list 0 leaves the question empty.
                    if (2 == Session.shownList)
                        question = Texts.text(233);
                    else if (1 == Session.shownList)
                        question = Texts.text(234);

                    Alerts.show(Texts.text(58), question, 3, 151, 0, Holder.current).okLabel = Texts.text(46);
                    break;

                case 106:
                    if (Options.current != null)
                    {
                        String msg = "";
                        if (2 == Session.shownList)
                            msg = Texts.text(142);
                        else if (Session.shownList == 0)
                            msg = Texts.text(143);
                        else if (1 == Session.shownList)
                            msg = Texts.text(144);

                        // For option kinds 0 and 1 with an empty list, a notice (text 214) is
                        // shown instead of the confirmation.
                        if (((Options.current.kind == 0) &&
                             ((Session.history.bookmarks == null) || (Session.history.bookmarks.size() <= 0))) ||
                            ((Options.current.kind == 1) &&
                             ((Session.history.visited == null) || (Session.history.feeds.size() <= 0))))
                        {
                            Alerts.show(Texts.text(58), Texts.text(214), 1, 0, 0);
                        }
                        else
                        {
                            Alerts.show(Texts.text(58), msg, 3, 152, 0).okLabel = Texts.text(47);
                        }
                    }
                    break;

                case 107:
                    RequestTask.current = null;
                    // 112 is 0x10, 0x20 and 0x40: secure, draining and a shared page cache. 48
                    // leaves out the cache. The current request is dropped first, so a fresh cache
                    // is made.
                    if (advancedMode)
                    {
                        dispatch("<SR 1>\r\n", 112);
                    }
                    else dispatch("<SR 1>\r\n", 48);
                    break;

                case 108:
                    sendMarkup("<SR 0>\r\n");
                    break;

                case 110:
                    // Falls through into 109 after clearing the timestamp. With 110 the app exits
                    // even when platformRequest returns false.
                    Settings.lastTimestamp = 0L;
                    Settings.save();

                case 109:
                    try
                    {
                        String pdUrl = HandlerUI.QueryTheUrl(Session.platformUrl, true);
                        // Under MIDP, platformRequest returning true means the MIDlet must exit
                        // before the platform can handle the URL.
                        if (THJava.instance.platformRequest(pdUrl) || (command == 110))
                        {
                            THJava.instance.destroyApp(true);
                            THJava.instance.notifyDestroyed();
                        }
                        Session.platformUrl = null;
                    }
                    catch (Exception ignore) {}
                    break;

                case 111:
                    Settings.lastTimestamp = Utils.now();
                    Settings.save();
                    break;

                case 112:
                    if (RequestTask.txComplete) sendSilently("<KD>\r\n");
                    break;

                case 113:
                    // Proxy back has three paths. Without advanced mode, a saved page is restored
                    // directly. In advanced mode, a stored or pending page is opened through
                    // navigateTo. Otherwise the current page's query is requested again.
                    if (proxyMode)
                    {
                        if ((Session.savedPage != null) && (canvas != null) && !advancedMode)
                        {
                            Monitor view = instance.getCanvas();
                            Session.page = Session.savedPage;

                            Monitor.pageTitle = Session.savedTitle;
                            Monitor.pageUrl = Session.savedUrl;
                            resetSession();
                            Session.savedPage = null;
                            Session.savedTitle = null;
                            Session.savedUrl = null;

                            linkLevel = savedLinkLevel;
                            linkSubLevel = savedLinkSubLevel;

                            updateSoftKeys();
                            view.setBusy(false);
                            view.setPosition(Session.savedX, Session.savedY);
                            // bottom is the last origin that still fills the view. With pageHeight
                            // 1000 and viewLimit 300 it is 700, so a saved Y of 800 moves originY
                            // to 800 plus padY.
                            int bottom = Session.page.pageHeight - view.viewLimit;

                            if ((Session.viewMode != 0) && (Session.savedY > bottom))
                                view.originY = Math.min(Session.page.pageHeight, Session.savedY) + view.padY;

                            // Converts the saved page coordinates into view coordinates for the
                            // cursor.
                            view.cursorX = Session.savedX + Session.offsetX - view.originX + view.padX;
                            view.cursorY = Session.savedY + Session.offsetY - view.originY + view.padY;

                            // A nonzero view mode is applied once and then reset to 0.
                            if (Session.viewMode != 0)
                            {
                                view.dirtyView = false;
                                view.setMode(Session.viewMode);
                                Session.viewMode = 0;
                            }
                            else view.setMode(Session.viewMode);

                            repaintNow();
                        }
                        else if (advancedMode && (((PageStore.activeIndex >= 0) &&
                                                   (PageStore.find(PageStore.activeIndex) != null)) ||
                                                  (PageStore.pending != null)))
                        {
                            resetSession();
                            // The view mode goes into pendingScroll, so navigateTo picks mode 2
                            // for any nonzero mode.
                            instance.getCanvas().pendingScroll = Session.viewMode;
                            Session.viewMode = 0;
                            navigateTo(PageStore.activeIndex);
                        }
                        else
                        {
                            sendMarkup(RequestTask.buildQuery(Session.page.query()));
                        }
                    }
                    else if (currentPage > 0)
                    {
                        // Outside proxy mode, back is a <GB> request. In advanced mode it uses
                        // flags 40 so a stored previous page opens locally. It is skipped while
                        // draining.
                        if (!RequestTask.draining)
                        {
                            int mask = 32;
                            if (advancedMode) mask = 40;
                            sendWithContext("<GB>\r\n", mask);
                        }
                    }
                    else
                    {
                        RequestTask.showList(Session.shownList, true);
                    }
                    break;

                case 114:
                    sendMarkup("<DR 1>\r\n");
                    break;

                case 115:
                    sendMarkup("<DR 0>\r\n");
                    break;

                case 118:
                    if (Alerts.active != null)
                    {
                        Menu recoveryMenu = null;

                        // The error kind chooses the first item's text. For any other kind the
                        // menu stays null, and display(null) shows none.
                        if (Recovery.errorKind == 2)
                        {
                            recoveryMenu = new Menu(2, 0, Layout.menuY, false);
                            recoveryMenu.add(119, Texts.text(128), 0, null);
                            recoveryMenu.add(121, Texts.text(127), 1, null);
                        }
                        else if (Recovery.errorKind == 1)
                        {
                            recoveryMenu = new Menu(2, 0, Layout.menuY, false);
                            recoveryMenu.add(119, Texts.text(107), 0, null);
                            recoveryMenu.add(121, Texts.text(127), 1, null);
                        }

                        Monitor.overlay = null;
                        Notifier.notifier.setStatus(Texts.text(45), 101, 0);
                        Notifier.notifier.setStatus(Texts.text(20), 2, 1);
                        Monitor.overlay = Alerts.active;
                        Notifier.display(recoveryMenu);
                    }
                    // Returns early so the final refresh does not overwrite the soft keys just
                    // set.
                    return;

                case 119:
                    // Case 119 clears recorded errors before retrying, and case 120 retries
                    // without clearing.
                    Alerts.clear();
                    Recovery.clearErrors();
                    Recovery.retry();
                    break;

                case 120:
                    Alerts.clear();
                    Recovery.retry();
                    break;

                case 121:
                    // Runs case 2 first to close menus and restore the keys, then shows a kind-0
                    // recovery screen.
                    handleCommand(2);
                    Monitor.show(new Recovery(0, null, null).build());
                    break;

                case 122:
                    Alerts.clear();
                    Recovery.clearErrors();
                    break;

                case 135:
                    // Sets bit 1 of Settings.flags so dispatch stops holding queries back, then
                    // sends the held query.
                    Settings.flags |= 1;
                    Settings.save();
                    sendMarkup(pendingText);
                    break;

                case 138:
                    String[] hist = new String[Session.history.linkCount];
                    int hi = 0;
                    while (hi < Session.history.linkCount)
                    {
                        hist[hi] = Session.history.linkTitles[hi];
                        hi++;
                    }
                    new ChoiceList(hist, Texts.text(166), 0, 24).show();
                    break;

                case 140:
                    Settings.selectedIndex = 0;
                    sendMarkup("<RF>\r\n");
                    break;

                case 144:
                    int packCount = AppInfo.languagePacks.size();
                    String[] packLabels = new String[packCount];
                    int pi = 0;
                    while (pi < packCount)
                    {
                        packLabels[pi] = ((Item)AppInfo.languagePacks.elementAt(pi)).label;
                        pi++;
                    }
                    new ChoiceList(packLabels, Texts.text(169), 0, 25).show();
                    break;

                case 146:
                    int languageCount = AppInfo.languages.size();
                    String[] languageLabels = new String[languageCount];
                    int li = 0;
                    int defaultIdx = 0;

                    while (li < languageCount)
                    {
                        Item item = (Item)AppInfo.languages.elementAt(li);
                        languageLabels[li] = item.label;
                        // Preselects the current language, or the first entry when none matches.
                        if (item.key == Texts.languageId) defaultIdx = li;
                        li++;
                    }
                    new ChoiceList(languageLabels, Texts.text(181), defaultIdx, 27).show();
                    break;

                case 150:
                case 151:
                case 152:
                    // 151 selects option 0, 152 selects 1 and 150 selects 2.
                    Options.select(command == 151 ? 0 : (command == 152 ? 1 : 2));
                    updateSoftKeys();
                    break;

                case 153:
                    break;

                case 191:
                    break;

                case 198:
                    updateSoftKeys();
                    refresh = false;
                    break;
            }

            if (refresh && (Monitor.overlay == null))
            {
                Notifier.notifier.setStatus(Texts.text(19), 1, 0);
                startIdleTimer();
            }
        }
        catch (Exception e) {}
        catch (OutOfMemoryError error)
        {
            reclaimMemory(memoryReserve, null);
            if (Runtime.getRuntime().freeMemory() < memoryReserve) Monitor.lowMemory();
        }
    }

    private static boolean isLegacyNokiaDevice(String[] models)
    {
        String platform = System.getProperty("microedition.platform");

        if (platform != null)
        {
            for (int i = 0; i < models.length; i++)
            {
                if (platform.indexOf(models[i]) != -1) return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 when the bundled test image cannot be decoded, or when the platform string occurs
     * within the j2me constant. It returns 1 otherwise.
     */
    private static int checkImageSupport()
    {
        try
        {
            Image.createImage(TEST_IMAGE);
        }
        catch (Exception e)
        {
            return 0;
        }

        String platform = System.getProperty("microedition.platform");
        return ((platform != null) && PLATFORM_J2ME.indexOf(platform) != -1) ? 0 : 1;
    }

    /**
     * Returns the named record store's size in bytes, or 0 when it does not exist or any step
     * throws. The store is deleted right after it is measured.
     */
    private static int getRecordSize(String name)
    {
        RecordStore store;
        int size = 0;

        try
        {
            store = RecordStore.openRecordStore(name, false);
            size = store.getSize();
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ignore)
        {}

        return size;
    }

    /**
     * When the History store is smaller than needed, the encoder is trimmed, the font size drops
     * to 1 and a matching size tag is queued. The size check deletes that store.
     */
    public static final void checkHistoryLimit(int needed)
    {
        if (needed > getRecordSize("History"))
        {
            Encoder.trim(1);
            Settings.fontSize = 1;
            RequestTask.appendPending("<FZ,1,1,8,9,10>\r\n");
        }
    }

    /**
     * Frees memory until minFree bytes are available. In advanced mode it trims the page store
     * first. It then prunes the node tree from start, or from the current page root when start is
     * null, recursing into child callbacks.
     */
    public static final void reclaimMemory(int minFree, Callback start)
    {
        if (Session.page == null) return;
        System.gc();

        try
        {
            if (advancedMode && (Runtime.getRuntime().freeMemory() < minFree))
            {
                PageStore.trim(-1);
                System.gc();
            }

            if (Runtime.getRuntime().freeMemory() < minFree)
            {
                if (start == null)
                {
                    Page page = Session.page;
                    // With no start, the page reclaims itself before its root's children are
                    // pruned.
                    start = page.root;
                    page.reclaim(minFree);
                }

                if (start != null)
                {
                    try
                    {
                        // Walks children from last to first, so removing index idx never shifts
                        // the ones still to visit. It collects garbage whenever idx is a multiple
                        // of 20, such as 40 or 20.
                        int idx = start.children.size();

                        while ((Runtime.getRuntime().freeMemory() < minFree) && (idx > 0))
                        {
                            if (idx % 20 == 0) System.gc();
                            Node node = (Node)start.children.elementAt(--idx);

                            if (node instanceof Callback)
                            {
                                reclaimMemory(minFree, (Callback)node);
                                // A child callback is removed only if recursion left it empty.
                                if (((Callback)node).children.size() == 0) start.children.removeElementAt(idx);
                            }
                            else
                            {
                                start.children.removeElementAt(idx);
                                if (node.size > 0) start.removeChild(node);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Error kind 1 makes case 118 offer text 107 as its first recovery choice.
                        Recovery.errorKind = 1;
                        Alerts.show(Texts.text(126), Texts.text(134), Texts.text(19), 118, Texts.text(20), 120).dismissable = false;
                    }
                    catch (OutOfMemoryError ignore)
                    {}
                }

                System.gc();
            }
        }
        catch (Exception e) {}
        catch (OutOfMemoryError ignore)
        {}
    }

    /**
     * Trims caches when memory is short. In advanced mode it drops stored pages first, then
     * reclaims the current page to 25000 bytes. History is trimmed only once free memory already
     * exceeds memoryReserve.
     */
    public static final void trimCache()
    {
        if (Session.page == null) return;

        try
        {
            System.gc();
            if (advancedMode && (Runtime.getRuntime().freeMemory() < memoryReserve))
            {
                PageStore.trim(-1);
                System.gc();
            }

            Session.page.reclaim(25000);
            System.gc();

            if (memoryReserve < Runtime.getRuntime().freeMemory())
            {
                browserState.trimHistory();
                System.gc();
            }
        }
        catch (OutOfMemoryError ignore)
        {
            Session.page.reclaim(25000);
            reclaimMemory(memoryReserve, null);
            System.gc();
        }
        catch (NullPointerException ignore) {}
    }

    /**
     * Counts entries in each slot row, up to its first 0, that match the three size slots for
     * mode, and is true when the count is three per row. Four rows each holding all three slots
     * give 12 of 12. A row listing one slot twice also counts toward the total.
     */
    public static boolean allSlotsFilled(int mode)
    {
        int slotA = Encoder.slot(mode, 0);
        int slotB = Encoder.slot(mode, 1);
        int slotC = Encoder.slot(mode, 2);
        int filled = 0;
        int[][] slots = Encoder.slots();

        for (int i = 0; i < slots.length; i++)
        {
            for (int j = 0; (j < slots[i].length) && (slots[i][j] != 0); j++)
            {
                if ((slots[i][j] == slotA) || (slots[i][j] == slotB) || (slots[i][j] == slotC))
                    filled++;
            }
        }

        return filled == slots.length * 3;
    }

    /**
     * Builds a font-size tag from mode, fzFlag and the nonzero leading slots. Mode 2, flag on and
     * slots {8, 9, 10, 0} give "<FZ,2,1,8,9,10>\r\n". Any queued FZ tag is removed, so only the
     * returned one remains to be sent or queued.
     */
    public static String buildFzTag(int mode, int[] slots)
    {
        String tag = "<FZ," + mode + "," + (Settings.fzFlag ? 1 : 0);
        int i = 0;

        while ((i < slots.length) && (slots[i] != 0))
        {
            tag = tag + "," + slots[i];
            i++;
        }

        tag = tag + ">\r\n";
        RequestTask.removePending("<FZ,");
        return tag;
    }

    /**
     * Row 0 of slots is the size row, so rows from 1 onward pair with language pack slot-1. Any
     * queued <LP tags are removed first.
     */
    public static String buildLpTags(int[][] slots)
    {
        String building = "";
        String output = "";
        int count = 0;
        int slot = 1;

        // One tag per row, stopping at the last row or the last pack. Pack key 7 with row {3, 5,
        // 0} gives "<LP 1 7 2 3 5>\r\n".
        while ((slot < slots.length) && ((slot - 1) < AppInfo.languagePacks.size()))
        {
            output = "";
            count = 0;
            building = building + "<LP 1 " + ((Item)AppInfo.languagePacks.elementAt(slot - 1)).key;

            for (int i = 0; (i < slots[slot].length) && (slots[slot][i] != 0); i++)
            {
                output = output + " " + slots[slot][i];
                count++;
            }

            building = building + " " + count + output + ">\r\n";
            slot++;
        }

        RequestTask.removePending("<LP ");
        return building;
    }

    /**
     * Sends or queues size and language-pack tags for a chosen font size. It does nothing while
     * the canvas is locked or no page is open.
     */
    public final void applyFontSize(String query, int fontSize)
    {
        if (canvas.isLocked() || (Session.page == null))
        {
            return;
        }

        switch (fontSize)
        {
            default:
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                Settings.fzFlag = true;
                if (fontSize == 5)
                {
                    // Choice 5 picks 3 on views taller than 176 pixels and 1 otherwise. Choices 0
                    // to 4 become 1 to 5. Other values pass through and leave fzFlag unchanged.
                    fontSize = (instance.canvas.viewHeight > 176) ? 3 : 1;
                }
                else
                {
                    fontSize++;
                }
                break;
        }

        if (proxyMode)
        {
            // In proxy mode, a size chosen while fzFlag is off becomes 1.
            if (!Settings.fzFlag) fontSize = 1;
            int[][] slots = Encoder.slots();
            String fzTag = buildFzTag(fontSize, slots[0]);
            String lpTags = buildLpTags(slots);
            String combined = query + fzTag + lpTags;

            // With incomplete slots the size change goes straight to the server; with complete
            // slots it is queued and applied through the list shown again.
            if (!allSlotsFilled(fontSize))
            {
                sendMarkup(combined + "<FO,null>\r\n");
            }
            else
            {
                Settings.fontSize = (byte)fontSize;
                Session.clearPending();
                RequestTask.appendPending(combined);
                RequestTask.showList(Session.shownList, true);
            }

            if (!advancedMode)
            {
                // Without advanced mode the saved page is dropped, so case 113 can no longer
                // restore it.
                Session.savedPage = null;
                Session.savedTitle = null;
                Session.savedUrl = null;
            }
        }
        else
        {
            int[][] slots = Encoder.slots();
            String fzTag = buildFzTag(fontSize, slots[0]);
            String lpTags = buildLpTags(slots);
            // Outside proxy mode the tags are sent together with a query for the page anchor.
            String combined = query + fzTag + lpTags + RequestTask.buildQuery(Session.page.anchor);
            sendMarkup(combined);
        }
    }

    /**
     * Starts an ActionTask for opcode. Opcode 0 sets step 1 and delay 4.
     */
    public static void startFetch(int opcode)
    {
        try
        {
            updateSoftKeys();
            ActionTask.step = (byte)(opcode + 1);
            ActionTask task = new ActionTask();
            task.delay = opcode + 4;
            task.start();
        }
        catch (Exception e) {}
        catch (OutOfMemoryError error)
        {
            reclaimMemory(memoryReserve, null);
            if (Runtime.getRuntime().freeMemory() < memoryReserve) Monitor.lowMemory();
        }
    }

    static void refreshPage()
    {
        try
        {
            startIdleTimer();
            instance.canvas.repaint();
            updateSoftKeys();
        }
        catch (Exception e) {}
        catch (OutOfMemoryError error)
        {
            reclaimMemory(memoryReserve, null);
            if (Runtime.getRuntime().freeMemory() < memoryReserve) Monitor.lowMemory();
        }
    }

    static void clearPending()
    {
        if (resetPending)
        {
            resetPending = false;
            currentFrame = null;
        }
    }

    /**
     * Leaves proxy mode and clears the option, holder, selection and queued state. Case 113 calls
     * it before restoring or opening a page.
     */
    static void resetSession()
    {
        proxyMode = false;
        Options.current = null;
        Options.pending = null;
        Extras.sel = null;
        Holder.current = null;
        Monitor.queued = null;
    }

    /**
     * Sets the left key to the main menu and the right key by state, then closes any visible menu.
     */
    static void updateSoftKeys()
    {
        Notifier.notifier.setStatus(Texts.text(19), 1, 0);

        if (proxyMode)
        {
            // In proxy mode, back (command 5) appears only when there is a page to return to and
            // pageSeq > 0. That page is the saved one, or stored page 0 in advanced mode.
            boolean hasContent = Session.savedPage != null;

            if (advancedMode) hasContent = PageStore.find(0) != null;

            if (hasContent && (pageSeq > 0))
                Notifier.notifier.setStatus(Texts.text(26), 5, 1);
            else
                Notifier.notifier.setStatus("", 0, 1);
        }
        else if (!browserState.viewLocked && !Flags.guard)
        {
            if (linkLevel == 1)
                Notifier.notifier.setStatus(Texts.text(29), 27, 1);
            else if (currentPage >= 0)
                Notifier.notifier.setStatus(Texts.text(26), 5, 1);
            else
                Notifier.notifier.setStatus(Texts.text(40), 0, 1);
        }
        else
        {
            // A locked view or a raised guard puts text 27 with command 6 on the right key and
            // stops the idle timer.
            Notifier.notifier.setStatus(Texts.text(27), 6, 1);
            clearNotifications();
        }

        Notifier.display(null);
    }

    public static boolean checkMessagingSupport()
    {
        try
        {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        }
        catch (Exception ignore)
        {}
        return false;
    }

    /**
     * Shows a two-choice list, id 30, whose message is the decoded data.
     */
    static void showInfoDialog(byte[] data)
    {
        String[] items = {Texts.text(118), Texts.text(117)};
        ChoiceList list = new ChoiceList(items, Texts.text(248) + ":", 0, 30);
        list.message = Encoder.toText(data);
        list.show();
    }

    /**
     * Stops the idle timer and moves menus back to their default y position.
     */
    public static void clearNotifications()
    {
        stopIdleTimer();
        Layout.menuY = Layout.defaultMenuY;
    }

    /**
     * Each call creates a new one-shot 2 s timer and cancels the one it replaces.
     */
    public static void startIdleTimer()
    {
        stopIdleTimer();
        // Bit 0 of Ticker.flags marks the idle timer as armed. stopIdleTimer clears it.
        Ticker.flags |= 1;
        idleTimer = new Timer();
        idleTask = new Ticker(0);
        idleTimer.schedule(idleTask, 2000L);
    }

    public static void stopIdleTimer()
    {
        Ticker.flags &= ~1;
        // A cancelled Timer cannot be scheduled again, which is why startIdleTimer always builds a
        // new one.
        if ((idleTimer != null) && (idleTask != null)) idleTimer.cancel();
    }

    /**
     * serviceRepaints makes the repaint happen before this call returns.
     */
    static void repaintNow()
    {
        instance.canvas.repaint();
        instance.canvas.serviceRepaints();
    }

    /**
     * Before any UI exists, two embedded byte arrays are turned into strings by Recovery.Handler1
     * and compared with two application properties, the second cut to the first array's length. On
     * a mismatch it prints a message and returns, leaving no canvas and no worker thread.
     */
    public void startPoint()
    {
        final byte[] key1 = { 66, 98, 100, 97, 49, 36, 30, 91, 95, 72, 84, 102, 100, 95, 93, 95, 85, 55 };
        final byte[] key2 = { 77, 60, 60, 89, 101, 98, 25, 61, 73, 109, 88 };

        String value1 = Recovery.Handler1(key1);
        String value2 = Recovery.Handler1(key2);
        String prop1 = getAppProperty(value2);
        String prop2 = getAppProperty(Recovery.Handler1("M<<Yeb".getBytes()) + "-1").
                substring(0, key1.length);

        if (!value1.equals(prop1) || !value1.equals(prop2))
        {
            System.out.println(Recovery.Handler1("P\\jNcg".getBytes()));
            return;
        }

        // Clearing browserState makes the new run() thread redo first-time setup.
        canvas = null;
        browserState = null;
        THJava self = this;

        try
        {
            // instance must be set before the thread starts, because run() and the static helpers
            // reach the canvas through it.
            instance = self;
            self.canvas = new Monitor();
            Monitor.show(self.canvas);
            repaintNow();
            self.scroller = new Flags();
            new Thread(instance).start();
        }
        catch (Exception e) {}
        catch (OutOfMemoryError error)
        {
            return;
        }
    }
}
