/*
 * Checks the geometry of a signature box on a 595 × 841 page: mapping between screen space, where
 * y runs down from the top, and document space, where y is the box's top edge measured up from the
 * bottom. Moves and resizes are given in zoomed pixels and come out halved at zoom 2 in the CAPI
 * appearance. The last test builds small in-memory documents to check whether a box can be copied
 * onto another document's page.
 */
package zalmeno.crypto.gui.pdf.guielements;

import zalmeno.crypto.gui.pdf.bean.PdfAppearanceArea;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearance;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearanceState;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.awt.Dimension;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CGAppearanceTest {

    /**
     * A4 in whole points.
     */
    static final Dimension A4 = new Dimension(595, 841);

    /**
     * Builds a box on the first page, page_0, from screen coordinates at the given zoom.
     */
    static CGAppearance appearance(int x, int y, int width, int height, float zoom) {
        return CGAppearanceBuilder.getBuilder(null).setPage(0).setPageId("page_0").setAppearanceId("box")
                .setAppearanceArea(PdfAppearanceArea.createFromScreenSpace(x, y, width, height, A4))
                .setZoomValue(zoom).build();
    }

    @Test
    void screenAndDocumentSpaceMirrorYAgainstThePageHeight() {
        PdfAppearanceArea area = PdfAppearanceArea.createFromScreenSpace(100, 200, 120, 60, A4);
        // Screen top 200 maps to 841 − 200 = 641 in document space.
        assertEquals(641, area.getDocumentSpaceRegion().getY());
        PdfAppearanceArea back = PdfAppearanceArea.createFromDocumentSpace(area.getDocumentSpaceRegion(), A4);
        assertEquals(200, back.getScreenSpaceRegion().getY());
        assertEquals(100, back.getScreenSpaceRegion().getX());
        // The new top of 20 maps to 841 − 20 = 821, and the width 30 is unchanged.
        area.resizeInScreenSpace(10, 20, 30, 40);
        assertEquals(821, area.getDocumentSpaceRegion().getY());
        assertEquals(30, area.getDocumentSpaceRegion().getWidth());
    }

    @Test
    void moveAndResizeTakeTopThenLeftInZoomedPixels() {
        CGAppearance appearance = appearance(0, 0, 100, 100, 2f);
        // The arguments are top then left: 300 / 2 = 150 gives posY 841 − 150, and 151 / 2 = 75.5
        // is cut to 75.
        appearance.move(300, 151);
        CapiPDFApparence capi = appearance.getCapiAppearance();
        assertEquals(75, capi.getPosX());
        assertEquals(841 - 150, capi.getPosY());

        // The order is top, left, width, height, each halved and cut: 41→20, 61→30, 243→121,
        // 121→60.
        appearance.resize(41, 61, 243, 121);
        capi = appearance.getCapiAppearance();
        assertEquals(30, capi.getPosX());
        assertEquals(841 - 20, capi.getPosY());
        assertEquals(121, capi.getWidth());
        assertEquals(60, capi.getHeight());
        // Page index 0 is reported as page 1.
        assertEquals(1, capi.getPage());
        // without GRAPHICSIGNATURE_DATE set to true, a box shows no date
        assertFalse(capi.isShowDateTime());
    }

    /**
     * Makes an in-memory document of A4 pages, each turned by the given rotation.
     */
    static PDDocument document(int pages, int rotation) {
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            PDPage page = new PDPage(PDRectangle.A4);
            page.setRotation(rotation);
            document.addPage(page);
        }
        return document;
    }

    @Test
    void copiesOnlyOnAnExistingPageThatHoldsTheWholeBoxAsTheTurnedPageShowsIt() throws Exception {
        // The box on page index 1 spans x 500 to 620, wider than an upright A4 page's 595 but
        // within a turned one's 841.
        CGAppearance appearance = CGAppearanceBuilder.getBuilder(null).setPage(1).setPageId("page_1").setAppearanceId("box")
                .setAppearanceArea(PdfAppearanceArea.createFromScreenSpace(500, 400, 120, 60, A4)).build();
        appearance.getCapiAppearance();
        try (PDDocument onePage = document(1, 0); PDDocument portrait = document(2, 0); PDDocument turned = document(2, 90)) {
            // A one-page document has no page index 1.
            assertEquals(PdfCopyAppearanceState.INEXISTENT_PAGE, appearance.canCopyAppearanceOn(onePage).getState());
            // On upright pages, the right edge at 620 falls outside the 595 width.
            assertEquals(PdfCopyAppearanceState.INCONPATIBLE_DIMENSION, appearance.canCopyAppearanceOn(portrait).getState());
            PdfCopyAppearance copy = appearance.canCopyAppearanceOn(turned);
            assertEquals(PdfCopyAppearanceState.OK, copy.getState());
            // Turned by 90 degrees, the page is reported as 841 × 595.
            assertEquals(new Dimension(841, 595), copy.getDestinationPageDimension());
        }
    }

}
