/*
 * Body variant named RFC822.TEXT, built from seen alone.
 */
package SK.almevik.dwarf.mail.imap.fetch;

final class RFC822Text extends Body {
  
  public RFC822Text(boolean seen) {
    super(seen);
  }
  
  protected String getName() {
    return "RFC822.TEXT";
  }
  
}
