/*
 * Body variant whose getName supplies the item name RFC822.
 */
package SK.almevik.dwarf.mail.imap.fetch;

final class RFC822 extends Body {
  
  public RFC822(boolean seen) {
    super(seen);
  }
  
  protected String getName() {
    return "RFC822";
  }
  
}
