/*
 * Checks the controller's load timer. Three pages are registered; one is served but never ends
 * loading, one is served and shown, and one is never served. After 15.5 seconds exactly one expiry
 * is expected, about 15 seconds after loading started. The controller's state is static, so it is
 * reset before and after.
 */
package zalmeno.crypto.gui.pdf.loader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PdfPagesLoaderControllerTest {

    @Test
    void aPageServedButNotShownIn15SecondsRaisesTheLoadError() throws Exception {
        PdfPagesLoaderController.reset();
        List<Long> expired = new CopyOnWriteArrayList<>();
        PdfPagesLoaderController.setOnTimerExpire(() -> expired.add(System.currentTimeMillis()));
        PdfPagesLoaderController.addPage("served");
        PdfPagesLoaderController.addPage("shown");
        PdfPagesLoaderController.addPage("notServed");
        long start = System.currentTimeMillis();
        PdfPagesLoaderController.startLoading("served");
        PdfPagesLoaderController.startLoading("shown");
        PdfPagesLoaderController.endLoading("shown");
        // Sleeps past the 15-second limit, so the test takes about that long to run.
        Thread.sleep(15_500);
        assertEquals(1, expired.size());
        // The expiry may fall up to 400 ms either side of 15 seconds.
        assertEquals(15_000, expired.get(0) - start, 400);
        PdfPagesLoaderController.reset();
    }

}
