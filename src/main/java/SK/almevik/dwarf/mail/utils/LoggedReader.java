package SK.almevik.dwarf.mail.utils;

import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.log.Logger;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class implements use of Dwarf Logger methods with buffered InputStream
 * reader in read buffering methods.
 *
 * @see	Log
 * @see	Logger
 */
public class LoggedReader {

    private Logger logger;
    private String facility;
    private String prefix;
    private InputStream stream;
    private SafeLineReader reader;
    private boolean trace;
    private StringBuffer buffer;

    /**
     * Constructs a LoggedReader using a Dwarf logger, a facility, a prefix
     * String, and an InputStream.
     *
     * @param	logger		As passed from calling Service
     * @param	facility	Logging facility
     * @param	prefix		Prefix string used when logging to log file
     * @param	stream		A previously initialized InputStream
     * @param	limit		Maximum line length limit in bytes
     *
     * @throws	UnsupportedEncodingException
     *			Unsupported encoding exception
     */
    public LoggedReader(Logger logger, String facility,
			String prefix, InputStream stream, int limit)
	throws UnsupportedEncodingException
    {
	this.logger = logger;
	this.facility = facility;
	this.prefix = prefix;
	this.stream = stream;
	// ISO8859_1 maps each byte to exactly one char, so no input byte is rejected or merged.
	reader = new SafeLineReader(stream, false, limit,
				    // using this encoding all bytes can be read
				    "ISO8859_1");
	// Trace is sampled once here. The buffer exists only when trace is on, and every use of it
	// below is guarded by trace.
	trace = Log.getTrace(facility);
	if (trace) buffer = new StringBuffer();
    }

    /**
     * Reads the next byte of data from the underlying stream. The byte is 
     * returned as an integer in the range 0 to 255. If no byte is available
     * because the end of the stream has been reached, the value -1 is 
     * returned. This method blocks until either input data is available or
     * the end of the stream is detected
     */
    public int read()
	throws IOException
    {
	int b = stream.read();
	if (trace) {
	    // Bytes read one at a time are gathered into a pending log line. CR and LF are left out,
	    // and LF logs and clears the line.
	    if (b != '\r' && b != '\n') this.buffer.append((char) b);
	    if (b == '\n') {
		logger.log(facility, Service.LOG_TRACE, prefix + buffer);
		buffer.setLength(0);
	    }
	}
	return b;
    }

    /**
     * Reads next line of text from client.
     *
     * <p>By convention, the returned string does not include newline
     * character sequence (CRLF or CR).
     *
     * @return		Line of text (without CRLF characters)
     *
     * @exception	IOException I/O error or the end of the stream
     */
    public String readLine()
	throws IOException
    {
	String s = reader.readLine();

	if (trace) {
	    String data = s;
	    // Bytes of this line already taken through read() are logged together with the rest, as
	    // one entry.
	    if (buffer.length() > 0) {
		buffer.append(s);
		data = buffer.toString();
		buffer.setLength(0);
	    }

	    logger.log(facility, Service.LOG_TRACE, prefix + data);
	}

	// End of stream is reported as an exception, so callers never get null.
	if (s == null) throw new IOException("Unexpected end of stream");
	return s;
    }

    public InputStream getStream() {
	return stream;
    }
}
