/*
 * Body variant named RFC822.HEADER, passing true ahead of seen.
 */
package SK.almevik.dwarf.mail.imap.fetch;

final class RFC822Header extends Body {
  
  public RFC822Header(boolean seen) {
    super(true, seen);
  }
  
  protected String getName() {
    return "RFC822.HEADER";
  }
  
}
