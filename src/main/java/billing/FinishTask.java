package billing;

/**
 * Ends the analytics session of a finished payment flow.
 */
final class FinishTask implements Runnable {
    private MpActivity activity;

    FinishTask(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Analytics.release(activity);
    }
}
