package unity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: MicroEmulator, headless, in the test JVM, running the bundle from the
 * suite's own attributes (src/main/jad/suite.mf) with a 240x320 screen, record stores in
 * memory and the MIDlet classes taken from the test class path. Keys go in as the device
 * sends them; the screen is what the emulator painted.
 */
public final class Phone {
    /**
     * Key codes as the device sends them for the soft, fire and arrow keys; digits, '*' and '#' go
     * in as their character codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** URLs the MIDlet handed to platformRequest, in order. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * One display component for the whole JVM, shared by every start, so screenshot reads whatever
     * was painted last.
     */
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    /**
     * Volatile because the emulator's thread sets it in notifyDestroyed while tests poll it.
     */
    private static volatile boolean destroyed;
    private static MIDlet midlet;
    /**
     * Set by keepStores and used by the next start only.
     */
    private static RecordStoreManager keptStores;

    private Phone() {
    }

    /** Starts unity.BundleMIDlet from the suite's attributes, with extra ones laid over them. */
    public static MIDlet start(Map<String, String> extra) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(new File("src/main/jad/suite.mf").toPath(), StandardCharsets.UTF_8)) {
            // A line's attribute name is the text before its first ':', so "MIDlet-Name: X" gives
            // "MIDlet-Name". Suite lines named in extra are dropped so that the extra value
            // replaces them rather than repeating them. A line without ':' gives the name "" and
            // is kept.
            if (!extra.containsKey(line.substring(0, Math.max(0, line.indexOf(':'))))) {
                jad.append(line).append('\n');
            }
        }
        for (Map.Entry<String, String> e : extra.entrySet()) {
            jad.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        // The emulator reads the attributes from a file, so the merged text goes to a temporary
        // file removed when the JVM exits.
        File file = File.createTempFile("suite", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the running MIDlet's class, so from the test class path.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            // Each URL is recorded, and false tells the MIDlet it need not exit for the request to
            // be served.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        Common common = new Common(context) {
            // Only a flag: tests poll isDestroyed for the end.
            public void notifyDestroyed(org.microemu.MIDletContext c) {
                destroyed = true;
            }
        };
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "unity.BundleMIDlet", "--propertiesjad", file.getAbsolutePath()));
        common.initParams(args, null, J2SEDevice.class);
        // Stores kept from the launch before replace the fresh in-memory ones, once.
        if (keptStores != null) {
            common.setRecordStoreManager(keptStores);
            keptStores = null;
        }
        // The wait below must end only on the new MIDlet, not on one from an earlier start still
        // known to MIDletBridge.
        MIDlet before = midlet;
        // Cleared before initMIDlet, so an end reported by the new MIDlet is not lost.
        destroyed = false;
        common.initMIDlet(true);
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /**
     * The operator deployment's attributes (src/main/jad/operator.mf), online against a fresh
     * stand-in for the games' server (stubs/server) on a free loopback port.
     */
    public static Map<String, String> operator() throws Exception {
        // UnityServer is in the unnamed package: reached by name
        com.sun.net.httpserver.HttpServer server = (com.sun.net.httpserver.HttpServer)
                Class.forName("UnityServer").getMethod("start", int.class).invoke(null, 0);
        // Every line of operator.mf must hold a ':'. The LinkedHashMap keeps the file's order for
        // the attributes start writes.
        Map<String, String> props = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("src/main/jad/operator.mf").toPath(), StandardCharsets.UTF_8)) {
            props.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
        }
        // The port is read back from the running server, so each call points at its own fresh
        // server.
        props.put("UNITYENTRYPOINT", "http://localhost:" + server.getAddress().getPort() + "/unity");
        return props;
    }

    /**
     * Starts the bundle and waits for its own menu, past the splash: the new launch shows first the
     * screen that the launch before left in BundleMIDlet._wv_gameCanvas, its menu among them.
     */
    public static javax.microedition.lcdui.List menu(Map<String, String> extra) throws Exception {
        start(extra);
        // The bundle's own menu is compared by identity, which tells it apart from a List left by
        // the launch before.
        java.lang.reflect.Field own = BundleMIDlet.class.getDeclaredField("midletSuiteMenu");
        own.setAccessible(true);
        MIDlet bundle = midlet;
        waitFor("the bundle menu", () -> {
            try {
                return current() != null && current() == own.get(bundle);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        return (javax.microedition.lcdui.List) current();
    }

    /** Starts the bundle and launches the menu's game at index, as a user choosing it. */
    public static void launch(int index, Map<String, String> extra) throws Exception {
        choose(menu(extra), index, "Ok");
        // Leaving the List means the game has taken the screen; loading may take up to 20 seconds.
        waitFor("the game to leave the menu", () -> !(current() instanceof javax.microedition.lcdui.List), 20000);
    }

    /** The next start is a new launch on the same phone: it finds the record stores of this one. */
    public static void keepStores() {
        // Taken from the running MIDlet; the next start installs it in place of fresh stores.
        keptStores = MIDletBridge.getRecordStoreManager();
    }

    public static boolean isDestroyed() {
        return destroyed;
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key, by its device key code (digits are '0'..'9', '*', '#'). */
    public static void press(int keyCode) {
        // A running MIDlet is required here. The pause lets the press be handled before the
        // release.
        display().keyPressed(keyCode);
        pause(60);
        DisplayAccess d = display();
        if (d != null) { // the key may have ended the MIDlet
            d.keyReleased(keyCode);
            // Waiting after the release means both key events have reached the screen before press
            // returns.
            handed();
        }
        pause(60);
    }

    /**
     * Waits until the display has handed the keys sent so far to the screen: it queues them, and a
     * call queued after them runs after them.
     */
    public static void handed() {
        CountDownLatch handed = new CountDownLatch(1);
        display().getDisplay().callSerially(handed::countDown);
        try {
            // await returns false on timeout. An interrupt restores the flag and returns without
            // waiting.
            if (!handed.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the screen to get the keys; current: " + current());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fires a command of the current screen, by its label. */
    public static void command(String label) {
        Displayable d = current();
        Command c = commandOf(d, label);
        display().commandAction(c, d);
    }

    /** Chooses an item of an implicit List: selects it and fires the list's OK command. */
    public static void choose(javax.microedition.lcdui.List list, int index, String okLabel) {
        list.setSelectedIndex(index, true);
        // Selecting alone fires nothing; the OK command is fired through the display, as a soft
        // key would fire it.
        display().commandAction(commandOf(list, okLabel), list);
    }

    private static Command commandOf(Displayable d, String label) {
        try {
            // getCommands is reached by reflection with access forced. Labels must match exactly,
            // and the first match wins.
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (java.util.Vector<?>) m.invoke(d)) {
                if (((Command) o).getLabel().equals(label)) {
                    return (Command) o;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** What the emulator last painted, 240x320. */
    public static BufferedImage screenshot() {
        // The screen is repainted and flushed first so the image shows the current screen. The
        // copy is then unaffected by later paints.
        display().repaint();
        display().serviceRepaints();
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        // TYPE_INT_RGB drops alpha; callers also mask pixels to 0xffffff.
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        return copy;
    }

    /**
     * Polls every 50 ms. The condition is checked before the deadline, so one already true returns
     * at once even with millis 0.
     */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; current: " + current());
            }
            pause(50);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
