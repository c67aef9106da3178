package SK.almevik.dwarf.mail.imap.parser;

/**
 * The tokenizer's view of a command line. A line is a chain of tokens, for example
 * "FETCH 1:3 (BODY[1]<0.10>)" gives ATOM="FETCH", SPACE, SEQUENCE="1:3", SPACE, LPAREN="(",
 * ATOM="BODY", LBRACKET="[", NUMBER="1", RBRACKET="]", LANGLE="<", ATOM="0.10", RANGLE=">",
 * RPAREN=")", EOL. Parts of a sequence set written with commas come as separate tokens joined by
 * COMMA tokens. Every token has a value, the EOL and SPACE tokens included.
 */
public class CommandParser {

  /**
   * The names of the token types, indexed by Token.type.
   */
  public static final String[] TOKENS = {
    "TAG", "COMMAND", "QUOTED", "EOL", "LITERAL", "FLAG", "ATOM", "LBRACKET", "RBRACKET",
    "LPAREN", "RPAREN", "LANGLE", "RANGLE", "COMMA", "NIL", "DATE", "NUMBER", "SEQUENCE", "SPACE"
  };

}
