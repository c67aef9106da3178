/*
 * Hands out one shared default-folder view per user and host, so every caller for that user shares
 * its registry of open counts.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class SyncFileMailStore extends FileMailStore {
 /**
  * Static, so this cache is shared by all store instances in the JVM and is guarded by its own
  * lock.
  */
 private static Map folders;
 private String hostId;

 static {
  folders=new HashMap();
 }

 public SyncFileMailStore(String name) {
  super(name);
 }

 public void init(Server parent) throws ServiceException {
  super.init(parent);
  StringTokenizer st=new StringTokenizer(((MailHost)parent).getHostId(),",");
  // Keeps the first comma-separated token, so "h1,h2" gives "h1"; an id with no token makes
  // nextToken throw NoSuchElementException.
  hostId=st.nextToken();
 }

 public MailFolder getDefaultFolder(String user) throws MailException {
  synchronized(folders) {
   String key=user+"@"+hostId;
   MailFolder folder=(MailFolder)folders.get(key);
   if(folder==null) {
    folder=new SyncFileMailFolder(super.getDefaultFolder(user),null);
    folders.put(key,folder);
   }
   return folder;
  }
 }
}
