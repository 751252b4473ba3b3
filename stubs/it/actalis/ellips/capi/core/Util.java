// Stand-in for the outside Ellips CAPI library: replaces its Util class (only closeQuietly is needed).
package it.actalis.ellips.capi.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * Closes the given resource, doing nothing for null and ignoring any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Ignored on purpose: the caller does not care whether closing worked.
        }
    }
}
