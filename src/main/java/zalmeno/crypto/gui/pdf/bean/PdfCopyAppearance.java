/*
 * Records the copy state of an appearance and, when known, the size of the page it is copied to.
 */
package zalmeno.crypto.gui.pdf.bean;

import java.awt.Dimension;

/**
 * Classe per gestire l'apparenza di una copia in un documento PDf
 *
 *
 */
public class PdfCopyAppearance {

    private PdfCopyAppearanceState state;

    private Dimension destinationPageDimension;

    /**
     * This constructor leaves destinationPageDimension null, so callers of
     * getDestinationPageDimension must handle null.
     */
    public PdfCopyAppearance(PdfCopyAppearanceState state) {
        this.state = state;
    }

    public PdfCopyAppearance(PdfCopyAppearanceState state, Dimension destinationPageDimension) {
        this.state = state;
        this.destinationPageDimension = destinationPageDimension;
    }

    public PdfCopyAppearanceState getState() {
        return state;
    }

    public void setState(PdfCopyAppearanceState state) {
        this.state = state;
    }

    /**
     * Returns the stored Dimension itself, not a copy, so changes made through it affect this
     * object.
     */
    public Dimension getDestinationPageDimension() {
        return destinationPageDimension;
    }

    public void setDestinationPageDimension(Dimension destinationPageDimension) {
        this.destinationPageDimension = destinationPageDimension;
    }

}
