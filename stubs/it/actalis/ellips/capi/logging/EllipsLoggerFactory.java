// Stand-in for the outside Ellips CAPI library: replaces its logger factory with one backed by slf4j.
package it.actalis.ellips.capi.logging;

import org.slf4j.LoggerFactory;

/**
 * Hands out {@link EllipsLogger}s backed by the slf4j logger of the same name.
 */
public final class EllipsLoggerFactory {

    private EllipsLoggerFactory() {
    }

    public static EllipsLogger getLogger(String name) {
        return new EllipsLogger(LoggerFactory.getLogger(name));
    }
}
