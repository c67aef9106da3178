package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.imap.parser.Token;

/**
 * PLACEHOLDER so that the tree compiles; the real item comes with issue 7.
 */
class BodyPeek extends Body {

    BodyPeek(Token token, boolean seen) {
        super(token, seen);
    }
}
