/*
 * Wraps a file folder so that several views, each with its own open flag and mode, share one
 * underlying folder per full name. A name-to-FolderWrapper map holds that folder and a count of
 * open views; the first open opens it and the last close closes it. A default folder and every
 * view reached through it share this map. Operations lock the underlying folder and wrap returned
 * messages in SyncFileMailMessage. Events come from the view, because the wrapped folder's
 * dispatching is switched off.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.event.FolderEvent;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MessageCountEvent;
import SK.almevik.dwarf.mail.store.search.SearchKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class SyncFileMailFolder extends FileMailFolder {
 private MailFolder folder;
 private Map        folders;
 private boolean    opened;
 private int        mode;

 public SyncFileMailFolder(MailFolder folder,Map folders) {
  super(folder.getUser(),folder.getMailStore(),folder.getParent());
  this.folder=folder;
  // The store passes null for a default folder, which starts a new registry.
  this.folders=folders!=null?folders:new HashMap();

  ((FileMailFolder)folder).disableDispatching();
 }

 public String getName() {
  return folder.getName();
 }

 public String getFullName() {
  return folder.getFullName();
 }

 public char getSeparator() {
  return folder.getSeparator();
 }

 public boolean exists() {
  synchronized(folder) {
   return folder.exists();
  }
 }

 public void create() throws MailException {
  synchronized(folder) {
   folder.create();
   dispatchMailEvent(new FolderEvent(this,user,FolderEvent.CREATED));
  }
 }

 public long getNextUID() throws MailException {
  checkOpen();
  synchronized(folder) {
   return folder.getNextUID();
  }
 }

 public long getUIDValidity() throws MailException {
  checkOpen();
  synchronized(folder) {
   return folder.getUIDValidity();
  }
 }

 /**
  * Open counts are kept per folder name. The first view to open opens the shared folder, always
  * READ_WRITE, so a later view can still write. A view gets the mode it asked for unless the
  * shared folder came up read-only. A failed open takes its count back.
  */
 public void open(int mode) throws MailException {
  if(isOpen()) {
   throw new MailException("Folder is open already");
  }
  if(mode!=READ_ONLY && mode!=READ_WRITE) {
   throw new MailException("Invalid mode");
  }
  boolean open=false;
  String name=folder.getFullName();
  // Expects a wrapper for this name that synchronizeFolder has already registered.
  synchronized(folders) {
   FolderWrapper wrapper=(FolderWrapper)folders.get(name);
   // Post-increment test: only the view that moves the count from 0 to 1 opens the shared folder;
   // a second view sees 1 and goes straight to reading the mode.
   open=wrapper.opened++==0;
  }
  if(open) {
   synchronized(folder) {
    try {
     if(!folder.isOpen()) {
      folder.open(READ_WRITE);
     }
    } catch(MailException|RuntimeException e) {
     // In this class the folder lock, when held, is always taken before the folders lock, never
     // the other way round.
     synchronized(folders) { ((FolderWrapper)folders.get(name)).opened--; }
     throw e;
    }
   }
  }
  this.mode=folder.getMode()==READ_ONLY?READ_ONLY:mode;
  opened=true;
  dispatchMailEvent(new FolderEvent(this,user,FolderEvent.OPENED));
 }

 public int getMode() throws MailException {
  checkOpen();
  return mode;
 }

 public boolean isOpen() throws MailException {
  checkExists();
  checkDefault();
  return opened;
 }

 public void renameTo(String name) throws MailException {
  String oldName=getFullName();
  synchronized(folder) {
   folder.renameTo(name);
   // Re-keys the wrapper, with its open count, under the new full name.
   synchronized(folders) { folders.put(getFullName(),folders.remove(oldName)); }
   dispatchMailEvent(new FolderEvent(this,user,FolderEvent.RENAMED,oldName));
  }
 }

 public void delete() throws MailException {
  synchronized(folder) {
   folder.delete();
   dispatchMailEvent(new FolderEvent(this,user,FolderEvent.DELETED));
  }
 }

 public void close(boolean clearRecent) throws MailException {
  checkOpen();

  try {
   boolean close=false;
   String name=folder.getFullName();
   synchronized(folders) {
    FolderWrapper wrapper=(FolderWrapper)folders.get(name);
    // Pre-decrement: only the view that brings the count to 0 closes the shared folder, using its
    // own clearRecent. A count going from 2 to 1 leaves the folder open, and that closer's
    // clearRecent has no effect.
    close=--wrapper.opened==0;
   }
   if(close) {
    synchronized(folder) {
     if(folder.isOpen()) {
      folder.close(clearRecent);
     }
    }
   }
  } finally {
   // The view is marked closed even if closing the shared folder throws, and in that case no
   // CLOSED event is sent.
   opened=false;
  }
  dispatchMailEvent(new FolderEvent(this,user,FolderEvent.CLOSED));
 }

 public MailMessage[] getMessages() throws MailException {
  checkOpen();
  synchronized(folder) {
   return synchronizeMessages(folder.getMessages());
  }
 }

 public MailMessage[] getNewMessages() throws MailException {
  checkOpen();
  synchronized(folder) {
   MailMessage[] messages=synchronizeMessages(folder.getNewMessages());
   // The full list is wrapped as well; an ADDED event is sent only when the new-message array is
   // not empty.
   synchronizeMessages(folder.getMessages());
   if(messages.length>0) {
    dispatchMailEvent(new MessageCountEvent(this,user,MessageCountEvent.ADDED,messages));
   }
   return messages;
  }
 }

 public void copyMessage(MailMessage message) throws IOException,MailException {
  folder.copyMessage(message);
 }

 public void addMessage(long date,Set flags,InputStream in) throws IOException,MailException {
  folder.addMessage(date,flags,in);
 }

 /**
  * Locks both this view and the shared folder; the removed messages go out in one REMOVED event.
  */
 public synchronized MailMessage[] expunge() throws MailException {
  checkOpen();
  checkReadOnly();
  synchronized(folder) {
   MailMessage[] messages=synchronizeMessages(folder.expunge());
   synchronizeMessages(folder.getMessages());
   if(messages.length>0) {
    dispatchMailEvent(new MessageCountEvent(this,user,MessageCountEvent.REMOVED,messages));
   }
   return messages;
  }
 }

 public MailFolder getFolder(String name) throws MailException {
  return synchronizeFolder(folder.getFolder(name));
 }

 public MailFolder[] listFolders(String pattern) throws MailException {
  MailFolder[] folders=folder.listFolders(pattern);
  for(int i=0, n=folders.length; i<n; i++) {
   folders[i]=synchronizeFolder(folders[i]);
  }
  return folders;
 }

 /**
  * The inherited helpers read getMessages() through this view and see wrapped messages; locked
  * calls on the same folder from other views wait until the walk ends.
  */
 public MailMessage getMessage(int number) throws MailException {
  synchronized(folder) {
   return super.getMessage(number);
  }
 }

 public MailMessage getMessage(long uid) throws MailException {
  synchronized(folder) {
   return super.getMessage(uid);
  }
 }

 public int getMessageCount() throws MailException {
  synchronized(folder) {
   return super.getMessageCount();
  }
 }

 public int getMessageCount(MailFlag flag,boolean set) throws MailException {
  synchronized(folder) {
   return super.getMessageCount(flag,set);
  }
 }

 public int getFirstUnseen() throws MailException {
  synchronized(folder) {
   return super.getFirstUnseen();
  }
 }

 public long getSize() throws MailException {
  synchronized(folder) {
   return super.getSize();
  }
 }

 public long getSize(MailFlag flag,boolean set) throws MailException {
  synchronized(folder) {
   return super.getSize(flag,set);
  }
 }

 public void setFlags(MailFlag flag,boolean set) throws MailException {
  synchronized(folder) {
   super.setFlags(flag,set);
  }
 }

 public void setFlags(Set flags) throws MailException {
  synchronized(folder) {
   super.setFlags(flags);
  }
 }

 public MailMessage[] search(SearchKey key) throws MailException {
  synchronized(folder) {
   return super.search(key);
  }
 }

 /**
  * Views ignore incoming mail events.
  */
 public void handleMailEvent(MailEvent event) throws MailException {
 }

 protected void setShared() {
  ((FileMailFolder)folder).setShared();
 }

 protected File getDir() {
  return ((FileMailFolder)folder).getDir();
 }

 protected File getFlagDir() {
  return ((FileMailFolder)folder).getFlagDir();
 }

 private void checkExists() throws MailException {
  if(!exists()) {
   throw new MailException("Folder does not exist");
  }
 }

 /**
  * parent is the wrapped folder's parent, so isOpen and every call that checks it throw on the
  * default folder.
  */
 private void checkDefault() throws MailException {
  if(parent==null) {
   throw new MailException("Illegal operation on default folder");
  }
 }

 private void checkOpen() throws MailException {
  if(!isOpen()) {
   throw new MailException("Folder is not open");
  }
 }

 private void checkReadOnly() throws MailException {
  if(mode==READ_ONLY) {
   throw new MailException("Folder is read-only");
  }
 }

 private static class FolderWrapper {
  public MailFolder folder;
  // number of synchronized views currently holding the shared folder open
  public int opened;

  FolderWrapper(MailFolder folder) {
   this.folder=folder;
  }
 }

 /**
  * The first folder seen for a name is registered, and later lookups drop the new instance in
  * favour of the registered one. Each call still returns a fresh view with its own open state.
  */
 private MailFolder synchronizeFolder(MailFolder folder) throws MailException {
  String name=folder.getFullName();
  synchronized(folders) {
   FolderWrapper wrapper=(FolderWrapper)folders.get(name);
   if(wrapper==null) {
    folders.put(name,new FolderWrapper(folder));
   } else {
    folder=wrapper.folder;
   }
   return new SyncFileMailFolder(folder,folders);
  }
 }

 private MailMessage[] synchronizeMessages(MailMessage[] msgs) {
  for(int i=0, n=msgs.length; i<n; i++) {
   FileMailMessage msg=(FileMailMessage)msgs[i];
   // Writes into the given array in place, and entries that are already wrappers are kept, so
   // repeated calls never wrap a wrapper.
   if(msg.getClass()!=SyncFileMailMessage.class) {
    msgs[i]=new SyncFileMailMessage(this,msg);
   }
  }
  return msgs;
 }
}
