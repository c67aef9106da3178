package SK.almevik.dwarf.mail.pop;

import SK.almevik.dwarf.mail.MailConstants;

public class POPConstants extends MailConstants {

    /**
     * Name of the POP protocol trace log.
     */
    public static final String POP_TRACE = "pop.protocol";

    public static final int POP_MAX_COMMAND_LINE_LENGTH  = 256;

}
