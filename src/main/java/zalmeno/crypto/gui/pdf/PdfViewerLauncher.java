package zalmeno.crypto.gui.pdf;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.handlers.FilesToSignHandler;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the viewer: {@code [--sign] FILE...}. It shows the files, in sign mode lets the user place
 * signature boxes, and when the window closes prints the button that closed it and what each file
 * received.
 */
public class PdfViewerLauncher {

    public static void main(String[] args) throws Exception {
        // Only the first argument is taken as the flag; a later "--sign" is read as a file path.
        boolean sign = args.length > 0 && "--sign".equals(args[0]);
        // subList drops the flag when present, so ["--sign", "a.pdf"] gives ["a.pdf"] and
        // ["a.pdf"] stays as it is.
        List<String> paths = new ArrayList<>(List.of(args).subList(sign ? 1 : 0, args.length));
        if (paths.isEmpty()) {
            System.err.println("Usage: PdfViewerLauncher [--sign] FILE...");
            // Exit code 2 means a usage error; nothing has been started yet.
            System.exit(2);
        }

        // Started before the window opens and stopped only after it has closed and the result is
        // printed.
        PdfLoaderServer.start();
        for (String path : paths) {
            FilesToSignHandler.getInstance().add(new FileToSign(path));
        }
        // Blocks until the window closes.
        PdfViewerFormController form = open(FilesToSignHandler.getInstance().getFilesToSign(), sign);
        print(form, System.out);
        PdfLoaderServer.stop();
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }

    /**
     * Opens the viewer on the files, with PREVIOUS and NEXT in sign mode, PREVIOUS and SIGN in
     * view mode, and runs the window on this thread until it closes.
     */
    public static PdfViewerFormController open(List<FileToSign> files, boolean sign) {
        // PREVIOUS is always first; only the second button depends on the mode.
        List<PdfViewerButtonType> buttons = new ArrayList<>(List.of(PdfViewerButtonType.PREVIOUS,
                sign ? PdfViewerButtonType.NEXT : PdfViewerButtonType.SIGN));
        // The form gets its own list, but the FileToSign objects are shared, so boxes placed in
        // the form are set on the same objects.
        PdfViewerFormController form = new PdfViewerFormController(null, new ArrayList<>(files), buttons, !sign);
        form.open();
        return form;
    }

    /**
     * Prints the result button and each file left with its signature boxes, in PDF points: y is
     * the box's top edge measured from the bottom of the page.
     */
    public static void print(PdfViewerFormController form, PrintStream out) {
        out.println("Result: " + (form.getResultButton() == null ? "none" : form.getResultButton()));
        // Reads the form's list, not the handler's, so it prints only the files the form still
        // holds.
        for (FileToSign file : form.getFileToSign()) {
            out.println("File: " + file.getAbsolutePath());
            for (CapiPDFApparence app : file.getPdfAppearances()) {
                // A null field name prints as empty, while a null location or reason prints as
                // "null". The image prints as width x height.
                out.println("  Appearance: page=" + app.getPage() + " x=" + app.getPosX() + " y=" + app.getPosY()
                        + " width=" + app.getWidth() + " height=" + app.getHeight()
                        + " field=" + (app.getFieldName() == null ? "" : app.getFieldName())
                        + " location=" + app.getLocation() + " reason=" + app.getReason()
                        + " date=" + app.isShowDateTime()
                        + " image=" + (app.getImage() == null ? "none" : app.getImage().getWidth() + "x" + app.getImage().getHeight())
                        + " pdfa=" + app.isPDFASignature());
            }
        }
    }

}
