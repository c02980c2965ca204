package com.velnenor.ai;

import app.audio.DeviceChangeCallback;
import app.audio.AudioRouteReceiver;
import app.audio.BluetoothHeadsetListener;
import app.audio.DeviceTask;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Capacitor plugin that lists audio devices, reports device changes and routes audio input and output.
 * Supports: Wired Headset, USB Headset, Bluetooth Headset (A2DP / SCO / LE)
 */
@CapacitorPlugin(
    name = "AudioDevice",
    permissions = @Permission(
        alias = "bluetoothName",
        strings = {Manifest.permission.BLUETOOTH_CONNECT}
    )
)
public class AudioDevicePlugin extends Plugin {
    
    private static final String TAG = "AudioDevicePlugin";
    private static final String EVENT_AUDIO_DEVICE_CHANGED = "audioDeviceChanged";
    
    private AudioManager audioManager;
    private AudioDeviceCallback audioDeviceCallback;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private Handler mainHandler;
    private AndroidInputRoutes inputRoutes;
    
    private boolean isListening = false;
    private List<JSObject> previousDevices = new ArrayList<>();
    
    /**
     * Loads the plugin and initializes Android system services.
     * Called automatically by Capacitor when the plugin is loaded.
     */
    @Override
    public void load() {
        super.load();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        inputRoutes = new AndroidInputRoutes(audioManager);
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Starts listening for audio device connection/disconnection events.
     * Registers hardware callbacks and broadcast receivers to monitor device changes.
     * 
     * @param call The plugin call from JavaScript
     */
    @PluginMethod
    public void startListening(PluginCall call) {
        // Calling this a second time resolves without registering the listeners again.
        if (isListening) {
            call.resolve();
            return;
        }
        
        try {
            // Store initial devices
            previousDevices = getCurrentDevices();
            
            // Register audio device callback
            registerAudioDeviceCallback();
            
            // Register headset plug receiver
            registerHeadsetReceiver();
            
            // Register Bluetooth receiver
            registerBluetoothReceiver();
            
            isListening = true;
            Log.d(TAG, "Started listening for audio device changes");
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start listening", e);
            call.reject("Failed to start listening: " + e.getMessage());
        }
    }
    
    /**
     * Stops listening for audio device changes and unregisters all listeners.
     * 
     * @param call The plugin call from JavaScript
     */
    @PluginMethod
    public void stopListening(PluginCall call) {
        if (!isListening) {
            call.resolve();
            return;
        }
        
        try {
            cleanup();
            // Cleared after cleanup, so stopping again, or destroying the plugin later, does not
            // unregister twice.
            isListening = false;
            previousDevices.clear();
            Log.d(TAG, "Stopped listening for audio device changes");
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop listening", e);
            call.reject("Failed to stop listening: " + e.getMessage());
        }
    }
    
    /**
     * Gets all currently connected audio input and output devices.
     * Resolves with a "devices" array containing the audio device information.
     * 
     * @param call The plugin call from JavaScript
     */
    @PluginMethod
    public void getAudioDevices(PluginCall call) {
        try {
            List<JSObject> devices = getCurrentDevices();
            JSObject result = new JSObject();
            result.put("devices", new JSArray(devices));
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get audio devices", e);
            call.reject("Failed to get audio devices: " + e.getMessage());
        }
    }

    /**
     * Resolves with the name of the single connected Bluetooth headset, or null.
     * Requests BLUETOOTH_CONNECT first when asked to and the permission is missing.
     */
    @PluginMethod
    public void getBluetoothInputName(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when the caller asks for it and the startup flag is
            // not set; otherwise this resolves now, and because the permission is missing the name
            // comes back null.
            if (Boolean.TRUE.equals(call.getBoolean("requestPermission", false)) && !AudioStartupActivity.bluetoothPermissionHandled) {
                requestPermissionForAlias("bluetoothName", call, "bluetoothNamePermissionResult");
            } else {
                resolveBluetoothInputName(call);
            }
            return;
        }
        resolveBluetoothInputName(call);
    }

    @PermissionCallback
    private void bluetoothNamePermissionResult(PluginCall call) {
        resolveBluetoothInputName(call);
    }

    private void resolveBluetoothInputName(PluginCall call) {
        String name = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                JSObject result = new JSObject();
                result.put("name", JSONObject.NULL);
                call.resolve(result);
                return;
            }
            // bluetoothHeadset is set only through setBluetoothHeadset, so the first call with no
            // proxy starts a connection and answers null; a later call can report the name.
            if (bluetoothHeadset == null) {
                connectBluetoothHeadsetService();
                JSObject result = new JSObject();
                result.put("name", JSONObject.NULL);
                call.resolve(result);
                return;
            }
            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            // A name is reported only when exactly one headset is connected; zero or several give
            // null.
            if (devices.size() == 1) {
                BluetoothDevice device = devices.get(0);
                // getAlias exists only from API 30; a null or blank alias falls back to the
                // Bluetooth name.
                if (Build.VERSION.SDK_INT >= 30) {
                    name = device.getAlias();
                }
                if (name == null || name.trim().isEmpty()) {
                    name = device.getName();
                }
            }
        } catch (SecurityException ignored) {
        }
        JSObject result = new JSObject();
        result.put("name", name == null ? JSONObject.NULL : name);
        call.resolve(result);
    }
    
    /**
     * Always resolves with a null "device"; no native input device is reported.
     * 
     * @param call The plugin call from JavaScript
     */
    @PluginMethod
    public void getCurrentInputDevice(PluginCall call) {
        JSObject result = new JSObject();
        result.put("device", JSONObject.NULL);
        call.resolve(result);
    }


    /** Returns a snapshot of versions, permissions, audio mode, SCO state and device types for diagnostics. */
    @PluginMethod
    public void getInputDiagnostics(PluginCall call) {
        try {
            JSObject diag = new JSObject();
            diag.put("sdk", Build.VERSION.SDK_INT);
            diag.put("os_version", Build.VERSION.RELEASE);
            diag.put("model", Build.MODEL);
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            diag.put("webview_version", webView == null ? JSONObject.NULL : webView.versionName);
            // getPackageInfo can throw for the own package name; that would reject the whole
            // diagnostics call through the outer catch.
            diag.put("app_version", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
            diag.put("microphone_permission", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            diag.put("bluetooth_legacy_permission", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
            // Below API 31 this runtime permission does not exist, so it is reported as granted.
            diag.put("bluetooth_connect_permission", Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
            diag.put("bluetooth_startup_handled", AudioStartupActivity.bluetoothPermissionHandled);
            diag.put("audio_mode", audioManager.getMode());
            diag.put("bluetooth_sco_on", audioManager.isBluetoothScoOn());
            diag.put("bluetooth_sco_state", bluetoothScoState());

            JSArray inputTypes = new JSArray();
            JSArray outputTypes = new JSArray();
            // Raw AudioDeviceInfo type constants are sent, not the names from mapDeviceType.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) inputTypes.put(device.getType());
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) outputTypes.put(device.getType());
            diag.put("input_types", inputTypes);
            diag.put("output_types", outputTypes);

            // getCommunicationDevice exists only from API 31; older versions report null.
            AudioDeviceInfo communicationDevice = Build.VERSION.SDK_INT >= 31 ? audioManager.getCommunicationDevice() : null;
            diag.put("communication_output_type", communicationDevice == null ? JSONObject.NULL : communicationDevice.getType());
            try {
                // Counts active recordings and keeps at most 8 of their input device types.
                JSArray recordingTypes = new JSArray();
                int count = 0;
                int silenced = 0;
                for (AudioRecordingConfiguration recording : audioManager.getActiveRecordingConfigurations()) {
                    count++;
                    AudioDeviceInfo device = recording.getAudioDevice();
                    // The count includes every recording while the list is capped at 8 entries; a
                    // recording with no device is listed as TYPE_UNKNOWN.
                    if (recordingTypes.length() < 8) recordingTypes.put(device == null ? AudioDeviceInfo.TYPE_UNKNOWN : device.getType());
                    if (Build.VERSION.SDK_INT >= 29 && recording.isClientSilenced()) silenced++;
                }
                diag.put("recording_count", count);
                diag.put("recording_input_types", recordingTypes);
                // isClientSilenced exists only from API 29, so the count is null below that.
                diag.put("recording_silenced_count", Build.VERSION.SDK_INT >= 29 ? silenced : JSONObject.NULL);
                diag.put("recording_snapshot_status", "available");
            } catch (Exception ignored) {
                diag.put("recording_snapshot_status", "unavailable");
            }
            call.resolve(diag);
        } catch (Exception ignored) {
            // The rejection carries a fixed message without the exception text.
            call.reject("Audio input diagnostics unavailable");
        }
    }

    /** Resolves with the input route state reported by the route manager. */
    @PluginMethod
    public void getInputRoutes(PluginCall call) {
        try {
            call.resolve(inputRoutes.list());
        } catch (Exception e) {
            call.reject("Cannot enumerate input routes", e);
        }
    }

    @PluginMethod
    public void applyInputRoute(PluginCall call) {
        // Without an id the route is released, optionally after capture has stopped;
        // with an id a pending SCO connection is waited for first.
        if (call.getString("id", null) == null && Boolean.TRUE.equals(call.getBoolean("waitForCaptureStop", false))) {
            // Deadline is 3 seconds on the elapsed-realtime clock, which keeps counting through
            // deep sleep and ignores wall-clock changes.
            awaitCaptureStop(call, SystemClock.elapsedRealtime() + 3_000);
            return;
        }
        if (call.getString("id", null) != null) {
            awaitInitialScoConnection(call, SystemClock.elapsedRealtime() + 3_000);
            return;
        }
        // Reached only with no id and no waitForCaptureStop, so the route is released without
        // waiting for capture to stop.
        applyInputRouteNow(call);
    }

    private void awaitCaptureStop(PluginCall call, long deadline) {
        try {
            final boolean captureStopped;
            synchronized (inputRoutes) {
                // MODE_NORMAL is taken to mean capture has stopped; the mode is read under the
                // same lock that guards route changes.
                captureStopped = audioManager.getMode() == AudioManager.MODE_NORMAL;
            }
            if (!captureStopped) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    call.reject("Microphone capture did not finish stopping");
                } else {
                    // The original deadline is handed on rather than recomputed, so every repeated
                    // poll shares one 3-second budget: at 50 ms per poll that is about 60 attempts
                    // before rejecting.
                    mainHandler.postDelayed(new DeviceTask(this, call, deadline, 2), 50L);
                }
                return;
            }
            applyInputRouteNow(call);
        } catch (Exception e) {
            call.reject("Cannot confirm microphone capture stop", e);
        }
    }

    private void awaitInitialScoConnection(PluginCall call, long deadline) {
        try {
            // Any state other than CONNECTING, including -1 when no state broadcast exists,
            // applies the route right away.
            if (bluetoothScoState() != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                applyInputRouteNow(call);
                return;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                call.reject("Initial Bluetooth connection did not finish");
            } else {
                // The original deadline is handed on, so waiting for SCO never runs past 3 seconds
                // after applyInputRoute was called.
                mainHandler.postDelayed(new DeviceTask(this, call, deadline, 0), 50L);
            }
        } catch (Exception e) {
            call.reject("Cannot confirm initial Bluetooth connection", e);
        }
    }

    private void awaitInputRouteRelease(PluginCall call, long deadline) {
        try {
            boolean routeMayStillBeReleasing = false;
            // Read outside the lock because it only queries a sticky broadcast and touches no
            // route state.
            int scoState = bluetoothScoState();
            synchronized (inputRoutes) {
                // The routes keep polling while SCO is still on, connected or connecting, and clear
                // their release latch only once release is confirmed, under the same lock.
                routeMayStillBeReleasing = !inputRoutes.released(scoState);
            }
            if (routeMayStillBeReleasing) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    call.reject("Bluetooth input route did not finish releasing");
                } else {
                    // The original deadline is handed on; release is polled every 50 ms until it
                    // finishes or the 3-second budget runs out.
                    mainHandler.postDelayed(new DeviceTask(this, call, deadline, 1), 50L);
                }
                return;
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Cannot confirm input route release", e);
        }
    }

    private int bluetoothScoState() {
        // A null receiver registers nothing and returns the last sticky SCO state broadcast; -1
        // means no such broadcast has been sent yet.
        Intent state = getContext().registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        return state == null ? -1 : state.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
    }

    // These static entry points run the private poll steps with the deadline unchanged.
    public static void runAwaitCaptureStop(AudioDevicePlugin plugin, PluginCall call, long deadline) {
        plugin.awaitCaptureStop(call, deadline);
    }

    public static void runAwaitInitialScoConnection(AudioDevicePlugin plugin, PluginCall call, long deadline) {
        plugin.awaitInitialScoConnection(call, deadline);
    }

    public static void runAwaitInputRouteRelease(AudioDevicePlugin plugin, PluginCall call, long deadline) {
        plugin.awaitInputRouteRelease(call, deadline);
    }

    @Override
    public void notifyListeners(String eventName, JSObject data) {
        super.notifyListeners(eventName, data);
    }

    public static Handler getMainHandler(AudioDevicePlugin plugin) { return plugin.mainHandler; }
    public static void triggerDeviceChange(AudioDevicePlugin plugin) { plugin.handleDeviceChange(); }
    public static void setBluetoothHeadset(AudioDevicePlugin plugin, BluetoothHeadset headset) {
        // A proxy arriving after cleanup is closed, not kept.
        if (headset != null && plugin.bluetoothServiceListener == null) BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
        else plugin.bluetoothHeadset = headset;
    }
    // A null id matches no device.
    public static boolean matchesDeviceId(String id, JSObject device) { return id != null && id.equals(device.getString("id", null)); }
    public static void markAsOutput(JSObject device) { device.put("isOutput", true); }

    private void applyInputRouteNow(PluginCall call) {
        try {
            String id = call.getString("id", null);
            // Only the release path reads the current SCO state; with an id the route manager
            // receives -1.
            int scoState = id == null ? bluetoothScoState() : -1;

            inputRoutes.apply(id, scoState);

            if (id == null) {
                // Releasing resolves only after SCO is confirmed down or the deadline passes;
                // selecting a route resolves as soon as it is applied.
                awaitInputRouteRelease(call, SystemClock.elapsedRealtime() + 3_000);
            } else {
                call.resolve();
            }
        } catch (Exception e) {
            call.reject("Cannot apply input route", e);
        }
    }

    /**
     * Reports whether the input route for the given id is ready.
     */
    @PluginMethod
    public void isInputRouteReady(PluginCall call) {
        try {
            String id = call.getString("id", null);
            JSObject result = new JSObject();
            result.put("ready", inputRoutes.ready(id));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Cannot confirm input route", e);
        }
    }
    
    /**
     * Routes audio output to a specific device.
     * Supports built-in earpiece, speaker, wired/USB headsets and Bluetooth SCO/A2DP;
     * on Android 12+ any output device is selected as the communication device.
     *
     * @param call The plugin call from JavaScript with "deviceId" parameter.
     *             Empty, "default", or null resets the output route.
     */
    @PluginMethod
    public void setOutputDevice(PluginCall call) {
        try {
            String requestedId = call.getString("deviceId", null);

            // Null, blank or "default" resets the route and resolves with a null device instead of
            // rejecting.
            if (requestedId == null || requestedId.trim().isEmpty() || "default".equals(requestedId)) {
                resetOutputRoute();
                JSObject result = new JSObject();
                result.put("device", JSONObject.NULL);
                call.resolve(result);
                return;
            }

            AudioDeviceInfo target = findOutputDeviceById(requestedId);
            if (target == null) {
                call.reject("Output device not found: " + requestedId);
                return;
            }

            routeToDevice(target);
            JSObject result = new JSObject();
            // The returned device is always marked output-only, even when the same id also appears
            // as an input.
            result.put("device", audioDeviceInfoToJSObject(target, false, true));
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set output device", e);
            call.reject("Failed to set output device: " + e.getMessage());
        }
    }

    private AudioDeviceInfo findOutputDeviceById(String deviceId) {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Ids are compared as the decimal string of getId, the same form
            // audioDeviceInfoToJSObject sends to JavaScript.
            if (deviceId.equals(String.valueOf(device.getId()))) return device;
        }
        return null;
    }

    private void routeToDevice(AudioDeviceInfo device) {
        int type = device.getType();
        // Communication mode is set first; then every earlier route is cleared, so switching
        // devices never stacks a previous speakerphone or SCO route.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 every output type goes through setCommunicationDevice and the switch
            // below is skipped; a false result becomes an exception that setOutputDevice turns
            // into a rejection.
            if (!audioManager.setCommunicationDevice(device)) {
                throw new IllegalStateException("setCommunicationDevice returned false");
            }
            return;
        }

        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                audioManager.setSpeakerphoneOn(true);
                return;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            // These types need no extra call here, because speakerphone and SCO were already
            // turned off above.
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            // On older versions A2DP output is also handled by starting SCO.
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                return;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)) {
                    throw new IllegalStateException("BLE output routing requires Android 12+ exact routing");
                }
                throw new IllegalStateException("Unsupported output device type: " + type);
        }
    }

    private void resetOutputRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        // The mode returns to NORMAL only after every route has been cleared.
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Maps Android AudioDeviceInfo type constants to string identifiers.
     *
     * @param deviceType The AudioDeviceInfo.TYPE_* constant value
     * @return String identifier for the device type (e.g., "wired_headset", "bluetooth_sco")
     */
    private String mapDeviceType(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "builtin_earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "builtin_speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired_headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "wired_headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth_sco";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "bluetooth_a2dp";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "usb_headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "usb_device";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return "bluetooth_le";
                }
                return "unknown";
            default:
                return "unknown";
        }
    }
    
    /**
     * Converts an Android AudioDeviceInfo object to a JSObject.
     * Extracts device ID, name, type, and input/output capabilities.
     *
     * @param deviceInfo The Android audio device information
     * @param isInput    Whether this device can be used for audio input
     * @param isOutput   Whether this device can be used for audio output
     * @return JSObject representation of the audio device
     */
    private JSObject audioDeviceInfoToJSObject(AudioDeviceInfo deviceInfo, boolean isInput, boolean isOutput) {
        JSObject device = new JSObject();
        
        // The id is the decimal string of getId; output lookup and change detection both match on
        // this string.
        device.put("id", String.valueOf(deviceInfo.getId()));
        device.put("name", getDeviceName(deviceInfo));
        device.put("type", mapDeviceType(deviceInfo.getType()));
        device.put("isInput", isInput);
        device.put("isOutput", isOutput);
        
        return device;
    }
    
    /**
     * Gets a user-friendly name for an audio device.
     * Uses product name if available, otherwise falls back to device type name.
     *
     * @param deviceInfo The Android audio device information
     * @return User-friendly device name (e.g., "Wired Headset", "USB Device")
     */
    private String getDeviceName(AudioDeviceInfo deviceInfo) {
        CharSequence productName = deviceInfo.getProductName();
        // An empty product name counts as missing and falls back to the type name.
        if (productName != null && productName.length() > 0) {
            return productName.toString();
        }
        
        return getDeviceTypeName(deviceInfo.getType());
    }
    
    /**
     * Gets a human-readable name for an Android AudioDeviceInfo type constant.
     * Used as fallback when product name is not available.
     *
     * @param deviceType The AudioDeviceInfo.TYPE_* constant value
     * @return Human-readable device type name (e.g., "Wired Headset", "USB Device")
     */
    private String getDeviceTypeName(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in Microphone";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Built-in Earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Built-in Speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired Headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired Headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB Headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB Device";
            default:
                return "Audio Device";
        }
    }
    
    /**
     * Gets a list of the currently connected audio input and output devices.
     * A device reported both as input and as output appears once with both flags set.
     *
     * @return List of JSObject containing connected devices
     */
    private List<JSObject> getCurrentDevices() {
        List<JSObject> devices = new ArrayList<>();
        
        // Inputs are listed first, so a device present in both lists keeps its input entry,
        // including its name and type.
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            devices.add(audioDeviceInfoToJSObject(deviceInfo, true, false));
        }

        // Outputs already listed as inputs are marked as outputs too; the rest are added as output-only.
        for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            String deviceId = String.valueOf(deviceInfo.getId());
            // For example, an input and an output that both have id "7" produce one entry with
            // isInput and isOutput both true; deviceId is never null because it comes from
            // String.valueOf.
            boolean alreadyInput = devices.stream().anyMatch(device -> matchesDeviceId(deviceId, device));
            if (!alreadyInput) {
                devices.add(audioDeviceInfoToJSObject(deviceInfo, false, true));
            } else {
                devices.stream()
                    .filter(device -> matchesDeviceId(deviceId, device))
                    .findFirst()
                    .ifPresent(AudioDevicePlugin::markAsOutput);
            }
        }
        
        return devices;
    }
    
    /**
     * Registers audio device callback for detecting device connect/disconnect events.
     */
    private void registerAudioDeviceCallback() {
        audioDeviceCallback = new DeviceChangeCallback(0, this);
        
        // Passing mainHandler delivers device callbacks on the main thread.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler);
    }
    
    /**
     * Registers broadcast receiver for headset plug/unplug events.
     * Monitors wired headset hardware state changes.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new AudioRouteReceiver(this, 0);
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        getContext().registerReceiver(headsetReceiver, filter);
    }
    
    private BluetoothHeadset bluetoothHeadset;

    /**
     * Registers broadcast receiver for Bluetooth device connection/disconnection events.
     * Monitors Bluetooth headset connection and audio state changes.
     */
    private void registerBluetoothReceiver() {
        // A missing permission is only logged; the receiver is still registered and the proxy is
        // still requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "BLUETOOTH_CONNECT permission not granted");
        }

        // Receives headset connection, headset audio state and ACL connection changes.
        bluetoothReceiver = new AudioRouteReceiver(this, 1);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        getContext().registerReceiver(bluetoothReceiver, filter);

        // getProfileProxy returns before the proxy exists, so bluetoothHeadset can stay null for
        // some time after listening starts.
        connectBluetoothHeadsetService();
    }

    private void connectBluetoothHeadsetService() {
        @SuppressWarnings("deprecation")
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // One proxy is asked for until cleanup; resolveBluetoothInputName calls this again every
        // time the proxy is still null.
        if (btAdapter == null || bluetoothServiceListener != null) return;

        bluetoothServiceListener = new BluetoothHeadsetListener(this);

        btAdapter.getProfileProxy(getContext(), bluetoothServiceListener, BluetoothProfile.HEADSET);
    }
    private BluetoothProfile.ServiceListener bluetoothServiceListener;
    
    /**
     * Handles device change events by comparing current device list with previous state.
     * Thread-safe synchronized method that detects connected/disconnected devices.
     * Updates the previous devices list and notifies listeners of changes.
     */
    private synchronized void handleDeviceChange() {
        List<JSObject> currentDevices = getCurrentDevices();
        
        for (JSObject device : currentDevices) {
            String deviceId = device.getString("id", null);
            boolean wasPresent = previousDevices.stream().anyMatch(d -> matchesDeviceId(deviceId, d));
            if (!wasPresent) {
                // All "connected" events for one change are sent before any "disconnected" event,
                // each carrying the full current list.
                notifyDeviceChange("connected", device, currentDevices);
            }
        }
        
        for (JSObject device : previousDevices) {
            String deviceId = device.getString("id", null);
            boolean stillPresent = currentDevices.stream().anyMatch(d -> matchesDeviceId(deviceId, d));
            if (!stillPresent) {
                // A disconnected device is reported with the object from the previous snapshot,
                // since it is absent from the current one.
                notifyDeviceChange("disconnected", device, currentDevices);
            }
        }
        
        // The snapshot is replaced, not merged, so the next change is compared against exactly
        // what is present now.
        previousDevices = currentDevices;
    }
    
    /**
     * Notifies JavaScript listeners of audio device change events.
     * Sends event details including change type, device info, and available devices list.
     *
     * @param changeType       Type of change: "connected" or "disconnected"
     * @param device           The device that changed state
     * @param availableDevices Complete list of currently available audio devices
     */
    private void notifyDeviceChange(String changeType, JSObject device, List<JSObject> availableDevices) {
        JSObject eventData = new JSObject();
        eventData.put("changeType", changeType);
        eventData.put("device", device);
        eventData.put("availableDevices", new JSArray(availableDevices));
        
        Log.d(TAG, "Device " + changeType + ": " + device.getString("name", null));
        
        notifyListeners(EVENT_AUDIO_DEVICE_CHANGED, eventData);
    }
    
    /**
     * Releases the input route and unregisters the audio device callback, the broadcast receivers
     * and the Bluetooth headset proxy.
     * Called when stopping listening or plugin destruction.
     */
    private void cleanup() {
        try {
            // The input route is released first, and any failure is ignored so the callback,
            // receivers and proxy are still unregistered.
            if (inputRoutes != null) synchronized(inputRoutes) { inputRoutes.apply(null, -1); }
        } catch (Exception ignored) {}

        if (audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        if (headsetReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered; that is ignored so
            // cleanup can continue.
            try {
                getContext().unregisterReceiver(headsetReceiver);
            } catch (Exception e) {
                // Ignore
            }
            headsetReceiver = null;
        }
        if (bluetoothReceiver != null) {
            try {
                getContext().unregisterReceiver(bluetoothReceiver);
            } catch (Exception e) {
                // Ignore
            }
            bluetoothReceiver = null;
        }
        // The proxy is closed if one was received; one that arrives after cleanup is closed when it
        // arrives.
        bluetoothServiceListener = null;
        if (bluetoothHeadset != null) {
            @SuppressWarnings("deprecation")
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            }
            bluetoothHeadset = null;
        }
    }
    
    /**
     * Handles plugin destruction by cleaning up resources.
     * Called automatically by Capacitor when the plugin is destroyed.
     */
    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Cleanup also runs when not listening: a name lookup or an input route may hold the proxy
        // or the communication route.
        cleanup();
    }
}
