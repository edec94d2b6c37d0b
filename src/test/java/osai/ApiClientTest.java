/*
 * Checks ApiResult in each outcome against a local server with one user: an authorized GET
 * succeeds with an array, the same GET without auth is a 401 with a message, a chat for model 99
 * gives 404, and a closed loopback port gives httpCode 0.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ApiClientTest extends AppTestBase {

    @Test
    public void resultsForSuccessErrorStatusAndNetworkFailure() throws Exception {
        String url = startServer("--user", "alice:secret");
        Store store = new Store();
        store.baseUrl = url;
        store.token = tokenFor(url, "alice", "secret");
        ApiClient api = new ApiClient(store);

        ApiClient.ApiResult r = api.get("/v1/ai/chats", true);
        assertTrue(r.ok);
        assertEquals(200, r.httpCode);
        assertTrue(r.data instanceof Vector);

        r = api.get("/v1/ai/chats", false);
        assertFalse(r.ok);
        assertEquals(401, r.httpCode);
        assertTrue(r.errorMessage.length() > 0);

        r = api.post("/v1/ai/chats", "{\"model_id\":99}", true);
        assertFalse(r.ok);
        assertEquals(404, r.httpCode);

        // Changed on the same Store after the client exists, which the next call picks up.
        store.baseUrl = "http://127.0.0.1:1";
        r = api.delete("/v1/ai/chats/1", true);
        assertFalse(r.ok);
        assertEquals(0, r.httpCode);
        assertTrue(r.errorMessage, r.errorMessage.startsWith("Cannot connect to server"));
    }
}
