/*
 * Lists the possible states of copying an appearance, each tied to a message key in the PDF I18N
 * bundle.
 */
package zalmeno.crypto.gui.pdf.bean;

import static zalmeno.crypto.gui.pdf.utils.Constants.I18N_PDF_RESOURCE;

import zalmeno.crypto.gui.service.i18n.I18N;

/**
 * Enumeratore per identificare lo stato di apparenza di una copia.
 *
 *
 */
public enum PdfCopyAppearanceState {

    OK("OK"),
    INEXISTENT_PAGE("pdf_viewer__multiAppOutcome__inexistentPage_state"),
    INCONPATIBLE_DIMENSION("pdf_viewer__multiAppOutcome__wrongDimension_state");

    /**
     * Shared by all constants and loaded once when the enum is initialised.
     */
    private static final I18N messages = I18N.getInstance(I18N_PDF_RESOURCE);
    private final String key;

    PdfCopyAppearanceState(String key) {
        this.key = key;
    }

    public final String getDescription() {
        String message = messages.get(key);
        // A result equal to the key wrapped in "->" and "<-" counts as a missing translation, so
        // the raw key is returned; for OK this gives "OK".
        if (message.equals("->" + key + "<-")) {
            return key;
        }
        return message;
    }

}
