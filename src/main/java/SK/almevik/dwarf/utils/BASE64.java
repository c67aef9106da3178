package SK.almevik.dwarf.utils;

import java.util.Base64;

/**
 * BASE64 decoding (RFC 2045) of the data of the SASL exchanges.
 */
public class BASE64 {

    /**
     * Decodes BASE64 text; white space around it is ignored.
     * @throws IllegalArgumentException if the text is not valid BASE64
     */
    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data.trim());
    }
}
