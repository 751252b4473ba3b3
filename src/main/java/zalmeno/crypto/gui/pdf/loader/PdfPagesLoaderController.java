/*
 * Watches page loads with one java.util.Timer per page id. addPage registers a new timer and
 * cancels any earlier one for that id. startLoading schedules a 15-second task that logs the
 * failure and runs the shared expiry callback. endLoading cancels and removes the timer, and reset
 * clears them all.
 */
package zalmeno.crypto.gui.pdf.loader;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PdfPagesLoaderController {

  private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  private static final Map<String, Timer> timers = new ConcurrentHashMap<>();
  
  private static Runnable timerExpireCallback;
  
  public static void setOnTimerExpire(Runnable callback) {
    timerExpireCallback = callback;
  }
  
  public static void addPage(String pageId) {
    // put returns the replaced timer, which is cancelled so that its pending task never fires.
    final Timer previous = timers.put(pageId, new Timer());
    if (previous != null) {
      previous.cancel();
    }
  }
  
  public static void startLoading(String pageId) {
    final Timer timer = timers.get(pageId);
    // Pages that were never added through addPage get no timeout.
    if (timer == null) {
      return;
    }

    logger.info("Start timer for " + pageId);
    timer.schedule(new TimerTask() {
      
      @Override
      public void run() {
        logger.error("Unable to load page " + pageId + " in 15s exit");
        if (timerExpireCallback != null) {
          timerExpireCallback.run();
        }
      }
    }, 15_000);
  }

  public static void endLoading(String pageId) {
    // Removing the timer means a later startLoading for the same id does nothing until addPage
    // runs again.
    final Timer timer = timers.remove(pageId);
    if (timer != null) {
      timer.cancel();
    }
    logger.debug("Stop timer for " + pageId);
  }
  
  /**
   * Cancels every timer before clearing the map, so no pending expiry can still fire.
   */
  public static void reset() {
    for (Timer timer : timers.values()) {
      timer.cancel();
    }
    timers.clear();
  }
}
