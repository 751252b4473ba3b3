/*
 * Holds a file, a page count and a copy-appearance state, all set in the constructor and only read
 * afterwards.
 */
package zalmeno.crypto.gui.pdf.bean;

import zalmeno.crypto.gui.model.FileToSign;

/**
 * Bean per contenere informazioni su un documento che non accetta copie
 *
 *
 */
public class PdfWrongDocument {

    private FileToSign file;
    private int pages;
    private PdfCopyAppearanceState state;

    public PdfWrongDocument(FileToSign file, int pages, PdfCopyAppearanceState state) {
        this.file = file;
        this.pages = pages;
        this.state = state;
    }

    public FileToSign getFile() {
        return file;
    }

    public int getPages() {
        return pages;
    }

    public PdfCopyAppearanceState getState() {
        return state;
    }

}
