package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a UTF-8 resource one entry a line. Read errors are rethrown unchecked, since the texts are
 * needed to go on.
 */
public final class TextReader {
    public InputStreamReader reader;

    public final void open(String path) {
        // Opening again closes the stream that was open before.
        close();
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    /**
     * Returns the next line without its line break, or null at the end of the file.
     */
    public final String readString() {
        StringBuffer line = new StringBuffer();
        try {
            // End of file is reported only when no character at all is left, so an empty line
            // still returns "".
            int c = reader.read();
            if (c == -1) {
                return null;
            }
            while (c != -1 && c != '\n') {
                // Carriage returns are dropped so CRLF files read the same as LF files.
                if (c != '\r') {
                    line.append((char) c);
                }
                c = reader.read();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return line.toString();
    }

    public final String readKey() {
        return readString();
    }

    public final int readInt() {
        return Integer.parseInt(readString().trim());
    }

    public final void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {}
            reader = null;
        }
    }
}
