package SK.almevik.dwarf.mail.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * PLACEHOLDER so that the tree compiles; the real stream comes with issue 2's SMTP part.
 */
public class MessageInputStream extends FilterInputStream {

    public MessageInputStream(InputStream in) {
        super(in);
    }
}
