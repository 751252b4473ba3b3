/*
 * Holds a single PDF document in static state and renders its pages on request. asyncInitialize
 * builds the loader on a single-thread executor. The constructor converts office files if needed
 * and parses the PDF. On a wrong password it shows a password panel, waits for the user and
 * retries. The page, count, dimension, annotation and document getters first call awaitLoader,
 * which waits for that load and throws unless it ended "VALID". Rendering and closing share the
 * lock object. closeDocument sets globalClose, after which page, count and dimension requests
 * return empty results.
 */
package zalmeno.crypto.gui.pdf.loader;

import zalmeno.crypto.gui.pdf.bean.PdfAnnotation;
import zalmeno.crypto.gui.pdfpanel.CommonMapDocumentsWithPassword;
import zalmeno.crypto.gui.pdfpanel.PdfPasswordPanel;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPagesLoader {
  private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * Guards the assignment of loading, each render call and closing the document.
   */
  private static final Object lock = new Object();
  private static ExecutorService executor;
  private static Future<PdfPagesLoader> loading;
  private static PDFRenderer renderer;
  private static PDDocument doc;
  /**
   * countPages and dims are replaced after each successful parse. dims has one slot per page and
   * caches its size at zoom 1.
   */
  private static int countPages = 0;
  private static Dimension[] dims;
  /**
   * Set by closeDocument and cleared again by asyncInitialize.
   */
  private static boolean globalClose = false;

  /**
   * null until a parse succeeds, then "VALID". The password panel callbacks set it to "REMOVED" or
   * "IGNORED", and awaitLoader throws with that word as its message.
   */
  private String parserCompletion;

  public static void asyncInitialize(File pdfFile, View view, DOMElement passwordContainer,
    DOMElement loadingContainer) {
    globalClose = false;
    
    executor = Executors.newSingleThreadExecutor();
    synchronized (lock) {
      // An IOException yields a null result. awaitLoader turns that into "PdfPagesLoader not
      // loaded".
      PdfPagesLoader.loading = executor.submit(() -> {
        try {
          return new PdfPagesLoader(pdfFile, view, passwordContainer, loadingContainer);
        } catch (IOException e) {
          PdfPagesLoader.logger.error(e.getMessage(), e);
          return null;
        }
      });
    }
  }

  private PdfPagesLoader(final File pdfFile, View view, DOMElement passwordContainer, DOMElement loadingContainer)
    throws IOException {
    File pdf = pdfFile;
    // Only the parsed file may be the converted one. Passwords stay keyed by the original path.
    if (OfficeDocumentConverter.needConversion(pdfFile)) {
      pdf = OfficeDocumentConverter.convert(pdfFile);
    }

    boolean working = false;

    Map<String, String> noPwMap = new HashMap<>();
    // Each pass makes a new scratch file and buffer, because a failed pass closes both.
    do {
      // Fill the MemoryUsageSetting object with the values of the temporary
      // files storage
      final MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed(10_000_000L);
      final ScratchFile scratchFile = new ScratchFile(memoryUsageSetting);
      final RandomAccess randomAccess;
      try (FileInputStream input = new FileInputStream(pdf)) {
        randomAccess = scratchFile.createBuffer(input);
      }

      try {
        PDFParser parser;
        // A stored password is used only if it is non-empty; otherwise the file is parsed without
        // one.
        if (CommonMapDocumentsWithPassword.containsKey(pdfFile.getAbsolutePath())
          && !"".equals(CommonMapDocumentsWithPassword.get(pdfFile.getAbsolutePath()))) {
          parser = new PDFParser(randomAccess, CommonMapDocumentsWithPassword.get(pdfFile.getAbsolutePath()),
            scratchFile);
        } else {
          parser = new PDFParser(randomAccess, scratchFile);
        }
        parser.parse();
        working = true;
        parserCompletion = "VALID";
        PdfPagesLoader.doc = parser.getPDDocument();
        PdfPagesLoader.renderer = new PDFRenderer(PdfPagesLoader.doc);
        PdfPagesLoader.countPages = PdfPagesLoader.doc.getNumberOfPages();
        PdfPagesLoader.dims = new Dimension[PdfPagesLoader.countPages];
      } catch (InvalidPasswordException e) {
        PdfPagesLoader.logger.error(e.getMessage(), e);
        Util.closeQuietly(scratchFile);
        Util.closeQuietly(randomAccess);

        // The file is registered with an empty password in noPwMap, which is handed to the
        // password panel.
        if (!"REMOVED".equals(parserCompletion) && !"IGNORED".equals(parserCompletion)) {
          noPwMap.put(pdfFile.getAbsolutePath(), "");
        }
      } catch (IOException e) {
        Util.closeQuietly(scratchFile);
        Util.closeQuietly(randomAccess);
        throw e;
      }

      // The panel only appears when parsing failed because of the password.
      if (!working && !noPwMap.isEmpty()) {
        loadingContainer.setVisible(false);
        passwordContainer.setVisible(true);
        // The semaphore has zero permits, so acquire blocks the loader thread until a permit is
        // released. The semaphore is handed to the panel.
        final Semaphore semaphore = new Semaphore(0);

        new PdfPasswordPanel(passwordContainer, view, noPwMap, d -> this.parserCompletion = "REMOVED", semaphore, true,
          () -> this.parserCompletion = "IGNORED");
        try {
          semaphore.acquire();
        } catch (InterruptedException e) {
          // After an interrupt the flow continues as if the panel had answered.
          PdfPagesLoader.logger.error(e.getMessage(), e);
        }

        if (!"REMOVED".equals(parserCompletion) && !"IGNORED".equals(parserCompletion)) {
          // This copies the entered password into the shared map so that the next pass uses it. If
          // the entry is still "", the next pass parses without a password and reopens the panel.
          CommonMapDocumentsWithPassword.put(pdfFile.getAbsolutePath(), noPwMap.get(pdfFile.getAbsolutePath()));
        }

        // "REMOVED" or "IGNORED" leaves the loop unparsed. awaitLoader then throws with that word.
        if ("REMOVED".equals(parserCompletion) || "IGNORED".equals(parserCompletion)) {
          loadingContainer.setVisible(true);
          break;
        }
        loadingContainer.setVisible(true);
      }
    } while (!working);
  }

  /**
   * Renders the page at the given scale, where 1 is 72 DPI. It returns null after closing or on a
   * render error. For example, zoom 2 giving 1190x1684 stores 595x842 in dims.
   */
  public static synchronized BufferedImage loadPage(int page, float zoom) throws IOException {
    if (globalClose) {
      return null;
    }
    
    awaitLoader();
    synchronized (PdfPagesLoader.lock) {
      BufferedImage b = null;
      try {
        // This class is used to internally render the PDF to a java.awt.image.BufferedImage using the Java
        // 2D API.
        b = renderer.renderImage(page, zoom, ImageType.RGB);
        // Only the first render of a page fills the cache, whatever its zoom.
        if (dims[page] == null) {
          dims[page] = new Dimension((int) (b.getWidth() / zoom), (int) (b.getHeight() / zoom));
        }
      } catch (IOException e) {
        PdfPagesLoader.logger.error(e.getMessage(), e);
      }

      return b;
    }
  }

  public String checkValidParserCompletion() {
    return parserCompletion;
  }

  public static int getPageCount() throws IOException {
    if (globalClose) {
      return 0;
    }
    
    awaitLoader();
    return PdfPagesLoader.countPages;
  }

  /**
   * Becomes true once the loader task has finished, whether it succeeded or failed.
   */
  public static boolean isLoaded() {
    return PdfPagesLoader.loading.isDone();
  }

  /**
   * A cached size is returned without rendering. Otherwise the page is rendered just to be
   * measured. A zero Dimension means the document is closed or the render failed.
   */
  public static synchronized Dimension getPageDimension(int page, float zoom) throws IOException {
    if (globalClose) {
      return new Dimension();
    }
    
    awaitLoader();
    if (dims[page] != null) {
      return dims[page];
    }
    synchronized (PdfPagesLoader.lock) {
      try {
        BufferedImage b = renderer.renderImage(page, zoom, ImageType.RGB);
        dims[page] = new Dimension((int) (b.getWidth() / zoom), (int) (b.getHeight() / zoom));
        return dims[page];
      } catch (IOException e) {
        PdfPagesLoader.logger.error(e.getMessage(), e);
      }
    }
    return new Dimension(0, 0);
  }

  /**
   * Collects signature fields that have no value, meaning annotations with no V entry whose FT is
   * Sig, as rectangles with their T label. If reading a page's annotations fails, an empty list is
   * returned.
   */
  public static List<PdfAnnotation> getPageAnnotations(int page) throws IOException {
    List<PdfAnnotation> annotations = new ArrayList<>();

    awaitLoader();
    try {
      // Return all annotations of a page.
      List<PDAnnotation> pageAnnotations = doc.getPage(page).getAnnotations();

      // Iterates all annotations
      for (PDAnnotation annot : pageAnnotations) {
        COSDictionary cosdict = annot.getCOSObject();

        // Checks if the annotation is an unsigned Sig field
        if (cosdict.getCOSObject(COSName.V) == null) {
          COSName value = cosdict.getCOSName(COSName.FT);
          if (value != null) {
            String name = value.getName();
            if ("Sig".equals(name)) {
              // Extract the required annotation properties
              COSArray coords = cosdict.getCOSArray(COSName.RECT);
              String label = cosdict.getString(COSName.T);
              int x1 = coords.getInt(0);
              int y1 = coords.getInt(1);
              int x2 = coords.getInt(2);
              int y2 = coords.getInt(3);

              // Creates the corresponding list of annotations
              annotations.add(new PdfAnnotation(new Rectangle(x1, y2, x2 - x1, y2 - y1), label));
            }
          }
        }
      }
    } catch (IOException e) {
    	logger.error(e.getMessage(), e);
    }

    return annotations;
  }

  public static PDDocument getPDDocument() throws IOException {
    awaitLoader();
    return doc;
  }
  
  /**
   * Holding lock means a render in progress finishes before the document is closed.
   */
  public static void closeDocument() {
    synchronized (lock) {
      globalClose = true;
      
      if (doc != null) {
        try {
          // This will close all resources reachable from the document.
          // It is highly discouraged to access any resource afterwards,
          // you
          // might avoid IOExceptions but the document's state
          // is undefined
          doc.close();
        } catch (IOException e) {
        	logger.error(e.getMessage(), e);
        }
      }
    }
  }
  
  /**
   * shutdownNow interrupts the loader thread, including one blocked waiting on the password
   * semaphore. The document is then closed unless that has already happened.
   */
  public static void shutDown() {
    executor.shutdownNow();
    if (!globalClose) {
      closeDocument();
    }
  }

  /**
   * Blocks until the load finishes. A null result or a failed task becomes "PdfPagesLoader not
   * loaded". A finished load that is not "VALID" becomes an IOException carrying that state.
   */
  private static PdfPagesLoader awaitLoader() throws IOException {
    PdfPagesLoader res = null;
    try {
      res = loading.get();
    } catch (InterruptedException | ExecutionException e) {
      PdfPagesLoader.logger.error(e.getMessage(), e);
    }
    if (res == null) {
      throw new IOException("PdfPagesLoader not loaded");
    }
    if (!("VALID".equals(res.checkValidParserCompletion()))) {
      throw new IOException(res.checkValidParserCompletion());
    }
    return res;
  }

}
