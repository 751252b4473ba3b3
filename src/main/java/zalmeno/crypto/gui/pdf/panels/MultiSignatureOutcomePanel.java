/*
 * Builds the outcome panel shown when one signature appearance is to be copied onto several PDF
 * documents. It lists the documents that cannot take it, reports how many can, and lets the user
 * drop the failing ones before going on. The constructor builds the whole element tree under one
 * root container. While any failing row is left, only the cancel button is shown; deleting the
 * last row swaps in the sign and select-other buttons. Those two buttons call applyAppearances,
 * then closeInternal, then the callback registered through onSign or onSelectOther, in that order.
 * The files the user deleted stay readable through getDocumentsToRemove.
 */
package zalmeno.crypto.gui.pdf.panels;

import static zalmeno.crypto.gui.pdf.utils.Constants.I18N_PDF_RESOURCE;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearance;
import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.bean.PdfWrongDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Panel whose teardown is closeInternal, which removes the root container and with it every
 * element built here.
 */
public class MultiSignatureOutcomePanel extends ClosablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Message bundle for every label, including messages formatted with a count argument.
     */
    private static final I18N i18n = I18N.getInstance(I18N_PDF_RESOURCE);

    private View view;
    private DivContainer rootContainer;
    /**
     * Stays null when there are no failing documents; only the delete handlers read it, and those
     * exist only when failing rows were built.
     */
    private DivContainer wrongDocumentArea;
    private DivContainer wrongButtonsArea;
    private DivContainer correctButtonsArea;
    /**
     * Kept as a field because the delete handler swaps this area's CSS class once the last failing
     * row is gone.
     */
    private DivContainer correctDocumentArea;
    private DivContainer correctDocumentMessage;
    /**
     * Hidden while failing rows remain and shown again by the delete handler once the table
     * empties.
     */
    private DivContainer correctDocumentSecondMessage;
    private List<PdfWrongDocument> wrongDocuments;
    /**
     * Inserted once into the success message at construction; deleting failing rows does not
     * change the shown count.
     */
    private int correctDocumentCount;
    private List<PdfDocument> documents;
    private CGAppearance appearance;
    /**
     * Source document of the appearance; applyAppearances skips it, so it never receives a copy of
     * its own appearance.
     */
    private PdfDocument currentDocument;
    /**
     * Table rows keyed by the file's absolute path; when this map becomes empty, the panel
     * switches to the all-correct layout.
     */
    private HashMap<String, DOMElement> wrongDocumentRows;
    /**
     * Files the user deleted from the table; applyAppearances skips documents whose file is in
     * here, and callers read it after the panel closes.
     */
    private List<FileToSign> documentsToRemove;
    /**
     * The three callbacks are null until registered, and each button handler checks for null
     * before running its callback.
     */
    private Runnable cancelCallback;
    private Runnable signCallback;
    private Runnable selectOtherCallback;
    /**
     * Per-document copy data; applyAppearances reads the destination page dimension from the entry
     * for each document that gets a copy.
     */
    private HashMap<PdfDocument, PdfCopyAppearance> copyAppearances;

    public MultiSignatureOutcomePanel(String parentId,
                                      View view,
                                      List<PdfWrongDocument> wrongDocuments,
                                      int correctDocumentCount,
                                      List<PdfDocument> documents,
                                      CGAppearance appearance,
                                      PdfDocument currentDocument,
                                      HashMap<PdfDocument, PdfCopyAppearance> copyAppearances) {

        // Both collections are created before any element, because buildWrongDocumentTable
        // registers delete handlers that write to them and puts rows into the map.
        this.wrongDocumentRows = new HashMap<>();
        this.documentsToRemove = new ArrayList<>();
        this.view = view;
        this.wrongDocuments = wrongDocuments;
        this.correctDocumentCount = correctDocumentCount;
        this.documents = documents;
        this.appearance = appearance;
        this.currentDocument = currentDocument;
        this.copyAppearances = copyAppearances;

        // Single root of the panel: every container below hangs from it, so one remove call in
        // closeInternal clears the whole panel.
        rootContainer = new DivContainer("pdf_multiSignOutcomePanel_container", parentId, view);
        rootContainer.addClass("pdf_multiSignOutcomePanel_container");

        // The exit button goes through close() and runs none of the callbacks, so no appearance is
        // copied on this path.
        CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(i18n.get("pdf_viewer__multiAppOutcome__title"))
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setParent(rootContainer)
                .setView(view)
                .setOnExitClick(mce -> this.close())
                .build();

        DivContainer contentContainer = new DivContainer("pdf_multiSignOutcomePanel_contentContainer", rootContainer, view);
        contentContainer.addClass("pdf_multiSignOutcomePanel_contentContainer");

        // The error header and the table are built only when at least one document failed.
        if (!wrongDocuments.isEmpty()) {
            wrongDocumentArea = new DivContainer("pdf_multiSignOutcomePanel_wrongDocumentArea", contentContainer, view);

            DivContainer messageContainer = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocument_statusArea", wrongDocumentArea, view);
            messageContainer.addClass("pdf_multiSignOutcomePanel_wrongDocument_statusArea");
            DivContainer wrongDocumentIconArea = new DivContainer("pdf_multiSignOutcomePanel_wrongDocumentIconArea", messageContainer, view);
            wrongDocumentIconArea.addClass("pdf_multiSignOutcomePanel_wrongDocumentIconArea");
            Image wrongDocumentIcon = new Image("pdf_multiSignOutcomePanel_wrongDocumentIcon", wrongDocumentIconArea, view);
            wrongDocumentIcon.addClass("pdf_multiSignOutcomePanel_wrongDocumentIcon");
            wrongDocumentIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));
            // The count is passed through a supplier; with three failing documents the message key
            // is formatted with 3.
            new Paragraph("pdf_multiSignOutcomePanel_wrongDocumentMessage",
                    wrongDocumentIconArea,
                    view,
                    () -> i18n.get("pdf_viewer__multiAppOutcome__wrongDocs_message", wrongDocuments.size()));

            buildWrongDocumentTable(wrongDocumentArea);
        }

        // The success area is always built, whether or not any document failed.
        correctDocumentArea = new DivContainer("pdf_multiSignOutcomePanel_correctDocumentArea", contentContainer, view);
        DivContainer correctDocumentIconArea = new DivContainer(
                "pdf_multiSignOutcomePanel_correctDocumentIconArea", correctDocumentArea, view);
        correctDocumentIconArea.addClass("pdf_multiSignOutcomePanel_correctDocumentIconArea");
        Image correctDocumentIcon = new Image(
                "pdf_multiSignOutcomePanel_correctDocumentIcon", correctDocumentIconArea, view);
        correctDocumentIcon.addClass("pdf_multiSignOutcomePanel_correctDocumentIcon");
        correctDocumentIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));
        DivContainer correctDocumentMessageContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_correctDocumentMessageContainer", correctDocumentArea, view);
        correctDocumentMessageContainer.addClass("pdf_multiSignOutcomePanel_correctDocumentMessageContainer");
        correctDocumentMessage = new DivContainer(
                "pdf_multiSignOutcomePanel_correctDocumentMessage", correctDocumentMessageContainer, view);
        correctDocumentMessage.addClass("pdf_multiSignOutcomePanel_correctDocumentMessage");
        // Formatted once with correctDocumentCount and set as HTML, so markup in the translated
        // text is rendered.
        correctDocumentMessage.setInnerHTML(i18n.get("pdf_viewer__multiAppOutcome__correctDocs_message", correctDocumentCount));
        correctDocumentSecondMessage = new DivContainer(
                "pdf_multiSignOutcomePanel_correctDocumentSecondMessage", correctDocumentMessageContainer, view);
        correctDocumentSecondMessage.setInnerHTML(i18n.get("pdf_viewer__multiAppOutcome__correctDocs_secondMessage"));

        // Holds only the cancel button; it starts hidden and is shown by the mode switch at the
        // end of the constructor.
        wrongButtonsArea = new DivContainer("pdf_multiSignOutcomePanel_wrongButtonsArea", contentContainer, view);
        wrongButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea");
        wrongButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea_error");
        wrongButtonsArea.setVisible(false);

        Button cancelButton = new Button("pdf_multiSignOutcomePanel_cancel_button",
                wrongButtonsArea, view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__cancel_button"));
        cancelButton.addClass("pdf_multiSignOutcomePanel_cancel_button");
        cancelButton.addClass("cg-button-secondary");
        // Cancel closes without calling applyAppearances, so no document gets a copied appearance
        // on this path.
        cancelButton.onClick(dom -> {
            closeInternal();
            if (cancelCallback != null) {
                cancelCallback.run();
            }
        });

        correctButtonsArea = new DivContainer("pdf_multiSignOutcomePanel_correctButtonsArea", contentContainer, view);
        correctButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea");
        correctButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea_correct");

        Button selectOtherButton = new Button("pdf_multiSignOutcomePanel_selectOther_button",
                correctButtonsArea, view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__selectOther_button"));
        selectOtherButton.addClass("cg-button-secondary");
        selectOtherButton.addClass("pdf_multiSignOutcomePanel_selectOther_button");
        // applyAppearances runs before close and before the callback, so the callback already sees
        // the other documents updated, minus the deleted ones.
        selectOtherButton.onClick(dom -> {
            applyAppearances();
            closeInternal();
            if (selectOtherCallback != null) {
                selectOtherCallback.run();
            }
        });

        Button signButton = new Button("pdf_multiSignOutcomePanel_sign_button",
                correctButtonsArea, view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__sign_button"));
        signButton.addClass("cg-button");
        signButton.addClass("pdf_multiSignOutcomePanel_sign_button");
        // Same order as select-other: copy appearances, close, then notify the caller.
        signButton.onClick(dom -> {
            applyAppearances();
            closeInternal();
            if (signCallback != null) {
                signCallback.run();
            }
        });


        // Sets the starting layout. If any document failed, only cancel is shown, the second
        // success message is hidden, and the area gets the plain class. The delete handler undoes
        // each of these when the last row goes.
        if (!wrongDocuments.isEmpty()) {
            wrongButtonsArea.setVisible(true);
            correctButtonsArea.setVisible(false);

            correctDocumentArea.addClass("pdf_multiSignOutcomePanel_correctDocumentArea");
            correctDocumentSecondMessage.setVisible(false);
        } else {
            // With no failing documents the panel opens directly in the all-correct layout, with
            // the sign and select-other buttons visible.
            correctDocumentArea.addClass("pdf_multiSignOutcomePanel_correctDocumentArea_correct");
        }

    }



    /**
     * Builds a three-column header (name, page count, state) and then one body row per failing
     * document. Each header and body cell starts with an empty child of class dummy before its
     * content.
     */
    private void buildWrongDocumentTable(DOMElement parent) {
        DivContainer tabContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabContainer",
                parent,
                view);

        tabContainer.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabContainer");

        DivContainer wrongDocumentTab = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTab",
                tabContainer,
                view);

        wrongDocumentTab.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab");

        DivContainer tabRowHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabHeader",
                wrongDocumentTab,
                view);

        tabRowHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_header");

        DivContainer nameHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameHeader",
                tabRowHeader,
                view);
        nameHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_firstColumn");
        nameHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_headerCell");

        DivContainer nameHeaderDummyContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameHeader_dummy",
                nameHeader,
                view);
        nameHeaderDummyContainer.addClass("dummy");

        Paragraph wrongDocumentTabNameHeader = new Paragraph("pdf_multiSignOutcomePanel_wrongDocumentTabName",
                nameHeader,
                view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__tab_docName"));
        wrongDocumentTabNameHeader.addClass("pdf_multiSignOutcomePanel_wrongDocument_headerContent");

        DivContainer pageNumHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabPageNumHeader",
                tabRowHeader,
                view);
        pageNumHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_secondColumn");
        pageNumHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_headerCell");

        DivContainer pageNumHeaderDummyContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_documentTabPageNumHeader_dummy",
                pageNumHeader,
                view);
        pageNumHeaderDummyContainer.addClass("dummy");

        Paragraph wrongDocumentTabPageNumHeader = new Paragraph("pdf_multiSignOutcomePanel_wrongDocumentTabPageNum",
                pageNumHeader,
                view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__tab_pageNum"));
        wrongDocumentTabPageNumHeader.addClass("pdf_multiSignOutcomePanel_wrongDocument_headerContent");

        DivContainer stateHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabStateHeader",
                tabRowHeader,
                view);
        stateHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_thirdColumn");
        stateHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_headerCell");

        DivContainer stateHeaderDummyContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_documentTabStateHeader_dummy",
                stateHeader,
                view);
        stateHeaderDummyContainer.addClass("dummy");

        Paragraph wrongDocumentTabStateHeader = new Paragraph("pdf_multiSignOutcomePanel_wrongDocumentTabState",
                stateHeader,
                view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__tab_state"));
        wrongDocumentTabStateHeader.addClass("pdf_multiSignOutcomePanel_wrongDocument_headerContent");

        DivContainer wrongDocumentTabBody = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabBody",
                wrongDocumentTab,
                view);

        wrongDocumentTabBody.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabBody");

        DivContainer wrongDocumentTabBodyRowsContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabBody_rowsContainer",
                wrongDocumentTabBody,
                view);

        // Row index appended to every element id in a row to keep ids unique; the third failing
        // document gets suffix _2.
        int numRow = 0;
        for(PdfWrongDocument wrongDocument: wrongDocuments) {
            DivContainer wrongDocumentTabRow = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentTabRow_" + numRow,
                    wrongDocumentTabBodyRowsContainer,
                    view);

            wrongDocumentTabRow.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyRow");

            // The name cell comes first, so the row's children follow the header column order:
            // name, pages, state.
            buildWrongDocumentNameCell(wrongDocumentTabRow, numRow, wrongDocument);

            DivContainer wrongDocumentTabPagesCell = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_" + numRow,
                    wrongDocumentTabRow,
                    view);
            wrongDocumentTabPagesCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_body_secondColumn");
            wrongDocumentTabPagesCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyCell");

            DivContainer wrongDocumentTabPagesCellDummy = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_dummy_" + numRow,
                    wrongDocumentTabPagesCell,
                    view);
            wrongDocumentTabPagesCellDummy.addClass("dummy");


            // Page count turned into text by string concatenation in the supplier.
            Paragraph wrongDocumentTabPageNum = new Paragraph(
                    "pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_page_" + numRow,
                    wrongDocumentTabPagesCell,
                    view,
                    () -> wrongDocument.getPages() + "");

            wrongDocumentTabPageNum.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_page");

            DivContainer wrongDocumentTabStateCell = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentTabStateCell_" + numRow,
                    wrongDocumentTabRow,
                    view);
            wrongDocumentTabStateCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_body_thirdColumn");
            wrongDocumentTabStateCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyCell");

            DivContainer wrongDocumentTabStateCellDummy = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentTabStateCell_dummy_" + numRow,
                    wrongDocumentTabStateCell,
                    view);
            wrongDocumentTabStateCellDummy.addClass("dummy");

            DivContainer wrongDocumentTabStateCellContent = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocument_stateContainer_" + numRow,
                    wrongDocumentTabStateCell,
                    view);
            wrongDocumentTabStateCellContent.addClass("pdf_multiSignOutcomePanel_wrongDocument_stateContainer");

            DivContainer wrongDocumentTabState = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocument_state_" + numRow,
                    wrongDocumentTabStateCellContent,
                    view);
            wrongDocumentTabState.addClass("pdf_multiSignOutcomePanel_wrongDocument_state");
            // The state description is set as HTML, not as plain text.
            wrongDocumentTabState.setInnerHTML(wrongDocument.getState().getDescription());

            // The delete button sits in the state cell next to the state text, one per row.
            Button wrongDocumentTabDeleteButton = new Button("pdf_multiSignOutcomePanel_wrongDocument_deleteButton_" + numRow,
                    wrongDocumentTabStateCell,
                    view,
                    () -> i18n.get("pdf_viewer__multiAppOutcome__delete_button"));

            wrongDocumentTabDeleteButton.addClass("cg-button-secondary");
            wrongDocumentTabDeleteButton.addClass("pdf_multiSignOutcomePanel_wrongDocument_deleteButton");
            // Records the file for removal, then drops the row from both the map and the page.
            // With two failing rows, the first click leaves one map entry and changes nothing
            // else. The second click empties the map and switches the panel to the all-correct
            // layout.
            wrongDocumentTabDeleteButton.onClick(dom -> {
                documentsToRemove.add(wrongDocument.getFile());

                logger.debug("Document {} is removed from visual signing process", wrongDocument.getFile().getAbsolutePath());

                // Looks the row up by the same absolute-path key used when the row was registered
                // below.
                DOMElement row = wrongDocumentRows.remove(wrongDocument.getFile().getAbsolutePath());
                row.remove();

                // Triggers the all-correct layout only once the last failing row has been deleted.
                if (wrongDocumentRows.isEmpty()) {
                    // The error area and the cancel area are removed from the page, not hidden, so
                    // they cannot come back for this panel.
                    wrongDocumentArea.remove();
                    wrongButtonsArea.remove();
                    correctButtonsArea.setVisible(true);
                    correctDocumentArea.removeClass("pdf_multiSignOutcomePanel_correctDocumentArea");
                    correctDocumentArea.addClass("pdf_multiSignOutcomePanel_correctDocumentArea_correct");
                    correctDocumentSecondMessage.setVisible(true);
                }

            });

            // Registered after the handler is built; the handler reads the map only on click, when
            // this entry already exists.
            wrongDocumentRows.put(wrongDocument.getFile().getAbsolutePath(), wrongDocumentTabRow);

            // The index advances once per failing document, matching its position in
            // wrongDocuments.
            numRow = numRow + 1;
        }
    }

    /**
     * Fills the first column of a body row with the file's system icon and its name.
     */
    private void buildWrongDocumentNameCell(DOMElement parent, int numRow, PdfWrongDocument wrongDocument) {
        DivContainer firstColumn = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_" + numRow,
                parent,
                view);
        firstColumn.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_body_firstColumn");
        firstColumn.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyCell");

        DivContainer nameDummyContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_dummy_" + numRow,
                firstColumn,
                view);
        nameDummyContainer.addClass("dummy");

        Image wrongDocumentTabIcon = new Image(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentIcon_" + numRow,
                firstColumn, view);
        wrongDocumentTabIcon.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentIcon");
        // The icon is looked up from the file and its extension; an IOException is logged and the
        // row is still built, just without an icon source.
        try {
            wrongDocumentTabIcon.setSource(
                    ImageHandler.retrieveSystemIconByExt(wrongDocument.getFile(),
                            wrongDocument.getFile().getFileExtension()));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        // The label shows only the file name, while the rows map is keyed by the full absolute
        // path.
        Paragraph wrongDocumentTabName = new Paragraph(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentName_" + numRow,
                firstColumn,
                view,
                () -> wrongDocument.getFile().getName());
        wrongDocumentTabName.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentName");

    }

    /**
     * Switches off the multi-sign icon and multi-sign mode on the source appearance, then gives
     * each remaining document its own copy of that appearance.
     */
    private void applyAppearances() {
        appearance.showMultiSignIcon(false);
        appearance.enableMultiSign(false);

        // A document gets a copy only if it is not the source document and its file is not in
        // documentsToRemove, which is checked with contains on doc.getDocument().
        for (PdfDocument doc : documents) {
            if (!doc.equals(currentDocument) && !documentsToRemove.contains(doc.getDocument())) {
                // copyAppearances needs an entry for each document that gets a copy, since the
                // destination page dimension is read from it directly.
                PdfCopyAppearance copyAp = copyAppearances.get(doc);
                CGAppearance newAp = appearance.copy(copyAp.getDestinationPageDimension());
                // The copy is both added to the document and registered as a signed page under the
                // copy's own page id.
                doc.addAppearance(newAp);

                doc.addSignedPage(newAp.getPageId(), newAp);
            }
        }
    }

    /**
     * Returns the live list, not a snapshot; after a sign or select-other click it holds every
     * file the user deleted.
     */
    public List<FileToSign> getDocumentsToRemove() {
        return documentsToRemove;
    }

    /**
     * Each onX call replaces any earlier callback; passing null makes the matching button only
     * close the panel.
     */
    public void onCancel(Runnable callback) {
        cancelCallback = callback;
    }

    public void onSign(Runnable callback) {
        signCallback = callback;
    }

    public void onSelectOther(Runnable callback) {
        selectOtherCallback = callback;
    }

    /**
     * The buttons call this directly rather than close(), so removing the root container is all
     * that happens on those paths.
     */
    @Override
    protected void closeInternal() {
        rootContainer.remove();
    }
}
