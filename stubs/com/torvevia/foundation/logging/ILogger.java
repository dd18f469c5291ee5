/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.foundation.logging;

/** A logger of the platform's foundation library. */
public interface ILogger {
    boolean isInfoEnabled();

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);
}
