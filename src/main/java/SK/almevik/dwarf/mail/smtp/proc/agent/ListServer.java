package SK.almevik.dwarf.mail.smtp.proc.agent;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.SMTPMessage;
import SK.almevik.dwarf.mail.smtp.SMTPUtils;
import SK.almevik.dwarf.mail.smtp.proc.MailAgent;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.Preprocessing;
import SK.almevik.dwarf.mail.smtp.proc.filter.HostIsLocal;
import SK.almevik.dwarf.mail.smtp.proc.filter.RecipientIs;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.main.CommandException;
import SK.almevik.dwarf.utils.io.SafeLineReader;
import SK.almevik.dwarf.utils.io.SafePrintWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.Subject;

/***
 *  A mailing list server.
 */
public abstract class ListServer extends MailAgent implements Preprocessing {

  private String name;
  private String domain;
  private String description;
  private String helpURL;
  private String subscribeURL;
  private String unsubscribeURL;
  private String[] maintainers;
  private String password;
  private boolean open;
  private boolean allowLocalPosting;
  private boolean protectList;
  private boolean replyToSender;
  private boolean notifyRejected = true;
  private String listId;
  private String listAddr;
  private String requestAddr;


  /**
   *  Creates a new mailing list server object.
   *
   *@param  name the name of the list server agent
   */
  public ListServer(String name) {
    super(name);
  }


  /**
   *  Sets the name assigned to this list server.
   *
   *@param  name the name assigned to this list server
   */
  public void setName(String name) {
    this.name = name;
  }


  /**
   *  Sets the domain where this list server runs.
   *
   *@param  domain the name of the domain
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }


  /**
   *  Sets the list description.
   *
   *@param  description the list description
   */
  public void setDescription(String description) {
    this.description = description;
  }


  /**
   *  Sets the URL of the help information.
   *
   *@param  url the URL of the help information
   */
  public void setHelpURL(String url) {
    this.helpURL = url;
  }


  /**
   *  Sets the subscription URL.
   *
   *@param  url the subscription URL
   */
  public void setSubscribeURL(String url) {
    this.subscribeURL = url;
  }


  /**
   *  Sets the unsubscription URL.
   *
   *@param  url the unsubscription URL
   */
  public void setUnsubscribeURL(String url) {
    this.unsubscribeURL = url;
  }


  /**
   *  Sets the list of email addresses of the list maintainers.
   *
   *@param  addresses the list maintainers
   */
  public void setMaintainers(String[] addresses) {
    this.maintainers = addresses;
  }


  /**
   *  Sets the list maintenance password.
   *
   *@param  password the list maintenance password
   */
  public void setPassword(String password) {
    this.password = password;
  }


  /**
   *  Enables or disables mailing list accessibility to non-registered users.
   *
   *@param  enable if this mailing list is open to the world
   */
  public void setOpen(boolean enable) {
    this.open = enable;
  }


  /**
   *  Enables or disables posting to the mailing list from local users.
   *
   *@param  enable if local users may post to this mailing list
   */
  public void setAllowLocalPosting(boolean enable) {
    this.allowLocalPosting = enable;
  }


  /**
   *  Enables protection of the mailing list.
   *
   *@param  enable if the mailing list is protected
   */
  public void setProtectList(boolean enable) {
    this.protectList = enable;
  }


  /**
   *  Enables Reply-To: header which targets the posting author.
   *
   *@param  enable if the Reply-To: header should target the posting author
   */
  public void setReplyToSender(boolean enable) {
    this.replyToSender = enable;
  }


  /**
   *  Enables notification to the sender in case of command rejection.
   *
   *@param  enable if sender's address should be discovered in case of command
   *      rejection
   */
  public void setNotifyRejected(boolean enable) {
    this.notifyRejected = enable;
  }


  /**
   *  Initializes this service prior to usage.
   *
   *@param  parent the parent of this service
   *@throws  ServiceException if this service cannot be initialized
   *@see  #addService(Service)
   */
  public void init(Server parent) throws ServiceException {
    this.listId = description + " <" + name + "." + domain + ">";
    this.listAddr = name + "@" + domain;
    this.requestAddr = name + "-request@" + domain;
    this.addService(new HostIsLocal("$HostIsLocal"));
    RecipientIs filter = new RecipientIs("$RecipientIs");
    filter.setCondition(listAddr + "," + requestAddr);
    this.addService(filter);
    this.addService(new Command("list"));
    super.init(parent);
    if (helpURL == null) {
      helpURL = "mailto:" + requestAddr + "?body=help";
    }
    if (subscribeURL == null) {
      subscribeURL = "mailto:" + requestAddr + "?body=subscribe%20FullName";
    }
    if (unsubscribeURL == null) {
      unsubscribeURL = "mailto:" + requestAddr + "?body=unsubscribe";
    }
    if (password == null || password.length() == 0) {
      throw new ServiceException("No list maintenance password defined");
    }
  }


  /**
   *  Initializes this mail agent prior to usage. Called when the agent context
   *  is assigned to this mail agent.
   *
   *@param  context the mail agent context
   *@exception  MailException if this mail agent cannot be initialized
   */
  protected void init(MailAgentContext context) throws MailException {
    super.init(context);
    MailFolder folder = context.getMailStore(listAddr).getDefaultFolder(name);
    folder = folder.getFolder("INBOX");
    if (!folder.exists()) {
      folder.create();
    }
  }


  /**
   *  Processes incoming messages just before delivery.
   *
   *@param  message the incoming message to process
   *@param  recipients a collection of recipients of the message in raw
   *      addresses of the <code> Recipient</code> objects
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  protected void preprocess(MailAgentMessage message, Collection recipients)
      throws IOException, MailException {
    // server should be single recipient only
    Recipient rcpt = (Recipient) recipients.iterator().next();
    rcpt.finish(Recipient.DELIVERED, "2.1.5", "Delivered to list server");
    // get message details
    String from = message.getFrom();
    if (from.length() == 0 || from.equals(requestAddr)) {
      // discard MAILER-DAEMON bounces
      // prevent bot looping
      return;
    }
    String address = rcpt.getAddress().toLowerCase();
    // determine message type
    if (address.indexOf("-request", name.length()) > 0) {
      // store message to mailbox
      context.storeMessage(listAddr, "request", from, message.getInputStream());
      String command = null;
      MimePart part = message.getMimePart();
      // process In-Reply-To: and References: headers
      String id = part.getHeader("In-Reply-To", null);
      if (id == null) {
        id = part.getHeader("References", null);
      }
      if (id != null) {
        id = id.trim();
        if (id.startsWith("<subscribe.") || id.startsWith("<unsubscribe.")) {
          // command will be extracted from In-Reply-To/References headers
          command = "confirm";
        }
      }
      if (command == null) {
        // extract command from message body
        command = getFirstLine(message);
        if (command == null) {
          command = "";
        }
      }
      // determine desired action (use only first word from line)
      StringTokenizer st = new StringTokenizer(command, " ");
      String s = (st.hasMoreTokens() ? st.nextToken().trim().toLowerCase() : "");
      if (s.equalsIgnoreCase("help")) {
        // send help information to user
        help(message);
      } else if (s.equalsIgnoreCase("list")) {
        // list subscribers
        list(message);
      } else if (s.equalsIgnoreCase("subscribe")) {
        // subscribe user to the list
        subscribe(message, st);
      } else if (s.equalsIgnoreCase("unsubscribe")) {
        // unsubscribe user from the list
        unsubscribe(message);
      } else if (s.equalsIgnoreCase("confirm")) {
        // perform requested action
        confirm(message, id);
      } else {
        // don't understand, forward it to administrators
        command = "notify";
        notify(message);
      }
      if (Log.getDebug("smtp")) {
        log(Service.LOG_DEBUG, "Request for list server [from=<" + from + ">, list=" + name + "@" + domain + ", command=\"" + command + "\"]");
      }
    } else {
      // distribute message to subscribers
      distribute(message, recipients);
    }
  }


  /**
   *  Registers new subscriber.
   *
   *@param  subscriber the subscriber to register
   *@exception  MailException if the list server cannot be modified
   *@see  Subscriber
   *@see  #removeSubscriber(Subscriber)
   */
  protected abstract void addSubscriber(Subscriber subscriber)
      throws MailException;


  /**
   *  Modifies existing subscriber details.
   *
   *@param  subscriber the modified subscriber
   *@exception  MailException if the list server cannot be modified
   *@see  Subscriber
   */
  protected abstract void updateSubscriber(Subscriber subscriber)
      throws MailException;


  /**
   *  Unregisters existing subscriber. It doesn't matter if the subscriber
   *  doesn't exist.
   *
   *@param  subscriber the subscriber to unregister from list
   *@exception  MailException if this list server cannot be modified
   *@see  #addSubscriber(Subscriber)
   */
  protected abstract void removeSubscriber(Subscriber subscriber)
      throws MailException;


  /**
   *  Retrives the subscriber from the list of subscribers.
   *
   *@param  address the subscriber's email address
   *@return  the subscriber or <code> null</code> if subscriber not found
   *@exception  MailException if the list is not accessible
   *@see  Subscriber
   */
  protected abstract Subscriber getSubscriber(String address)
      throws MailException;


  /**
   *  Gets the list of all subscribers (active and inactive).
   *
   *@return  a collection of <code> Subscriber</code> objects
   *@exception  MailException if the list is not accessible
   *@see  Subscriber
   */
  protected abstract Collection getSubscribers() throws MailException;


  /**
   *  Gets the first non-blank line from the message body.
   *
   *@param  msg the message to get the first line in its body
   *@return  the first non-blank line from the message body or <code> null
   *      </code>
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if the message body cannot be accessed
   */
  private String getFirstLine(MailAgentMessage msg)
      throws IOException, MailException {
    String cmd = null;
    MimePart part = msg.getMimePart();
    SafeLineReader in = null;
    try {
      in = new SafeLineReader(part.getDecodedInputStream(), false, 1024, "ISO8859_1");
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0) {
          cmd = line;
          break;
        }
      }
    } finally {
      try {
        in.close();
      } catch (Exception e) {
        // ignore
      }
    }
    return cmd;
  }


  ///////////////////////////////////////////////////////////////////////////////
  //Mailing list command processing

  /**
   *  Responds to the request for list help (<code> help</code> command).
   *
   *@param  msg the request message
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void help(MailAgentMessage msg) throws IOException, MailException {
    MimePart part = msg.getMimePart();
    String from = part.getHeader("From", null);
    String subject = "Request for list help";
    String[] rcpts = new String[]{from};
    Map variables = getCommonVariables();
    sendMessage(null, from, rcpts, subject, "help", variables);
  }


  /**
   *  Sends list of list subscribers to the request sender (<code> list</code>
   *  command).
   *
   *@param  msg the request message
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void list(MailAgentMessage msg) throws IOException, MailException {
    MimePart part = msg.getMimePart();
    String from = part.getHeader("From", null);
    String subject = "Request for list subscribers";
    String[] rcpts = new String[]{from};
    Map variables = getCommonVariables();
    if (!protectList) {
      boolean pass = open;
      if (!pass) {
        // check if sender is in the list of subscribers
        Subscriber sub = getSubscriber(msg.getFrom());
        pass = (sub != null && sub.isActive());
      }
      if (pass) {
        sendMessage(null, from, rcpts, subject, "list", variables);
      } else {
        variables.put("reason", "Only subscribed users may issue the LIST command");
        forwardMessage(from, rcpts, subject, "reject", variables, part);
      }
    } else {
      variables.put("reason", "The LIST command is not available for this mailing list");
      forwardMessage(from, rcpts, subject, "reject", variables, part);
    }
  }


  /**
   *  Performs subscription of sending user (<code> subscribe</code> command).
   *  It responds to the request with an instruction to confirm the
   *  subscription.
   *
   *@param  msg the request message
   *@param  st tokenized command (command arguments only)
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void subscribe(MailAgentMessage msg, StringTokenizer st)
      throws IOException, MailException {
    MimePart part = msg.getMimePart();
    String from = part.getHeader("From", null);
    String subject = "Request for list subscription";
    String[] rcpts = new String[]{msg.getFrom()};
    Map variables = getCommonVariables();
    String address = msg.getFrom();
    variables.put("address", address);
    String name = "";
    while (st.hasMoreTokens()) {
      name += " " + st.nextToken();
    }
    name = name.trim();
    variables.put("personal_name", name);
    if (name.length() == 0) {
      variables.put("reason", "No personal name specified");
      forwardMessage(from, rcpts, subject, "reject", variables, part);
    } else {
      // add subscriber to list
      Subscriber sub = getSubscriber(address);
      if (sub != null && sub.isActive()) {
        variables.put("reason", "Address is already subscribed");
        forwardMessage(from, rcpts, subject, "reject", variables, part);
      } else {
        if (sub == null) {
          // create new subscriber
          sub = new Subscriber(address, name, null);
        }
        // set new token for confirmation and add to list
        sub.newToken();
        addSubscriber(sub);
        // send confirmation
        sendMessage("subscribe." + sub.getToken(), from, rcpts, subject, "subscribe", variables);
      }
    }
  }


  /**
   *  Removes user from the mailing list (<code> unsubscribe</code> command).
   *
   *@param  msg the request message
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void unsubscribe(MailAgentMessage msg)
      throws IOException, MailException {
    MimePart part = msg.getMimePart();
    String from = part.getHeader("From", null);
    String subject = "Request for list unsubscription";
    String[] rcpts = new String[]{msg.getFrom()};
    Map variables = getCommonVariables();
    String address = msg.getFrom();
    variables.put("address", address);
    Subscriber sub = getSubscriber(address);
    if (sub != null && sub.isActive()) {
      // set new token for confirmation and update subscriber details
      sub.newToken();
      updateSubscriber(sub);
      // send confirmation
      variables.put("personal_name", sub.getName());
      sendMessage("unsubscribe." + sub.getToken(), from, rcpts, subject, "unsubscribe", variables);
    } else {
      variables.put("reason", "Address is not subscribed");
      forwardMessage(from, rcpts, subject, "reject", variables, part);
    }
  }


  /**
   *  Confirms subscription or unsubscription request (<code> confirm
   *  </code> "command").
   *
   *@param  msg the request message
   *@param  id the confirmation token of the message
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   *@see  #subscribe(MailAgentMessage,java.util.StringTokenizer)
   *@see  #unsubscribe(MailAgentMessage)
   */
  private void confirm(MailAgentMessage msg, String id)
      throws IOException, MailException {
    MimePart part = msg.getMimePart();
    String from = part.getHeader("From", null);
    String[] rcpts = new String[]{from};
    Map variables = getCommonVariables();
    String address = msg.getFrom();
    variables.put("address", address);
    boolean subscription = (id.charAt(1) == 's');
    int index = id.indexOf('.');
    int end = id.indexOf('.', index + 1);
    String token = (end > index ? id.substring(index + 1, end) : null);
    String subject = "Request for list " + (subscription ? "" : "un") + "subscribtion";
    String template = (subscription ? "subscribed" : "unsubscribed");
    // process subscription confirmation
    Subscriber sub = getSubscriber(address);
    if (sub != null) {
      // check if confirmation token is valid
      variables.put("personal_name", sub.getName());
      if (token != null && token.equals(sub.getToken())) {
        // perform desired action
        if (subscription) {
          sub.setActive(true);
          updateSubscriber(sub);
        } else {
          removeSubscriber(sub);
        }
        // send success message
        sendMessage(null, from, rcpts, subject, template, variables);
      } else {
        variables.put("reason", "Invalid confirmation reply");
        forwardMessage(from, rcpts, subject, "reject", variables, msg.getMimePart());
      }
    } else {
      variables.put("reason", "No subscription pending for this address");
      forwardMessage(from, rcpts, subject, "reject", variables, msg.getMimePart());
    }
  }


  /**
   *  Notifies list maintainers about command not understandable by the list
   *  agent.
   *
   *@param  msg the request message
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void notify(MailAgentMessage msg) throws IOException, MailException {
    MimePart part = msg.getMimePart();
    String from = part.getHeader("From", null);
    String to = (notifyRejected ? from : "undisclosed-recipients:;");
    String[] rcpts = (notifyRejected ? new String[]{msg.getFrom()} : new String[0]);
    String subject = "Fwd: " + part.getHeader("Subject", null);
    Map variables = getCommonVariables();
    forwardMessage(to, rcpts, subject, "request", variables, part);
  }


  ///////////////////////////////////////////////////////////////////////////////
  //Distribution processing

  /**
   *  Distributes message to the subscribers list.
   *
   *@param  msg the posted message to be distributed
   *@param  recipients a collection of recipients of the message in raw
   *      addresses of the <code> Recipient</code> objects
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void distribute(MailAgentMessage msg, Collection recipients)
      throws IOException, MailException {
    MimePart part = msg.getMimePart();
    // check if sender can post to the list
    boolean pass = open || (allowLocalPosting &&
        context.isLocalUser(msg.getFrom()));
    if (!pass) {
      // check if sender is in the list of subscribers
      Subscriber sub = getSubscriber(msg.getFrom());
      pass = (sub != null && sub.isActive());
    }
    // check the message is plain text
    boolean plain = part.isMimeType("text/plain");
    // do message distribution or reject the posting
    if (pass && plain) {
      // distribute message
      String date = part.getHeader("Date", null);
      String from = part.getHeader("From", null);
      String to = part.getHeader("To", null);
      String subject = part.getHeader("Subject", null);
      if (subject == null) {
        subject = "";
      }
      // get list of all active recipients
      List list = new ArrayList();
      for (Iterator it = getSubscribers().iterator(); it.hasNext(); ) {
        Subscriber s = (Subscriber) it.next();
        if (s.isActive()) {
          list.add(s.getAddress());
        }
      }
      String[] rcpts = (String[]) list.toArray(new String[list.size()]);
      // redirect the message
      redirectMessage(date, from, to, rcpts, subject, null, null, part);
    } else {
      // reject the posting
      String to = part.getHeader("From", null);
      String subject = "Request for list posting";
      String[] rcpts = new String[]{to};
      Map variables = getCommonVariables();
      variables.put("address", msg.getFrom());
      if (!pass) {
        variables.put("reason", "Your address is not subscribed to this list");
      } else {
        variables.put("reason", "Only plain text messages are allowed");
      }
      forwardMessage(to, rcpts, subject, "reject", variables, part);
    }
  }


  ///////////////////////////////////////////////////////////////////////////////
  //Message communication

  /**
   *  Sends generated message as an existing mailbox.
   *
   *@param  token unique confirmation token or <code> null</code> if this
   *      message doesn't contain confirmation
   *@param  to value of the <code> To</code> header of the redirected message
   *@param  recipients list of all recipient addresses of the message
   *@param  subject value of the <code> Subject</code> header of the redirected
   *      message
   *@param  template message template to use for information purposes
   *@param  variables parameters that will be used in the template
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   *@see  #getCommonVariables()
   */
  private void sendMessage(String token, String to, String[] recipients,
                           String subject, String template, Map variables)
      throws IOException, MailException {
    postMessage(null, token, null, to, false, recipients, subject, template, variables, null, "reply");
  }


  /**
   *  Redirects message to the mailing list.
   *
   *@param  date original date of the posted message
   *@param  from author of the posted message
   *@param  to value of the <code> To:</code> header of the redirected message
   *@param  recipients list of all recipient addresses of the message
   *@param  subject value of the <code> Subject</code> header of the redirected
   *      message
   *@param  template message template to extract from the original message body
   *      parts of the <code> part</code>
   *@param  variables parameters that will be used in the template
   *@param  part message part with the template to extract appropriated content
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void redirectMessage(String date, String from, String to,
                               String[] recipients, String subject,
                               String template, Map variables, MimePart part)
      throws IOException, MailException {
    postMessage(date, null, from, to, true, recipients, subject, template, variables, part, "INBOX");
  }


  /**
   *  Posts message to the mailing list.
   *
   *@param  date original date of the originally posted message or <code> null
   *      </code> for the generated message
   *@param  token unique confirmation token or <code> null</code> if this
   *      message doesn't contain confirmation
   *@param  from author of the posted message or <code> null</code> for
   *      generated message
   *@param  to value of the <code> To:</code> header of the redirected message
   *@param  replyTo if the Reply-To: header should be present
   *@param  recipients list of all recipient addresses of the message
   *@param  subject value of the <code> Subject</code> header of the posted
   *      message
   *@param  template message template to extract from the original message body
   *      parts of the <code> part</code>
   *@param  variables parameters that will be used in the template
   *@param  part message part with the template to extract appropriated content
   *@param  folder mailbox folder to store the message
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   */
  private void postMessage(String date, String token, String from, String to,
                           boolean replyTo, String[] recipients, String subject,
                           String template, Map variables, MimePart part,
                           String folder)
      throws IOException, MailException {
    File file = null;
    try {
      file = File.createTempFile("qmf", null);
      SMTPMessage msg = context.getMessageInstance();
      // build message description
      msg.setFrom(requestAddr);
      OutputStream out = new FileOutputStream(file);
      SafePrintWriter pw = new SafePrintWriter(out, false, "ISO8859_1", "\r\n");
      pw.println("Date: " + (date != null ? date : SMTPUtils.formatSMTPDate(new Date())));
      String id = msg.getSMTPid() + "@" + context.getHostName();
      if (token != null) {
        id = token + "." + id;
      }
      pw.println("Message-Id: <" + id + ">");
      pw.println("From: " + (from != null ? from : description + " <" + requestAddr + ">"));
      pw.println("Sender: " + requestAddr);
      pw.println("To: " + to);
      if (part != null) {
        String s = part.getHeader("Cc", null);
        if (s != null) {
          pw.println("Cc: " + s);
        }
      }
      pw.println("Subject: " + subject);
      if (replyTo && !replyToSender) {
        pw.println("Reply-To: " + description + " <" + listAddr + ">");
      }
      pw.println("Errors-To: " + requestAddr);
      pw.println("List-Id: " + listId);
      pw.println("List-Help: <" + helpURL + ">");
      pw.println("List-Owner: <mailto:" + requestAddr + ">");
      pw.println("List-Post: <mailto:" + listAddr + ">");
      pw.println("List-Subscribe: <" + subscribeURL + ">");
      pw.println("List-Unsubscribe: <" + unsubscribeURL + ">");
      if (part != null) {
        String s = part.getHeader("In-Reply-To", null);
        if (s != null) {
          pw.println("In-Reply-To: " + s);
        }
        s = part.getHeader("References", null);
        if (s != null) {
          pw.println("References: " + s);
        }
      }
      pw.println("Mime-Version: 1.0");
      String s = null;
      if (part != null) {
        s = part.getHeader("Content-Type", null);
      }
      if (s == null) {
        s = "text/plain; charset=us-ascii";
      }
      pw.println("Content-Type: " + s);
      s = null;
      if (part != null) {
        s = part.getHeader("Content-Transfer-Encoding", null);
      }
      if (s == null) {
        s = "7bit";
      }
      pw.println("Content-Transfer-Encoding: " + s);
      if (part != null && part.getHeader("Message-Id", null) != null) {
        pw.println("X-Original-Message-Id: " + part.getHeader("Message-Id", null));
      }
      pw.println();
      pw.flush();
      // generate message body
      InputStream in = null;
      if (template != null) {
        // generate body from template
        in = ClassLoader.getSystemResourceAsStream(
            "META-INF/list/" + template);
        TemplateReader reader =
            new TemplateReader(new InputStreamReader(in), variables);
        while ((id = reader.readLine()) != null) {
          pw.println(id);
        }
        in.close();
      } else {
        // extract appropriate mime part from the message
        try {
          in = part.getContentInputStream();
          byte[] buff = new byte[512];
          int read;
          while ((read = in.read(buff)) >= 0) {
            out.write(buff, 0, read);
          }
          out.flush();
        } finally {
          try {
            in.close();
          } catch (Exception e) {
            // ignore
          }
        }
      }
      pw.flush();
      pw.close();
      // send message to recipients
      in = null;
      try {
        in = new FileInputStream(file);
        msg.setContent(in);
      } finally {
        try {
          in.close();
        } catch (Exception e) {
          // ignore
        }
      }
      Set rcpts = new HashSet();
      for (int i = 0; i < recipients.length; i++) {
        rcpts.add(new Recipient(recipients[i]));
      }
      if (maintainers != null) {
        for (int i = 0; i < maintainers.length; i++) {
          rcpts.add(new Recipient(maintainers[i]));
        }
      }
      context.sendMessage(msg, rcpts);
      // put message to specified folder
      if (folder != null) {
        context.storeMessage(listAddr, folder, requestAddr, new FileInputStream(file));
      }
    } finally {
      if (file != null) {
        file.delete();
      }
    }
  }


  /**
   *  Forwards the message to request maintainer with additional explanation.
   *
   *@param  to value of the <code> To</code> header of the redirected message
   *@param  recipients list of all recipient addresses of the message
   *@param  subject value of the <code> Subject</code> header of the redirected
   *      message
   *@param  template message template to use for information purposes
   *@param  variables parameters that will be used in the template
   *@param  part message part with the template to extract appropriated content
   *@exception  IOException if an I/O error occurs
   *@exception  MailException if a mail processing/delivery error occurs
   *@see  #getCommonVariables()
   */
  private void forwardMessage(String to, String[] recipients, String subject,
                              String template, Map variables, MimePart part)
      throws IOException, MailException {
    File file = null;
    try {
      file = File.createTempFile("qmf", null);
      SMTPMessage msg = context.getMessageInstance();
      // build message description
      msg.setFrom(requestAddr);
      OutputStream out = new FileOutputStream(file);
      SafePrintWriter pw = new SafePrintWriter(out, false, "ISO8859_1", "\r\n");
      String boundary = "--=_NextPart_" + System.currentTimeMillis() + "_" + out.hashCode();
      pw.println("Date: " + SMTPUtils.formatSMTPDate(new Date()));
      pw.println("Message-Id: <" + msg.getSMTPid() + "@" + context.getHostName() + ">");
      pw.println("From: " + description + " <" + requestAddr + ">");
      pw.println("Sender: " + requestAddr);
      pw.println("To: " + to);
      pw.println("Subject: " + subject);
      pw.println("Errors-To: " + requestAddr);
      pw.println("List-Id: " + listId);
      pw.println("List-Help: <" + helpURL + ">");
      pw.println("List-Owner: <mailto:" + requestAddr + ">");
      pw.println("List-Post: <mailto:" + listAddr + ">");
      pw.println("List-Subscribe: <" + subscribeURL + ">");
      pw.println("List-Unsubscribe: <" + unsubscribeURL + ">");
      pw.println("Mime-Version: 1.0");
      pw.println("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"");
      pw.println();
      // generate explanatory message part
      pw.println("--" + boundary);
      pw.println("Content-Type: text/plain; charset=us-ascii");
      pw.println("Content-Description: List Server Message");
      pw.println();
      InputStream in = ClassLoader.getSystemResourceAsStream(
          "META-INF/list/" + template);
      TemplateReader reader =
          new TemplateReader(new InputStreamReader(in), variables);
      String line;
      while ((line = reader.readLine()) != null) {
        pw.println(line);
      }
      in.close();
      // extract and append original message
      pw.println("--" + boundary);
      pw.println("Content-Type: message/rfc822");
      pw.println("Content-Description: Original Message");
      pw.println();
      pw.flush();
      in = null;
      try {
        in = part.getRawInputStream();
        byte[] buff = new byte[1024];
        int read;
        while ((read = in.read(buff)) >= 0) {
          out.write(buff, 0, read);
        }
        out.flush();
      } finally {
        try {
          in.close();
        } catch (Exception e) {
          // ignore
        }
      }
      pw.println();
      pw.println("--" + boundary + "--");
      pw.flush();
      pw.close();
      // send message to recipients
      in = null;
      try {
        in = new FileInputStream(file);
        msg.setContent(in);
      } finally {
        try {
          in.close();
        } catch (Exception e) {
          // ignore
        }
      }
      Set rcpts = new HashSet();
      for (int i = 0; i < recipients.length; i++) {
        rcpts.add(new Recipient(recipients[i]));
      }
      if (maintainers != null) {
        for (int i = 0; i < maintainers.length; i++) {
          rcpts.add(new Recipient(maintainers[i]));
        }
      }
      context.sendMessage(msg, rcpts);
      // put message to folder
      context.storeMessage(listAddr, "error-reply", requestAddr, new FileInputStream(file));
    } finally {
      if (file != null) {
        file.delete();
      }
    }
  }


  ///////////////////////////////////////////////////////////////////////////////
  //Auxiliary methods

  /**
   *  Prepares common variables for message generation.
   *
   *@return  a map with common variables
   */
  private Map getCommonVariables() {
    Map map = new HashMap();
    map.put("name", name);
    map.put("description", description);
    map.put("list_address", listAddr);
    map.put("request_address", requestAddr);
    map.put("help_url", helpURL);
    map.put("subscribe_url", subscribeURL);
    map.put("unsubscribe_url", unsubscribeURL);
    map.put("domain", domain);
    return map;
  }


  /**
   *  Template reader which fills variables labeled "$$" into the message body.
   */
  private class TemplateReader {

    private BufferedReader in;
    private Map variables;


    public TemplateReader(Reader in, Map variables) {
      this.in = new BufferedReader(in);
      this.variables = variables;
    }


    public String readLine() throws IOException, MailException {
      String line = in.readLine();
      if (line != null && line.indexOf("$$") != -1) {
        StringBuffer sb = new StringBuffer(line.length());
        for (StringTokenizer st = new StringTokenizer(line, "$$");
            st.hasMoreTokens(); ) {
          String s = st.nextToken();
          if (variables.containsKey(s)) {
            sb.append(variables.get(s));
          } else if (s.equals("list")) {
            for (Iterator it = getSubscribers().iterator(); it.hasNext(); ) {
              sb.append(it.next()).append("\r\n");
            }
          } else {
            sb.append(s);
          }
          line = sb.toString();
        }
      }
      return line;
    }

  }
  ///////////////////////////////////////////////////////////////////////////////
  //Static interface

  /**
   *  List subscriber data bean.
   */
  public static class Subscriber implements java.io.Serializable {

    private static final long serialVersionUID = 18349034891000812L;

    protected String address;
    protected String name;
    protected String password;
    protected String token;
    protected boolean active;


    /**
     *  Creates a new subscriber data object.
     *
     *@param  address the subscriber's email address
     *@param  name the subscriber's personal name
     */
    public Subscriber(String address, String name, String password) {
      this.address = address;
      this.name = name;
      this.password = password;
    }


    /**
     *  Gets the subscriber's email address.
     *
     *@return  the subscriber's email address
     */
    public String getAddress() {
      return address;
    }


    /**
     *  Gets the name assigned to the subscriber.
     *
     *@return  the name assigned to the subscriber
     */
    public String getName() {
      return name;
    }


    public String getPassword() {
      return password;
    }


    /** Gets the confirmation token set to this subscriber. */
    public String getToken() {
      return token;
    }


    /**
     *  Tests if this subscriber is active. Inactive subscribers will not obtain
     *  posted messages but are kept in the list.
     *
     *@return  <code> true</code> if this subscriber is active
     */
    public boolean isActive() {
      return active;
    }


    /**
     *  Generates string representation of the subscriber data. The format of the
     *  result is <code> <em>active_status</em> &lt;<em>email_address</em>&gt;
     *  <em>personal_name</em></code>.
     *
     *@return  string representation of this subscriber
     */
    public String toString() {
      return (active ? "+" : "-") + " <" + address + "> " + name;
    }


    /** Sets the subscriber's active status to the specified value. */
    protected void setActive(boolean enable) {
      active = enable;
    }


    /** Sets the password used for subscription management. */
    protected void setPassword(String password) {
      this.password = password;
    }


    /** Sets the new confirmation token. */
    protected void newToken() {
      long now = System.currentTimeMillis();
      this.token = (new SecureRandom().nextLong() & Long.MAX_VALUE) + "_" + now;
    }


    /**
     *  Gets the time the confirmation token was issued.
     *
     *@return  the time the token was issued or -1 if there is no pending token
     */
    protected long getTokenCreationTime() {
      if (token == null) {
        return -1L;
      } else {
        return Long.parseLong(token.substring(token.indexOf('_') + 1));
      }
    }

  }


  /**
   *  <code>Command</code> for list management through local command console.
   */
  public static class Command extends SK.almevik.dwarf.main.Command {

    public Command(String name) {
      super(name);
    }


    public String getDescription() {
      return "manages the list server subscriptions";
    }


    public void printHelp(PrintWriter out) {
      out.println(getDescription());
      out.println();
      out.println("usage:");
      out.println("> list subscribe address name");
      out.println("> list unsubscribe address");
      out.println("> list activate address");
      out.println("> list deactivate address");
      out.println("> list subscribers");
    }


    public void init(Server parent) throws ServiceException {
      if (!(parent instanceof ListServer)) {
        throw new IllegalServiceClassException(ListServer.class);
      }
      super.init(parent);
    }


    protected void execute(Subject subject, Service service, String[] args, Writer out) throws CommandException {
      if (args.length > 0) {
        ListServer server = (ListServer) parent;
        try {
          if ("subscribe".equals(args[0])) {
            // subscribe user
            if (args.length < 3) {
              throw new CommandException("Invalid number of arguments");
            }
            PrintWriter pw = new PrintWriter(out, true);
            String addr = args[1];
            String name = args[2];
            for (int i = 3; i < args.length; i++) {
              name += ' ' + args[i];
            }
            Subscriber sub = server.getSubscriber(addr);
            if (sub != null && sub.isActive()) {
              pw.println("Address " + addr + " is already subscribed");
            } else {
              sub = new Subscriber(addr, name, null);
              sub.newToken();
              sub.setActive(true);
              server.addSubscriber(sub);
              pw.println("Address " + addr + " has been added to the list of subscribers");
            }
          } else if ("unsubscribe".equals(args[0])) {
            // unsubscribe user
            if (args.length < 2) {
              throw new CommandException("Invalid number of arguments");
            }
            PrintWriter pw = new PrintWriter(out, true);
            String addr = args[1];
            Subscriber sub = server.getSubscriber(addr);
            if (sub == null) {
              pw.println("Address " + addr + " is not in the list of subscribers");
            } else {
              server.removeSubscriber(sub);
              pw.println("Address " + addr + " has been removed from the list of subscribers");
            }
          } else if ("activate".equals(args[0])) {
            // activate subscriber
            if (args.length < 2) {
              throw new CommandException("Invalid number of arguments");
            }
            PrintWriter pw = new PrintWriter(out, true);
            String addr = args[1];
            Subscriber sub = server.getSubscriber(addr);
            if (sub == null) {
              pw.println("Address " + addr + " is not in the list of subscribers");
            } else if (sub.isActive()) {
              pw.println("Address " + addr + " is active");
            } else {
              sub.setActive(true);
              server.updateSubscriber(sub);
              pw.println("Address " + addr + " has been activated");
            }
          } else if ("deactivate".equals(args[0])) {
            // deactivate subscriber
            if (args.length < 2) {
              throw new CommandException("Invalid number of arguments");
            }
            PrintWriter pw = new PrintWriter(out, true);
            String addr = args[1];
            Subscriber sub = server.getSubscriber(addr);
            if (sub == null) {
              pw.println("Address " + addr + " is not in the list of subscribers");
            } else if (!sub.isActive()) {
              pw.println("Address " + addr + " is not active");
            } else {
              sub.setActive(false);
              server.updateSubscriber(sub);
              pw.println("Address " + addr + " has been deactivated");
            }
          } else if ("subscribers".equals(args[0])) {
            // subscribers list
            PrintWriter pw = new PrintWriter(out, true);
            for (Iterator it = server.getSubscribers().iterator(); it.hasNext(); ) {
              pw.println(it.next());
            }
          } else {
            throw new CommandException("Invalid command argument");
          }
        } catch (MailException e) {
          throw new CommandException(e.getMessage(), e);
        }
      } else {
        throw new CommandException("Invalid number of arguments");
      }
    }

  }
}
