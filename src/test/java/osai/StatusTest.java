/*
 * Tests the startup status screen (screen 1) for each server state and which of its four buttons
 * it shows. An unreachable server gives skip, retry and settings. A newer version gives update and
 * skip. Maintenance gives retry only, and retrying stays there. A required update gives update
 * alone and keeps the download URL.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest extends AppTestBase {

    /**
     * Compares the four button flags in the order update, skip, retry, settings.
     */
    private void assertButtons(boolean update, boolean skip, boolean retry, boolean settings) {
        assertEquals(update, app.statusShowUpdate);
        assertEquals(skip, app.statusShowSkip);
        assertEquals(retry, app.statusShowRetry);
        assertEquals(settings, app.statusShowSettings);
    }

    @Test
    public void eachStatusOffersItsOwnWayOn() throws Exception {
        String available = startServer("--latest", "1.3.0");
        startApp();
        // Before pointAt the app reaches no server, so it lands on the connection notice.
        assertEquals(1, ui.screen);
        assertEquals("Connection Notice", app.statusTitle);
        assertTrue(app.statusMessage.startsWith("Cannot connect to server"));
        assertButtons(false, true, true, true);
        assertEquals("Continue Anyway", app.statusSkipLabel);

        pointAt(available, 1);
        assertEquals("Update Available", app.statusTitle);
        assertEquals("Version 1.3.0 is ready! Current: 1.2.1", app.statusMessage);
        assertButtons(true, true, false, false);
        assertEquals("Skip for Now", app.statusSkipLabel);
        act(5);
        assertEquals(2, ui.screen);

        String maintenance = startServer("--maintenance", "Back at noon");
        startApp();
        pointAt(maintenance, 1);
        assertEquals("Maintenance", app.statusTitle);
        assertEquals("Back at noon", app.statusMessage);
        assertButtons(false, false, true, false);
        // Retry checks again and, with the server still in maintenance, comes back to the same
        // screen.
        act(3);
        waitScreen(1);
        assertEquals("Maintenance", app.statusTitle);

        String required = startServer("--latest", "2.0.0", "--update-required", "--update-url", "http://127.0.0.1/get");
        startApp();
        pointAt(required, 1);
        assertEquals("Update Required", app.statusTitle);
        assertEquals("New version 2.0.0 is required to continue using OS AI.", app.statusMessage);
        assertButtons(true, false, false, false);
        assertEquals("http://127.0.0.1/get", app.pendingUpdateUrl);

        startApp();
        act(5);
        assertEquals(2, ui.screen);
        assertFalse(app.store.isLoggedIn());
    }
}
