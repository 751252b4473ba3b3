// Stand-in for the outside Ellips CAPI library: replaces its logger with a thin wrapper over slf4j.
package it.actalis.ellips.capi.logging;

import org.slf4j.Logger;

/**
 * A logger that hands every call on to slf4j. Messages use slf4j's {@code {}} placeholders; a
 * trailing Throwable among the arguments is logged as the exception.
 */
public final class EllipsLogger {

    private final Logger delegate;

    EllipsLogger(Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String msg, Object... args) {
        delegate.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        delegate.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        delegate.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        delegate.error(msg, args);
    }
}
