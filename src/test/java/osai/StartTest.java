/*
 * Tests first launch and relaunch. With no saved session the app opens at login (screen 2). After
 * a login and a saved settings change, a fresh MIDlet in the same emulator host restores the saved
 * values and goes straight to screen 3.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

public class StartTest extends AppTestBase {

    @Test
    public void startsAtLoginThenRestoresTheSavedSessionAtTheNextLaunch() throws Exception {
        String url = startAppAt("--user", "alice:secret:Alice:Smith");
        assertEquals(2, ui.screen);
        login("alice", "secret");
        waitScreen(3);
        act(24);
        act(91);
        act(92);
        act(93);

        // A second launch in the same host reads the record the first one saved.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        host.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", "osai.OsAiMidlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        host.initMIDlet(true);
        // The old instance is kept so the check after attach proves a new MIDlet object was made.
        OsAiMidlet first = app;
        attach();
        assertTrue(first != app);
        waitScreen(3);
        assertEquals(url, app.store.baseUrl);
        assertFalse(app.store.compactMode);
        assertTrue(app.store.darkMode);
        // The display name is built from the first and last names given in the --user option.
        assertEquals("Alice Smith", app.store.displayName);
        assertEquals("alice", app.loginUser);
    }
}
