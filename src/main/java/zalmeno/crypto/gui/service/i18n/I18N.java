package zalmeno.crypto.gui.service.i18n;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The texts of a resource bundle. A missing key gives {@code ->key<-}.
 */
public class I18N {

    private static final Map<String, I18N> instances = new ConcurrentHashMap<>();

    private final ResourceBundle bundle;

    private I18N(String baseName) {
        // Uses the default locale at the moment of creation. The cached instance ignores later
        // changes to the default.
        this.bundle = ResourceBundle.getBundle(baseName);
    }

    public static I18N getInstance(String baseName) {
        // One instance per base name, kept for the life of the program. If the bundle is missing,
        // getBundle throws and nothing is cached.
        return instances.computeIfAbsent(baseName, I18N::new);
    }

    public String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return "->" + key + "<-";
        }
    }

    /**
     * The text with its {0}, {1}... placeholders filled by MessageFormat.
     */
    public String get(String key, Object... args) {
        // In MessageFormat a single quote escapes text, so an apostrophe in a bundle text must be
        // written twice to show.
        return MessageFormat.format(get(key), args);
    }

}
