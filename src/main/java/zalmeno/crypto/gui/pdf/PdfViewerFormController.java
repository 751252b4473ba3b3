package zalmeno.crypto.gui.pdf;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.panels.PdfViewerPanel;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.dom.DivContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe per visualizzare la form di un documento PDF
 *
 *
 */
public class PdfViewerFormController extends BaseController {

    private DivContainer mainContainer;
    private boolean readOnly = false;
    private final List<PdfViewerButtonType> buttonTypes;
    private final List<FileToSign> filesToSign;
    private PdfViewerPanel viewerPanel;

    /**
     * List of PDF files.
     *
     * @param filesToSign List of files to sign
     * @param buttonTypes is the button list to show in the GUI
     */
    public PdfViewerFormController(BaseController controller, List<FileToSign> filesToSign, List<PdfViewerButtonType> buttonTypes, boolean readOnly) {
        // The lists are stored as given, not copied, so the caller and the viewer panel share the
        // same instances of files and buttons.
        super("/zalmeno/crypto/gui/pdf/PdfViewerForm.html", new ArrayList<>(), controller);
        this.buttonTypes = buttonTypes;
        this.filesToSign = filesToSign;
        this.readOnly = readOnly;
    }

    /**
     * Elaborazione precedente al caricamento
     */
    @Override
    protected void documentOnLoad() {

        // Initialize the JFrame
        view.setWindowDimension(1100, 643);
        view.centerOnScreen();

        // Turn off pdfbox logging
        Logger logger = Logger.getLogger("org.apache.pdfbox"); // NOI18N
        // Switching the logger to OFF silences every record under org.apache.pdfbox for the whole
        // JVM, not only for this window.
        logger.setLevel(Level.OFF);

        // Create the main container for all pages inside the scrollpane
        mainContainer = new DivContainer("pdfView_mainContainer", "pdfViewer_body", view);
        mainContainer.addClass("pdfView_mainContainer");

        // The password panel of a protected PDF shows in its own container while the viewer is hidden
        DivContainer passwordContainer = new DivContainer("pdfView_passwordContainer", "pdfViewer_body", view);

        // Initialize the PdfViewer panel to manage all operations
        viewerPanel = new PdfViewerPanel(mainContainer, view, !readOnly, this.filesToSign, buttonTypes, this, passwordContainer, mainContainer);

        // Closing from the panel closes the whole view, so the results must be read through the
        // getters below once the window is gone.
        viewerPanel.onClose(() -> view.close());
    }

    /**
     * Only valid after documentOnLoad has run; before that viewerPanel is null and this throws a
     * NullPointerException.
     */
    public PdfViewerButtonType getResultButton() {
        return viewerPanel.getResultButton();
    }

    /**
     * Same precondition as getResultButton: the panel is created only when the document loads.
     */
    public List<FileToSign> getFileToSign() {
        return viewerPanel.getFileToSign();
    }

}
