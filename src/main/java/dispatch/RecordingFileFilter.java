package dispatch;

import android.view.View;

import com.velnenor.ai.MainActivity;

import dialogs.ShowDialogRunnable;

/**
 * Follows a picture-in-picture mode change of {@link MainActivity}: the overlay is refreshed and
 * shown only while in picture-in-picture. Only kind 1 exists.
 */
public final class RecordingFileFilter implements Runnable {
    public final MainActivity activity;
    public final boolean inPictureInPicture;
    public final int kind;

    public RecordingFileFilter(MainActivity activity, boolean inPictureInPicture, int kind) {
        this.activity = activity;
        this.inPictureInPicture = inPictureInPicture;
        this.kind = kind;
    }

    @Override
    public final void run() {
        new ShowDialogRunnable(1, activity).run();
        if (activity.dialogOverlay != null) {
            activity.dialogOverlay.setVisibility(inPictureInPicture ? View.VISIBLE : View.GONE);
        }
    }
}
