package SK.almevik.dwarf.mail.smtp.proc.agent;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/***
 *  A mailing list server keeping its subscribers in a file. The file holds
 *  the serialized subscribers in the order they subscribed; it is read at
 *  init and written again after each change.
 */
public class FileListServer extends ListServer {

  private File subscribersFile;
  private Map subscribers = new LinkedHashMap();


  /**
   *  Creates a new mailing list server object.
   *
   *@param  name the name of the list server agent
   */
  public FileListServer(String name) {
    super(name);
  }


  /**
   *  Sets the file keeping the subscribers.
   *
   *@param  file the file of the subscribers
   */
  public void setSubscribersFile(File file) {
    this.subscribersFile = file;
  }


  /**
   *  Initializes this service prior to usage and reads the subscribers.
   *
   *@param  parent the parent of this service
   *@throws  ServiceException if the subscribers file is not set or cannot be
   *      read
   */
  public void init(Server parent) throws ServiceException {
    if (subscribersFile == null) {
      throw new ServiceException("No subscribers file defined");
    }
    super.init(parent);
    if (subscribersFile.exists()) {
      try {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(subscribersFile));
        try {
          subscribers = (Map) in.readObject();
        } finally {
          in.close();
        }
      } catch (Exception e) {
        throw new ServiceException("Error while reading " + subscribersFile, e);
      }
    }
  }


  protected synchronized void addSubscriber(Subscriber subscriber)
      throws MailException {
    subscribers.put(subscriber.getAddress().toLowerCase(), subscriber);
    save();
  }


  protected void updateSubscriber(Subscriber subscriber)
      throws MailException {
    addSubscriber(subscriber);
  }


  protected synchronized void removeSubscriber(Subscriber subscriber)
      throws MailException {
    subscribers.remove(subscriber.getAddress().toLowerCase());
    save();
  }


  protected synchronized Subscriber getSubscriber(String address) {
    return (Subscriber) subscribers.get(address.toLowerCase());
  }


  protected synchronized Collection getSubscribers() {
    return new ArrayList(subscribers.values());
  }


  /**
   *  Writes the subscribers to the file, through a temporary file so that a
   *  failed write leaves the previous file whole.
   *
   *@exception  MailException if the file cannot be written
   */
  private void save() throws MailException {
    File tmp = new File(subscribersFile.getPath() + ".tmp");
    try {
      subscribersFile.getAbsoluteFile().getParentFile().mkdirs();
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
      try {
        out.writeObject(subscribers);
      } finally {
        out.close();
      }
      Files.move(tmp.toPath(), subscribersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new MailException("Error while writing " + subscribersFile, e);
    }
  }
}
