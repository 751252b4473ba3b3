// Stand-in for the outside VOL library: replaces its Constants class (only the CAPI logger name is needed).
package it.actalis.vol.utils;

/**
 * Shared constants.
 */
public final class Constants {

    /** Name of the logger the CAPI code writes to. */
    public static final String CAPI_LOGGER_NAME = "CAPI";

    private Constants() {
    }
}
