package SK.almevik.dwarf.mail.smtp.proc;

/**
 * Marker interface for postprocessing MailAgent instances.
 */
public interface Postprocessing {
}
