/*
 * Loads PDFs into the static PdfPagesLoader and checks page counts, page sizes in points and
 * rendered width. It also checks that only signature fields are listed as annotations, with y as
 * the field's top edge, and that a file that fails to parse leaves the loader reporting "not
 * loaded".
 */
package zalmeno.crypto.gui.pdf.loader;

import zalmeno.crypto.gui.pdf.bean.PdfAnnotation;

import java.awt.Dimension;
import java.awt.Rectangle;
import zalmeno.crypto.gui.pdf.TestPdfs;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfPagesLoaderTest {

    @TempDir
    File dir;

    /**
     * The loader is static, so each test shuts it down to leave nothing loaded for the next one.
     */
    @AfterEach
    void close() {
        PdfPagesLoader.shutDown();
    }

    @Test
    void countsPagesAndMeasuresThemInPoints() throws Exception {
        PdfPagesLoader.asyncInitialize(TestPdfs.pdf(dir, "letter.pdf", 3, PDRectangle.LETTER), null, null, null);
        assertEquals(3, PdfPagesLoader.getPageCount());
        // 612 × 792 is Letter in points.
        assertEquals(new Dimension(612, 792), PdfPagesLoader.getPageDimension(1, 1));
        // measured first at another zoom, a page keeps its size in points
        assertEquals(new Dimension(612, 792), PdfPagesLoader.getPageDimension(2, 2));
        // Rendered at zoom 2, a Letter page is 612 × 2 = 1224 pixels wide.
        assertEquals(1224, PdfPagesLoader.loadPage(0, 2f).getWidth());
    }

    @Test
    void findsOnlyUnsignedSignatureFields() throws Exception {
        // The field's lower-left corner is (100, 200), and it is 150 × 50 points.
        File pdf = TestPdfs.withSignatureField(dir, "field.pdf", 1, "Signer1", new PDRectangle(100, 200, 150, 50));
        PdfPagesLoader.asyncInitialize(pdf, null, null, null);
        List<PdfAnnotation> annotations = PdfPagesLoader.getPageAnnotations(0);
        assertEquals(1, annotations.size());
        assertEquals("Signer1", annotations.get(0).getName());
        // y is the field's top edge, from the bottom of the page
        assertEquals(new Rectangle(100, 250, 150, 50), annotations.get(0).getArea());

        // Loading a second document replaces the first, and its page has no fields.
        PdfPagesLoader.asyncInitialize(TestPdfs.pdf(dir, "plain.pdf", 1, PDRectangle.A4), null, null, null);
        assertTrue(PdfPagesLoader.getPageAnnotations(0).isEmpty());
    }

    @Test
    void aDocumentThatDoesNotParseIsNotLoaded() throws Exception {
        PdfPagesLoader.asyncInitialize(TestPdfs.notAPdf(dir, "bad.pdf"), null, null, null);
        // After a failed parse, even counting pages throws.
        IOException e = assertThrows(IOException.class, PdfPagesLoader::getPageCount);
        assertEquals("PdfPagesLoader not loaded", e.getMessage());
    }

}
