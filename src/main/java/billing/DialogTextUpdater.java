/*
 * Steps a progress dialog through the activity's processing messages. Each run writes message
 * number index into the dialog's view with id 1 and schedules the next index. The chain stops once
 * the dialog is no longer showing or the messages run out.
 */
package billing;

import android.app.Dialog;
import android.widget.TextView;

final class DialogTextUpdater implements Runnable {

    private MpActivity activity;
    private Dialog dialog;
    private int index;

    DialogTextUpdater(MpActivity activity, Dialog dialog, int index) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public final void run() {
        if (dialog.isShowing() && index < MpActivity.getProcessingMessages(activity).length) {
            final TextView textView = (TextView) dialog.findViewById(1);
            textView.setText(MpActivity.getProcessingMessages(activity)[(index)]);
            MpActivity.scheduleProcessingMessageFor(activity, dialog, index + 1);
        }
    }
}
