package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.mail.MailConstants;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

/**
 * An implementation of MimePart which reads a
 * {@link MimePart MIME message}
 * from a region of a shared input stream source.
 * Headers and subparts are parsed lazily.
 */
public class StreamMimePart implements MimePart {
    /**
     * Used as the toArray type. When nothing matches, this same empty array is returned.
     */
    private static String[] NO_HEADERS = new String[0];

    private SharedInputStreamSource source;
    /**
     * offset and length mark this part's region in source. contentOffset counts from offset. lines
     * is -1 until counted, and headers and parts stay null until they are wholly parsed.
     */
    private int offset;
    private int length;
    private volatile List headers;
    private volatile List parts;
    private int contentOffset;
    private int lines = -1;

    /** Creates MIME part for reading from shared input stream object. */
    public StreamMimePart(SharedInputStreamSource in) throws MimeException {
        this(in, 0, in.getSize());
    }

    /** Creates MIME part for reading from specified region of shared input stream object. */
    protected StreamMimePart(SharedInputStreamSource source, int offset, int length) throws MimeException {
        if (source == null) throw new NullPointerException("Null stream");
        this.source = source;

        if (offset < 0) throw new MimeException("Negative part offset: " + offset);
        this.offset = offset;

        if (length < 0) throw new MimeException("Negative part length: " + length);
        this.length = length;
    }

    /** Returns an iterator of the header names (Strings). */
    public Iterator getHeaderNames() throws MimeException {
        if (headers == null) parseHeader();
        List names = new ArrayList(headers.size());
        for (int i = 0, n = headers.size(); i < n; i++) {
            names.add(((Header)headers.get(i)).name);
        }
        return names.iterator();
    }

    /** Returns an array containing the values of the specified header. */
    public String[] getHeader(String name) throws MimeException {
        if (headers == null) parseHeader();
        List values = new ArrayList(headers.size());
        for (int i = 0, n = headers.size(); i < n; i++) {
            Header hdr = (Header)headers.get(i);
            if (hdr.name.equalsIgnoreCase(name)) {
                values.add(hdr.value);
            }
        }
        return (String[])values.toArray(NO_HEADERS);
    }

    /** Returns the value of given header. */
    public String getHeader(String name, String delimiter) throws MimeException {
        // With a null delimiter only the first value is returned, even when several exist.
        if (headers == null) parseHeader();
        String[] values = getHeader(name);
        if (values.length == 0) {
            return null;
        } else if (values.length == 1 || delimiter == null) {
            return values[0];
        } else {
            StringBuffer sb = new StringBuffer(values[0]);
            for (int i = 1; i < values.length; i++)
                sb.append(delimiter).append(values[i]);
            return sb.toString();
        }
    }

    /** Returns an iterator of the header lines (Strings). */
    public Iterator getHeaderLines() throws MimeException {
        if (headers == null) parseHeader();
        List lines = new ArrayList();
        for (int i = 0, n = headers.size(); i < n; i++) {
            lines.add(((Header)headers.get(i)).getHeaderLine());
        }
        return lines.iterator();
    }

    /** Returns an iterator of the header lines (Strings) that match the given header names. */
    public Iterator getMatchingHeaderLines(String[] names) throws MimeException {
        if (headers == null) parseHeader();
        List lines = new ArrayList();
        for (int i = 0, n = headers.size(); i < n; i++) {
            Header hdr = (Header)headers.get(i);
            for (int j = 0; j < names.length; j++) {
                if (hdr.name.equalsIgnoreCase(names[j])) {
                    lines.add(hdr.getHeaderLine());
                }
            }
        }
        return lines.iterator();
    }

    /** Returns an iterator of the header lines (Strings) that don't match the given header names. */
    public Iterator getNonMatchingHeaderLines(String[] names) throws MimeException {
        if (headers == null) parseHeader();
        List lines = new ArrayList();
        for (int i = 0, n = headers.size(); i < n; i++) {
            Header hdr = (Header)headers.get(i);
            // An empty names array returns every header line.
            if (names.length == 0) {
                lines.add(hdr.getHeaderLine());
            } else {
                boolean matches = false;
                for (int j = 0; j < names.length; j++) {
                    if (hdr.name.equalsIgnoreCase(names[j])) {
                        matches = true;
                        break;
                    }
                }
                if (!matches) lines.add(hdr.getHeaderLine());
            }
        }
        return lines.iterator();
    }

    /** Returns true if this part is specified MIME type. */
    public boolean isMimeType(String type) throws MimeException {
        String hdr = getHeader("Content-Type", null);
        if (hdr == null) {
            // A part with no Content-Type counts as text/plain. Parameters after ';' are ignored.
            hdr = "text/plain";
        } else {
            int index = hdr.indexOf(';');
            if (index > 0) hdr = hdr.substring(0, index);
            hdr = hdr.trim();
        }
        if (type.endsWith("/*")) {
            return hdr.regionMatches(true, 0, type, 0, type.length() - 1);
        } else {
            return hdr.equalsIgnoreCase(type);
        }
    }

    /** Returns raw size of the part. */
    public int getRawSize() {
        return this.length;
    }

    /** Returns size of the content of part. */
    public int getContentSize() throws MimeException {
        if (headers == null) parseHeader();
        // The body size is the region length minus the header lines and the blank separator line.
        return this.length - contentOffset;
    }

    /** Returns line count of the content of the part. */
    public int getLineCount() throws IOException, MimeException {
        // The count is cached after the first call.
        if (lines > -1) return lines;

        // An empty body counts as 0 lines, and no stream is opened for it.
        if (getContentSize() <= 0) {
            lines = 0;
            return 0;
        }

        SafeLineReader in = null;
        try {
            in = new SafeLineReader(getContentInputStream(), false, 0, "ISO8859_1");
            lines = in.countLines();
            return lines;
        } finally {
            try { in.close(); } catch (Exception ex) {}
        }
    }

    /** Returns input stream that allows reading contents of raw part. */
    public InputStream getRawInputStream() throws IOException, MimeException {
        return source.newStream(offset, length);
    }

    /** Returns input stream that allows reading contents of MIME part (only the body part, not headers). */
    public InputStream getContentInputStream() throws IOException, MimeException {
        if (headers == null) parseHeader();
        int offset = this.offset + contentOffset;
        int length = this.length;
        if (length >= 0) length -= contentOffset;
        return source.newStream(offset, length);
    }

    /** Returns input stream that allows reading decoded contents of part, without MIME headers. */
    public InputStream getDecodedInputStream() throws IOException, MimeException {
        if (headers == null) parseHeader();
        String enc = getHeader("Content-Transfer-Encoding", null);
        // A missing Content-Transfer-Encoding is treated as 7bit.
        if (enc == null) enc = "7bit";
        try {
            return javax.mail.internet.MimeUtility.decode(getContentInputStream(), enc);
        } catch (MessagingException e) {
            throw new MimeException("Error while decoding content", e);
        }
    }

    /** Returns count of MIME parts. */
    public int getMimePartCount() throws MimeException {
        if (parts == null) parseBody();
        return parts.size();
    }

    /** Returns MIME part with given index. */
    public MimePart getMimePart(int number) throws MimeException {
        if (parts == null) parseBody();
        return (MimePart)parts.get(number);
    }

    /** Parses all headers, such as Content-Type.
     * This method is thread safe.
     */
    private synchronized void parseHeader() throws MimeException {
        // Checked again under the lock, because the caller tested headers without it.
        if (headers != null) return; // OK, somebody else already parsed it

        List headers = new ArrayList();
        contentOffset = 0;
        SafeLineReader in = null;
        int number = -1;
        try {
            in = new SafeLineReader(getRawInputStream(), true, MailConstants.MAIL_MAX_HEADER_LENGTH, "ASCII");
            String line;
            while ((line = in.readLine()) != null) {
                number++;

                // Two bytes are added per line for CRLF, which assumes CRLF line endings.
                // "Subject: Hi" adds 13. The blank line is counted too, so contentOffset ends at
                // the first body byte.
                contentOffset += line.length() + 2;
                if (line.length() == 0) break; // found header/body separator

                char c = line.charAt(0);
                if (c != ' ' && c != '\t') { // new header line
                    Header hdr = new Header();
                    // A line with no colon, or one that starts with a colon, is invalid.
                    int index = line.indexOf(':');
                    if (index > 0) {
                        hdr.name = line.substring(0, index).trim();
                        // Only one space after the colon is dropped, so "Subject:  Hi" keeps one
                        // leading space.
                        if (index < line.length() - 1 &&
                            line.charAt(index + 1) == ' ') {
                            index++;
                        }
                        hdr.value = line.substring(index + 1);
                        headers.add(hdr);
                    } else {
                        throw new MimeException("Invalid header", number);
                    }
                } else if (headers.isEmpty()) {
                    throw new MimeException("Invalid header", number);
                } else {
                    Header hdr = (Header)headers.get(headers.size() - 1);
                    // A continuation line is appended to the previous header, with CRLF and the
                    // leading whitespace kept.
                    hdr.value = hdr.value + "\r\n" + line;
                }
            }
            this.headers = headers;
        } catch (IOException e) {
            throw new MimeException("Error while parsing header", e, number);
        } finally {
            try { in.close(); } catch (Exception e) {}
        }
    }

    /** Parses a MIME part bodies, if this part is multipart.
     * This method is thread safe.
     */
    private synchronized void parseBody() throws MimeException {
        if (this.parts != null) return; // OK, somebody else already parsed it

        if (headers == null) parseHeader();
        List parts = new ArrayList();

        if (isMimeType("message/rfc822")) {
            // The body of a message/rfc822 part is exposed as one subpart spanning the whole body.
            parts.add(new StreamMimePart(this.source, this.offset + this.contentOffset, this.length - this.contentOffset));
            this.parts = parts;
            return;
        }

        if (!isMimeType("multipart/*")) {
            this.parts = parts;
            return;
        }

        String boundary = null;
        String type = getHeader("Content-Type", null);
        // The split on ';' and newline also handles parameters folded by MimePartBuilder.
        // "boundary" matches case-insensitively and surrounding quotes are removed.
        StringTokenizer st = new StringTokenizer(type, ";\n");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.regionMatches(true, 0, "boundary=", 0, 9) ||
                s.regionMatches(true, 0, "boundary =", 0, 10)) {
                s = s.substring(s.indexOf('=') + 1).trim();
                if (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
                    s = s.substring(1, s.length() - 1);
                }
                boundary = "--" + s;
                break;
            }
        }
        if (boundary == null) throw new MimeException("MIME boundary parameter not found");

        SafeLineReader in = null;
        int number = -1;
        try {
            in = new SafeLineReader(getContentInputStream(), false, MailConstants.MAIL_MAX_LINE_LENGTH, "ISO8859_1");
            String line;

            // off is the absolute source position where the current part starts. len counts bytes
            // since the last boundary line.
            int off = offset + contentOffset;
            int len = 0;
            boolean prologue = true;
            while ((line = in.readLine()) != null) {
                number++;

                int delta = line.length() + 2; // line + CR+LF
                len += delta;
                // Lines before the first boundary are skipped. Each later boundary line closes the
                // previous part, including the final "--b--" one, and lines after it never form a
                // part. A body line "A" then a boundary line gives len - delta - 2 = 1.
                if (line.startsWith(boundary)) {
                    if (prologue) {
                        prologue = false;
                    } else {
                        // part length without the boundary line and the CR+LF before it
                        parts.add(new StreamMimePart(this.source, off, len - delta - 2));
                    }
                    // The next part starts right after the boundary line.
                    off += len;
                    len = 0;
                }
            }
            this.parts = parts;
        } catch (IOException e) {
            throw new MimeException("Error while parsing body", e, number);
        } finally {
            try { in.close(); } catch (Exception ex) {}
        }
    }

    private static class Header {
        String name;
        String value;

        String getHeaderLine() {
            return name + ": " + value;
        }
    }
}
