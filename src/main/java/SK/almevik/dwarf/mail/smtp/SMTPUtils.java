package SK.almevik.dwarf.mail.smtp;

import java.util.Date;

/**
 * Static utility methods for SMTP.
 */
public class SMTPUtils {

	/**
	 * Strips the source routes, if there are any.
	 * @param address email address
	 * @return the address without source routes
	 */
	public static String stripSourceRoutes(String address) {

		// A source route such as "<@a,@b:user@host>" ends at the first ':'; everything up to and
		// including it is dropped.
		String string = address;

		int index = address.indexOf(':');

		if (index != -1) {

			string = address.substring(index + 1);

			// An address ending in ':' leaves an empty string here, and charAt then throws
			// StringIndexOutOfBoundsException.
			char last = string.charAt(string.length() - 1);
			if (last == '>') {
				// The '<' was cut off with the route, so it is put back. Example: "<@a:u@h>" gives
				// "u@h>", then "<u@h>".
				string = '<' + string;
			}
		}

		return string;
	}

	/**
	 * Performs the xtext encoding.
	 * @param text string to be xtext encoded
	 * @return xtext encoded string
	 */
	public static String xtextEncode(String text) {

		StringBuffer buffer = new StringBuffer(text.length());

		for (int i = 0, n = text.length(); i < n; i++) {

			char c = text.charAt(i);

			// encode any character out of range 33-126 except '+'
			// also encode any '=' characters
			if (c < '!' || c > '~' || c == '+' || c == '=') {

				// Only the low eight bits are encoded, as two hex digits. forDigit gives
				// lowercase, hence the toUpperCase below. Example: '=' (0x3D) becomes "+3D".
				char high = Character.forDigit((c & 0xF0) >> 4, 16);
				char low = Character.forDigit(c & 0x0F, 16);

				buffer.append(new StringBuffer().append('+').append(
						high).append(low).toString().toUpperCase());

			// otherwise simply append the character as is
			} else {

				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Performs the xtext decoding.
	 *
	 * @param string string to be xtext decoded
	 *
	 * @return decoded string
	 */
	public static String xtextDecode(String string) {

		StringBuffer buffer = new StringBuffer(string.length());

		for (int i = 0, n = string.length(); i < n; i++) {

			char c = string.charAt(i);

			if (c != '+') {

				buffer.append(c);

			} else {

				char decoded = 0;
				// Each '+' must be followed by two hex digits. A '+' in the last two positions
				// makes charAt throw. Example: "+2B" decodes to '+'.
				decoded |= Character.digit(string.charAt(++i), 16) << 4;
				decoded |= Character.digit(string.charAt(++i), 16);

				buffer.append(decoded);
			}
		}
		return buffer.toString();
	}

	/**
	 * Performs the text wrapping.
	 * @param text text to be wrapped
	 * @return wrapped text
	 */
	public static String wrapText(String text) {

		// nothing to do
		if (text.length() <= 78) {
			return text;
		}

		// wrap recursively
		StringBuffer buffer = new StringBuffer(text.length());
		boolean eol = false;
		// number of separator characters dropped between head and tail
		int skip = 1;

		// lastIndexOf starting at 78 searches the first 79 characters. An existing line break is
		// preferred, then a space, then a tab.
		int index = text.lastIndexOf('\n', 78);

		if (index > -1) {
			eol = true;
		} else {
			index = text.lastIndexOf(' ', 78);
			if (index == -1) {
				index = text.lastIndexOf('\t', 78);
			}
			if (index == -1) { // cut it right there
				// With no break point, the text is cut hard at 78 and no character is dropped.
				index = 78;
				skip = 0;
			}
		}
		// append the head
		buffer.append(text.substring(0, index));

		// Ensures a CRLF ending, but adds no second CR when the found '\n' already had one. The
		// index check keeps charAt(-1) from being called.
		if (eol == false || index == 0 || text.charAt(index-1) != '\r') {
			buffer.append('\r');
		}
		buffer.append('\n');

		// wrap the tail
		buffer.append(wrapText(text.substring(index + skip)));
		return buffer.toString();
	}

	/**
	 * Returns the date as a formated String suitable for SMTP.
	 * @param date date to be converted
	 * @return formated date
	 */
	public static String formatSMTPDate(Date date) {

		// The shared formatter is locked so concurrent callers never use it at the same time.
		synchronized (SMTPConstants.SMTP_DATE_FORMAT) {
			return SMTPConstants.SMTP_DATE_FORMAT.format(date);
		}
	}

	/**
	 * Formats the string <code>s</code> to the left if the length of the
	 * string is less than <code>len</code>. The string is padded
	 * to the right with the fill character.
	 * @param s formated string
	 * @param fill character which shoul fill the rest of the space
	 * @param len will align the string so it has length equal to this parameter
	 * @return aligned string
	 */
	public static String alignLeft(String s, char fill, int len) {

		int sLen = s.length();

		if (sLen >= len) return s;

		StringBuffer sb = new StringBuffer(len);

		// Inserting at 0 into the empty buffer is the same as appending.
		sb.insert(0, s);

		for (int i = s.length(); i < len; i++) {
			sb.append(fill);
		}
		return sb.toString();
	}

	/**
	 * Formats the string <code>s</code> to the right if the length of the
	 * string is less than <code>len</code>. The string is padded to the
	 * left with the fill character.
	 * @param s formated string
	 * @param fill character which shoul fill the rest of the space
	 * @param len will align the string so it has length equal to this parameter
	 * @return aligned string
	 */
	public static String alignRight(String s, char fill, int len) {

		int sLen = s.length();

		if (sLen >= len) {
			return s;
		}

		StringBuffer sb = new StringBuffer(len);

		for (int i = 0, n = len - sLen; i < n; i++) {
			sb.append(fill);
		}
		sb.append(s);

		return sb.toString();
	}

	/**
	 * Formats the string <code>s</code> to the center if the length of the
	 * string is less than <code>len</code>.
	 * @param s formated string
	 * @param fill character which shoul fill the rest of the space
	 * @param len will align the string so it has length equal to this parameter
	 * @return aligned string
	 */
	public static String alignCenter(String s, char fill, int len) {

		int sLen = s.length();

		if (sLen >= len) {
			return s;
		}

		// An odd surplus puts the extra fill on the left. Example: "ab" at width 5 gives "..ab.".
		int half = (len - sLen) / 2;

		// the length is odd
		if ((len - sLen) % 2 > 0) {
			half++;
		}

		StringBuffer sb = new StringBuffer(len);

		// leading fill
		for (int i = 0; i < half; i++) {
			sb.append(fill);
		}

		// the string itself
		sb.append(s);

		// trailing fill
		for (int i = half + sLen; i < len; i++) {
			sb.append(fill);
		}

		return sb.toString();
	}

	private SMTPUtils() {}
}
