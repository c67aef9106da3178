/*
 * Defines a mail store keyed by user: it creates, checks, removes and lists users, hands out each
 * user's default folder, and registers listeners for the events that folders pass to
 * dispatchMailEvent.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MailEventListener;

public interface MailStore {
 public void create(String user) throws MailException;

 public boolean exists(String user) throws MailException;

 public void remove(String user) throws MailException;

 public MailFolder getDefaultFolder(String user) throws MailException;

 public String[] listUsers() throws MailException;

 public void addMailEventListener(MailEventListener listener);

 public void removeMailEventListener(MailEventListener listener);

 public void dispatchMailEvent(MailEvent event);
}
