/*
 * Defines a folder of a per-user mail store, in which a null parent marks the default folder and
 * messages come from getMessages(). The counting, size, flag and search helpers here all walk that
 * array and skip expunged entries. Message numbers are still 1-based positions in the full array.
 * Folders compare and print by full name. Events go to the owning store through dispatchMailEvent.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MailEventListener;
import SK.almevik.dwarf.mail.store.search.SearchKey;
import SK.almevik.dwarf.mail.store.search.SearchKeyList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class MailFolder implements Comparable,
                                            MailEventListener {
 /**
  * Open modes accepted by open(int) and reported by getMode().
  */
 public static final int READ_ONLY = 0;
 public static final int READ_WRITE = 1;
 public static final String INBOX = "INBOX";

 protected String   user;
 protected MailStore store;
 protected MailFolder parent;

 protected MailFolder(String user,MailStore store,MailFolder parent) {
  this.user=user;
  this.store=store;
  this.parent=parent;
 }

 public String getUser() {
  return user;
 }

 public abstract String getName();

 public abstract String getFullName();

 public MailFolder getParent() {
  return parent;
 }

 public abstract char getSeparator();

 public abstract boolean exists();

 public boolean isDefaultFolder() {
  return getParent()==null;
 }

 public abstract void create() throws MailException;

 public abstract long getNextUID() throws MailException;

 public abstract long getUIDValidity() throws MailException;

 public abstract void open(int mode) throws MailException;

 public abstract int getMode() throws MailException;

 public abstract boolean isOpen() throws MailException;

 /**
  * Calls isOpen() first, then throws the unchecked IllegalStateException rather than MailException
  * when the folder is closed.
  */
 public boolean isReadOnly() throws MailException {
  if(!isOpen()) {
   throw new IllegalStateException("Folder is not open");
  }
  return getMode()==READ_ONLY;
 }

 public abstract void renameTo(String name) throws MailException;

 public abstract void delete() throws MailException;

 public abstract void close(boolean clearRecent) throws MailException;

 public abstract MailMessage[] getMessages() throws MailException;

 public abstract MailMessage[] getNewMessages() throws MailException;

 /**
  * number is 1-based and indexes the full array, expunged entries included, so 1 gives msgs[0]; 0
  * or a number past the end throws ArrayIndexOutOfBoundsException.
  */
 public MailMessage getMessage(int number) throws MailException {
  MailMessage[] msgs=getMessages();
  return msgs[number-1];
 }

 public MailMessage getMessage(long uid) throws MailException {
  MailMessage[] msgs=getMessages();
  // Binary search needs getMessages() in ascending UID order. The Long key works because
  // MailMessage.compareTo accepts a Long and compares it with the UID. A found message is returned
  // even if it is expunged.
  int i=Arrays.binarySearch(msgs,new Long(uid));
  if(i<0) {
   throw new MailException("No message with this UID: "+uid);
  }
  return msgs[i];
 }

 public int getMessageCount() throws MailException {
  int count=0;
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   if(!msgs[i].isExpunged()) {
    count++;
   }
  }
  return count;
 }

 /**
  * Counts non-expunged messages whose flag state equals set, so set false counts messages without
  * the flag.
  */
 public int getMessageCount(MailFlag flag,boolean set) throws MailException {
  int count=0;
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   MailMessage msg=msgs[i];
   if(!msg.isExpunged() && msg.isSet(flag)==set) {
    count++;
   }
  }
  return count;
 }

 /**
  * Gives the 1-based position in the full array of the first non-expunged unseen message, or 0
  * when there is none; for [expunged, seen, unseen] the result is 3.
  */
 public int getFirstUnseen() throws MailException {
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   MailMessage msg=msgs[i];
   if(!msg.isExpunged() && !msgs[i].isSet(MailFlag.SEEN)) {
    return 1+i;
   }
  }
  return 0;
 }

 public long getSize() throws MailException {
  long size=0;
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   MailMessage msg=msgs[i];
   if(!msg.isExpunged()) {
    size+=msg.getSize();
   }
  }
  return size;
 }

 /**
  * Sums sizes into a long, limited to non-expunged messages whose flag state equals set.
  */
 public long getSize(MailFlag flag,boolean set) throws MailException {
  long size=0;
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   MailMessage msg=msgs[i];
   if(!msg.isExpunged() && msg.isSet(flag)==set) {
    size+=msg.getSize();
   }
  }
  return size;
 }

 public abstract void copyMessage(MailMessage msg) throws IOException,MailException;

 public abstract void addMessage(long date,Set flags,InputStream in) throws IOException,MailException;

 public void setFlags(MailFlag flag,boolean set) throws MailException {
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   MailMessage msg=msgs[i];
   if(!msg.isExpunged()) {
    msg.setFlag(flag,set);
   }
  }
 }

 /**
  * Replaces each non-expunged message's flags with exactly the given set.
  */
 public void setFlags(Set flags) throws MailException {
  MailMessage[] msgs=getMessages();
  for(int i=0, n=msgs.length; i<n; i++) {
   MailMessage msg=msgs[i];
   if(!msg.isExpunged()) {
    msg.setFlags(flags);
   }
  }
 }

 public abstract MailMessage[] expunge() throws MailException;

 public abstract MailFolder getFolder(String name) throws MailException;

 public abstract MailFolder[] listFolders(String pattern) throws MailException;

 /**
  * Type token for toArray; an empty result returns this shared array itself.
  */
 private static final MailMessage[] NO_MESSAGES=new MailMessage[0];

 /**
  * An AND SearchKeyList: each key in turn removes non-matching messages from the
  * survivors. A message whose match throws is dropped, and the error is recorded on the top-level
  * key instead of aborting the search.
  */
 public MailMessage[] search(SearchKey key) throws MailException {
  MailMessage[] msgs=getMessages();
  List list=new ArrayList(msgs.length);
  if(key instanceof SearchKeyList && key.getType()==SearchKeyList.AND) {
   // Starts from every entry, expunged ones included; an AND list with no keys filters nothing, so
   // all entries come back.
   for(int i=0, n=msgs.length; i<n; i++) {
    list.add(msgs[i]);
   }
   Iterator it=((SearchKeyList)key).getKeys();
   while(it.hasNext()) {
    SearchKey k=(SearchKey)it.next();
    Iterator lit=list.iterator();
    while(lit.hasNext()) {
     MailMessage msg=(MailMessage)lit.next();
     try {
      // Expunged messages are dropped by the first key without calling match on them.
      if(msg.isExpunged() || !k.match(msg)) {
       lit.remove();
      }
     } catch(MailException e) {
      key.addError(new MailException("Error while searching message #"+msg.getUID(),e));
      lit.remove();
     }
    }
   }
  } else {
   // Any other key is matched in a single pass; a message whose match throws is left out and its
   // error is added to key.
   for(int i=0, n=msgs.length; i<n; i++) {
    MailMessage msg=msgs[i];
    try {
     if(!msg.isExpunged() && key.match(msg)) {
      list.add(msg);
     }
    } catch(MailException e) {
     key.addError(new MailException("Error while searching message #"+msg.getUID(),e));
    }
   }
  }
  return (MailMessage[])list.toArray(NO_MESSAGES);
 }

 public abstract void handleMailEvent(MailEvent event) throws MailException;

 public String toString() {
  return getFullName();
 }

 /**
  * Case-insensitive full-name order, so "INBOX" and "Inbox" compare equal; a non-MailFolder
  * argument throws ClassCastException.
  */
 public int compareTo(Object o) {
  return String.CASE_INSENSITIVE_ORDER.compare(getFullName(),((MailFolder)o).getFullName());
 }

 protected MailStore getMailStore() {
  return store;
 }

 protected final void dispatchMailEvent(MailEvent event) {
  store.dispatchMailEvent(event);
 }

 /**
  * If the folder is still open when collected, it is closed with clearRecent false.
  */
 protected void finalize() throws Throwable {
  if(isOpen()) {
   close(false);
  }
 }
}
