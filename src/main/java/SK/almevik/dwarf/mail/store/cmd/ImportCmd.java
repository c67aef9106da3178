package SK.almevik.dwarf.mail.store.cmd;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailServer;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.mail.utils.CRLFOutputStream;
import SK.almevik.dwarf.main.Command;
import SK.almevik.dwarf.main.CommandException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.security.auth.Subject;

/**
 * Command for importing mail store using JavaMail.
 *
 */
public class ImportCmd
  extends Command
{
  /**
   * Constructor.
   *
   * @param name  the name of the command.
   */
  public ImportCmd(String name)
  {
    super(name);
  }

  /**
   * Get description of the command.
   */
  public String getDescription()
  {
    return "imports the mail store";
  }

  /**
   * Print help for this command to the given PrintWriter.
   *
   * @param out  the PrintWriter to print the help to
   */
  public void printHelp(PrintWriter out)
  {
    out.println(getDescription());
    out.println();
    out.println("usage:");
    out.println("> import user url");
  }

  /**
   * Initialize this <code>Command</code> and bind it to parent <code>Server</code>.
   *
   * @param parent  the parent service of this <code>Command</code>,
   *                this should be instance of <code>SK.almevik.dwarf.mail.MailServer</code>
   * @throws ServiceException  if an error occurs while initializing the command.
   */
  public void init(Server parent)
    throws ServiceException
  {
    // execute casts parent to MailServer, so any other parent is rejected here.
    if (!(parent instanceof MailServer))
      throw new IllegalServiceClassException(MailServer.class);
      super.init(parent);
  }

  /**
   * Import the mail store specified by the given URL to the user's mail store.
   *
   * @param user  the name of the user
   * @param url  the URL of the external mail store
   * @param prefix  import the folders below INBOX as top-level folders
   * @param store  the user's mail store
   * @throws MailException  if the mail store cannot be imported
   */
  public static void importStore(String user, String url, boolean prefix,
                                 MailStore store)
    throws MailException
  {
    System.out.println("=== creating mail store for \""+user+"\"");
    // An existing user and default folder are reused. Messages are always added, so importing the
    // same source twice stores every message twice.
    if (!store.exists(user))
      store.create(user);

    MailFolder defaultFolder = store.getDefaultFolder(user);
    if (!defaultFolder.exists())
      defaultFolder.create();

    System.out.println("=== importing folders:");

    Store jstore = null;
    try
    {
      Session session = Session.getDefaultInstance(new java.util.Properties());
      jstore = session.getStore(new URLName(url));
      jstore.connect();
      Folder jDefaultFolder = jstore.getDefaultFolder();
      // A store whose root holds no folders can expose only INBOX, so only that folder is
      // imported.
      if ((jDefaultFolder.getType() & Folder.HOLDS_FOLDERS) != 0)
      {
        Folder[] folders = jDefaultFolder.list("%");
        for (int i = 0; i < folders.length; i++)
        {
          importFolder(folders[i], prefix, defaultFolder);
        }
      }
      else
      {
        Folder inbox = jDefaultFolder.getFolder("INBOX");
        if (inbox.exists())
          importFolder(inbox, false, defaultFolder);
      }

      // With prefix, importFolder did not descend into the top-level INBOX; its children are added
      // here as top-level folders instead.
      if (prefix)
      {
        Folder inbox = jDefaultFolder.getFolder("INBOX");
        if (inbox.exists() && (inbox.getType() & Folder.HOLDS_FOLDERS) != 0)
        {
          Folder[] folders = inbox.list("%");
          for (int i = 0; i < folders.length; i++)
          {
            importFolder(folders[i], false, defaultFolder);
          }
        }
      }
      jstore.close();
    }
    catch (Exception e)
    {
      try { jstore.close(); } catch (Exception ce) { }
      // Every failure, MailException included, is rewrapped. The URL is stripped of its password
      // because it becomes part of the message.
      throw new MailException("Error while importing store: " + hidePassword(url), e);
    }
    System.out.println("=== done");
    System.out.println();
  }

  /*
   * Strip the password from the given URL so it does not end up in logs.
   */
  private static String hidePassword(String url)
  {
    // The input is returned unchanged when it is null, has no password or cannot be parsed.
    // Otherwise it is rebuilt with the same protocol, host, port, file and user name.
    if (url == null)
      return url;
    try
    {
      URLName name = new URLName(url);
      if (name.getPassword() == null)
        return url;
      return new URLName(name.getProtocol(), name.getHost(), name.getPort(),
                         name.getFile(), name.getUsername(), null).toString();
    }
    catch (RuntimeException e)
    {
      return url;
    }
  }

  /*
   * Import JavaMail folders recursively to the given folder.
   */
  private static void importFolder(Folder jfolder, boolean prefix, MailFolder folder)
    throws MailException, MessagingException, IOException
  {
    String name = jfolder.getName();
    // The target is matched by short name under the given parent, so the source's hierarchy
    // separator does not matter.
    folder = folder.getFolder(name);
    // Created even when the source holds no messages, so pure container folders also exist after
    // import.
    if (!folder.exists())
      folder.create();
    System.out.print("  --- \"" + jfolder.getFullName() + "\"");
    if ((jfolder.getType() & Folder.HOLDS_MESSAGES) != 0)
    {
      // Opened read-only so the source messages and their flags stay unchanged.
      jfolder.open(Folder.READ_ONLY);
      Message[] msgs = jfolder.getMessages();
      System.out.print(": " + msgs.length + " ");
      for (int i = 0; i < msgs.length; i++)
      {
        Message msg = msgs[i];
        // The whole message is held in memory and written with CRLF line endings before it is
        // stored.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(msg.getSize(), 0));
        msg.writeTo(new CRLFOutputStream(buf));
        // Only these six system flags are carried over; user-defined flags are dropped.
        Set flags = new HashSet();
        Flags jf = msg.getFlags();
        if (jf.contains(Flags.Flag.ANSWERED))
          flags.add(MailFlag.ANSWERED);
        if (jf.contains(Flags.Flag.DELETED))
          flags.add(MailFlag.DELETED);
        if (jf.contains(Flags.Flag.DRAFT))
          flags.add(MailFlag.DRAFT);
        if (jf.contains(Flags.Flag.FLAGGED))
          flags.add(MailFlag.FLAGGED);
        if (jf.contains(Flags.Flag.RECENT))
          flags.add(MailFlag.RECENT);
        if (jf.contains(Flags.Flag.SEEN))
          flags.add(MailFlag.SEEN);
        Date date = msg.getReceivedDate();
        // A missing received date falls back to the import time.
        long time = date != null ? date.getTime() : System.currentTimeMillis();
        InputStream in = new ByteArrayInputStream(buf.toByteArray());
        folder.addMessage(time, flags, in);
        in.close();
        // A star is printed for messages 0, 50, 100 and so on; 120 messages print 3 stars.
        if (i % CHUNK == 0)
          System.out.print("*");
      }
      // false leaves deleted source messages unexpunged. This is reached only when every message
      // was copied.
      jfolder.close(false);
    }
    System.out.println();
    // This reduces to "!prefix || name is not INBOX". Recursive calls pass false, so only a
    // top-level INBOX is skipped, and only when prefix is set.
    if ((jfolder.getType() & Folder.HOLDS_FOLDERS) != 0 &&
        (!prefix || (prefix && !jfolder.getName().equalsIgnoreCase("INBOX"))))
    {
      Folder[] folders = jfolder.list("%");
      for (int i = 0; i < folders.length; i++)
      {
        importFolder(folders[i], false, folder);
      }
    }
  }

  /**
   * Execute the command.
   *
   * @param subject  the <code>Subject</code> of the current session
   * @param service  the parent <code>Service</code> of this <code>Command</code>
   * @param args  the command arguments (user, url and optional "prefix")
   * @param out  the output writer.
   */
  protected void execute(Subject subject, Service service,
                         String[] args, Writer out)
    throws CommandException
  {
    if (args.length > 1)
    {
      try
      {
        PrintWriter pw = new PrintWriter(out, true);
        String user = args[0];
        String url = args[1];
        boolean prefix = false;
        // Only a third argument equal to "prefix" enables it; with four or more arguments prefix
        // stays false and the rest are ignored.
        if (args.length == 3)
          prefix = args[2].equals("prefix");

        MailStore store = ((MailServer)parent).getMailStore(user);

        pw.println("Importing JavaMail store for \"" + user +"\"...");
        importStore(user, url, prefix, store);
        pw.println("Done.");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        log(Service.LOG_ERROR,"Error while executing command", e);
        throw new CommandException("Error while executing command", e);
      }
    }
    else
    {
      // Both user and URL are required.
      throw new CommandException("Invalid number of arguments");
    }
  }

  static private final int CHUNK = 50;
}
