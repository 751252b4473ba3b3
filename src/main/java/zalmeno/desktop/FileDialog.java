package zalmeno.desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;

/**
 * The system's file dialog, opened over the view's window.
 */
public class FileDialog {

    private final View view;
    private final String title;
    private final String[] extensions;

    /**
     * @param extensions the filters, such as "*.png;*.jpg"
     */
    public FileDialog(View view, String title, String[] extensions) {
        this.view = view;
        this.title = title;
        this.extensions = extensions;
    }

    /**
     * Opens the dialog and waits for the choice.
     *
     * @return the chosen paths, or null when the dialog is cancelled
     */
    public List<String> showOpenDialog(boolean multiple) {
        AtomicReference<List<String>> result = new AtomicReference<>();
        // Runs on the UI thread. If the shell is already disposed, nothing runs and the result
        // stays null.
        view.sync(() -> {
            org.eclipse.swt.widgets.FileDialog dialog = new org.eclipse.swt.widgets.FileDialog(view.shell,
                    SWT.OPEN | (multiple ? SWT.MULTI : SWT.SINGLE));
            dialog.setText(title);
            dialog.setFilterExtensions(extensions);
            // open() returns null when the dialog is cancelled, and then no list is set.
            if (dialog.open() != null) {
                List<String> paths = new ArrayList<>();
                for (String name : dialog.getFileNames()) {
                    // getFileNames gives bare names, so each is joined to the folder shown in the
                    // dialog.
                    paths.add(dialog.getFilterPath() + java.io.File.separator + name);
                }
                result.set(paths);
            }
        });
        return result.get();
    }

}
