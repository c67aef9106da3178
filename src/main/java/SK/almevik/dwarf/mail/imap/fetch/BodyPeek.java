package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.imap.parser.Token;

/**
 * BODY.PEEK[section]: written as BODY[section] but never sets \Seen.
 */
final class BodyPeek extends Body {

  public BodyPeek(Token token, boolean seen) {
    super(token, false);
  }

}
