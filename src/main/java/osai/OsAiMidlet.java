/*
 * Runs the MIDlet that drives a chat client for a remote HTTP API: it restores a saved session,
 * checks app status, then moves between login, chat list, model list, chat, sharing, wallet and
 * settings screens. UiCanvas reports user actions through onUiAction as numeric codes, and reads
 * the public fields here to draw each screen. Every network call runs on a new thread. That thread
 * writes the result into these fields, then switches the screen with ui.setScreen or shows a
 * modal. A 401 status or an "invalid_token" error code always goes to handleSessionError, which
 * clears the session; other failures show a modal on a fallback screen.
 */
package osai;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the command listener only for the text editor; all canvas input arrives through
 * onUiAction instead.
 */
public class OsAiMidlet extends MIDlet implements CommandListener {
    /**
     * Holds the session token, user names, base URL and display flags; startApp loads it from the
     * record store and the settings and logout paths write it back.
     */
    public Store store = new Store();
    private ApiClient api = new ApiClient(store);
    private Display display;
    private UiCanvas ui;
    /**
     * Guards the one-time setup, because the MIDlet lifecycle calls startApp again when the app
     * resumes after pauseApp.
     */
    private boolean started = false;

    private TextBox editorBox;
    /**
     * Tells commandAction which field receives the edited text: 1 login user, 2 password, 3 chat
     * draft, 4 share token input, 5 settings URL; any other value discards the text.
     */
    private int editorTarget = 0;
    
    private final Command cmdEditorDone = new Command("Done", Command.OK, 1);
    private final Command cmdEditorCancel = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Text drawn by screen 0, the loading screen; showLoading sets both fields before switching to
     * it.
     */
    public String loadingTitle = "OS AI";
    public String loadingMessage = "Starting...";
    
    public String statusTitle = "Status";
    public String statusMessage = "";
    public String pendingUpdateUrl = "";
    /**
     * Flags read by screen 1 to decide which buttons to offer; checkAppStatus sets the whole group
     * each time so no flag from an earlier check survives.
     */
    public boolean statusShowUpdate = false;
    public boolean statusShowSkip = false;
    public String statusSkipLabel = "Skip";
    public boolean statusShowRetry = false;
    public boolean statusShowSettings = false;

    /**
     * Working values for the login form, kept apart from the store until a login succeeds; the
     * password is cleared after a login, a logout or a session error.
     */
    public String loginUser = "";
    public String loginPass = "";

    public Vector modelsData = new Vector();
    public Vector chatsData = new Vector();

    public String activeChatId = "";
    public String activeChatTitle = "AI Chat";
    public String activeModelName = "AI";
    public String activeShareToken = "";
    public String activeBalanceStr = "0";
    public String activeCostStr = "0";
    public int activeDailyUsed = 0;
    public int activeDailyLimit = 0;
    public Vector activeMessages = new Vector();
    public String chatDraft = "";

    /**
     * Id of the chat the delete confirmation (screen 13) will remove; deleteFromChat records
     * whether that screen was opened from the chat view (6) or the list (3), so Cancel and
     * failures return there.
     */
    private String pendingDeleteId = "";
    public String pendingDeleteTitle = "";
    public boolean deleteFromChat = false;

    public String sharedTokenInput = "";
    /**
     * Screen to go back to when leaving the shared-token input (screen 8); it is set when that
     * screen is opened.
     */
    private int sharedReturnScreen = UiCanvas.SCREEN_MENU;
    public String sharedTitle = "Shared Chat";
    public String sharedModelName = "AI";
    public String sharedBy = "";
    public Vector sharedMessages = new Vector();

    public String walletBalanceStr = "0";
    public String walletPlanStatus = "Free Plan";

    /**
     * Working copies edited on the settings screen; openSettings fills them from the store and
     * only action 93 writes them back and saves.
     */
    public String settingsUrl = "https://api.lumen.example";
    public boolean settingsCompact = true;
    public boolean settingsDark = false;
    /**
     * Screen that Back and Save on the settings screen (11) return to, recorded by openSettings.
     */
    private int settingsReturnScreen = UiCanvas.SCREEN_MENU;

    protected void startApp() {
        if (!started) {
            started = true;
            display = Display.getDisplay(this);
            // Restore saved session and preferences from RMS
            RecordStore rs = null;
            try {
                // The second argument creates the record store if it is missing, so the first
                // launch opens an empty store and the settings below stay at their defaults.
                rs = RecordStore.openRecordStore("osai_cfg_v2", true);
                if (rs.getNumRecords() > 0) {
                    byte[] record = rs.getRecord(1);
                    if (record != null && record.length > 0) {
                        // Fields are read in a fixed order: token, username, display name, base
                        // URL, compact flag, dark flag. A record written in a different order or
                        // cut short throws, and the empty catch keeps whatever fields had been
                        // read before the failure.
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                        store.token = in.readUTF();
                        store.username = in.readUTF();
                        store.displayName = in.readUTF();
                        store.baseUrl = in.readUTF();
                        store.compactMode = in.readBoolean();
                        store.darkMode = in.readBoolean();
                        in.close();
                    }
                }
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {}
                }
            }
            // Falls back to the default server when no record exists or the saved URL is empty, so
            // later requests always have a base URL.
            if (store.baseUrl == null || store.baseUrl.length() == 0) {
                store.baseUrl = "https://api.lumen.example";
            }
            // Pre-fills the login form with the last saved username; the password is never
            // restored.
            loginUser = store.username;

            ui = new UiCanvas(this);
            display.setCurrent(ui);
            // The first network step always runs at launch; its result decides whether the status
            // screen, login or the chat list appears.
            checkAppStatus();
        }
    }

    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}

    /**
     * Screen 0 shows the title and message set here. Every background task calls this first, so
     * the user sees progress while the thread runs.
     */
    private void showLoading(String title, String message) {
        loadingTitle = title;
        loadingMessage = message;
        ui.setScreen(UiCanvas.SCREEN_LOADING);
        display.setCurrent(ui);
    }

    /**
     * Cuts the initial text to maxLength before building the TextBox, because the MIDP TextBox
     * constructor throws IllegalArgumentException when the text is longer than its maximum size.
     * For example, a 300-character draft opened with limit 256 is trimmed to its first 256
     * characters.
     */
    private void openEditor(int target, String title, String initial, int maxLength, int inputType) {
        editorTarget = target;
        String value = initial == null ? "" : initial;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        editorBox = new TextBox(title, value, maxLength, inputType);
        editorBox.addCommand(cmdEditorDone);
        editorBox.addCommand(cmdEditorCancel);
        editorBox.setCommandListener(this);
        display.setCurrent(editorBox);
    }

    public void commandAction(Command c, Displayable d) {
        // Done stores the text in the field chosen by editorTarget; Cancel falls through to the
        // same return path and keeps the old value. Either way the canvas is shown again and
        // repainted so it draws the new value.
        if (d == editorBox) {
            if (c == cmdEditorDone) {
                String value = editorBox.getString();
                switch (editorTarget) {
                    // The username, share token and URL are trimmed. The password and chat draft
                    // keep their spaces exactly as typed.
                    case 1: loginUser = value.trim(); break;
                    case 2: loginPass = value; break;
                    case 3: chatDraft = value; break;
                    case 4: sharedTokenInput = value.trim(); break;
                    case 5: settingsUrl = value.trim(); break;
                    default: break;
                }
            }
            display.setCurrent(ui);
            ui.repaint();
        }
    }

    /**
     * Entry point for every canvas action: codes in the teens are login and status, 20s the home
     * menu, 30s models, 40s the chat list, 50s the open chat, 60s sharing, 70s shared chats, 80s
     * wallet, 90s settings, 100s logout and 110s deletion. index is the selected row for list
     * actions and is ignored elsewhere.
     */
    public final void onUiAction(int action, int index) {
        switch (action) {
            case UiCanvas.ACT_NAV_BACK:
                // Back: the target depends on the current screen
                switch (ui.screen) {
                    case UiCanvas.SCREEN_MENU:
                    case UiCanvas.SCREEN_MODELS:
                    case UiCanvas.SCREEN_WALLET:
                        ui.setScreen(UiCanvas.SCREEN_HOME);
                        break;
                    case UiCanvas.SCREEN_CHAT:
                        // Going back from the chat view reloads the chat list from the server, so
                        // titles or deletions changed elsewhere show up, instead of reusing the
                        // old chatsData.
                        loadHomeChats();
                        break;
                    case UiCanvas.SCREEN_SHARE:
                        ui.setScreen(UiCanvas.SCREEN_CHAT);
                        break;
                    case UiCanvas.SCREEN_SHARED_INPUT:
                        ui.setScreen(sharedReturnScreen);
                        break;
                    case UiCanvas.SCREEN_SHARED_VIEW:
                        ui.setScreen(UiCanvas.SCREEN_SHARED_INPUT);
                        break;
                    case UiCanvas.SCREEN_SETTINGS:
                        // Leaving settings without saving keeps the dark flag that is currently on
                        // screen in the store. It is not saved, so the saved value comes back at
                        // the next launch unless Save is used.
                        store.darkMode = settingsDark;
                        ui.setScreen(settingsReturnScreen);
                        break;
                    case UiCanvas.SCREEN_LOGOUT:
                        ui.setScreen(UiCanvas.SCREEN_MENU);
                        break;
                    case UiCanvas.SCREEN_DELETE_CONFIRM:
                        ui.setScreen(deleteFromChat ? UiCanvas.SCREEN_CHAT : UiCanvas.SCREEN_HOME);
                        break;
                    default:
                        break;
                }
                break;
            case UiCanvas.ACT_STATUS_EXIT:
                destroyApp(true);
                notifyDestroyed();
                break;
            case UiCanvas.ACT_STATUS_RETRY:
                checkAppStatus();
                break;
            case UiCanvas.ACT_STATUS_UPDATE:
                // Does nothing when the status check gave no download URL. If the platform cannot
                // open the URL, the URL is shown in a modal so the user can open it by hand.
                if (pendingUpdateUrl != null && pendingUpdateUrl.length() > 0) {
                    try {
                        platformRequest(pendingUpdateUrl);
                    } catch (Exception e) {
                        ui.showModal("Download URL", "Open in browser:\n" + pendingUpdateUrl, false);
                    }
                }
                break;
            case UiCanvas.ACT_UPDATE_SKIP:
                proceedAfterStatus();
                break;
            case UiCanvas.ACT_OPEN_SETTINGS:
                openSettings(ui.getScreen());
                break;

            case UiCanvas.ACT_LOGIN_USER:
                openEditor(1, "Username or Email", loginUser, 64, TextField.ANY);
                break;
            case UiCanvas.ACT_LOGIN_PASS:
                openEditor(2, "Password", loginPass, 64, TextField.PASSWORD);
                break;
            case UiCanvas.ACT_LOGIN_SUBMIT:
                // Checks both fields before starting a thread. The username only counts if it is
                // non-blank after trimming; the password only has to be non-empty.
                if (loginUser == null || loginUser.trim().length() == 0 || loginPass == null || loginPass.length() == 0) {
                    ui.showModal("Missing Fields", "Please enter your username/email and password.", true);
                    break;
                }
                showLoading("Signing In", "Connecting to Lumen...");
                new Thread(new Runnable() {
                    public void run() {
                        // Builds the JSON body by hand; user text goes through MiniJson.escape so
                        // quotes or backslashes in it cannot break the string literals.
                        String payload = "{\"username\":\"" + MiniJson.escape(loginUser.trim())
                                + "\",\"password\":\"" + MiniJson.escape(loginPass)
                                + "\",\"device_type\":\"j2me\",\"device_label\":\"OS AI J2ME\"}";
                        // The last argument is false, so this request is made without the stored
                        // session, which may be absent at this point.
                        ApiClient.ApiResult r = api.post("/v1/auth/login", payload, false);
                        if (r.ok && r.data instanceof Hashtable) {
                            Hashtable data = (Hashtable) r.data;
                            String token = MiniJson.str(data, "tok", "token", "");
                            Hashtable user = MiniJson.obj(data, "u", "user");
                            // The response counts as a login only when it holds a non-empty token.
                            // Any other result, including a successful HTTP response without a
                            // token, falls through to the failure modal below.
                            if (token.length() > 0) {
                                store.token = token;
                                if (user != null) {
                                    store.username = MiniJson.str(user, "un", "username", loginUser.trim());
                                    String firstName = MiniJson.str(user, "fn", "first_name", "");
                                    String lastName = MiniJson.str(user, "ln", "last_name", "");
                                    // Joins first and last name and trims the result: first "" and
                                    // last "Smith" give "Smith", and two empty names give "",
                                    // which then falls back to the username.
                                    String full = (firstName + " " + lastName).trim();
                                    store.displayName = full.length() > 0 ? full : store.username;
                                } else {
                                    store.username = loginUser.trim();
                                    store.displayName = store.username;
                                }
                                loginPass = "";
                                // Saves the new session before loading chats, so a restart after
                                // this point skips the login screen.
                                store.save();
                                loadHomeChats();
                                return;
                            }
                        }
                        ui.setScreen(UiCanvas.SCREEN_LOGIN);
                        ui.showModal("Login Failed", r.errorMessage, true);
                    }
                }).start();
                break;
            case UiCanvas.ACT_LOGIN_SHARED:
                // Records the screen the user came from, so Back from the shared-token input
                // returns there.
                sharedReturnScreen = ui.getScreen();
                ui.setScreen(UiCanvas.SCREEN_SHARED_INPUT);
                break;

            case UiCanvas.ACT_HOME_NEW: loadModels(); break;
            case UiCanvas.ACT_HOME_MENU: ui.setScreen(UiCanvas.SCREEN_MENU); break;
            case UiCanvas.ACT_NAV_SHARED_VIEW:
                sharedReturnScreen = UiCanvas.SCREEN_MENU;
                ui.setScreen(UiCanvas.SCREEN_SHARED_INPUT);
                break;
            case UiCanvas.ACT_HOME_WALLET: loadWalletAndMembership(); break;
            case UiCanvas.ACT_NAV_SETTINGS: openSettings(UiCanvas.SCREEN_MENU); break;
            case UiCanvas.ACT_NAV_LOGOUT: ui.setScreen(UiCanvas.SCREEN_LOGOUT); break;

            case UiCanvas.ACT_MODELS_REFRESH: loadModels(); break;
            case UiCanvas.ACT_MODELS_OPEN:
                // Ignores an index outside the loaded model list, and does nothing when the
                // selected row has no id.
                if (index >= 0 && index < modelsData.size()) {
                    Hashtable row = (Hashtable) modelsData.elementAt(index);
                    final String modelId = MiniJson.str(row, "i", "id", "");
                    final String modelName = MiniJson.str(row, "n", "name", "AI");
                    if (modelId.length() > 0) {
                        showLoading("New Chat", "Starting " + modelName + "...");
                        new Thread(new Runnable() {
                            public void run() {
                                // The model id is inserted without quotes, so it is sent as a raw
                                // JSON value exactly as the model list gave it.
                                String payload = "{\"model_id\":" + modelId + "}";
                                ApiClient.ApiResult r = api.post("/v1/ai/chats", payload, true);
                                if (r.ok && r.data instanceof Hashtable) {
                                    Hashtable data = (Hashtable) r.data;
                                    String chatId = MiniJson.str(data, "i", "id", "");
                                    if (chatId.length() > 0) {
                                        openChat(chatId);
                                        return;
                                    }
                                }
                                // Only a 401 status or the "invalid_token" code is treated as a
                                // lost session. Every other failure, including a success response
                                // without a chat id, leaves the user on the model list with a
                                // modal.
                                if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                                    ui.setScreen(UiCanvas.SCREEN_MODELS);
                                    ui.showModal("Create Chat Failed", r.errorMessage, true);
                                    return;
                                }
                                handleSessionError(r);
                            }
                        }).start();
                    }
                }
                break;

            case UiCanvas.ACT_HOME_REFRESH:
                loadHomeChats();
                break;
            case UiCanvas.ACT_HOME_OPEN:
                // A click on a row opens that chat; action 42 on the same row opens the delete
                // confirmation instead. Both check the index against the current list and need a
                // non-empty id.
                if (index >= 0 && index < chatsData.size()) {
                    Hashtable row = (Hashtable) chatsData.elementAt(index);
                    String id = MiniJson.str(row, "i", "id", "");
                    if (id.length() > 0) openChat(id);
                }
                break;
            case UiCanvas.ACT_HOME_DELETE:
                if (index >= 0 && index < chatsData.size()) {
                    Hashtable row = (Hashtable) chatsData.elementAt(index);
                    pendingDeleteId = MiniJson.str(row, "i", "id", "");
                    // Keeps the title for the confirmation text, using "this chat" when the row
                    // has none.
                    pendingDeleteTitle = MiniJson.str(row, "ttl", "title", "this chat");
                    deleteFromChat = false;
                    ui.setScreen(UiCanvas.SCREEN_DELETE_CONFIRM);
                }
                break;

            case UiCanvas.ACT_CHAT_INPUT:
                openEditor(3, "Message " + activeModelName, chatDraft, 1000, TextField.ANY);
                break;
            case UiCanvas.ACT_CHAT_SEND:
                // Pressing Send with an empty or blank draft opens the editor instead of sending
                // anything.
                if (chatDraft == null || chatDraft.trim().length() == 0) {
                    openEditor(3, "Message " + activeModelName, "", 1000, TextField.ANY);
                    break;
                }
                final String text = chatDraft.trim();
                if (text.length() == 0) break;
                showLoading("Thinking...", activeModelName + " is replying...");
                new Thread(new Runnable() {
                    public void run() {
                        String payload = "{\"message\":\"" + MiniJson.escape(text) + "\"}";
                        // Posts to the chat stored in activeChatId, which openChat set when the
                        // chat was opened.
                        ApiClient.ApiResult r = api.post("/v1/ai/chats/" + activeChatId + "/messages", payload, true);
                        if (r.ok && r.data instanceof Hashtable) {
                            Hashtable data = (Hashtable) r.data;
                            String reply = MiniJson.str(data, "rpl", "reply", "");
                            // Passing the current balance as the default keeps the shown balance
                            // unchanged when the reply does not report one.
                            activeBalanceStr = MiniJson.decStr(data, "dhb", "dhahab_balance", activeBalanceStr);
                            // The daily counter is raised here on the client instead of being read
                            // back from the server; openChat resets it from the server on the next
                            // load.
                            activeDailyUsed += 1;
                            chatDraft = "";
                            
                            // Adds the sent message and the reply to the local list instead of
                            // reloading the chat, using the same role and content keys the chat
                            // screen reads from server messages.
                            Hashtable userMsg = new Hashtable();
                            userMsg.put("rl", "user");
                            userMsg.put("ct", text);
                            activeMessages.addElement(userMsg);
                            
                            Hashtable botMsg = new Hashtable();
                            botMsg.put("rl", "assistant");
                            botMsg.put("ct", reply);
                            activeMessages.addElement(botMsg);
                            
                            ui.setScreen(UiCanvas.SCREEN_CHAT);
                            // Asks the canvas to scroll to the newest message the next time it
                            // lays out the chat.
                            ui.scrollToBottomNext = true;
                            ui.repaint();
                        } else {
                            if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                                ui.setScreen(UiCanvas.SCREEN_CHAT);
                                ui.showModal("AI Error", r.errorMessage, true);
                                return;
                            }
                            handleSessionError(r);
                        }
                    }
                }).start();
                break;
            case UiCanvas.ACT_CHAT_RELOAD: openChat(activeChatId); break;
            case UiCanvas.ACT_CHAT_SHARE:
                // An existing share token is reused and the share screen opens without a request;
                // a new link is created only when none exists.
                if (activeShareToken != null && activeShareToken.length() > 0) {
                    ui.setScreen(UiCanvas.SCREEN_SHARE);
                    break;
                }
                showLoading("Sharing", "Creating share link...");
                new Thread(new Runnable() {
                    public void run() {
                        ApiClient.ApiResult r = api.post("/v1/ai/chats/" + activeChatId + "/share", "{}", true);
                        if (r.ok && r.data instanceof Hashtable) {
                            Hashtable data = (Hashtable) r.data;
                            String token = MiniJson.str(data, "shtk", "share_token", "");
                            if (token.length() > 0) {
                                activeShareToken = token;
                                ui.setScreen(UiCanvas.SCREEN_SHARE);
                                return;
                            }
                        }
                        if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                            ui.setScreen(UiCanvas.SCREEN_CHAT);
                            ui.showModal("Share Failed", r.errorMessage, true);
                            return;
                        }
                        handleSessionError(r);
                    }
                }).start();
                break;
            case UiCanvas.ACT_CHAT_DELETE:
                // Opens the same confirmation screen as the list delete, but marked as coming from
                // the chat view, so Cancel or a failed delete returns to the chat.
                pendingDeleteId = activeChatId;
                pendingDeleteTitle = activeChatTitle;
                deleteFromChat = true;
                ui.setScreen(UiCanvas.SCREEN_DELETE_CONFIRM);
                break;

            case UiCanvas.ACT_SHARE_COPY:
                // Target 6 has no case in commandAction, so this box only shows the link for
                // copying and always discards edits.
                openEditor(6, "Copy Share Link", "https://lumen.example/ai/share/" + activeShareToken, 256, TextField.ANY);
                break;
            case UiCanvas.ACT_SHARE_STOP:
                showLoading("Stop Sharing", "Disabling share link...");
                new Thread(new Runnable() {
                    public void run() {
                        ApiClient.ApiResult r = api.delete("/v1/ai/chats/" + activeChatId + "/share", true);
                        if (r.ok) {
                            // The local token is cleared only after the server confirms, so a
                            // failed request keeps the share screen usable.
                            activeShareToken = "";
                            ui.setScreen(UiCanvas.SCREEN_CHAT);
                            ui.showModal("Sharing Stopped", "Share link has been disabled.", false);
                        } else {
                            if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                                ui.setScreen(UiCanvas.SCREEN_SHARE);
                                ui.showModal("Error", r.errorMessage, true);
                                return;
                            }
                            handleSessionError(r);
                        }
                    }
                }).start();
                break;

            case UiCanvas.ACT_SHARED_INPUT:
                openEditor(4, "Share Token or URL", sharedTokenInput, 200, TextField.ANY);
                break;
            case UiCanvas.ACT_SHARED_LOAD:
                // An empty or blank input stops here with a modal, before the token is extracted
                // and before any request is made.
                String value = sharedTokenInput == null ? "" : sharedTokenInput.trim();
                if (value.length() == 0) {
                    ui.showModal("Missing Token", "Please enter a share token or URL.", true);
                    break;
                }
                // Accept a full share URL by keeping only the last path segment
                int pos = value.lastIndexOf('/');
                // The text after the last slash is the token, so "a/b/XYZ" gives "XYZ" and input
                // with no slash is used whole. A value ending in a slash has nothing after it, so
                // the whole value, slash included, is kept.
                String token = (pos >= 0 && pos + 1 < value.length()) ? value.substring(pos + 1) : value;
                token = token.trim();
                showLoading("Shared Chat", "Loading shared conversation...");
                final String tok = token;
                new Thread(new Runnable() {
                    public void run() {
                        // Fetched without the session, so shared chats can be read while logged
                        // out; failures never go through handleSessionError.
                        ApiClient.ApiResult r = api.get("/v1/ai/shared/" + tok, false);
                        if (r.ok && r.data instanceof Hashtable) {
                            Hashtable data = (Hashtable) r.data;
                            sharedTitle = MiniJson.str(data, "ttl", "title", "Shared Chat");
                            sharedModelName = MiniJson.str(data, "mdn", "model_name", "AI");
                            sharedBy = MiniJson.str(data, "shared_by", "shared_by", "unknown");
                            Vector msgs = MiniJson.arr(data, "messages", "messages");
                            sharedMessages = msgs != null ? msgs : new Vector();
                            ui.setScreen(UiCanvas.SCREEN_SHARED_VIEW);
                        } else {
                            ui.setScreen(UiCanvas.SCREEN_SHARED_INPUT);
                            ui.showModal("Not Found", r.errorMessage, true);
                        }
                    }
                }).start();
                break;

            case UiCanvas.ACT_WALLET_RELOAD: loadWalletAndMembership(); break;

            case UiCanvas.ACT_SETTINGS_URL:
                openEditor(5, "API Server URL", settingsUrl, 128, TextField.URL);
                break;
            case UiCanvas.ACT_SETTINGS_TOGGLE_COMPACT:
                // Toggles only the working copy; compact mode reaches the store only when action
                // 93 saves.
                settingsCompact = !settingsCompact;
                ui.repaint();
                break;
            case UiCanvas.ACT_SETTINGS_TOGGLE_DARK:
                settingsDark = !settingsDark;
                // Dark mode is also written to the store at once so the canvas can preview it; it
                // is saved to the record store only by Save.
                store.darkMode = settingsDark;
                ui.repaint();
                break;
            case UiCanvas.ACT_SETTINGS_SAVE:
                // A blank URL is replaced by the default server before saving, so the store never
                // keeps an empty base URL.
                if (settingsUrl == null || settingsUrl.trim().length() == 0) {
                    settingsUrl = "https://api.lumen.example";
                }
                store.baseUrl = settingsUrl.trim();
                store.compactMode = settingsCompact;
                store.darkMode = settingsDark;
                store.save();
                ui.setScreen(settingsReturnScreen);
                ui.showModal("Settings Saved", "Your preferences have been updated.", false);
                break;
            case UiCanvas.ACT_SETTINGS_RESET:
                // Puts the working copies back to their defaults without saving; the user still
                // has to save for the reset to last.
                settingsUrl = "https://api.lumen.example";
                settingsCompact = true;
                settingsDark = false;
                store.darkMode = false;
                ui.repaint();
                break;
            case UiCanvas.ACT_TOGGLE_THEME:
                // Quick dark-mode toggle that changes the store directly and saves at once, and
                // keeps the settings working copy in step.
                store.darkMode = !store.darkMode;
                settingsDark = store.darkMode;
                store.save();
                ui.repaint();
                break;

            case UiCanvas.ACT_LOGOUT_THIS: doLogout(false); break;
            case UiCanvas.ACT_LOGOUT_ALL: doLogout(true); break;

            case UiCanvas.ACT_DELETE_YES:
                // Takes the id into a final local before the thread starts, so a later change to
                // pendingDeleteId cannot change which chat is deleted.
                final String chatId = pendingDeleteId;
                showLoading("Deleting", "Removing chat...");
                new Thread(new Runnable() {
                    public void run() {
                        ApiClient.ApiResult r = api.delete("/v1/ai/chats/" + chatId, true);
                        if (r.ok) {
                            // After a successful delete the chat list is always reloaded, even
                            // when the delete started from the open chat, since that chat no
                            // longer exists.
                            loadHomeChats();
                        } else {
                            if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                                ui.setScreen(deleteFromChat ? UiCanvas.SCREEN_CHAT : UiCanvas.SCREEN_HOME);
                                ui.showModal("Delete Failed", r.errorMessage, true);
                                return;
                            }
                            handleSessionError(r);
                        }
                    }
                }).start();
                break;
            case UiCanvas.ACT_DELETE_CANCEL:
                ui.setScreen(deleteFromChat ? UiCanvas.SCREEN_CHAT : UiCanvas.SCREEN_HOME);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the app status before anything else. Maintenance takes priority over a required
     * update, which takes priority over an optional update; only when none applies does the app
     * continue to login or the chat list.
     */
    private void checkAppStatus() {
        showLoading("OS AI", "Checking app status...");
        new Thread(new Runnable() {
            public void run() {
                String path = "/v1/app/status?app=osai&platform=j2me&version=1.2.1";
                ApiClient.ApiResult r = api.get(path, false);
                if (r.ok && r.data instanceof Hashtable) {
                    Hashtable data = (Hashtable) r.data;
                    boolean maintenance = MiniJson.bool(data, "maintenance", "maintenance", false);
                    String maintenanceMessage = MiniJson.str(data, "mmg", "maintenance_message", "OS AI is currently under maintenance. Please try again later.");
                    boolean updateRequired = MiniJson.bool(data, "upr", "update_required", false);
                    boolean updateAvailable = MiniJson.bool(data, "upa", "update_available", false);
                    String latest = MiniJson.str(data, "lvr", "latest_version", "");
                    String updateUrl = MiniJson.str(data, "upu", "update_url", "");
                    // When the response has no update URL, a second key is tried, and then a
                    // built-in default, so the update button always has a target.
                    if (updateUrl.length() == 0) updateUrl = MiniJson.str(data, "download_page", "download_page", "https://lumen.example/app/osai");
                    pendingUpdateUrl = updateUrl;

                    if (maintenance) {
                        statusTitle = "Maintenance";
                        statusMessage = maintenanceMessage;
                        statusShowUpdate = false;
                        statusShowSkip = false;
                        // Maintenance offers only Retry, so the user cannot get past the status
                        // screen until the server stops reporting maintenance.
                        statusShowRetry = true;
                        statusShowSettings = false;
                        ui.setScreen(UiCanvas.SCREEN_STATUS);
                    } else if (updateRequired) {
                        statusTitle = "Update Required";
                        statusMessage = "New version " + latest + " is required to continue using OS AI.";
                        statusShowUpdate = true;
                        statusShowSkip = false;
                        statusShowRetry = false;
                        statusShowSettings = false;
                        ui.setScreen(UiCanvas.SCREEN_STATUS);
                    } else if (updateAvailable) {
                        statusTitle = "Update Available";
                        statusMessage = "Version " + latest + " is ready! Current: 1.2.1";
                        statusShowUpdate = true;
                        statusShowSkip = true;
                        statusSkipLabel = "Skip for Now";
                        statusShowRetry = false;
                        statusShowSettings = false;
                        ui.setScreen(UiCanvas.SCREEN_STATUS);
                    } else {
                        proceedAfterStatus();
                    }
                } else {
                    // A failed check does not block the app: it offers Retry, Continue Anyway and
                    // Settings, so the user can point the app at another server URL.
                    statusTitle = "Connection Notice";
                    statusMessage = r.errorMessage + "\n\nTip: On older Java phones without HTTPS/TLS 1.2, change Server URL in Settings.";
                    statusShowUpdate = false;
                    statusShowSkip = true;
                    statusSkipLabel = "Continue Anyway";
                    statusShowRetry = true;
                    statusShowSettings = true;
                    ui.setScreen(UiCanvas.SCREEN_STATUS);
                }
            }
        }).start();
    }

    private void proceedAfterStatus() {
        // Goes to the chat list when the store holds a session, otherwise to the login screen.
        if (store.isLoggedIn()) loadHomeChats();
        else ui.setScreen(UiCanvas.SCREEN_LOGIN);
    }

    private void loadHomeChats() {
        showLoading("OS AI", "Loading your chats...");
        new Thread(new Runnable() {
            public void run() {
                ApiClient.ApiResult r = api.get("/v1/ai/chats", true);
                // The chat list is accepted only when the server returns a JSON array. Any other
                // failure still goes to screen 3 with a modal, so the user sees the old list.
                if (r.ok && r.data instanceof Vector) {
                    chatsData = (Vector) r.data;
                    ui.setScreen(UiCanvas.SCREEN_HOME);
                } else {
                    if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                        ui.setScreen(UiCanvas.SCREEN_HOME);
                        ui.showModal("Load Error", r.errorMessage, true);
                        return;
                    }
                    handleSessionError(r);
                }
            }
        }).start();
    }

    private void loadModels() {
        showLoading("AI Models", "Loading available models...");
        new Thread(new Runnable() {
            public void run() {
                ApiClient.ApiResult r = api.get("/v1/ai/models", true);
                // Models are loaded fresh every time screen 5 is opened; on failure the user goes
                // back to the chat list instead of seeing an empty model screen.
                if (r.ok && r.data instanceof Vector) {
                    modelsData = (Vector) r.data;
                    ui.setScreen(UiCanvas.SCREEN_MODELS);
                } else {
                    if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                        ui.setScreen(UiCanvas.SCREEN_HOME);
                        ui.showModal("Models Error", r.errorMessage, true);
                        return;
                    }
                    handleSessionError(r);
                }
            }
        }).start();
    }

    private void openChat(final String chatId) {
        // Sets the active id and clears the draft before the request, so a draft typed in another
        // chat is not sent here.
        activeChatId = chatId;
        chatDraft = "";
        showLoading("AI Chat", "Loading conversation...");
        new Thread(new Runnable() {
            public void run() {
                ApiClient.ApiResult r = api.get("/v1/ai/chats/" + chatId, true);
                if (r.ok && r.data instanceof Hashtable) {
                    Hashtable data = (Hashtable) r.data;
                    activeChatTitle = MiniJson.str(data, "ttl", "title", "AI Chat");
                    activeModelName = MiniJson.str(data, "mdn", "model_name", "AI");
                    // Every chat field is replaced from the response with fixed defaults for
                    // missing keys, so nothing from the previously open chat stays on the screen.
                    activeCostStr = MiniJson.decStr(data, "cpm", "cost_per_message", "0");
                    activeBalanceStr = MiniJson.decStr(data, "dhb", "dhahab_balance", "0");
                    activeDailyLimit = MiniJson.num(data, "dl", "daily_limit", 0);
                    activeDailyUsed = MiniJson.num(data, "du", "daily_used", 0);
                    activeShareToken = MiniJson.str(data, "shtk", "share_token", "");
                    Vector msgs = MiniJson.arr(data, "messages", "messages");
                    activeMessages = msgs != null ? msgs : new Vector();
                    ui.setScreen(UiCanvas.SCREEN_CHAT);
                } else {
                    if (r.httpCode != 401 && !"invalid_token".equals(r.errorCode)) {
                        ui.setScreen(UiCanvas.SCREEN_HOME);
                        ui.showModal("Chat Error", r.errorMessage, true);
                        return;
                    }
                    handleSessionError(r);
                }
            }
        }).start();
    }

    private void loadWalletAndMembership() {
        showLoading("Wallet", "Loading Dhahab & Membership...");
        new Thread(new Runnable() {
            public void run() {
                ApiClient.ApiResult membership = api.get("/v1/membership/me", true);
                // Only a lost session stops the wallet load. Any other membership failure still
                // goes on, to the balance request and a plan status of "Unavailable".
                if (!membership.ok && (membership.httpCode == 401 || "invalid_token".equals(membership.errorCode))) {
                    handleSessionError(membership);
                    return;
                }

                ApiClient.ApiResult dhahab = api.get("/v1/dhahab/balance", true);
                // The balance is taken from the balance endpoint first, then from the membership
                // data, and is "0" when neither has a value.
                walletBalanceStr = "";
                if (dhahab.ok && dhahab.data instanceof Hashtable) {
                    walletBalanceStr = MiniJson.decStr((Hashtable) dhahab.data, "bal", "balance", "");
                }
                // Fall back to the balance reported with the membership
                if (walletBalanceStr.length() == 0 && membership.ok && membership.data instanceof Hashtable) {
                    walletBalanceStr = MiniJson.decStr((Hashtable) membership.data, "dhb", "dhahab_balance", "0");
                }
                if (walletBalanceStr.length() == 0) walletBalanceStr = "0";

                if (membership.ok && membership.data instanceof Hashtable) {
                    Hashtable m = (Hashtable) membership.data;
                    boolean active = MiniJson.bool(m, "active", "active", false);
                    String pkg = MiniJson.str(m, "pkn", "package_name", "Free");
                    int days = MiniJson.num(m, "days_left", "days_left", -1);
                    // An active plan named "Gold" with 5 days left gives "Gold (Active) - 5d
                    // left"; a days value of -1 (missing) leaves out the suffix, and an inactive
                    // plan always gives "Free Plan".
                    walletPlanStatus = active ? pkg + " (Active)" : "Free Plan";
                    if (active && days >= 0) walletPlanStatus += " - " + days + "d left";
                } else {
                    walletPlanStatus = "Unavailable";
                }

                ui.setScreen(UiCanvas.SCREEN_WALLET);
            }
        }).start();
    }

    /**
     * Copies the saved values into the working fields each time settings open, so unsaved edits
     * from an earlier visit are dropped.
     */
    private void openSettings(int returnScreen) {
        settingsReturnScreen = returnScreen;
        settingsUrl = store.baseUrl;
        settingsCompact = store.compactMode;
        settingsDark = store.darkMode;
        ui.setScreen(UiCanvas.SCREEN_SETTINGS);
    }

    private void doLogout(final boolean all) {
        showLoading("Logout", all ? "Signing out all devices..." : "Signing out...");
        new Thread(new Runnable() {
            public void run() {
                String path = all ? "/v1/auth/logout-all" : "/v1/auth/logout";
                // The server's answer is ignored: the local session is cleared even if the logout
                // request fails or the network is down.
                api.post(path, "{}", true);
                store.clearSession();
                loginPass = "";
                // Empties the cached chat list so the next account does not see the old chats
                // before its own list loads.
                chatsData = new Vector();
                ui.setScreen(UiCanvas.SCREEN_LOGIN);
                ui.showModal("Logged Out", all ? "Signed out from all devices." : "You have been logged out.", false);
            }
        }).start();
    }

    // Drops the session and returns to login when the token was rejected
    private void handleSessionError(ApiClient.ApiResult result) {
        // Checks the same condition as its callers, so a null result or another failure leaves the
        // session as it is.
        if (result != null && (result.httpCode == 401 || "invalid_token".equals(result.errorCode))) {
            store.clearSession();
            loginPass = "";
            ui.setScreen(UiCanvas.SCREEN_LOGIN);
            ui.showModal("Session Expired", "Please log in again.", true);
        }
    }
}
