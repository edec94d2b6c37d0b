/*
 * Tests chat sharing and the shared-chat viewer against a live server. A share yields a token that
 * the public shared endpoint answers. Sharing again reuses that token, and stopping clears it,
 * after which the endpoint gives 404. The viewer takes a bare token or a full share URL, whether
 * opened from the login screen or, once logged in, from the menu. Back returns to whichever screen
 * opened it.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShareTest extends AppTestBase {

    private String url;
    private String token;

    /**
     * Creates chat 1 with one message through the API, so the app finds it on its first list load;
     * the token is kept for later direct calls.
     */
    private void chatWithOneExchange() throws Exception {
        token = tokenFor(url, "alice", "secret");
        http("POST", url + "/v1/ai/chats", "{\"model_id\":1}", token);
        http("POST", url + "/v1/ai/chats/1/messages", "{\"message\":\"Shared hello\"}", token);
    }

    @Test
    public void shareCreatesALinkReusesItAndStops() throws Exception {
        url = startAppAt("--user", "alice:secret");
        chatWithOneExchange();
        login("alice", "secret");
        waitScreen(3);
        act(41, 0);
        waitScreen(6);

        act(53);
        waitScreen(7);
        String share = app.activeShareToken;
        assertTrue(share.length() > 0);
        assertEquals("200", http("GET", url + "/v1/ai/shared/" + share, null, null)[0]);
        act(1);
        assertEquals(6, ui.screen);
        act(53);
        assertEquals(7, ui.screen);
        assertEquals(share, app.activeShareToken);

        act(61);
        waitModal(6, "Sharing Stopped");
        assertEquals("", app.activeShareToken);
        assertEquals("404", http("GET", url + "/v1/ai/shared/" + share, null, null)[0]);
    }

    @Test
    public void sharedViewerLoadsByTokenOrUrlFromLoginAndMenu() throws Exception {
        url = startAppAt("--user", "alice:secret");
        chatWithOneExchange();
        // Cuts the share token out of the raw JSON body (element 1): the greedy leading .* makes
        // the regex take the last quoted run of word characters after a colon.
        String share = http("POST", url + "/v1/ai/chats/1/share", "{}", token)[1].replaceAll(".*:\"(\\w+)\".*", "$1");

        act(13);
        assertEquals(8, ui.screen);
        act(71);
        waitModal(8, "Missing Token");
        key(-5);
        act(70);
        type("https://lumen.example/ai/share/" + share);
        act(71);
        waitScreen(9);
        assertEquals("Shared hello", app.sharedTitle);
        assertEquals("Lumen Lite", app.sharedModelName);
        assertEquals("alice", app.sharedBy);
        assertEquals(2, app.sharedMessages.size());
        act(1);
        assertEquals(8, ui.screen);
        act(1);
        assertEquals(2, ui.screen);

        act(13);
        act(70);
        type("nosuchtoken");
        act(71);
        waitModal(8, "Not Found");
        key(-5);

        login("alice", "secret");
        waitScreen(3);
        act(21);
        act(22);
        act(70);
        type(share);
        act(71);
        waitScreen(9);
        act(1);
        act(1);
        assertEquals(4, ui.screen);
    }
}
