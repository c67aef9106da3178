/*
 * Base for a stored message: subclasses supply UID, number, size, date, content and single-flag
 * access, and this class builds whole-set flag reads and writes from them over
 * MailFlag.getFlags(). Ordering is by UID and also accepts a bare Long, which lets a UID be binary
 * searched in a message array.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class MailMessage implements Comparable {
 protected MailFolder folder;

 public abstract long getUID();

 public abstract int getNumber();

 public abstract long getSize() throws MailException;

 public abstract long getInternalDate() throws MailException;

 protected MailMessage(MailFolder folder) {
  this.folder=folder;
 }

 public MailFolder getFolder() {
  return folder;
 }

 public abstract boolean isExpunged();

 public abstract boolean isSet(MailFlag flag) throws MailException;

 public abstract void setFlag(MailFlag flag,boolean set) throws MailException;

 /**
  * Sets only the listed flags to set; an expunged message is left unchanged.
  */
 public void setFlags(Set flags,boolean set) throws MailException {
  if(!isExpunged()) {
   for(Iterator it=flags.iterator();it.hasNext();) {
    MailFlag flag=(MailFlag)it.next();
    setFlag(flag,set);
   }
  }
 }

 /**
  * Each known flag is set exactly when the set contains it, so a set holding only SEEN clears
  * every other flag; an expunged message is skipped.
  */
 public void setFlags(Set flags) throws MailException {
  if(!isExpunged()) {
   List all=MailFlag.getFlags();
   for(int i=0, n=all.size(); i<n; i++) {
    MailFlag flag=(MailFlag)all.get(i);
    boolean set=flags.contains(flag);
    setFlag(flag,set);
   }
  }
 }

 public Set getFlags() throws MailException {
  Set flags=new HashSet();
  List all=MailFlag.getFlags();
  for(int i=0, n=all.size(); i<n; i++) {
   MailFlag flag=(MailFlag)all.get(i);
   if(isSet(flag)) {
    flags.add(flag);
   }
  }
  return flags;
 }

 /**
  * Joins the flags' string forms with single spaces and no trailing space, or gives "" when none
  * are set; order follows HashSet iteration and is not fixed.
  */
 public String listFlags() throws MailException {
  StringBuffer sb=new StringBuffer();
  Iterator it=getFlags().iterator();
  while(it.hasNext()) {
   sb.append(it.next()).append(' ');
  }
  if(sb.length()>0) {
   sb.setLength(sb.length()-1);
  }
  return sb.toString();
 }

 public abstract InputStream getInputStream() throws IOException,MailException;

 public abstract MimePart getMimePart() throws MailException;

 /**
  * Null throws NullPointerException, and any type other than MailMessage or Long throws
  * ClassCastException.
  */
 public int compareTo(Object o) {
  if(o==null) {
   throw new NullPointerException();
  }
  long thatUID;
  if(o instanceof MailMessage) {
   thatUID=((MailMessage)o).getUID();
  } else {
   thatUID=((Long)o).longValue();
  }
  long thisUID=getUID();
  if(thisUID<thatUID) {
   return -1;
  } else if(thisUID==thatUID) {
   return 0;
  }
  return 1;
 }
}
