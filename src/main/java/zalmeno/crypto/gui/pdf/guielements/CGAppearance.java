/*
 * Manages one signature box placed over a rendered PDF page in a desktop web view. It builds the
 * box's DOM (preview image, click cover, optional edge handles, delete button, optional multi-sign
 * tooltip) and attaches page-side JavaScript handlers that call back into resize, move and
 * selection. The preview bitmap comes from filling a shared CapiPDFApparence from the current
 * fields and the PdfAppearanceArea, then asking PadesUtils to render it as base64 text. Screen
 * styles are area values multiplied by zoomValue, and resize and move divide by zoomValue to get
 * back. redraw does nothing until draw has created the preview image.
 */
package zalmeno.crypto.gui.pdf.guielements;

import static zalmeno.crypto.gui.pdf.utils.Constants.I18N_PDF_RESOURCE;

import zalmeno.crypto.gui.pdf.bean.PdfAppearanceArea;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearance;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearanceState;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoader;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.TimezoneUtils;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pades.PadesUtils;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class CGAppearance {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance(I18N_PDF_RESOURCE);

    private final View view;
    private final String id;
    /**
     * DOM id of the preview image, formed in the constructor as id plus "_appearance"; the cover
     * and the drag-handle scripts are keyed on it.
     */
    private final String imageId;
    private final PdfAppearanceArea area;

    /**
     * Null until draw runs; redraw checks it to skip work when nothing has been drawn yet.
     */
    private Image appearanceImage;

    private Button deleteButton;
    private Image deleteImage;

    private Button tooltipButton;
    private CGAppearanceTooltip tooltip;

    /**
     * The four handle containers are created only when hasDragPoints is true and stay null
     * otherwise, so every use is guarded by that flag.
     */
    private DivContainer nordDragContainer;
    private DivContainer sudDragContainer;
    private DivContainer ovestDragContainer;
    private DivContainer estDragContainer;

    private String pageId;

    private boolean draggable;

    private Runnable onSelected;
    private Runnable onMultiSignSelected;

    /**
     * Custom signature image; when null and useImage is true, prepareCapiAppearance substitutes a
     * bundled default picture.
     */
    private BufferedImage image;
    private boolean useImage = true;

    private final CapiPDFApparence capiAppearance;
    /**
     * One-based page number, stored as the constructor argument plus one.
     */
    private final int pageNumber;

    /**
     * Screen pixels per area unit; at zoom 2, an area 100 units wide is drawn 200px wide.
     */
    private float zoomValue;

    private boolean preservePDFA = true;

    private String location = "";
    private String reason = "";
    private boolean showDateTime = true;
    private final boolean hasDragPoints;
    private final String fieldName;

    /**
     * Read at draw time: tooltipButton and tooltip are created only if this is true then.
     */
    private boolean multiSign;

    /**
     * Package-private, so instances come from CGAppearanceBuilder or copy. The pageNumber argument
     * is zero-based.
     */
    CGAppearance(final int pageNumber, final String generatedId, final PdfAppearanceArea area,
            final float zoomValue, final BufferedImage image, final boolean useImage, final View view,
            final Runnable onSelected, final Runnable onMultiSignSelected, final boolean preservePDFA,
            final String location, final String reason, final boolean showDateTime, final String pageId,
            final boolean hasDragPoints, final boolean draggable, final String fieldName, final boolean multiSign) {

        this.view = view;
        this.id = generatedId;
        this.area = area;
        this.zoomValue = zoomValue;
        // A zero-based 0 becomes page 1. copy passes pageNumber - 1 so this +1 restores the same
        // value, and canCopyAppearanceOn subtracts 1 again for PDFBox's zero-based getPage.
        this.pageNumber = pageNumber + 1;
        this.image = image;
        this.useImage = useImage;
        this.onSelected = onSelected;
        this.onMultiSignSelected = onMultiSignSelected;
        this.preservePDFA = preservePDFA;

        this.capiAppearance = new CapiPDFApparence();
        this.pageId = pageId;
        this.draggable = draggable;

        // Fixed text fields for the preview render; only date display, position, size, page and
        // image vary per box.
        capiAppearance.setName("Name");
        capiAppearance.setOrganization("{Organization}");
        capiAppearance.setTitle("{Title}");
        capiAppearance.setOnly_image(false);
        capiAppearance.setFontSize(8);
        capiAppearance.setScaleFont(true);
        capiAppearance.setShowDateTime(showDateTime);
        this.showDateTime = showDateTime;

        this.location = location;
        this.reason = reason;

        this.hasDragPoints = hasDragPoints;
        this.fieldName = fieldName;
        this.imageId = generatedId + "_appearance";

        this.multiSign = multiSign;
    }

    /**
     * Creates the outer box element inside the page's "<pageId>_signLayer" element, then fills it
     * with draw.
     */
    public void rebuild() {
        new DivContainer(id, pageId + "_signLayer", view) //
                .addClass("page_signature");

        this.draw();
    }

    public void draw() {
        // Every mousedown on the box is passed to the page script pdf_stopEvent.
        DOMElement.addJavascriptEventListener(id, view, "mousedown",
                "function(evt) { pdf_stopEvent(evt); }");

        // Rendering first runs prepareCapiAppearance, so the bitmap reflects the current fields
        // and area. On an IOException the source gets an empty payload.
        final String signatureImage = buildSignatureImage();
        // The image is sized in screen pixels: an area of 150x50 at zoom 1.5 gives 225px by 75px.
        appearanceImage = new Image(imageId, id, view) //
                .addClass("appearanceImage") //
                .setSource("data:image/bmp;base64," + signatureImage) //
                .setStyle("width", (area.getWidth() * zoomValue) + "px") //
                .setStyle("height", (area.getHeight() * zoomValue) + "px"); //

        // The cover sits over the image and takes the clicks. Selection goes through pdf_select
        // with the box id, and when draggable is set a second mousedown listener for dragging is
        // added to this same cover.
        final DivContainer imageCover = new DivContainer(imageId + "_cover", id, view) //
                .addClass("appearanceImageCover");
        imageCover.addJavascriptEventListener("mousedown", "function(evt) { pdf_select(evt, \"" + id + "\"); }");

        // The box is placed from the screen-space region times zoom; y = 100 at zoom 2 gives top
        // 200px.
        DOMElement.setStyle(id, "top", (area.getScreenSpaceRegion().getY() * zoomValue) + "px", view);
        DOMElement.setStyle(id, "left", (area.getScreenSpaceRegion().getX() * zoomValue) + "px", view);
        DOMElement.setStyle(id, "width", (area.getWidth() * zoomValue) + "px", view);
        DOMElement.setStyle(id, "height", (area.getHeight() * zoomValue) + "px", view);

        // The builder passes its resizable flag in as hasDragPoints.
        if (hasDragPoints) {
            // The north and south handles sit at half the scaled width, and west and east at half
            // the scaled height. A width of 150 at zoom 1.5 puts them at left 112.5px.
            nordDragContainer = new DivContainer(id + "_dragPoint_Nord_container", id, view)
                    .addClass("dragPointContainer") //
                    .addClass("dragPoint-nord") //
                    .setStyle("left", ((area.getWidth() * zoomValue) / 2) + "px");
            new DivContainer(id + "_dragPoint_Nord", nordDragContainer, view) //
                    .addClass("dragPoint");

            sudDragContainer = new DivContainer(id + "_dragPoint_Sud_container", id, view) //
                    .addClass("dragPointContainer") //
                    .addClass("dragPoint-sud") //
                    .setStyle("left", ((area.getWidth() * zoomValue) / 2) + "px");
            new DivContainer(id + "_dragPoint_Sud", sudDragContainer, view) //
                    .addClass("dragPoint");

            ovestDragContainer = new DivContainer(id + "_dragPoint_Ovest_container", id, view) //
                    .addClass("dragPointContainer") //
                    .addClass("dragPoint-ovest") //
                    .setStyle("top", ((area.getHeight() * zoomValue) / 2) + "px");
            new DivContainer(id + "_dragPoint_Ovest", ovestDragContainer, view).addClass("dragPoint");

            estDragContainer = new DivContainer(id + "_dragPoint_Est_container", id, view) //
                    .addClass("dragPointContainer") //
                    .addClass("dragPoint-est") //
                    .setStyle("top", ((area.getHeight() * zoomValue) / 2) + "px");
            new DivContainer(id + "_dragPoint_Est", estDragContainer, view).addClass("dragPoint");

            // This string must match the id the delete button is given below. Each handle passes
            // its own container id, the box id, the page id, the image id and this id to
            // pdf_onDragPointStartDrag.
            final String jsDeleteContainerId = id + "_deleteContainer";
            nordDragContainer.addJavascriptEventListener("mousedown",
                    "function(evt) { pdf_onDragPointStartDrag(evt, " + "\"" + nordDragContainer.getId() + "\", " + "\"" + id + "\", " + "\"" + pageId + "\", " + "\"" + imageId + "\", " + "\"" + jsDeleteContainerId + "\"" + "); }");
            sudDragContainer.addJavascriptEventListener("mousedown",
                    "function(evt) { pdf_onDragPointStartDrag(evt, " + "\"" + sudDragContainer.getId() + "\", " + "\"" + id + "\", " + "\"" + pageId + "\", " + "\"" + imageId + "\", " + "\"" + jsDeleteContainerId + "\"" + "); }");
            ovestDragContainer.addJavascriptEventListener("mousedown",
                    "function(evt) { pdf_onDragPointStartDrag(evt, " + "\"" + ovestDragContainer.getId() + "\", " + "\"" + id + "\", " + "\"" + pageId + "\", " + "\"" + imageId + "\", " + "\"" + jsDeleteContainerId + "\"" + "); }");
            estDragContainer.addJavascriptEventListener("mousedown",
                    "function(evt) { pdf_onDragPointStartDrag(evt, " + "\"" + estDragContainer.getId() + "\", " + "\"" + id + "\", " + "\"" + pageId + "\", " + "\"" + imageId + "\", " + "\"" + jsDeleteContainerId + "\"" + "); }");
        }

        // The button sits 14 area units left of the right edge, scaled: width 150 at zoom 2 gives
        // left 272px. The top offset of -21px is not scaled and places it above the box.
        deleteButton = new Button(id + "_deleteContainer", id, view) //
                .addClass("deleteAppearanceButton") //
                .setStyle("left", (area.getWidth() - 14) * zoomValue + "px") //
                .setStyle("top", "-21px"); //

        final DivContainer deleteContainer = new DivContainer(id + "_deleteAppearenceContainer", deleteButton, view) //
        .addClass("deleteAppearanceContainer");

        new DivContainer(id + "_deleteAppearenceContainerDummy", deleteContainer, view) //
        .addClass("deleteAppearanceContainerDummy");

        deleteImage = new Image(id + "_deleteimage", deleteContainer, view) //
                .setSource(ImageHandler.retrieveBase64Image("delete_appearance.svg")) //
                .addClass("deleteAppearanceImage"); //

        // Deletion starts in page script with the box id; delete() is the Java side that removes
        // the element.
        deleteButton.addJavascriptEventListener("click",
                "function(evt) { pdf_onDeleteAppearanceEvent(evt, \"" + id + "\"); }");

        if (draggable) {
            imageCover.addJavascriptEventListener("mousedown",
                    "function(evt) { pdf_onDragImage(evt, \"" + id + "\", \"" + pageId + "\"); }");
        }
        // With multiSign set, adds an icon button that toggles a tooltip offering to apply this
        // signature to more places.
        if (multiSign) {
            tooltipButton = new Button(id + "_showTooltipButton", id, view).addClass("showAppearanceImageContainer");

            new Image(id + "_showAppearanceImage", tooltipButton, view) //
                    .setSource(ImageHandler.retrieveBase64Image("multiPdfSign.svg")) //
                    .addClass("deleteAppearanceImage"); //

            // The content supplier writes HTML whose button id, "<id>_multiSignPdf_button", is
            // exactly the id bound just below. The texts come from the i18n bundle.
            tooltip = new CGAppearanceTooltip(id + "_multiSignPdf", id, view, () -> "") //
                    .setContent(() -> "" + //
                            "<p class=\"multiSignPdf_info\" id=\"" + id + "_multiSignPdf_info\">" + //
                            i18n.get("pdf_viewer__multiAppTooltip__message") + //
                            "</p>\n" + //
                            "<button class=\"cg-button-secondary multiSignPdf_applyMultiSignButton\" id=\"" + id + "_multiSignPdf_button\">" + //
                            i18n.get("pdf_viewer__multiAppTooltip__apply_button") + //
                            "</button>");

            // Uses the id of the button in the tooltip HTML. A click hides the tooltip, then runs
            // onMultiSignSelected if one is set.
            new Button(id + "_multiSignPdf_button", view, false) //
                    .onClick(__ -> {
                        hideMultiSignTooltip();

                        if (onMultiSignSelected != null) {
                            onMultiSignSelected.run();
                        }
                    }); //

            // The close button is placed at fixed, unscaled offsets inside the tooltip.
            final Button closeTooltipButton = new Button(id + "_closeTooltipButton", tooltip.getId(), view) //
                    .addClass("deleteAppearanceContainer") //
                    .addClass("closeMultiSignTooltipButton") //
                    .setStyle("left", "285px") //
                    .setStyle("top", "-18px"); //

            closeTooltipButton.onClick(__ -> hideMultiSignTooltip());

            new Image(id + "_deleteAppearanceImage", closeTooltipButton, view) //
                    .setSource(ImageHandler.retrieveBase64Image("delete_appearance.svg")) //
                    .addClass("deleteAppearanceImage"); //

            tooltipButton.onClick(__ -> toggleMultiSignTooltip());

            // The tooltip opens right after drawing. The script gets the box id, the tooltip id
            // and the page's sign layer id.
            if (multiSign) {
                view.execute("showCGAppearanceTooltip(\"" + id + "\",\"" + tooltip.getId() + "\",\"" + pageId + "_signLayer" + "\");");
            }
        }
    }

    /**
     * Re-positions the tooltip through page script. Like toggle and hide, it does nothing when
     * multiSign is false.
     */
    public void redrawMultiSignTooltip() {
        if (multiSign) {
            view.execute("redrawCGAppearanceTooltip(\"" + id + "\",\"" + tooltip.getId() + "\",\"" + pageId + "_signLayer" + "\");");
        }
    }

    public void toggleMultiSignTooltip() {
        if (multiSign) {
            view.execute("toggleCGAppearanceTooltip(\"" + id + "\",\"" + tooltip.getId() + "\",\"" + pageId + "_signLayer" + "\");");
        }
    }

    public void hideMultiSignTooltip() {
        if (multiSign) {
            view.execute("hideCGAppearanceTooltip(\"" + tooltip.getId() + "\");");
        }
    }

    /**
     * Turns the box's new screen-pixel top, left, width and height into unzoomed area units and
     * then rebuilds the preview. The casts truncate, so 3px at zoom 2 gives 1.
     */
    public void resize(final double top, final double left, final double width, final double height) {
        final int deZoomedX = (int) (left / zoomValue);
        final int deZoomedY = (int) (top / zoomValue);
        final int deZoomedWidth = (int) (width / zoomValue);
        final int deZoomedHeight = (int) (height / zoomValue);

        area.resizeInScreenSpace(deZoomedX, deZoomedY, deZoomedWidth, deZoomedHeight);

        redraw();
    }

    /**
     * Converts screen pixels to area units (top 90 at zoom 1.5 gives 60) and moves the area. It
     * copies the new document-space position straight into capiAppearance, so canCopyAppearanceOn
     * sees it without a re-render. The preview is not redrawn.
     */
    public void move(final double top, final double left) {
        final int deZoomedX = (int) (left / zoomValue);
        final int deZoomedY = (int) (top / zoomValue);

        area.moveInScreenSpace(deZoomedX, deZoomedY);

        capiAppearance.setPosX(area.getDocumentSpaceRegion().getX());
        capiAppearance.setPosY(area.getDocumentSpaceRegion().getY());
    }

    /**
     * Shows the handles and the multi-sign icon, marks the box with a CSS class, tells the page
     * script which box is selected, then runs the onSelected callback if set.
     */
    public void select() {
        setDragPointsVisible(true);
        showMultiSignIcon(true);
        DOMElement.addClass(id, "page_signature_selected", view);
        view.execute("set_selected_appearance(\"" + id + "\")");

        if (onSelected != null) {
            onSelected.run();
        }
    }

    /**
     * Unlike select, this neither notifies the page script nor runs a callback. It also closes any
     * open tooltip.
     */
    public void unselect() {
        setDragPointsVisible(false);
        hideMultiSignTooltip();
        showMultiSignIcon(false);
        DOMElement.removeClass(id, "page_signature_selected", view);
    }

    private void setDragPointsVisible(final boolean visible) {
        if (hasDragPoints) {
            nordDragContainer.setVisible(visible);
            sudDragContainer.setVisible(visible);
            ovestDragContainer.setVisible(visible);
            estDragContainer.setVisible(visible);
        }
    }

    public void showMultiSignIcon(final boolean show) {
        if (multiSign) {
            tooltipButton.setVisible(show);
        }
    }

    public void enableMultiSign(final boolean enableMultiSign) {
        this.multiSign = enableMultiSign;
    }

    public String getId() {
        return id;
    }

    /**
     * Removes the outer box element by id, taking its child elements in the page with it.
     */
    public void delete() {
        DOMElement.remove(id, view);
    }

    /**
     * Refreshes the shared capiAppearance from the current state before each render and before
     * getCapiAppearance. Position comes from the document-space region, while width and height
     * come from the area.
     */
    private void prepareCapiAppearance() {
        capiAppearance.setPDFASignature(preservePDFA);
        capiAppearance.setPosX(area.getDocumentSpaceRegion().getX());
        capiAppearance.setPosY(area.getDocumentSpaceRegion().getY());
        capiAppearance.setWidth(area.getWidth());
        capiAppearance.setHeight(area.getHeight());
        capiAppearance.setPage(pageNumber);

        // A failure to get the loaded PDDocument, including an Error, is logged and preparation
        // goes on.
        try {
            capiAppearance.setPdDocument(PdfPagesLoader.getPDDocument());
        }
        catch (final Throwable t) {
            logger.error(t.getMessage(), t);
        }

        capiAppearance.setLocation(location);
        capiAppearance.setReason(reason);
        capiAppearance.setShowDateTime(showDateTime);
        if (fieldName != null && !fieldName.isEmpty()) {
            capiAppearance.setFieldName(fieldName);
        }

        capiAppearance.setTimeZone(TimezoneUtils.getTimezone().getDisplayName());

        // With useImage false, any image is cleared. Otherwise the custom image is used, or a
        // bundled default if there is none.
        if (!useImage) {
            capiAppearance.setImage(null);
        }
        else {
            // The default PNG is copied from resources to a temp file and read back with ImageIO.
            // The property value "icon_big_semi_transparent_new" selects the newer file; any other
            // value, including the fallback, selects the older one. On an IOException the capi
            // image is left as it was.
            if (image == null) {
                File defaultImage = null;
                try {
                    defaultImage = TmpFileUtils.createTempFile("defImage", ".img");
                    final String defaultImageSource = ClientProperties.getInstance().get(
                            UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent");
                    if (defaultImageSource.equals("icon_big_semi_transparent_new")) {
                        ImageHandler.retrieveImageFromResourcesToFile("icon_big_semi_transparent_new.png", defaultImage);
                    }
                    else {
                        ImageHandler.retrieveImageFromResourcesToFile("icon_big_semi_transparent.png", defaultImage);
                    }
                    capiAppearance.setImage(ImageIO.read(defaultImage));
                }
                catch (final IOException e) {
                    logger.error(e.getMessage(), e);
                }
                finally {
                    // Runs even after an IOException; if createTempFile itself threw, there is no
                    // file to delete.
                    if (defaultImage != null) {
                        defaultImage.delete();
                    }
                }
            }
            else {
                capiAppearance.setImage(image);
            }
        }
    }

    /**
     * Returns base64 image text from PadesUtils, or an empty string after logging an IOException.
     */
    private String buildSignatureImage() {
        prepareCapiAppearance();
        try {
            return PadesUtils.createVisualSignatureImage(capiAppearance);
        }
        catch (final IOException e) {
            logger.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Re-renders the bitmap and re-applies position and size to both the box and the image. It
     * then re-centers the handles, moves the tooltip and the delete button, and makes the image
     * and the button visible. Callers such as resize rely on this after changing the area.
     */
    public void redraw() {
        if (appearanceImage == null) {
            return;
        }
        final String signatureImage = buildSignatureImage();
        appearanceImage.setSource("data:image/bmp;base64," + signatureImage); //
        DOMElement.setStyle(id, "top", (area.getScreenSpaceRegion().getY() * zoomValue) + "px", view);
        DOMElement.setStyle(id, "left", (area.getScreenSpaceRegion().getX() * zoomValue) + "px", view);
        DOMElement.setStyle(id, "width", (area.getWidth() * zoomValue) + "px", view);
        DOMElement.setStyle(id, "height", (area.getHeight() * zoomValue) + "px", view);

        appearanceImage.setStyle("top", (area.getScreenSpaceRegion().getY() * zoomValue) + "px");
        appearanceImage.setStyle("left", (area.getScreenSpaceRegion().getX() * zoomValue) + "px");
        appearanceImage.setStyle("width", (area.getWidth() * zoomValue) + "px");
        appearanceImage.setStyle("height", (area.getHeight() * zoomValue) + "px");

        if (hasDragPoints) {
            nordDragContainer.setStyle("left", ((area.getWidth() * zoomValue) / 2) + "px");
            sudDragContainer.setStyle("left", ((area.getWidth() * zoomValue) / 2) + "px");
            ovestDragContainer.setStyle("top", ((area.getHeight() * zoomValue) / 2) + "px");
            estDragContainer.setStyle("top", ((area.getHeight() * zoomValue) / 2) + "px");
        }

        redrawMultiSignTooltip();

        deleteButton.setStyle("left", (area.getWidth() - 14) * zoomValue + "px");

        deleteButton.setVisible(true);
        appearanceImage.setVisible(true);
    }

    /**
     * Checks whether this box, at its current position and size, fits on the same page of another
     * document. pageNumber is one-based, so a 3-page document accepts pages 1 to 3.
     */
    public PdfCopyAppearance canCopyAppearanceOn(final PDDocument document) {
        if (document.getNumberOfPages() < pageNumber) {
            return new PdfCopyAppearance(PdfCopyAppearanceState.INEXISTENT_PAGE);
        }

        final PDPage page = document.getPage(pageNumber - 1);
        final PDRectangle bBox = page.getBBox();
        final PDRectangle correctedBBox;
        // For pages rotated 90 or 270 degrees, the box's width and height are swapped before
        // testing.
        if (page.getRotation() == 90 || page.getRotation() == 270) {
            correctedBBox = new PDRectangle(bBox.getLowerLeftX(), bBox.getLowerLeftY(), bBox.getHeight(), bBox
                    .getWidth());
        }
        else {
            correctedBBox = bBox;
        }

        // Tests the four corners with posY as the top edge and the box running downward: (x,y),
        // (x+w,y), (x,y-h), (x+w,y-h). For a 595x842 box at x=400, y=100 with w=150, h=50, the
        // corners reach 550 and 50, so the result is OK. At y=30 the lower edge is -20 and the
        // result is INCONPATIBLE_DIMENSION.
        final boolean contains = correctedBBox.contains(capiAppearance.getPosX(), capiAppearance.getPosY()) //
                && correctedBBox.contains(capiAppearance.getPosX() + capiAppearance.getWidth(), capiAppearance
                        .getPosY()) //
                && correctedBBox.contains(capiAppearance.getPosX(), capiAppearance.getPosY()
                        - capiAppearance.getHeight()) //
                && correctedBBox.contains(capiAppearance.getPosX() + capiAppearance.getWidth(), capiAppearance
                        .getPosY()
                        - capiAppearance.getHeight());

        if (contains) {
            // The OK result carries the corrected page size, truncated to int.
            return new PdfCopyAppearance(PdfCopyAppearanceState.OK, new Dimension((int) correctedBBox.getWidth(),
                    (int) correctedBBox.getHeight()));
        }

        return new PdfCopyAppearance(PdfCopyAppearanceState.INCONPATIBLE_DIMENSION);
    }

    /**
     * Returns the same shared instance after refreshing it, so any edits a caller makes are
     * overwritten by the next prepare.
     */
    public CapiPDFApparence getCapiAppearance() {
        prepareCapiAppearance();
        return capiAppearance;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setPreservePDFA(final boolean preservePDFA) {
        this.preservePDFA = preservePDFA;
    }

    public boolean isPreservePDFA() {
        return preservePDFA;
    }

    /**
     * Takes effect only on the next redraw; the DOM keeps its old pixel sizes until then.
     */
    public void setZoomValue(final float zoomValue) {
        this.zoomValue = zoomValue;
    }

    public boolean isUseImage() {
        return useImage;
    }

    public void setUseImage(final boolean useImage) {
        this.useImage = useImage;
    }

    public void setImage(final BufferedImage image) {
        this.image = image;
    }

    public void setShowDateTime(final boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    public void onSelected(final Runnable onSelected) {
        this.onSelected = onSelected;
    }

    public void onMultiSignSelected(final Runnable onMultiSignSelected) {
        this.onMultiSignSelected = onMultiSignSelected;
    }

    public String getPageId() {
        return this.pageId;
    }

    /**
     * Static and shared by all instances; each copy takes the next value, so copies of "sig"
     * become "sig_0", "sig_1" and so on.
     */
    private static int appearanceCounter = 0;

    /**
     * The area is rebuilt from this box's document-space region for the given document size. The
     * copy shares the view and the callbacks, and always has multiSign false.
     */
    public CGAppearance copy(final Dimension documentDimension) {
        return new CGAppearance(pageNumber - 1, id + "_" + appearanceCounter++, PdfAppearanceArea
                .createFromDocumentSpace(area.getDocumentSpaceRegion(), documentDimension), zoomValue, image, useImage,
                view, onSelected, onMultiSignSelected, preservePDFA, location, reason, showDateTime, pageId,
                hasDragPoints, draggable, fieldName, false);
    }
}
