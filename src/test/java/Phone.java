import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts THJava as startPoint does after the licence check, against the stand-in server on a
 * free port. Each start begins with the static state the classes had when loaded, as a new
 * process would; restart keeps the record stores and the server.
 */
final class Phone {
    static HttpServer server;
    static THJava app;
    private static final Map<Field, Object> initial = new HashMap<>();

    static THJava start() throws Exception {
        MidpTestSupport.boot();
        if (server != null) server.stop(0);
        server = ProxyStandIn.start(0);
        MidpTestSupport.resetRecordStores();
        MidpTestSupport.APP_PROPERTIES.clear();
        MidpTestSupport.PLATFORM_REQUESTS.clear();
        return restart();
    }

    static THJava restart() throws Exception {
        restoreStatics();
        MidpTestSupport.newMIDletContext();
        app = new THJava();
        Settings.proxyHost = "127.0.0.1:" + server.getAddress().getPort();
        THJava.instance = app;
        Field canvas = THJava.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        canvas.set(app, new Monitor());
        Monitor.show(app.getCanvas());
        THJava.repaintNow();
        app.scroller = new Flags();
        request(app::run);
        return app;
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs an action that sends one request and waits until its answer is applied. */
    static void request(Step action) throws Exception {
        RequestTask before = RequestTask.current;
        action.run();
        long end = System.currentTimeMillis() + 10000;
        while (RequestTask.current == before || RequestTask.busy) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        flush();
    }

    static void flush() throws Exception {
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

    /** The texts of the page shown, one a node. */
    static Vector<String> texts() {
        Vector<String> texts = new Vector<>();
        for (Object node : Session.page.root.children) texts.add(((Node) node).text);
        return texts;
    }

    /** The label the soft-key bar shows. */
    static String label(int slot) throws Exception {
        painted();
        Field labels = Notifier.class.getDeclaredField("labels");
        labels.setAccessible(true);
        return ((String[]) labels.get(Notifier.notifier))[slot];
    }

    /** Every static field of the program's classes gets the value it had when first loaded. */
    private static void restoreStatics() throws Exception {
        File[] classes = new File("target/classes").listFiles();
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
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, copy(e.getValue()));
    }

    private static Object copy(Object value) {
        if (value instanceof Vector) return new Vector<Object>((Vector<?>) value);
        if (value instanceof StringBuffer) return new StringBuffer(value.toString());
        if (value instanceof String[]) return ((String[]) value).clone();
        if (value instanceof int[]) return ((int[]) value).clone();
        return value;
    }

    /** The canvas as it paints itself now. */
    static javax.microedition.lcdui.Image painted() throws Exception {
        Monitor canvas = app.getCanvas();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.width, canvas.height);
        canvas.paint(image.getGraphics());
        return image;
    }
}
