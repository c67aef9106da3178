package SK.almevik.dwarf.mail.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The generic MIME part interface.
 *
 */
public interface MimePart {

    /**
     * Returns all header names.
     *
     * @return iterator over header names
     * @throws MimeException if the part is damaged
     */
    Iterator getHeaderNames()
    throws MimeException;

    /**
     * Returns all values of a header.
     *
     * @param  header the header (can be in any case)
     * @return all values of the header
     * @throws MimeException if the part is damaged
     */
    String[] getHeader(String header)
    throws MimeException;

    /**
     * Returns value of concatenated header lines. Header name should
     * be provided in all lowercase, multiple values will be separated by the separator.
     *
     * @param  name the name of the header (should be in lowercase)
     * @param  separator the separator used when header has multiple headerlines
     * @return value of the header or <code>null</code> if there is no such header
     * @throws MimeException if the part is damaged
     */
    String getHeader(String name, String separator)
    throws MimeException;

    /**
     * List all headers.
     *
     * @return iterator over headers in the following format name[:][whitespaces]value
     * (single whitespace needs to be inserted between colon and value) separated
     * by <code>\r\n</code>
     * @throws MimeException if the part is damaged
     */
    Iterator getHeaderLines()
    throws MimeException;

    /**
     * Lists all headers matching provided name list.
     *
     * @param  names headers to list (should be in lower case)
     * @return iterator over headers in the following format name[:][whitespaces]value
     * (single whitespace needs to be inserted between colon and value) separated
     * by <code>\r\n</code>
     * @throws MimeException if the part is damaged
     */
    Iterator getMatchingHeaderLines(String[] names)
    throws MimeException;

    /**
     * Lists all headers except of those matching provided name list.
     *
     * @param  names headers to skip (should be in lower case)
     * @return iterator over headers in the following format name[:][whitespaces]value
     * (single whitespace needs to be inserted between colon and value) separated
     * by <code>\r\n</code>
     * @throws MimeException if the part is damaged
     */
    Iterator getNonMatchingHeaderLines(String[] names)
    throws MimeException;

    /**
     * Checks whether part contains specified mime-type.
     *
     * @param  mimeType mime-type to test
     * @return <code>true</code> if part is of specified mime-type
     * @throws MimeException if the part is damaged
     */
    boolean isMimeType(String mimeType)
    throws MimeException;

    /**
     * Retrieves raw size of this mime part.
     *
     * @return raw size of this mime part
     * @throws MimeException if the part is damaged
     */
    int getRawSize()
    throws MimeException;

    /**
     * Retrieves size of the decoded content of this mime part.
     *
     * @return size of the decoded content of this mime part
     * @throws MimeException if the part is damaged
     */
    int getContentSize()
    throws MimeException;

    /**
     * Retrieves number of lines of the decoded content of this mime part or <code>-1</code>.
     *
     * @return number of lines of the decoded content of this mime part or <code>-1</code>
     *         if the number of lines cannot be determined.
     * @throws IOException if error occurs while reading the part
     * @throws MimeException if the part is damaged
     */
    int getLineCount()
    throws IOException, MimeException;

    /**
     * Returns InputStream of this mime part including headers.
     *
     * @return input stream
     * @throws IOException if error occurs while creating input stream
     * @throws MimeException if the part is damaged
     */
    InputStream getRawInputStream()
    throws IOException, MimeException;

    /**
     * Returns InputStream of this mime part excluding headers.
     *
     * @return input stream
     * @throws IOException if error occurs while creating input stream
     * @throws MimeException if the part is damaged
     */
    InputStream getContentInputStream()
    throws IOException, MimeException;

    /**
     * Returns InputStream of the decoded content of this mime part.
     *
     * @return input stream
     * @throws IOException if error occurs while creating input stream
     * @throws MimeException if the part is damaged
     */
    InputStream getDecodedInputStream()
    throws IOException, MimeException;

    /**
     * Returns number of parts in this part.
     *
     * @return number of parts in this part
     * @throws MimeException if the part is damaged
     */
    int getMimePartCount()
    throws MimeException;

    /**
     * Retrieves specified part from this part.
     * @param   num  A part number between <code>0</code> and <code>getMimePartCount() - 1</code>,
     *               inclusive.
     * @return  The specified part.
     * @throws MimeException if the part is damaged
     */
    MimePart getMimePart(int num)
    throws MimeException;

}
