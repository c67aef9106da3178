package SK.almevik.dwarf.mail.smtp.proc.agent;

import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.config.XMLConfiguration;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.utils.StringProperties;
import SK.almevik.dwarf.utils.cache.Cacheable;
import SK.almevik.dwarf.utils.cache.Pool;
import SK.almevik.dwarf.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;

import sk.gnome.nod32.NOD32;
import sk.gnome.nod32.NOD32Exception;
import sk.gnome.nod32.NOD32Log;
import sk.gnome.nod32.NOD32Result;

/**
 * Antivirus scanner plugin for SMTP message pipeline. This plugin
 * allows you to plug in NOD32 scanner for antivirus scanning of
 * messages. The plugin will fail the message upon detection of
 * virus.
 *
 * <p>The service supports configuration options for NOD32 scanner
 * in a properties object.</p>
 *
 * @see StringProperties
 *
 */
public class NOD32Antivir extends MessageCheck {

    /**
     * Options to be applied to NOD32 scanner
     */
    private StringProperties options;

    /**
     * Reference to NOD32 wrapper pool
     */
    private Pool pool;

    /**
     * Creates NOD32Antivir instance.
     *
     * @param name Name of mail agent
     */
    public NOD32Antivir(String name) {
        super(name);
    }

    /**
     * Sets the plugin id in scanner initialization process.
     *
     * @param pluginId The wanted plugin id to be set
     */
    public void setPluginId(String pluginId) {
        // This is a JVM-wide system property, so every NOD32Antivir agent in the process shares
        // whichever plugin id was set last.
        System.setProperty("nod32.plugin.id", pluginId);
    }

    /**
     * Sets location of scanner shared libraries in scanner
     * initialization process.
     *
     * @param modulePath The path of scanner shared libraries
     */
    public void setModulePath(String modulePath) {
        // This is also a JVM-wide system property, and the last value set applies to every agent
        // in the process.
        System.setProperty("nod32.module.path", modulePath);
    }

    /**
     * Sets options to be applied to NOD32 scanner.
     *
     * @param options The options to be applied to NOD32
     *                scanner
     */
    public void setOptions(StringProperties options) {
        this.options = options;
    }

    /**
     * Adds a service; a {@linkplain Pool pool} is used
     * for pooling NOD32 scanner instances.
     *
     * @param service The service to add
     *
     * @throws ServiceException The service could not be
     *                          added
     */
    public void addService(Service service) throws ServiceException {
        super.addService(service);
        // Only the last Pool added is kept. Without one, each message gets a new scanner that is
        // closed after the scan.
        if (service instanceof Pool) {
            pool = (Pool) service;
        }
    }

    /**
     * Initializes this instance. Tries to create scanner
     * instance.
     *
     * @param ctx The mail agent context of this agent
     *
     * @throws MailException An error occured while initializing
     *                       the instance
     */
    protected void init(MailAgentContext ctx) throws MailException {
        super.init(ctx);
        // A scanner is created here only to prove that setup and options work and to log its
        // version. It is closed again in finally, and close errors are ignored so they cannot hide
        // an init failure.
        NOD32 nod32 = null;
        try {
            nod32 = getNOD32Instance();
            log(Service.LOG_INFO, getName() + " ready [" +
                nod32.getVersionInfo() + "]");
        } catch (NOD32Exception ne) {
            throw new MailException("Error while initializing NOD32 scanner",
                                    ne);
        } finally {
            try {
                if (nod32 != null) nod32.close();
            } catch (NOD32Exception ne) { }
        }
    }

    /**
     * Scans message for virus. If a virus is found,
     * the message fails.
     *
     * @param message The message to be scanned
     * @param recipients Optional attachment collection of
     *                   message recipients
     *
     * @throws IOException An I/O error occured while processing
     *                     the message
     * @throws MailException An error occured while processing
     *                       the message
     */
    protected void preprocess(MailAgentMessage message,
                              Collection recipients)
        throws IOException, MailException {
        NOD32 nod32 = null;
        NOD32Wrapper wrapper = null;
        // An empty pool yields null, and then a fresh scanner is created below.
        if (pool != null) {
            wrapper = (NOD32Wrapper) pool.get();
            if (wrapper != null) {
                nod32 = wrapper.getNOD32();
            }
        }
        if (nod32 == null) {
            // Create the scanner instance
            nod32 = getNOD32Instance();
        }
        File file = null;
        // The cleanup in finally runs however the scan ends: the temp file is removed and the
        // scanner is returned to the pool or closed.
        try {
            // Create file for scanning
            file = File.createTempFile("nod", null);
            InputStream msgIn = null;
            try {
                // Copy message to be scanned into file
                msgIn = message.getInputStream();
                FileUtils.copyInputStream(msgIn, file);
            } finally {
                // The message stream is closed before scanning, whether or not the copy succeeded.
                if (msgIn != null) msgIn.close();
            }
            String filePath = file.getAbsolutePath();
            // Scan the file
            NOD32Result result = nod32.scanEmail(filePath);
            if (Log.getDebug("smtp")) {
                log(Service.LOG_DEBUG, message.getSMTPid() + " is " + result);
            }
            NOD32Log[] logs = result.getScanLog();
            // Scanner log entries, if any, are written at transfer level, one line each.
            if (logs != null) {
                int logCount = logs.length;
                for (int i = 0; i < logCount; i++) {
                    log(Service.LOG_XFER, logs[i].toString());
                }
            }
            // Only status 1 fails the message, and any other status lets it through.
            if (result.getStatus() == 1) {
                // Fail the message due to virus infection
                fail(message, recipients, "5.7.1",
                     "NOD32: " + result);
            }
        } finally {
            // Clean up
            if (file != null) file.delete();
            // A scanner created for this message is wrapped so it can join the pool. If the pool
            // refuses it, it is closed instead.
            if (nod32 != null) {
                if (pool != null) {
                    if (wrapper == null) {
                        wrapper = new NOD32Wrapper(nod32);
                    }
                    if (!pool.put(wrapper)) {
                        nod32.close();
                    }
                } else {
                    nod32.close();
                }
            }
        }
    }

    /**
     * Creates and configures NOD32 scanner instance.
     *
     * @return NOD32 scanner instance
     *
     * @throws NOD32Exception An error occured while initializing
     *                        the instance of scanner
     * @throws MailException An error occured while setting scanner
     *                       options
     */
    private NOD32 getNOD32Instance()
        throws NOD32Exception, MailException {
        // Options are applied by name through XMLConfiguration, and any failure setting one
        // becomes a MailException. applyChanges runs only when options were given, after all of
        // them are set.
        NOD32 nod32 = NOD32.getInstance();
        // Configure the scanner
        nod32.configure();
        // Apply options
        if (options != null) {
            Enumeration names = options.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = options.getProperty(name);
                try {
                    XMLConfiguration.setAttribute(nod32, name, value);
                } catch (Exception e) {
                    nod32.close();
                    throw new MailException("Error while setting NOD32 option", e);
                }
            }
            nod32.applyChanges();
        }
        return nod32;
    }

    /**
     * NOD32 wrapper class for pooling NOD32 scanner instances.
     *
     */
    private static class NOD32Wrapper implements Cacheable {
        /**
         * NOD32 instance wrapped by this wrapper object
         */
        private NOD32 nod32;

        /**
         * Constructor for creating NOD32Wrapper.
         *
         * @param nod32 NOD32 instance to be wrapped
         */
        NOD32Wrapper(NOD32 nod32) {
            this.nod32 = nod32;
        }

        /**
         * Getter for (wrapped) NOD32 instance.
         *
         * @return NOD32 instance
         */
        NOD32 getNOD32() {
            return nod32;
        }

        /**
         * Handles status change of NOD32 instance here.
         * This method simply closes the wrapped NOD32
         * instance in a case that pool invalidates it.
         *
         * @param event The event being raised on cacheable object
         */
        public void handleCacheEvent(CacheEvent event) {
            // Closing on INVALIDATED releases a scanner the pool has discarded. Close errors are
            // ignored.
            if (event == CacheEvent.INVALIDATED) {
                try {
                    nod32.close();
                } catch (NOD32Exception ne) { }
            }
        }

    }

}
