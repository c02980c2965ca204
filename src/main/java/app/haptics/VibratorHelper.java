/*
 * Resolves the device's default Vibrator once, at construction, using the API that suits the
 * platform level; the enabled flag starts false and nothing here reads it.
 */
package app.haptics;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class VibratorHelper {
    public boolean enabled = false;
    public final Vibrator vibrator;

    public VibratorHelper(Context context) {
        // Android 12 (S) and later reach the vibrator through VibratorManager, while older levels
        // use VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.vibrator = ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
}
