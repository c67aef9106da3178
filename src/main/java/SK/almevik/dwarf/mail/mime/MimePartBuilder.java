package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.utils.CRLFOutputStream;
import SK.almevik.dwarf.utils.io.SafePrintWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Helper class for building MIME parts.
 * It is used <code>charset</code> property for specifying prefered
 * character encoding for headers and other parts with text.
 */
public class MimePartBuilder implements MimePart {
    public static final String DEFAULT_CHARSET = "utf-8";

    /** Whether 8-bit content transfer encoding may be used for non-ASCII text. */
    protected boolean allow8bit;
    /** Preffered default charset encoding for message. */
    protected String charset;

    /**
     * Edits are kept in headers, content and parts. Every read goes through part, a parsed copy of
     * the writeTo output that is rebuilt while modified is set or subparts, which may have been
     * edited since, are held.
     */
    private String name;
    private byte[] content;
    private MimePart part;
    private List headers;
    private List parts;
    private String boundary;
    private boolean modified;

    /** Creates 7-bit basic MIME builder. */
    public MimePartBuilder() throws IOException, MimeException {
        this(false, DEFAULT_CHARSET);
    }

    /** Creates basic MIME builder. */
    public MimePartBuilder(boolean allow8bit) throws IOException, MimeException {
        this(allow8bit, DEFAULT_CHARSET);
    }

    /** Creates basic MIME builder for specified character set. */
    public MimePartBuilder(String charset) throws IOException, MimeException {
        this(false, charset);
    }

    /** Creates basic MIME builder. */
    public MimePartBuilder(boolean allow8bit, String charset) throws IOException, MimeException {
        this.allow8bit = allow8bit;
        this.charset = charset;
        // Starts with empty content and a part parsed from zero bytes, so reads before any edit
        // see no headers and no body instead of null.
        this.content = new byte[0];
        InputStream in = new ByteArrayInputStream(this.content);
        this.part = new StreamMimePart(new StreamSource(in));
        this.headers = new ArrayList();
        this.parts = new ArrayList();
    }

    /** Returns an iterator of the header names (Strings). */
    public Iterator getHeaderNames() throws MimeException {
        // Each getter first reserializes pending edits, so its result reflects the current
        // headers, content and subparts.
        updateMimePart();
        return part.getHeaderNames();
    }

    /** Returns an array containing the values of the specified header. */
    public String[] getHeader(String name) throws MimeException {
        updateMimePart();
        return part.getHeader(name);
    }

    /** Returns the value of given header. */
    public String getHeader(String name, String delimiter) throws MimeException {
        updateMimePart();
        return part.getHeader(name, delimiter);
    }

    /** Returns an iterator of the header lines (Strings). */
    public Iterator getHeaderLines() throws MimeException {
        updateMimePart();
        return part.getHeaderLines();
    }

    /** Returns an iterator of the header lines (Strings) that match the given header names. */
    public Iterator getMatchingHeaderLines(String[] names) throws MimeException {
        updateMimePart();
        return part.getMatchingHeaderLines(names);
    }

    /** Returns an iterator of the header lines (Strings) that don't match the given header names. */
    public Iterator getNonMatchingHeaderLines(String[] names) throws MimeException {
        updateMimePart();
        return part.getNonMatchingHeaderLines(names);
    }

    /** Returns true if this part is specified MIME type. */
    public boolean isMimeType(String type) throws MimeException {
        updateMimePart();
        return part.isMimeType(type);
    }

    /** Returns raw size of the part. */
    public int getRawSize() throws MimeException {
        updateMimePart();
        return part.getRawSize();
    }

    /** Returns size of the content of part. */
    public int getContentSize() throws MimeException {
        updateMimePart();
        return part.getContentSize();
    }

    /** Returns line count of the content of the part. */
    public int getLineCount() throws IOException, MimeException {
        updateMimePart();
        return part.getLineCount();
    }

    /** Returns input stream that allows reading contents of raw part. */
    public InputStream getRawInputStream() throws IOException, MimeException {
        updateMimePart();
        return part.getRawInputStream();
    }

    /** Returns input stream that allows reading contents of MIME part (only the body part, not headers). */
    public InputStream getContentInputStream() throws IOException, MimeException {
        updateMimePart();
        return part.getContentInputStream();
    }

    /** Returns input stream that allows reading decoded contents of part, without MIME headers. */
    public InputStream getDecodedInputStream() throws IOException, MimeException {
        updateMimePart();
        return part.getDecodedInputStream();
    }

    /** Returns count of MIME parts. */
    public int getMimePartCount() throws MimeException {
        updateMimePart();
        return part.getMimePartCount();
    }

    /** Returns MIME part with given index. */
    public MimePart getMimePart(int number) throws MimeException {
        updateMimePart();
        return part.getMimePart(number);
    }

    /** Sets name of the content of this MIME part (used as <code>name</code> parameter of the Content-Type header). */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets a header. */
    public void setHeader(String name, String value) throws MailException {
        // Values are stored already encoded, so header reads return the encoded form of non-ASCII
        // text.
        value = MimeUtility.encodeHeader(value, charset);
        // Names match case-insensitively. The first match keeps its position and takes the new
        // value, later duplicates are dropped, and with no match the header is appended at the
        // end.
        boolean found = false;
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            Header h = (Header)it.next();
            if (h.name.equalsIgnoreCase(name)) {
                if (!found) {
                    h.value = value;
                    found = true;
                } else {
                    it.remove();
                }
            }
        }
        if (!found) {
            headers.add(new Header(name, value));
        }
        modified = true;
    }

    /** Sets a address header. */
    public void setAddressHeader(String name, String value) throws MailException {
        value = MimeUtility.encodeAddressHeader(value, charset);
        setHeader(name, value);
    }

    /** Sets a address header. */
    public void setAddressHeader(String name, String[] value) throws MailException {
        String s = MimeUtility.encodeAddressHeader(value, charset);
        setHeader(name, s);
    }

    /** Adds a header. */
    public void addHeader(String name, String value) throws MailException {
        // Unlike setHeader, this keeps existing headers of the same name, so duplicates stay in
        // insertion order.
        value = MimeUtility.encodeHeader(value, charset);
        headers.add(new Header(name, value));
        modified = true;
    }

    /** Removes a header. */
    public void removeHeader(String name) {
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            Header h = (Header)it.next();
            if (h.name.equalsIgnoreCase(name)) {
                it.remove();
            }
        }
        modified = true;
    }

    /** Sets Content-Description header. */
    public void setContentDescription(String description) throws MailException {
        setHeader("Content-Description", description);
    }

    /** Sets Content-Language header. */
    public void setContentLanguage(String[] languages) throws MailException {
        // languages needs at least one element. For example {"en", "sk"} gives "en,sk".
        StringBuffer sb = new StringBuffer(languages[0]);
        for (int i = 1; i < languages.length; i++) sb.append(',').append(languages[i]);
        setHeader("Content-Language", sb.toString());
    }

    /** Sets Content-Type header. */
    public void setContentType(String type) throws MailException {
        // Parameters are folded onto continuation lines (CRLF plus tab). The header parser in
        // StreamMimePart joins them back into one value.
        if (name != null) {
            type += ";\r\n\tname=\"" + MimeUtility.encodeHeader(name, charset) + "\"";
        }
        // The boundary parameter is added only when subparts already exist, so for a multipart
        // call this after the first addMimePart.
        if (parts.size() > 0) {
            type += ";\r\n\tboundary=\"" + boundary + "\"";
        }
        setHeader("Content-Type", type);
    }

    /** Sets Content-Transfer-Encoding header. */
    public void setContentTransferEncoding(String encoding) throws MailException {
        setHeader("Content-Transfer-Encoding", encoding);
    }

    /** Sets string content of this MIME part. */
    public void setContent(String text) throws IOException, MailException {
        setContent(text, null);
    }

    /** Sets string content of this MIME part. */
    public void setContent(String text, String charset) throws IOException, MailException {
        boolean ascii = true;
        // The first char above 127 marks the text non-ASCII and ends the scan.
        for (int i = 0, n = text.length(); i < n; i++) {
            if (text.charAt(i) > 127) {
                ascii = false;
                break;
            }
        }

        // Without an explicit charset this picks us-ascii for pure ASCII text and utf-8 otherwise.
        // The builder's charset field is not consulted here.
        if (charset == null) charset = (ascii) ? "us-ascii" : "utf-8";
        this.content = text.getBytes(javax.mail.internet.MimeUtility.javaCharset(charset));

        // When 8-bit is not allowed, non-ASCII bytes are stored already quoted-printable encoded,
        // matching the transfer encoding set below.
        if (!ascii && !allow8bit) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
            try {
                OutputStream eout = javax.mail.internet.MimeUtility.encode(out, "quoted-printable");
                eout.write(content);
                eout.flush();
            } catch (MessagingException e) {
                throw new MailException("Error while encoding text", e);
            }
            this.content = out.toByteArray();
        }

        setContentType("text/plain; charset=" + charset);
        // ASCII text is 7bit. Other text is quoted-printable, or 8bit when allow8bit is set.
        String encoding = "7bit";
        if (!ascii)  {
            if (!allow8bit) {
                encoding = "quoted-printable";
            } else {
                encoding = "8bit";
            }
        }
        setContentTransferEncoding(encoding);

        modified = true;
    }

    /** Sets content of this MIME part. */
    public void setContent(InputStream in, String type, String encoding) throws IOException, MailException {
        if (type == null) throw new NullPointerException("Null type");
        if (encoding == null) throw new NullPointerException("Null encoding");

        // available() only sizes the buffers, and reading runs to end of stream. An estimate of
        // 100 gives a 100-byte buffer; 0 or 4096 and above gives 4096.
        int avail = in.available();
        ByteArrayOutputStream out = new ByteArrayOutputStream(avail);
        try {
            // Bytes are stored already encoded with the given transfer encoding, so encoding must
            // be a name MimeUtility.encode accepts.
            OutputStream eout = javax.mail.internet.MimeUtility.encode(out, encoding);
            int read;
            int bufSize = 4096;
            if (avail > 0 && avail < bufSize) bufSize = avail;
            byte[] buf = new byte[bufSize];
            while ((read = in.read(buf)) >= 0) {
                eout.write(buf, 0, read);
            }
            eout.flush();
        } catch (MessagingException e) {
            throw new MailException("Error while encoding content", e);
        } finally {
            // The input stream is closed on success and on failure.
            in.close();
        }
        this.content = out.toByteArray();
        setContentType(type);
        setContentTransferEncoding(encoding);

        modified = true;
    }

    /** Adds a MIME part. */
    public void addMimePart(MimePartBuilder part) throws MailException {
        parts.add(part);
        // The boundary is made once, at the first added part, from the current time and the list
        // hash code. Later adds and removals keep it.
        if (boundary == null) {
            boundary = "--=_NextPart_" + System.currentTimeMillis() + "_" + parts.hashCode();
        }
        modified = true;
    }

    /** Removes a MIME part. */
    public void removeMimePart(int number) {
        // Once the last part is removed, writeTo writes content instead of a multipart body.
        parts.remove(number);
        modified = true;
    }

    /** Writes the headers, an empty line and then the content or the boundary-delimited subparts. */
    public void writeTo(OutputStream out) throws IOException, MimeException {
        // A stream that is already a CRLFOutputStream is reused. Subparts receive this same
        // stream, so nested calls add no further wrapping.
        if (!(out instanceof CRLFOutputStream)) {
            out = new CRLFOutputStream(out);
        }
        // Header lines are written as ISO-8859-1 with CRLF endings, after the blank line comes the
        // body.
        SafePrintWriter pw = new SafePrintWriter(out, false, "ISO8859_1", "\r\n");

        for (int i = 0, n = headers.size(); i < n; i++) {
            pw.println(((Header)headers.get(i)).getHeaderLine());
        }
        pw.println();
        // Flush before writing raw bytes to out, so the buffered header text comes before the
        // body.
        pw.flush();
        if (parts.size() == 0) {
            out.write(content);
        } else {
            for (int i = 0, n = parts.size(); i < n; i++) {
                MimePartBuilder part = (MimePartBuilder)parts.get(i);
                pw.println("--" + boundary);
                // The delimiter line must reach out before the subpart writes to the same stream.
                pw.flush();
                part.writeTo(out);
                // This CRLF comes before the next delimiter. parseBody subtracts it from the
                // subpart length.
                pw.println();
            }
            pw.println("--" + boundary + "--");
            pw.flush();
        }
    }

    /**
     * Reserializes with writeTo and reparses the result, at every read while subparts are held.
     * modified is cleared only after success, so a failed write is retried on the next read. The
     * buffer estimate is the content length, or 1024 when content is empty.
     */
    private void updateMimePart() throws MimeException {
        if (modified || parts.size() > 0) {
            try {
                int size = (content.length > 0) ? content.length: 1024;
                ByteArrayOutputStream out = new ByteArrayOutputStream(size);
                writeTo(out);
                InputStream in = new ByteArrayInputStream(out.toByteArray());
                part = new StreamMimePart(new StreamSource(in));
                modified = false;
            } catch (IOException e) {
                throw new MimeException("Error while updating MIME part", e);
            }
        }
    }

    /**
     * One header with its already-encoded value. The line is "name: value", for example "Subject:
     * Hi".
     */
    private static class Header {
        String name;
        String value;


        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        String getHeaderLine() {
            return name + ": " + value;
        }
    }
}
