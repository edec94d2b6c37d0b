/*
 * Tests how sessions end, with the app driving a live server. Logging out on this device clears
 * the stored token but keeps the username, and only this device's token stops working. Logging out
 * on all devices, or a revoke made outside the app, ends the other tokens as well and shows a
 * modal.
 */
package osai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionTest extends AppTestBase {

    private String url;

    /**
     * Returns only the status code, which is element 0 of the http result, so a live token (200)
     * can be told from a dead one (401).
     */
    private String chatsStatus(String token) throws Exception {
        return http("GET", url + "/v1/ai/chats", null, token)[0];
    }

    @Test
    public void logoutFromThisDeviceThenFromAllDevices() throws Exception {
        url = startAppAt("--user", "alice:secret");
        login("alice", "secret");
        waitScreen(3);
        // A second token for the same user, taken outside the app, shows which sessions each kind
        // of logout ends.
        String other = tokenFor(url, "alice", "secret");
        String mine = app.store.token;

        act(25);
        assertEquals(12, ui.screen);
        act(100);
        waitModal(2, "Logged Out");
        assertEquals("", app.store.token);
        assertEquals("alice", app.store.username);
        assertEquals("", savedRecord().get(0));
        assertEquals("401", chatsStatus(mine));
        assertEquals("200", chatsStatus(other));
        key(-5);

        login("alice", "secret");
        waitScreen(3);
        act(25);
        act(101);
        waitModal(2, "Logged Out");
        assertEquals("401", chatsStatus(other));
    }

    @Test
    public void aRevokedTokenExpiresTheSession() throws Exception {
        url = startAppAt("--user", "alice:secret");
        login("alice", "secret");
        waitScreen(3);
        http("POST", url + "/v1/auth/logout-all", "{}", tokenFor(url, "alice", "secret"));

        act(40);
        waitModal(2, "Session Expired");
        assertEquals("", app.store.token);
        assertEquals("", savedRecord().get(0));
        assertEquals("alice", app.loginUser);
    }
}
