/*
 * Builds a panel with one row per path of the map, each with a password field and, when removable,
 * a Remove button. Rows, inputs and paths share one index. Every way out (the close button, OK, or
 * Remove on the last row) goes through finish. The same map is read for the paths and written with
 * the answers.
 */
package zalmeno.crypto.gui.pdfpanel;

import static zalmeno.crypto.gui.pdf.utils.Constants.I18N_PDF_RESOURCE;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Asks the password of each protected file of a map (path to password). OK writes the typed
 * passwords into the map; Remove hands the file's path to the onRemove listener; closing runs
 * onClose. The semaphore is released once, when the panel is done.
 */
public class PdfPasswordPanel {

    private static final I18N i18n = I18N.getInstance(I18N_PDF_RESOURCE);

    private final DivContainer root;
    private final Semaphore done;
    private final AtomicBoolean finished = new AtomicBoolean();

    public PdfPasswordPanel(DOMElement<?> parent, View view, Map<String, String> files, Listener onRemove,
                            Semaphore done, boolean removable, Runnable onClose) {
        this.done = done;
        view.startBuffering();
        root = new DivContainer("pdfPasswordPanel", parent, view).addClass("pdfPasswordPanel");
        new Paragraph("pdfPasswordPanel_title", root, view, () -> i18n.get("pdf_password__title"))
                .addClass("pdfPasswordPanel_title");
        Button closeButton = new Button("pdfPasswordPanel_close", root, view, () -> "&times;").addClass("cg-alert-close");
        closeButton.onClick(event -> {
            onClose.run();
            finish();
        });

        // The keys are copied once so that row i, input i and paths.get(i) keep one index, which
        // the element ids also carry.
        List<String> paths = new ArrayList<>(files.keySet());
        List<TextInput> inputs = new ArrayList<>();
        // Counts the rows still shown. When Remove takes the last one there is nothing left to
        // confirm, so the panel finishes; with an empty map it starts at 0, and only close or OK
        // can end it.
        AtomicInteger remaining = new AtomicInteger(paths.size());
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            DivContainer row = new DivContainer("pdfPasswordPanel_row_" + i, root, view).addClass("pdfPasswordPanel_row");
            new Paragraph("pdfPasswordPanel_name_" + i, row, view,
                    () -> StringEscapeUtils.escapeHtml4(new File(path).getName())).addClass("pdfPasswordPanel_name");
            TextInput input = new TextInput("pdfPasswordPanel_password_" + i, row, view).addClass("cg-textInput");
            input.setAttribute("type", "password");
            inputs.add(input);
            if (removable) {
                Button removeButton = new Button("pdfPasswordPanel_remove_" + i, row, view,
                        () -> i18n.get("pdf_password__remove__button")).addClass("cg-button-secondary");
                removeButton.onClick(event -> {
                    row.remove();
                    // The slot is set to null rather than removed, so the other rows keep their
                    // indexes; OK skips null slots, so a removed file gets no entry written.
                    inputs.set(paths.indexOf(path), null);
                    onRemove.handle(path);
                    if (remaining.decrementAndGet() == 0) {
                        finish();
                    }
                });
            }
        }

        Button okButton = new Button("pdfPasswordPanel_ok", root, view, () -> i18n.get("pdf_password__ok__button"))
                .addClass("cg-button");
        // Writes only the rows still present; for paths a, b with b removed, only a's typed text
        // is put into the map.
        okButton.onClick(event -> {
            for (int i = 0; i < paths.size(); i++) {
                if (inputs.get(i) != null) {
                    files.put(paths.get(i), inputs.get(i).getText());
                }
            }
            finish();
        });
        view.stopBuffering();
    }

    private void finish() {
        // getAndSet lets finish act once: a later call from another handler neither removes the
        // root again nor releases a second permit.
        if (!finished.getAndSet(true)) {
            root.remove();
            done.release();
        }
    }

}
