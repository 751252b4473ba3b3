/*
 * Builds the PDFs the tests open, with PDFBox, in a directory the caller gives. Every page is
 * labelled "Page n" in 36-point Helvetica Bold; the variants add an empty signature field on the
 * last page, add password protection, or write a plain text file with no PDF in it. Each public
 * builder saves before its try-with-resources closes the document and returns the saved file.
 */
package zalmeno.crypto.gui.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Makes the PDFs the tests open.
 */
public final class TestPdfs {

    /**
     * Only static builders, so no instance is made.
     */
    private TestPdfs() {
    }

    public static File pdf(File dir, String name, int pages, PDRectangle size) throws IOException {
        try (PDDocument document = document(pages, size)) {
            return save(document, new File(dir, name));
        }
    }

    /** An A4 PDF with an empty signature field at the given rectangle of its last page. */
    public static File withSignatureField(File dir, String name, int pages, String field, PDRectangle rect) throws IOException {
        // pages must be at least 1, since the field goes on page index pages - 1.
        try (PDDocument document = document(pages, PDRectangle.A4)) {
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDSignatureField signatureField = new PDSignatureField(form);
            signatureField.setPartialName(field);
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            // The rectangle is in PDF space, origin lower-left, as PDRectangle(x, y, width,
            // height).
            widget.setRectangle(rect);
            widget.setPage(document.getPage(pages - 1));
            // The widget is added both to the page's annotations and to the form's fields, so the
            // field shows on the page and is also listed in the form.
            document.getPage(pages - 1).getAnnotations().add(widget);
            form.getFields().add(signatureField);
            return save(document, new File(dir, name));
        }
    }

    public static File protectedPdf(File dir, String name, int pages, String password) throws IOException {
        try (PDDocument document = document(pages, PDRectangle.A4)) {
            // The owner password is "owner-" plus the password, so only the user password passed
            // in opens the file; a new AccessPermission is given to the policy as it is.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + password, password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            return save(document, new File(dir, name));
        }
    }

    public static File notAPdf(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The text has no PDF header, so any PDF parser rejects the file.
        Files.writeString(file.toPath(), "this is not a PDF");
        return file;
    }

    private static PDDocument document(int pages, PDRectangle size) throws IOException {
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            PDPage page = new PDPage(size);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 36);
                // The text starts 72 points from the left and 120 below the top, whatever the page
                // size.
                content.newLineAtOffset(72, size.getHeight() - 120);
                content.showText("Page " + (i + 1));
                content.endText();
            }
        }
        return document;
    }

    private static File save(PDDocument document, File file) throws IOException {
        // The file is written before the caller's try-with-resources closes the document.
        document.save(file);
        return file;
    }

}
