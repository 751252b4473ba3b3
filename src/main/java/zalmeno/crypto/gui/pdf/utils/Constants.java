/*
 * Holds one shared string constant, the slash-separated path of the PDF GUI's i18n resources.
 */
package zalmeno.crypto.gui.pdf.utils;

public class Constants {

    public static final String I18N_PDF_RESOURCE = "zalmeno/crypto/gui/pdf/i18n/i18n";

}
