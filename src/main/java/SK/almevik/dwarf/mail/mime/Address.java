package SK.almevik.dwarf.mail.mime;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

/**
 * The abstraction of one MIME address.
 *
 */
public class Address implements Cloneable {

    /**
     * The instance of the <code>InternetAddress</code> class that
     * will do all the work.
     */
    private InternetAddress addr;

    /**
     * The local part of the address.
     */
    private transient String local;

    /**
     * The domain name from the address.
     */
    private transient String domain;

    /**
     * Constructs the address from its string representation.
     *
     * @param  address the valid 7-bit string representation of the address
     * @throws AddressException if the string contains invalid address
     */
    public Address(String address) throws AddressException {
        // The JavaMail exception is wrapped in this package's AddressException, so callers only
        // handle one exception type.
        try {
            addr = new InternetAddress(address);
        } catch (javax.mail.internet.AddressException ex) {
            throw new AddressException("Error while parsing address", ex);
        }
    }

    /**
     * Constructs the address from its string representation.
     *
     * @param  address the string representation of the address
     * @param  charset the character set used for encoding
     * @throws AddressException if the string contains invalid address
     */
    public Address(String address, String charset) throws AddressException {
        this(address);
        try {
            // The existing personal name is set again together with the charset, so JavaMail
            // encodes it in that charset. An unsupported charset fails the constructor.
            addr.setPersonal(addr.getPersonal(), charset);
        } catch (UnsupportedEncodingException ex) {
            throw new AddressException("Error while encoding address", ex);
        }
    }

    /**
     * Constructs the address from its components.
     *
     * @param  address the string representation of the address
     * @param  personal the personal name of the person identified by this address
     * @param  charset the character set used for encoding
     * @throws AddressException if the string contains invalid address
     */
    public Address(String address, String personal, String charset) throws AddressException {
        this(address);
        try {
            // The given personal name replaces whatever name was parsed from the address string.
            addr.setPersonal(personal, charset);
        } catch (UnsupportedEncodingException ex) {
            throw new AddressException("Error while encoding address", ex);
        }
    }

    /**
     * Private constructor used for internal purposes from the {@link #parse(String, String)} method.
     *
     * @param  address the internet address
     * @param  charset the character set used for encoding
     * @throws AddressException if the string contains invalid address
     */
    private Address(InternetAddress address, String charset) throws AddressException {
        // The caller's InternetAddress is kept and changed in place, not copied.
        addr = address;
        try {
            addr.setPersonal(addr.getPersonal(), charset);
        } catch (UnsupportedEncodingException ex) {
            throw new AddressException("Error while encoding address", ex);
        }
    }

    /**
     * Private constructor used for internal purposes from the {@link #parse(String)} method.
     *
     * @param  address the internet address
     */
    private Address(InternetAddress address) {
        // Wraps the parsed address as it is, with no charset re-encoding.
        addr = address;
    }

    /**
     * Returns the address part of this address.
     *
     * @return the mail address
     */
    public String getAddress() {
        return addr.getAddress();
    }

    /**
     * Returns the display name of the person identified by this address.
     *
     * @return personal name
     */
    public String getDisplayName() {
        return addr.getPersonal();
    }

    /**
     * Gets the local part of the address.
     *
     * @return local part
     */
    public String getLocalPart() {
        // The local part is everything before the last '@', or the whole address when there is no
        // '@'. For example, "a@b@host" gives "a@b". The result is cached in a transient field.
        if (local == null) {
            String s = getAddress();
            int index = s.lastIndexOf('@');
            local = (index == -1)
                    ? s
                    : s.substring(0, index);
        }
        return local;
    }

    /**
     * Gets the domain part of the address.
     *
     * @return domain or <code>null</code> if the address is a local address
     */
    public String getDomain() {
        if (domain == null) {
            String s = getAddress();
            int index = s.lastIndexOf('@');
            if (index != -1) {
                domain = s.substring(index + 1).toLowerCase();
                if (domain.charAt(0) == '[') {
                    domain = domain.substring(1, domain.length() - 1);
                }
            }
        }
        return domain;
    }

    /**
     * Determines whether this address is a group address.
     *
     * @return <code>true</code> if this address is a group address,
     *         <code>false</code> otherwise
     */
    public boolean isGroup() {
        return addr.isGroup();
    }

    /**
     * Returns the group members in case of a group address.
     *
     * @return group members
     * @throws AddressException if the string contains invalid address
     */
    public Address[] getGroupMembers() throws AddressException {
        try {
            // Members are parsed in strict mode and wrapped without any charset re-encoding.
            InternetAddress[] addrs = addr.getGroup(true);
            Address[] result = new Address[addrs.length];
            for (int i = 0; i < result.length; i++) {
                result[i]=new Address(addrs[i]);
            }
            return result;
        } catch (javax.mail.internet.AddressException ex) {
            throw new AddressException("Error while parsing address", ex);
        }
    }

    /**
     * Returns the string representation of this address with the personal
     * name encoded in MIME format.
     *
     * @return MIME encoded string representation of the address
     */
    public String toEncodedString() {
        return addr.toString();
    }

    /**
     * Returns the full string representation of this address.
     *
     * @return string representation of the address
     */
    public String toString() {
        return addr.toUnicodeString();
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Parses a string containing one or more addresses.  The addresses
     * may contain non US-ASCII characters, so the <code>headerText</code>
     * parameter should be either 7-bit clean or properly encoded (using the
     * MIME rules) for the result to make sense in general.  However, the
     * 'personal' information in the addresses will not get MIME decoded
     * in strict mode.
     *
     * @param  addresses the header text to parse
     * @return array of resultant Address objects
     * @throws AddressException if the string contains invalid address
     */
    public static Address[] parse(String addresses) throws AddressException {
        try {
            // Strict parsing of the header text. Each result is wrapped as it is, so personal
            // names are not re-encoded.
            InternetAddress[] addrs = InternetAddress.parseHeader(addresses, true);
            Address[] result = new Address[addrs.length];
            for (int i = 0, n = result.length; i < n; i++) {
                result[i]=new Address(addrs[i]);
            }
            return result;
        } catch (javax.mail.internet.AddressException ex) {
            throw new AddressException("Error while parsing address", ex);
        }
    }

    /**
     * Parses a string containing one or more addresses.  The addresses
     * may contain non US-ASCII characters.  The 'personal' information in the
     * addresses will get MIME decoded and then encoded using the provided charset.
     *
     * @param  addresses the header text to parse
     * @param  charset the character set used for encoding
     * @return array of resultant Address objects
     * @throws AddressException if the string contains invalid address
     */
    public static Address[] parse(String addresses, String charset) throws AddressException {
        try {
            InternetAddress[] addrs = InternetAddress.parseHeader(addresses, true);
            Address[] result = new Address[addrs.length];
            for (int i = 0, n = result.length; i < n; i++) {
                // Each parsed address has its personal name re-encoded in the given charset. One
                // unsupported charset fails the whole call.
                result[i]=new Address(addrs[i], charset);
            }
            return result;
        } catch (javax.mail.internet.AddressException ex) {
            throw new AddressException("Error while parsing address", ex);
        }
    }

    /**
     * Returns String representation of the parsed set of addresses. The 'personal'
     * information in the addresses will get MIME decoded.
     *
     * @param  addresses the header text to parse
     * @return string representation of the set of parsed addresses
     * @throws AddressException if the string contains invalid address
     */
    public static String toString(String addresses) throws AddressException {
        try {
            InternetAddress[] addrs = InternetAddress.parseHeader(addresses, true);
            // The input length is used as the starting capacity. Addresses are joined in their
            // Unicode form with ", ".
            StringBuffer sb = new StringBuffer(addresses.length());
            for (int i = 0, n = addrs.length; i < n; i++) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(addrs[i].toUnicodeString());
            }
            return sb.toString();
        } catch (javax.mail.internet.AddressException ex) {
            throw new AddressException("Error while parsing address", ex);
        }
    }

    /**
     * Creates and returns a copy of the address.
     *
     * @return the copy
     */
    protected Object clone() {
        try {
            Address a = (Address) super.clone();
            // The wrapped InternetAddress is cloned so the copy can be changed on its own. The
            // cached local and domain strings are shared, since strings cannot be changed.
            a.addr = (InternetAddress) addr.clone();
            return a;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

}
