/*
 * Runs the portal part of the MIDlet against a stub server started as a separate java process on a
 * free port. open picks a portal menu item by keys and waits for text, page gathers the StringItem
 * texts, type fills the first empty FormField, and choose fires a link or submit command by its
 * label. Tests run in name order; the error test stops and restarts the server, and the z prefix
 * puts the exit test last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The portal's jobs against stubs/PortalServer.java on a free port. Exit ends the MIDlet, so its
 * test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
    private static int port;
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed at once so the stub server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
        // The suite's app properties set PortalUrl to the stub and MenuBackgroundColor to 255.
        Phone.start("PortalUrl: http://localhost:" + port + "/\nMenuBackgroundColor: 255\n");
    }

    private static void startServer() throws Exception {
        // The server is run from its single source file by the current JVM's java launcher.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PortalServer.java", String.valueOf(port)).inheritIO().start();
        // The server counts as up once a plain socket connects; until then the helper polls,
        // failing after Phone's 15-second limit.
        Phone.waitUntil(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stop() {
        // Stops the stub server so the process does not outlive the tests.
        server.destroy();
    }

    /** Chooses the portal menu's item at index with the keys 2, 8 and 5, and waits for the page. */
    private static void open(int index, String expected) {
        MainMidlet.screen.showMenu();
        Phone.waitUntil(() -> Phone.current() instanceof PortalMenuCanvas);
        // Index counts from Play at 0, so index 1 is Login, 2 is Community and 3 is Help, in the
        // order the Screen builds its menu.
        Phone.press('2', '2', '2', '2');
        for (int i = 0; i < index; i++) {
            Phone.press('8');
        }
        Phone.press('5');
        waitForPage(expected);
    }

    private static void waitForPage(String expected) {
        // The check waits for the Screen to be shown and to contain the text, so a page still
        // loading does not match.
        Phone.waitUntil(() -> Phone.current() == MainMidlet.screen && page().contains(expected));
    }

    private static String page() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < MainMidlet.screen.size(); i++) {
            // Only StringItems are read, which covers text, links and buttons but not FormField
            // values.
            if (MainMidlet.screen.get(i) instanceof StringItem) {
                text.append(((StringItem) MainMidlet.screen.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Chooses a link or submit button from the Screen's commands, as the soft-key menu does. */
    private static void choose(String label) {
        for (Enumeration e = MainMidlet.screen.itemCommands.keys(); e.hasMoreElements(); ) {
            Command command = (Command) e.nextElement();
            if (command.getLabel().equals(label)) {
                MainMidlet.screen.commandAction(command, MainMidlet.screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + page());
    }

    private static void type(String value) {
        for (int i = 0; i < MainMidlet.screen.size(); i++) {
            if (MainMidlet.screen.get(i) instanceof FormField) {
                FormField field = (FormField) MainMidlet.screen.get(i);
                // Only an empty field is filled, so successive calls fill fields in page order,
                // such as user name first and password second.
                if (field.getString().isEmpty()) {
                    field.setString(value);
                    return;
                }
            }
        }
    }

    @Test
    public void menuIsColouredByTheSuiteAndGreetsTheLoggedInUser() {
        MainMidlet.screen.showMenu();
        Phone.waitUntil(() -> Phone.current() instanceof PortalMenuCanvas);
        PortalMenuCanvas menu = (PortalMenuCanvas) Phone.current();
        Image image = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(image.getGraphics());
        int[] pixel = new int[1];
        // 255 as a 0xRRGGBB value is pure blue, so a pixel near the bottom-left corner must read
        // 0x0000FF once the alpha byte is masked off.
        image.getRGB(pixel, 0, 1, 2, menu.getHeight() - 2, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);

        // This test relies on none of the tests sorted before it having received an x-user header,
        // so store C has no record yet.
        assertNull(CredentialStore.loadCredentials());
        open(1, "Login");
        // Filling the first field with "" leaves it empty, so the submit sends empty values and
        // the page asks for both.
        type("");
        choose("Login");
        waitForPage("Please enter both");
        type("ann");
        type("secret");
        choose("Login");
        waitForPage("Welcome ann");
        // The session value must be non-empty; the user id may be empty, because CredentialStore
        // writes "" for a missing header.
        String[] credentials = CredentialStore.loadCredentials();
        assertEquals("ann", credentials[0]);
        assertEquals(3, credentials.length);
        assertTrue(credentials[2].length() > 0);
    }

    @Test
    public void helpLoadsItsLinkOpensCommunityAndBackReturns() {
        open(3, "Help");
        // The Help page offers a link labelled Community.
        choose("Community");
        waitForPage("messages");
        MainMidlet.screen.commandAction(new Command("Back", Command.BACK, 1), MainMidlet.screen);
        Phone.waitUntil(() -> Phone.current() instanceof PortalMenuCanvas);
    }

    @Test
    public void communityAddsMessagesAndClearEmptiesTheList() {
        open(2, "messages");
        // The '&' is sent percent-encoded by appendParam, so the message must come back whole
        // instead of being split into a second pair.
        type("hello & welcome");
        choose("Send");
        waitForPage("hello & welcome");
        choose("Send");
        waitForPage("1 messages");
        choose("Clear");
        waitForPage("0 messages");
    }

    @Test
    public void errorsShowOnTheScreenAndBackStillReturns() throws Exception {
        // The server is stopped and waited for, so the next connection is refused.
        server.destroy();
        server.waitFor();
        try {
            // HttpTask's failure shows the exception message on the Screen through showError.
            open(3, "Connection refused");
            // showError calls begin, which leaves no page commands.
            assertTrue(MainMidlet.screen.itemCommands.isEmpty());
            MainMidlet.screen.commandAction(new Command("Back", Command.BACK, 1), MainMidlet.screen);
            Phone.waitUntil(() -> Phone.current() instanceof PortalMenuCanvas);
        } finally {
            // The server is restarted on the same port, so the tests sorted after this one still
            // reach it.
            startServer();
        }
    }

    @Test
    public void zExitOnThePortalMenuEndsTheMidlet() {
        MainMidlet.screen.showMenu();
        Phone.waitUntil(() -> Phone.current() instanceof PortalMenuCanvas);
        // Four presses of DOWN from Play reach Exit, the fifth item, and FIRE runs cmd:exit.
        Phone.press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
        assertNotSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
