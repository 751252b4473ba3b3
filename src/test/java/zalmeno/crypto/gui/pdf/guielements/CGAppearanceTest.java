package zalmeno.crypto.gui.pdf.guielements;

import zalmeno.crypto.gui.pdf.bean.PdfAppearanceArea;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CGAppearanceTest {

    static final Dimension A4 = new Dimension(595, 841);

    static CGAppearance appearance(int x, int y, int width, int height, float zoom) {
        return CGAppearanceBuilder.getBuilder(null).setPage(0).setPageId("page_0").setAppearanceId("box")
                .setAppearanceArea(PdfAppearanceArea.createFromScreenSpace(x, y, width, height, A4))
                .setZoomValue(zoom).build();
    }

    @Test
    void screenAndDocumentSpaceMirrorYAgainstThePageHeight() {
        PdfAppearanceArea area = PdfAppearanceArea.createFromScreenSpace(100, 200, 120, 60, A4);
        assertEquals(641, area.getDocumentSpageRegion().getY());
        PdfAppearanceArea back = PdfAppearanceArea.createFromDocumentSpace(area.getDocumentSpageRegion(), A4);
        assertEquals(200, back.getScreenSpageRegion().getY());
        assertEquals(100, back.getScreenSpageRegion().getX());
        area.resizeInScreenSpace(10, 20, 30, 40);
        assertEquals(821, area.getDocumentSpageRegion().getY());
        assertEquals(30, area.getDocumentSpageRegion().getWidth());
    }

    @Test
    void moveAndResizeTakeTopThenLeftInZoomedPixels() {
        CGAppearance appearance = appearance(0, 0, 100, 100, 2f);
        appearance.move(300, 151);
        CapiPDFApparence capi = appearance.getCapiAppearance();
        assertEquals(75, capi.getPosX());
        assertEquals(841 - 150, capi.getPosY());

        appearance.resize(41, 61, 243, 121);
        capi = appearance.getCapiAppearance();
        assertEquals(30, capi.getPosX());
        assertEquals(841 - 20, capi.getPosY());
        assertEquals(121, capi.getWidth());
        assertEquals(60, capi.getHeight());
        assertEquals(1, capi.getPage());
    }

}
