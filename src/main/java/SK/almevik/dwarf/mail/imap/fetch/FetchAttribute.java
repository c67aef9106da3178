package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.parser.Token;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base type for one FETCH response item. Each subclass writes its own item to the writer. Errors
 * are collected per instance so that one failing item can be reported without stopping the others.
 */
public abstract class FetchAttribute {
  
  /**
   * This stays null until the first addError call. Readers treat null the same as an empty list.
   */
  private List errors;
  
  public abstract void response(MailMessage message, LoggedWriter out) throws IOException, MailException;
  
  public boolean hasError() {
    if (errors == null) {
      return false;
    }
    return !errors.isEmpty();
  }
  
  public Iterator getErrors() {
    if (errors == null) {
      return Collections.EMPTY_LIST.iterator();
    } else {
      return errors.iterator();
    }
  }
  
  public void clearErrors() {
    if (errors != null) {
      errors.clear();
    }
  }
  
  /**
   * Turns the attribute tokens into response items. ALL, FAST and FULL expand into several items,
   * and unrecognised names are ignored. One Flags item is appended last when FLAGS, ALL, FAST or
   * FULL was asked for or when some item modifies flags. A UID item goes first when the uid
   * argument or a UID item requests it.
   */
  public static FetchAttribute[] getAttributes(Token token, boolean uid, boolean seen) {
    List attrs = new ArrayList();
    boolean flags = false;
    
    // Skip master parenthesis
    if (token.type == 9) {
      token = token.next;
    }
    
    // Process all attributes
    while (true) {
      // Skip whitespace
      if (token.type == 18) {
        token = token.next;
      }
      
      // Process one attribute
      String val = token.value.toUpperCase();
      if ("ALL".equals(val)) {
        flags = true;
        attrs.add(new Internaldate());
        attrs.add(new RFC822Size());
        attrs.add(new Envelope());
      } else if ("FAST".equals(val)) {
        flags = true;
        attrs.add(new Internaldate());
        attrs.add(new RFC822Size());
      } else if ("FULL".equals(val)) {
        flags = true;
        attrs.add(new Internaldate());
        attrs.add(new RFC822Size());
        attrs.add(new Envelope());
        attrs.add(new Bodystructure(false));
      } else if ("FLAGS".equals(val)) {
        // This only records the request. The Flags item itself is appended after the loop.
        flags = true;
      } else if ("INTERNALDATE".equals(val)) {
        attrs.add(new Internaldate());
      } else if ("ENVELOPE".equals(val)) {
        attrs.add(new Envelope());
      } else if ("RFC822".equals(val)) {
        attrs.add(new RFC822(seen));
      } else if ("RFC822.HEADER".equals(val)) {
        attrs.add(new RFC822Header(seen));
      } else if ("RFC822.SIZE".equals(val)) {
        attrs.add(new RFC822Size());
      } else if ("RFC822.TEXT".equals(val)) {
        attrs.add(new RFC822Text(seen));
      } else if ("BODY".equals(val)) {
        // A following "[" means a section request. Without it, BODY is answered as
        // Bodystructure(false) rather than Bodystructure(true).
        if (token.next.value.equals("[")) {
          attrs.add(new Body(token, seen));
        } else {
          attrs.add(new Bodystructure(false));
        }
      } else if ("BODY.PEEK".equals(val)) {
        attrs.add(new BodyPeek(token, seen));
      } else if ("BODYSTRUCTURE".equals(val)) {
        attrs.add(new Bodystructure(true));
      } else if ("UID".equals(val)) {
        uid = true;
      }
      token = token.next;
      // Parsing stops at the first token after an attribute that is not of type 18.
      if (token.type != 18) {
        break;
      }
    }
    
    // Check if FLAGS need to be added
    int n = attrs.size();
    // The scan ends as soon as flags is true, so this step appends at most one Flags item.
    for (int i = 0; i < n && !flags; i++) {
      FetchAttribute attr = (FetchAttribute) attrs.get(i);
      if (attr.isModifyingFlags()) {
        flags = true;
      }
    }
    if (flags) {
      attrs.add(new Flags());
    }
    
    // Add UID if required
    if (uid) {
      // Inserted at index 0 so that UID is the first item written.
      attrs.add(0, new UID());
    }
    
    return (FetchAttribute[]) attrs.toArray(new FetchAttribute[attrs.size()]);
  }
  
  protected void addError(Exception e) {
    if (errors == null) {
      errors = new LinkedList();
    }
    errors.add(e);
  }
  
  protected boolean isModifyingFlags() {
    return false;
  }
  
}
