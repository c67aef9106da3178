package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimeMessageBuilder;
import SK.almevik.dwarf.mail.smtp.SMTPMessage;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.mail.store.UserStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * MAS runtime representation.
 */
public interface MailAgentContext {

/**
 * Returns the server name.
 * @return server name
 */
public String getHostName();

/**
 * Returns mail store with specified ID.
 *
 * @param mailStoreId mail store id
 * @return mail store
 * @throw MailException if mail store cannot be obtained
 */
public MailStore getMailStore(String mailStoreId) throws MailException;

/**
 * Returns user store with specified ID.
 *
 * @param userStoreId user store id
 * @return user store
 * @throw MailException if user store cannot be obtained
 */
public UserStore getUserStore(String userStoreId) throws MailException;


/**
 * Checks if specified host/domain is local.
 *
 * @param host host name
 * @return true if host is local, false if not
 * @throw MailException if error occured
 */
public boolean isLocalHost(String host) throws MailException;

/**
 * Checks if specified user exists on the server.
 *
 * @param accountname account to be verified
 *
 * @return true, if account exists, false otherwise
 */
public boolean isLocalUser(String accountname) throws MailException;

/**
 * Returns new instance for SMTP message.
 * @return the newly created msg
 * @throws MailException if failed to create new instance
 */
public SMTPMessage getMessageInstance() throws MailException;

/**
 * Sends already built message.
 * All postprocessing filters are applied.
 * @param smsg the message to be sent
 * @param rcpts recipients list
 * @throws MailException if, e.g., postprocessing cancelled delivery
 * @throws IOException on io error
 */
public void sendMessage(SMTPMessage smsg, Collection rcpts) throws IOException, MailException;

/**
 * Sends already built message.
 *
 * @param mib message builder
 * @throws MailException if, e.g., postprocessing cancelled delivery
 * @throws IOException on io error
 */
public void sendMessage(MimeMessageBuilder mib) throws IOException, MailException;

/**
 * Stores message to a specified folder.
 *
 * @param user user id
 * @param folder folder name
 * @param from address representing recipient of the delivery status
 * notification
 * @param data new message data
 * @throws MailException if, e.g., postprocessing cancelled delivery
 * @throws IOException on io error
 */
public void storeMessage(String user, String folder, String from, InputStream data) throws IOException, MailException;
}
