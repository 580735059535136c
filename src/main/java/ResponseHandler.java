/*
 * Callbacks for a response: begin and finish hooks, plus handleData, which receives headers,
 * content type, length and body stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface ResponseHandler {

    void handleData(Hashtable headers, String contentType, long length, InputStream in)
            throws IOException;

    void begin();

    void finish();
}
