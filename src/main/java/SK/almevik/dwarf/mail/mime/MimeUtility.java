/*
 * Encodes header values into MIME encoded-words through JavaMail's MimeUtility, decodes them back,
 * and joins parsed addresses into one comma-separated header value. Both address encoders fold the
 * list onto continuation lines so that no line of addresses goes past 74 characters.
 */
package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.mail.MailException;

import java.io.UnsupportedEncodingException;

/**
 * Header encoding and decoding helpers built on MimeUtility from JavaMail, with support for address headers.
 */
public class MimeUtility {
    /** Encodes header values to MIME charset. */
    public static String encodeHeader(String header, String charset) throws MailException {
        try {
            // A null encoding lets JavaMail pick B or Q encoding from the text. Text that is all
            // ASCII comes back unchanged.
            return javax.mail.internet.MimeUtility.encodeText(header, charset, null);
        } catch (UnsupportedEncodingException e) {
            throw new MailException("Error while encoding header", e);
        }
    }

    /** Encodes address header. */
    public static String encodeAddressHeader(String addresses, String charset) throws MailException, AddressException {
        Address[] addrs = Address.parse(addresses, charset);
        StringBuffer sb = new StringBuffer(addresses.length());
        for (int i = 0, n = addrs.length, length = 0; i < n; i++) {
            Address addr = addrs[i];
            String s = addr.toEncodedString();
            // length counts only the address characters on the current line, not the separators.
            // Example: with length 60 and a 20-character address, 80 > 74, so the line folds and
            // length restarts at 20.
            if (sb.length() > 0 && length + s.length() > 74) {
                sb.append(",\r\n\t");
                length = 0;
            } else if (sb.length() > 0) {
                sb.append(", ");
            }
            length += s.length();
            sb.append(s);
        }
        return sb.toString();
    }

    /** Encodes address header. */
    public static String encodeAddressHeader(String[] addresses, String charset) throws MailException, AddressException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, n = addresses.length, length = 0; i < n; i++) {
            // Each element becomes a single Address instead of being split by parse, and is then
            // folded like the String variant.
            Address addr = new Address(addresses[i], charset);
            String s = addr.toEncodedString();
            if (sb.length() > 0 && length + s.length() > 74) {
                sb.append(",\r\n\t");
                length = 0;
            } else if (sb.length() > 0) {
                sb.append(", ");
            }
            length += s.length();
            sb.append(s);
        }
        return sb.toString();
    }

    /** Decodes header values to Java charset. */
    public static String decodeHeader(String header) throws MailException {
        try {
            return javax.mail.internet.MimeUtility.decodeText(header);
        } catch (UnsupportedEncodingException e) {
            throw new MailException("Error while decoding header", e);
        }
    }

    /** Decodes address header. */
    public static String decodeAddressHeader(String header) throws MailException {
        StringBuffer sb = new StringBuffer(header.length());
        // Decoded addresses are joined with ", " and never folded.
        Address[] addrs = Address.parse(header);
        for (int i = 0, n = addrs.length; i < n; i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(addrs[i]);
        }
        return sb.toString();
    }

    /**
     * Blocks instantiation, since every member is a static helper.
     */
    private MimeUtility() {
    }
}
