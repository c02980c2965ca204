/*
 * Bridges web calls from the Capacitor plugin "VelneNorCap" to Android features. It drives
 * picture-in-picture and theme state held on MainActivity, watches the default network and emits
 * "networkStatusChanged" events, and writes base64 payloads to cache files that it then shares or
 * copies through a FileProvider URI. It also copies text and answers locale, platform and
 * capability queries. The network fields are shared between plugin calls and system callbacks and
 * are guarded by the plugin's own monitor. startNetworkMonitoring must run before any event is
 * sent, and stopNetworkMonitoring or activity destruction unregisters the callback and resets that
 * state.
 */
package com.velnenor.ai;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

@CapacitorPlugin(name = "VelneNorCap")
public class VelneNorCapPlugin extends Plugin {
    /**
     * Obtained on each start and left set after release, because it is only needed to register and
     * unregister the callback.
     */
    private ConnectivityManager networkManager;
    /**
     * Non-null while monitoring is active, which turns further start calls into no-ops. Each
     * callback compares itself with this field so that events from a released callback are
     * dropped.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Network last announced by onAvailable; onLost ignores any other network.
     */
    private Network defaultNetwork;
    private Network reportedNetwork;
    /**
     * The last reported pair. A null here means nothing has been reported since start or release,
     * so the next report is flagged as initial.
     */
    private Boolean reportedConnected;

    @PluginMethod
    public void enterPictureInPicture(PluginCall call) {
        try {
            // Any host activity other than MainActivity makes this cast throw, and the catch below
            // turns that into a rejection.
            MainActivity activity = (MainActivity) getActivity();
            // With no activity the call still resolves, with entered false; the decision to enter
            // belongs to MainActivity.
            boolean entered = activity != null && activity.enterPictureInPictureIfAllowed();
            JSObject result = new JSObject();
            result.put("entered", entered);
            call.resolve(result);
        } catch (Exception e) {
            Log.e("VelneNorCapPlugin", "Error entering PiP: " + e.getMessage());
            call.reject("Failed to enter PiP", e);
        }
    }

    @PluginMethod
    public void setAppearance(PluginCall call) {
        // A missing mode falls back to "system", and any value outside the three accepted ones is
        // rejected before the UI is touched.
        String mode = call.getString("mode", "system");
        if (!"system".equals(mode) && !"light".equals(mode) && !"dark".equals(mode)) {
            call.reject("Invalid appearance mode");
            return;
        }
        // Theme changes touch the activity, so they run on the UI thread, and the call resolves
        // only after the preference is saved and applyTheme has run.
        getActivity().runOnUiThread(() -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.themeMode = mode;
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("velnenor.appearance", mode).apply();
            activity.applyTheme();
            call.resolve();
        });
    }

    @PluginMethod
    public synchronized void startNetworkMonitoring(PluginCall call) {
        // A callback that is already registered makes a repeat start succeed without registering a
        // second one.
        if (networkCallback != null) {
            call.resolve();
            return;
        }

        networkManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkManager == null) {
            call.reject("Network monitoring unavailable");
            return;
        }

        // Cleared so that the first event from the new callback carries initial true.
        reportedConnected = null;
        reportedNetwork = null;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                synchronized (VelneNorCapPlugin.this) {
                    // Ignore events from a callback that has since been released
                    if (networkCallback != this) {
                        return;
                    }
                    defaultNetwork = network;
                    reportNetwork(network, true);
                }
            }

            @Override
            public void onLost(Network network) {
                synchronized (VelneNorCapPlugin.this) {
                    // Only the loss of the current default network counts. For example,
                    // onAvailable(A), then onAvailable(B), then onLost(A) is ignored, because
                    // defaultNetwork is already B.
                    if (networkCallback != this || !Objects.equals(defaultNetwork, network)) {
                        return;
                    }
                    defaultNetwork = null;
                    reportNetwork(network, false);
                }
            }
        };

        try {
            // If registration throws, the field is cleared so that a later start can try again
            // instead of being treated as a no-op.
            networkManager.registerDefaultNetworkCallback(networkCallback);
            call.resolve();
        } catch (RuntimeException error) {
            networkCallback = null;
            call.reject("Network monitoring unavailable");
        }
    }

    @PluginMethod
    public void stopNetworkMonitoring(PluginCall call) {
        releaseNetworkMonitoring();
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        // Unregisters before the base class tears down the plugin, so no callback outlives it.
        releaseNetworkMonitoring();
        super.handleOnDestroy();
    }

    /**
     * Shares the monitor with the callbacks. After this returns, a callback that was waiting on
     * the lock sees that networkCallback no longer matches it and returns without reporting.
     */
    private synchronized void releaseNetworkMonitoring() {
        if (networkCallback != null && networkManager != null) {
            networkManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
        defaultNetwork = null;
        reportedNetwork = null;
        reportedConnected = null;
    }

    /**
     * Called only while the monitor is held. A repeat of the same network and state is suppressed.
     * Example: onAvailable(A) reports connected true with initial true, a second onAvailable(A) is
     * skipped, onAvailable(B) reports with initial false, and onLost(B) reports connected false.
     */
    private void reportNetwork(Network network, boolean connected) {
        if (reportedConnected != null && reportedConnected == connected && Objects.equals(reportedNetwork, network)) {
            return;
        }
        JSObject result = new JSObject();
        result.put("connected", connected);
        result.put("initial", reportedConnected == null);
        reportedConnected = connected;
        reportedNetwork = network;
        notifyListeners("networkStatusChanged", result);
    }

    /**
     * Returns a fixed map of feature flags that the web side can check before calling optional
     * native methods.
     */
    @PluginMethod
    public void getNativeCapabilities(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("capacitor_appearance", true);
            result.put("capacitor_device_info", true);
            result.put("runtime_network_events", true);
            result.put("ios_pip", false);
            result.put("android_file_share", true);
            result.put("android_bluetooth_input_name", true);
            result.put("android_audio_input_diagnostics", true);
            result.put("android_input_routes", true);
            result.put("mobile_native_audio", true);
            result.put("mobile_tts_playback_progress", true);
            result.put("android_recording_library", false);
            result.put("android_recording_storage", false);
            result.put("android_recording_auto_save", false);
            result.put("android_recording_clear", false);
            result.put("android_recording_playback", false);
            result.put("android_text_copy", true);
            result.put("android_qr_image_copy", true);
            result.put("mobile_native_campaign_purchase", true);
            result.put("mobile_native_annual_switch", true);
            result.put("ios_qr_scanner", false);
            result.put("android_qr_scanner", true);
            result.put("ios_native_qr_scanner", false);
            result.put("android_native_qr_scanner", true);
            result.put("ios_appsflyer", false);
            result.put("android_appsflyer", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e("VelneNorCapPlugin", "Error getting native capabilities: " + e.getMessage());
            call.reject("Failed to get native capabilities", e);
        }
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        try {
            String base64Data = call.getString("base64Data", null);
            String filename = call.getString("filename", null);
            // A missing filename becomes "export" through sanitizeFilename, and a missing type
            // becomes a generic binary type.
            String mimeType = call.getString("mimeType", "application/octet-stream");
            if (base64Data == null || base64Data.isEmpty()) {
                call.reject("Missing file data");
                return;
            }

            Context context = getContext();
            // Exports go to their own cache subdirectory, apart from clipboard images.
            File shareDir = new File(context.getCacheDir(), "shared_exports");
            if ((!shareDir.exists()) && (!shareDir.mkdirs())) {
                call.reject("Failed to create share cache directory");
                return;
            }

            String safeFilename = sanitizeFilename(filename);
            File outputFile = new File(shareDir, safeFilename);
            byte[] decoded = Base64.decode(base64Data, Base64.DEFAULT);
            // Opened in overwrite mode, so a later export with the same sanitized name replaces
            // the earlier file.
            try (FileOutputStream output = new FileOutputStream(outputFile, false)) {
                output.write(decoded);
            }

            // The authority is the package name plus ".fileprovider"; the file is handed out only
            // as this content URI.
            Uri shareUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                outputFile
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            // The URI is also placed in ClipData so that the read-permission flag covers the
            // stream for the receiving app.
            shareIntent.setClipData(ClipData.newRawUri(safeFilename, shareUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(shareIntent, null);
            // This flag lets startActivity succeed even when the context is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            // Resolves as soon as the chooser is launched, and says nothing about whether the user
            // completed a share.
            JSObject result = new JSObject();
            result.put("shared", true);
            call.resolve(result);
        } catch (IllegalArgumentException error) {
            Log.e("VelneNorCapPlugin", "Invalid share file payload", error);
            call.reject("Invalid file data", error);
        } catch (Exception error) {
            Log.e("VelneNorCapPlugin", "Error sharing file", error);
            call.reject("Failed to share file", error);
        }
    }

    @PluginMethod
    public void copyText(PluginCall call) {
        try {
            String text = call.getString("text", null);
            // Only a missing value is rejected; an empty string is copied as is.
            if (text == null) {
                call.reject("Missing text");
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                call.reject("Clipboard service unavailable");
                return;
            }
            // Replaces the primary clip with a plain-text clip labelled "Velnenor".
            clipboard.setPrimaryClip(ClipData.newPlainText("Velnenor", text));
            JSObject result = new JSObject();
            result.put("copied", true);
            call.resolve(result);
        } catch (Exception error) {
            Log.e("VelneNorCapPlugin", "Error copying text", error);
            call.reject("Failed to copy text", error);
        }
    }

    @PluginMethod
    public void copyImage(PluginCall call) {
        try {
            String base64Data = call.getString("base64Data", null);
            String filename = call.getString("filename", null);
            // Defaults to PNG. The bytes are never checked against this type, and it is passed
            // through unchanged as the clip's MIME type.
            String mimeType = call.getString("mimeType", "image/png");
            if (base64Data == null || base64Data.isEmpty()) {
                call.reject("Missing image data");
                return;
            }

            Context context = getContext();
            // Uses its own cache subdirectory, and a same-named image overwrites the previous one.
            File copyDir = new File(context.getCacheDir(), "clipboard_images");
            if ((!copyDir.exists()) && (!copyDir.mkdirs())) {
                call.reject("Failed to create clipboard cache directory");
                return;
            }

            String safeFilename = sanitizeFilename(filename);
            File outputFile = new File(copyDir, safeFilename);
            byte[] decoded = Base64.decode(base64Data, Base64.DEFAULT);
            try (FileOutputStream output = new FileOutputStream(outputFile, false)) {
                output.write(decoded);
            }

            Uri imageUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                outputFile
            );
            // The clip is labelled with the sanitized filename and carries the content URI, not
            // the image bytes.
            ClipData clip = new ClipData(
                new ClipDescription(safeFilename, new String[]{mimeType}),
                new ClipData.Item(imageUri)
            );
            // The clipboard is looked up only after the file has been written, so if it is
            // unavailable the cached file stays in place.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                call.reject("Clipboard service unavailable");
                return;
            }
            clipboard.setPrimaryClip(clip);

            JSObject result = new JSObject();
            result.put("copied", true);
            call.resolve(result);
        } catch (IllegalArgumentException error) {
            Log.e("VelneNorCapPlugin", "Invalid copy image payload", error);
            call.reject("Invalid image data", error);
        } catch (Exception error) {
            Log.e("VelneNorCapPlugin", "Error copying image", error);
            call.reject("Failed to copy image", error);
        }
    }

    /**
     * Keeps only the last path segment, so the file stays inside the chosen cache subdirectory. It
     * then replaces reserved and control characters with underscores and trims the result. For
     * example, "dir/b:c?.png" becomes "b:c?.png" and then "b_c_.png", while null or an all-space
     * name becomes "export".
     */
    private String sanitizeFilename(String value) {
        String source = value == null ? "export" : new File(value).getName();
        String safe = source.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() ? "export" : safe;
    }

    @PluginMethod
    public void getLocale(PluginCall call) {
        Log.i("VelneNorCapPlugin", "getLocale called");
        try {
            Context context = getContext();
            // Returns only the country part of the current configuration's locale, so "US" for an
            // en_US locale, or an empty string if the locale has no country.
            String countryCode = context.getResources().getConfiguration().locale.getCountry();
            JSObject result = new JSObject();
            result.put("locale", countryCode);
            Log.i("VelneNorCapPlugin", "getLocale result: " + result);
            call.resolve(result);
        } catch (Exception e) {
            Log.e("VelneNorCapPlugin", "Error getting locale: " + e.getMessage());
            call.reject("Failed to get locale", e);
        }
    }

    @PluginMethod
    public void getPlatform(PluginCall call) {
        Log.i("VelneNorCapPlugin", "getPlatform called");
        try {
            JSObject result = new JSObject();
            // The platform value is the constant "normal" on every call.
            result.put("platform", "normal");
            Log.i("VelneNorCapPlugin", "getPlatform result: normal");
            call.resolve(result);
        } catch (Exception e) {
            Log.e("VelneNorCapPlugin", "Error getting platform: " + e.getMessage());
            call.reject("Failed to get platform", e);
        }
    }

    @PluginMethod
    public void isPictureInPictureSupported(PluginCall call) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            // Reports support only when an activity exists and the device declares the
            // picture-in-picture system feature.
            boolean supported = activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            JSObject result = new JSObject();
            result.put("supported", supported);
            call.resolve(result);
        } catch (Exception e) {
            Log.e("VelneNorCapPlugin", "Error checking PiP support: " + e.getMessage());
            call.reject("Failed to check PiP support", e);
        }
    }

    @PluginMethod
    public void syncPictureInPictureState(PluginCall call) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            boolean supported = activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            // When the feature is unsupported nothing is stored, and the call still resolves with
            // supported false.
            if (supported && activity != null) {
                boolean autoEnterEnabled = call.getBoolean("autoEnterEnabled", false);
                boolean translationActive = call.getBoolean("translationActive", false);
                String textDisplayMode = call.getString("textDisplayMode", "mixed");
                // The size defaults to 16 when absent and is raised to at least 12 below; for
                // example, 10 becomes 12 and 18 stays 18.
                float fontSizeSp = call.getDouble("fontSizeSp", 16.0).floatValue();
                String timestampText = call.getString("timestampText", "");
                String sourceText = call.getString("sourceText", "");
                String targetText = call.getString("targetText", "");
                // These fields are written on the calling thread, and only the parameter update is
                // handed to the UI thread.
                activity.autoEnterEnabled = autoEnterEnabled;
                activity.translationActive = translationActive;
                activity.dialogMode = textDisplayMode != null ? textDisplayMode : "mixed";
                activity.textSizeSp = Math.max(12f, fontSizeSp);
                activity.titleText = timestampText != null ? timestampText.trim() : "";
                activity.messageText = sourceText != null ? sourceText.trim() : "";
                activity.contentText = targetText != null ? targetText.trim() : "";
                // The update is queued rather than awaited, so the call resolves before the new
                // parameters are applied.
                activity.runOnUiThread(activity::applyPictureInPictureParams);
            }
            JSObject result = new JSObject();
            result.put("supported", supported);
            call.resolve(result);
        } catch (Exception e) {
            Log.e("VelneNorCapPlugin", "Error syncing PiP state: " + e.getMessage());
            call.reject("Failed to sync PiP state", e);
        }
    }
}
