/*
 * Starts the local page server, loads a PDF into PdfPagesLoader and fetches one page over HTTP,
 * checking that it comes back as a PNG at the asked zoom with no-cache headers and no CORS header.
 * A second test checks that the server takes the lowest free port from 50000 by holding the first
 * free one itself.
 */
package zalmeno.crypto.gui.pdf.loader;

import java.awt.image.BufferedImage;
import zalmeno.crypto.gui.pdf.TestPdfs;

import java.io.File;
import java.net.HttpURLConnection;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PdfLoaderServerTest {

    @TempDir
    File dir;

    @Test
    void servesAPageAsPngAtItsZoomWithoutCaching() throws Exception {
        PdfLoaderServer.start();
        // The server renders from whatever document PdfPagesLoader has loaded, so the document is
        // loaded before the request.
        PdfPagesLoader.asyncInitialize(TestPdfs.pdf(dir, "a4.pdf", 2, PDRectangle.A4), null, null, null);
        // page=1 is the second page, rendered at half size.
        HttpURLConnection connection = (HttpURLConnection) new URL(PdfLoaderServer.getAddress()
                + "/pages/load?pageId=page_1&page=1&zoom=0.5").openConnection();
        connection.setRequestProperty("Origin", "http://example.org");
        assertEquals(200, connection.getResponseCode());
        // A cross-origin request gets no Access-Control-Allow-Origin header back.
        assertNull(connection.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("no-cache, no-store, must-revalidate", connection.getHeaderField("Cache-Control"));
        assertEquals("no-cache", connection.getHeaderField("Pragma"));
        // An Expires value of 0 means a date already in the past.
        assertEquals(0, connection.getHeaderFieldDate("Expires", -1));
        byte[] body = connection.getInputStream().readAllBytes();
        // These are the first four bytes of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(body, 4));
        BufferedImage page = ImageIO.read(new java.io.ByteArrayInputStream(body));
        // Half of A4's point size with the fraction dropped: 297 × 420.
        assertEquals(297, page.getWidth());
        assertEquals(420, page.getHeight());
        PdfPagesLoader.shutDown();
    }

    @Test
    void takesTheFirstFreePortFrom50000() throws Exception {
        // Stops the server first, so that start chooses a port anew.
        PdfLoaderServer.stop();
        // Ports the browser of an earlier test still holds are not free: take the first free one.
        try (ServerSocket taken = bindFirstFree(50000)) {
            PdfLoaderServer.start();
            // The test's own socket holds the lowest free port, so the server is expected on the
            // next one up.
            assertEquals("http://127.0.0.1:" + (taken.getLocalPort() + 1), PdfLoaderServer.getAddress());
        } finally {
            PdfLoaderServer.stop();
        }
        PdfLoaderServer.start();
    }

    private static ServerSocket bindFirstFree(int port) throws IOException {
        for (; ; port++) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                return socket;
            } catch (IOException e) {
                // Each socket that failed to bind is closed before the next port is tried.
                socket.close();
            }
        }
    }

}
