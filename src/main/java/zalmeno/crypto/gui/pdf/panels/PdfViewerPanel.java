/*
 * Shows one or more PDF files as scrollable page images with a thumbnail sidebar, and in sign mode
 * lets the user place signature appearances on pages and carry them across documents. The
 * constructor builds the DOM and starts a render thread, which waits on initPermit until the DOM
 * exists. renderPages then lays out every page of the current document: the first ten get real
 * image URLs from PdfLoaderServer, and the rest get placeholders. Page-side events reach the inner
 * PdfViewerInternalController, which loads pages near the scroll position, keeps at most 20 page
 * images loaded and creates or edits CGAppearance objects on the current PdfDocument. Footer
 * buttons move through the documents with advanceDocument and loadCurrentDocument. After the last
 * one, appearances are copied onto each FileToSign and close() runs, and closeInternal waits on
 * renderDonePermit before tearing down.
 */
package zalmeno.crypto.gui.pdf.panels;

import static zalmeno.crypto.gui.pdf.utils.Constants.I18N_PDF_RESOURCE;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.handlers.FilesToSignHandler;
import zalmeno.crypto.gui.pdf.bean.PdfAnnotation;
import zalmeno.crypto.gui.pdf.bean.PdfAppearanceArea;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearance;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearanceState;
import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.bean.PdfWrongDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.pdf.guielements.CGAppearanceBuilder;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoader;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoaderController;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;
import zalmeno.crypto.gui.pdfpanel.CommonMapDocumentsWithPassword;
import zalmeno.crypto.gui.pdfpanel.PdfPasswordPanel;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.JsUtils;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.swt.OsCheck;
import zalmeno.desktop.task.Task;

import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.vol.utils.Constants;
import it.arubapec.armpclient.analytics.AnalyticsCollector;
import it.arubapec.armpclient.analytics.data.StatTypes;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * The PDF viewer panel.
 * The viewer supports two modes of operation: user can choose to view the document or to sign it.
 * If user choose to sign the document she can place appearance on the pages and sign multiple documents changing current appearances
 */
public class PdfViewerPanel extends ClosablePanel {

  private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  private static final I18N i18n = I18N.getInstance(I18N_PDF_RESOURCE);

  /**
   * Stays empty unless the BASE_FOLDER property is set. When it is non-empty, renderPages uses it
   * as the sign-layer cursor, with a 0 30 hotspot on systems other than Windows.
   */
  private static String customCursorPath = "";
  static {
    if (!ClientProperties.getInstance().get(AppProperties.BASE_FOLDER, "").isEmpty())
      customCursorPath = ClientProperties.getInstance().get(AppProperties.BASE_FOLDER) + File.separator
          + "images" + File.separator + "pdfCustom.cur";
  }

  /**
   * zoomIndex selects an entry here, and the zoom combo's option values 0 to 5 are indexes into
   * this array. The starting index 2 gives scale 1.
   */
  private final static float[] zoomLevels = new float[]{0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

  private static final String loaderImageBase64;

  static {
    // Loaded once for all panels and used as the source of every loading animation and of preview
    // images whose real page has not been requested yet.
    loaderImageBase64 = ImageHandler.retrieveBase64Image("loader_as20.gif");
  }

  /**
   * The {@link View}
   */
  private final View view;

  /**
   * The {@link BaseController}
   */
  private final BaseController controller;

  /**
   * The {@link Semaphore} used to wait for first initialization
   */
  private final Semaphore initPermit = new Semaphore(0);

  /**
   * The {@link Semaphore} used to wait for the pre-rendering phase to be completed
   */
  private final Semaphore renderDonePermit = new Semaphore(0);

  /**
   * The {@link PdfViewerInternalController}
   */
  private final PdfViewerInternalController internalController;

  /**
   * The {@link CGAppearanceBuilder}
   */
  private final CGAppearanceBuilder appearanceBuilder;

  /**
   * The list of the page {@link DivContainer}
   */
  private final List<DivContainer> pageContainers = new ArrayList<>();

  /**
   * The list of the preview {@link DivContainer}
   */
  private final List<DivContainer> previewContainers = new ArrayList<>();

  /**
   * The list of the annotation {@link DivContainer}
   */
  private final List<DivContainer> annotationContainers = new ArrayList<>();

  /**
   * The currently signed page {@link DivContainer}
   */
  private final List<DivContainer> signedPageContainers = new ArrayList<>();

  /**
   * List of documents
   */
  private final List<PdfDocument> documents = new LinkedList<>();

  /**
   * {@link Image}s pool
   */
  private final Queue<Image> pageImagePool = new ArrayDeque<>(10);
  /**
   * Paired with pageImagePool. renderPages offers the elements it builds for pages 10 and above to
   * both pools and polls both for pages below 10. loadCurrentDocument empties both when it
   * switches documents.
   */
  private final Queue<Image> previewImagePool = new ArrayDeque<>(10);

  /**
   * {@link Map}s used to keep a link between the annotations ID and theirs data
   */
  private final HashMap<String, PdfAnnotation> annotationsById = new HashMap<>();
  /**
   * Maps an annotation div id to the id of the page image it belongs to. loadPagesAround checks
   * the values so that a page's annotations are added only once.
   */
  private final HashMap<String, String> annotationImageIds = new HashMap<>();

  /**
   * {@link Map} that contains the pages loaded at the moment
   */
  private final HashMap<Integer, Image> loadedPageImages = new HashMap<>(20);

  /**
   * {@link Map} that contains the pages not yet loaded
   */
  private final HashMap<Integer, Image> unloadedPageImages = new HashMap<>();
  /**
   * Preview images still showing the loader image, keyed by page index. An entry is removed at the
   * moment its real URL is set by scrollPreviewPage or loadPagesAround.
   */
  private final HashMap<Integer, Image> unloadedPreviewImages = new HashMap<>();

  /**
   * The current document to sign
   */
  private PdfDocument currentDocument;

  /**
   * The main container
   */
  private DivContainer mainContainer;

  /**
   * The sidebar preview pages container
   */
  private DivContainer previewPagesContainer;

  /**
   * The sidebar header
   */
  private DivContainer previewHeader;

  /**
   * The document name area
   */
  private DivContainer documentNumberTracker;

  /**
   * The current page number area
   */
  private TextInput pageNumberInput;
  private Button zoomInButton;
  private Button zoomOutButton;
  /**
   * The option values are zoomLevels indexes, so a change handler can copy the selected value
   * straight into zoomIndex.
   */
  private CGComboBox<Integer> zoomCombo;
  private Paragraph totalPagesParagraph;

  /**
   * The pages container
   */
  private DivContainer pagesArea;

  /**
   * The loading indicator container
   */
  private DivContainer loadingContainer;

  /**
   * The container of the signature selector in the footer
   */
  private DivContainer signatureSelectorArea;

  /**
   * The text used to show the total count of the current document signatures
   */
  private Paragraph appliedSignatureText;

  /**
   * Button to show only signed pages
   */
  private Button showSignedButton;
  /**
   * Each of these stays null unless buttonTypes contains that type, which is why later code checks
   * previousButton for null.
   */
  private Button previousButton;
  private Button signButton;
  private Button nextButton;

  /**
   * The {@link PdfViewerOptionsPanel} shown in sign mode
   */
  private PdfViewerOptionsPanel optionsPanel;

  /**
   * Button pressed to exit the PDF viewer. Used to indicate the outcome of the panel
   */
  private PdfViewerButtonType resultButton = null;

  /**
   * The total number of pages
   */
  private int pageCount = 0;

  /**
   * The current page index
   */
  private int currentPageIndex = 0;

  /**
   * The index used to calculate the zoom levels
   */
  private int zoomIndex = 2;

  /**
   * The current document number
   */
  private int currentDocumentNumber = 1;

  /**
   * Holds the DOM id of the preview that carries the pagePreview_selected class. Preview ids have
   * the form pagePreview_<index>, so scrollMainPage can compare against a string it builds.
   */
  private String selectedPreviewId;

  private String currentDocumentName = "";

  /**
   * Captured before the viewer sets its own title, and restored by closeInternal.
   */
  private String originalTitle;

  /**
   * The dimension of the page on full zoom
   */
  private Dimension pageDimension;

  /**
   * The preview dimension in sidebar
   */
  private Dimension previewDimension;

  /**
   * The currently selected signature appearance
   */
  private CGAppearance selectedAppearance = null;

  /**
   * Used to signal to the panel is in the process of closing
   */
  private volatile boolean closing = false;

  /**
   * Indicated the current mode of operation
   */
  private boolean signMode = false;

  /**
   * Set by showSignedPagesOnly and cleared by resetSignedFilter. While it is set,
   * signedPageContainers holds the visible pages, and scrollMainPage maps scroll indexes through
   * that list.
   */
  private boolean showingSignedOnly = false;

  /**
   * Used to track the first signature to show the signature selector and enable the next button
   */
  private boolean noAppearanceYet = true;

  /**
   * Starts as the number of files passed in. It is recomputed when documents are dropped, either
   * by the IGNORED/REMOVED path in renderPages or by continueMultiSign. It feeds the title counter
   * and decides whether appearances offer multi-sign.
   */
  private int documentCount;

  /**
   * List of buttons to show in the footer
   */
  private List<PdfViewerButtonType> buttonTypes;

  /**
   * Used to block the multi-signature process
   */
  private boolean multiSignInProgress = false;

  /**
   * Static, so a sign action in any viewer instance holds out sign actions in every other instance
   * until multiSignInProgress is reset.
   */
  private static final Object multiSignLock = new Object();

  /**
   * Starts hidden. It is shown as an overlay for the load-error alert and for the multi-sign
   * outcome panel and loading state, then hidden again.
   */
  private DivContainer stepContainer;

  /**
   * Inner containers whose content loadCurrentDocument wipes with setInnerHTML when it switches
   * documents. The scrolling outer areas stay in place.
   */
  private DivContainer pagesContainer, previewContainer;

  /**
   * Set by the first showLoadError call and never cleared, so at most one load-error alert is
   * shown per panel.
   */
  private boolean errorShown = false;

  /**
   * Both elements are handed to PdfPagesLoader.asyncInitialize for each document.
   * countAppliedDocuments also uses them: it passes ownerElement to the password dialog and hides
   * parentElement while that dialog is open.
   */
  private DOMElement ownerElement;

  private DOMElement parentElement;

  /**
   * Creates a new PdfViewerPanel
   *
   * @param parent           the {@link DOMElement} used as the parent of the panel element
   * @param view             the {@link View}
   * @param signMode         the signing mode flag
   * @param documentsToSign  the documents contained inside the panel
   * @param buttonTypes      the list of the {@link PdfViewerButtonType} to show
   * @param controller       the current {@link BaseController}
   * @param ownerElement     the {@link DOMElement} used as the owner parent of the panel element
   * @param parentDomElement the {@link DOMElement} used as the parent of the panel element
   */
  public PdfViewerPanel(DOMElement parent, final View view, boolean signMode, List<FileToSign> documentsToSign,
                        List<PdfViewerButtonType> buttonTypes, final BaseController controller, DOMElement ownerElement, DOMElement parentDomElement) {
    // Delegates to the id-based constructor using the parent's DOM id.
    this(parent.getId(), view, signMode, documentsToSign, buttonTypes, controller, ownerElement, parentDomElement);
  }

  /**
   * Creates a new PdfViewerPanel
   *
   * @param parentId         the ID of the {@link DOMElement} used as the parent of the panel element
   * @param view             the {@link View}
   * @param signMode         the signing mode flag
   * @param documentsToSign  the documents contained inside the panel
   * @param buttonTypes      the list of the {@link PdfViewerButtonType} to show
   * @param controller       the current {@link BaseController}
   * @param ownerElement     the {@link DOMElement} used as the owner parent of the panel element
   * @param parentDomElement the {@link DOMElement} used as the parent of the panel element
   */
  public PdfViewerPanel(String parentId, final View view, boolean signMode, List<FileToSign> documentsToSign,
                        List<PdfViewerButtonType> buttonTypes, final BaseController controller, DOMElement ownerElement, DOMElement parentDomElement) {
    // Sets JVM-wide properties that select the KCMS colour management provider and PDFBox's
    // pure-Java CMYK conversion. They are written only when the CMM property does not already name
    // that provider, and they affect all later rendering in the process.
    if (!"sun.java2d.cmm.kcms.KcmsServiceProvider".equals(System.getProperty("sun.java2d.cmm"))) {
      System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
      System.setProperty("org.apache.pdfbox.rendering.UsePureJavaCMYKConversion", "true");
    }
    // Starts loading the first file before any field is set. currentDocumentNumber is still 1
    // here, so documentsToSign must hold at least one file; an empty list fails on get.
    PdfPagesLoader.asyncInitialize(documentsToSign.get(currentDocumentNumber - 1), view, ownerElement, parentDomElement);
    this.parentElement = parentDomElement;
    this.ownerElement = ownerElement;
    this.view = view;
    this.signMode = signMode;
    // Wraps the files in the same order. currentDocumentNumber is a 1-based position in this list
    // throughout the class.
    for (FileToSign toSign : documentsToSign) {
      documents.add(new PdfDocument(toSign));
    }
    currentDocument = documents.get(0);
    currentDocumentName = documentsToSign.get(0).getName();
    this.documentCount = documentsToSign.size();
    this.controller = controller;

    // If buttonTypes is null or empty the field stays null, and createFooter then builds no footer
    // buttons.
    if (buttonTypes != null && !buttonTypes.isEmpty())
      this.buttonTypes = buttonTypes;

    internalController = new PdfViewerInternalController(controller, view);

    appearanceBuilder = CGAppearanceBuilder.getBuilder(view);

    // When the loader controller's timer expires, showLoadError runs, and its errorShown guard
    // keeps it to one alert.
    PdfPagesLoaderController.setOnTimerExpire(this::showLoadError);

    AnalyticsCollector.getInstance().addGeneralData(StatTypes.PDF_VIEWER, documentsToSign.size());

    // The render thread is started before the DOM exists, but it blocks on initPermit until the
    // release after stopBuffering below. renderPages therefore finds pagesContainer and
    // loadingContainer already built. An interrupt is only logged, and rendering still proceeds.
    try {
      new Thread(() -> {
        try {
          initPermit.acquire();
        } catch (InterruptedException e) {
          logger.error(e.getMessage(), e);
        }
        try {
          renderPages();
        } catch (Throwable t) {
          logger.error(t.getMessage(), t);
        }
      }).start();

      // Every element created up to the matching stopBuffering call is created while the view is
      // buffering.
      this.view.startBuffering();

      mainContainer = new DivContainer("pdfView_mainContainer", parentId, this.view);

      stepContainer = new DivContainer("pdfView_stepContainer", mainContainer, this.view);
      stepContainer.addClass("stepContainer");
      stepContainer.addClass("stepContainerTxtAlCentDisplayBlock");
      stepContainer.setVisible(false);

      originalTitle = this.controller.getTitle();
      // In sign mode the title shows the position, the count and the HTML-escaped file name, for
      // example 1, 3 and the name. In view mode it shows only the escaped name.
      this.controller.setTitle(this.signMode ? i18n.get("pdf_viewer__title__label", new Object[]{currentDocumentNumber,
          documentCount, StringEscapeUtils.escapeHtml4(currentDocumentName)}) : StringEscapeUtils.escapeHtml4(currentDocumentName));

      DivContainer contentContainer = new DivContainer("pdfView_formContentContainer", mainContainer, this.view);
      contentContainer.addClass("pdfView_formContentContainer");


      DivContainer navigatorArea = new DivContainer("pdfView_formContentContainer_navigatorArea", contentContainer, this.view);
      navigatorArea.addClass("pdfView_formContentContainer_navigatorArea");
      DivContainer navLabel = new DivContainer("pdfView_formContentContainer_headerContainer_navigatorLabel", navigatorArea, this.view);
      navLabel.addClass("pdfView_formContentContainer_headerContainer_navigatorLabel");
      navLabel.setInnerHTML(i18n.get("pdf_viewer__navigator__label", new Object[]{}));

      DivContainer previewContainerContainer = new DivContainer("pdfView_formContentContainer_viewerArea_pagePreview", navigatorArea, this.view);
      previewContainerContainer.addClass("pdfView_formContentContainer_viewerArea_pagePreview");

      previewHeader = new DivContainer("pdfView_formContentContainer_viewerArea_pagePreviewHeader", previewContainerContainer, this.view);
      previewHeader.addClass("pdfView_formContentContainer_viewerArea_pagePreviewHeader");

      previewPagesContainer = new DivContainer("pdfView_formContentContainer_viewerArea_pagePreviewPages", previewContainerContainer, this.view);
      previewPagesContainer.addClass("pdfView_formContentContainer_viewerArea_pagePreviewPages");
      previewPagesContainer.addJavascriptEventListener("scroll", "pdf_checkPreviewPageScroll");
      previewContainer = new DivContainer("pdfView_formContentContainer_viewerArea_pagePreviewPages_Container", previewPagesContainer, this.view);

      DivContainer viewerArea = new DivContainer("pdfView_formContentContainer_viewerArea", contentContainer, this.view);
      viewerArea.addClass("pdfView_formContentContainer_viewerArea");

      // The document tracker exists only when there is more than one document. Later callers check
      // it for null before calling updateDocumentInfo.
      if (documents.size() > 1) {
        documentNumberTracker = new DivContainer("pdfView_formContentContainer_documentNumberTracker", viewerArea, this.view);
        documentNumberTracker.setInnerHTML(this.signMode ? i18n.get("pdf_viewer__title__label", new Object[]{currentDocumentNumber,
            documentCount, StringEscapeUtils.escapeHtml4(currentDocumentName)}) : StringEscapeUtils.escapeHtml4(currentDocumentName));
        documentNumberTracker.addClass("pdfView_formContentContainer_documentNumberTracker");
      }

      DivContainer instructionLabel = new DivContainer("pdfView_formContentContainer_headerContainer_instructionLabel",
          viewerArea, this.view);
      instructionLabel.addClass(documents.size() > 1 ? "pdfView_formContentContainer_headerContainer_instructionLabel_multiple"
          : "pdfView_formContentContainer_headerContainer_instructionLabel");
      SpanContainer instructionLabelText = new SpanContainer("pdfView_formContentContainer_headerContainer_instructionLabelText",
          instructionLabel, this.view);
      instructionLabelText.addClass("pdfView_formContentContainer_headerContainer_instructionLabelText");
      if (this.signMode)
        instructionLabelText.setInnerHTML(i18n.get("pdf_viewer__sign_instruction__label", new Object[]{}));
      else
        instructionLabelText.setInnerHTML(i18n.get("pdf_viewer__sign_instruction__label_enroll", new Object[]{}));

      DivContainer pageArea = new DivContainer("pdfView_formContentContainer_viewerArea_pageArea", viewerArea, this.view);
      pageArea.addClass("pdfView_formContentContainer_viewerArea_pageArea");


      DivContainer pageNavigator = new DivContainer("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator", pageArea, this.view);
      pageNavigator.addClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator");

      pageNumberInput = new TextInput("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_currentpageText", pageNavigator, this.view);
      pageNumberInput.addClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_currentpageText");
      pageNumberInput.addClass("cg-textInput");
      pageNumberInput.setText("1");
      // Both the change event and the Enter key (key code "13") jump to the typed page through
      // goToInputPage, which also restores the field on bad input.
      pageNumberInput.onChange(l -> {
        goToInputPage();
      });
      pageNumberInput.onKeyPress(l -> {
        Event event = (Event) l;
        if (event.getKeyCode().equals("13")) {
          goToInputPage();
        }
      });
      totalPagesParagraph = new Paragraph("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_totalPageParagraph",
          pageNavigator, this.view);
      totalPagesParagraph.addClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_totalPageParagraph");

      zoomInButton = new Button("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomInButton", pageNavigator, this.view, () -> "");
      zoomInButton.addClass("cg-button-secondary");
      zoomInButton.addClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomInButton");
      Image plusIcon = new Image("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomInImage",
          zoomInButton, this.view);
      plusIcon.setSource(ImageHandler.retrieveBase64Image("plusicon.svg"));
      // At the last index (5, which is 2x) the click is ignored. The current page is read from the
      // input before applyZoom resizes every container, and the page is scrolled back into view
      // afterwards. For example, index 2 becomes 3 and pages grow from 1x to 1.25x. The combo is
      // then synced to the new index.
      zoomInButton.onClick(l -> {
        if (zoomIndex + 1 >= zoomLevels.length)
          return;

        zoomIndex++;

        int currentPage = Integer.parseInt(pageNumberInput.getText()) - 1;

        applyZoom();

        view.execute("pdf_scrollTo(\"page_" + currentPage + "_container\");");

        zoomCombo.setSelected(zoomIndex);
      });
      zoomOutButton = new Button("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomOutButton", pageNavigator, this.view, () -> "");
      zoomOutButton.addClass("cg-button-secondary");
      zoomOutButton.addClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomOutButton");
      Image minusIcon = new Image("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomOutImage",
          zoomOutButton, this.view);
      minusIcon.setSource(ImageHandler.retrieveBase64Image("min.svg"));
      // Works like zoom in but in the other direction, stopping at index 0, which is 0.5x.
      zoomOutButton.onClick(l -> {
        if (zoomIndex - 1 < 0)
          return;

        zoomIndex--;

        int currentPage = Integer.parseInt(pageNumberInput.getText()) - 1;

        applyZoom();

        view.execute("pdf_scrollTo(\"page_" + currentPage + "_container\");");

        zoomCombo.setSelected(zoomIndex);
      });

      Paragraph zoomParagraph = new Paragraph("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomParagraph",
          pageNavigator, this.view, () -> i18n.get("pdf_viewer__zoom__label", new Object[]{}));
      zoomParagraph.addClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomParagraph");

      zoomCombo = new CGComboBox<>("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomCombo",
          pageNavigator, this.view, parentId);
      zoomCombo.addComboBoxClass("pdfView_formContentContainer_viewerArea_pageArea_pageNavigator_zoomCombo");
      // The first argument is the value returned by getSelectedValue, an index into zoomLevels;
      // the label is display text only. Selecting 2 matches the initial zoomIndex.
      zoomCombo.addOption(0, "50%", "zoom_50");
      zoomCombo.addOption(1, "70%", "zoom_70");
      zoomCombo.addOption(2, "100%", "zoom_100");
      zoomCombo.addOption(3, "125%", "zoom_125");
      zoomCombo.addOption(4, "150%", "zoom_150");
      zoomCombo.addOption(5, "200%", "zoom_200");
      zoomCombo.setSelected(2);
      // The combo assigns zoomIndex directly and needs no setSelected, unlike the buttons.
      zoomCombo.onChange(() -> {
        zoomIndex = zoomCombo.getSelectedValue();

        int currentPage = Integer.parseInt(pageNumberInput.getText()) - 1;

        applyZoom();

        view.execute("pdf_scrollTo(\"page_" + currentPage + "_container\");");
      });


      pagesArea = new DivContainer("pdfView_formContentContainer_viewerArea_pagesArea", pageArea, this.view);
      pagesArea.addClass("pdfView_formContentContainer_viewerArea_pagesArea");
      pagesArea.addJavascriptEventListener("scroll", "pdf_checkMainPageScroll");
      pagesContainer = new DivContainer("pdfView_formContentContainer_viewerArea_pagesArea_Container", pagesArea, this.view);

      createLoadingIndicator();

      // Only sign mode has the options panel. It shares the documents list and appearanceBuilder
      // with this panel, and closeInternal removes it.
      if (this.signMode)
        optionsPanel = new PdfViewerOptionsPanel(appearanceBuilder, documents, contentContainer, this.view);

      createFooter(mainContainer);


      // A tabindex of 0 makes the div focusable. Once focused, it receives the key presses handled
      // by closeOnEsc.
      mainContainer.setAttribute("tabindex", "0");
      mainContainer.focus();
      mainContainer.onKeyPress(closeOnEsc);

      this.view.stopBuffering();

      // Lets the waiting render thread run renderPages now that the page containers exist.
      initPermit.release();

      // Fills the total-pages label and the preview header from the loader's page count on a
      // separate thread. If getPageCount throws, both stay empty and the error is logged.
      new Thread(() -> {
        try {
          totalPagesParagraph.setTextContent(i18n.get("pdf_viewer__selector_total_pages__label",
              new Object[]{PdfPagesLoader.getPageCount()}));
          previewHeader.setInnerHTML(PdfPagesLoader.getPageCount() + " " + i18n.get("pdf_viewer__total_pages__label", new Object[]{}));
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }).start();
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
    }
  }


  /**
   * Creates the loading indicator container
   */
  private void createLoadingIndicator() {
    // The indicator is created inside pagesContainer. loadCurrentDocument wipes that container and
    // so calls this again, and renderPages hides the indicator before laying out pages.
    loadingContainer = new DivContainer("mainPageLoadingContainer", pagesContainer, this.view);
    loadingContainer.addClass("loadContainer");

    DivContainer loadingDummy = new DivContainer("mainPageLoadingDummyContainer", loadingContainer, this.view);
    loadingDummy.addClass("dummy");

    DivContainer loadingAnimationContainer = new DivContainer("mainPageLoadingAnimation", loadingContainer, this.view);
    loadingAnimationContainer.addClass("loadingAnimation");

    Image loadingImage = new Image("mainPageLoadingImage", loadingAnimationContainer, this.view);
    loadingImage.setSource(loaderImageBase64);
    loadingImage.addClass("loadingImage");

    Paragraph textAnimation = new Paragraph("mainPageLoadingText", loadingAnimationContainer, this.view, () -> i18n.get("pdf_viewer__loading__label", new Object[]{}) + " ");
    textAnimation.addClass("loadingAnimationText");
  }

  /**
   * Apply the currently selected zoom level
   */
  private void applyZoom() {

    // Sizes come from the first page's dimension at scale 1, which renderPages sets, so this must
    // not run before renderPages has succeeded. For example, a 600x800 page at index 3 (1.25)
    // becomes 750x1000.
    float percent = zoomLevels[zoomIndex];
    int mainWidth = (int) (pageDimension.width * percent);
    int mainHeight = (int) (pageDimension.height * percent);

    view.startBuffering();

    // Every page container gets the same size, taken from the first page.
    for (DivContainer div : pageContainers) {
      div.setStyle("width", mainWidth + "px");
      div.setStyle("height", mainHeight + "px");
    }

    // Appearances keep their own zoom value and redraw themselves from it.
    for (CGAppearance appearance : currentDocument.getAppearances()) {
      appearance.setZoomValue(percent);
      appearance.redraw();
    }

    // PDF y grows upward from the bottom, so top is computed as the scaled page height minus the
    // scaled y. For example, mainHeight 1000, y 700 and zoom 1.25 give a top of 1000 - 875 =
    // 125px.
    for (DivContainer div : annotationContainers) {
      PdfAnnotation annotation = annotationsById.get(div.getId());
      Rectangle area = annotation.getArea();
      div.setStyle("top", mainHeight - (area.y * percent) + "px");
      div.setStyle("left", (area.x * percent) + "px");
      div.setStyle("width", (area.width * percent) + "px");
      div.setStyle("height", (area.height * percent) + "px");
    }

    view.stopBuffering();

    // Tells the page-side script the new page size so its scroll calculations match the resized
    // containers.
    view.execute("pdf_setMainPageDimension(" + mainWidth + ", " + mainHeight + ");");
  }

  /**
   * Render the document pages
   */
  private synchronized void renderPages() {
    try {
      // Page 0 at scale 1 sets the size used for every page. An IOException whose message is
      // IGNORED or REMOVED is treated as the current file being dropped rather than as a load
      // error.
      pageDimension = PdfPagesLoader.getPageDimension(0, 1);
      pageCount = PdfPagesLoader.getPageCount();
    } catch (IOException e) {
      if (e.getMessage().equals("IGNORED") || e.getMessage().equals("REMOVED")) {
        // With one document, the file is removed from the list and the handler. The permit is
        // released before close(), so that closeInternal's acquire can return.
        if (documentCount == 1) {
          FileToSign fileToSign = documents.remove(--currentDocumentNumber).getDocument();
          FilesToSignHandler.getInstance().remove(fileToSign);
          renderDonePermit.release();
          close();
          return;
        } else if (documentCount > 1) {
          // Decrementing here and incrementing in advanceDocument loads the file that slid into
          // the dropped one's place. For example, with A, B, C and B current (2), B is removed and
          // the number becomes 1; advanceDocument raises it to 2 and loads C.
          FileToSign fileToSign = documents.remove(--currentDocumentNumber).getDocument();
          documentCount = documents.size();
          FilesToSignHandler.getInstance().remove(fileToSign);
          proceedToNextDocument(PdfViewerButtonType.NEXT);
          return;
        }
      }
      // Any other load failure is logged, releases the permit so closing can complete, and shows
      // the error alert.
      logger.error(e.getMessage(), e);
      renderDonePermit.release();
      showLoadError();
      return;
    }

    // Thumbnails are 110px wide and keep the page's aspect ratio. For example, 600x800 gives a
    // divider of about 0.1833 and a height of about 146.7, which is truncated to 146.
    float imageDimension = 110;
    float previewDivider = imageDimension / pageDimension.width;
    float previewHeight = pageDimension.height * previewDivider;

    previewDimension = new Dimension((int) imageDimension, (int) previewHeight);

    // The page-side script receives sizes at scale 1. loadCurrentDocument follows its render with
    // applyZoom, which sends the zoomed size.
    view.execute("pdf_setMainPageDimension(" + pageDimension.width + ", " + pageDimension.height + ");");
    view.execute("pdf_setPreviewPageDimension(" + previewDimension.width + ", " + previewDimension.height + ");");

    long start = System.currentTimeMillis();
    loadingContainer.setVisible(false);
    for (int i = 0; i < pageCount; i++) {
      // closeInternal sets closing so that a long render stops adding pages once the panel is
      // being closed.
      if (closing) break;

      final int index = i;

      DivContainer div, pagePreviewDiv;
      Paragraph pagePreviewNumberParagraph;
      Image image, previewImage;

      // Pages 0 to 9 are built with real image requests. Later pages get a placeholder and are
      // only requested when scrolling brings them near.
      if (i < 10) {

        view.startBuffering();

        // Existing elements are reused only when both pools yield one. Because of the
        // short-circuit, when the page pool is empty the preview pool is not polled and a new page
        // and preview are built.
        if ((image = pageImagePool.poll()) == null || (previewImage = previewImagePool.poll()) == null) {
          div = new DivContainer("page_" + i + "_container", pagesContainer, view);
          div.addClass("page_pdf_container");

          image = new Image("page_" + i, div, view);
          image.addClass("page_pdf");
          // The load listener receives this page's loading-container id. Only pages from 10 on
          // create such a container.
          image.addJavascriptEventListener("load", "function() {pdf_imageLoaded(\"page_" + index + "_loadingContainer\", \"" +
              image.getId() + "\");}");

          div.setStyle("width", pageDimension.width + "px");
          div.setStyle("height", pageDimension.height + "px");

          pageContainers.add(div);

          pagePreviewDiv = new DivContainer("pagePreviewContainer_" + i, previewContainer, view);
          pagePreviewDiv.addClass("pagePreviewContainer");

          pagePreviewNumberParagraph = new Paragraph("pagePreviewNumber_" + i, pagePreviewDiv, view, () -> (index + 1) + "");
          pagePreviewNumberParagraph.addClass("pagePreviewNumber");

          previewImage = new Image("pagePreview_" + i, pagePreviewDiv, view);
          previewImage.addClass("pagePreview_pdf");
          previewImage.setStyle("width", previewDimension.width + "px");
          previewImage.setStyle("height", previewDimension.height + "px");

          if (i == 0) {
            selectedPreviewId = previewImage.getId();
          }

          Image finalPreviewImage = previewImage;
          // Moves the selected class from the previously selected preview to this one. The
          // separate JavaScript click listener scrolls the main area to the page.
          previewImage.onClick(l -> {
            if (selectedPreviewId != null) {
              DOMElement.removeClass(selectedPreviewId, "pagePreview_selected", view);
            }

            finalPreviewImage.addClass("pagePreview_selected");

            selectedPreviewId = finalPreviewImage.getId();
          });
          previewImage.addJavascriptEventListener("click", "function() {pdf_scrollTo(\"" + div.getId() + "\");}");

          previewContainers.add(pagePreviewDiv);

          if (signMode) {

            // A transparent layer over the page takes mouse down, move and up events and passes
            // the page image id to the page-side signing functions. pdf_addSignLayer registers the
            // layer with that script.
            DivContainer signLayer = new DivContainer("page_" + i + "_signLayer", div, view);
            signLayer.addClass("signLayer");
            if (!customCursorPath.isEmpty()) {
              // On Windows the cursor uses the file's own hotspot; elsewhere an explicit 0 30
              // hotspot is given.
              if (OsCheck.getOperatingSystemType().equals(OsCheck.OSType.Windows))
                signLayer.setStyle("cursor", "url(" + customCursorPath + "), default");
              else
                signLayer.setStyle("cursor", "url(" + customCursorPath + ") 0 30, default");
            }
            signLayer.addJavascriptEventListener("mousedown", "function(evt) { pdf_startSigning(evt, '" +
                image.getId() + "'); }");
            signLayer.addJavascriptEventListener("mousemove", "function(evt) { pdf_updateSignature(evt, '" +
                image.getId() + "'); }");
            signLayer.addJavascriptEventListener("mouseup", "function(evt) { pdf_finishSigning(evt, '" +
                image.getId() + "'); }");

            view.execute("pdf_addSignLayer(\"" + JsUtils.escapeJs(signLayer.getId()) + "\");");
          }
        }

        if (i == 0) {
          previewImage.addClass("pagePreview_selected");
        }
        // When the thumbnail finishes loading, the page side calls pdf_completeLoading.
        // completeLoading in the inner controller is the Java entry that ends the loader
        // controller's tracking of an id.
        previewImage.addJavascriptEventListener("load", "function() {pdf_completeLoading(\"" +
            previewImage.getId() + "\");}");

        // Annotations are added only for pages whose image is requested now. loadPagesAround adds
        // them for later pages when they load.
        addPageAnnotations(i, image);

        view.stopBuffering();

        logger.info(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + image.getId() + "&page=" + i + "&zoom=2.0" + "&seed=" + Math.random());

        // The URL carries the image id, page index and zoom: 2.0 for the main image and 0.2 for
        // the thumbnail. Math.random gives each request a distinct seed, so repeated loads of a
        // page use a new URL.
        image.setSource(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + image.getId() + "&page=" + i + "&zoom=2.0" + "&seed=" + Math.random());

        previewImage.setSource(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + previewImage.getId() + "&page=" + i + "&zoom=0.2" + "&seed=" + Math.random());

        // Registers both ids with the loader controller, whose timer expiry leads to
        // showLoadError.
        PdfPagesLoaderController.addPage(image.getId());
        PdfPagesLoaderController.addPage(previewImage.getId());

        // Caps loadedPageImages at 20 entries by evicting the page farthest from i before this one
        // is added.
        if (loadedPageImages.size() == 20) {
          evictFarthestPage(i);
        }

        loadedPageImages.put(i, image);
      } else {
        // Placeholder pages are sized at scale 1 and carry their own loading animation, which
        // pdf_imageLoaded receives by id once the image loads.
        div = new DivContainer("page_" + i + "_container", pagesContainer, view);
        div.addClass("page_pdf_container");

        image = new Image("page_" + i, div, view);
        image.addClass("page_pdf");

        image.addJavascriptEventListener("load", "function() {pdf_imageLoaded(\"page_" + index + "_loadingContainer\", \"" +
            image.getId() + "\");}");

        DivContainer loadingContainer = new DivContainer("page_" + i + "_loadingContainer", div, view);
        loadingContainer.addClass("loadContainer");

        DivContainer loadingDummyContainer = new DivContainer("page_" + i + "_loadingDummyContainer", loadingContainer, view);
        loadingDummyContainer.addClass("dummy");

        DivContainer loadingAnimationContainer = new DivContainer("page_" + i + "_loadingAnimation", loadingContainer, view);
        loadingAnimationContainer.addClass("loadingAnimation");

        Image loadingImage = new Image("page_" + i + "_loadingImage", loadingAnimationContainer, view);
        loadingImage.setSource(loaderImageBase64);

        Paragraph textAnimation = new Paragraph("page_" + i + "_loadingText", loadingAnimationContainer, view, () -> i18n.get("pdf_viewer__loading__label", new Object[]{}) + " ");
        textAnimation.addClass("loadingAnimationText");

        div.setStyle("width", pageDimension.width + "px");
        div.setStyle("height", pageDimension.height + "px");

        pageContainers.add(div);

        // The sign layer works as for the first pages, but no custom cursor style is set on it
        // here.
        if (signMode) {
          DivContainer signLayer = new DivContainer("page_" + i + "_signLayer", div, view);
          signLayer.addClass("signLayer");
          signLayer.addJavascriptEventListener("mousedown", "function(evt) { pdf_startSigning(evt, '" +
              image.getId() + "'); }");
          signLayer.addJavascriptEventListener("mousemove", "function(evt) { pdf_updateSignature(evt, '" +
              image.getId() + "'); }");
          signLayer.addJavascriptEventListener("mouseup", "function(evt) { pdf_finishSigning(evt, '" +
              image.getId() + "'); }");

          view.execute("pdf_addSignLayer(\"" + JsUtils.escapeJs(signLayer.getId()) + "\");");
        }

        //save the page to populate the pagePool
        pageImagePool.offer(image);

        unloadedPageImages.put(i, image);

        pagePreviewDiv = new DivContainer("pagePreviewContainer_" + i, previewContainer, view);
        pagePreviewDiv.addClass("pagePreviewContainer");

        pagePreviewNumberParagraph = new Paragraph("pagePreviewNumber_" + i, pagePreviewDiv, view, () -> (index + 1) + "");
        pagePreviewNumberParagraph.addClass("pagePreviewNumber");

        previewImage = new Image("pagePreview_" + i, pagePreviewDiv, view);
        previewImage.addClass("pagePreview_pdf");
        // The thumbnail shows the loader image until scrollPreviewPage or loadPagesAround sets its
        // real URL.
        previewImage.setSource(loaderImageBase64);
        previewImage.setStyle("width", previewDimension.width + "px");
        previewImage.setStyle("height", previewDimension.height + "px");

        Image finalPreviewImage = previewImage;
        previewImage.onClick(l -> {
          if (selectedPreviewId != null) {
            DOMElement.removeClass(selectedPreviewId, "pagePreview_selected", view);
          }

          finalPreviewImage.addClass("pagePreview_selected");

          selectedPreviewId = finalPreviewImage.getId();
        });

        previewContainers.add(pagePreviewDiv);

        //save the preview to populate the previewPool
        previewImagePool.offer(previewImage);

        unloadedPreviewImages.put(i, previewImage);

        if (i == 0) {
          previewImage.addClass("pagePreview_selected");
        }
        previewImage.addJavascriptEventListener("click", "function() {pdf_scrollTo(\"" + div.getId() + "\");}");

        // Pages from 10 on are sent in groups of ten: at each multiple of ten the buffer is
        // stopped and restarted, and the stopBuffering after the loop closes the last group.
        if (i % 10 == 0) {
          view.stopBuffering();
          view.startBuffering();
        }
      }

    }

    view.stopBuffering();

    view.execute("mainBar.recalculate();");

    // The previous button becomes usable only after a render finishes; loadCurrentDocument
    // disables it while a document loads.
    if (previousButton != null)
      previousButton.setDisable(false);

    // closeInternal waits on this permit, so the early returns above release it too.
    renderDonePermit.release();

    logger.debug("Pages rendering completed: {}ms", System.currentTimeMillis() - start);
  }

  /**
   * Add the annotation of a page to the DOM
   *
   * @param i     the page index
   * @param image the image corresponding to the page
   */
  private void addPageAnnotations(int i, Image image) {
    // If the loader throws, the empty list is kept and the page gets no annotation overlays.
    List<PdfAnnotation> annotations = new ArrayList<>();
    try {
      annotations = PdfPagesLoader.getPageAnnotations(i);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
    for (PdfAnnotation annotation : annotations) {
      // The overlay's id comes from the annotation name, and its parent is the page's sign layer,
      // referenced by the id page_<i>_signLayer.
      DivContainer annotationDiv = new DivContainer("PDFSignatureAnnotation_" + annotation.getName(),
          "page_" + i + "_signLayer", view);
      annotationDiv.addClass("pdf_signature_annotation");

      // Every side uses the current zoom, as in applyZoom; PDF y grows upward, so top is measured
      // from the page height.
      annotationDiv.setStyle("top", (int) (pageDimension.height * zoomLevels[zoomIndex]) - (annotation.getArea().y * zoomLevels[zoomIndex]) + "px");
      annotationDiv.setStyle("left", (annotation.getArea().x * zoomLevels[zoomIndex]) + "px");
      annotationDiv.setStyle("width", (annotation.getArea().width * zoomLevels[zoomIndex]) + "px");
      annotationDiv.setStyle("height", (annotation.getArea().height * zoomLevels[zoomIndex]) + "px");


      if (signMode) {
        // Clicking an existing signature field places a signature exactly over it. The area is
        // scaled to screen space and y is turned into a top offset, and appendSignature divides by
        // zoom again. For example, with zoom 1.5, a page height of 800 and an area of x 100, y
        // 700, 200x50, it receives 150, 150, 300, 75 and stores 100, 100, 200, 50.
        annotationDiv.onClick(l -> {

          PdfAnnotation clickedAnnotation = annotationsById.get(annotationDiv.getId());
          String imageId = annotationImageIds.get(annotationDiv.getId());

          float zoom = zoomLevels[zoomIndex];
          float x = clickedAnnotation.getArea().x * zoom;
          float y = clickedAnnotation.getArea().y * zoom;

          DivContainer signature = new DivContainer(imageId + "_signature_" + clickedAnnotation.getName(),
              "page_" + i + "_signLayer", view);
          signature.addClass("page_signature");
          signature.addClass("page_signature_selected");
          signature.setStyle("top", (y) + "px");
          signature.setStyle("left", (x) + "px");

          internalController.appendSignature(imageId + "_signature_" + clickedAnnotation.getName(), imageId, clickedAnnotation.getArea().x * zoom,
              (pageDimension.height - clickedAnnotation.getArea().y) * zoom,
              clickedAnnotation.getArea().width * zoom, clickedAnnotation.getArea().height * zoom, false, false, clickedAnnotation.getName());
        });
      } else {
        // Outside sign mode the overlay only gets an empty click handler.
        annotationDiv.onClick(l -> {
        });
      }

      // The three collections are keyed by the overlay's DOM id. applyZoom reads them to rescale
      // overlays, and the click handler above reads them to find its annotation.
      annotationContainers.add(annotationDiv);
      annotationsById.put(annotationDiv.getId(), annotation);
      annotationImageIds.put(annotationDiv.getId(), image.getId());
    }
  }

  /**
   * The input is 1-based. An out-of-range number restores the current page: for example, with 5
   * pages, "7" becomes index 6, which is at least 5, so the field is reset to currentPageIndex +
   * 1. Non-numeric text is logged and reset the same way.
   */
  private void goToInputPage() {
    String value = pageNumberInput.getText();
    int page;
    try {
      page = Integer.parseInt(value);
      page--;
      if (page < 0 || page >= pageCount) {
        page = currentPageIndex;
        pageNumberInput.setText(page + 1 + "");
        return;
      }
      view.execute("pdf_scrollTo(\"page_" + page + "_container\");");
    } catch (NumberFormatException e) {
      logger.error(e.getMessage(), e);
      pageNumberInput.setText(currentPageIndex + 1 + "");
    }
  }

  /**
   * Creates the footer
   *
   * @param parent the {@link DOMElement} used as parent for the footer
   */
  private void createFooter(DOMElement parent) {
    DivContainer footerDiv = new DivContainer("pdfView_footer", parent, view);
    footerDiv.addClass("pdfView_footer");

    signatureSelectorArea = new DivContainer("pdfView_footer_signature_selector_area", footerDiv, view);
    signatureSelectorArea.addClass("pdfView_footer_signature_selector_area");
    // The signature summary and the signed-pages filter stay hidden until the first appearance is
    // placed.
    signatureSelectorArea.setVisible(false);

    DivContainer appliedSignaturePopup = new DivContainer("pdfView_footer_applied_signature_message", signatureSelectorArea, view);
    appliedSignaturePopup.addClass("pdfView_footer_applied_signature_message");
    appliedSignatureText = new Paragraph("pdfView_footer_applied_signature_text", appliedSignaturePopup, view);
    appliedSignatureText.addClass("pdfView_footer_applied_signature_text");

    showSignedButton = new Button("pdfView_footer_show_signed_page", signatureSelectorArea,
        view, () -> i18n.get("pdf_viewer__show_only_signed__button", new Object[]{}));
    showSignedButton.addClass("cg-button-secondary");
    showSignedButton.addClass("pdfView_footer_show_page_button");
    showSignedButton.addClass("pdfView_footer_show_signed_page");
    showSignedButton.onClick(l -> {
      if (showingSignedOnly) {
        showAllPages();
      } else {
        showSignedPagesOnly();
      }
    });

    DivContainer footerButtonsDiv = new DivContainer("pdfView_footer_continue_button_area", footerDiv, view);
    footerButtonsDiv.addClass("pdfView_footer_continue_button_area");

    // Buttons are created in the order given by buttonTypes. Types not matched by the switch add
    // nothing.
    if (buttonTypes != null && !buttonTypes.isEmpty()) {
      for (PdfViewerButtonType buttonType : buttonTypes) {
        Button button;
        switch (buttonType) {
          case SIGN:
            signButton = button = new Button("pdfView_footer_continue_button", footerButtonsDiv, view,
                () -> i18n.get("pdf_viewer__sign__button", new Object[]{}));
            signButton.onClick(l -> {
              // The flag is checked before and after taking the static lock so a click arriving
              // during another sign action returns without waiting; it is set for the action and
              // reset after it.
              if (multiSignInProgress) return;

              synchronized (multiSignLock) {
                if (multiSignInProgress) return;
                multiSignInProgress = true;

                try {
                  // Advances like NEXT. If this was the last document, the panel's result becomes
                  // SIGN.
                  proceedToNextDocument(PdfViewerButtonType.SIGN);
                } finally {
                  multiSignInProgress = false;
                }
              }
            });
            button.addClass("cg-button");
            button.addClass("pdfView_footer_button");
            break;
          case NEXT:
            nextButton = button = new Button("pdfView_footer_continue_button", footerButtonsDiv, view,
                () -> i18n.get("pdf_viewer__next__button", new Object[]{}));
            button.onClick(l -> {
              // Locking on the button object makes concurrent Next clicks run one at a time.
              synchronized (nextButton) {
                proceedToNextDocument(PdfViewerButtonType.NEXT);
              }
            });
            button.addClass("cg-button");
            button.addClass("pdfView_footer_button");
            // In sign mode Next starts disabled. It is enabled when the first appearance is placed
            // or restored, and disabled again when the last one is deleted.
            if (signMode)
              button.setDisable(signMode);
            break;
          case PREVIOUS:
            previousButton = button = new Button("pdfView_footer_previous_button", footerButtonsDiv, view,
                () -> i18n.get("pdf_viewer__previous__button", new Object[]{}));
            button.onClick(l -> {
              synchronized (previousButton) {
                // Resets the loader controller and closes the current file before stepping back.
                // The button is hidden on the first document, so the decrement normally lands on 1
                // or more; at 0 nothing is loaded.
                PdfPagesLoaderController.reset();
                PdfPagesLoader.closeDocument();
                currentDocumentNumber--;
                if (currentDocumentNumber > 0) {
                  loadCurrentDocument();
                }
                if (documentNumberTracker != null)
                  updateDocumentInfo();
              }
            });
            button.addClass("cg-button-secondary");
            button.addClass("pdfView_footer_button");
            button.setVisible(false);
            break;
        }
      }
    }

  }

  private void showAllPages() {
    // Clears the filter state and unhides every page and thumbnail, then scrolls back to the last
    // page the scroll handler reported.
    resetSignedFilter();

    for (DivContainer div : pageContainers) {
      div.setVisible(true);
    }
    for (DivContainer div : previewContainers) {
      div.setVisible(true);
    }

    view.execute("pdf_scrollTo(\"page_" + currentPageIndex + "_container\");");
  }

  /**
   * Restores the button's show-only-signed label and class and empties signedPageContainers, which
   * makes scrollMainPage treat scroll indexes as real page indexes again.
   */
  private void resetSignedFilter() {
    showSignedButton.setInnerHTML(i18n.get("pdf_viewer__show_only_signed__button", new Object[]{}));
    showSignedButton.removeClass("pdfView_footer_show_all_page");
    showSignedButton.addClass("pdfView_footer_show_signed_page");
    showingSignedOnly = false;
    signedPageContainers.clear();
  }

  private void showSignedPagesOnly() {
    showSignedButton.setInnerHTML(i18n.get("pdf_viewer__show_all__button", new Object[]{}));
    showSignedButton.removeClass("pdfView_footer_show_signed_page");
    showSignedButton.addClass("pdfView_footer_show_all_page");
    showingSignedOnly = true;
    signedPageContainers.clear();

    List<String> pagesWithSignature = new ArrayList<>();
    // Signed-page keys are page ids such as page_3, so the text after the last underscore is the
    // page number, here "3".
    for (String key : currentDocument.getSignedPages().keySet()) {
      pagesWithSignature.add(key.substring(key.lastIndexOf("_") + 1));
    }

    for (DivContainer div : pageContainers) {
      // Page containers are named page_<n>_container, so the text between the first and last
      // underscore is n. Containers not listed are hidden, and the rest are collected in display
      // order.
      if (!pagesWithSignature.contains(div.getId().substring(div.getId().indexOf("_") + 1, div.getId().lastIndexOf("_")))) {
        div.setVisible(false);
        continue;
      }
      signedPageContainers.add(div);
    }

    for (DivContainer div : previewContainers) {
      // Thumbnail containers are named pagePreviewContainer_<n>, so n is the text after the last
      // underscore.
      boolean pageWithSignature = pagesWithSignature.contains(div.getId().substring(div.getId().lastIndexOf("_") + 1));
      div.setVisible(pageWithSignature);
    }

    // Sorting is by page number, so the first signed page comes first; the list is non-empty only
    // while at least one appearance exists.
    Collections.sort(pagesWithSignature, Comparator.comparingInt(Integer::parseInt));
    String pageId = pagesWithSignature.get(0);
    view.execute("pdf_scrollTo(\"page_" + pageId + "_container\");");
  }

  /**
   * Resets the loader controller, then advances. The tracker refresh runs even when advancing
   * closed the panel.
   */
  private void proceedToNextDocument(PdfViewerButtonType button) {
    PdfPagesLoaderController.reset();
    advanceDocument(button);
    if (documentNumberTracker != null)
      updateDocumentInfo();
  }


  /**
   * The total here is written as "/" followed by the count. The controller title uses the raw
   * name, while the tracker, which is set as HTML, gets the escaped name.
   */
  private void updateDocumentInfo() {
    try {
      totalPagesParagraph.setTextContent("/" + PdfPagesLoader.getPageCount());
      previewHeader.setInnerHTML(PdfPagesLoader.getPageCount() + " " + i18n.get("pdf_viewer__total_pages__label", new Object[]{}));
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
    currentDocumentName = currentDocument.getDocument().getName();
    controller.setTitle(signMode ? i18n.get("pdf_viewer__title__label", new Object[]{currentDocumentNumber,
        documentCount, currentDocumentName}) : currentDocumentName);
    documentNumberTracker.setInnerHTML(signMode ? i18n.get("pdf_viewer__title__label", new Object[]{currentDocumentNumber,
        documentCount, StringEscapeUtils.escapeHtml4(currentDocumentName)}) : StringEscapeUtils.escapeHtml4(currentDocumentName));
  }

  private void advanceDocument(PdfViewerButtonType button) {
    // Closes the current file before moving on. Past the last position (for example 4 with 3
    // documents), sign mode copies every document's appearances onto its file, records the pressed
    // button and closes the panel.
    PdfPagesLoader.closeDocument();
    currentDocumentNumber++;
    if (currentDocumentNumber <= documents.size()) {
      loadCurrentDocument();
    } else {
      if (signMode)
        applyAppearancesToDocuments();
      resultButton = button;
      close();
    }
  }

  private void loadCurrentDocument() {
    // Switches the current document, starts loading it, and resets the footer state for a document
    // that may not have appearances yet.
    currentDocument = documents.get(currentDocumentNumber - 1);
    FileToSign fileToSign = currentDocument.getDocument();
    PdfPagesLoader.asyncInitialize(fileToSign, view, ownerElement, parentElement);
    if (previousButton != null) {
      previousButton.setDisable(true);
      previousButton.setVisible(currentDocumentNumber > 1);
    }
    if (signMode) {
      resetSignedFilter();
      nextButton.setDisable(true);
      signatureSelectorArea.setVisible(false);
      noAppearanceYet = true;
    }

    controller.setTitle(i18n.get("pdf_viewer__title__label", new Object[]{currentDocumentNumber, documentCount,
        fileToSign.getName()}));

    // Wipes the old pages and thumbnails and all per-page bookkeeping, so the indexes used by the
    // loaders start from empty for the new file.
    pagesContainer.setInnerHTML("");
    previewContainer.setInnerHTML("");

    pageImagePool.clear();
    previewImagePool.clear();

    unloadedPageImages.clear();
    unloadedPreviewImages.clear();
    loadedPageImages.clear();
    annotationImageIds.clear();

    pageContainers.clear();
    // Renders only when the file has no entry in CommonMapDocumentsWithPassword or its stored
    // password is non-empty; otherwise the cleared areas stay empty.
    if (!CommonMapDocumentsWithPassword.containsKey(currentDocument.getDocument().getAbsolutePath()) ||
        CommonMapDocumentsWithPassword.containsKey(currentDocument.getDocument().getAbsolutePath()) &&
            !CommonMapDocumentsWithPassword.get(currentDocument.getDocument().getAbsolutePath()).isEmpty()) {
      createLoadingIndicator();
      // After rendering, sign mode redraws the appearances already stored on this document and
      // leaves them unselected; with a single document, multi-sign is turned off on each one. If
      // any exist, the footer is restored the same way appendSignature does on a first placement,
      // and the first appearance is selected. applyZoom runs last so that sizes follow the current
      // zoom.
      new Thread(() -> {
        renderPages();
        if (signMode) {
          selectedAppearance = null;
          for (CGAppearance appearance : currentDocument.getAppearances()) {
            if (documentCount == 1)
              appearance.enableMultiSign(false);
            view.startBuffering();
            appearance.rebuild();
            appearance.unselect();
            view.stopBuffering();
          }
          if (noAppearanceYet && !currentDocument.getAppearances().isEmpty()) {
            signatureSelectorArea.setVisible(true);
            showSignedButton.setVisible(pageCount > 1);
            noAppearanceYet = false;
            if (signMode)
              nextButton.setDisable(false);
            selectedAppearance = currentDocument.getAppearances().getAppearances().get(0);
            selectedAppearance.select();
            if (currentDocument.getAppearances().size() == 1)
              appliedSignatureText.setTextContent(i18n.get("pdf_viewer__signature_applied__button", new Object[]{}));
            else
              appliedSignatureText.setTextContent(i18n.get("pdf_viewer__signatures_applied__button", new Object[]{currentDocument.getAppearances().size()}));
          }
        }

        applyZoom();
      }).start();
    }
  }

  @Override
  protected void closeInternal() {
    // The title changes to the closing message at once, while the teardown runs on its own thread
    // so the caller does not wait.
    loadingContainer.setVisible(false);
    controller.setTitle(i18n.get("pdf_viewer__closing__button", new Object[]{}));

    new Thread(() -> {
      try {
        // closing stops the render loop, shutDown stops the loader, and the acquire waits until
        // renderPages has released its permit. Only after that are the DOM parts removed.
        closing = true;

        PdfPagesLoader.shutDown();

        try {
          renderDonePermit.acquire();
        } catch (InterruptedException e) {
          logger.error(e.getMessage(), e);
        }

        if (zoomCombo != null)
          zoomCombo.remove();

        if (optionsPanel != null)
          optionsPanel.remove();
        view.execute("pdf_reset();");

        controller.setTitle(originalTitle);
      } catch (Throwable e) {
        logger.error(e.getMessage(), e);
      }
    }).start();
  }

  @Override
  public void destroy() {
    // Removes the root container built by the constructor.
    mainContainer.remove();
  }

  /**
   * Finds the loaded page whose index is farthest from startIndex; on a tie, the first one met in
   * the map's iteration wins. For example, with pages 0 to 19 loaded and startIndex 25, page 0
   * (distance 25) is evicted. Its source is blanked and it returns to unloadedPageImages so that
   * scrolling can request it again.
   */
  private void evictFarthestPage(int startIndex) {
    int distance = 0;
    int farthest = 0;

    for (int k : loadedPageImages.keySet()) {
      if (Math.abs(startIndex - k) > distance) {
        distance = Math.abs(startIndex - k);
        farthest = k;
      }
    }

    Image farthestImage = loadedPageImages.remove(farthest);

    unloadedPageImages.put(farthest, farthestImage);

    farthestImage.setSource("");

  }

  /**
   * Returns the files in their current list order, after any removals made while the panel was
   * open.
   */
  public List<FileToSign> getFileToSign() {
    List<FileToSign> filesToSign = new ArrayList<>();
    for (PdfDocument document : documents) {
      filesToSign.add(document.getDocument());
    }
    return filesToSign;
  }

  /**
   * Get the outcome ({@link PdfViewerButtonType}) of this panel execution
   *
   * @return the {@link PdfViewerButtonType} of the performed action
   */
  public PdfViewerButtonType getResultButton() {
    return resultButton;
  }

  /**
   * Synchronized and guarded by errorShown, so the timer and the render thread can both call it
   * and only one alert appears. The alert is placed in stepContainer, and both its button and its
   * close action hide that overlay and close the panel.
   */
  private synchronized void showLoadError() {
    if (errorShown)
      return;

    errorShown = true;

    String buttonText = i18n.get("crypto_gui__close_uppercase", new Object[]{});
    Listener rComplete = l -> {
      hideStepContainer();
      close();
    };

    CGAlert.builder(view)
        .setAlertId("pdfView_error_alert")
        .setBodyText(i18n.get("pdf_viewer__loading_error",
            new Object[]{documents.get(currentDocumentNumber - 1).getDocument().getName()}))
        .setParent(stepContainer)
        .setPrimaryButton(new CGAlert.CGAlertButton(buttonText, true, rComplete))
        .setOnClose(rComplete)
        .setTitle(i18n.get("pdf_viewer__loading_failed", new Object[]{}))
        .setType(CGAlert.AlertType.ERROR)
        .build();

    loadingContainer.setVisible(false);
    showStepContainer();
  }

  private void showStepContainer() {
    stepContainer.setVisible(true);
  }

  private void hideStepContainer() {
    stepContainer.setVisible(false);
  }

  private void applyAppearancesToDocuments() {
    for (PdfDocument d : documents) {
      // Each file's appearance list is replaced with the converted appearances of its document; a
      // document without appearances gets an empty list.
      d.getDocument().setPdfAppearances(getCapiAppearances(d));
    }
  }

  private static List<CapiPDFApparence> getCapiAppearances(PdfDocument d) {
    List<CapiPDFApparence> capiApps = new ArrayList<>();
    for (CGAppearance app : d.getAppearances()) {
      capiApps.add(app.getCapiAppearance());
    }
    return capiApps;
  }

  /**
   * Holds the entry points the page-side script calls (the JSFunction methods), together with the
   * signature-placement and multi-sign logic. All of them act on the enclosing panel's state.
   */
  public class PdfViewerInternalController extends InternalController {

    private PdfViewerPanel panel;

    /**
     * Creates a new InternalController
     *
     * @param controller the current {@link BaseController}
     * @param view       the current {@link View}
     */
    public PdfViewerInternalController(BaseController controller, View view) {
      super(controller, view);
      panel = PdfViewerPanel.this;
    }

    /**
     * Event: place the default signature annotation in the page
     *
     * @param appearanceId the ID of the annotation
     * @param pageId       the ID of the page where the annotation must be placed
     * @param x            the x coordinate where to place the annotation
     * @param y            the y coordinate where to place the annotation
     * @param draggable    the editability flag
     * @param resizable    another editability flag
     * @param fieldName    the name of the signature field
     */
    @JSFunction
    public void appendDefaultSignature(String appearanceId, String pageId, double x, double y, boolean draggable, boolean resizable, String fieldName) {
      // The page index is the number after the last underscore of pageId; if it does not parse,
      // the page is 0.
      int page = 0;
      try {
        page = Integer.parseInt(pageId.substring(pageId.lastIndexOf("_") + 1));
      } catch (NumberFormatException e) {
        logger.error(e.getMessage(), e);
      }

      float zoom = zoomLevels[zoomIndex];

      Dimension actualPageDimension = new Dimension(0, 0);
      try {
        actualPageDimension = PdfPagesLoader.getPageDimension(page, zoom);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }

      // The default appearance is a 120-unit square scaled by zoom. If its far edge passes the
      // page edge, it is shifted back so that it ends 5px inside. For example, at zoom 1 with a
      // page width of 600 and x 550, the overflow is 550 + 120 - 600 = 70, so realX is 550 - 70 -
      // 5 = 475. The y position is clamped the same way.
      int appearanceDim = (int) (120f * zoom);

      int realX = (int) x;
      if (realX + appearanceDim - (actualPageDimension.width * zoom) > 0) {
        realX = realX - ((realX + appearanceDim) - ((int) (actualPageDimension.width * zoom))) - 5;
      }

      int realY = (int) y;
      if (realY + appearanceDim - (actualPageDimension.height * zoom) > 0) {
        realY = realY - ((realY + appearanceDim) - ((int) (actualPageDimension.height * zoom))) - 5;
      }

      appendSignature(appearanceId, pageId, realX, realY, appearanceDim, appearanceDim, draggable, resizable, fieldName);
    }

    /**
     * Event: place a signature in the page
     *
     * @param appearanceId the ID of the annotation
     * @param pageId       the ID of the page where the annotation must be placed
     * @param x            the x coordinate where to place the annotation
     * @param y            the y coordinate where to place the annotation
     * @param draggable    the editability flag
     * @param resizable    another editability flag
     */
    @JSFunction
    public void appendSignature(String appearanceId, String pageId, double x, double y, double w, double h, boolean draggable, boolean resizable, String fieldName) {
      // Values from the page side are truncated to whole pixels before the shared placement code
      // runs.
      appendSignature(appearanceId, pageId, (int) x, (int) y, (int) w, (int) h, draggable, resizable, fieldName);
    }

    /**
     * Place a signature in the page
     *
     * @param appearanceId the ID of the annotation
     * @param pageId       the ID of the page where the annotation must be placed
     * @param x            the x coordinate where to place the annotation
     * @param y            the y coordinate where to place the annotation
     * @param w            the width of the annotation rectangle
     * @param h            the height of the annotation rectangle
     * @param draggable    the editability flag
     * @param resizable    another editability flag
     * @param fieldName    the name of the signature field
     */
    private void appendSignature(String appearanceId, String pageId, int x, int y, int w, int h, boolean draggable, boolean resizable, String fieldName) {
      // The first appearance on a document reveals the signature summary, shows the signed-only
      // filter when there is more than one page, and enables Next.
      if (noAppearanceYet) {
        signatureSelectorArea.setVisible(true);
        showSignedButton.setVisible(pageCount > 1);
        noAppearanceYet = false;
        if (signMode)
          nextButton.setDisable(false);
      }

      int page = 0;
      try {
        page = Integer.parseInt(pageId.substring(pageId.lastIndexOf("_") + 1));
      } catch (NumberFormatException e) {
        logger.error(e.getMessage(), e);
      }

      float zoom = zoomLevels[zoomIndex];

      Dimension actualPageDimension;
      try {
        // The page size at scale 1 is needed to convert the area to page space; if it cannot be
        // read, no appearance is created.
        actualPageDimension = PdfPagesLoader.getPageDimension(page, 1);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        return;
      }

      // Screen values are divided by zoom to get scale-1 values before the area is built. For
      // example, x 300 at zoom 2 becomes 150. Multi-sign is offered only when more than one
      // document is open.
      CGAppearance appearance = appearanceBuilder.setPage(page).setPageId(pageId).setAppearanceId(appearanceId).
          setAppearanceArea(PdfAppearanceArea.createFromScreenSpace(
              (int) (x / zoom),
              (int) (y / zoom),
              (int) (w / zoom),
              (int) (h / zoom),
              actualPageDimension)).
          setZoomValue(zoom).setDraggable(draggable).
          setResizable(resizable).setFieldName(fieldName).setMultiSign(documentCount > 1).build();
      appearance.draw();

      // The new appearance becomes the only selected one.
      if (selectedAppearance != null)
        selectedAppearance.unselect();
      selectedAppearance = appearance;
      appearance.onMultiSignSelected(() -> {
        // Same double-checked flag as the sign button; the work runs on a new thread, which
        // resets the flag when it has shown the outcome.
        if (multiSignInProgress) return;

        synchronized (multiSignLock) {
          if (multiSignInProgress) return;
          multiSignInProgress = true;

          try {
            logger.debug("Try multi appearances application");
            showStepContainer();
            loadingContainer.setVisible(true);
            new Thread(() -> {
              List<PdfWrongDocument> wrongDocuments = new ArrayList<>();
              HashMap<PdfDocument, PdfCopyAppearance> copyAppearancesMap = new HashMap<>();

              // Checks the selected appearance against every other document. This call can block
              // on the password dialog's semaphore.
              int appliedDocuments = countAppliedDocuments(wrongDocuments, copyAppearancesMap);

              view.startBuffering();

              MultiSignatureOutcomePanel multiSignatureOutcomePanel = new MultiSignatureOutcomePanel(
                  stepContainer.getId(), view, wrongDocuments, appliedDocuments, documents, selectedAppearance, currentDocument,
                  copyAppearancesMap);

              loadingContainer.setVisible(false);

              // Cancel, select-other and close all shrink the list and stay in the viewer. Sign
              // removes the listed documents, copies the appearances onto the remaining files and
              // closes the panel with NEXT as the result.
              multiSignatureOutcomePanel.onCancel(() -> continueMultiSign(multiSignatureOutcomePanel));
              multiSignatureOutcomePanel.onSelectOther(() -> continueMultiSign(multiSignatureOutcomePanel));
              multiSignatureOutcomePanel.onSign(() -> {
                logger.debug("Sign multi appearances");
                removeDocuments(multiSignatureOutcomePanel);
                applyAppearancesToDocuments();
                PdfPagesLoader.closeDocument();

                resultButton = PdfViewerButtonType.NEXT;
                close();
              });
              multiSignatureOutcomePanel.onClose(() -> continueMultiSign(multiSignatureOutcomePanel));
              view.stopBuffering();
              multiSignInProgress = false;
            }).start();
          } catch (RuntimeException e) {
            multiSignInProgress = false;
            throw e;
          }
        }
      });
      // The appearance is stored both in the document's list and under its page id. The page-id
      // entry is what showSignedPagesOnly reads.
      currentDocument.addAppearance(appearance);
      currentDocument.addSignedPage(pageId, appearance);
      if (currentDocument.getAppearances().size() == 1)
        appliedSignatureText.setTextContent(i18n.get("pdf_viewer__signature_applied__button", new Object[]{}));
      else
        appliedSignatureText.setTextContent(i18n.get("pdf_viewer__signatures_applied__button", new Object[]{currentDocument.getAppearances().size()}));

    }

    private int countAppliedDocuments(List<PdfWrongDocument> wrongDocuments, HashMap<PdfDocument, PdfCopyAppearance> copyAppearancesMap) {
      // Works on a copy of the password map, so passwords entered in the dialog are added here for
      // the retry passes. The current document counts as applied without being checked. Each pass
      // drops applied documents from copyDocuments, so later passes retry only the rest.
      Map<String, String> mapDocumentsWithPassword = new HashMap<>(CommonMapDocumentsWithPassword.getMapDocumentsWithPassword());

      AtomicBoolean isCloseDlgPassword = new AtomicBoolean();
      List<PdfDocument> copyDocuments = new ArrayList<>(documents);
      int appliedDocuments = 0;
      do {
        //nel caso entro nel while la prima volta, ma alcuni pdf protetti da password
        //e per cui l'utente decide di chiudere il dialogo password, fa si che qualora ritento
        //di applicare l'apparenze non entro nuovamente nel while, perché la proprietà
        //isCloseDlgPassword ha già valore true
        isCloseDlgPassword.set(true);

        Map<String, String> fileReplaceMapDocumentsWithPassword = new HashMap<>();
        for (Iterator<PdfDocument> documentIterator = copyDocuments.iterator(); documentIterator.hasNext(); ) {
          PdfDocument document = documentIterator.next();
          if (document.equals(currentDocument)) {
            appliedDocuments++;
            documentIterator.remove();
            continue;
          }

          try {
            if (tryApplyAppearance(document, copyAppearancesMap, wrongDocuments, mapDocumentsWithPassword)) {
              appliedDocuments++;
              documentIterator.remove();
            }
          } catch (InvalidPasswordException e) {
            // A file that needs a password is queued for the dialog, and the pass is marked to
            // repeat.
            fileReplaceMapDocumentsWithPassword.put(document.getDocument().getAbsolutePath(), "");
            isCloseDlgPassword.set(false);
          }
        }

        if (!fileReplaceMapDocumentsWithPassword.isEmpty()) {
          // The viewer is hidden while the dialog is open. The first callback removes from
          // documents, copyDocuments and the handler the file whose absolute path it receives. The
          // second removes every file queued for the dialog and ends the loop. The acquire waits
          // until the semaphore is released.
          parentElement.setVisible(false);
          Semaphore waitPwd = new Semaphore(0);
          new PdfPasswordPanel(ownerElement, view, fileReplaceMapDocumentsWithPassword, t -> {
            String absolutePath = (String) t;
            for (Iterator<PdfDocument> iterator = documents.iterator(); iterator.hasNext(); ) {
              PdfDocument document = iterator.next();
              if (document.getDocument().getAbsolutePath().equals(absolutePath)) {
                iterator.remove();
                copyDocuments.remove(document);
                FilesToSignHandler.getInstance().remove(document.getDocument());
                break;
              }
            }
          }, waitPwd, true, () -> {
            List<FileToSign> listFileToSign = new ArrayList<>();
            for (Iterator<PdfDocument> iterator = documents.iterator(); iterator.hasNext(); ) {
              PdfDocument document = iterator.next();
              if (fileReplaceMapDocumentsWithPassword.containsKey(document.getDocument().getAbsolutePath())) {
                iterator.remove();
                copyDocuments.remove(document);
                listFileToSign.add(document.getDocument());
              }
            }

            FilesToSignHandler.getInstance().removeAll(listFileToSign);
            isCloseDlgPassword.set(true);
          });

          try {
            waitPwd.acquire();
          } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
          }
          parentElement.setVisible(true);
          // Merges the dialog's map into the local password map, so the next pass opens those
          // files with its values.
          mapDocumentsWithPassword.putAll(fileReplaceMapDocumentsWithPassword);
        }
      } while (!isCloseDlgPassword.get());
      return appliedDocuments;
    }

    private boolean tryApplyAppearance(PdfDocument document, HashMap<PdfDocument, PdfCopyAppearance> copyAppearancesMap,
                                       List<PdfWrongDocument> wrongDocuments, Map<String, String> mapDocumentsWithPassword) throws InvalidPasswordException {
      // The document is opened in a try-with-resources block, so it is closed on every path. The
      // copy result is recorded for the outcome panel whatever its state; only OK counts as
      // applied.
      try (PDDocument pdDocument = openDocument(document, mapDocumentsWithPassword)) {
        PdfCopyAppearance copyAppearance = selectedAppearance.canCopyAppearanceOn(pdDocument);
        copyAppearancesMap.put(document, copyAppearance);
        if (PdfCopyAppearanceState.OK.equals(copyAppearance.getState())) {
          return true;
        } else {
          logger.debug("Cannot apply appearance ({}) on file {}", copyAppearance.getState().name(),
              document.getDocument().getAbsolutePath());
          wrongDocuments.add(new PdfWrongDocument(document.getDocument(), pdDocument.getNumberOfPages(),
              copyAppearance.getState()));
        }
      } catch (InvalidPasswordException e) {
        throw e;
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
      return false;
    }

    private static PDDocument openDocument(PdfDocument document, Map<String, String> mapDocumentsWithPassword) throws IOException {
      RandomAccess randomAccess = null;
      ScratchFile scratchFile = null;
      try {
        // Up to 10,000,000 bytes of the file are buffered in memory; beyond that PDFBox's scratch
        // file holds the rest. Office files are first converted through OfficeDocumentConverter.
        MemoryUsageSetting memUsageSettings = MemoryUsageSetting.setupMixed(10_000_000L);
        scratchFile = new ScratchFile(memUsageSettings);
        File fileToSign = document.getDocument();
        if (OfficeDocumentConverter.needConversion(fileToSign)) {
          fileToSign = OfficeDocumentConverter.convert(fileToSign);
        }
        try (FileInputStream input = new FileInputStream(fileToSign)) {
          randomAccess = scratchFile.createBuffer(input);
        }
        PDFParser parser;
        // When a password is known, the file is parsed with it, and the password is stored in the
        // shared map only after parsing succeeds.
        if (mapDocumentsWithPassword.containsKey(document.getDocument().getAbsolutePath())) {
          String password = mapDocumentsWithPassword.get(document.getDocument().getAbsolutePath());
          parser = new PDFParser(randomAccess, password, scratchFile);
          parser.parse();
          CommonMapDocumentsWithPassword.put(document.getDocument().getAbsolutePath(), password);
        } else {
          parser = new PDFParser(randomAccess, scratchFile);
          parser.parse();
        }

        return parser.getPDDocument();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        Util.closeQuietly(scratchFile);
        Util.closeQuietly(randomAccess);
        throw e;
      }
    }

    private void continueMultiSign(MultiSignatureOutcomePanel multiSignatureOutcomePanel) {
      showStepContainer();
      loadingContainer.setVisible(true);
      // Removes the documents the outcome panel lists, then finds the current document's new
      // position. For example, with A, B, C, D and C current (3), removing B gives A, C, D and
      // position 2. The count, title and tracker are refreshed, and Previous is hidden on the
      // first document. The second runnable given to Task hides the loading overlay.
      Task task = new Task(() -> {
        logger.debug("Continue apply appearances");
        removeDocuments(multiSignatureOutcomePanel);
        for (PdfDocument d : documents) {
          if (d.equals(currentDocument)) {
            currentDocumentNumber = documents.indexOf(d) + 1;
            break;
          }
        }
        documentCount = documents.size();
        currentDocument = documents.get(currentDocumentNumber - 1);
        FileToSign fileToSign = currentDocument.getDocument();
        controller.setTitle(i18n.get("pdf_viewer__title__label", new Object[]{currentDocumentNumber, documentCount,
            fileToSign.getName()}));
        updateDocumentInfo();
        if (currentDocumentNumber == 1 && previousButton != null)
          previousButton.setVisible(false);
      }, () -> {
        loadingContainer.setVisible(false);
        hideStepContainer();
      });
      task.start();
    }

    private void removeDocuments(MultiSignatureOutcomePanel multiSignatureOutcomePanel) {
      for (FileToSign sign : multiSignatureOutcomePanel.getDocumentsToRemove()) {
        // Files are matched by equality with each document's FileToSign; files not found are
        // skipped.
        int docIndex = indexOfDocument(sign);
        if (docIndex >= 0)
          documents.remove(docIndex);
      }
    }

    private int indexOfDocument(FileToSign sign) {
      for (PdfDocument document : documents) {
        if (document.getDocument().equals(sign))
          return documents.indexOf(document);
      }
      return -1;
    }

    /**
     * Event: scroll the main page
     *
     * @param value the current scroll value
     */
    @JSFunction
    public void scrollMainPage(double value) {
      // The value is truncated to an index. While the signed-only filter is active, it is a
      // position among the visible signed pages and is mapped to the real page number through the
      // container id. For example, with signed pages 2 and 7, value 1 gives page_7_container, so
      // the index is 7. The input, the thumbnail selection and nearby pages then follow that page.
      int displayedPageIndex = (int) value;
      if (!signedPageContainers.isEmpty()) {
        String pageId = signedPageContainers.get(displayedPageIndex).getId();
        displayedPageIndex = Integer.parseInt(pageId.substring(pageId.indexOf("_") + 1, pageId.lastIndexOf("_")));
      }
      currentPageIndex = displayedPageIndex;

      pageNumberInput.setText((displayedPageIndex + 1) + "");

      if (!("pagePreview_" + displayedPageIndex).equals(selectedPreviewId)) {
        if (selectedPreviewId != null) {
          DOMElement.removeClass(selectedPreviewId, "pagePreview_selected", view);
        }

        DOMElement.addClass("pagePreview_" + displayedPageIndex, "pagePreview_selected", view);

        selectedPreviewId = "pagePreview_" + displayedPageIndex;
      }

      loadPagesAround(2, displayedPageIndex);
    }


    /**
     * Loads forward only, from startIndex to startIndex + distance; for example, 12 with distance
     * 2 gives 12, 13 and 14. Pages already loaded are skipped because remove returns null for
     * them.
     */
    private void loadPagesAround(int distance, int startIndex) {
      for (int i = 0; i <= distance; i++) {
        int index = startIndex + i;

        if (!(index >= 0 && index < pageCount)) continue;

        Image image = unloadedPageImages.remove(index);
        if (image != null) {
          image.setSource(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + image.getId() + "&page=" + index + "&zoom=2.0" + "&seed=" + Math.random());
          if (loadedPageImages.size() == 20) {
            evictFarthestPage(index);
          }
          loadedPageImages.put(index, image);

          // A page's thumbnail is also requested if it still shows the loader image.
          if (unloadedPreviewImages.containsKey(index)) {
            Image previewImage = unloadedPreviewImages.remove(index);
            previewImage.setSource(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + previewImage.getId() + "&page=" + index + "&zoom=0.2" + "&seed=" + Math.random());
          }

          // Annotations are added only once per page image, since annotationImageIds records the
          // image id of every overlay already made.
          if (!annotationImageIds.containsValue(image.getId())) {
            addPageAnnotations(index, image);
          }
        }
      }
    }

    /**
     * Event: scroll the side bar containing the previews
     *
     * @param value the current scroll value
     */
    @JSFunction
    public void scrollPreviewPage(double value) {
      // Requests thumbnails for the 15 indexes starting at the truncated scroll value. Indexes
      // with no entry, such as those already loaded or past the last page, are passed over.
      int previewIndex = (int) value;
      int loadedPreviews = 0;
      while (loadedPreviews < 15) {
        int index = previewIndex + loadedPreviews;
        synchronized (unloadedPreviewImages) {
          if (unloadedPreviewImages.containsKey(index)) {
            Image image = unloadedPreviewImages.remove(index);
            image.setSource(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + image.getId() + "&page=" + index + "&zoom=0.2" + "&seed=" + Math.random());
          }
          loadedPreviews++;
        }
      }
    }


    /**
     * Event: delete an annotation with the given ID
     *
     * @param id the ID of the annotation to delete
     */
    @JSFunction
    public void onDeleteAppearanceEvent(String id) {
      CGAppearance appearance;
      // Removes the appearance from the DOM, the document's list and its signed-page entry. With
      // none left, every page is shown, the summary is hidden and the next placement is treated as
      // the first again. While filtering, the filtered view is rebuilt from the remaining entries;
      // otherwise the count label is updated.
      if ((appearance = findAppearance(id)) != null) {
        appearance.delete();
        currentDocument.removeAppearance(appearance);
        currentDocument.removeSignedPage(appearance.getPageId(), appearance);

        if (currentDocument.getAppearances().isEmpty()) {
          showAllPages();
        } else if (showingSignedOnly) {
          showSignedPagesOnly();
        }

        if (currentDocument.getAppearances().isEmpty()) {
          signatureSelectorArea.setVisible(false);
          noAppearanceYet = true;
          for (DivContainer container : pageContainers) {
            container.setVisible(true);
          }
        } else if (currentDocument.getAppearances().size() == 1)
          appliedSignatureText.setTextContent(i18n.get("pdf_viewer__signature_applied__button", new Object[]{}));
        else
          appliedSignatureText.setTextContent(i18n.get("pdf_viewer__signatures_applied__button", new Object[]{currentDocument.getAppearances().size()}));

      }
      // Runs even when the id matched nothing, so Next stays disabled whenever the current
      // document has no appearances.
      if (currentDocument.getAppearances().isEmpty() && signMode)
        nextButton.setDisable(true);
    }

    /**
     * Event: resize an annotation to the specified values
     *
     * @param id     the ID of the annotation to resize
     * @param top    the new top coordinate
     * @param left   the new left coordinate
     * @param width  the new width value
     * @param height the new height value
     */
    @JSFunction
    public void appearanceResized(String id, double top, double left, double width, double height) {
      CGAppearance appearance;
      if ((appearance = findAppearance(id)) != null) {
        // Unknown ids are ignored; the appearance applies the new screen geometry itself.
        appearance.resize(top, left, width, height);
      }
    }

    /**
     * Event: select an annotation with the give ID
     *
     * @param id the ID of the annotation to select
     */
    @JSFunction
    public void appearanceSelected(String id) {
      CGAppearance appearance;
      // Switches the single selection to the appearance with this id; unknown ids leave the
      // selection unchanged.
      if ((appearance = findAppearance(id)) != null) {
        if (selectedAppearance != null)
          selectedAppearance.unselect();
        selectedAppearance = appearance;
        appearance.select();
      }
    }

    /**
     * Event: move an annotation to the given coordinates
     *
     * @param id   the ID of the annotation to move
     * @param top  the top coordinate where to move the annotation
     * @param left the left coordinate where to move the annotation
     */
    @JSFunction
    public void appearanceMoved(String id, double top, double left) {
      CGAppearance appearance;
      if ((appearance = findAppearance(id)) != null) {
        appearance.move(top, left);
      }
    }

    /**
     * Find an {@link CGAppearance} with the given ID in the current document
     *
     * @param appearanceId the ID of the searched annotation
     * @return the {@link CGAppearance} with the given ID
     */
    private CGAppearance findAppearance(String appearanceId) {
      // A linear search over the current document only, so ids belonging to other documents return
      // null.
      Iterator<CGAppearance> iterator = currentDocument.getAppearances().iterator();
      while (iterator.hasNext()) {
        CGAppearance appearance = iterator.next();
        if (appearance.getId().equals(appearanceId))
          return appearance;
      }
      return null;
    }

    /**
     * Event: call to complete the loading of a page
     *
     * @param id the ID of the loading {@link Image}
     */
    @JSFunction
    public void completeLoading(String id) {
      PdfPagesLoaderController.endLoading(id);
    }

  }
}
