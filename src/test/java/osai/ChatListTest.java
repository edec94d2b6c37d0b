/*
 * Checks the chat and model lists after login against a local server: chats made from another
 * session show up only after a reload, a tapped chat opens with its messages, and a picked model
 * starts a chat the server then knows.
 */
package osai;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class ChatListTest extends AppTestBase {

    private String title(int row) {
        // Tries the compact key ttl first, then title.
        return MiniJson.str((Hashtable) app.chatsData.elementAt(row), "ttl", "title", "");
    }

    @Test
    public void listReloadsAndOpensTheTappedRow() throws Exception {
        String url = startAppAt("--user", "alice:secret");
        login("alice", "secret");
        waitScreen(3);
        assertEquals(0, app.chatsData.size());

        String token = tokenFor(url, "alice", "secret");
        http("POST", url + "/v1/ai/chats", "{\"model_id\":1}", token);
        http("POST", url + "/v1/ai/chats/1/messages", "{\"message\":\"First chat\"}", token);
        http("POST", url + "/v1/ai/chats", "{\"model_id\":2}", token);
        // The list stays empty until action 40 reloads it; row 1 then holds the first chat, so the
        // later chat comes first.
        act(40);
        waitScreen(3);
        assertEquals(2, app.chatsData.size());
        assertEquals("First chat", title(1));

        act(41, 1);
        waitScreen(6);
        assertEquals("1", app.activeChatId);
        assertEquals("First chat", app.activeChatTitle);
        assertEquals("Lumen Lite", app.activeModelName);
        assertEquals(2, app.activeMessages.size());
    }

    @Test
    public void modelsListReloadsAndStartsAChatWithTheChosenModel() throws Exception {
        String url = startAppAt("--user", "alice:secret");
        login("alice", "secret");
        waitScreen(3);
        act(20);
        waitScreen(5);
        assertEquals(3, app.modelsData.size());
        act(30);
        waitScreen(5);
        assertEquals(3, app.modelsData.size());

        act(31, 1);
        waitScreen(6);
        assertEquals("Lumen Plus", app.activeModelName);
        assertEquals("2.5", app.activeCostStr);
        assertEquals(20, app.activeDailyLimit);
        // The status 200 from a direct GET shows the new chat exists on the server.
        assertEquals("200", http("GET", url + "/v1/ai/chats/" + app.activeChatId, null, app.store.token)[0]);
    }
}
