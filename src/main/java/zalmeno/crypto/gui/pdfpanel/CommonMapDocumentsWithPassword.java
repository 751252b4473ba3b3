package zalmeno.crypto.gui.pdfpanel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The passwords of protected documents, by absolute path, shared by every part of the program.
 */
public class CommonMapDocumentsWithPassword {

    /**
     * ConcurrentHashMap rejects null keys and values, so put with a null path or password throws
     * NullPointerException.
     */
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();

    private CommonMapDocumentsWithPassword() {
    }

    public static void put(String path, String password) {
        passwords.put(path, password);
    }

    public static String get(String path) {
        return passwords.get(path);
    }

    public static boolean containsKey(String path) {
        return passwords.containsKey(path);
    }

    /**
     * The live map, not a copy: writes through it change what every caller sees.
     */
    public static Map<String, String> getMapDocumentsWithPassword() {
        return passwords;
    }

}
