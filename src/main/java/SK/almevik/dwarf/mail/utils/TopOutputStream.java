package SK.almevik.dwarf.mail.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream filter for POP TOP command. It limits output data stream to
 * desired number of lines.
 */
public class TopOutputStream extends FilterOutputStream {

    private int limit;
    /**
     * Stays -1 while in the headers. The blank line ending them sets it to 0, and each body line
     * then adds one.
     */
    private int count = -1;
    /**
     * True after an LF until a byte other than CR or LF arrives, so two LFs in a row mark the
     * blank line after the headers.
     */
    private boolean eol;

    /**
     * Creates line limiting output stream filter.
     * 
     * @param out Underlying output stream.
     * @param limit Maximum number of body lines.
     */
    public TopOutputStream(OutputStream out, int limit) {
        super(out);
        this.limit = limit;
    }

    /**
     * Writes one byte.
     * 
     * @param b Byte.
     * @throws IOException All I/O exceptions are delegated to calling
     * application.
     */
    public void write(int b) throws IOException {
        // With limit 2, the headers, the blank line and two body lines pass, including the second
        // line's LF; later bytes are dropped. With limit 0, only the headers and the blank line
        // pass.
        if (count < limit) {
            if (b != '\r' && b != '\n') eol = false;
            if (b == '\n') {
                if (eol && count == -1 || count > -1) count++;
                eol = true;
            }

            out.write(b);
        }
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

        for (int i=start; i<off && count<limit; i++) {
            if (b[i] != '\r' && b[i] != '\n') eol = false;
            if (b[i] == '\n') {
                if (eol && count == -1 || count > -1) count++;
                eol = true;

                // The bytes before the LF include any CR, so line endings go out unchanged.
                out.write(b, start, i-start);
                out.write('\n');

                start = i+1;
            }
        }

        if (off-start > 0 && count<limit) out.write(b, start, off-start);
    }
}
