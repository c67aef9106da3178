package SK.almevik.dwarf.mail.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream filter that converts all newlines to system dependent newlines.
 * There are line.separator system properties that specifies platform dependent
 * line separator. <pre>
 * UNIX:       line.separator=\n
 * Windows:    line.separator=\r\n
 * </pre>
 */
public class NewLineOutputStream extends FilterOutputStream {

    /**
     * Computed once at class load and shared by all instances.
     */
    private static byte[] eol;

    static {
        String s = System.getProperty("line.separator");
        // A missing or empty separator falls back to a single LF, so eol is never empty.
        if (s == null || s.length() == 0) s = "\n";
        // Encoded with the platform default charset.
        eol = s.getBytes();
    }

    /**
     * Last input byte, kept across calls so a CR LF split between two writes still gives one
     * separator.
     */
    private int last = -1;

    /**
     * Creates new line output stream filter.
     * 
     * @param out Underlying output stream.
     */
    public NewLineOutputStream(OutputStream out)
        throws IOException
    {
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
        // CR, LF and CR LF each become one eol, so the output never mixes newline forms.
        if (b == '\r') {
            out.write(eol);
        } else if (b == '\n') {
            if (last != '\r') out.write(eol);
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
                out.write(eol);

                start = i+1;
            } else if (b[i] == '\n') {
                if (last != '\r') {
                    out.write(b, start, i-start);
                    out.write(eol);
                }
                // An LF after CR is dropped, because the CR already wrote eol.
                start = i+1;
            }

            last = b[i];
        }

        if (off-start > 0) out.write(b, start, off-start);
    }
}
