/*
 * Deletes chats from the list and from an open chat, checking confirmation screen 13, its title,
 * where cancel returns to, and that the server forgets the chat.
 */
package osai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeleteTest extends AppTestBase {

    @Test
    public void deleteFromListAndFromChatWithCancelReturningWhereItCameFrom() throws Exception {
        String url = startAppAt("--user", "alice:secret");
        login("alice", "secret");
        waitScreen(3);
        String token = tokenFor(url, "alice", "secret");
        http("POST", url + "/v1/ai/chats", "{\"model_id\":1}", token);
        http("POST", url + "/v1/ai/chats", "{\"model_id\":1}", token);
        http("POST", url + "/v1/ai/chats/2/messages", "{\"message\":\"Keep me\"}", token);
        act(40);
        waitScreen(3);

        act(42, 0);
        assertEquals(13, ui.screen);
        // Row 0 is chat 2, the one with a message, so the prompt uses its text; row 1 has none and
        // falls back to "this chat".
        assertEquals("Keep me", app.pendingDeleteTitle);
        act(111);
        assertEquals(3, ui.screen);
        act(42, 1);
        assertEquals("this chat", app.pendingDeleteTitle);
        act(110);
        waitScreen(3);
        assertEquals(1, app.chatsData.size());
        // The server answers 404 for chat 1 once its delete is confirmed.
        assertEquals("404", http("GET", url + "/v1/ai/chats/1", null, token)[0]);

        act(41, 0);
        waitScreen(6);
        act(54);
        assertEquals(13, ui.screen);
        act(111);
        assertEquals(6, ui.screen);
        act(54);
        act(110);
        waitScreen(3);
        assertEquals(0, app.chatsData.size());
    }
}
