/*
 * Tests sign mode end to end: boxes are placed by zero-length or real drags on a page's sign
 * layer, selected, moved, resized and deleted, and then checked in the page's styles and in the
 * launcher's printed result. The A4 and Letter files are made once and shared; box finds a box by
 * page and index once its appearance image exists, and style reads its left, top, width and
 * height. In the printed result, x is the box's left and y is the page height minus its top, both
 * in points at 100%: a box whose top is 200 on A4 (about 841.89 high) gives y=641.
 */
package zalmeno.crypto.gui.pdf;

import java.io.File;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign mode: placing, selecting, moving, resizing and deleting boxes, and the boxes the files
 * receive, through the launcher's joins.
 */
class SignModeTest {

    /**
     * Footer text that counts the boxes applied so far.
     */
    static final String COUNT = "pdfView_footer_applied_signature_text";
    static final String NEXT = "pdfView_footer_continue_button";
    /**
     * Page number field; typing a number into it and sending key code 13 goes to that page.
     */
    static final String FIELD = "pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_currentpageText";

    @TempDir
    static File dir;
    static File a4;
    static File letter;

    @BeforeAll
    static void makePdfs() throws Exception {
        a4 = TestPdfs.pdf(dir, "a4.pdf", 3, PDRectangle.A4);
        letter = TestPdfs.pdf(dir, "letter.pdf", 1, PDRectangle.LETTER);
    }

    /** The id of the n-th box (from 0) on a page. */
    static String box(ViewerSession viewer, int page, int n) throws InterruptedException {
        String boxes = "document.querySelectorAll('#page_" + page + "_signLayer .page_signature')";
        viewer.waitFor(boxes + ".length > " + n + " && " + boxes + "[" + n + "].querySelector('.appearanceImage')");
        return (String) viewer.eval(boxes + "[" + n + "].id");
    }

    static String style(ViewerSession viewer, String id) {
        // The inline style values are read, not computed ones, so sizes come back as strings like
        // "120px".
        return (String) viewer.eval("(function(s){return s.left+' '+s.top+' '+s.width+' '+s.height;})(document.getElementById('" + id + "').style)");
    }

    @Test
    void clickPlacesADefaultBoxInsideThePageAndDragPlacesTheDraggedOne() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(a4)) {
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            // Next stays disabled until a box is placed.
            assertTrue((Boolean) viewer.eval("document.getElementById('" + NEXT + "').disabled"));
            viewer.drag("page_0_signLayer", 100, 200, 100, 200);
            String first = box(viewer, 0, 0);
            viewer.waitFor("document.getElementById('" + first + "_appearance').naturalWidth == 120");
            // A click places a 120x120 box with its top-left at the point clicked.
            assertEquals("100px 200px 120px 120px", style(viewer, first));
            viewer.waitFor("document.getElementById('" + COUNT + "').textContent == '1 signature applied'");
            assertFalse((Boolean) viewer.eval("document.getElementById('" + NEXT + "').disabled"));

            viewer.drag("page_0_signLayer", 590, 830, 590, 830);
            // A click near the bottom-right corner is moved back so the box fits in the page: at
            // 470,716 it ends at 590,836, inside A4's 595 by about 842.
            assertEquals("470px 716px 120px 120px", style(viewer, box(viewer, 0, 1)));
            viewer.drag("page_1_signLayer", 250, 140, 50, 60);
            // A drag from (250,140) to (50,60) takes its corners in either order, giving a 200x80
            // box at 50,60.
            assertEquals("50px 60px 200px 80px", style(viewer, box(viewer, 1, 0)));
            viewer.waitFor("document.getElementById('" + COUNT + "').textContent == '3 signatures applied'");
        }
    }

    @Test
    void clickOnAnEmptySignatureFieldPlacesTheBoxOnIt() throws Exception {
        // PDRectangle takes lower-left x and y, then width and height, so the field's top is at
        // 250 in PDF space on page 12.
        File field = TestPdfs.withSignatureField(dir, "field.pdf", 12, "Signer1", new PDRectangle(100, 200, 150, 50));
        try (ViewerSession viewer = ViewerSession.sign(field)) {
            viewer.waitFor("document.getElementById('page_11_container')");
            // a later page, loaded on scrolling at 125%, gets its field at that zoom
            viewer.click("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomInButton");
            // At 125% the A4 page is 743px wide, against 595px at 100%.
            viewer.waitFor("document.getElementById('page_0_container').style.width == '743px'");
            viewer.type(FIELD, "12", 13);
            viewer.waitFor("document.getElementById('PDFSignatureAnnotation_Signer1')");
            // Left, width and height scale by 1.25 (100 to 125, 150 to 187.5, 50 to 62.5).
            assertEquals("125px 738.5px 187.5px 62.5px", style(viewer, "PDFSignatureAnnotation_Signer1"));
            viewer.click("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomOutButton");
            viewer.waitFor("document.getElementById('page_0_container').style.width == '595px'");
            // Back at 100%, the field shows its PDF rectangle with the top measured from the
            // page's top edge.
            assertEquals("100px 591px 150px 50px", style(viewer, "PDFSignatureAnnotation_Signer1"));
            viewer.click("PDFSignatureAnnotation_Signer1");
            viewer.waitFor("document.getElementById('page_11_signature_Signer1_appearance')");
            viewer.click(NEXT);
            String result = viewer.result();
            // Clicking the field puts a box exactly on it, and its result carries the field name.
            assertTrue(result.contains("  Appearance: page=12 x=100 y=250 width=150 height=50 field=Signer1 "), result);
        }
    }

    @Test
    void selectMoveResizeAndDelete() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(a4)) {
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            viewer.drag("page_0_signLayer", 100, 100, 100, 100);
            String first = box(viewer, 0, 0);
            viewer.drag("page_0_signLayer", 300, 400, 300, 400);
            String second = box(viewer, 0, 1);
            // Placing a second box deselects the first, whose resize handle is then hidden.
            viewer.waitFor("document.getElementById('" + first + "_dragPoint_Est_container').style.display == 'none'");

            // A click on the first box's cover selects it again and hides the second box's
            // handles.
            viewer.drag(first + "_appearance_cover", 10, 10, 10, 10);
            viewer.waitFor("document.getElementById('" + second + "_dragPoint_Est_container').style.display == 'none'");
            assertTrue(viewer.visible(first + "_dragPoint_Est_container"));
            assertTrue((Boolean) viewer.eval("document.getElementById('" + first + "').classList.contains('page_signature_selected')"));

            // Dragging the cover by (50,30) moves the box from 100,100 to 150,130.
            viewer.drag(first + "_appearance_cover", 10, 10, 60, 40);
            viewer.waitFor("document.getElementById('" + first + "').style.left == '150px'");
            String picture = (String) viewer.eval("document.getElementById('" + first + "_appearance').src");
            viewer.drag(first + "_dragPoint_Est_container", 5, 5, 45, 5);
            // The east handle dragged 40 right widens it from 120 to 160, and the picture is drawn
            // again at that width.
            viewer.waitFor("document.getElementById('" + first + "_appearance').naturalWidth == 160");
            assertNotEquals(picture, viewer.eval("document.getElementById('" + first + "_appearance').src"));
            // The south handle dragged 20 up brings the height from 120 down to 100.
            viewer.drag(first + "_dragPoint_Sud_container", 5, 5, 5, -15);
            viewer.waitFor("document.getElementById('" + first + "_appearance').naturalHeight == 100");

            viewer.click(second + "_deleteContainer");
            viewer.waitFor("!document.getElementById('" + second + "')");
            viewer.waitFor("document.getElementById('" + COUNT + "').textContent == '1 signature applied'");
            viewer.click(NEXT);
            String result = viewer.result();
            // Top 130 gives y = 841 - 130 = 711.
            assertTrue(result.contains("  Appearance: page=1 x=150 y=711 width=160 height=100 "), result);
            assertFalse(result.contains("x=300"), result);
        }
    }

    @Test
    void deletingTheLastBoxHidesTheSelectorAndDisablesNext() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(a4)) {
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            viewer.drag("page_1_signLayer", 100, 100, 100, 100);
            String only = box(viewer, 1, 0);
            assertTrue(viewer.visible("pdfView_footer_signature_selector_area"));
            viewer.click(only + "_deleteContainer");
            viewer.waitFor("document.getElementById('" + NEXT + "').disabled");
            // With no box left, the footer's box selector is hidden.
            assertFalse(viewer.visible("pdfView_footer_signature_selector_area"));
        }
    }

    @Test
    void showOnlySignedPagesHidesTheOthersUntilShowAll() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(a4)) {
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            viewer.drag("page_1_signLayer", 100, 100, 100, 100);
            box(viewer, 1, 0);
            // Page pictures must finish loading before the page is changed through the field.
            viewer.waitForPictures();
            viewer.type(FIELD, "2", 13);
            viewer.waitFor("document.getElementById('pagePreview_1').classList.contains('pagePreview_selected')");
            viewer.type(FIELD, "1", 13);
            viewer.waitFor("document.getElementById('pagePreview_0').classList.contains('pagePreview_selected')");
            viewer.click("pdfView_footer_show_signed_page");
            // Only page index 1 has a box, so pages 0 and 2 and their previews are hidden.
            viewer.waitFor("document.getElementById('page_0_container').style.display == 'none'");
            assertFalse(viewer.visible("page_2_container"));
            assertFalse(viewer.visible("pagePreviewContainer_0"));
            assertFalse(viewer.visible("pagePreviewContainer_2"));
            assertTrue(viewer.visible("page_1_container"));
            assertTrue(viewer.visible("pagePreviewContainer_1"));
            assertEquals("Show all", viewer.text("pdfView_footer_show_signed_page"));
            // The field moves to the signed page, number 2, and its preview is selected.
            viewer.waitFor("document.getElementById('" + FIELD + "').value == '2'");
            viewer.waitFor("document.getElementById('pagePreview_1').classList.contains('pagePreview_selected')");
            viewer.click("pdfView_footer_show_signed_page");
            viewer.waitFor("document.getElementById('page_0_container').style.display == ''");
            assertTrue(viewer.visible("pagePreviewContainer_2"));
            // Showing all pages scrolls back to page 2, since page 1 returns above it, and the
            // field keeps 2.
            viewer.waitFor("document.getElementById('pdfView_formContentContainer_viewerArea_pagesArea').scrollTop > 100");
            assertEquals("2", viewer.eval("document.getElementById('" + FIELD + "').value"));
        }
    }

    @Test
    void showOnlySignedPagesOpensOnTheFirstSignedPageByNumber() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(TestPdfs.pdf(dir, "eleven.pdf", 11, PDRectangle.A4))) {
            viewer.waitFor("document.getElementById('page_10_signLayer')");
            // The box on page index 10 is placed first and the one on index 2 second.
            viewer.drag("page_10_signLayer", 100, 100, 100, 100);
            box(viewer, 10, 0);
            viewer.drag("page_2_signLayer", 100, 100, 100, 100);
            box(viewer, 2, 0);
            viewer.waitForPictures();
            viewer.click("pdfView_footer_show_signed_page");
            viewer.waitFor("document.getElementById('page_0_container').style.display == 'none'");
            // The view opens on page 3, the lowest signed page, and not on the page signed first.
            viewer.waitFor("document.getElementById('" + FIELD + "').value == '3'");
        }
    }

    @Test
    void previousRedrawsTheBoxesAndNextOnTheLastHandsThemToTheFiles() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(a4, letter)) {
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            viewer.drag("page_0_signLayer", 100, 200, 100, 200);
            String first = box(viewer, 0, 0);
            // Pictures are waited for before each change of document, as the comment of
            // waitForPictures explains.
            viewer.waitForPictures();
            viewer.click(NEXT);
            viewer.waitForTitle("Document 2 of 2 - letter.pdf");
            viewer.waitFor("document.querySelectorAll('.page_pdf_container').length == 1");
            viewer.drag("page_0_signLayer", 250, 140, 50, 60);
            box(viewer, 0, 0);
            viewer.waitForPictures();
            viewer.click("pdfView_footer_previous_button");
            viewer.waitForTitle("Document 1 of 2 - a4.pdf");
            // Going back draws the first document's box again under the same id.
            viewer.waitFor("document.getElementById('" + first + "_appearance')");
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            viewer.waitForPictures();
            viewer.click(NEXT);
            viewer.waitForTitle("Document 2 of 2 - letter.pdf");
            box(viewer, 0, 0);
            viewer.click(NEXT);
            String result = viewer.result();
            assertTrue(result.startsWith("Result: NEXT\nFile: " + a4.getAbsolutePath()
                    + "\n  Appearance: page=1 x=100 y=641 width=120 height=120 field= "), result);
            assertTrue(result.contains("File: " + letter.getAbsolutePath()
                    + "\n  Appearance: page=1 x=50 y=732 width=200 height=80 field= "), result);
        }
    }

    @Test
    void atZoom150ABoxPlacedAndMovedGivesThePointsItGivesAt100() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(a4)) {
            viewer.waitFor("document.getElementById('page_2_signLayer')");
            viewer.click("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomCombo");
            viewer.click("zoom_150");
            viewer.waitFor("document.getElementById('page_0_container').style.width == '892px'");
            viewer.drag("page_0_signLayer", 150, 300, 150, 300);
            String placed = box(viewer, 0, 0);
            // At 150% the default box is 180x180, that is 120 times 1.5.
            assertEquals("150px 300px 180px 180px", style(viewer, placed));
            viewer.drag(placed + "_appearance_cover", 10, 10, 85, 55);
            // The cover is dragged by (75,45), so the left moves from 150 to 225.
            viewer.waitFor("document.getElementById('" + placed + "').style.left == '225px'");
            viewer.click(NEXT);
            String result = viewer.result();
            // Pixels are divided by 1.5: left 225 gives x=150, and top 345 gives 230 and so y =
            // 841 - 230 = 611.
            assertTrue(result.contains("  Appearance: page=1 x=150 y=611 width=120 height=120 "), result);
        }
    }

}
