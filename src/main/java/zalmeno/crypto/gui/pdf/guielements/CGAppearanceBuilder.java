/*
 * Collects the arguments for a CGAppearance through chained setters and supplies defaults, then
 * passes them to the package-private constructor in build. On creation it reads two client
 * properties: the date flag, where only the exact string "true" turns date display on, and a
 * custom image path. If that path is non-empty it is loaded with ImageIO. A read failure is logged
 * and leaves image null, so the appearance falls back to its bundled default picture.
 */
package zalmeno.crypto.gui.pdf.guielements;

import zalmeno.crypto.gui.pdf.bean.PdfAppearanceArea;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.desktop.View;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.vol.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CGAppearanceBuilder {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private CapiPDFApparence capiAppearance;
    private final View view;
    private String appearanceId;
    private PdfAppearanceArea area;
    private float zoomValue = 1;
    private boolean useImage = true;
    private BufferedImage image;
    /**
     * Zero-based page index, 0 unless set; CGAppearance adds one when storing it.
     */
    private int pageNumber;
    private boolean preservePDFA = true;
    private boolean showDateTime = true;
    private Runnable onSelected;
    private Runnable onMultiSignSelected;
    private String location = "";
    private String reason = "";
    /**
     * The area, appearance id and page id stay null unless set. draw dereferences the area and
     * uses both ids in element ids.
     */
    private String pageId;
    private boolean draggable = true;
    /**
     * Passed on as CGAppearance's hasDragPoints, so false builds the box without resize handles.
     */
    private boolean resizable = true;
    private String fieldName;
    private boolean multiSign = false;

    public static CGAppearanceBuilder getBuilder(final View view) {
        return new CGAppearanceBuilder(view);
    }

    private CGAppearanceBuilder(final View view) {
        this.view = view;
        capiAppearance = new CapiPDFApparence();
        capiAppearance.setOnly_image(false);
        capiAppearance.setFontSize(8);
        capiAppearance.setScaleFont(true);
        if ("true".equals(ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_DATE, "false"))) {
            capiAppearance.setShowDateTime(true);
        }
        else {
            capiAppearance.setShowDateTime(false);
            showDateTime = false;
        }

        // The property is read twice, once to test that it is non-empty and once to get the file
        // path.
        if (!ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "").isEmpty()) {
            try {
                image = ImageIO.read(new File(ClientProperties.getInstance().get(
                        UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "")));
            }
            catch (final IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public CGAppearanceBuilder setApparence(final CapiPDFApparence apparence) {
        this.capiAppearance = apparence;
        return this;
    }

    public CGAppearanceBuilder setAppearanceId(final String appearanceId) {
        this.appearanceId = appearanceId;
        return this;
    }

    public CGAppearanceBuilder setAppearanceArea(final PdfAppearanceArea area) {
        this.area = area;
        return this;
    }

    public CGAppearanceBuilder setZoomValue(final float zoomValue) {
        this.zoomValue = zoomValue;
        return this;
    }

    public CGAppearanceBuilder setUseImage(final boolean useImage) {
        this.useImage = useImage;
        return this;
    }

    public CGAppearanceBuilder setImage(final BufferedImage image) {
        this.image = image;
        return this;
    }

    /**
     * Takes a zero-based index; page 0 is the document's first page.
     */
    public CGAppearanceBuilder setPage(final int page) {
        this.pageNumber = page;
        return this;
    }

    public CGAppearanceBuilder setPreservePDFA(final boolean preservePDFA) {
        this.preservePDFA = preservePDFA;
        return this;
    }

    public CGAppearanceBuilder setOnSelected(final Runnable onSelected) {
        this.onSelected = onSelected;
        return this;
    }

    public CGAppearanceBuilder setOnMultiSignSelected(final Runnable onMultiSignSelected) {
        this.onMultiSignSelected = onMultiSignSelected;
        return this;
    }

    public CGAppearanceBuilder setLocation(final String location) {
        this.location = location;
        return this;
    }

    public CGAppearanceBuilder setReason(final String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Replaces the value taken from the date property in the constructor, so calling it after
     * creation wins.
     */
    public CGAppearanceBuilder setShowDateTime(final boolean showDateTime) {
        this.showDateTime = showDateTime;
        return this;
    }

    public CGAppearanceBuilder setPageId(final String pageId) {
        this.pageId = pageId;
        return this;
    }

    public CGAppearanceBuilder setDraggable(final boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public CGAppearanceBuilder setResizable(final boolean resizable) {
        this.resizable = resizable;
        return this;
    }

    public CGAppearanceBuilder setFieldName(final String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public CGAppearanceBuilder setMultiSign(final boolean multiSign) {
        this.multiSign = multiSign;
        return this;
    }

    /**
     * The constructor's parameter order puts resizable in the hasDragPoints slot, ahead of
     * draggable; swapping the two would mix up resize handles and image dragging.
     */
    public CGAppearance build() {
        return new CGAppearance(pageNumber, appearanceId, area, zoomValue, image, useImage, view, onSelected,
                onMultiSignSelected, preservePDFA, location, reason, showDateTime, pageId, resizable, draggable, fieldName,
                multiSign);
    }
}
