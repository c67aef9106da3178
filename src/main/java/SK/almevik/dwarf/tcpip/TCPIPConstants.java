package SK.almevik.dwarf.tcpip;

/**
 * Constants of TCP/IP services, extended by the protocols' constants.
 */
public class TCPIPConstants {
}
