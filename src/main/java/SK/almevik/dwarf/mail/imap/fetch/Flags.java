/*
 * Writes the FLAGS item with listFlags output in parentheses; getAttributes appends at most one
 * such item, after all others.
 */
package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;

final class Flags extends FetchAttribute {
  
  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    out.print("FLAGS (" + message.listFlags() + ")");
  }
  
}
