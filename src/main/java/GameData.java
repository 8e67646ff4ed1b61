/*
 * Keeps the game's settings and progress in static fields that are mirrored into one byte buffer,
 * stored as record 1 of a record store, and reads resources from the jar. load fills saveData and
 * the fields from the store, or falls back to defaults; save writes the fields back into fixed
 * bytes of saveData and then stores the whole buffer, so bytes set elsewhere (such as tip flags)
 * are stored with it. pack and unpack run-length code byte arrays. wrapText splits text into
 * lines, and readTable also uses it to split a resource into rows. The instance readers all go
 * through readAll, which loads a whole resource into memory.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** Settings, progress, the save buffer and the jar's resources. */
public final class GameData {
    /**
     * Stored in saveData at byte 0, with maxLevel at 1, the three toggles at 2 to 4, savedGame at
     * 8 and savedLevel at 9; each is kept as one signed byte, so only values from -128 to 127 come
     * back unchanged.
     */
    static int level;
    static int maxLevel;
    static int savedGame;
    static int savedLevel;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean extraOption;
    static boolean progressChanged;
    /**
     * Not stored: SoundPlayer.init sets it and SoundPlayer.close clears it.
     */
    static boolean audioReady;
    /** One record: bytes 0..9 the fields above, 10..41 tip-seen flags, 42 on the saved game */
    static byte[] saveData;
    /**
     * An instance for the resource readers, which are instance methods.
     */
    static GameData resources = new GameData();

    /** Reads the stored record into saveData and the fields from it. */
    static void load() {
        // Stays null when the store has no record or any step throws, which selects the defaults
        // below.
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.tag, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // A new buffer on every load: a shorter record leaves the tail zero, and a longer one is
        // cut to the buffer size.
        saveData = new byte[GameScreen.bufferSize];
        if (data == null) {
            level = 0;
            // A new player starts with maxLevel 1 and everything else off or zero.
            maxLevel = 1;
            soundOn = false;
            vibrationOn = false;
            extraOption = false;
            savedGame = 0;
            savedLevel = 0;
            return;
        }
        System.arraycopy(data, 0, saveData, 0, Math.min(data.length, saveData.length));
        // Bytes 5 to 7 are neither read here nor written by save.
        level = saveData[0];
        maxLevel = saveData[1];
        soundOn = saveData[2] != 0;
        vibrationOn = saveData[3] != 0;
        extraOption = saveData[4] != 0;
        savedGame = saveData[8];
        savedLevel = saveData[9];
    }

    /** Writes the fields into saveData and stores it. */
    static void save() {
        // The fixed bytes are refreshed first, so the record carries the current fields along with
        // the rest of the buffer.
        saveData[0] = (byte) level;
        saveData[1] = (byte) maxLevel;
        saveData[2] = (byte) (soundOn ? 1 : 0);
        saveData[3] = (byte) (vibrationOn ? 1 : 0);
        saveData[4] = (byte) (extraOption ? 1 : 0);
        saveData[8] = (byte) savedGame;
        saveData[9] = (byte) savedLevel;
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.tag, true);
            // Record IDs in a new store start at 1, so updating record 1 when one exists, or
            // adding it otherwise, keeps the single record that load reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                store.addRecord(saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Run-length packing: pairs of (count, value), runs of up to 255 bytes. */
    static byte[] pack(byte[] data) {
        // In the worst case each byte differs from the next, which gives two output bytes per
        // input byte.
        byte[] packed = new byte[data.length * 2];
        int length = 0;
        for (int index = 0; index < data.length;) {
            int run = 1;
            // For example, {7,7,7,2} packs to {3,7,1,2}, and 300 equal bytes give {255,v,45,v},
            // because a run stops at 255 so that its count fits in a byte.
            while (index + run < data.length && run < 255 && data[index + run] == data[index]) {
                run++;
            }
            packed[length++] = (byte) run;
            packed[length++] = data[index];
            index += run;
        }
        byte[] result = new byte[length];
        System.arraycopy(packed, 0, result, 0, length);
        return result;
    }

    /** Reverses pack; a zero count ends the data, so spare zero bytes at the end are ignored. */
    static byte[] unpack(byte[] packed) {
        int length = 0;
        // The first pass sums the counts, read unsigned with & 255, to size the output; index + 1
        // < length ignores a lone trailing byte.
        for (int index = 0; index + 1 < packed.length && packed[index] != 0; index += 2) {
            length += packed[index] & 255;
        }
        byte[] data = new byte[length];
        int pos = 0;
        // The second pass writes each value count times, stopping at the same point as the first
        // pass.
        for (int index = 0; index + 1 < packed.length && packed[index] != 0; index += 2) {
            for (int run = packed[index] & 255; run > 0; run--) {
                data[pos++] = packed[index + 1];
            }
        }
        return data;
    }

    /**
     * Splits text at line breaks; with wrap each line is also broken at the last space that keeps
     * it within width, or mid-word where no space fits.
     */
    static String[] wrapText(String text, TextRenderer font, int width, boolean wrap) {
        Vector lines = new Vector();
        int start = 0;
        // The <= makes a text that ends in a line break give a trailing empty line, and an empty
        // text give one empty line; for example, "a\nb\n" gives "a", "b" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Drops the carriage return of a CRLF line break.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // With wrap false the font is never touched, which is why readTable may pass null; a
            // length of 1 stops the loop, so a single character that is too wide stays on its own
            // line.
            while (wrap && line.length() > 1 && font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                // Shrinks cut from length - 1 to the longest prefix that fits, but never below 1,
                // so each pass takes off at least one character.
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                // For example, if the widest fitting prefix of "hello world" is "hello wo", cut is
                // 8, the space at 5 gives "hello" and the rest is "world"; the space itself is
                // dropped, and a space at index 0 is not used.
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.addElement(line.substring(0, space));
                    line = line.substring(space + 1);
                } else {
                    lines.addElement(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            lines.addElement(line);
            // After the last line, end equals the text length, so start passes it and the loop
            // ends.
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The resource as a buffer of length bytes, the rest zero; all of it for -1; null if missing. */
    byte[] read(String name, int length) {
        // For a 10-byte resource, a length of 16 gives 16 bytes with the last 6 zero, and a length
        // of 4 gives the first 4; any negative length returns readAll's array itself.
        byte[] all = readAll(name);
        if (all == null || length < 0) {
            return all;
        }
        byte[] data = new byte[length];
        System.arraycopy(all, 0, data, 0, Math.min(length, all.length));
        return data;
    }

    /**
     * Returns 0 both for a missing resource and for an empty one.
     */
    int length(String name) {
        byte[] all = readAll(name);
        return all == null ? 0 : all.length;
    }

    String readText(String name) {
        byte[] all = readAll(name);
        if (all == null) {
            return null;
        }
        try {
            // Decodes as UTF-8, and falls back to the platform's default encoding if that throws.
            return new String(all, "UTF-8");
        } catch (Exception e) {
            return new String(all);
        }
    }

    byte[] readBytes(String name, int count) {
        return read(name, count);
    }

    byte[] readRange(String name, int offset, int length) {
        // Reading offset + length bytes, padded with zeros, lets the copy from offset succeed even
        // past the resource's end, where the result is zeros.
        byte[] all = read(name, offset + length);
        byte[] data = new byte[length];
        System.arraycopy(all, offset, data, 0, length);
        return data;
    }

    /** A string table: one row a line, cells separated by '|'. */
    String[][] readTable(String name) {
        // With wrap false the text is only split at line breaks, one row per line.
        String[] rows = wrapText(readText(name), null, 0, false);
        String[][] table = new String[rows.length][];
        for (int row = 0; row < rows.length; row++) {
            Vector cells = new Vector();
            int start = 0;
            // Each '|' ends a cell, so "a||b" gives "a", "" and "b", and a row with no '|' gives
            // one cell.
            for (int end; (end = rows[row].indexOf('|', start)) >= 0; start = end + 1) {
                cells.addElement(rows[row].substring(start, end));
            }
            cells.addElement(rows[row].substring(start));
            table[row] = new String[cells.size()];
            cells.copyInto(table[row]);
        }
        return table;
    }

    private byte[] readAll(String name) {
        try {
            // The leading slash makes the name relative to the jar's root, not to this class's
            // package.
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append('/').append(name).toString());
            if (in == null) {
                return null;
            }
            byte[] data = new byte[0];
            byte[] chunk = new byte[1024];
            // The data grows by reallocating it for each chunk; the loop ends when read returns -1
            // at the end of the stream, or 0.
            for (int count; (count = in.read(chunk)) > 0;) {
                byte[] grown = new byte[data.length + count];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, data.length, count);
                data = grown;
            }
            in.close();
            return data;
        } catch (Exception e) {
            // A read error is reported as null, the same as a missing resource.
            return null;
        }
    }
}
