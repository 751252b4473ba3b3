/*
 * Answers a GET request by rendering one page of the loaded PDF through PdfPagesLoader.loadPage
 * and sending it back as PNG, using the pageId, page and zoom parameters. It starts the page's
 * timeout in PdfPagesLoaderController once a render exists. The image is written to a temp file,
 * read back and copied to the response. The file is deleted unless the system property
 * pdfLoaderServlet.deleteRender is set to something other than "true". Any failure is logged, with
 * the page id when it is known, and becomes a 500 if nothing has been sent yet.
 */
package zalmeno.crypto.gui.pdf.loader;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that renders a page of the loaded PdfBox document as an image.
 */
public class PdfLoaderServlet extends HttpServlet {

	/** Application logger */
	private final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// id is declared outside the try so that the catch block can add it to the log message.
		String id = null;
		try {
			// A missing pageId or page parameter makes the array access throw. The outer catch
			// turns that into a 500.
			Map<String, String[]> requestMap = request.getParameterMap();

			// page id
			id = requestMap.get("pageId")[0];

			// document page number
			int pageNum = Integer.parseInt(requestMap.get("page")[0]);
			// zoom falls back to 1.0 when the parameter is missing or is not a float. In both
			// cases the inner catch logs the error and keeps the default.
			float zoom = 1.0f;
			try {
				zoom = Float.parseFloat(requestMap.get("zoom")[0]);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Set response header
			response.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
			response.setHeader("Access-Control-Allow-Methods", "GET");
			response.setContentType("image/png");
			response.setStatus(HttpServletResponse.SC_OK);

			// extract proper page, according to the request
			BufferedImage result = PdfPagesLoader.loadPage(pageNum, zoom);
			// loadPage returns null after the document has been closed or when rendering failed,
			// so no timer is started for that page.
			if (result == null) {
				logger.error("Unable to load page " + id);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			// Start the loading timer for the page
			PdfPagesLoaderController.startLoading(id);

			// Write render on disk
			boolean delete = System.getProperty("pdfLoaderServlet.deleteRender", "true").equalsIgnoreCase("true");
			// The current time in milliseconds keeps temp file names apart across requests.
			File renderFile = TmpFileUtils.createTempFile("image" + System.currentTimeMillis(), ".png");
			ImageIO.write(result, "png", renderFile);
			logger.debug("PATH DOCUMENT RENDER: " + renderFile.getAbsolutePath());

			// Load render file
			BufferedImage toOut = ImageIO.read(renderFile);
			// The image sent is the one read back from disk, not the in-memory render.
			ImageIO.write(toOut, "png", response.getOutputStream());
			// Delete temporary file
			if (delete && !renderFile.delete()) {
				logger.warn("Temporary file " + renderFile.getAbsolutePath() + " was not deleted.");
			}
			response.getOutputStream().flush();

		} catch (Throwable e) {
			if (id != null) {
				logger.error(e.getMessage() + " page " + id, e);
			} else {
				logger.error(e.getMessage(), e);
			}
			// Once image bytes have been streamed the response is committed, and sendError would
			// throw IllegalStateException.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
