/**
 * Told by a BackgroundTask when its work starts, when it has finished and when it has failed.
 */
interface TaskListener {

    void attach();

    void detach();

    /**
     * fail receives the exception that stopped the work.
     */
    void fail(Exception e);
}
