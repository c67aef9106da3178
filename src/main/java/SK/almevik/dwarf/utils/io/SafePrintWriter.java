/*
 * Wraps a byte stream in an OutputStreamWriter of the given encoding and writes text through it,
 * so any IOException reaches the caller. println writes the configured separator, and flushes only
 * when autoFlush is set.
 */
package SK.almevik.dwarf.utils.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * A print writer with a fixed line separator whose methods throw
 * <code>IOException</code> instead of hiding it.
 */
public class SafePrintWriter {

    private Writer out;

    private boolean autoFlush;

    private String lineSeparator;

    public SafePrintWriter(OutputStream out, boolean autoFlush, String encoding,
            String lineSeparator) throws UnsupportedEncodingException {
        this.out = new OutputStreamWriter(out, encoding);
        this.autoFlush = autoFlush;
        this.lineSeparator = lineSeparator;
    }

    public void print(String s) throws IOException {
        // The argument goes to String.valueOf(Object), so a null string is written as the four
        // letters null.
        out.write(String.valueOf(s));
    }

    public void println(String s) throws IOException {
        out.write(String.valueOf(s));
        println();
    }

    public void println() throws IOException {
        // Only a line end triggers the auto flush. Text from print alone stays buffered in the
        // writer until flush or close.
        out.write(lineSeparator);
        if (autoFlush) {
            out.flush();
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
