package zalmeno.crypto.gui.pdf.bean;

import zalmeno.desktop.Region;

import java.awt.Dimension;

/**
 * Oggetto per la gestione dell'area di apparenza corrente del documento
 *
 *
 */
public class PdfAppearanceArea {

    private Dimension pageDimension;
    private Region screenSpaceRegion;
    private Region documentSpaceRegion;

    private PdfAppearanceArea() {
    }

    /**
     * Crea una nuova istanza partendo dalle coordinate dello screen
     */
    public static PdfAppearanceArea createFromScreenSpace(int x, int y, int width, int height, Dimension pageDimension) {
        return PdfAppearanceArea.createFromScreenSpace(new Region(x, y, width, height), pageDimension);
    }

    /**
     * Crea una nuova istanza partendo dalle coordinate dello screen
     */
    public static PdfAppearanceArea createFromScreenSpace(Region region, Dimension pageDimension) {
        PdfAppearanceArea area = new PdfAppearanceArea();
        // A fresh Region is built so later resizes or moves do not change the caller's region.
        area.screenSpaceRegion = new Region(region.getX(), region.getY(), region.getWidth(), region.getHeight());
        // Screen y grows downward while document y grows upward, so y is mirrored against the page
        // height; e.g. height 842 and screen y 100 give document y 742. Width and height are not
        // changed.
        area.documentSpaceRegion = new Region(region.getX(), pageDimension.height - region.getY(), region.getWidth(), region.getHeight());
        area.pageDimension = pageDimension;
        return area;
    }

    /**
     * Crea una nuova istanza partendo dalle coordinate del documento
     */
    public static PdfAppearanceArea createFromDocumentSpace(int x, int y, int width, int height, Dimension pageDimension) {
        return PdfAppearanceArea.createFromDocumentSpace(new Region(x, y, width, height), pageDimension);
    }

    /**
     * Crea una nuova istanza partendo dalle coordinate del documento
     */
    public static PdfAppearanceArea createFromDocumentSpace(Region region, Dimension pageDimension) {
        PdfAppearanceArea area = new PdfAppearanceArea();
        // Inverse of the screen-space conversion: document y 742 on an 842 page becomes screen y
        // 100. The mirror is its own inverse, so both factories agree.
        area.screenSpaceRegion = new Region(region.getX(), pageDimension.height - region.getY(), region.getWidth(), region.getHeight());
        area.documentSpaceRegion = new Region(region.getX(), region.getY(), region.getWidth(), region.getHeight());
        area.pageDimension = pageDimension;
        return area;
    }

    /**
     * Restituisce la regione di apparenza nelle coordinate dello screen
     */
    public Region getScreenSpaceRegion() {
        return screenSpaceRegion;
    }

    /**
     * Restituisce la regione di apparenza nelle coordinate del documento
     */
    public Region getDocumentSpaceRegion() {
        return documentSpaceRegion;
    }

    /**
     * Restituisce la larghezza dell'oggetto
     */
    public int getWidth() {
        // Width and height are the same in both spaces, so reading from the screen region is
        // enough.
        return screenSpaceRegion.getWidth();
    }

    /**
     * Restituisce l'altezza dell'oggetto
     */
    public int getHeight() {
        return screenSpaceRegion.getHeight();
    }

    /**
     * Effettua il resize delle coordinate nel sistema di coordinate dello
     * screen
     */
    public void resizeInScreenSpace(int x, int y, int width, int height) {
        screenSpaceRegion.setX(x);
        screenSpaceRegion.setY(y);
        screenSpaceRegion.setWidth(width);
        screenSpaceRegion.setHeight(height);

        documentSpaceRegion.setX(x);
        documentSpaceRegion.setY(pageDimension.height - y);
        documentSpaceRegion.setWidth(width);
        documentSpaceRegion.setHeight(height);
    }

    /**
     * Effettua lo spostamento nel sistema di coordinate dello screen
     */
    public void moveInScreenSpace(int x, int y) {
        screenSpaceRegion.setX(x);
        screenSpaceRegion.setY(y);

        documentSpaceRegion.setX(x);
        documentSpaceRegion.setY(pageDimension.height - y);
    }

}
