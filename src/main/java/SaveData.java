/*
 * Holds the game settings and the win and loss totals, and keeps them in a single record of the
 * record store named "A". The constructor loads that record; when loading fails it uses level 1
 * and first move 2, and writes those values as the first record if the store has none. save
 * rewrites record 1 in the same field order. Storage errors are swallowed, and the fields in
 * memory stay as they are.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {
    int level;
    int firstMove;
    private boolean pending;
    int wins;
    int losses;

    public SaveData() {
        if (!load()) {
        this.level = 1;
        this.firstMove = 2;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("A", true);
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(this.level);
                out.writeInt(this.firstMove);
                out.writeBoolean(this.pending);
                out.writeInt(this.wins);
                out.writeInt(this.losses);
                store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        }
    }

    static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private boolean load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("A", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Reads the first record the enumeration yields; a missing store or an empty one
            // throws, and the method returns false.
            byte[] data = store.getRecord(records.nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.level = in.readInt();
            this.firstMove = in.readInt();
            this.pending = in.readBoolean();
            this.wins = in.readInt();
            this.losses = in.readInt();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    public final void save() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order must match load: level, firstMove, pending, wins, losses, all ints
            // except the boolean. setRecord targets ID 1, the ID a new record store gives its
            // first added record.
            out.writeInt(this.level);
            out.writeInt(this.firstMove);
            out.writeBoolean(this.pending);
            out.writeInt(this.wins);
            out.writeInt(this.losses);
            store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }
}
