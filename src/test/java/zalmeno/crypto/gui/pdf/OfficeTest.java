package zalmeno.crypto.gui.pdf;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Office documents, converted to PDF with LibreOffice before they are shown.
 */
class OfficeTest {

    @TempDir
    File dir;

    @Test
    void anOfficeDocumentIsShownAndItsBoxHandedToItUnderItsOwnPath() throws Exception {
        File rtf = new File(dir, "letter.rtf");
        Files.writeString(rtf.toPath(), "{\\rtf1\\ansi\\deff0 {\\fonttbl {\\f0 Helvetica;}}\\f0\\fs48 First page\\par\\page Second page\\par}");
        try (ViewerSession viewer = ViewerSession.sign(rtf)) {
            viewer.waitFor("document.getElementById('page_1_signLayer')");
            assertEquals("/2", viewer.text("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_totalPageParagraph"));
            viewer.drag("page_0_signLayer", 100, 200, 100, 200);
            SignModeTest.box(viewer, 0, 0);
            viewer.click(SignModeTest.NEXT);
            String result = viewer.result();
            assertTrue(result.matches("Result: NEXT\nFile: " + java.util.regex.Pattern.quote(rtf.getAbsolutePath())
                    + "\n  Appearance: page=1 x=100 y=\\d+ width=120 height=120 [^\n]*\n"), result);
        }
    }

    @Test
    void aBrokenOfficeDocumentShowsTheLoadingFailedAlert() throws Exception {
        File broken = new File(dir, "broken.odt");
        Files.writeString(broken.toPath(), "PK\u0003\u0004 not a zip");
        try (ViewerSession viewer = ViewerSession.view(broken)) {
            viewer.waitFor("document.getElementById('pdfView_error_alert')");
            assertTrue(viewer.text("pdfView_error_alert_body").contains("broken.odt"));
        }
    }

}
