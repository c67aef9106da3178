/*
 * Date search key that takes a message's time from its Date header, parsed with JavaMail's
 * MailDateFormat, for DateKey to compare against its bound.
 */
package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

public class DateHeaderKey extends DateKey {
    private final DateFormat dateFormat;

    public DateHeaderKey(int type, long time) {
        super(type, time);

        dateFormat = new MailDateFormat();
    }

    protected long getTime(MailMessage message) throws MailException {
        String date = message.getMimePart().getHeader("Date", null);
        // DateKey.match treats -1 as no match, so a message without a Date header is skipped.
        if (date == null)
            return -1;
        try {
            Date d = dateFormat.parse(date);
            if (d == null)
                throw new MailException("Null parsed date");
            return d.getTime();
        }
        catch (ParseException e) {
            // A malformed Date header aborts the whole search instead of counting as no match.
            throw new MailException("Error while parsing Date header", e);
        }
    }
}
