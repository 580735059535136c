/*
 * Turns the form items it holds into one request when their command fires. Each FormField adds its
 * name and value to a parameter string through Screen.appendParam, in the order the items were
 * added. The screen is then cleared to a wait message, and the parameters are sent with app.post
 * or appended to the URL for app.load.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * The fields are stored as elements of this Vector, in the order they are added.
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener {

    private final String method;
    private final String targetUrl;
    private final Screen app;

    public FormSubmitListener(Screen app, String method, String targetUrl) {
        this.app = app;
        this.method = method;
        this.targetUrl = targetUrl;
    }

    /**
     * Elements that are not FormField instances are skipped, so labels or other items may share
     * the list.
     */
    public final void commandAction(Command c, Item item) {
        StringBuffer params = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object arg;
            if ((arg = elementAt(i)) instanceof FormField) {
                FormField p = (FormField) arg;
                Screen.appendParam(params, p.getName(), p.getValue());
            }
        }

        // The wait message replaces the whole form before the request starts.
        app.deleteAll();
        app.append("Please wait.");

        // The method is compared without regard to case; a null or any other method falls through
        // to the query-string load.
        if (method != null && method.toLowerCase().equals("post")) {
            app.post(targetUrl, params.toString());
        } else {
            // Empty parameters still produce a URL ending in "?".
            app.load(targetUrl + "?" + params.toString());
        }
    }
}
