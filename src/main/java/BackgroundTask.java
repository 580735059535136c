/**
 * Template for work run off the event thread: run() calls the listener's attach, then doWork, then
 * detach. If doWork throws, fail receives the exception and detach is skipped. Subclasses override
 * doWork.
 */
class BackgroundTask implements Runnable {

    protected final Screen app;
    private TaskListener listener;

    public BackgroundTask(Screen app) {
        this.app = app;
    }

    public final void run() {
        try {
            if (listener != null) {
                listener.attach();
            }

            doWork();

            if (listener != null) {
                listener.detach();
            }
            return;
        } catch (Exception e) {
            if (listener != null) {
                listener.fail(e);
            }
        }
    }

    protected void doWork() throws Exception {
    }

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
