package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.web.Options;

import java.io.IOException;
import java.io.InputStream;

/**
 * Store for user specific information such as mailbox aliases or
 * subscription options.
 *
 */
public interface UserStore
{
  /**
   * Create new user entry in this <code>UserStore</code>.
   *
   * @param user  the name of the user.
   * @throws MailException  if an error occurs while creating the user.
   */
  public void create(String user)
    throws MailException;

  /**
   * Verify if user with the specified name exists in this <code>UserStore</code>.
   *
   * @param user  the name of the user.
   * @throws MailException  if an error occurs while checking the user.
   */
  public boolean exists(String user)
    throws MailException;

  /**
   * Remove the user from this <code>UserStore</code>.
   *
   * @param user  the name of the user.
   * @throws MailException  if an error occurs while removing the user.
   */
  public void remove(String user)
    throws MailException;

  /**
   * Get list of users of this <code>UserStore</code>
   *
   * @return  list of user names.
   */
  public String[] listUsers()
    throws MailException;

  /**
   * Read forwarding e-mail address of the specified user.
   *
   * @param user  the name of the user.
   * @return  list of e-mail addresses to forward messages to, or <code>null</code>
   *          if no forwarding is set for this user.
   * @throws MailException  if an error occurs while reading forwarding address.
   */
  public String[] getForwardAddress(String user)
    throws MailException;


  /**
   * Get the automatic e-mail response for the specified user.
   *
   * @param user  the name of the user.
   * @return  InputStream from which the auto reply response can be read.
   * @throws IOException  on error.
   * @throws MailException  if an error occurs while reading the stream.
   */
  public InputStream getAutoReply(String user)
    throws IOException, MailException;

  /**
   * Check if user subscribed to given mailing list.
   *
   * @param user  the name of the user.
   * @param listname  name of the mailing list.
   * @throws MailException  if an error occurs while reading subscription.
   */
  public boolean hasSubscribed(String user, String listname)
    throws MailException;

  /**
   * Subscribe user to given mailing list.
   *
   * @param user  the name of the user.
   * @param listname  name of the mailing list.
   * @throws MailException  if an error occurs while subscribing user.
   */
  public void subscribe(String user, String listname)
    throws MailException;

  /**
   * Unsubscribe user from given mailing list.
   *
   * @param user  the name of the user.
   * @param listname  name of the mailing list.
   * @throws MailException  if an error occurs while unsubscribing user.
   */
  public void unsubscribe(String user, String listname)
    throws MailException;

  /**
   * Read options for the given user.
   *
   * @param user  the name of the user.
   * @return  the options read from this UserStore.
   * @throws MailException  if an I/O error occurs during the operation.
   */
  public Options readOptions(String user)
    throws MailException;

  /**
   * Store options for the given user.
   *
   * @param user  the name of the user.
   * @param options  the options object to store
   * @throws MailException  if an I/O error occurs during the operation.
   */
  public void storeOptions(String user, Options options)
    throws MailException;
}
