/*
 * Stand-in for the NOD32 antivirus engine, which cannot be had here: it is
 * not the engine, only what NOD32Antivir calls of it. It finds one virus,
 * the EICAR test signature, in a message file or in its decoded MIME parts.
 */
package sk.gnome.nod32;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in: the scanner.
 */
public class NOD32 {

    private static final String EICAR =
        "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private boolean open = true;

    public static NOD32 getInstance() throws NOD32Exception {
        return new NOD32();
    }

    public void configure() throws NOD32Exception {
        check();
    }

    public void applyChanges() throws NOD32Exception {
        check();
    }

    public String getVersionInfo() {
        return "NOD32 stand-in (EICAR test signature only)";
    }

    /**
     * Scans a message file.
     */
    public NOD32Result scanEmail(String path) throws NOD32Exception {
        check();
        try {
            InputStream in = new FileInputStream(path);
            try {
                MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), in);
                boolean found = contains(read(msg.getRawInputStream())) || infected(msg);
                return new NOD32Result(found ? 1 : 0, found ? "infected by Eicar test file" : "clean", path);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new NOD32Exception("Error while scanning " + path + ": " + e);
        }
    }

    public void close() throws NOD32Exception {
        check();
        open = false;
    }

    private boolean infected(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart)part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart body = mp.getBodyPart(i);
                if (infected(body)) {
                    return true;
                }
            }
            return false;
        }
        return contains(read(part.getInputStream()));
    }

    private static boolean contains(String data) {
        return data.indexOf(EICAR) > -1;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("ISO-8859-1");
    }

    private void check() throws NOD32Exception {
        if (!open) {
            throw new NOD32Exception("Scanner is closed");
        }
    }
}
