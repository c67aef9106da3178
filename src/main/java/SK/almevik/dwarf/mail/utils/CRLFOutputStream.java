package SK.almevik.dwarf.mail.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream filter that converts all newlines to CRLF combination.
 */
public class CRLFOutputStream extends FilterOutputStream {

    /**
     * Shared constant written for every newline form, so the output always uses CRLF.
     */
    private static final byte[] CRLF = { '\r', '\n' };

    /**
     * Last input byte, kept across calls so a CR ending one write and an LF starting the next
     * still give one CRLF.
     */
    private int last = -1;

    /**
     * Creates CRLF output stream filter.
     * 
     * @param out Underlying output stream.
     */
    public CRLFOutputStream(OutputStream out) {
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
        // CR, LF and CR LF each become one CRLF, so "a\r\nb\nc" goes out as "a\r\nb\r\nc".
        if (b == '\r') {
            out.write(CRLF);
        } else if (b == '\n') {
            if (last != '\r') out.write(CRLF);
        } else {
            out.write(b);
        }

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
            if (b[i] == '\r') {
                out.write(b, start, i-start);
                out.write(CRLF);

                start = i+1;
            } else if (b[i] == '\n') {
                if (last != '\r') {
                    out.write(b, start, i-start);
                    out.write(CRLF);
                }
                // Moving start past an LF that follows CR drops it, because that CR already
                // produced its CRLF.
                start = i+1;
            }

            last = b[i];
        }

        if (off-start > 0) out.write(b, start, off-start);
    }
}
