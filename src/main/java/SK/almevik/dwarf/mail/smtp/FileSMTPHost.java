package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * SMTP host whose aliases are read from a text file (attribute <tt>aliasFile</tt>). Each line
 * holds <tt>alias: target, target, ...</tt>; a target without a domain belongs to the
 * recipient's domain. Text after <tt>#</tt> is a comment. Without the attribute the host has
 * no aliases.
 */
public class FileSMTPHost extends SMTPHost {

    private File aliasFile;

    /**
     * Targets keyed by lower-case alias; replaced as a whole by {@link #reload()}.
     */
    private volatile Map aliases = new HashMap();

    public FileSMTPHost(String name) {
        super(name);
    }

    /**
     * Sets the alias file.
     */
    public void setAliasFile(File file) {
        aliasFile = file;
    }

    /**
     * {@inheritDoc}
     * Reads the alias file.
     */
    public void init(Server parent) throws ServiceException {
        super.init(parent);
        try {
            reload();
        } catch (MailException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Returns the targets of the alias, or <code>null</code> if it is not an alias.
     */
    public String[] expandAlias(String value) {
        return (String[]) aliases.get(value.toLowerCase());
    }

    /**
     * Reads the alias file again.
     *
     * @throws MailException if the file cannot be read or holds a line without ':'
     */
    public void reload() throws MailException {
        Map map = new HashMap();
        if (aliasFile != null) {
            SafeLineReader in = null;
            try {
                in = new SafeLineReader(new FileInputStream(aliasFile), false, 0, "ISO8859_1");
                String line;
                while ((line = in.readLine()) != null) {
                    int i = line.indexOf('#');
                    if (i > -1) line = line.substring(0, i);
                    if (line.trim().length() == 0) continue;
                    i = line.indexOf(':');
                    if (i == -1) throw new MailException("Invalid line in " + aliasFile + ": " + line);
                    StringTokenizer st = new StringTokenizer(line.substring(i + 1), ", \t");
                    String[] targets = new String[st.countTokens()];
                    for (int j = 0; j < targets.length; j++) {
                        targets[j] = st.nextToken();
                    }
                    map.put(line.substring(0, i).trim().toLowerCase(), targets);
                }
            } catch (IOException e) {
                throw new MailException("Error while reading alias file " + aliasFile, e);
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        aliases = map;
    }
}
