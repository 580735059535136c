/*
 * Carries out one portal request inside doWork: it opens the url and POSTs the UTF-8 body when
 * data is set, or sends a GET when it is null. Any status other than 200 becomes an IOException.
 * The response headers are gathered under lower-cased names, and then the Screen's begin,
 * handleData and finish run in that order while the body stream is open. The stream and the
 * connection are closed in finally, whether the request succeeds or throws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads one portal page: a GET, or a POST of a form-urlencoded body when data is given. The answer
 * goes to the Screen through begin, handleData and finish.
 */
final class HttpTask extends BackgroundTask {
    private final String url;
    private final String data;

    public HttpTask(Screen app, String url, String data) {
        super(app);
        this.url = url;
        this.data = data;
    }

    protected final void doWork() throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(this.url);
        InputStream in = null;
        try {
            if (this.data != null) {
                byte[] body = this.data.getBytes("UTF-8");
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length counts UTF-8 bytes, not chars: "é" is one char but two bytes.
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            Hashtable headers = new Hashtable();
            String key;
            // Header keys are indexed from 0 until getHeaderFieldKey returns null.
            for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
                // Lower-casing lets handleData find "x-user" whatever case the server sent.
                headers.put(key.toLowerCase(), connection.getHeaderField(i));
            }
            in = connection.openInputStream();
            // begin clears the old page before handleData appends the new one, and finish shows it
            // only after parsing is done.
            app.begin();
            app.handleData(headers, connection.getType(), connection.getLength(), in);
            app.finish();
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }
}
