/*
 * Defines a fixed set of three button kinds, PREVIOUS, NEXT and SIGN, as enum constants.
 */
package zalmeno.crypto.gui.pdf.utils;

public enum PdfViewerButtonType {
    PREVIOUS,
    NEXT,
    SIGN;
}
