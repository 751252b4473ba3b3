package zalmeno.desktop.swt;

import java.util.Locale;

public class OsCheck {

    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    private OsCheck() {
    }

    public static OSType getOperatingSystemType() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return OSType.Windows;
        } else if (os.contains("mac") || os.contains("darwin")) {
            return OSType.MacOS;
        } else if (os.contains("nux")) {
            return OSType.Linux;
        }
        return OSType.Other;
    }

}
