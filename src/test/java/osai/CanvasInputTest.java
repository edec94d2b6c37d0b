/*
 * Drives the login, list, settings, models and chat screens through key presses, taps and a drag,
 * and checks which screen or modal each input leads to. Taps aim at the centre of the last frame's
 * hit box for an action, so they follow the layout rather than fixed coordinates.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CanvasInputTest extends AppTestBase {

    /**
     * First box of the last frame bound to the action; fails the test if the action is not on
     * screen.
     */
    private int[] box(int action) {
        for (int[] b : boxes()) {
            if (b[4] == action) return b;
        }
        throw new AssertionError("no box for action " + action);
    }

    private void tapAction(int action) {
        int[] b = box(action);
        // Centre of the box: one at x 10 with width 100 is tapped at x 60.
        tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
    }

    private void back(int expectedScreen) {
        key(42);
        waitScreen(expectedScreen);
    }

    @Test
    public void keysTapsAndDragsDriveTheScreens() throws Exception {
        startAppAt("--user", "alice:secret");

        tapAction(12);
        assertEquals("Missing Fields", modal());
        // A number key leaves the modal up, and tapping its action 120 box closes it.
        key('1');
        assertEquals("Missing Fields", modal());
        tapAction(120);
        assertNull(modal());

        // A drag that starts on the username field scrolls and opens nothing.
        int[] user = box(10);
        display().pointerPressed(user[0] + 4, user[1] + 4);
        display().pointerDragged(user[0] + 4, user[1] - 20);
        display().pointerDragged(user[0] + 4, user[1] - 40);
        display().pointerReleased(user[0] + 4, user[1] - 40);
        sync();
        assertEquals(ui, display().getCurrent());
        // The canvas stays current, so no editor opened, and the 40-pixel drag moved scrollY.
        assertTrue((Integer) field(ui, "scrollY") > 0);

        // Focus starts on the username field; 8 moves it on, 5 runs it, the left soft key logs in.
        key('5');
        type("alice");
        key('8');
        key('5');
        type("secret");
        key(-6);
        waitScreen(3);

        key(-7);
        assertEquals(4, ui.screen);
        back(3);
        key('7');
        waitScreen(10);
        back(3);
        key('9');
        assertEquals(11, ui.screen);
        back(3);
        key(-7);
        act(25);
        back(4);
        act(22);
        back(4);
        act(24);
        back(4);
        back(3);

        key('1');
        waitScreen(5);
        key('5');
        waitScreen(6);
        key('3');
        waitScreen(7);
        back(6);
        act(54);
        back(6);
        back(3);
        act(42, 0);
        back(3);
    }
}
