package SK.almevik.dwarf.mail.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves requests for shared input stream objects.
 */
public interface SharedInputStreamSource {
    /**
     * Creates a shared input stream object from a specified region in this shared input stream.
     * @param offset offset in bytes to start reading this input stream, starts at 0.
     * @param length length in bytes of stream.
     */
    InputStream newStream(int offset, int length) throws IOException, MimeException;

    /**
     * Returns size of the data in this input stream source.
     */
    int getSize();
}
