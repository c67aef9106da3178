package SK.almevik.dwarf.mail.store.cmd;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.MailServer;
import SK.almevik.dwarf.mail.mime.MimeException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.mime.StreamMimePart;
import SK.almevik.dwarf.mail.mime.StreamSource;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.main.Command;
import SK.almevik.dwarf.main.CommandException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

/**
 * Command for checking consistency of the given mail stores.
 *
 */
public class CheckCmd
  extends Command
{
  /**
   * One Counter per thread, so two sessions running this command on the same instance keep
   * separate totals. checkFolders reads it here instead of taking it as a parameter.
   */
  private ThreadLocal counter;

  /**
   * Constructor.
   *
   * @param name  the name of the command.
   */
  public CheckCmd(String name)
  {
    super(name);
    this.counter = new ThreadLocal();
  }

  /**
   * Get description of the command.
   */
  public String getDescription()
  {
    return "checks the mail store of the given users";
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
    out.println("> check");
    out.println("> check user1 user2 ...");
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
   * Execute the command.
   *
   * <p>If args array is empty all the mail stores configured in this
   * server will be checked. If not only the specified user's mail stores
   * will be checked.</p>
   *
   * @param subject  the <code>Subject</code> of the current session
   * @param service  the parent <code>Service</code> of this <code>Command</code>
   * @param args  the command arguments (users to check)
   * @param out  the output writer
   */
  protected void execute(Subject subject, Service service,
                         String[] args, Writer out)
    throws CommandException
  {
    PrintWriter pw = new PrintWriter(out, true);
    pw.println("FOLDER MESSAGES SIZE [A=ANSWERED T=DELETED D=DRAFT F=FLAGGED R=RECENT S=SEEN] NEXTUID UIDVALIDITY");
    pw.println();
    try
    {
      if (args.length > 0)
      {
        // user given, check stores for the given users
        for (int i = 0; i < args.length; i++)
        {
          String user = args[i];
          // A MailException for any user ends the whole command, so users listed after it are not
          // checked.
          MailStore store = ((MailServer)parent).getMailStore(user);
          checkUser(store, user, pw);
        }
      }
      else
      {
        // no user given, check stores for all mail hosts
        List hosts = ((MailServer)parent).getServices(MailHost.class);
        Iterator it = hosts.iterator();
        while (it.hasNext())
        {
          MailHost host = (MailHost)it.next();
          // A null host id marks the default mail host.
          if (host.getHostId() != null)
            pw.println("Checking mail host \"" + host.getHostId() + "\"");
          else
            pw.println("Checking default mail host");
          pw.println();
          MailStore store = host.getMailStore();
          // A host without a store is announced but contributes no users.
          if (store != null)
          {
            String[] users = store.listUsers();
            for (int i = 0; i < users.length; i++)
            {
              checkUser(store, users[i], pw);
            }
          }
        }
      }
    }
    catch (MailException e)
    {
      log(Service.LOG_ERROR,"Error while executing command", e);
      throw new CommandException("Error while executing command", e);
    }
  }

  /*
   * Check mail store of the given user.
   */
  private void checkUser(MailStore store, String user, PrintWriter pw)
    throws MailException
  {
    pw.println("  Checking mail store for user \"" + user + "\":");
    pw.println();
    MailFolder folder = store.getDefaultFolder(user);
    Counter cnt = new Counter();
    // Must be set before checkFolders, which reads it on every level of recursion. It is cleared
    // only on normal return, and the next checkUser replaces it.
    this.counter.set(cnt);
    long start = System.currentTimeMillis();
    // "%" lists only direct children, so the default folder itself is never counted; checkFolders
    // descends into the rest.
    checkFolders(folder.listFolders("%"), pw);
    pw.println();
    pw.println("  Total: " + cnt.count +" " + strSize(cnt.size));
    pw.println("  Time elapsed: " + (System.currentTimeMillis() - start) +
               " ms");
    pw.println();
    this.counter.set(null);
  }

  /*
   * Check folders recursively.
   */
  private void checkFolders(MailFolder[] folders, PrintWriter pw)
    throws MailException
  {
    Counter cnt = (Counter)this.counter.get();
    for (int i = 0; i < folders.length; i++)
    {
      MailFolder folder = folders[i];
      folder.open(MailFolder.READ_ONLY);
      try
      {
        int count = folder.getMessageCount();
        long size = folder.getSize();
        cnt.count += count;
        cnt.size += size;
        pw.print("  \"" +folder.getFullName() + "\" " + count);
        pw.print(" " + strSize(size));
        count = folder.getMessageCount(MailFlag.ANSWERED, true);
        if (count > 0)
          pw.print(" A=" + count);
        count = folder.getMessageCount(MailFlag.DELETED, true);
        if (count > 0)
          pw.print(" T=" + count);
        count = folder.getMessageCount(MailFlag.DRAFT, true);
        if (count > 0)
          pw.print(" D=" + count);
        count = folder.getMessageCount(MailFlag.FLAGGED, true);
        if (count > 0)
          pw.print(" F=" + count);
        count = folder.getMessageCount(MailFlag.RECENT, true);
        if (count > 0)
          pw.print(" R=" + count);
        count = folder.getMessageCount(MailFlag.SEEN, true);
        if (count > 0)
          pw.print(" S=" + count);
        pw.println(" " + folder.getNextUID() + " " + folder.getUIDValidity());

        // check messages
        MailMessage[] msgs = folder.getMessages();
        for (int j = 0; j < msgs.length; j++)
        {
          MailMessage msg = msgs[j];
          // Only neighbouring entries are compared, so a repeated UID is reported only when the
          // copies sit next to each other in the array.
          if (j > 0 && msgs[j-1].getUID() == msg.getUID())
            pw.println("    #" + msg.getUID() + ": duplicate UID number");
          try
          {
            // An IOException aborts the whole check, but a MimeException is only reported and the
            // loop goes on with the next message.
            MimePart part = new StreamMimePart(new StreamSource(msg.getInputStream()));
            checkMimePart(part);
          }
          catch (IOException ioe)
          {
            throw new MailException("Error while reading message #" + msg.getUID(), ioe);
          }
          catch (MimeException me)
          {
            log(Service.LOG_ERROR, "Error while checking message", me);
            pw.println("    #" + msg.getUID() + ": " + me.getMessage());
          }
        }
      }
      finally
      {
        folder.close(false);
      }
      // The folder is already closed before its children are visited, so at most one folder is
      // open at a time.
      checkFolders(folder.listFolders("%"), pw);
    }
  }

  /*
   * Check mime part recursively.
   */
  private void checkMimePart(MimePart part)
    throws MimeException
  {
    // Nothing is recorded here. The walk only makes any MimeException raised while reading nested
    // parts reach checkFolders.
    int n = part.getMimePartCount();
    for (int i = 0; i < n; i++)
    {
      checkMimePart(part.getMimePart(i));
    }
  }

  /**
   * Integer division truncates, and "MB" means 1024*1000 bytes. For example, 2500000 prints "2MB",
   * 5000 prints "4kB" and 900 prints "900".
   */
  private String strSize(long size)
  {
    if (size/(1024*1000) > 0)
      return size/(1024*1000) + "MB";
    if (size/1024 > 0)
      return size/1024 + "kB";
    return String.valueOf(size);
  }

  /**
   * Plain longs with no locking; each instance is reached only through its own thread's
   * ThreadLocal.
   */
  private static class Counter
  {
    long count;
    long size;
  };
}
