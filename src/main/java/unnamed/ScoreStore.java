/*
 * Persists integers in the record store named RMS2, with one big-endian int written through
 * DataOutputStream per record. When the store is empty, the constructor seeds eight zero records
 * so setRecord has ids to overwrite, then closes it. Callers must call reopenStore before
 * readScores or writeScore and closeStore afterwards, as GameScreen does. All record store and
 * stream errors are swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore {

    private RecordStore store = null;
    public RecordEnumeration records = null;

    public ScoreStore() {
        try {
            store = RecordStore.openRecordStore("RMS2", true);
            records = store.enumerateRecords(null, null, true);
            if (!records.hasNextElement()) {
                // Record ids in a new store start at 1, so these become records 1 to 8.
                appendRecord(0);
                appendRecord(0);
                appendRecord(0);
                appendRecord(0);
                appendRecord(0);
                appendRecord(0);
                appendRecord(0);
                appendRecord(0);
            }
            closeStore();
        } catch (Exception e) {
        }
    }

    // Record ids start at 1, so entry i is read from record i + 1.
    public final int[] readScores() {
        int i = 0;
        // Entries that could not be read stay 0, so a failed read yields zeros.
        int[] scores = new int[7];
        try {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                enumeration.nextRecord();
                scores[i++] = new DataInputStream(new ByteArrayInputStream(store.getRecord(i))).readInt();
            }
        } catch (Exception exception) {
        }
        return scores;
    }

    /**
     * index is the record id, 1 to 7 as GameScreen uses it; setRecord replaces that record's bytes
     * rather than adding a record.
     */
    public final void writeScore(int score, int index) {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(bas);
            outputStream.writeInt(score);
            byte[] data = bas.toByteArray();
            store.setRecord(index, data, 0, data.length);
            bas.close();
            outputStream.flush();
        } catch (Exception e) {
        }
    }

    private void appendRecord(int value) {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(bas);
            outputStream.writeInt(value);
            byte[] data = bas.toByteArray();
            store.addRecord(data, 0, data.length);
            bas.close();
            outputStream.flush();
        } catch (Exception e) {
        }
    }

    public final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Only the store is reopened; the records field still refers to the enumeration made in the
     * constructor.
     */
    public final void reopenStore() {
        try {
            store = RecordStore.openRecordStore("RMS2", true);
        } catch (Exception e) {
        }
    }
}
