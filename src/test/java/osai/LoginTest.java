/*
 * Logs in through the form against a server with two users, checking the blank-field and
 * wrong-password modals, spaces around the username, and the display name built from first and
 * last names.
 */
package osai;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void loginChecksFieldsRejectsAWrongPasswordAndSavesTheSession() throws Exception {
        String url = startAppAt("--user", "alice:secret:Alice:Smith", "--user", "bob:pw");
        login("   ", "secret");
        waitModal(2, "Missing Fields");
        key(-5);

        login("alice", "wrong");
        waitModal(2, "Login Failed");
        key(-5);

        login(" alice ", "secret");
        waitScreen(3);
        assertEquals("Alice Smith", app.store.displayName);
        assertEquals("", app.loginPass);
        // The record matches the Store fields in their saved order, with compact on and dark off.
        assertEquals(Arrays.asList(app.store.token, "alice", "Alice Smith", url, true, false), savedRecord());

        // Without first and last names the display name falls back to the username.
        act(100);
        waitModal(2, "Logged Out");
        key(-5);
        login("bob", "pw");
        waitScreen(3);
        assertEquals("bob", app.store.displayName);
    }
}
