// Stand-in for the outside Ellips library: replaces its temporary file helper.
package it.actalis.ellips.util;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files in the default temporary folder.
 */
public final class TmpFileUtils {

    private TmpFileUtils() {
    }

    /**
     * Creates an empty temporary file that is deleted when the JVM exits.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix);
        file.deleteOnExit();
        return file;
    }
}
