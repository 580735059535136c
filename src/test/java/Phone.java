import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host, sends keys to its canvases and
 * waits for what the MIDlet's own threads do.
 */
final class Phone {

    static void start(String appProperties) throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // Every line ends in \n, so appProperties must also end each line with one.
            out.write("MIDlet-1: Five in a Row,,MainMidlet\nMIDlet-Name: Five in a Row\n"
                    + "MIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n" + appProperties);
        }
        // The system class loader makes the emulator run the same MainMidlet class the tests read,
        // so its static fields are shared.
        Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader",
                "--propertiesjad", jad.getPath(), "MainMidlet"}));
        // A daemon thread, so the host never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitUntil(() -> MainMidlet.instance != null && current() instanceof PortalMenuCanvas);
    }

    static Displayable current() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** Presses each key on the current canvas; a game action is given as Canvas.UP, FIRE and so on. */
    static void press(int... keys) {
        for (int key : keys) {
            Canvas canvas = (Canvas) current();
            // Only 1 to 19 are taken as game actions and mapped; digit characters and negative
            // values pass as raw key codes.
            int code = key < 20 && key > 0 ? canvas.getKeyCode(key) : key;
            // Keys go straight to keyPressed on the test's thread, not through the emulator's
            // event queue.
            if (canvas instanceof Game) {
                ((Game) canvas).keyPressed(code);
            } else if (canvas instanceof MenuCanvas) {
                ((MenuCanvas) canvas).keyPressed(code);
            } else {
                ((PortalMenuCanvas) canvas).keyPressed(code);
            }
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        // Gives up after 15 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
