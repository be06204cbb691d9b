package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet in MicroEmulator's Headless emulator, inside the test JVM, with the record
 * store in memory. The emulator loads the game through its own class loader, so the game's
 * objects are reached by reflection only.
 */
public final class GameHarness {

    /** Raw key codes as GameScreen.keyPressed takes them. */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, BACK = -7;

    private static Common emulator;

    private final RecordStoreManager store = new MemoryRecordStoreManager();
    private Object game;
    private Thread gameThread;

    private GameHarness() {
    }

    /** Starts the MIDlet on a new in-memory store whose "ConfigData" gets these records as 1, 2, ... (none: a first run). */
    public static GameHarness start(byte[]... records) throws Exception {
        GameHarness h = new GameHarness();
        if (records.length > 0) {
            RecordStore rs = h.store.openRecordStore("ConfigData", true);
            for (byte[] r : records) {
                rs.addRecord(r, 0, r.length);
            }
            rs.closeRecordStore();
        }
        h.launch();
        return h;
    }

    /** Ends the MIDlet (destroyApp) and starts a new instance of it on the same store. */
    public void restart() throws Exception {
        stop();
        launch();
    }

    /** Freezes the game thread; the MIDlet is ended (destroyApp) only when the next start replaces it. */
    public void stop() throws InterruptedException {
        if (game != null) {
            set("paused", true);
            Thread.sleep(200); // let a tick in progress finish
            game = null;
        }
    }

    private void launch() throws Exception {
        synchronized (GameHarness.class) {
            if (emulator == null) {
                System.setProperty("java.awt.headless", "true");
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                emulator = (Common) f.get(new Headless());
                // A file path: initParams takes anything that is not an existing file as the word "--propertiesjad".
                String jad = new File(GameHarness.class.getResource("/route-rider.jad").toURI()).getPath();
                emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                        "PB.Paperboy", "--propertiesjad", jad)),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                        J2SEDevice.class);
            }
            emulator.setRecordStoreManager(store);
            emulator.initMIDlet(true); // also calls destroyApp(true) on the MIDlet running before
        }
        MIDlet midlet = MIDletBridge.getMIDletAccess().midlet;
        if (!midlet.getClass().getName().equals("PB.Paperboy")) {
            throw new AssertionError("the MIDlet did not start; see the log above");
        }
        Display display = Display.getDisplay(midlet);
        waitUntil("the game canvas is shown", 10000, () -> display.getCurrent() != null);
        game = display.getCurrent();
        gameThread = (Thread) read("gameThread"); // kept: stopGame() clears the field
    }

    /** Presses and releases a key, each time waiting until the game thread has handled it. */
    public void press(int key) throws Exception {
        keyDown(key);
        keyUp(key);
    }

    /** Presses a key and holds it (keyPressed only), waiting until the game thread has handled it. */
    public void keyDown(int key) throws Exception {
        key("keyPressed", key);
    }

    /** Releases a key, waiting until the game thread has handled it. */
    public void keyUp(int key) throws Exception {
        key("keyReleased", key);
    }

    private void key(String method, int key) throws Exception {
        // A method handle, not Method.invoke: after 15 calls Method.invoke generates an accessor
        // class that the emulator's class loader fails to load (IllegalAccessError).
        MethodHandle handler = MethodHandles.publicLookup().findVirtual(game.getClass(), method,
                MethodType.methodType(void.class, int.class));
        try {
            handler.invoke(game, key);
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        waitUntil("key " + key + " is handled", 2000, () -> get("queueTail") == get("queueHead"));
    }

    /** Waits for the main menu: gameState 1, menuState 0 (the intro and loading take 10-15 s). */
    public void waitForMainMenu() {
        waitUntil("the main menu", 45000, () -> get("gameState") == 1 && get("menuState") == 0);
    }

    /** From the main menu's first item, starts a new run and waits until the rider is past the roll-in. */
    public void startRide() throws Exception {
        press(SELECT); // play: the route screen (a fresh route, menuState 2)
        press(SELECT); // start the run
        waitUntil("riding", 10000, () -> get("gameState") == 3 && get("inputMode") == 1);
    }

    /** A GameScreen field of type int, short, byte, char or boolean (1/0). */
    public int get(String field) {
        return toInt(read(field));
    }

    /** A GameScreen field's value as it is (arrays, strings). */
    public Object value(String field) {
        return read(field);
    }

    /** The game canvas (a GameScreen of the emulator's class loader). */
    public Displayable canvas() {
        return (Displayable) game;
    }

    /** The class of this name as the emulator loaded it for the game, e.g. "unnamed.GameConfig". */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    /** The class name of the MIDlet the emulator runs now: "PB.Paperboy" until the game destroys itself. */
    public static String runningMidlet() {
        return MIDletBridge.getMIDletAccess().midlet.getClass().getName();
    }

    /** An element of a GameScreen array field. */
    public int get(String field, int index) {
        return toInt(Array.get(read(field), index));
    }

    /** Record id of the "ConfigData" store, as saved. */
    public byte[] record(int id) throws Exception {
        // Not closed: the memory store hands every opener the same object, the game's included.
        return store.openRecordStore("ConfigData", false).getRecord(id);
    }

    /** Polls the condition every 20 ms; fails after timeoutMillis or as soon as the game thread dies. */
    public void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (game != null && !gameThread.isAlive()) {
                throw new AssertionError("the game thread died (stack trace above) waiting for " + what + state());
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what + state());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String state() {
        return game == null ? "" : "; gameState " + get("gameState") + ", menuState " + get("menuState");
    }

    private Object read(String name) {
        try {
            return field(name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int toInt(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0)
                : v instanceof Character ? (Character) v : ((Number) v).intValue();
    }
}
