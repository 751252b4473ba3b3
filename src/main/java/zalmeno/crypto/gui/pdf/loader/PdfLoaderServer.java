package zalmeno.crypto.gui.pdf.loader;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Class that manages the local Jetty server used to serve the rendered
 * pages of a PdfBox document.
 */
public class PdfLoaderServer {

	/** Application logger */
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private static Server svr;
	private static boolean started = false;
	private static int port;

	/**
	 * Starts the server instance. The first unused port in the range 50000-50099
	 * is used as the port of the single-user local server.
	 *
	 * @throws Exception
	 *             if an I/O error occurs
	 */
	public static void start() throws Exception {
		// Calling start again while a server is running does nothing.
		if (started) {
			return;
		}

		int counter = 0;
		// Tries ports 50000 to 50099 in order. If all 100 fail, it returns without throwing,
		// started stays false and port keeps its old value.
		while (!started && counter < 100) {
			String address = "127.0.0.1"; // local host address
			int basePort = 50000;
			try {
				svr = new Server(new InetSocketAddress(address, basePort + counter));

				// Add servlet
				ServletContextHandler context = new ServletContextHandler(svr, "/pages");
				context.addServlet(PdfLoaderServlet.class, "/load");

				// Prevent cache
				context.addFilter(NoCacheFilter.class, "/*", EnumSet.allOf(DispatcherType.class));

				// Start the server
				svr.start();
				started = true;

				// port is set only after svr.start() succeeds, so getAddress never reports a port
				// that failed to bind.
				port = basePort + counter;
			} catch (Exception e) {
				logger.error(e.getMessage() + " - Address: http://" + address + ":" + (basePort + counter), e);
				counter++;
			}
		}
	}

	/**
	 * Shutdowns the server
	 *
	 * @throws java.lang.Exception
	 */
	public static void stop() throws Exception {
		if (!started) {
			return;
		}
		// The flag is cleared before stopping, so a later start builds a new server even if
		// svr.stop() throws.
		started = false;
		svr.stop();
	}

	/**
	 * Gets the address of the running server
	 *
	 * @return the address of the server
	 */
	public static String getAddress() {
		return "http://127.0.0.1:" + port;
	}

	/**
	 * Applied to every path under /pages so each page render is fetched again rather than taken
	 * from a cache.
	 */
	public static class NoCacheFilter implements Filter {
		@Override
		public void init(FilterConfig filterConfig) throws ServletException {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			httpServletResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP
																									// 1.1.
			httpServletResponse.setHeader("Pragma", "no-cache"); // HTTP 1.0.
			httpServletResponse.setDateHeader("Expires", 0); // Proxies.

			chain.doFilter(request, response);
		}

		@Override
		public void destroy() {
		}
	}
}
