package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.IMAPUtils;
import SK.almevik.dwarf.mail.imap.parser.CommandParseException;
import SK.almevik.dwarf.mail.imap.parser.Token;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The BODY[section]&lt;partial&gt; item: a section of the message written as a literal. Sections
 * are part numbers ("1.2"), a text part (HEADER, HEADER.FIELDS (names), HEADER.FIELDS.NOT
 * (names), TEXT) of the message or of an attached message/rfc822 part, or the MIME header of a
 * numbered part. The item is written under getName(); when that starts with "RFC822." its rest
 * (HEADER or TEXT) is the section.
 */
class Body extends FetchAttribute {

  /**
   * Part numbers, an optional dot, the text part, and an optional list of header names.
   */
  private static final Pattern SECTION = Pattern.compile(
      "([1-9][0-9]*(?:\\.[1-9][0-9]*)*)?(\\.?)([A-Za-z.]*)(?: \\(([^()]*)\\))?");

  /**
   * The section as written between the brackets, echoed in the response.
   */
  private String section = "";
  private int[] part = new int[0];
  private String spec = "";
  private String[] fields;
  /**
   * Origin octet and length of a partial fetch; -1 when the whole section is written.
   */
  private int start = -1;
  private int length;
  /**
   * Whether fetching sets \Seen.
   */
  private boolean seen;

  /**
   * The whole message, setting \Seen when allowed.
   */
  public Body(boolean seen) {
    this(false, seen);
  }

  /**
   * The whole message; a peek never sets \Seen.
   */
  public Body(boolean peek, boolean seen) {
    this.seen = !peek && seen;
  }

  /**
   * Reads "[section]" and an optional "&lt;start.length&gt;" after the BODY token, then links the
   * BODY token to the token after them, so the caller steps over the whole item.
   */
  public Body(Token token, boolean seen) {
    this.seen = seen;
    Token t = token.next;
    if (t == null || !"[".equals(t.value)) {
      throw new CommandParseException("Missing section", token);
    }
    StringBuffer sb = new StringBuffer();
    t = read(token, t.next, "]", sb);
    section = sb.toString();
    Matcher m = SECTION.matcher(section);
    if (!m.matches()) {
      throw new CommandParseException("Invalid section", token);
    }
    String nums = m.group(1);
    spec = m.group(3).toUpperCase();
    if (nums != null) {
      StringTokenizer st = new StringTokenizer(nums, ".");
      part = new int[st.countTokens()];
      for (int i = 0; i < part.length; i++) {
        part[i] = Integer.parseInt(st.nextToken());
      }
    }
    if (m.group(4) != null) {
      StringTokenizer st = new StringTokenizer(m.group(4), " ");
      fields = new String[st.countTokens()];
      for (int i = 0; i < fields.length; i++) {
        fields[i] = st.nextToken();
      }
    }
    // The dot goes between numbers and text part, HEADER.FIELDS needs names, MIME needs a part.
    boolean valid = (m.group(2).length() == 1) == (nums != null && spec.length() > 0)
        && (fields != null && fields.length > 0) == spec.startsWith("HEADER.FIELDS")
        && (spec.equals("MIME") ? nums != null : spec.length() == 0 || spec.equals("HEADER")
            || spec.equals("TEXT") || spec.equals("HEADER.FIELDS") || spec.equals("HEADER.FIELDS.NOT"));
    if (!valid) {
      throw new CommandParseException("Invalid section", token);
    }
    if (t.next != null && "<".equals(t.next.value)) {
      sb.setLength(0);
      t = read(token, t.next.next, ">", sb);
      int i = sb.indexOf(".");
      try {
        start = Integer.parseInt(sb.substring(0, i));
        length = Integer.parseInt(sb.substring(i + 1));
      } catch (RuntimeException e) {
        // No dot, or a part that is not a number
        throw new CommandParseException("Invalid partial", token);
      }
      if (start < 0 || length <= 0) {
        throw new CommandParseException("Invalid partial", token);
      }
    }
    token.next = t.next;
  }

  /**
   * Appends the values of the tokens from t up to the one whose value is end, and returns that
   * one. A space token adds one space.
   */
  private static Token read(Token token, Token t, String end, StringBuffer sb) {
    for (; t != null && !end.equals(t.value); t = t.next) {
      sb.append(t.type == 18 ? " " : t.value);
    }
    if (t == null) {
      throw new CommandParseException("Missing " + end, token);
    }
    return t;
  }

  protected String getName() {
    return "BODY[" + section + "]" + (start < 0 ? "" : "<" + start + ">");
  }

  protected boolean isModifyingFlags() {
    return seen;
  }

  /**
   * Writes the name and the section as a literal, then sets \Seen. A section that cannot be read
   * is recorded as an error and nothing is written.
   */
  public void response(MailMessage message, LoggedWriter out) throws IOException, MailException {
    String name = getName();
    String data;
    try {
      data = getSection(message.getMimePart(), name.startsWith("RFC822.") ? name.substring(7) : spec);
    } catch (MailException e) {
      addError(e);
      return;
    } catch (IOException e) {
      addError(new MailException("Error while reading message", e));
      return;
    }
    if (start >= 0) {
      data = data.substring(Math.min(start, data.length()), Math.min(start + length, data.length()));
    }
    if (isModifyingFlags()) {
      message.setFlag(MailFlag.SEEN, true);
    }
    out.print(name + " " + IMAPUtils.literal(data));
  }

  private String getSection(MimePart p, String spec) throws IOException, MailException {
    // message: p is the message itself (or one attached), whose part 1 is its body when it is not
    // a multipart
    boolean message = true;
    for (int i = 0; i < part.length; i++) {
      if (!message && p.isMimeType("message/rfc822")) {
        p = p.getMimePart(0);
        message = true;
      }
      if (p.isMimeType("multipart/*") && part[i] <= p.getMimePartCount()) {
        p = p.getMimePart(part[i] - 1);
      } else if (!message || part[i] != 1) {
        throw new MailException("No such part: " + section);
      }
      message = false;
    }
    if (spec.length() == 0) {
      return read(part.length == 0 ? p.getRawInputStream() : p.getContentInputStream(), Integer.MAX_VALUE);
    }
    if (spec.equals("MIME")) {
      return getHeader(p);
    }
    if (part.length > 0) {
      if (!p.isMimeType("message/rfc822")) {
        throw new MailException("Not a message part: " + section);
      }
      p = p.getMimePart(0);
    }
    if (spec.equals("HEADER")) {
      return getHeader(p);
    }
    if (spec.equals("TEXT")) {
      return read(p.getContentInputStream(), Integer.MAX_VALUE);
    }
    Iterator it = spec.endsWith(".NOT") ? p.getNonMatchingHeaderLines(fields) : p.getMatchingHeaderLines(fields);
    StringBuffer sb = new StringBuffer();
    while (it.hasNext()) {
      sb.append(it.next()).append("\r\n");
    }
    return sb.append("\r\n").toString();
  }

  /**
   * The header of the part as stored, with the empty line that ends it.
   */
  private static String getHeader(MimePart p) throws IOException, MailException {
    return read(p.getRawInputStream(), p.getRawSize() - p.getContentSize());
  }

  private static String read(InputStream in, int max) throws IOException {
    try {
      return new String(in.readNBytes(max), "ISO8859_1");
    } finally {
      in.close();
    }
  }

}
