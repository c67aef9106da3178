/*
 * Singly linked token: a type indexing CommandParser.TOKENS, its text and the next token.
 */
package SK.almevik.dwarf.mail.imap.parser;

public class Token implements Cloneable {
  
  /**
   * Token type.
   */
  public int type;
  /**
   * Token content.
   */
  public String value;
  /**
   * Reference to following token.
   */
  public Token next;
  
  public Token(int type, String value) {
    this.type = type;
    this.value = value;
  }
  
  public void destroy() {
    Token t = this;
    // Nulls each next link from this token onward, its own included.
    while (t.next != null) {
      Token n = t.next;
      t.next = null;
      t = n;
    }
  }
  
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
  
  public String toString() {
    String s = CommandParser.TOKENS[type];
    // Types 18 and 3 print their name alone, without the value.
    if (type == 18 || type == 3) {
      return s;
    }
    return s + "=\"" + value + "\"";
  }
  
}
