package SK.almevik.dwarf.mail.mime;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MimeRulesTest {

    static StreamMimePart part(String text) throws Exception {
        return new StreamMimePart(new StreamSource(new ByteArrayInputStream(text.getBytes("ISO8859_1"))));
    }

    /** A header or body that failed to parse fails again on the next read, never half read. */
    @Test
    public void failedParseFailsEveryRead() throws Exception {
        MimePart p = part("Subject: x\r\nno colon\r\n\r\nbody\r\n");
        MimePart m = part("Content-Type: multipart/mixed\r\n\r\n--b\r\n\r\nx\r\n--b--\r\n");
        for (int i = 0; i < 2; i++) {
            try {
                p.getHeader("Subject");
                fail("header " + i);
            } catch (MimeException e) {
                assertEquals("Invalid header", e.getMessage().substring(0, 14));
            }
            try {
                m.getMimePartCount();
                fail("body " + i);
            } catch (MimeException e) {
                assertEquals("MIME boundary parameter not found", e.getMessage());
            }
        }
    }

    @Test
    public void emptyAddressListGivesNoRecipients() throws Exception {
        MimeMessageBuilder b = new MimeMessageBuilder();
        b.setTo(new String[0]);
        b.setCc(new String[] {"a@example.com", "b@example.com"});
        assertEquals(2, b.getRecipients().size());
    }
}
