/*
 * Writes the RFC822.SIZE item as the unquoted number from getSize; ALL, FAST and FULL requests
 * each produce one.
 */
package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;

final class RFC822Size extends FetchAttribute {
  
  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    out.print("RFC822.SIZE " + message.getSize());
  }
  
}
