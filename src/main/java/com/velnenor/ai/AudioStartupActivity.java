/*
 * Acts as a pass-through launcher that forwards its intent to MainActivity. Before that, it asks
 * once for the Bluetooth connect permission on API 31 and later, when the installed WebView's
 * major version is in range. The static bluetoothPermissionHandled flag records for the whole
 * process that the request was made or failed, so later launches skip it. permissionPending is
 * saved across recreation and keeps onCreate and onNewIntent from launching while the system
 * dialog is open. The launched flag lets launchMainActivity start MainActivity at most once per
 * instance.
 */
package com.velnenor.ai;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class AudioStartupActivity extends Activity {
    public static volatile boolean bluetoothPermissionHandled;
    public boolean launched;
    public boolean permissionPending;

    public final void launchMainActivity() {
        if (launched) {
            return;
        }
        launched = true;
        // The current intent is copied with only its target class changed, so its action, data and
        // extras reach MainActivity.
        startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation during an open permission dialog, nothing is launched here;
        // onRequestPermissionsResult does it.
        permissionPending = savedInstanceState != null && savedInstanceState.getBoolean("audio.permissionPending");
        if (permissionPending) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 31
                && !bluetoothPermissionHandled
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            int major;
            try {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                String versionName = webViewPackage == null ? null : webViewPackage.versionName;
                String[] versionParts = versionName == null ? null : versionName.split("\\.");
                // Takes the text before the first dot, so a version name "101.0.4951.41" gives
                // 101; a null package, a null name or a non-numeric prefix gives 0, which skips
                // the request.
                major = versionParts == null ? 0 : Integer.parseInt(versionParts[0]);
            } catch (RuntimeException ignored) {
                major = 0;
            }
            // The permission is only requested up front for WebView major versions 96 to 103.
            if (major >= 96 && major <= 103) {
                permissionPending = true;
                try {
                    requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 8426);
                    return;
                } catch (RuntimeException ignored) {
                    permissionPending = false;
                    bluetoothPermissionHandled = true;
                }
            }
        }
        launchMainActivity();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!permissionPending) {
            launchMainActivity();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 8426) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Grant and denial are treated alike; either outcome launches MainActivity.
        permissionPending = false;
        bluetoothPermissionHandled = true;
        launchMainActivity();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("audio.permissionPending", permissionPending);
        super.onSaveInstanceState(outState);
    }
}
