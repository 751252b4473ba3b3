/*
 * Drives the sign-mode options bar in a viewer opened through ViewerSession and checks the result
 * the launcher prints. Boxes are placed with a zero-length drag on page 0's sign layer, which the
 * viewer treats as a click. The settings file at SETTINGS is written before a session opens and is
 * deleted after each test, so only the test that writes it starts from those choices. The PDF and
 * picture are made once and shared by all three tests; placeBox, checked and src read page state
 * through eval.
 */
package zalmeno.crypto.gui.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The options bar of sign mode, and the settings that set its starting choices.
 */
class OptionsBarTest {

    static final String P = "pdfView_formContentContainer_options_optionsArea_";
    /**
     * The system property must be set when the class loads, because Path.of throws on a null path.
     */
    static final Path SETTINGS = Path.of(System.getProperty("zalmeno.client.properties"));

    @TempDir
    static File dir;
    static File pdf;
    static File picture;

    @BeforeAll
    static void makeFiles() throws Exception {
        // One A4 page, so every box in these tests lands on page 0.
        pdf = TestPdfs.pdf(dir, "a4.pdf", 1, PDRectangle.A4);
        picture = new File(dir, "me.png");
        // The 40x30 size is what result lines show as image=40x30 once this picture is chosen.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
    }

    @AfterEach
    void dropSettings() throws Exception {
        // deleteIfExists, so a test that wrote no settings still passes here and the next session
        // starts from the viewer's own defaults.
        Files.deleteIfExists(SETTINGS);
    }

    /**
     * The boxes are counted before the drag, so n is the index the new box will take;
     * SignModeTest.box then waits until that box exists and has its appearance image.
     */
    static String placeBox(ViewerSession viewer, int x, int y) throws InterruptedException {
        int n = ((Number) viewer.eval("document.querySelectorAll('#page_0_signLayer .page_signature').length")).intValue();
        viewer.drag("page_0_signLayer", x, y, x, y);
        return SignModeTest.box(viewer, 0, n);
    }

    /**
     * Each radio's input has the id P + name + "_input"; the cast needs the page to answer a
     * boolean.
     */
    static boolean checked(ViewerSession viewer, String radio) {
        return (Boolean) viewer.eval("document.getElementById('" + P + radio + "_input').checked");
    }

    /**
     * The src is compared before and after a change to tell whether a box's picture was redrawn.
     */
    static String src(ViewerSession viewer, String id) {
        return (String) viewer.eval("document.getElementById('" + id + "').src");
    }

    @Test
    void theBarSetsWhatEveryBoxShowsPlacedOrToCome() throws Exception {
        try (ViewerSession viewer = ViewerSession.sign(pdf)) {
            viewer.waitFor("document.getElementById('page_0_signLayer')");
            String first = placeBox(viewer, 50, 50);
            // The options area stays hidden until its vertical tab is clicked.
            assertFalse(viewer.visible(P.substring(0, P.length() - 1)));
            viewer.click("pdfView_formContentContainer_options_verticalArea");
            // The toggle image's src must contain this encoded fragment past index 0 before the
            // area is checked again, so the check does not run before the toggle ends.
            viewer.waitFor("document.getElementById('pdfView_formContentContainer_options_toggleImage').src.indexOf('"
                    + "PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIGlkPSJBcnJvd19S') > 0");
            assertTrue(viewer.visible(P.substring(0, P.length() - 1)));

            // Without the time of day in it, a box's picture changes only with its options.
            String withDate = src(viewer, first + "_appearance");
            // Turning the date off must change the first box's picture, which proves placed boxes
            // follow the bar.
            viewer.click(P + "dateNo");
            viewer.waitFor("document.getElementById('" + first + "_appearance').src != '" + withDate + "'");
            String withImage = src(viewer, first + "_appearance");
            viewer.click(P + "imageNo");
            // Turning the image off marks the bar's preview disabled as well as redrawing the box.
            viewer.waitFor("document.getElementById('" + P + "appearanceImage').classList.contains('disabled_image')");
            viewer.waitFor("document.getElementById('" + first + "_appearance').src != '" + withImage + "'");
            viewer.click(P + "imageYes");
            // Strict equality holds only because the date was turned off first: the picture
            // returns exactly to the one it had with the image on.
            viewer.waitFor("document.getElementById('" + first + "_appearance').src == '" + withImage + "'");

            viewer.click(P + "modifyImageBtn");
            // The fixed sleep gives the native file dialog time to open before xdotool types into
            // it.
            Thread.sleep(2000);
            viewer.typeInFileDialog(picture.getAbsolutePath());
            // Both conditions must hold: the preview now carries the chosen PNG as a data URL, and
            // the placed box was redrawn with it.
            viewer.waitFor("document.getElementById('" + P + "appearanceImage').src.indexOf('data:image/png') == 0"
                    + " && document.getElementById('" + first + "_appearance').src != '" + withImage + "'");

            viewer.click(P + "preservePDFANo");
            viewer.type(P + "locationTextBox", "Rome", 'E');
            viewer.type(P + "reasonTextBox", "Approval", 'L');
            // The reason must have reached the field before the second box is placed, so that box
            // is placed with the reason set.
            viewer.waitFor("document.getElementById('" + P + "reasonTextBox').value == 'Approval'");
            String second = placeBox(viewer, 300, 300);
            viewer.click(P + "reasonnNo");
            viewer.waitFor("document.getElementById('" + P + "reasonTextBox').style.display == 'none'");
            assertEquals("", viewer.eval("document.getElementById('" + P + "reasonTextBox').value"));
            // The third box is placed while the reason is off.
            placeBox(viewer, 300, 600);
            viewer.click(P + "reasonYes");
            viewer.waitFor("document.getElementById('" + P + "reasonTextBox').style.display == ''");
            assertNotEquals(first, second);

            viewer.click("pdfView_formContentContainer_options_verticalArea");
            // A second click on the tab hides the area again.
            viewer.waitFor("document.getElementById('" + P.substring(0, P.length() - 1) + "').style.display == 'none'");

            viewer.click("pdfView_footer_continue_button");
            String result = viewer.result();
            // No for the reason cleared it on the boxes already placed
            assertTrue(result.contains("x=50 y=791 width=120 height=120 field= location=Rome reason= date=false image=40x30 pdfa=false\n"), result);
            assertTrue(result.contains("x=300 y=541 width=120 height=120 field= location=Rome reason= date=false image=40x30 pdfa=false\n"), result);
            assertTrue(result.contains("x=300 y=241 width=120 height=120 field= location=Rome reason= date=false image=40x30 pdfa=false\n"), result);
        }
    }

    @Test
    void settingsTurnImageDateAndPdfaOnOnlyForTrueAndLocationAndReasonOffOnlyForFalse() throws Exception {
        // Different spellings are used on purpose, and the assertions below show which ones count:
        // TRUE, yes and 1 leave image, date and PDF/A on No, while FALSE and false both turn
        // location on Yes and reason on No.
        Files.writeString(SETTINGS, "GRAPHICSIGNATURE_IMAGE=TRUE\nGRAPHICSIGNATURE_DATE=yes\n"
                + "GRAPHICSIGNATURE_PRESERVEPDFA=1\nGRAPHICSIGNATURE_LOCALITA=FALSE\nGRAPHICSIGNATURE_MOTIVO=false\n");
        try (ViewerSession viewer = ViewerSession.sign(pdf)) {
            viewer.waitFor("document.getElementById('page_0_signLayer')");
            assertTrue(checked(viewer, "imageNo"));
            assertTrue(checked(viewer, "dateNo"));
            assertTrue(checked(viewer, "preservePDFANo"));
            assertTrue(checked(viewer, "locationYes"));
            assertTrue(checked(viewer, "reasonnNo"));
            // The reason field is hidden from the start when the settings turn it off.
            assertEquals("none", viewer.eval("document.getElementById('" + P + "reasonTextBox').style.display"));
            viewer.type(P + "locationTextBox", "Rome", 'E');
            viewer.waitFor("document.getElementById('" + P + "locationTextBox').value == 'Rome'");
            placeBox(viewer, 50, 50);
            // Location is turned off after the box is placed, and the result still shows location=
            // empty, so the change reaches boxes already placed.
            viewer.click(P + "locationNo");
            viewer.waitFor("document.getElementById('" + P + "locationTextBox').style.display == 'none'");
            viewer.click("pdfView_footer_continue_button");
            String result = viewer.result();
            assertTrue(result.contains(" location= reason= date=false image=none pdfa=false\n"), result);
        }
    }

    @Test
    void aCustomImageIsShownAndUsedAndAnUnreadableOneFallsBackToTheBundledImage() throws Exception {
        // Backslashes are turned into forward slashes in the properties value, so a Windows path
        // keeps its separators when the file is read.
        Files.writeString(SETTINGS, "GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE=" + picture.getAbsolutePath().replace("\\", "/") + "\n");
        try (ViewerSession viewer = ViewerSession.sign(pdf)) {
            viewer.waitFor("document.getElementById('page_0_signLayer')");
            // The preview is the custom file's PNG, inlined as a base64 data URL.
            assertTrue(src(viewer, P + "appearanceImage").startsWith("data:image/png;base64,iVBOR"));
            placeBox(viewer, 50, 50);
            viewer.click("pdfView_footer_continue_button");
            assertTrue(viewer.result().contains(" image=40x30 "));
        }
        // A path to a file that was never written must not stop the viewer; the box falls back to
        // a 64x64 picture instead.
        Files.writeString(SETTINGS, "GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE=" + new File(dir, "missing.png").getAbsolutePath() + "\n");
        try (ViewerSession viewer = ViewerSession.sign(pdf)) {
            viewer.waitFor("document.getElementById('page_0_signLayer')");
            placeBox(viewer, 50, 50);
            viewer.click("pdfView_footer_continue_button");
            assertTrue(viewer.result().contains(" image=64x64 "));
        }
    }

}
