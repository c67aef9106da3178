/*
 * Writes each log line as a timestamp, a level name and the facility in brackets, then prints it
 * and any stack trace to standard error.
 */
package SK.almevik.dwarf.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped log lines to standard error.
 */
public class Logger {

    private static final String[] LEVELS = new String[] {
        "ERROR", "WARN", "INFO", "XFER", "DEBUG", "TRACE"
    };

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public void log(String facility, int level, String message) {
        log(facility, level, message, null);
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe; level must index LEVELS, from 0 to
     * 5 as in Service.
     */
    public synchronized void log(String facility, int level, String message, Throwable t) {
        StringBuffer sb = new StringBuffer(format.format(new Date()));
        sb.append(' ').append(LEVELS[level]).append(" [").append(facility).append("] ").append(message);
        System.err.println(sb);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
