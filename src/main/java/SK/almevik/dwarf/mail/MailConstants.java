package SK.almevik.dwarf.mail;

import SK.almevik.dwarf.tcpip.TCPIPConstants;

/**
 * Commen constants for Mail protocol implementations
 */
public class MailConstants extends TCPIPConstants {

    /**
     * Required Dwarf framework version for compatibility.
     */
    public static final String MAIL_REQUIRED_DWARF_VERSION = "1.2";

    /**
     * The default autocreate property for mail stores.
     * @see SK.almevik.dwarf.mail.store.MailStore
     */
    public static final boolean MAIL_DEFAULT_AUTO_CREATE_STORE = true;

    /**
     * Maximum length (in bytes) of message header.
     */
    public static final int MAIL_MAX_HEADER_LENGTH  = 4096;

    /**
     * Maximum length (in bytes) of line in message.
     */
    public static final int MAIL_MAX_LINE_LENGTH  = 4096;

    /**
     * Default charset used by mail protocols (e.g. IMAP) for
     * searching.
     */
    public static final String MAIL_DEFAULT_SEARCH_CHARSET = "ISO8859_1";
}
