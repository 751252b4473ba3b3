/*
 * Pairs an annotation name with its rectangle; both fields are final, but getArea returns the same
 * mutable Rectangle, so edits to it show here.
 */
package zalmeno.crypto.gui.pdf.bean;

import java.awt.Rectangle;

/**
 * Oggetto bean per le annotazioni.
 *
 *
 */
public class PdfAnnotation {

    private final Rectangle area;
    private final String name;

    public PdfAnnotation(Rectangle area, String name) {
        this.area = area;
        this.name = name;
    }

    public Rectangle getArea() {
        return area;
    }

    public String getName() {
        return name;
    }

}
