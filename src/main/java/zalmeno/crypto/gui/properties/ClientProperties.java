package zalmeno.crypto.gui.properties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * The client's settings file: the path in the system property {@code zalmeno.client.properties},
 * else {@code ~/.zalmeno/client.properties}. It is read on each call, so a change is seen at once;
 * a missing file means no settings.
 */
public class ClientProperties {

    private static final ClientProperties instance = new ClientProperties();

    private ClientProperties() {
    }

    public static ClientProperties getInstance() {
        return instance;
    }

    public String get(String key) {
        return get(key, null);
    }

    public String get(String key, String defaultValue) {
        // The file is read again on every lookup, so each call costs a disk read.
        return load().getProperty(key, defaultValue);
    }

    private static Properties load() {
        // The system property, when set, replaces the default path entirely.
        Path file = Paths.get(System.getProperty("zalmeno.client.properties",
                Paths.get(System.getProperty("user.home"), ".zalmeno", "client.properties").toString()));
        Properties properties = new Properties();
        // A missing path or a directory leaves the properties empty, so every key returns its
        // default.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // Only logged: keys read before the error stay, and the rest fall back to their
                // defaults.
                LoggerFactory.getLogger(ClientProperties.class).error("Settings not read: " + file, e);
            }
        }
        return properties;
    }

}
