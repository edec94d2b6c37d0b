/*
 * Sends a chat message with a balance of 3 and checks the reply, the charge, the daily count and
 * the cleared draft, then checks that a failing send adds nothing and that a reload keeps the
 * state and sets the title from the first message.
 */
package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ChatTest extends AppTestBase {

    private String content(int i) {
        return MiniJson.str((Hashtable) app.activeMessages.elementAt(i), "ct", "content", "");
    }

    @Test
    public void sendShowsTheReplyAndChargesTheBalance() throws Exception {
        startAppAt("--user", "alice:secret", "--balance", "3");
        login("alice", "secret");
        waitScreen(3);
        act(20);
        waitScreen(5);
        act(31, 1);
        waitScreen(6);
        assertEquals("3", app.activeBalanceStr);

        // Send with a blank draft opens the editor instead.
        act(51);
        waitUntil("editor", () -> display().getCurrent() instanceof TextBox);
        type("Hello there");
        assertEquals("Hello there", app.chatDraft);
        act(51);
        waitUntil("reply", () -> ui.screen == 6 && app.activeMessages.size() == 2);
        assertEquals("Hello there", content(0));
        assertTrue(content(1).startsWith("Lumen Plus read 2 words"));
        // The chosen model costs 2.5, so the balance of 3 drops to 0.5.
        assertEquals("0.5", app.activeBalanceStr);
        assertEquals(1, app.activeDailyUsed);
        assertEquals("", app.chatDraft);

        act(50);
        type("Again");
        act(51);
        waitModal(6, "AI Error");
        // The failed send leaves the list at two messages; key -5 closes the modal.
        assertEquals(2, app.activeMessages.size());
        key(-5);

        // After action 52 reloads the chat, the count and balance match what was shown before.
        act(52);
        waitScreen(6);
        assertEquals(2, app.activeMessages.size());
        assertEquals("0.5", app.activeBalanceStr);
        assertEquals("Hello there", app.activeChatTitle);

        act(1);
        waitScreen(3);
        assertEquals("Hello there", MiniJson.str((Hashtable) app.chatsData.elementAt(0), "ttl", "title", ""));
    }
}
