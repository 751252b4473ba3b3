package zalmeno.crypto.gui.utils;

import java.util.TimeZone;

public class TimezoneUtils {

    private TimezoneUtils() {
    }

    /**
     * The time zone of this machine, shown beside the signing time.
     */
    public static TimeZone getTimezone() {
        // Read on every call, so a later TimeZone.setDefault is reflected.
        return TimeZone.getDefault();
    }

}
