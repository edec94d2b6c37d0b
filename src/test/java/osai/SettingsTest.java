/*
 * Tests the settings screen from start to finish. Saving writes the staged toggles to the
 * persisted record. The '#' key flips dark mode and saves it at once. Reset restores defaults in
 * the form only and leaves the saved record alone.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    /**
     * Row 0 of the loaded chat list; its keys show whether the list came with short names (ttl) or
     * long ones (title).
     */
    private Hashtable firstRow() {
        return (Hashtable) app.chatsData.elementAt(0);
    }

    @Test
    public void settingsToggleSaveResetAndQuickTheme() throws Exception {
        String url = startAppAt("--user", "alice:secret");
        String token = tokenFor(url, "alice", "secret");
        http("POST", url + "/v1/ai/chats", "{\"model_id\":2}", token);
        http("POST", url + "/v1/ai/chats/1/messages", "{\"message\":\"Same data\"}", token);
        login("alice", "secret");
        waitScreen(3);
        assertEquals("Same data", firstRow().get("ttl"));

        act(24);
        assertEquals(url, app.settingsUrl);
        act(91);
        act(92);
        assertTrue(app.store.darkMode);
        act(1);
        assertEquals(4, ui.screen);
        assertTrue(app.store.compactMode);
        // Leaving with Back applies the toggles to the running store, but record slot 5, the saved
        // dark flag, stays false.
        assertEquals(false, savedRecord().get(5));

        act(24);
        assertTrue(app.settingsCompact);
        assertTrue(app.settingsDark);
        act(91);
        act(93);
        assertEquals(4, ui.screen);
        assertEquals("Settings Saved", modal());
        // A save writes compact off to slot 4 and dark on to slot 5.
        assertEquals(false, savedRecord().get(4));
        assertEquals(true, savedRecord().get(5));
        key(-5);

        act(1);
        act(40);
        waitScreen(3);
        // After the reload with compact off, the same row arrives under the long key title.
        assertEquals("Same data", firstRow().get("title"));
        assertEquals("Lumen Plus", MiniJson.str(firstRow(), "mdn", "model_name", ""));
        key('#');
        assertFalse(app.store.darkMode);
        assertEquals(false, savedRecord().get(5));

        act(24);
        act(90);
        type("http://127.0.0.1:9");
        act(92);
        act(94);
        // The typed URL and the dark toggle are dropped, compact returns to on, and slot 3 keeps
        // the saved URL.
        assertEquals("https://api.lumen.example", app.settingsUrl);
        assertTrue(app.settingsCompact);
        assertFalse(app.settingsDark);
        assertFalse(app.store.darkMode);
        assertEquals(url, savedRecord().get(3));
    }
}
