package SK.almevik.dwarf.mail.imap;

import SK.almevik.dwarf.mail.imap.parser.Token;
import SK.almevik.dwarf.mail.store.FileMailStore;
import SK.almevik.dwarf.mail.store.MailFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;

/**
 * Token chains as the tokenizer builds them (types of CommandParser.TOKENS) and a FileMailFolder
 * holding given messages.
 */
public class IMAPTestSupport {

    /**
     * Splits a command line into SPACE, LPAREN, RPAREN, LBRACKET, RBRACKET, LANGLE, RANGLE, COMMA,
     * QUOTED, NUMBER, SEQUENCE, DATE and ATOM tokens, ended by EOL.
     */
    public static Token tokens(String line) {
        Token first = null, last = null;
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            int j = " ()[]<>,".indexOf(c);
            Token t;
            if (j >= 0) {
                t = new Token(new int[] {18, 9, 10, 7, 8, 11, 12, 13}[j], String.valueOf(c));
                i++;
            } else if (c == '"') {
                int e = line.indexOf('"', i + 1);
                t = new Token(2, line.substring(i + 1, e));
                i = e + 1;
            } else {
                int e = i;
                while (e < line.length() && " ()[]<>,\"".indexOf(line.charAt(e)) < 0) {
                    e++;
                }
                String s = line.substring(i, e);
                t = new Token(s.matches("\\d+") ? 16 : s.matches("[\\d:*]+") ? 17
                        : s.matches("\\d{1,2}-[A-Za-z]{3}-\\d{4}") ? 15 : 6, s);
                i = e;
            }
            if (last == null) {
                first = t;
            } else {
                last.next = t;
            }
            last = t;
        }
        last.next = new Token(3, "");
        return first;
    }

    /**
     * An open INBOX in a new FileMailStore under dir, holding the messages (lines joined with
     * CRLF) with the given internal dates.
     */
    public static MailFolder folder(File dir, String[] messages, long[] dates) throws Exception {
        FileMailStore store = new FileMailStore("store");
        store.setUserBaseDir(dir);
        MailFolder folder = store.getDefaultFolder("user").getFolder(MailFolder.INBOX);
        if (!folder.exists()) {
            folder.create();
        }
        for (int i = 0; i < messages.length; i++) {
            folder.addMessage(dates[i], new HashSet(), new ByteArrayInputStream(messages[i].getBytes("ISO8859_1")));
        }
        folder.open(MailFolder.READ_WRITE);
        return folder;
    }

    public static String crlf(String[] lines) {
        return String.join("\r\n", lines) + "\r\n";
    }
}
