package zalmeno.crypto.gui.utils;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A panel that can be closed: its own closing, then the callbacks of who opened it.
 */
public abstract class ClosablePanel {

    private final List<Runnable> closeCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Closes the panel on the Esc key.
     */
    protected final Listener closeOnEsc = event -> {
        // 27 is the key code of Escape; it is compared as text.
        if ("27".equals(((Event) event).getKeyCode())) {
            close();
        }
    };

    public void close() {
        // The panel's own closing comes first, then the callbacks in the order they were added.
        // Every call to close runs all of them again.
        closeInternal();
        for (Runnable callback : closeCallbacks) {
            callback.run();
        }
    }

    public void onClose(Runnable callback) {
        closeCallbacks.add(callback);
    }

    protected abstract void closeInternal();

    /**
     * Removes what the panel shows; nothing by default.
     */
    public void destroy() {
    }

}
