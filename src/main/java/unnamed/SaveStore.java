/*
 * Wraps one RMS record store. The constructor seeds an empty store with three records. Writes go
 * through an in-memory buffer in the order beginWrite, the write calls, saveTo, finishWrite. Reads
 * go through a stream in the order openRead, the read calls, closeRead. Record 1 is read and
 * rewritten whole by setProgress, which saveTo(2) and reset both use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's record store. Record 1 is 128 bytes of progress: [0] a game was saved, [1] the
 * campaign was completed, [2] failed fights. Record 2 is the saved game and record 3 the high-score
 * table of five 12-char entries (7-char name, 5-char right-aligned score). A failure is rethrown
 * unchecked.
 */
public final class SaveStore {
    public RecordStore store;
    public ByteArrayOutputStream bytes;
    public DataOutputStream out;
    public DataInputStream in;

    public SaveStore(String name) {
        try {
            // true creates the store when it is missing; seeding happens only when the store has
            // no records yet.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // In a new store addRecord numbers records from 1 in the order added, so this
                // becomes record 1 with every progress byte 0, followed by empty records 2 and 3.
                store.addRecord(new byte[128], 0, 128);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                String scores = "";
                // Counts down so the default table runs high to low; e.g. i = 5 gives "Sailor
                // 5000", 12 chars with the name "Sailor " and the score " 5000".
                for (int i = 5; i >= 1; i--) {
                    scores += "Sailor  " + i + "000";
                }
                beginWrite();
                for (int i = 0; i < scores.length(); i++) {
                    // writeChar stores two bytes per char, so the 60 chars of the table fill
                    // record 3 with 120 bytes.
                    writeChar(scores.charAt(i));
                }
                saveTo(3);
                finishWrite();
            }
        } catch (Exception e) {
            // Any failure while opening or seeding surfaces as one RuntimeException that carries
            // the cause's text.
            throw failure(e);
        }
    }

    private static RuntimeException failure(Exception e) {
        // Turns checked RMS and I/O exceptions into unchecked ones, so none of the public methods
        // needs a throws clause.
        return new RuntimeException("SaveStore: " + e);
    }

    public final void beginWrite() {
        // A fresh buffer on every call, so a saved record never carries bytes from an earlier
        // write.
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    /**
     * All write methods need beginWrite first; until it runs, or after finishWrite, out is null
     * and the call ends in the RuntimeException from failure.
     */
    public final void writeByte(byte value) {
        try {
            out.writeByte(value);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final void writeShort(short value) {
        try {
            out.writeShort(value);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final void writeChar(char value) {
        try {
            out.writeChar(value);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Stores what was written since beginWrite as the record. Saving record 2 marks in record 1
     * that a game was saved.
     */
    public final void saveTo(int record) {
        try {
            // Flushes first, so every written byte is in bytes before the buffer is copied into
            // the record.
            out.flush();
            store.setRecord(record, bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
            throw failure(e);
        }
        // Runs only after setRecord has succeeded, so a failed save never marks record 1 as saved.
        if (record == 2) {
            setProgress(0, 1);
        }
    }

    public final void finishWrite() {
        // Drops the buffer and stream; the next write has to start with beginWrite.
        out = null;
        bytes = null;
    }

    public final void openRead(int record) {
        // Copies the whole record into a new stream, so the reads must follow the order in which
        // the record was written.
        try {
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final byte readByte() {
        try {
            // Reading past the record's end throws EOFException, which comes out as a
            // RuntimeException like any other failure.
            return in.readByte();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final short readShort() {
        try {
            return in.readShort();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final int readInt() {
        try {
            return in.readInt();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final char readChar() {
        try {
            return in.readChar();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final void closeRead() {
        in = null;
    }

    public final void readRecord(int record, byte[] buffer) {
        try {
            // The buffer must hold the whole record; setProgress passes 128 bytes for record 1.
            store.getRecord(record, buffer, 0);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public final void writeRecord(int record, byte[] buffer) {
        try {
            // Replaces the record with the whole buffer, so the record's size becomes
            // buffer.length.
            store.setRecord(record, buffer, 0, buffer.length);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private void setProgress(int index, int value) {
        // Changes one byte by reading and rewriting all 128. For example, setProgress(0, 1) sets
        // byte [0], the saved mark, and leaves the completion byte [1] and the failed-fight byte
        // [2] as they were.
        byte[] progress = new byte[128];
        readRecord(1, progress);
        progress[index] = (byte) value;
        writeRecord(1, progress);
    }

    public final boolean hasSave() {
        try {
            // A saved game is a record 2 longer than zero bytes; both the seeding and reset(0)
            // leave it empty.
            return store.getRecordSize(2) > 0;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * A new game replaces the old one: empties saved-game slot slot (record 2 + slot) and clears
     * its saved mark and failed-fight count in record 1. Completion and high scores stay.
     */
    public final void reset(int slot) {
        try {
            store.setRecord(2 + slot, new byte[0], 0, 0);
        } catch (Exception e) {
            throw failure(e);
        }
        // Two separate read-and-write rounds on record 1: byte [0] (saved mark) first, then byte
        // [2] (failed fights).
        setProgress(0, 0);
        setProgress(2, 0);
    }
}
