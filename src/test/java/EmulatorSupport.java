import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs MicroEmulator 2.0.4 headless inside the test JVM, with in-memory record stores and a
 * 240x320 screen.
 */
public final class EmulatorSupport {

    /**
     * Starts a fresh phone. With no arguments only the phone services (RecordStore, images) are set
     * up. Arguments naming a MIDlet start it as the phone would, in MicroEmulator's own class
     * loader, e.g. start("--appclasspath", "target/classes", "MainMidlet", "--propertiesjad",
     * "RaceDriverGrid.jad"); read its state with staticField and drive it with press.
     */
    public static Common start(String... midletArgs) throws Exception {
        Headless headless = new Headless();
        // Headless keeps its Common only in this private field, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        ArrayList<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(midletArgs));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (midletArgs.length > 0) {
            emulator.initMIDlet(true);
        }
        return emulator;
    }

    /** Starts a MIDlet from target/classes with the given JAD text (e.g. the shipped JAD's, changed). */
    public static Common startMidlet(String midletClass, String jadText) throws Exception {
        // --propertiesjad takes a path, so the text goes to a temporary file that is removed when
        // the JVM exits.
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), jadText.getBytes("UTF-8"));
        return start("--appclasspath", "target/classes", midletClass, "--propertiesjad", jad.getPath());
    }

    /** Puts every file of src/main/resources into RecordStoreUtil's cache, for code run outside a MIDlet. */
    public static void cacheResources() throws Exception {
        for (File file : new File("src/main/resources").listFiles()) {
            // The key is "/" plus the file name, the form getResource is called with, e.g.
            // "/oval.level".
            RecordStoreUtil.cacheResource("/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
    }

    /** Polls the condition every 20 ms until it holds or the time runs out; returns its last answer. */
    public static boolean waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is asked once more after the loop, so one that turns true right at the
        // deadline still counts.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** True once the started MIDlet has called notifyDestroyed (MicroEmulator then shows its launcher). */
    public static boolean destroyed() {
        return midlet() instanceof Launcher;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Holds a key (MIDP key code, e.g. -5 FIRE, -6 left soft key, 53 for 5) for the given time. */
    public static void press(int keyCode, long millis) throws InterruptedException {
        // Keys go to the current MIDlet's display, so a MIDlet must be running.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
    }

    /** A static field of a class as the running MIDlet's class loader holds it. */
    public static Object staticField(String className, String name) throws Exception {
        // The class comes from the MIDlet's class loader because the same name in the test's own
        // loader is a different class with its own statics.
        Field field = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Ends the running MainMidlet the way the phone does (destroyApp stops the game loop, which then
     * calls notifyDestroyed) and waits for it, so that it cannot end the next test's MIDlet.
     */
    public static void stopMidlet() throws Exception {
        // Once the MIDlet is destroyed, the current MIDlet is the Launcher, which is left alone.
        if (!destroyed()) {
            MIDlet midlet = midlet();
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        }
        org.junit.Assert.assertTrue(waitUntil(() -> destroyed(), 60000));
    }
}
