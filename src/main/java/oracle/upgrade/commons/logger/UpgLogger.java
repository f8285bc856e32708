package oracle.upgrade.commons.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import oracle.upgrade.commons.lang.Language;

/**
 * Writes a log in English, a user log in the local language and an incident log of warnings and
 * errors. The forms with two texts take the English text first and the local one last.
 */
public class UpgLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final PrintWriter english;
    private final PrintWriter local;
    private final PrintWriter incidents;
    private final boolean debug;

    UpgLogger(PrintWriter english, PrintWriter local, PrintWriter incidents, boolean debug) {
        this.english = english;
        this.local = local;
        this.incidents = incidents;
        this.debug = debug;
    }

    public void debug(String message) {
        if (debug) {
            write(english, "DEBUG", message, null);
        }
    }

    public void info(String message) {
        write(english, "INFO", message, null);
    }

    public void info(String english, String local) {
        info(english, null, local);
    }

    public void info(String english, Throwable t, String local) {
        write(this.english, "INFO", english, t);
        write(this.local, "INFO", local, null);
    }

    /**
     * Logs a key of the message file, in English and in the local language. A text that is not a
     * key is logged as it is.
     */
    public void infoBoth(String key, Object... args) {
        Language lang = Language.getInstance();
        info(lang.entxt(key, args), lang.txt(key, args));
    }

    public void warn(String message) {
        warn(message, null, null);
    }

    public void warn(String english, String local) {
        warn(english, null, local);
    }

    public void warn(String message, Throwable t) {
        warn(message, t, null);
    }

    public void warn(String english, Throwable t, String local) {
        write(this.english, "WARN", english, t);
        write(this.local, "WARN", local, null);
        write(incidents, "WARN", english, t);
    }

    public void error(String message) {
        error(message, null, null);
    }

    public void error(String english, String local) {
        error(english, null, local);
    }

    public void error(String message, Throwable t) {
        error(message, t, null);
    }

    public void error(String english, Throwable t, String local) {
        write(this.english, "ERROR", english, t);
        write(this.local, "ERROR", local, null);
        write(incidents, "ERROR", english, t);
    }

    public void errorBoth(String key, Throwable t) {
        Language lang = Language.getInstance();
        error(lang.entxt(key), t, lang.txt(key));
    }

    /**
     * Closes the log files; nothing is written after this.
     */
    public synchronized void stopLogger() {
        for (PrintWriter out : new PrintWriter[] {english, local, incidents}) {
            if (out != null) {
                out.close();
            }
        }
    }

    private synchronized void write(PrintWriter out, String level, String message, Throwable t) {
        if (out == null || message == null) {
            return;
        }
        out.println(LocalDateTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName() + "] "
                + message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            out.print(trace);
        }
        out.flush();
    }
}
