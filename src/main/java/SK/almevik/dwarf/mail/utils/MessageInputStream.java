package SK.almevik.dwarf.mail.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream filter that reads the message of the SMTP <tt>DATA</tt> command: it ends at the
 * line holding a single dot (which is consumed and not returned) and undoes the dot stuffing
 * (a leading dot of any other line is dropped). The underlying stream is read byte by byte and
 * never past the ending line; closing this stream leaves it open.
 */
public class MessageInputStream extends InputStream {

    private InputStream in;

    private boolean lineStart = true;

    private boolean end;

    /**
     * Creates message input stream filter.
     *
     * @param in Underlying input stream.
     */
    public MessageInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Reads one byte of the message.
     *
     * @return the byte, or -1 after the ending line
     * @throws IOException if the underlying stream ends before the ending line
     */
    public int read() throws IOException {
        if (end) return -1;
        int b = next();
        if (lineStart && b == '.') {
            b = next();
            if (b == '\r' || b == '\n') {
                // ".\r\n" (or a bare ".\n") ends the message
                if (b == '\r') next();
                end = true;
                return -1;
            }
        }
        lineStart = b == '\n';
        return b;
    }

    private int next() throws IOException {
        int b = in.read();
        if (b == -1) throw new IOException("Unexpected end of message data");
        return b;
    }
}
