package org.calvovio.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging, on the server and in GWT client code alike.
 */
public class Log {

    private static final Logger logger = Logger.getLogger("org.calvovio");

    public static void debug(String message) {
        logger.log(Level.FINE, message);
    }

    public static void debug(Throwable th) {
        logger.log(Level.FINE, th.getMessage(), th);
    }

    public static void info(String message) {
        logger.log(Level.INFO, message);
    }

    public static void info(Throwable th) {
        logger.log(Level.INFO, th.getMessage(), th);
    }

    public static void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    public static void warn(Throwable th) {
        logger.log(Level.WARNING, th.getMessage(), th);
    }

    public static void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    public static void error(Throwable th) {
        logger.log(Level.SEVERE, th.getMessage(), th);
    }
}
