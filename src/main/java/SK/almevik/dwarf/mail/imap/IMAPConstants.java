package SK.almevik.dwarf.mail.imap;

import SK.almevik.dwarf.mail.MailConstants;

/**
 * Commen constants for IMAP implementation
 */
public class IMAPConstants extends MailConstants {

    /**
     * Trace key for raw IMAP protocol trace.
     */
    public static final String IMAP_TRACE = "imap.protocol";

    /**
     * Maximum length (in bytes) of command line.
     */
    public static final int IMAP_MAX_COMMAND_LINE_LENGTH = 1024;
}
