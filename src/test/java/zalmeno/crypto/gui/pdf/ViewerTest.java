/*
 * Drives the PDF viewer in view mode through a ViewerSession, which opens one or more files and
 * lets each test run JavaScript in the page, click elements by id, type, press keys and read back
 * the result the viewer reports when it closes. Two PDFs are made once for the whole class: a
 * 14-page A4 one and a 2-page Letter one. Pages and previews fill in asynchronously, so each test
 * waits on a JavaScript condition before it asserts. The tests cover page counts, on-demand
 * loading while scrolling, the page-number field, zoom, moving between documents, signing, Esc,
 * and a file that fails to load.
 */
package zalmeno.crypto.gui.pdf;

import java.io.File;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Viewing: the jobs of the viewer in view mode, through the launcher's joins.
 */
class ViewerTest {

    @TempDir
    static File dir;
    static File longPdf;
    static File letterPdf;

    @BeforeAll
    static void makePdfs() throws Exception {
        // With 14 pages, the ids run from page_0 to page_13, so page_13_container is the last
        // page's container.
        longPdf = TestPdfs.pdf(dir, "long.pdf", 14, PDRectangle.A4);
        // The name holds a space and angle brackets; later tests expect the title and the document
        // tracker to show getName() exactly as it is.
        letterPdf = TestPdfs.pdf(dir, "letter <final>.pdf", 2, PDRectangle.LETTER);
    }

    @Test
    void showsPagesPreviewsTotalsAndTitle() throws Exception {
        try (ViewerSession viewer = ViewerSession.view(longPdf, letterPdf)) {
            // Once the last container exists, all 14 page slots have been built.
            viewer.waitFor("document.getElementById('page_13_container')");
            // naturalWidth is 0 until the image has really arrived, so this waits for the first
            // page picture and not just its element.
            viewer.waitFor("document.getElementById('page_0').naturalWidth > 0");
            viewer.waitFor("document.getElementById('pagePreview_0').naturalWidth > 0");
            assertEquals("/14", viewer.text("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_totalPageParagraph"));
            assertEquals("14 pages", viewer.text("pdfView_formContentContainer_viewerArea_pagePreviewHeader"));
            // Numbers come back from eval as Double, hence 14.0.
            assertEquals(14.0, viewer.eval("document.querySelectorAll('.pagePreviewContainer').length"));
            // The title is the name of the first document passed to view.
            assertEquals("long.pdf", viewer.title());
            // A4 is 595 points wide, and at the starting zoom a page container is 595px, one pixel
            // per point.
            assertEquals("595px", viewer.eval("document.getElementById('page_0_container').style.width"));
        }
    }

    @Test
    void scrollingLoadsLaterPagesAndMovesThePageNumberAndPreview() throws Exception {
        // Both documents have a page index 11, so the same later page can be compared across the
        // switch.
        File letters = TestPdfs.pdf(dir, "letters.pdf", 12, PDRectangle.LETTER);
        try (ViewerSession viewer = ViewerSession.view(longPdf, letters)) {
            viewer.waitFor("document.getElementById('page_13_container')");
            // Page 11 has not been fetched yet, so its loading placeholder is still showing.
            assertTrue(viewer.visible("page_11_loadingContainer"));
            viewer.act("pdf_scrollTo('page_11_container');");
            viewer.waitFor("document.getElementById('page_11').naturalWidth > 0");
            // Once the picture is in, the placeholder element is removed.
            viewer.waitFor("!document.getElementById('page_11_loadingContainer')");
            // The field shows 1-based numbers, so page_11 reads as "12", and its preview becomes
            // the only selected one.
            assertEquals("12", viewer.eval("document.getElementById('pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_currentpageText').value"));
            assertTrue((Boolean) viewer.eval("document.getElementById('pagePreview_11').classList.contains('pagePreview_selected')"));
            assertFalse((Boolean) viewer.eval("document.getElementById('pagePreview_0').classList.contains('pagePreview_selected')"));

            // Preview index 4 is page 5.
            viewer.click("pagePreview_4");
            viewer.waitFor("document.getElementById('pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_currentpageText').value == '5'");

            // the same later page of the next document comes at that document's size
            viewer.waitForPictures();
            // Continue moves on to the next document.
            viewer.click("pdfView_footer_continue_button");
            viewer.waitForTitle("letters.pdf");
            viewer.waitFor("document.getElementById('page_11_container')");
            viewer.act("pdf_scrollTo('page_11_container');");
            viewer.waitFor("document.getElementById('page_11').naturalWidth > 0");
            // 1224 is 612, the Letter width in points, doubled; a size carried over from the A4
            // document would have given 1190 (595 × 2).
            assertEquals(1224.0, viewer.eval("document.getElementById('page_11').naturalWidth"));
        }
    }

    @Test
    void pageNumberFieldGoesToThePageOrPutsTheCurrentOneBack() throws Exception {
        String input = "pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_currentpageText";
        try (ViewerSession viewer = ViewerSession.view(longPdf)) {
            viewer.waitFor("document.getElementById('page_13_container')");
            // 13 is the carriage-return code, so each value is typed and then confirmed.
            viewer.type(input, "7", 13);
            // Page 7 is preview index 6.
            viewer.waitFor("document.getElementById('pagePreview_6').classList.contains('pagePreview_selected')");
            // 99 is past the 14 pages, so the field goes back to the current page, 7.
            viewer.type(input, "99", 13);
            viewer.waitFor("document.getElementById('" + input + "').value == '7'");
            // Text that is not a number also puts the current page back.
            viewer.type(input, "abc", 13);
            viewer.waitFor("document.getElementById('" + input + "').value == '7'");
        }
    }

    @Test
    void zoomButtonsAndComboResizeThePagesInStep() throws Exception {
        String navigator = "pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_";
        try (ViewerSession viewer = ViewerSession.view(letterPdf)) {
            viewer.waitFor("document.getElementById('page_1_container')");
            // One step in from 100% is 125%: 612 × 1.25 = 765px for a Letter page.
            viewer.click(navigator + "zoomInButton");
            viewer.waitFor("document.getElementById('page_0_container').style.width == '765px'");
            assertEquals("125%", viewer.text(navigator + "zoomCombo_label"));
            viewer.click(navigator + "zoomOutButton");
            // Two steps out from 125% should leave the label at 70%.
            viewer.click(navigator + "zoomOutButton");
            viewer.waitFor("document.getElementById('page_0_container').style.width == '459px'");
            assertEquals("70%", viewer.text(navigator + "zoomCombo_label"));
            viewer.click(navigator + "zoomCombo");
            // An empty display style means the zoom list is open.
            viewer.waitFor("document.getElementById('" + navigator + "zoomCombo_list').style.display == ''");
            viewer.click("zoom_200");
            // 200% of Letter is 612 × 2 = 1224px, and both pages resize together.
            viewer.waitFor("document.getElementById('page_1_container').style.width == '1224px'");
            assertEquals("200%", viewer.text(navigator + "zoomCombo_label"));
            viewer.click(navigator + "zoomInButton");
            viewer.click(navigator + "zoomOutButton");
            // One step in and one step out from 200% end at 918px (612 × 1.5), not back at 1224px.
            viewer.waitFor("document.getElementById('page_0_container').style.width == '918px'");
        }
    }

    @Test
    void signMovesThroughTheDocumentsAndClosesOnTheLast() throws Exception {
        String navigator = "pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_";
        try (ViewerSession viewer = ViewerSession.view(longPdf, letterPdf)) {
            viewer.waitFor("document.getElementById('page_13_container')");
            // On the first document there is no Previous button.
            assertFalse(viewer.visible("pdfView_footer_previous_button"));
            // Moving to page 2 here checks that the next document still opens on its own first
            // page.
            viewer.type(navigator + "currentpageText", "2", 13);
            viewer.waitFor("document.getElementById('pagePreview_1').classList.contains('pagePreview_selected')");
            viewer.waitForPictures();
            viewer.click("pdfView_footer_continue_button");
            viewer.waitForTitle(letterPdf.getName());
            // The second document has two pages, so only two containers remain.
            viewer.waitFor("document.querySelectorAll('.page_pdf_container').length == 2");
            // The tracker shows the current document's file name.
            assertEquals(letterPdf.getName(), viewer.text("pdfView_formContentContainer_documentNumberTracker"));
            assertEquals("/2", viewer.text(navigator + "totalPageParagraph"));
            assertTrue(viewer.visible("pdfView_footer_previous_button"));
            // After the switch, the page number is back to 1 and the first preview is selected.
            viewer.waitFor("document.getElementById('" + navigator + "currentpageText').value == '1'");
            viewer.waitFor("document.getElementById('pagePreview_0').classList.contains('pagePreview_selected')");
            viewer.click(navigator + "zoomInButton");
            viewer.waitFor("document.getElementById('" + navigator + "zoomCombo_label').textContent == '125%'");
            // After the switch and the zoom, the pages area is still scrolled to within 100px of
            // the top.
            assertTrue((Boolean) viewer.eval("document.getElementById('pdfView_formContentContainer_viewerArea_pagesArea').scrollTop < 100"));

            viewer.waitForPictures();
            // Previous goes back to long.pdf, which gets all 14 containers again.
            viewer.click("pdfView_footer_previous_button");
            viewer.waitForTitle("long.pdf");
            viewer.waitFor("document.querySelectorAll('.page_pdf_container').length == 14");
            viewer.waitForPictures();
            viewer.click("pdfView_footer_continue_button");
            viewer.waitForTitle(letterPdf.getName());
            // Continue on the last document closes the viewer with a SIGN result that lists every
            // file by absolute path, one line each.
            viewer.click("pdfView_footer_continue_button");
            String result = viewer.result();
            assertTrue(result.startsWith("Result: SIGN\n"), result);
            assertTrue(result.contains("File: " + longPdf.getAbsolutePath() + "\n"), result);
            assertTrue(result.contains("File: " + letterPdf.getAbsolutePath() + "\n"), result);
        }
    }

    @Test
    void escClosesWithoutAResult() throws Exception {
        try (ViewerSession viewer = ViewerSession.view(letterPdf)) {
            viewer.waitFor("document.getElementById('page_1_container')");
            // Esc closes the viewer with "none" as the result.
            viewer.pressKey(SWT.ESC);
            assertTrue(viewer.result().startsWith("Result: none\n"));
        }
    }

    @Test
    void unreadableFileShowsTheLoadingFailedAlertWhoseCloseClosesTheViewer() throws Exception {
        // The file has a .pdf name but is not a PDF, so loading it fails.
        File bad = TestPdfs.notAPdf(dir, "broken.pdf");
        try (ViewerSession viewer = ViewerSession.view(bad)) {
            viewer.waitFor("document.getElementById('pdfView_error_alert')");
            assertEquals("Loading failed", viewer.text("pdfView_error_alert_title"));
            assertTrue(viewer.text("pdfView_error_alert_body").contains("broken.pdf"));
            // The alert's primary button closes the viewer, again with "none" as the result.
            viewer.click("pdfView_error_alert_primaryButton");
            assertTrue(viewer.result().startsWith("Result: none\n"));
        }
    }

}
