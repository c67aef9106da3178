package SK.almevik.dwarf.mail.imap.parser;

/**
 * PLACEHOLDER so that the tree compiles; the token names come with issue 7.
 */
public class CommandParser {

    public static final String[] TOKENS = new String[0];
}
