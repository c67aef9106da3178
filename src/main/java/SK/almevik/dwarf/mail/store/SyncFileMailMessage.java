/*
 * Wraps a FileMailMessage for shared views: flag, number, expunge-state and content reads lock on
 * the wrapped message, and each flag change sends a MessageFlagEvent naming the owning view and
 * this wrapper. UID, size, date and the protected file accessors pass straight through without
 * locking.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.store.event.MessageFlagEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

final class SyncFileMailMessage extends FileMailMessage {
 private FileMailMessage message;

 public SyncFileMailMessage(FileMailFolder folder,FileMailMessage message) {
  // folder is the owning view, and it becomes the event source in setFlag.
  super(folder);
  this.message=message;
 }

 public long getUID() {
  return message.getUID();
 }

 public int getNumber() {
  synchronized(message) {
   return message.getNumber();
  }
 }

 public long getSize() throws MailException {
  return message.getSize();
 }

 public long getInternalDate() throws MailException {
  return message.getInternalDate();
 }

 public boolean isExpunged() {
  synchronized(message) {
   return message.isExpunged();
  }
 }

 public boolean isSet(MailFlag flag) throws MailException {
  synchronized(message) {
   return message.isSet(flag);
  }
 }

 public void setFlag(MailFlag flag,boolean set) throws MailException {
  synchronized(message) {
   message.setFlag(flag,set);
   // One event is sent per call, even when the value did not change.
   folder.dispatchMailEvent(new MessageFlagEvent(folder,folder.getUser(),this));
  }
 }

 public InputStream getInputStream() throws IOException,MailException {
  synchronized(message) {
   return message.getInputStream();
  }
 }

 public MimePart getMimePart() throws MailException {
  synchronized(message) {
   return message.getMimePart();
  }
 }

 /**
  * The inherited loop calls this.setFlag for each flag, re-entering the same lock, so one event
  * goes out per flag while the lock is held for the whole set.
  */
 public void setFlags(Set flags,boolean set) throws MailException {
  synchronized(message) {
   super.setFlags(flags,set);
  }
 }

 /**
  * A full replacement sends one event for every known flag.
  */
 public void setFlags(Set flags) throws MailException {
  synchronized(message) {
   super.setFlags(flags);
  }
 }

 public Set getFlags() throws MailException {
  synchronized(message) {
   return message.getFlags();
  }
 }

 public String listFlags() throws MailException {
  synchronized(message) {
   return message.listFlags();
  }
 }

 public String toString() {
  return message.toString();
 }

 protected FileMailMessage newInstance(FileMailFolder folder) throws MailException {
  return message.newInstance(folder);
 }

 protected File getFile() throws MailException {
  return message.getFile();
 }

 protected File getFlagFile() throws MailException {
  return message.getFlagFile();
 }

 protected void setNumber(int number) {
  message.setNumber(number);
 }

 protected void setExpunged() {
  message.setExpunged();
 }

 protected void setMailFlag(MailFlag flag,boolean set) throws MailException {
  message.setMailFlag(flag,set);
 }
}
