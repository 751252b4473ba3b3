package zalmeno.crypto.gui.pdf;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.handlers.FilesToSignHandler;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoaderController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the viewer as the launcher does, on one long-lived UI thread, and acts on its page
 * through the page's own elements and script.
 */
final class ViewerSession implements AutoCloseable {

    /**
     * SWT ties a Display to the thread that made it, so every session runs on this one thread. It
     * is a daemon so it never keeps the JVM running.
     */
    private static final ExecutorService ui = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "swt-ui");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by the UI thread and read by the test thread.
     */
    private static volatile Thread uiThread;

    private final Future<PdfViewerFormController> form;
    /**
     * Counted before this session opens, so result() waits only for closings begun since.
     */
    private final long closingBefore = closingThreads();
    private Display display;
    private Shell shell;
    private Browser browser;

    private ViewerSession(boolean sign, File... files) throws Exception {
        PdfLoaderServer.start();
        FilesToSignHandler handler = FilesToSignHandler.getInstance();
        // Empties the shared handler of files from earlier sessions. A copy is passed so the list
        // is not changed while it is read.
        handler.removeAll(List.copyOf(handler.getFilesToSign()));
        for (File file : files) {
            handler.add(new FileToSign(file.getAbsolutePath()));
        }
        // open runs until the window closes, so the future completes only then.
        form = ui.submit(() -> {
            uiThread = Thread.currentThread();
            return PdfViewerLauncher.open(handler.getFilesToSign(), sign);
        });
        // Polls for up to 20 s for the UI thread's display, then for a shell with children, whose
        // first child is taken as the browser.
        long end = System.currentTimeMillis() + 20_000;
        while (shell == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            display = uiThread == null ? null : Display.findDisplay(uiThread);
            if (display != null) {
                display.syncExec(() -> {
                    for (Shell s : display.getShells()) {
                        if (!s.isDisposed() && s.getChildren().length > 0) {
                            shell = s;
                            browser = (Browser) s.getChildren()[0];
                        }
                    }
                });
            }
        }
        // The footer's presence marks the page as loaded.
        waitFor("document.getElementById('pdfView_footer') != null");
    }

    static ViewerSession view(File... files) throws Exception {
        return new ViewerSession(false, files);
    }

    static ViewerSession sign(File... files) throws Exception {
        return new ViewerSession(true, files);
    }

    /** Evaluates an expression in the page. */
    Object eval(String expression) {
        AtomicReference<Object> value = new AtomicReference<>();
        display.syncExec(() -> {
            if (!browser.isDisposed()) {
                // evaluate returns a value only through a return statement, and numbers come back
                // as Double. A disposed browser gives null.
                value.set(browser.evaluate("return " + expression + ";"));
            }
        });
        return value.get();
    }

    String text(String id) {
        return String.valueOf(eval("document.getElementById('" + id + "').textContent"));
    }

    boolean visible(String id) {
        // offsetParent is null when the element or an ancestor has display:none. A missing element
        // counts as not visible.
        return Boolean.TRUE.equals(eval("(function(e){return !!e && e.offsetParent !== null;})(document.getElementById('" + id + "'))"));
    }

    /** Runs a script in the page after the current call returns, as a user's action. */
    void act(String script) {
        // With setTimeout, syncExec returns before the script runs, so a handler that blocks, such
        // as one opening a file dialog, does not hold the test thread. Scripts run in call order,
        // and their effects need a waitFor.
        display.syncExec(() -> browser.execute("setTimeout(function(){" + script + "}, 0);"));
    }

    /**
     * Waits until the page pictures asked for have come, as a user sees them before moving to
     * another document; the loader shares one document between its threads.
     */
    void waitForPictures() throws InterruptedException {
        waitFor("Array.prototype.every.call(document.querySelectorAll('img.page_pdf[src], img.pagePreview_pdf[src]'),"
                + " function(i) { return i.complete; })");
    }

    void click(String id) {
        act("document.getElementById('" + id + "').click();");
    }

    /** Types a value into a text field, with its input event, then sends a key. */
    void type(String id, String value, int keyCode) {
        // The input event lets the page see the new value. keyCode is a DOM key code, such as 13
        // for Enter.
        act("var e=document.getElementById('" + id + "');e.value='" + value + "';"
                + "e.dispatchEvent(new Event('input',{bubbles:true}));"
                + "e.dispatchEvent(new KeyboardEvent('keydown',{bubbles:true,keyCode:" + keyCode + "}));"
                + "e.dispatchEvent(new KeyboardEvent('keyup',{bubbles:true,keyCode:" + keyCode + "}));");
    }

    /** Presses, moves and releases the left button at points relative to an element's corner. */
    void drag(String id, double x1, double y1, double x2, double y2) {
        // All three events go to the element itself, at points measured from its corner when
        // pressed.
        act("var e=document.getElementById('" + id + "'),r=e.getBoundingClientRect();"
                + "function m(t,x,y,n){n.dispatchEvent(new MouseEvent(t,{bubbles:true,cancelable:true,button:0,buttons:1,"
                + "clientX:r.left+x,clientY:r.top+y}));}"
                + "m('mousedown'," + x1 + "," + y1 + ",e);m('mousemove'," + x2 + "," + y2 + ",e);"
                + "m('mouseup'," + x2 + "," + y2 + ",e);");
    }

    /** Presses and releases a key on the window, as the user's keyboard does. */
    void pressKey(int keyCode) {
        display.syncExec(() -> {
            // Posted key events go to the focused control, so the window and the browser are
            // focused first.
            shell.forceActive();
            browser.setFocus();
            post(SWT.KeyDown, keyCode, '\0');
            post(SWT.KeyUp, keyCode, '\0');
        });
    }

    private void post(int type, int keyCode, char character) {
        org.eclipse.swt.widgets.Event key = new org.eclipse.swt.widgets.Event();
        key.type = type;
        key.keyCode = keyCode;
        key.character = character;
        display.post(key);
    }

    /** Types a path and Enter into the location field (Ctrl+L) of the open file dialog, with xdotool. */
    void typeInFileDialog(String path) throws Exception {
        // Sleeps a second before each step so the dialog can respond, and types with 20 ms between
        // keys. Needs xdotool and an X display.
        for (String[] command : new String[][]{{"key", "ctrl+l"}, {"type", "--delay", "20", path}, {"key", "Return"}}) {
            Thread.sleep(1000);
            List<String> xdotool = new java.util.ArrayList<>(List.of("xdotool"));
            xdotool.addAll(List.of(command));
            new ProcessBuilder(xdotool).inheritIO().start().waitFor();
        }
    }

    void waitFor(String condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // !! turns any result into a boolean. null from a closed browser never passes, so a lost
        // window times out after 20 s.
        while (!Boolean.TRUE.equals(eval("!!(" + condition + ")"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + condition);
            }
            Thread.sleep(100);
        }
    }

    String title() {
        AtomicReference<String> title = new AtomicReference<>();
        display.syncExec(() -> title.set(shell.isDisposed() ? null : shell.getText()));
        return title.get();
    }

    void waitForTitle(String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!expected.equals(title()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Checked again so the error reports the last title seen.
        if (!expected.equals(title())) {
            throw new AssertionError("Title is " + title() + ", not " + expected);
        }
    }

    /** Threads that run the viewer panel's closing. */
    private static long closingThreads() {
        // Counts threads with a frame whose method name starts with lambda$closeInternal. Renaming
        // closeInternal makes this count zero.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().startsWith("lambda$closeInternal"))).count();
    }

    /** Waits for the window to close and the panel's closing to end, and returns what the launcher prints. */
    String result() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Waits up to 30 s for the window to close and for open to return its form.
        PdfViewerLauncher.print(form.get(30, TimeUnit.SECONDS), new PrintStream(out, true, StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + 5_000;
        // Allows up to 5 s for the closing threads to fall back to the count taken before the
        // session opened.
        while (closingThreads() > closingBefore && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (closingThreads() > closingBefore) {
            throw new AssertionError("The viewer panel's closing is blocked");
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        // Closes the window only if the test has not already ended it.
        if (!form.isDone()) {
            display.syncExec(() -> {
                if (!shell.isDisposed()) {
                    shell.close();
                }
            });
            form.get(30, TimeUnit.SECONDS);
        }
        // The page timers of this window end with it, as they do when the launcher exits.
        PdfPagesLoaderController.reset();
    }

}
