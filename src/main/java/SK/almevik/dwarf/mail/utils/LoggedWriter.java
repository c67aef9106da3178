package SK.almevik.dwarf.mail.utils;

import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.log.Logger;
import SK.almevik.dwarf.utils.io.SafePrintWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class implements use of Dwarf Logger methods with buffered OutputStream
 * writer.
 *
 * @see	Log
 * @see	Logger
 */
public class LoggedWriter {

    private Logger logger;
    private String facility;
    private String prefix;
    private OutputStream stream;
    private SafePrintWriter writer;
    private boolean trace;
    private StringBuffer buffer;

    /**
     * Constructs a LoggedWriter using a Dwarf logger, a facility, a prefix
     * String, and an OutputStream.
     *
     * @param	logger		As passed from calling Service
     * @param	facility	Logging facility
     * @param	prefix		Prefix string used when logging to log file
     * @param	stream		A previously initialized OutputStream
     *
     * @throws	UnsupportedEncodingException
     *			Unsupported encoding exception
     */
    public LoggedWriter(Logger logger, String facility,
			String prefix, OutputStream stream)
	throws UnsupportedEncodingException
    {
	this.logger = logger;
	this.facility = facility;
	this.prefix = prefix;
	this.stream = stream;
	// Lines always end in CRLF, whatever the platform. ISO8859_1 writes each char below 256 as
	// exactly one byte.
	writer = new SafePrintWriter(stream, true,
				     // using this encoding all bytes can be
				     // read
				     "ISO8859_1", "\r\n");
	trace = Log.getTrace(facility);
	if (trace) buffer = new StringBuffer();
    }

    /**
     * Prints string with newline.
     *
     * <p>By convention, the string should not include newline character 
     * sequence (CRLF or CR).
     *
     * @param	s		String to print
     *
     * @exception	IOException I/O error
     */
    public void println(String s)
	throws IOException
    {
	if (trace) {
	    String data = s;
	    // Text from earlier print calls is logged together with this line, so a line built in
	    // pieces shows as one trace entry.
	    if (buffer.length() > 0) {
		buffer.append(s);
		data = buffer.toString();
		buffer.setLength(0);
	    }

	    logger.log(facility, Service.LOG_TRACE, prefix + data);
	}

	writer.println(s);
    }

    /**
     * Prints string.
     *
     * @param	s		String to print
     *
     * @exception	IOException I/O error
     */
    public void print(String s)
	throws IOException
    {
	// Nothing is logged here; the text waits for the next println to end the line.
	if (trace) this.buffer.append(s);
	writer.print(s);
    }

    public OutputStream getStream() {
	return stream;
    }
}
