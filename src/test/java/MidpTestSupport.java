/*
 * Sets up a headless MicroEmulator environment once per JVM, so MIDlets can run in unit tests
 * without a window. boot builds an emulator context that resolves resources from the test
 * classpath and records platform requests. It adds a Common whose app properties come first from
 * APP_PROPERTIES, an in-memory record store manager and the J2SE device. rms doubles as the booted
 * flag, so resetRecordStores needs boot to have run first. Tests call newMIDletContext before
 * making a new MIDlet, and flush to wait for work queued on a display's event thread.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator's device, record stores and Connector without a window. */
public final class MidpTestSupport {
    /**
     * Read by getAppProperty before the emulator's own properties; tests fill or clear it to
     * control what the MIDlet sees.
     */
    public static final Properties APP_PROPERTIES = new Properties();
    /**
     * Every URL the MIDlet passes to platformRequest, in call order; tests clear it between
     * starts.
     */
    public static final List<String> PLATFORM_REQUESTS = new ArrayList<String>();
    /**
     * Null until boot has run once; a non-null value makes later boot calls return at once and
     * gives resetRecordStores its target.
     */
    private static MemoryRecordStoreManager rms;

    public static synchronized void boot() throws Exception {
        if (rms != null) return;
        // Set before the J2SE display, fonts and device are created, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        org.microemu.log.Logger.setLocationEnabled(false);
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // A missing leading slash is added, so "a.txt" and "/a.txt" both resolve from the
                // classpath root.
                return MidpTestSupport.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            // Records the URL instead of opening anything and returns false.
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        };
        Common common = new Common(ctx) {
            public String getAppProperty(String key) {
                // A key set in APP_PROPERTIES hides the emulator's value; a key absent there falls
                // through to super.
                String v = APP_PROPERTIES.getProperty(key);
                return v != null ? v : super.getAppProperty(key);
            }
        };
        rms = new MemoryRecordStoreManager();
        common.setRecordStoreManager(rms);
        common.setDevice(DeviceImpl.create(ctx, MidpTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /**
     * Clears the MIDlet context bound to the calling thread, called before a new MIDlet is
     * constructed.
     */
    public static void newMIDletContext() { MIDletBridge.setThreadMIDletContext(null); }

    public static void resetRecordStores() { rms.deleteStores(); }

    /** Display.setCurrent and repaints are queued on the display's event thread: waits for them. */
    public static void flush(Display d) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the display events queued before it, so the latch only drops
        // once earlier setCurrent calls and repaints are done.
        d.callSerially(new Runnable() { public void run() { done.countDown(); } });
        // Five seconds without the callback fails the test instead of blocking it.
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("display event thread dead?");
    }
}
