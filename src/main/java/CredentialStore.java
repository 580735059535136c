import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The portal login (user, user id, session), kept in record store "C" as one record.
 */
final class CredentialStore {

    /**
     * Returns null for a missing store, a missing record or a short read.
     */
    static String[] loadCredentials() {
        RecordStore store = null;
        try {
            // Opening with create false makes a missing store throw, which the catch turns into
            // null instead of creating an empty store.
            store = RecordStore.openRecordStore("C", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record holds a count followed by that many UTF strings, in the layout
            // saveCredentials writes.
            String[] credentials = new String[in.readInt()];
            for (int i = 0; i < credentials.length; i++) {
                credentials[i] = in.readUTF();
            }
            return credentials;
        } catch (Exception e) {
            return null;
        } finally {
            SaveData.closeStore(store);
        }
    }

    /**
     * Failures are silently ignored, as in SaveData.save.
     */
    static void saveCredentials(String[] credentials) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(credentials.length);
            for (int i = 0; i < credentials.length; i++) {
                // A null element is stored as an empty string, so a later load never yields null
                // elements.
                out.writeUTF(credentials[i] == null ? "" : credentials[i]);
            }
            byte[] data = bytes.toByteArray();
            // Only record 1 is used. The first save adds it, since an empty store's first record
            // id is 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            SaveData.closeStore(store);
        }
    }
}
