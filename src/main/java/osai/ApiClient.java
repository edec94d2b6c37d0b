/*
 * Makes blocking JSON requests to the API server at store.baseUrl through the MIDP
 * HttpConnection; OsAiMidlet calls it from its network threads and reads the ApiResult.
 */
package osai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ApiClient {

    /**
     * ok is set for a 2xx status, with the parsed body in data. Otherwise errorCode and
     * errorMessage come from the server's {"error", "message"} body, and a network failure leaves
     * httpCode at 0.
     */
    public static class ApiResult {
        public boolean ok = false;
        public int httpCode = 0;
        public Object data = null;
        public String errorCode = "";
        public String errorMessage = "";
    }

    /**
     * Read on every request, so a changed baseUrl, token or compact flag applies from the next
     * call.
     */
    private final Store store;

    public ApiClient(Store store) {
        this.store = store;
    }

    public ApiResult get(String path, boolean auth) {
        return request(HttpConnection.GET, path, null, auth);
    }

    public ApiResult post(String path, String jsonBody, boolean auth) {
        return request(HttpConnection.POST, path, jsonBody, auth);
    }

    public ApiResult delete(String path, boolean auth) {
        return request("DELETE", path, null, auth);
    }

    private ApiResult request(String method, String path, String body, boolean auth) {
        ApiResult r = new ApiResult();
        HttpConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The URL is baseUrl and path joined with nothing added; the last argument asks for an
            // exception on timeout.
            conn = (HttpConnection) Connector.open(store.baseUrl + path, Connector.READ_WRITE, true);
            conn.setRequestMethod(method);
            // Sent only when the caller asks for auth and a token is stored; a protected path
            // without it answers 401.
            if (auth && store.isLoggedIn()) {
                conn.setRequestProperty("Authorization", "Bearer " + store.token);
            }
            if (store.compactMode) {
                conn.setRequestProperty("X-Compact", "1");
            }
            if (body != null) {
                // The body is encoded as UTF-8, and its header is set before the output stream
                // opens, as headers cannot follow body bytes.
                byte[] bytes = body.getBytes("UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                out = conn.openOutputStream();
                out.write(bytes);
                out.flush();
            }
            // Reading the status completes the exchange; if it throws, httpCode stays 0 and the
            // connect message is built below.
            int code = conn.getResponseCode();
            r.httpCode = code;
            String text = "";
            try {
                in = conn.openInputStream();
                // Reads 1 KB chunks until read gives no more bytes, then decodes once so a UTF-8
                // character split between two chunks stays whole.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                text = new String(buf.toByteArray(), "UTF-8");
            } catch (IOException e) {
                // Some hosts give no body stream for an error status; the status still counts.
                if (code >= 200 && code < 300) throw e;
            }
            // A blank body gives null data, so a 2xx with no body is ok with data null; text that
            // is not JSON throws IllegalArgumentException, reported as an invalid response.
            Object data = text.trim().length() > 0 ? MiniJson.parse(text) : null;
            if (code >= 200 && code < 300) {
                r.ok = true;
                r.data = data;
            } else {
                // An error body that is not an object, such as an array, is ignored: a 404 then
                // gets errorCode "" and errorMessage "HTTP 404".
                Hashtable err = data instanceof Hashtable ? (Hashtable) data : null;
                r.errorCode = MiniJson.str(err, "error", "error", "");
                r.errorMessage = MiniJson.str(err, "message", "message", "HTTP " + code);
            }
        } catch (IOException e) {
            r.errorMessage = "Cannot connect to server: " + (e.getMessage() != null ? e.getMessage() : e.toString());
        } catch (Exception e) {
            r.errorMessage = "Invalid response from server";
        } finally {
            // Each close has its own try so one failing close does not skip the others.
            try {
                if (in != null) in.close();
            } catch (Exception e) {}
            try {
                if (out != null) out.close();
            } catch (Exception e) {}
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {}
        }
        return r;
    }
}
