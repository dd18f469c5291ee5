/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.foundation.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Hands loggers on to java.util.logging. */
public class LoggerManager {
    public static ILogger getLogger(Class<?> c) {
        final Logger log = Logger.getLogger(c.getName());
        return new ILogger() {
            public boolean isInfoEnabled() {
                return log.isLoggable(Level.INFO);
            }

            public void info(String message) {
                log.info(message);
            }

            public void info(String message, Throwable t) {
                log.log(Level.INFO, message, t);
            }

            public void warn(String message) {
                log.warning(message);
            }

            public void warn(String message, Throwable t) {
                log.log(Level.WARNING, message, t);
            }
        };
    }
}
