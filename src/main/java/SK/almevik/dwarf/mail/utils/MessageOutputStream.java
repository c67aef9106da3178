package SK.almevik.dwarf.mail.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream filter that converts all newlines to CRLF combination and
 * converts all lines starting with dot to two dots which is used by POP and SMTP
 * protocols.
 */
public class MessageOutputStream extends CRLFOutputStream {

    private static final byte[] CRLF = { '\r', '\n' };
    private static final byte[] DOTS = { '.', '.' };

    /**
     * Tracks input bytes as this layer sees them, before CRLF conversion; the parent keeps its own
     * separate copy.
     */
    private int last = -1;

    /**
     * Creates message output stream filter.
     * 
     * @param out Underlying output stream.
     */
    public MessageOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes one byte.
     * 
     * @param b Byte.
     * @throws IOException All I/O exceptions are delegated to calling
     * application.
     */
    public void write(int b) throws IOException {
        // A dot at the start of a line is doubled, so "a\n.b" goes out as "a\r\n..b".
        if (b == '.' && last == '\n') super.write('.');
        super.write(b);
        last = b;
    }

    /**
     * Writes buffered data.
     * 
     * @param b Buffer.
     * @param off Data start offset.
     * @param len Data length.
     * @throws IOException All I/O exceptions are delegated to calling
     * application.
     */
    public void write(byte[] b, int off, int len)
        throws IOException
    {
        int start = off;
        off+=len;

        for (int i=start; i<off; i++) {
            if (b[i] == '.' && last == '\n') {
                super.write(b, start, i-start);
                // DOTS replaces the dot, and start moves past it so the dot is not written a
                // second time.
                super.write(DOTS, 0, 2);
                start = i+1;
            }

            last = b[i];
        }

        if (off-start > 0) super.write(b, start, off-start);
    }

    /**
     * Finishes message output by writing ending CRLF and dot sequence (CRLF.CRLF).
     *
     * @throws IOException All I/O exceptions are delegated to calling
     * application.
     */
    public void finish()
        throws IOException
    {
        // The terminating dot must start its own line. After "a" this writes "\r\n.\r\n"; after
        // "a\n" it writes only ".\r\n".
        if (last != '\n') {
            super.write(CRLF, 0, 2);
            last = '\n';
        }

        // Written through super so this dot is not doubled.
        super.write('.');
        super.write(CRLF, 0, 2);
        flush();
    }
}
