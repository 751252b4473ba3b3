package zalmeno.desktop;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Static helpers only, and it cannot be created.
 */
public class JsUtils {

    private JsUtils() {
    }

    /**
     * Escapes a value for a JavaScript string literal, in single or double quotes.
     */
    public static String escapeJs(String value) {
        // Null gives an empty literal. The output fits inside either quote kind.
        return StringEscapeUtils.escapeEcmaScript(value == null ? "" : value);
    }

}
