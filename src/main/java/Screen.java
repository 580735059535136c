/*
 * Runs the portal: a menu canvas of MenuCommands, and this Form, which is refilled from each page
 * the server sends. A menu action or a page link starts an HttpTask on its own thread. That task
 * calls begin to clear the form and its item commands, handleData to parse the body into items,
 * and finish to show the form. The itemCommands table is shared by appendCommandItem, begin and
 * commandAction. It maps each link or submit command on the form to its listener, so begin must
 * empty it before a new page fills it again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The portal: its menu, and the form that shows the pages loaded from the portal server. A page
 * has one item a line, its fields split by '|': t|text, a|label|url[|data], f|method|url,
 * i|label|name|value and s|label.
 */
public final class Screen extends Form implements CommandListener, ResponseHandler {
    private final MIDlet midlet;
    private final PortalMenuCanvas menu;
    private final Command back = new Command("Back", Command.BACK, 1);
    /**
     * Keys are the Commands added by appendCommandItem; values are their ItemCommandListeners.
     */
    final Hashtable itemCommands = new Hashtable();

    public Screen(MIDlet midlet) {
        super(Texts.appTitle);
        this.midlet = midlet;
        // The action strings here drive execute: cmd:start and cmd:exit are handled locally, and
        // the others become portal page names.
        this.menu = new PortalMenuCanvas(this, new MenuCommand[]{
                new MenuCommand("Play", "cmd:start"),
                new MenuCommand("Login", "cmd:login"),
                new MenuCommand("Community", "cmd:community"),
                new MenuCommand("Help", "cmd:help"),
                new MenuCommand("Exit", "cmd:exit")});
        setCommandListener(this);
    }

    final MIDlet getMidlet() {
        return this.midlet;
    }

    final void showMenu() {
        MainMidlet.show(this.menu);
    }

    final void execute(MenuCommand item) {
        String action = item.getAction();
        if (action.equals("cmd:start")) {
            MainMidlet.showMainMenu();
        } else if (action.equals("cmd:exit")) {
            MainMidlet.quit();
        } else if (action.startsWith("cmd:")) {
            // Only the text after "cmd:" is appended, so with PortalUrl P, cmd:help loads P
            // followed by "help". P must therefore end with its own separator.
            load(this.midlet.getAppProperty("PortalUrl") + action.substring(4));
        }
    }

    final void load(String url) {
        post(url, null);
    }

    /**
     * A null data loads the url with a GET.
     */
    final void post(String url, String data) {
        // Each request gets a new thread, so a slow server never blocks the UI thread. The Back
        // command goes to the task's listener.
        HttpTask task = new HttpTask(this, url, data);
        task.setListener(new CommandAction(this, this.back));
        new Thread(task).start();
    }

    /**
     * A link without data loads, one with data posts it: post already does both.
     */
    final void followLink(String url, String data) {
        post(url, data);
    }

    /**
     * Adds name=value, the value percent-encoded as UTF-8, with '&' between pairs.
     */
    static void appendParam(StringBuffer buffer, String name, String value) {
        // An '&' is written only when the buffer already holds a pair, so the buffer must hold
        // only this request's pairs.
        if (buffer.length() > 0) {
            buffer.append('&');
        }
        buffer.append(name).append('=');
        try {
            byte[] bytes = value.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Java bytes are signed, so masking maps them to 0..255. For example, é encodes as
                // 0xC3 0xA9, which would otherwise be -61 and -87.
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                        || b == '-' || b == '_' || b == '.' || b == '~') {
                    buffer.append((char) b);
                } else {
                    // Any other byte becomes %XY from its two nibbles. A space (0x20) gives b>>4 =
                    // 2 and b&15 = 0, so "%20", and '&' gives "%26", which keeps a value from
                    // splitting into a new pair.
                    buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                            .append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Any failure, including null or "12a", returns defaultValue.
     */
    static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only the exact lower-case words match; "TRUE", "" or null return defaultValue.
     */
    static boolean parseBoolean(String s, boolean defaultValue) {
        if ("true".equals(s)) {
            return true;
        }
        if ("false".equals(s)) {
            return false;
        }
        return defaultValue;
    }

    final void showError(Exception e) {
        // begin also clears itemCommands, so after an error the only command left leads back to
        // the menu.
        begin();
        // An exception with no message is shown by its toString instead.
        append(e.getMessage() != null ? e.getMessage() : e.toString());
        MainMidlet.show(this);
    }

    public final void begin() {
        deleteAll();
        // Each command is taken off the form before the table is cleared; otherwise the soft-key
        // menu would keep the old page's links.
        for (Enumeration e = this.itemCommands.keys(); e.hasMoreElements(); ) {
            removeCommand((Command) e.nextElement());
        }
        this.itemCommands.clear();
    }

    public final void handleData(Hashtable headers, String contentType, long length, InputStream in)
            throws IOException {
        // Credentials are saved only when x-user is present; a missing x-user-id or x-session is
        // stored as "" by saveCredentials.
        String user = (String) headers.get("x-user");
        if (user != null) {
            CredentialStore.saveCredentials(new String[]{user, (String) headers.get("x-user-id"),
                    (String) headers.get("x-session")});
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        // The whole body is buffered before decoding, so a multibyte UTF-8 character split across
        // two 512-byte reads still decodes whole.
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        // Lines split on '\n' lose a trailing '\r', so CRLF bodies parse the same way.
        Vector lines = split(new String(body.toByteArray(), "UTF-8"), '\n');
        FormSubmitListener form = null;
        for (int i = 0; i < lines.size(); i++) {
            Vector f = split((String) lines.elementAt(i), '|');
            // A blank line gives kind "" and matches no case, so an empty piece after a final
            // newline adds nothing.
            String kind = (String) f.elementAt(0);
            if (kind.equals("t")) {
                append(new StringItem(null, (String) f.elementAt(1)));
            } else if (kind.equals("a")) {
                // "a|Community|url" has three fields, so data is null and the link GETs; a fourth
                // field makes the link POST that data.
                appendCommandItem((String) f.elementAt(1), Item.HYPERLINK, new LinkListener(this,
                        (String) f.elementAt(2), f.size() > 3 ? (String) f.elementAt(3) : null));
            } else if (kind.equals("f")) {
                // Each f line starts a new form; the i fields and s buttons that follow attach to
                // the latest one.
                form = new FormSubmitListener(this, (String) f.elementAt(1), (String) f.elementAt(2));
            } else if (kind.equals("i")) {
                FormField field = new FormField((String) f.elementAt(1), (String) f.elementAt(2),
                        (String) f.elementAt(3));
                append(field);
                // The field is both shown on the form and registered with the form listener, which
                // reads its name and value on submit.
                form.addElement(field);
            } else if (kind.equals("s")) {
                // The submit button's listener is the form built from the preceding f and i lines.
                appendCommandItem((String) f.elementAt(1), Item.BUTTON, form);
            }
        }
    }

    /**
     * MicroEmulator's forms never focus a StringItem, so the item's command is also put on the
     * Screen, where the soft keys reach it.
     */
    private void appendCommandItem(String label, int appearance, ItemCommandListener listener) {
        StringItem item = new StringItem(null, label, appearance);
        // The same Command is the item's default command and a Screen command, so either path
        // reaches the listener through itemCommands.
        Command command = new Command(label, Command.ITEM, 1);
        item.setDefaultCommand(command);
        item.setItemCommandListener(listener);
        append(item);
        addCommand(command);
        this.itemCommands.put(command, listener);
    }

    /**
     * Splits on c, dropping a trailing '\r' of each piece; the last piece may be empty.
     */
    private static Vector split(String s, char c) {
        // For example, split("a|b|", '|') gives "a", "b" and "".
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = s.indexOf(c, start)) >= 0; start = end + 1) {
            parts.addElement(trim(s.substring(start, end)));
        }
        // The text after the last separator is always added, so a string without c gives one
        // piece.
        parts.addElement(trim(s.substring(start)));
        return parts;
    }

    private static String trim(String s) {
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public final void finish() {
        MainMidlet.show(this);
    }

    /**
     * Back returns to the portal menu; a page's item command goes to its item's listener.
     */
    public final void commandAction(Command c, Displayable d) {
        // Back, or any other command not in the table, has no listener and returns to the menu. A
        // page command is passed to its listener with a null item.
        ItemCommandListener listener = (ItemCommandListener) this.itemCommands.get(c);
        if (listener == null) {
            showMenu();
        } else {
            listener.commandAction(c, null);
        }
    }
}
