package zalmeno.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A window whose content is an HTML page from the class path. Once the page has loaded,
 * {@link #documentOnLoad()} builds its elements through the {@link View}.
 */
public abstract class BaseController {

    protected View view;

    private final String page;
    /**
     * The caller's list itself, not a copy.
     */
    final List<InternalController> internalControllers;
    private final BaseController parent;

    /**
     * @param page                the class path resource of the page
     * @param internalControllers the list that collects the controllers the page calls
     * @param parent              the controller whose window owns this one, or null
     */
    public BaseController(String page, List<InternalController> internalControllers, BaseController parent) {
        this.page = page;
        this.internalControllers = internalControllers;
        this.parent = parent;
    }

    /**
     * Runs once, on the view's event thread, when the page has loaded.
     */
    protected void documentOnLoad() {
    }

    /**
     * view is set only in open, so the title cannot be read or set before open has been called.
     */
    public String getTitle() {
        return view.getTitle();
    }

    public void setTitle(String title) {
        view.setTitle(title);
    }

    /**
     * Opens the window on this thread's display and runs its event loop until the window closes.
     */
    public void open() {
        Display display = Display.getDefault();
        // An owned window uses the parent's shell, so the parent must already be open.
        Shell shell = parent == null ? new Shell(display) : new Shell(parent.view.shell);
        shell.setLayout(new FillLayout());
        Browser browser = new Browser(shell, SWT.NONE);
        view = new View(shell, browser);

        AtomicBoolean loaded = new AtomicBoolean();
        // The completed event can fire more than once. The flag lets documentOnLoad run only on
        // the first.
        browser.addProgressListener(ProgressListener.completedAdapter(e -> {
            if (!loaded.getAndSet(true)) {
                view.run(this::documentOnLoad);
            }
        }));
        // The page is set only after the listener is added, so the first completed event cannot be
        // missed.
        browser.setText(readPage());
        shell.open();
        // Blocks the calling thread, which must be the display's thread, until the window is
        // disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private String readPage() {
        // getClass() resolves a page without a leading slash against the subclass's package.
        try (InputStream in = getClass().getResourceAsStream(page)) {
            if (in == null) {
                throw new IOException("Page not found: " + page);
            }
            // The page is always decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
