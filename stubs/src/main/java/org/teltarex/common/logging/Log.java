// Stand-in for the connector framework: only the members the library calls, handed on to
// java.util.logging.
package org.teltarex.common.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }

    public void ok(String message, Object... args) {
        log(Level.FINE, null, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, null, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, null, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, null, message, args);
    }

    public void error(Throwable ex, String message, Object... args) {
        log(Level.SEVERE, ex, message, args);
    }

    /**
     * The message is a MessageFormat pattern only when arguments are given, so a message without
     * arguments, such as a response body holding JSON braces, is logged as it is.
     */
    private void log(Level level, Throwable ex, String message, Object... args) {
        if (logger.isLoggable(level)) {
            String text = args == null || args.length == 0 ? message : MessageFormat.format(message, args);
            logger.log(level, text, ex);
        }
    }
}
