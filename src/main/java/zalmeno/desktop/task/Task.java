package zalmeno.desktop.task;

/**
 * Runs a piece of work on its own thread, then its done-callback on the same thread.
 */
public class Task {

    private final Runnable work;
    private final Runnable done;

    public Task(Runnable work, Runnable done) {
        this.work = work;
        this.done = done;
    }

    /**
     * Each start makes a new thread. done runs even when work throws, and the error then ends that
     * thread.
     */
    public void start() {
        new Thread(() -> {
            try {
                work.run();
            } finally {
                done.run();
            }
        }, "task").start();
    }

}
