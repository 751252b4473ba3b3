package zalmeno.crypto.gui.properties;

/**
 * Keys of the program's settings.
 */
public class AppProperties {

    /** The folder the program is installed in; its images/pdfCustom.cur is the signing cursor. */
    public static final String BASE_FOLDER = "BASE_FOLDER";

    /**
     * Holds constants only; it is never instantiated.
     */
    private AppProperties() {
    }

}
