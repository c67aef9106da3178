/*
 * Caps reading at a byte count and reports end of stream once that many bytes of the wrapped
 * stream have been read, skipped or exhausted.
 */
package SK.almevik.dwarf.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that ends after a given number of bytes of the stream below.
 */
public class LimitedInputStream extends FilterInputStream {

    private long left;

    public LimitedInputStream(InputStream in, int length) {
        super(in);
        left = length;
    }

    public int read() throws IOException {
        if (left <= 0) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            left--;
        }
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        // The request is clamped to what is left; e.g. len 4096 with 10 left reads at most 10.
        int n = in.read(buf, off, (int)Math.min(len, left));
        // A -1 from the stream below is not subtracted, so left never grows.
        if (n > 0) {
            left -= n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, left));
        left -= skipped;
        return skipped;
    }

    public int available() throws IOException {
        return (int)Math.min(in.available(), left);
    }

    /**
     * Marking is refused because reset would not restore left.
     */
    public boolean markSupported() {
        return false;
    }
}
