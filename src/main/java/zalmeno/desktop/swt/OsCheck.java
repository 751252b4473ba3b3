/*
 * Returns Windows when os.name, lowercased, starts with windows; any other or missing value gives
 * Other.
 */
package zalmeno.desktop.swt;

import java.util.Locale;

public class OsCheck {

    public enum OSType {
        Windows, Other
    }

    private OsCheck() {
    }

    public static OSType getOperatingSystemType() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows") ? OSType.Windows : OSType.Other;
    }

}
