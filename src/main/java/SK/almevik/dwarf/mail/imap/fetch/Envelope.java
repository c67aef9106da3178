package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.IMAPUtils;
import SK.almevik.dwarf.mail.mime.Address;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.mime.MimeUtility;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;

/**
 * The ENVELOPE item: date, subject, from, sender, reply-to, to, cc, bcc, in-reply-to and
 * message-id of the message, as RFC 3501 lists them. A message whose header cannot be read is
 * recorded as an error and nothing is written.
 */
final class Envelope extends FetchAttribute {

  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    StringBuffer sb = new StringBuffer("ENVELOPE ");
    try {
      append(sb, message.getMimePart());
    } catch (MailException e) {
      addError(e);
      return;
    }
    out.print(sb.toString());
  }

  /**
   * Appends the envelope of a message (the whole message or one attached as message/rfc822).
   * Sender and Reply-To default to From when missing or empty.
   */
  static void append(StringBuffer sb, MimePart m) throws MailException {
    String from = getHeader(m, "From");
    sb.append('(').append(IMAPUtils.quote(getHeader(m, "Date")));
    sb.append(' ').append(IMAPUtils.quote(getHeader(m, "Subject")));
    appendAddresses(sb, from);
    appendAddresses(sb, or(getHeader(m, "Sender"), from));
    appendAddresses(sb, or(getHeader(m, "Reply-To"), from));
    appendAddresses(sb, getHeader(m, "To"));
    appendAddresses(sb, getHeader(m, "Cc"));
    appendAddresses(sb, getHeader(m, "Bcc"));
    sb.append(' ').append(IMAPUtils.quote(getHeader(m, "In-Reply-To")));
    sb.append(' ').append(IMAPUtils.quote(getHeader(m, "Message-ID"))).append(')');
  }

  /**
   * The first value of a header, unfolded, or null when the part has none.
   */
  static String getHeader(MimePart p, String name) throws MailException {
    String s = p.getHeader(name, null);
    return (s == null ? null : s.replaceAll("\r\n", ""));
  }

  private static String or(String s, String def) {
    return (s == null || s.trim().length() == 0 ? def : s);
  }

  /**
   * Appends a space and the address list, or NIL when there is none. A group is written as its
   * start (NIL NIL "name" NIL), its members and its end (NIL NIL NIL NIL).
   */
  private static void appendAddresses(StringBuffer sb, String header) throws MailException {
    Address[] addrs = (header == null ? new Address[0] : Address.parse(header));
    sb.append(' ');
    if (addrs.length == 0) {
      sb.append("NIL");
      return;
    }
    sb.append('(');
    for (int i = 0; i < addrs.length; i++) {
      if (addrs[i].isGroup()) {
        String s = addrs[i].getAddress();
        sb.append("(NIL NIL ").append(IMAPUtils.quote(s.substring(0, s.indexOf(':')))).append(" NIL)");
        Address[] members = addrs[i].getGroupMembers();
        for (int j = 0; j < members.length; j++) {
          appendAddress(sb, members[j]);
        }
        sb.append("(NIL NIL NIL NIL)");
      } else {
        appendAddress(sb, addrs[i]);
      }
    }
    sb.append(')');
  }

  /**
   * Appends (name NIL mailbox host); a name that is not ASCII is MIME encoded again.
   */
  private static void appendAddress(StringBuffer sb, Address a) throws MailException {
    String name = a.getDisplayName();
    String s = a.getAddress();
    int i = s.lastIndexOf('@');
    sb.append('(').append(IMAPUtils.quote(name == null ? null : MimeUtility.encodeHeader(name, "UTF-8")));
    sb.append(" NIL ").append(IMAPUtils.quote(i < 0 ? s : s.substring(0, i)));
    sb.append(' ').append(IMAPUtils.quote(i < 0 ? null : s.substring(i + 1))).append(')');
  }

}
