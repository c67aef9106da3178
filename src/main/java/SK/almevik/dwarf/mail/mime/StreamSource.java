package SK.almevik.dwarf.mail.mime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of SharedInputStreamSource which stores
 * whole input stream in memory as byte array (buffer).
 */
public class StreamSource implements SharedInputStreamSource {
    /**
     * The whole stream is held in memory, and size does not change after construction.
     */
    private int size;
    private byte[] buf;

    /** Creates shared input stream source that buffers whole <code>in</code> input stream.
     * <code>in</code> input stream is closed before constructor's return. */
    public StreamSource(InputStream in) throws IOException {
        try {
            int bufSize = 4096;
            int avail = in.available();
            // available() only sets the chunk size. 100 gives 100-byte reads; 0 or 4096 and above
            // gives 4096.
            if (avail > 0 && avail < bufSize) bufSize = avail;
            // Only streams that are not already buffered get wrapped.
            if (!(in instanceof BufferedInputStream) && !(in instanceof ByteArrayInputStream)) {
                in = new BufferedInputStream(in, bufSize);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            byte[] b = new byte[bufSize];
            while ((read = in.read(b)) >= 0) out.write(b, 0, read);
            buf = out.toByteArray();
            size = buf.length;
        } finally {
            // The stream is always closed here, and an error from close is ignored.
            try { in.close(); } catch (IOException e) {}
        }
    }

    /** Creates a shared input stream object from a specified region in this shared input stream. */
    public InputStream newStream(int offset, int length) throws IOException {
        if (offset < 0) throw new IllegalArgumentException("Negative offset: " + offset);
        if (length < 0) throw new IllegalArgumentException("Negative length: " + length);
        // ByteArrayInputStream stops at the end of buf, so a region past the end is cut short or
        // empty.
        return new ByteArrayInputStream(buf, offset, length);
    }

    /** Returns size of the buffered data. */
    public int getSize() {
        return size;
    }
}
