package app.audio;

import android.content.Intent;
import android.view.View;

import com.velnenor.ai.MainActivity;

/**
 * Click listener for the picture-in-picture controls of {@link MainActivity}.
 */
public final class PipButtonListener implements View.OnClickListener {

    public final MainActivity activity;
    /**
     * Selects the handler: 0 closes the activity, every other value brings it back to the front.
     */
    public final int action;

    public PipButtonListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                handleClosePipClick();
                break;
            default:
                handleExpandPipClick();
        }
    }

    /**
     * Closes the activity while it is shown in picture-in-picture mode.
     */
    private void handleClosePipClick() {
        // Outside picture-in-picture mode the click does nothing, so the full-screen activity is
        // never finished from here.
        if (activity.isInPictureInPictureMode()) {
            activity.finish();
        }
    }

    /**
     * Brings the activity back to the front while it is shown in picture-in-picture mode.
     */
    private void handleExpandPipClick() {
        if (activity.isInPictureInPictureMode()) {
            Intent intent = new Intent(activity, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses the running instance, which gets the intent through
            // onNewIntent, instead of stacking a second MainActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }
}
