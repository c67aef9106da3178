package SK.almevik.dwarf.tcpip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A set of hosts: comma-separated addresses, networks written as
 * <code>a.b.c.d/n</code>, and <code>*</code> for every host. An empty
 * set implies no host.
 */
public class InetHostSet {

    /**
     * Pairs of network address bytes and prefix lengths.
     */
    private List networks = new ArrayList();

    /**
     * @param hosts the comma-separated hosts
     * @throws IllegalArgumentException if an address cannot be resolved
     */
    public InetHostSet(String hosts) {
        StringTokenizer st = new StringTokenizer(hosts, ",");
        while (st.hasMoreTokens()) {
            String host = st.nextToken().trim();
            if (host.equals("*")) {
                networks.add(null);
                continue;
            }
            int bits = -1;
            int p = host.indexOf('/');
            if (p > -1) {
                bits = Integer.parseInt(host.substring(p + 1).trim());
                host = host.substring(0, p).trim();
            }
            byte[] addr;
            try {
                addr = InetAddress.getByName(host).getAddress();
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Unknown host: " + host);
            }
            networks.add(new Object[] { addr, Integer.valueOf(bits < 0 ? addr.length * 8 : bits) });
        }
    }

    /**
     * Returns true if the address is one of the hosts or in one of the networks.
     */
    public boolean implies(InetAddress address) {
        byte[] addr = address.getAddress();
        for (int i = 0; i < networks.size(); i++) {
            Object[] net = (Object[])networks.get(i);
            if (net == null) {
                return true;
            }
            byte[] netAddr = (byte[])net[0];
            int bits = ((Integer)net[1]).intValue();
            if (netAddr.length == addr.length && matches(netAddr, addr, bits)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(byte[] net, byte[] addr, int bits) {
        for (int i = 0; i < net.length && bits > 0; i++, bits -= 8) {
            int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
            if ((net[i] & mask) != (addr[i] & mask)) {
                return false;
            }
        }
        return true;
    }
}
