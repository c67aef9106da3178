/*
 * Writes the UID item; getAttributes inserts it at index zero, so it precedes every other returned
 * item.
 */
package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;

final class UID extends FetchAttribute {
  
  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    out.print("UID " + message.getUID());
  }
  
}
