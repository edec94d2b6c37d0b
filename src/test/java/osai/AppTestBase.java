package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator's headless host and stubs/LumenServer as a process, and
 * drives the app the way a user does.
 */
public abstract class AppTestBase {
    private final List<Process> servers = new ArrayList<>();
    protected OsAiMidlet app;
    protected UiCanvas ui;

    @After
    public void stopServers() {
        for (Process p : servers) p.destroy();
    }

    /** Starts the stand-in server on a free loopback port and returns its base URL. */
    protected String startServer(String... options) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/LumenServer.java", "--port", "0"));
        cmd.addAll(Arrays.asList(options));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        servers.add(p);
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertNotNull("server did not start", line);
        return line.substring(line.indexOf("http://"));
    }

    /** Launches the MIDlet as the host does and waits for the status check to finish. */
    protected void startApp() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "osai.OsAiMidlet"});
        attach();
    }

    /** Takes the MIDlet that the host runs now and waits for its status check. */
    protected void attach() {
        app = (OsAiMidlet) MIDletBridge.getCurrentMIDlet();
        waitUntil("canvas", () -> Display.getDisplay(app).getCurrent() instanceof UiCanvas);
        ui = (UiCanvas) Display.getDisplay(app).getCurrent();
        waitUntil("status checked", () -> ui.screen != 0);
    }

    /** From the status screen: Server Settings, the URL, Save Settings, OK, Retry. */
    protected void pointAt(String url, int expectedScreen) {
        act(6);
        assertEquals(11, ui.screen);
        act(90);
        type(url);
        act(93);
        assertEquals("Settings Saved", modal());
        key(-5);
        act(3);
        waitScreen(expectedScreen);
    }

    /** Starts the app against a new server with these options, ready on the login screen. */
    protected String startAppAt(String... serverOptions) throws Exception {
        String url = startServer(serverOptions);
        startApp();
        pointAt(url, 2);
        return url;
    }

    protected void login(String user, String password) {
        act(10);
        type(user);
        act(11);
        type(password);
        act(12);
    }

    protected void act(int action) {
        act(action, 0);
    }

    protected void act(int action, int index) {
        app.onUiAction(action, index);
    }

    /** Types into the open TextBox editor and presses its Done command. */
    protected void type(String text) {
        DisplayAccess da = display();
        waitUntil("editor", () -> da.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) da.getCurrent();
        box.setString(text);
        for (Object o : da.getCurrentUI().getCommandsUI()) {
            if ("Done".equals(((CommandUI) o).getCommand().getLabel())) {
                da.commandAction(((CommandUI) o).getCommand(), box);
            }
        }
        waitUntil("canvas back", () -> da.getCurrent() == ui);
    }

    protected void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    protected void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** Waits until the host has handled every queued event and painted. */
    protected void sync() {
        CountDownLatch done = new CountDownLatch(1);
        ui.repaint();
        Display.getDisplay(app).callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        display().serviceRepaints();
    }

    protected DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    protected void waitScreen(int screen) {
        waitUntil("screen " + screen + " (now " + ui.screen + ")", () -> ui.screen == screen);
        sync();
    }

    protected void waitModal(int screen, String title) {
        waitUntil(title + " on screen " + screen, () -> ui.screen == screen && title.equals(modal()));
    }

    /** The title of the modal on show, or null. */
    protected String modal() {
        return (Boolean) field(ui, "modalVisible") ? (String) field(ui, "modalTitle") : null;
    }

    /** The last frame's hit boxes as {x, y, w, h, action, param}. */
    protected List<int[]> boxes() {
        sync();
        List<int[]> out = new ArrayList<>();
        for (Object box : new ArrayList<Object>((Vector<?>) field(ui, "hitBoxes"))) {
            int[] b = new int[6];
            String[] names = {"x", "y", "w", "h", "action", "param"};
            for (int i = 0; i < 6; i++) b[i] = (Integer) field(box, names[i]);
            out.add(b);
        }
        return out;
    }

    protected static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The saved record: token, username, display name, base URL, compact flag, dark flag. */
    protected static List<Object> savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("osai_cfg_v2", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        return Arrays.asList(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readBoolean());
    }

    /** A request straight to the server, as another device would make it: {status, body}. */
    protected static String[] http(String method, String url, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return new String[] {String.valueOf(status), buf.toString(StandardCharsets.UTF_8)};
    }

    /** Logs in from another device and returns the session token. */
    protected static String tokenFor(String url, String user, String password) throws Exception {
        String body = http("POST", url + "/v1/auth/login",
                "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null)[1];
        return body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }
}
