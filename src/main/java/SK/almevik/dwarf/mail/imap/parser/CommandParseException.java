/*
 * Unchecked command-parsing error that may keep the token where parsing failed; getMessage then
 * lists that token and every token after it.
 */
package SK.almevik.dwarf.mail.imap.parser;

public class CommandParseException extends RuntimeException {
  
  private Token token;
  
  public CommandParseException(String message) {
    this(message, null, null);
  }
  
  public CommandParseException(String message, Throwable cause) {
    this(message, null, cause);
  }
  
  public CommandParseException(String message, Token token) {
    this(message, token, null);
  }
  
  protected CommandParseException(String message, Token token, Throwable cause) {
    super(message, cause);
    this.token = token;
  }
  
  public String getMessage() {
    String msg = super.getMessage();
    if (token == null) {
      return msg;
    }
    StringBuffer sb = new StringBuffer(msg);
    sb.append(" (");
    Token t = token;
    // A comma goes before every token but the first; for example, tokens A then B give "msg (A,
    // B)".
    do {
      if (t != token) {
        sb.append(", ");
      }
      sb.append(t);
    } while ((t = t.next) != null);
    sb.append(")");
    return sb.toString();
  }
  
  public Token getFirstToken() {
    return token;
  }
  
}
