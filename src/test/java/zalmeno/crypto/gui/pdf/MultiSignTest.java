/*
 * End-to-end tests of applying one signature box to every open document. Four PDFs are made once
 * per class. Two are alike three-page A4 files, one is a one-page A4 and one has three 100-by-100
 * pages, so the last two fail for different reasons. Each test places a box on the second page,
 * opens the outcome panel with apply, and matches the session's result against the pattern from
 * copiedTo.
 */
package zalmeno.crypto.gui.pdf;

import java.io.File;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Applying a box to all documents: the tooltip, the outcome panel and the copies.
 */
class MultiSignTest {

    /**
     * Prefix of every outcome-panel element id; the tests append the part's name.
     */
    static final String PANEL = "pdf_multiSignOutcomePanel_";

    @TempDir
    static File dir;
    static File signed;
    static File alike;
    static File onePage;
    static File small;

    @BeforeAll
    static void makePdfs() throws Exception {
        signed = TestPdfs.pdf(dir, "signed.pdf", 3, PDRectangle.A4);
        alike = TestPdfs.pdf(dir, "alike.pdf", 3, PDRectangle.A4);
        onePage = TestPdfs.pdf(dir, "onePage.pdf", 1, PDRectangle.A4);
        small = TestPdfs.pdf(dir, "small.pdf", 3, new PDRectangle(100, 100));
    }

    /**
     * The result with the same box on each file. A page's size is taken from its first picture, so
     * y may be a point lower when that was its preview's.
     */
    static String copiedTo(File... files) {
        // Builds a regular expression, not literal text: y=74[01] accepts 740 or 741, the
        // one-point tolerance described above.
        StringBuilder result = new StringBuilder("Result: NEXT\n");
        for (File file : files) {
            // Pattern.quote keeps path characters such as dots literal, and [^\n]* lets the rest
            // of each appearance line vary.
            result.append("File: ").append(java.util.regex.Pattern.quote(file.getAbsolutePath()))
                    .append("\n  Appearance: page=2 x=100 y=74[01] width=120 height=120 [^\n]*\n");
        }
        return result.toString();
    }

    static String placeOnSecondPage(ViewerSession viewer) throws InterruptedException {
        // Layers count from 0, so page_2 is the third page; waiting for it means all three A4
        // pages are laid out.
        viewer.waitFor("document.getElementById('page_2_signLayer')");
        // A drag that starts and ends at 100,100 on page_1, which the result reports as page=2
        // x=100.
        viewer.drag("page_1_signLayer", 100, 100, 100, 100);
        String box = SignModeTest.box(viewer, 1, 0);
        // The apply button is bound last, when the page has it
        viewer.waitFor("(document.getElementById('" + box + "_multiSignPdf_button') || {}).zd_click");
        return box;
    }

    static boolean tooltipShown(ViewerSession viewer, String box) {
        return !(Boolean) viewer.eval("document.getElementById('" + box + "_multiSignPdf').classList.contains('cg-appearance-topTooltip-hide')");
    }

    static void apply(ViewerSession viewer, String box) throws InterruptedException {
        // Waits for any earlier panel to close, so the wait below cannot match the old panel's
        // message.
        viewer.waitFor("!document.getElementById('" + PANEL + "container')");
        viewer.click(box + "_multiSignPdf_button");
        viewer.waitFor("document.getElementById('" + PANEL + "correctDocumentMessage')");
    }

    @Test
    void outcomePanelListsTheDocumentsThatCannotTakeTheBoxAndCopiesToTheOthers() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(signed, alike, onePage, small)) {
            String box = placeOnSecondPage(viewer);
            // The show button toggles the tooltip and the close button hides it; each click is
            // followed by a wait because the page changes later.
            viewer.waitFor("!document.getElementById('" + box + "_multiSignPdf').classList.contains('cg-appearance-topTooltip-hide')");
            viewer.click(box + "_showTooltipButton");
            viewer.waitFor("document.getElementById('" + box + "_multiSignPdf').classList.contains('cg-appearance-topTooltip-hide')");
            viewer.click(box + "_showTooltipButton");
            viewer.waitFor("!document.getElementById('" + box + "_multiSignPdf').classList.contains('cg-appearance-topTooltip-hide')");
            viewer.click(box + "_closeTooltipButton");
            viewer.waitFor("document.getElementById('" + box + "_multiSignPdf').classList.contains('cg-appearance-topTooltip-hide')");
            assertFalse(tooltipShown(viewer, box));

            apply(viewer, box);
            // onePage has no second page and small's page size differs, so only signed and alike
            // are counted.
            assertEquals("2 documents can take the signature", viewer.text(PANEL + "correctDocumentMessage"));
            assertEquals("onePage.pdf", viewer.text(PANEL + "wrongDocumentTabNameCell_documentName_0"));
            assertEquals("1", viewer.text(PANEL + "wrongDocumentTabPageCell_page_0"));
            assertEquals("Page missing", viewer.text(PANEL + "wrongDocument_state_0"));
            assertEquals("small.pdf", viewer.text(PANEL + "wrongDocumentTabNameCell_documentName_1"));
            assertEquals("3", viewer.text(PANEL + "wrongDocumentTabPageCell_page_1"));
            assertEquals("Wrong size", viewer.text(PANEL + "wrongDocument_state_1"));
            assertFalse(viewer.visible(PANEL + "sign_button"));
            viewer.click(PANEL + "cancel_button");

            // The panel is reopened twice to check that both cancel and the menu bar's exit close
            // it.
            apply(viewer, box);
            viewer.click(PANEL + "container_menuBar_exit");

            apply(viewer, box);
            // Deleting one of the two wrong rows still hides selectOther; it and sign appear only
            // once both are gone.
            viewer.click(PANEL + "wrongDocument_deleteButton_0");
            viewer.waitFor("!document.getElementById('" + PANEL + "wrongDocumentTabRow_0')");
            assertFalse(viewer.visible(PANEL + "selectOther_button"));
            viewer.click(PANEL + "wrongDocument_deleteButton_1");
            // offsetParent is non-null only once the button is rendered.
            viewer.waitFor("document.getElementById('" + PANEL + "selectOther_button').offsetParent");
            assertTrue(viewer.visible(PANEL + "sign_button"));
            viewer.click(PANEL + "selectOther_button");
            viewer.waitForTitle("Document 1 of 2 - signed.pdf");
            viewer.waitFor("document.getElementById('pdfView_formContentContainer_documentNumberTracker').textContent"
                    + " == 'Document 1 of 2 - signed.pdf'");

            viewer.waitForPictures();
            viewer.click("pdfView_footer_continue_button");
            viewer.waitForTitle("Document 2 of 2 - alike.pdf");
            SignModeTest.box(viewer, 1, 0);
            viewer.click("pdfView_footer_continue_button");
            String result = viewer.result();
            // Only signed and alike remain, each with the same box.
            assertTrue(result.matches(copiedTo(signed, alike)), result);
            assertFalse(result.contains("onePage.pdf") || result.contains("small.pdf"), result);
        }
    }

    @Test
    void signCopiesTheBoxAndClosesWithoutTheDeletedDocuments() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(signed, onePage, alike)) {
            String box = placeOnSecondPage(viewer);
            apply(viewer, box);
            // onePage is the only wrong document here, so deleting row 0 is enough to reveal sign.
            viewer.click(PANEL + "wrongDocument_deleteButton_0");
            viewer.waitFor("document.getElementById('" + PANEL + "sign_button').offsetParent");
            // Sign applies the box to the remaining documents, and the result is read at once.
            viewer.click(PANEL + "sign_button");
            String result = viewer.result();
            assertTrue(result.matches(copiedTo(signed, alike)), result);
            assertFalse(result.contains("onePage.pdf"), result);
        }
    }

}
