/*
 * Item command listener that passes its stored URL and data to Screen.followLink when the item's
 * command fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkListener implements ItemCommandListener {

    private final String url;
    private final String data;
    private final Screen app;

    public LinkListener(Screen app, String url, String data) {
        this.app = app;
        this.url = url;
        this.data = data;
    }

    public final void commandAction(Command c, Item item) {
        app.followLink(url, data);
    }
}
