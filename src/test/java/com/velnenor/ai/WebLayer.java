package com.velnenor.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import androidx.core.view.WindowCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import com.velnenor.ai.audio.PcmFrames;
import org.robolectric.RuntimeEnvironment;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer: starts the app as the launcher does and sends it calls, one JSON object a
 * line, printing every answer and event as a JSON line. Run it with
 * {@code mvn -q test -Dtest=WebLayer -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=calls.jsonl}.
 * The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayer implements Bridge.WebLayer {
    private static final long TIMEOUT_MS = 30_000;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Bridge bridge;
    /** Every binary message the page received, as {plugin, binary:{captureId, sequence, sampleRate, bytes}}. */
    public final List<JSONObject> binary = new CopyOnWriteArrayList<>();
    /** Every event the plugins sent, as {plugin, event, data}. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Whether the system starts the services the app asks for (a test may turn it off). */
    public boolean systemStartsServices = true;
    /** Whether the user answers save dialogs (a test may turn it off and answer them itself). */
    public boolean userAnswersSaveDialogs = true;
    /** The local file the user picks in the next save dialog; null backs out of it. */
    public File pick;
    /** The permissions the user allows when asked; the rest are denied. */
    public final Set<String> granted = new HashSet<>();
    private PrintStream out;
    private final Map<PluginCall, JSONObject> answers = new ConcurrentHashMap<>();
    /** The services the system runs for the app, by class name. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Starts the app as the launcher does and attaches to its bridge. */
    public static WebLayer start() {
        WebLayer web = new WebLayer();
        web.launch();
        return web;
    }

    private void launch() {
        AudioHardware.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AudioStartupActivity> startup =
                Robolectric.buildActivity(AudioStartupActivity.class, launcher).setup();
        activity = null;
        Intent forwarded = nextActivity(startup.get());
        if (forwarded == null) {
            // The trampoline asked for a permission first; the user answers as granted says.
            answerPermissionRequest(startup.get());
            forwarded = nextActivity(startup.get());
        }
        controller = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        bridge.webLayer = this;
        // The page binds to the app's PCM channel once the app is up.
        WebViewCompat.WebMessageListener pcm = WebViewMessages.LISTENERS.get("velnenorPcm");
        if (pcm != null) {
            pcm.onPostMessage(bridge.getWebView(), new WebMessageCompat("{\"kind\":\"bind\"}"), PAGE, true, new Page(pcm));
        }
    }

    private static final Uri PAGE = Uri.parse("https://localhost");

    /** The page's end of the PCM channel: prints each binary message and acknowledges its frames. */
    private final class Page extends JavaScriptReplyProxy {
        private final WebViewCompat.WebMessageListener channel;

        Page(WebViewCompat.WebMessageListener channel) {
            this.channel = channel;
        }

        @Override
        public void postMessage(String message) {
        }

        @Override
        public void postMessage(byte[] message) {
            // The header: marker, sequence of the last frame, capture time, sample rate, channels,
            // level, then the capture id; the PCM starts at the next multiple of 8 bytes.
            ByteBuffer header = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            long sequence = header.getLong(4);
            int sampleRate = header.getInt(20);
            int idLength = header.getInt(36);
            String captureId = new String(message, 40, idLength, StandardCharsets.UTF_8);
            int bytes = message.length - ((40 + 7 + idLength) & ~7);
            JSONArray sequences = new JSONArray();
            for (long first = sequence - bytes / (PcmFrames.SAMPLES * 2) + 1; first <= sequence; first++) {
                sequences.put(first);
            }
            try {
                JSONObject line = new JSONObject().put("plugin", "MobileAudio").put("binary", new JSONObject()
                        .put("captureId", captureId).put("sequence", sequence).put("sampleRate", sampleRate).put("bytes", bytes));
                binary.add(line);
                print(line);
                String ack = new JSONObject().put("kind", "ack").put("captureId", captureId).put("sequences", sequences).toString();
                channel.onPostMessage(bridge.getWebView(), new WebMessageCompat(ack), PAGE, true, this);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the given one started, skipping permission requests. */
    private static Intent nextActivity(Activity from) {
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null;) {
            if (started.getComponent() != null) {
                return started;
            }
        }
        return null;
    }

    @Override
    public void onResponse(PluginCall call, JSObject success, JSObject error) {
        JSONObject line = new JSONObject();
        try {
            line.put("plugin", call.getPluginId()).put("method", call.getMethodName());
            line.put(success != null ? "resolve" : "reject", success != null ? success : error);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        answers.putIfAbsent(call, line);
        print(line);
    }

    @Override
    public void onEvent(String pluginId, String eventName, JSObject data) {
        JSONObject line = new JSONObject();
        try {
            line.put("plugin", pluginId).put("event", eventName).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        events.add(line);
        print(line);
    }

    private void print(JSONObject line) {
        if (out != null) {
            synchronized (out) {
                out.println(line);
            }
        }
    }

    /**
     * Delivers one call through the bridge and waits, with the clock running, until it settles.
     * Returns {plugin, method, resolve|reject}, or {plugin, method, timeout:true}.
     */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return await(send(plugin, method, options));
    }

    /** Delivers one call through the bridge without waiting for its answer. */
    public PluginCall send(String plugin, String method, JSONObject options) throws Exception {
        PluginCall call = new PluginCall(bridge, plugin, method, new JSObject(options.toString()));
        bridge.callPluginMethod(plugin, method, call);
        return call;
    }

    /** Waits, with the clock running, until the call settles; see call. */
    public JSONObject await(PluginCall call) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!answers.containsKey(call) && System.currentTimeMillis() < deadline) {
            idle(10);
            if (!answers.containsKey(call)) {
                Thread.sleep(2);
            }
        }
        JSONObject answer = answers.get(call);
        if (answer == null) {
            answer = new JSONObject().put("plugin", call.getPluginId()).put("method", call.getMethodName()).put("timeout", true);
            print(answer);
        }
        return answer;
    }

    /** Waits, with the clock running, for an event of the plugin whose data holds key=value. */
    public JSONObject awaitEvent(String eventName, String key, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject event : events) {
                JSONObject data = event.getJSONObject("data");
                if (eventName.equals(event.getString("event")) && value.equals(data.opt(key))) {
                    return event;
                }
            }
            idle(10);
            Thread.sleep(2);
        }
        throw new AssertionError("No " + eventName + " event with " + key + "=" + value + " in " + events);
    }

    /**
     * Runs the main looper's due work and lets the clock move on by the given time. As the system
     * would, it also answers permission requests and starts and stops the services the app asks for.
     */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (activity != null) {
            answerPermissionRequest(activity);
            answerSaveDialog();
            if (activity.isInPictureInPictureMode() != inPictureInPicture) {
                // The system reports the window's move into (or out of) picture-in-picture.
                inPictureInPicture = !inPictureInPicture;
                activity.onPictureInPictureModeChanged(inPictureInPicture, activity.getResources().getConfiguration());
                printScreen();
            }
        }
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // A newly registered callback is told about the current default network.
            if (toldNetwork.add(callback) && networkOn) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; systemStartsServices && (next = shadowOf(app).getNextStartedService()) != null;) {
            Intent started = next;
            ServiceController<? extends Service> service = services.computeIfAbsent(
                    started.getComponent().getClassName(), name -> Robolectric.buildService(serviceClass(name), started).create());
            service.withIntent(started).startCommand(0, 1);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null;) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the latest permission request as the user would: allows what granted holds. */
    private void answerPermissionRequest(Activity asked) {
        ShadowActivity.PermissionsRequest request = shadowOf(asked).getLastRequestedPermission();
        if (request == null || request == handledRequest) {
            return;
        }
        handledRequest = request;
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (granted.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(app).denyPermissions(permission);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // Delivered the way the system does, which also ends the activity's pending request.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, asked, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private ShadowActivity.PermissionsRequest handledRequest;
    private boolean inPictureInPicture;
    private boolean networkOn = true;
    private final Set<ConnectivityManager.NetworkCallback> toldNetwork = new HashSet<>();

    /** Answers an open save dialog as the user does: a document that lands in pick, or backs out. */
    private void answerSaveDialog() {
        ShadowActivity.IntentForResult open = shadowOf(activity).peekNextStartedActivityForResult();
        if (!userAnswersSaveDialogs || open == null || !Intent.ACTION_CREATE_DOCUMENT.equals(open.intent.getAction())) {
            return;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        if (pick == null) {
            shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + pick.getName());
        try {
            shadowOf(activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(pick));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pick = null;
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(document));
    }

    /** Takes the phone off its network, or brings it back, telling each registered callback. */
    public void network(boolean on) {
        idle(10);
        networkOn = on;
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (on) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        idle(10);
    }

    /** Switches the phone's night mode and tells the activity of the new configuration. */
    public void night(boolean on) {
        RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        idle(10);
        printScreen();
    }

    /** Prints what the phone's screen shows: its colours, and the picture-in-picture overlay. */
    private void printScreen() {
        try {
            JSONObject screen = new JSONObject()
                    .put("window", color(activity.getWindow().getDecorView().getBackground()))
                    .put("spacers", color(activity.statusBarSpacer.getBackground()))
                    .put("lightBars", WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                            .isAppearanceLightStatusBars())
                    .put("pictureInPicture", activity.isInPictureInPictureMode());
            if (activity.dialogOverlay.getVisibility() == View.VISIBLE) {
                screen.put("overlay", new JSONObject().put("title", activity.titleView.getText())
                        .put("message", activity.messageView.getVisibility() == View.VISIBLE ? activity.messageView.getText() : null)
                        .put("content", activity.contentView.getText()));
            }
            print(new JSONObject().put("screen", screen));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String color(Drawable background) {
        return background instanceof ColorDrawable
                ? String.format("#%06x", ((ColorDrawable) background).getColor() & 0xffffff) : null;
    }

    /** Lets the given time pass, in real time and on the main looper's clock together. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000;
        for (long left; (left = (end - System.nanoTime()) / 1_000_000) > 0;) {
            long step = Math.min(10, left);
            Thread.sleep(step);
            idle(step);
        }
    }

    /** Drives the activity's lifecycle: pause, resume, stop, destroy or leave (the Home key). */
    public void lifecycle(String step) {
        switch (step) {
            case "pause":
                controller.pause();
                break;
            case "resume":
                // Back to full screen, out of picture-in-picture.
                ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
                controller.resume();
                break;
            case "stop":
                controller.stop();
                break;
            case "destroy":
                controller.destroy();
                break;
            case "leave":
                controller.userLeaving();
                controller.pause();
                // An activity that went into picture-in-picture stays visible, paused.
                if (!activity.isInPictureInPictureMode()) {
                    controller.stop();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown lifecycle step: " + step);
        }
        idle(10);
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        out = System.out;
        WebLayer web = this;
        Application app = RuntimeEnvironment.getApplication();
        try (BufferedReader reader = calls == null
                ? new BufferedReader(new InputStreamReader(System.in))
                : new BufferedReader(new FileReader(calls))) {
            String text;
            while ((text = reader.readLine()) != null) {
                if (text.isBlank()) {
                    continue;
                }
                JSONObject line = new JSONObject(text);
                if (line.has("grant")) {
                    JSONArray list = line.getJSONArray("grant");
                    for (int i = 0; i < list.length(); i++) {
                        web.granted.add(list.getString(i));
                    }
                    continue;
                }
                if (line.has("push")) {
                    JSONObject push = line.getJSONObject("push");
                    File target = new File(app.getApplicationInfo().dataDir, push.getString("to"));
                    target.getParentFile().mkdirs();
                    Files.copy(new File(push.getString("from")).toPath(), target.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                if (web.controller == null) {
                    web.launch();
                }
                if (line.has("wait")) {
                    web.waitFor(line.getLong("wait"));
                } else if (line.has("network")) {
                    web.network("on".equals(line.getString("network")));
                } else if (line.has("night")) {
                    web.night(line.getBoolean("night"));
                } else if (line.has("plug") || line.has("unplug")) {
                    AudioHardware.plug(line.optString("plug", line.optString("unplug")), line.has("plug"));
                    web.idle(600);
                } else if (line.has("pick")) {
                    web.pick = new File(line.getString("pick"));
                } else if (line.has("intent")) {
                    JSONObject intent = line.getJSONObject("intent");
                    Intent delivered = new Intent(intent.optString("action", Intent.ACTION_VIEW));
                    if (intent.has("data")) {
                        delivered.setData(Uri.parse(intent.getString("data")));
                    }
                    web.controller.newIntent(delivered);
                    web.idle(10);
                } else if (line.has("lifecycle")) {
                    web.lifecycle(line.getString("lifecycle"));
                } else {
                    JSONObject options = line.optJSONObject("options");
                    web.call(line.getString("plugin"), line.getString("method"),
                            options == null ? new JSONObject() : options);
                    // What the call set going runs before the next line, even when it answered at once.
                    web.idle(10);
                }
            }
        }
        // Events that arrive after the last answer are printed while the clock runs a little more.
        if (web.controller != null) {
            web.idle(1000);
        }
    }
}
