package zalmeno.desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The window of a controller: an SWT shell holding a browser that shows the controller's page.
 * <p>
 * WebKitGTK blocks when Java calls into the page while a page-to-Java callback runs, so scripts
 * are never run on the spot: {@link #execute(String)} queues them on the UI thread, in order, from
 * any thread. Page-to-Java calls (DOM events and {@code JSFunction}s) are handed to one event
 * thread, so the program's code never runs inside a callback nor blocks the UI thread.
 */
public class View {

    private static final Logger logger = LoggerFactory.getLogger(View.class);

    final Display display;
    final Shell shell;
    final Browser browser;

    /**
     * One thread keeps page events in arrival order. As a daemon it does not keep the JVM alive.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "view-events");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The key is the id and type joined by a space, so "ok" and "click" give "ok click".
     */
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    /**
     * Buffering is per thread, so one thread's batch never picks up another thread's scripts.
     */
    private final ThreadLocal<List<String>> buffer = ThreadLocal.withInitial(ArrayList::new);
    /**
     * A depth counter lets nested start/stop pairs send only at the outermost stop.
     */
    private final ThreadLocal<int[]> bufferDepth = ThreadLocal.withInitial(() -> new int[1]);

    View(Shell shell, Browser browser) {
        this.display = shell.getDisplay();
        this.shell = shell;
        this.browser = browser;
        // Once the window is gone, run() rejects new events and they are dropped.
        shell.addDisposeListener(e -> events.shutdown());
        // WebKitGTK does not hand the Esc key to the page: the window sends it as a keydown event.
        browser.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.ESC) {
                // 27 is the Esc key code the page's keydown listeners expect.
                execute("(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('keydown',"
                        + "{bubbles:true,key:'Escape',keyCode:27}));");
            }
        });

        new BrowserFunction(browser, "zdEvent") {
            @Override
            public Object function(Object[] args) {
                // text() turns missing or null arguments into empty strings.
                Event event = new Event(text(args[0]), text(args[1]), text(args[2]), text(args[3]));
                run(() -> fire(event));
                return null;
            }
        };
        // Receives the error text from the catch blocks that send() writes.
        new BrowserFunction(browser, "zdError") {
            @Override
            public Object function(Object[] args) {
                logger.warn("Script failed: {}", args[0]);
                return null;
            }
        };
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Queues a script for the page. While this thread buffers, the script is kept and sent with
     * the others when buffering stops. A statement that fails is logged and does not stop the
     * ones after it.
     */
    public void execute(String js) {
        if (bufferDepth.get()[0] > 0) {
            buffer.get().add(js);
        } else {
            send(List.of(js));
        }
    }

    public void startBuffering() {
        bufferDepth.get()[0]++;
    }

    public void stopBuffering() {
        int[] depth = bufferDepth.get();
        // A stop without a start does nothing. Inner stops only count down.
        if (depth[0] == 0 || --depth[0] > 0) {
            return;
        }
        // The statements are copied before clearing, so a script queued while sending starts a new
        // batch.
        List<String> statements = new ArrayList<>(buffer.get());
        buffer.get().clear();
        if (!statements.isEmpty()) {
            send(statements);
        }
    }

    private void send(List<String> statements) {
        StringBuilder script = new StringBuilder();
        for (String statement : statements) {
            // Only the first 120 characters go into the error message, to keep logs short.
            String head = statement.length() > 120 ? statement.substring(0, 120) : statement;
            // The newline before '}' ends a trailing // comment in the statement, which would
            // otherwise swallow the catch.
            script.append("try{").append(statement).append("\n}catch(e){zdError(String(e)+' in: ")
                    .append(JsUtils.escapeJs(head)).append("');}\n");
        }
        // Async, so a caller on the UI thread or inside a callback never waits on the page.
        ui(() -> browser.execute(script.toString()));
    }

    public void setWindowDimension(int width, int height) {
        ui(() -> shell.setSize(width, height));
    }

    public void centerOnScreen() {
        ui(() -> {
            Rectangle screen = display.getPrimaryMonitor().getBounds();
            Point size = shell.getSize();
            // The window is centred on the primary monitor. A 1920x1080 screen at 0,0 and an
            // 800x600 window give 560,240.
            shell.setLocation(screen.x + (screen.width - size.x) / 2, screen.y + (screen.height - size.y) / 2);
        });
    }

    public void close() {
        ui(shell::close);
    }

    void setTitle(String title) {
        ui(() -> shell.setText(title));
    }

    String getTitle() {
        // Stays "" when the shell is disposed and sync skips the read.
        AtomicReference<String> title = new AtomicReference<>("");
        sync(() -> title.set(shell.getText()));
        return title.get();
    }

    /**
     * Adds a listener for an event type of the element with the given id.
     */
    public void addListener(String id, String type, Listener listener) {
        // CopyOnWriteArrayList lets fire() iterate while listeners are added from other threads.
        listeners.computeIfAbsent(id + " " + type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Forgets the listeners of an element id, when a new element takes that id.
     */
    public void clearListeners(String id) {
        // Removes every type for the id at once.
        listeners.keySet().removeIf(key -> key.startsWith(id + " "));
    }

    private void fire(Event event) {
        for (Listener listener : listeners.getOrDefault(event.getId() + " " + event.getType(), List.of())) {
            try {
                // Each listener is guarded, so one that throws does not stop the ones after it.
                listener.handle(event);
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }
    }

    /**
     * Runs the program's code for a page event on the event thread, in arrival order.
     */
    void run(Runnable runnable) {
        try {
            events.execute(() -> {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            });
        } catch (RejectedExecutionException e) {
            logger.debug("Window closed, event dropped");
        }
    }

    void ui(Runnable runnable) {
        try {
            display.asyncExec(() -> {
                // A script queued before disposal is skipped instead of touching a dead widget.
                if (!browser.isDisposed()) {
                    runnable.run();
                }
            });
        } catch (SWTException e) {
            logger.debug("Display gone, script dropped");
        }
    }

    /**
     * Blocks until the runnable ends on the UI thread.
     */
    void sync(Runnable runnable) {
        try {
            display.syncExec(() -> {
                if (!shell.isDisposed()) {
                    runnable.run();
                }
            });
        } catch (SWTException e) {
            logger.debug("Display gone");
        }
    }

}
