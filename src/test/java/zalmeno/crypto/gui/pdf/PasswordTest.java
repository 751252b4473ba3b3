/*
 * Covers password-protected PDFs, both when a file is opened and when a box is applied to every
 * document. Each test builds its own files in a per-test TempDir and drives the password panel
 * through the submit helper, which answers the panel once and then waits for that panel to be
 * replaced or removed. Results are read from the launcher's printed output: the files that remain,
 * or the documents a signature was copied to.
 */
package zalmeno.crypto.gui.pdf;

import java.io.File;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Password-protected PDFs, on open and in the check of apply to all.
 */
class PasswordTest {

    /**
     * Id of the password input for the file at index 0.
     */
    static final String PASSWORD = "pdfPasswordPanel_password_0";

    @TempDir
    File dir;

    /** Types a password and presses OK, then waits for the panel to be gone or asked again. */
    static void submit(ViewerSession viewer, String password) throws InterruptedException {
        viewer.waitFor("document.getElementById('" + PASSWORD + "')");
        viewer.act("window.askedPanel = document.getElementById('pdfPasswordPanel');");
        viewer.type(PASSWORD, password, 'X');
        // OK is clicked only after the typed value has reached the field; otherwise an empty
        // password could be sent.
        viewer.waitFor("document.getElementById('" + PASSWORD + "').value == '" + password + "'");
        viewer.click("pdfPasswordPanel_ok");
        viewer.waitFor("window.askedPanel && document.getElementById('pdfPasswordPanel') !== window.askedPanel");
    }

    @Test
    void aWrongPasswordIsAskedAgainAndTheRightOneShowsThePages() throws Exception {
        File locked = TestPdfs.protectedPdf(dir, "locked.pdf", 2, "secret");
        try (ViewerSession viewer = ViewerSession.view(locked)) {
            viewer.waitFor("document.getElementById('" + PASSWORD + "')");
            // The pages stay hidden while the password is asked.
            assertEquals("none", viewer.eval("document.getElementById('pdfView_mainContainer').style.display"));
            submit(viewer, "wrong");
            // After a wrong password the panel is built again, which is why submit looks for a
            // replaced panel and not just a missing one.
            viewer.waitFor("document.getElementById('" + PASSWORD + "')");
            submit(viewer, "secret");
            // page_1 exists only in a two-page file, and a naturalWidth above zero means its
            // picture was rendered with the right password.
            viewer.waitFor("document.getElementById('page_1') && document.getElementById('page_1').naturalWidth > 0");
            assertTrue(viewer.visible("page_1_container"));
            assertFalse(viewer.visible("pdfPasswordPanel"));
        }
    }

    @Test
    void removeOrCloseDropsTheFileFromTheFilesToSign() throws Exception {
        File locked = TestPdfs.protectedPdf(dir, "locked.pdf", 1, "secret");
        File plain = TestPdfs.pdf(dir, "plain.pdf", 2, PDRectangle.A4);
        try (ViewerSession viewer = ViewerSession.sign(locked, plain)) {
            viewer.waitFor("document.getElementById('pdfPasswordPanel_remove_0')");
            // Removing the locked file leaves one document, which the title counts as 1 of 1.
            viewer.click("pdfPasswordPanel_remove_0");
            viewer.waitForTitle("Document 1 of 1 - plain.pdf");
            viewer.waitFor("document.getElementById('page_1') && document.getElementById('page_1').naturalWidth > 0");
            viewer.close();
            // Closing returns no result, and only the plain file is still listed.
            assertEquals("Result: none\nFile: " + plain.getAbsolutePath() + "\n", viewer.result());
        }
        File closed = TestPdfs.protectedPdf(dir, "closed.pdf", 1, "secret");
        try (ViewerSession viewer = ViewerSession.view(closed)) {
            viewer.waitFor("document.getElementById('pdfPasswordPanel_close')");
            // Closing the panel of the only file also closes the viewer, with no files listed.
            viewer.click("pdfPasswordPanel_close");
            assertEquals("Result: none\n", viewer.result());
        }
    }

    @Test
    void applyToAllAsksThePasswordOfAProtectedDocumentThenCopiesToIt() throws Exception {
        File first = TestPdfs.pdf(dir, "first.pdf", 3, PDRectangle.A4);
        File locked = TestPdfs.protectedPdf(dir, "lockedSecond.pdf", 3, "secret");
        try (ViewerSession viewer = ViewerSession.sign(first, locked)) {
            String box = MultiSignTest.placeOnSecondPage(viewer);
            // Applying to all has to open the locked document, so its password is asked before the
            // multi-sign panel appears.
            viewer.click(box + "_multiSignPdf_button");
            submit(viewer, "secret");
            viewer.waitFor("document.getElementById('" + MultiSignTest.PANEL + "sign_button')");
            // Both documents are counted once the second is unlocked.
            assertEquals("2 documents can take the signature", viewer.text(MultiSignTest.PANEL + "correctDocumentMessage"));
            viewer.click(MultiSignTest.PANEL + "sign_button");
            String result = viewer.result();
            assertTrue(result.matches(MultiSignTest.copiedTo(first, locked)), result);
        }
    }

}
