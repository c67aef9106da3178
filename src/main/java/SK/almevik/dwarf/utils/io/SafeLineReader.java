package SK.almevik.dwarf.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads lines ended by LF or CR LF, with a limit on the line length. A
 * stream is read byte by byte, never past the end of the line, so the
 * stream may be read on directly after a line.
 */
public class SafeLineReader {

    private InputStream in;

    private Reader reader;

    private boolean strict;

    private int limit;

    private String encoding;

    /**
     * A character read past a piece of a long line, or -1.
     */
    private int pending = -1;

    /**
     * @param in the stream to read
     * @param strict whether a line over the limit is an error; if not, the
     *        line is returned in pieces of the limit's length
     * @param limit the longest line, 0 for no limit
     * @param encoding the encoding of the bytes
     */
    public SafeLineReader(InputStream in, boolean strict, int limit, String encoding) {
        this.in = in;
        this.strict = strict;
        this.limit = limit;
        this.encoding = encoding;
    }

    /**
     * Reads lines of any length from a reader.
     */
    public SafeLineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads the next line without its line end.
     * @return the line, or <code>null</code> at the end of the input
     * @throws IOException if the line is over the limit in strict mode
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuffer chars = new StringBuffer();
        int length = 0;
        boolean any = false;
        int c;
        while (true) {
            if (pending >= 0) {
                c = pending;
                pending = -1;
            } else {
                c = in != null ? in.read() : reader.read();
            }
            if (c == -1) {
                break;
            }
            any = true;
            if (c == '\n') {
                break;
            }
            if (limit > 0 && length >= limit && c != '\r') {
                if (strict) {
                    throw new IOException("Line length exceeds limit of " + limit);
                }
                pending = c;
                break;
            }
            if (in != null) {
                bytes.write(c);
            } else {
                chars.append((char)c);
            }
            length++;
        }
        if (!any) {
            return null;
        }
        String line = in != null ? bytes.toString(encoding) : chars.toString();
        if (c == '\n' && line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }

    /**
     * Reads the rest of the input and counts its lines.
     */
    public int countLines() throws IOException {
        int count = 0;
        while (readLine() != null) {
            count++;
        }
        return count;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        } else {
            reader.close();
        }
    }
}
