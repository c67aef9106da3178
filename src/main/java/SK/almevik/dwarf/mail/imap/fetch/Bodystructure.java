package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.IMAPUtils;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;
import java.util.Enumeration;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * The BODYSTRUCTURE item, or the BODY item (its form without extension data). Types, subtypes,
 * parameter names and encodings are written in upper case. A structure that cannot be read is
 * recorded as an error and nothing is written.
 */
final class Bodystructure extends FetchAttribute {

  private boolean extensible;

  public Bodystructure(boolean extensible) {
    this.extensible = extensible;
  }

  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    StringBuffer sb = new StringBuffer(extensible ? "BODYSTRUCTURE " : "BODY ");
    try {
      append(sb, message.getMimePart());
    } catch (MailException e) {
      addError(e);
      return;
    } catch (IOException e) {
      addError(new MailException("Error while reading message", e));
      return;
    }
    out.print(sb.toString());
  }

  /**
   * Appends the structure of a part: a multipart as its parts and subtype, any other part as
   * type, subtype, parameters, id, description, encoding and size, then for text the lines and
   * for message/rfc822 the envelope, structure and lines of the attached message.
   */
  private void append(StringBuffer sb, MimePart p) throws IOException, MailException {
    ContentType type;
    String s = Envelope.getHeader(p, "Content-Type");
    try {
      type = new ContentType(s == null ? "text/plain; charset=us-ascii" : s);
    } catch (ParseException e) {
      throw new MailException("Error while parsing Content-Type", e);
    }
    sb.append('(');
    if (p.isMimeType("multipart/*")) {
      for (int i = 0, n = p.getMimePartCount(); i < n; i++) {
        append(sb, p.getMimePart(i));
      }
      sb.append(' ').append(IMAPUtils.quote(type.getSubType().toUpperCase()));
      if (extensible) {
        sb.append(' ');
        appendParameters(sb, type.getParameterList());
      }
    } else {
      sb.append(IMAPUtils.quote(type.getPrimaryType().toUpperCase()));
      sb.append(' ').append(IMAPUtils.quote(type.getSubType().toUpperCase())).append(' ');
      appendParameters(sb, type.getParameterList());
      sb.append(' ').append(IMAPUtils.quote(Envelope.getHeader(p, "Content-ID")));
      sb.append(' ').append(IMAPUtils.quote(Envelope.getHeader(p, "Content-Description")));
      s = Envelope.getHeader(p, "Content-Transfer-Encoding");
      sb.append(' ').append(IMAPUtils.quote(s == null ? "7BIT" : s.trim().toUpperCase()));
      sb.append(' ').append(p.getContentSize());
      if (p.isMimeType("message/rfc822")) {
        sb.append(' ');
        Envelope.append(sb, p.getMimePart(0));
        sb.append(' ');
        append(sb, p.getMimePart(0));
        sb.append(' ').append(p.getLineCount());
      } else if (p.isMimeType("text/*")) {
        sb.append(' ').append(p.getLineCount());
      }
      if (extensible) {
        sb.append(' ').append(IMAPUtils.quote(Envelope.getHeader(p, "Content-MD5")));
      }
    }
    if (extensible) {
      // disposition, language, location
      s = Envelope.getHeader(p, "Content-Disposition");
      sb.append(' ');
      if (s == null) {
        sb.append("NIL");
      } else {
        try {
          ContentDisposition d = new ContentDisposition(s);
          sb.append('(').append(IMAPUtils.quote(d.getDisposition().toUpperCase())).append(' ');
          appendParameters(sb, d.getParameterList());
          sb.append(')');
        } catch (ParseException e) {
          throw new MailException("Error while parsing Content-Disposition", e);
        }
      }
      sb.append(' ').append(IMAPUtils.quote(Envelope.getHeader(p, "Content-Language")));
      sb.append(' ').append(IMAPUtils.quote(Envelope.getHeader(p, "Content-Location")));
    }
    sb.append(')');
  }

  /**
   * Appends ("NAME" "value" ...) or NIL when there are none.
   */
  private static void appendParameters(StringBuffer sb, ParameterList list) {
    if (list == null || list.size() == 0) {
      sb.append("NIL");
      return;
    }
    sb.append('(');
    for (Enumeration e = list.getNames(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      sb.append(IMAPUtils.quote(name.toUpperCase())).append(' ').append(IMAPUtils.quote(list.get(name)));
      if (e.hasMoreElements()) {
        sb.append(' ');
      }
    }
    sb.append(')');
  }

}
