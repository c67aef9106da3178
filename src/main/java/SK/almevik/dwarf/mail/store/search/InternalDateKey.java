/*
 * Date search key that matches on the message's internal date; a value of -1 counts as no match in
 * DateKey.
 */
package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

public class InternalDateKey extends DateKey {
    public InternalDateKey(int type, long time) {
        super(type, time);
    }

    protected long getTime(MailMessage message) throws MailException {
        return message.getInternalDate();
    }
}
