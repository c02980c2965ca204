package dialogs;

import android.util.TypedValue;
import android.view.View;

import com.velnenor.ai.MainActivity;

/**
 * Refreshes the in-window dialog overlay of {@link MainActivity} from its synced texts. Only kind 1
 * exists.
 */
public final class ShowDialogRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ShowDialogRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Before the overlay is built there is nothing to refresh.
        if (activity.dialogOverlay == null) {
            return;
        }
        activity.titleView.setText(activity.titleText);
        activity.messageView.setText(activity.messageText);
        activity.contentView.setText(activity.contentText);
        activity.contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.textSizeSp);
        // The message and its divider show only in the "mixed" display mode.
        int messageVisibility = "mixed".equals(activity.dialogMode) ? View.VISIBLE : View.GONE;
        activity.messageView.setVisibility(messageVisibility);
        activity.divider.setVisibility(messageVisibility);
    }
}
