package SK.almevik.dwarf.mail.store.event;

import SK.almevik.dwarf.mail.MailException;

import java.util.EventListener;

/**
 * Mail event listener.
 *
 */
public interface MailEventListener extends EventListener {
    /**
     * Handle the specified mail event.
     *
     * @param event The mail event.
     */
    void handleMailEvent(MailEvent event) throws MailException;
}
