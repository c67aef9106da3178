/*
 * Writes the INTERNALDATE item by formatting the message's internal date with
 * IMAPUtils.formatDateTime and wrapping the result in double quotes.
 */
package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.IMAPUtils;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;

final class Internaldate extends FetchAttribute {
  
  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    String date = IMAPUtils.formatDateTime(message.getInternalDate());
    out.print("INTERNALDATE \"" + date + "\"");
  }
  
}
