/*
 * Holds the session and preferences that OsAiMidlet restores in startApp, and writes them back to
 * record 1 of the "osai_cfg_v2" record store in the order startApp reads them.
 */
package osai;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class Store {
    public String token = "";
    public String username = "";
    public String displayName = "";
    public String baseUrl = "";
    public boolean compactMode = true;
    public boolean darkMode = false;

    public boolean isLoggedIn() {
        return token != null && token.length() > 0;
    }

    /**
     * Writes token, username, display name and base URL as UTF, then the compact and dark flags;
     * a failure leaves the record as it was.
     */
    public void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(token);
            out.writeUTF(username);
            out.writeUTF(displayName);
            out.writeUTF(baseUrl);
            out.writeBoolean(compactMode);
            out.writeBoolean(darkMode);
            out.close();
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore("osai_cfg_v2", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Drops the token and display name but keeps the username, which prefills the login form.
     */
    public void clearSession() {
        token = "";
        displayName = "";
        save();
    }
}
