/*
 * Gathers the string keys of the graphic-signature settings; each key's text is the same as the
 * name of its constant.
 */
package zalmeno.crypto.gui.properties;

/**
 * Keys of the user's choices for visible signatures.
 */
public class UserProperties {

    public static final String GRAPHICSIGNATURE_IMAGE = "GRAPHICSIGNATURE_IMAGE";
    public static final String GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE = "GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE";
    public static final String GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE = "GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE";
    public static final String GRAPHICSIGNATURE_DATE = "GRAPHICSIGNATURE_DATE";
    public static final String GRAPHICSIGNATURE_LOCALITA = "GRAPHICSIGNATURE_LOCALITA";
    public static final String GRAPHICSIGNATURE_MOTIVO = "GRAPHICSIGNATURE_MOTIVO";
    public static final String GRAPHICSIGNATURE_PRESERVEPDFA = "GRAPHICSIGNATURE_PRESERVEPDFA";

    /**
     * Private, as the class holds only constants.
     */
    private UserProperties() {
    }

}
