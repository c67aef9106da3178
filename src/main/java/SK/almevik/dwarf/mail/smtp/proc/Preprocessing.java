package SK.almevik.dwarf.mail.smtp.proc;

/**
 * Marker interface for preprocessing MailAgent instances.
 */
public interface Preprocessing {
}
