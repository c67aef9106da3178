package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.utils.io.LimitedInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>FileSource</code> class is an implementation of the
 * <code>SharedInputStreamSource</code> interface. It allows &quot;copies&quot;
 * of a file to be opened using streams derived from <code>InputStream</code>.
 * The class provides an optimization that stores the file content in memory
 * as a byte-array if the file is smaller than a specified limit.
 *
 * <p><b>Warning:</b> the file should never be deleted or modified as long as any
 * references to the instance of this class or streams created from this
 * instance exist.
 *
 */
public class FileSource implements SharedInputStreamSource {

    /** The source file. */
    private File file;
    /** The size of the file in bytes. */
    private int size;
    /** Byte array used when the content of the file is hold in the memory. */
    private byte[] buf;

    /**
     * Creates new file source.
     *
     * @param  filename the source file
     * @param  preloadLimit an integer specifying the limit on the size of the file
     *                      in which the content will be loaded to the memory,
     *                      or <code>0</code> to disable preloading
     * @throws IllegalArgumentException if the file does not exist
     *                                  or is too large to be stored in memory
     * @throws IOException if an error occurs while preloading the file into the memory
     */
    public FileSource(String filename, int preloadLimit) throws IOException {
        this(new File(filename), preloadLimit);
    }

    /**
     * Creates new file source.
     *
     * @param  file the source file
     * @param  preloadLimit an integer specifying the limit on the size of the file
     *                      in which the content will be loaded to the memory,
     *                      or <code>0</code> to disable preloading
     * @throws IllegalArgumentException if the file does not exist
     *                                  or is too large to be stored in memory
     * @throws IOException if an error occurs while preloading the file into the memory
     */
    public FileSource(File file, int preloadLimit) throws IOException {
        // The file must exist when the source is created. Streams opened later assume it is still
        // there and unchanged.
        if (!file.exists()) {
            throw new IllegalArgumentException("File not found: " + file);
        }
        this.file = file;
        long len = file.length();
        // The size is kept as an int, so files longer than Integer.MAX_VALUE bytes are refused.
        if (len > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("File too large: " + file);
        }
        size = (int) len;
        // Preloading needs a positive limit and a file no larger than that limit. With a limit of
        // 8192, a 5000-byte file is loaded into memory and a 9000-byte file is not.
        if (preloadLimit > 0 && size <= preloadLimit) {
            buf = new byte[size];
            // An empty file gets a zero-length buffer and the file is never opened.
            if (size > 0) {
                InputStream in = null;
                try {
                    int bufSize = 4096;
                    // The read buffer is never larger than the file. A 1000-byte file uses a
                    // 1000-byte buffer, while larger files use 4096.
                    if (size > 0 && size < bufSize) {
                        bufSize = size;
                    }
                    in = new BufferedInputStream(new FileInputStream(file), bufSize);
                    int read = in.read(buf);
                    // Any read count other than the file size aborts construction with an
                    // IOException.
                    if (read != size) {
                        throw new IOException("Unexpected end of stream");
                    }
                } finally {
                    // Errors while closing are ignored so that they do not replace the outcome of
                    // the read.
                    try {
                        in.close();
                    } catch (Exception ex) {
                        // Ignore problems when closing
                    }
                }
            }
        }
    }

    /**
     * Creates new part of the file source represented by provided <code>offset</code>
     * and <code>length</code> parameters.
     *
     * @param  offset the start of the source part in bytes
     * @param  length the length of the source part in bytes
     * @return input stream for the selected part of the source file
     * @throws IOException if an I/O error occurs
     * @throws MimeException if a negative value is provided for the <code>offset</code> or
     *                       <code>length</code> parameter
     */
    public InputStream newStream(int offset, int length) throws IOException, MimeException {
        // Negative arguments are refused here, before any stream is opened.
        if (offset < 0) {
            throw new MimeException("Negative offset: " + offset);
        }
        if (length < 0) {
            throw new MimeException("Negative length: " + length);
        }
        InputStream in;
        // Preloaded content is served from memory. ByteArrayInputStream stops at the end of the
        // buffer when offset plus length runs past it.
        if (buf != null) {
            in = new ByteArrayInputStream(buf, offset, length);
        } else {
            int bufSize = 4096;
            // The buffer is cut down to a requested length below 4096. A length of 0 keeps 4096.
            if (length > 0 && length < bufSize) {
                bufSize = length;
            }
            in = new BufferedInputStream(new FileInputStream(file), bufSize);
            if (offset > 0) {
                in.skip(offset);
            }
            // The stream is only capped when the length is below the file size. A length of size
            // or more reads on to the end of the file.
            if (length >= 0 && length < size) {
                in = new LimitedInputStream(in, length);
            }
        }
        return in;
    }

    /**
     * Returns the size of the file.
     *
     * @return the size of the file in bytes
     */
    public int getSize() {
        return size;
    }

}
