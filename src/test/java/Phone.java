import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Starts THJava as startPoint does after the licence check, against the stand-in server on a
 * free port. Each start begins with the static state the classes had when loaded, as a new
 * process would; restart keeps the record stores and the server.
 */
final class Phone {
    static HttpServer server;
    static THJava app;
    /**
     * These are the load-time values of the static, non-final fields, recorded on the first
     * restore.
     */
    private static final Map<Field, Object> initial = new HashMap<>();

    /** Milliseconds the server waits before it answers. */
    static volatile int delay = 0;

    /** The queries the stand-in received, in order. */
    static final java.util.List<String> queries = new CopyOnWriteArrayList<>();

    static THJava start() throws Exception {
        MidpTestSupport.boot();
        // A new server is made for each start; the old one is stopped first so that its thread and
        // port are freed.
        if (server != null) server.stop(0);
        ProxyStandIn standIn = new ProxyStandIn();
        // Port 0 lets the system pick a free port; resume reads it back into Settings.proxyHost.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            queries.add(query);
            // Keeps a request running for as long as a test needs.
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            // Every query counts as the one client "phone", so its history lasts across restarts
            // while this server runs.
            byte[] answer = standIn.answer("phone", query);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked one.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The queries, delay and stores of an earlier start are dropped, so this is a first start
        // and shows the terms.
        queries.clear();
        delay = 0;
        MidpTestSupport.resetRecordStores();
        MidpTestSupport.APP_PROPERTIES.clear();
        MidpTestSupport.PLATFORM_REQUESTS.clear();
        return restart();
    }

    static THJava restart() throws Exception {
        return restart(true);
    }

    /** A first start whose terms are accepted, showing the home page. */
    static THJava accepted() throws Exception {
        start();
        // Soft key 0 accepts the terms, which sends the home page request.
        request(() -> softKey(0));
        return app;
    }

    /** Moves down past links and list boxes, then fires and waits for the answer. */
    static void follow(int moves) throws Exception {
        for (int i = 0; i < moves; i++) action(javax.microedition.lcdui.Canvas.DOWN);
        request(() -> action(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** Without a request, as when the start resumes with the history list. */
    static THJava restart(boolean request) throws Exception {
        // The statics are reset before the new THJava is built, so it sees them as they were at
        // load time.
        restoreStatics();
        MidpTestSupport.newMIDletContext();
        app = new THJava();
        return resume(request);
    }

    /** Starts the THJava made last again, as startPoint does after the check, e.g. after a pause. */
    static THJava resume(boolean request) throws Exception {
        // The port is read on every resume, because each start picks a new one.
        Settings.proxyHost = "127.0.0.1:" + server.getAddress().getPort();
        THJava.browserState = null;
        THJava.instance = app;
        Field canvas = THJava.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        canvas.set(app, new Monitor());
        Monitor.show(app.getCanvas());
        THJava.repaintNow();
        app.scroller = new Flags();
        // Without a request, run is called directly. request() would wait for a new RequestTask
        // and fail after 10 s.
        if (request) request(app::run);
        else app.run();
        flush();
        return app;
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs an action that sends one request and waits until its answer is applied. */
    static void request(Step action) throws Exception {
        // The wait ends only once a task other than this one exists and is no longer busy.
        RequestTask before = RequestTask.current;
        action.run();
        long end = System.currentTimeMillis() + 10000;
        while (RequestTask.current == before || RequestTask.current == null || RequestTask.busy) {
            // An action that starts no request fails here after 10 s.
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        flush();
    }

    static void flush() throws Exception {
        // Before the app has a MIDlet context there is no display to flush.
        if (org.microemu.MIDletBridge.getMIDletContext(app) == null) return;
        MidpTestSupport.flush(Display.getDisplay(app));
    }

    static Displayable screen() throws Exception {
        flush();
        return Display.getDisplay(app).getCurrent();
    }

    static void key(int keyCode) throws Exception {
        app.getCanvas().keyPressed(keyCode);
        flush();
    }

    /** Presses a game action key: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    static void action(int gameAction) throws Exception {
        key(app.getCanvas().getKeyCode(gameAction));
    }

    static void softKey(int slot) throws Exception {
        key(slot == 0 ? -6 : -7);
    }

    /** Adds a bookmark, as the favorites list keeps it. */
    static void bookmark(String title, String url) {
        Record mark = new Record();
        mark.title = title;
        mark.url = url;
        Session.history.bookmarks.addElement(mark);
    }

    /** The texts of the page shown, one a node. */
    static Vector<String> texts() {
        Vector<String> texts = new Vector<>();
        for (Object node : Session.page.root.children) texts.add(((Node) node).text);
        return texts;
    }

    /** The label the soft-key bar shows. */
    static String label(int slot) throws Exception {
        // While an overlay is shown and no menu is open, the soft keys are the overlay's.
        if (Monitor.overlay != null && Notifier.topMenu == null) {
            return slot == 0 ? Monitor.overlay.okLabel : Monitor.overlay.cancelLabel;
        }
        Field labels = Notifier.class.getDeclaredField("labels");
        labels.setAccessible(true);
        return ((String[]) labels.get(Notifier.notifier))[slot];
    }

    /** Every static field of the program's classes gets the value it had when first loaded. */
    private static void restoreStatics() throws Exception {
        // Every file in target/classes is taken as a class of the default package.
        File[] classes = new File("target/classes").listFiles();
        // Values are recorded only once; every later call puts those same values back.
        if (initial.isEmpty()) {
            for (File file : classes) {
                String name = file.getName().replace(".class", "");
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                        f.setAccessible(true);
                        initial.put(f, copy(f.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initial.entrySet()) {
            // A Timer left from the last run is cancelled so that its tasks don't run against the
            // new state.
            if (e.getKey().get(null) instanceof java.util.Timer) ((java.util.Timer) e.getKey().get(null)).cancel();
            // A copy is stored, so changes made during a run don't reach the recorded value.
            e.getKey().set(null, copy(e.getValue()));
        }
    }

    /**
     * Only vectors, string buffers, String arrays and int arrays are copied, each shallowly. Any
     * other object is shared between starts.
     */
    private static Object copy(Object value) {
        if (value instanceof Vector) return new Vector<Object>((Vector<?>) value);
        if (value instanceof StringBuffer) return new StringBuffer(value.toString());
        if (value instanceof String[]) return ((String[]) value).clone();
        if (value instanceof int[]) return ((int[]) value).clone();
        return value;
    }

    /** The query the stand-in received last. */
    static String last() {
        // Throws when no query has been received yet.
        return queries.get(queries.size() - 1);
    }

    /** Runs the screen's command of a type, as its soft key does. */
    static void command(int type) throws Exception {
        Displayable screen = screen();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Only the first command of the type runs.
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getCommandType() == type) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** Picks an entry of the list shown. */
    static void pick(int index) throws Exception {
        List screen = (List) screen();
        // The list must be its own CommandListener, since the select command is sent to it.
        screen.setSelectedIndex(index, true);
        ((CommandListener) screen).commandAction(List.SELECT_COMMAND, screen);
        flush();
    }

    /** Waits for a screen of a type to be shown. */
    static <T> T await(Class<T> type) throws Exception {
        // Polls every 20 ms and fails after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!type.isInstance(screen())) {
            assertTrue("no " + type.getSimpleName(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return type.cast(screen());
    }

    /** The canvas as it paints itself now. */
    static javax.microedition.lcdui.Image painted() throws Exception {
        Monitor canvas = app.getCanvas();
        // Paints into an image of the canvas size, so tests can read its pixels.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.width, canvas.height);
        canvas.paint(image.getGraphics());
        return image;
    }
}
