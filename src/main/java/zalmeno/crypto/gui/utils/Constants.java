package zalmeno.crypto.gui.utils;

public class Constants {

    /** The file dialog filter of the pictures a visible signature can show. */
    public static final String[] APPEARANCE_IMAGE_FORMATS = {"*.png;*.jpg;*.jpeg"};

    private Constants() {
    }

}
