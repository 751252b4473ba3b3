// Stand-in for the outside Ellips CAPI library: replaces its bean describing a visible PDF signature
// appearance (only the properties the viewer sets and reads).
package it.actalis.ellips.capi.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.awt.image.BufferedImage;

/**
 * Describes a visible signature box: where it goes in the document and what it shows.
 * Positions and sizes are in document space; posY is the top edge of the box.
 */
public class CapiPDFApparence {

    private String name;
    private String organization;
    private String title;
    private boolean only_image;
    private int fontSize;
    private boolean scaleFont;
    private boolean showDateTime;
    private boolean PDFASignature;
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int page;
    private PDDocument pdDocument;
    private String location;
    private String reason;
    private String fieldName;
    private String timeZone;
    private BufferedImage image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isOnly_image() {
        return only_image;
    }

    public void setOnly_image(boolean only_image) {
        this.only_image = only_image;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isScaleFont() {
        return scaleFont;
    }

    public void setScaleFont(boolean scaleFont) {
        this.scaleFont = scaleFont;
    }

    public boolean isShowDateTime() {
        return showDateTime;
    }

    public void setShowDateTime(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    public boolean isPDFASignature() {
        return PDFASignature;
    }

    public void setPDFASignature(boolean PDFASignature) {
        this.PDFASignature = PDFASignature;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPdDocument(PDDocument pdDocument) {
        this.pdDocument = pdDocument;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
