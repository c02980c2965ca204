/*
 * Starts the app shell under Robolectric and checks it from the outside: calls through WebLayer,
 * the Bluetooth trampoline AudioStartupActivity, bar colours, insets, picture-in-picture,
 * deep-link logging, network events and sharing. Each test starts its own WebLayer. Its activity,
 * bridge, events list and helpers such as lifecycle, night and network drive the shell, and
 * assertions read the activity's views or the shadow framework. AudioStartupActivity keeps a
 * static flag and ShadowWebView a static WebView package, so setUp resets both before each test.
 */
package com.velnenor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a single test; clearing it lets the trampoline handle the
        // permission again.
        AudioStartupActivity.bluetoothPermissionHandled = false;
        // No WebView package by default; the trampoline test sets one for each case.
        ShadowWebView.setCurrentWebViewPackage(null);
    }

    /**
     * The launcher intent for this package, used to start AudioStartupActivity the way the
     * launcher would.
     */
    private static Intent launcher(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void theSevenPluginsAnswerThroughTheBridge() throws Exception {
        WebLayer web = WebLayer.start();
        // One call per plugin: a timeout or an UNIMPLEMENTED reject would mean the method is not
        // reachable, while any other answer counts, even a reject for missing arguments.
        String[][] calls = {{"Alipay", "openPay"}, {"VelneNorCap", "getLocale"}, {"Permission", "getPermissionStatus"},
                {"GooglePlayIAP", "storeCountry"}, {"AudioDevice", "getCurrentInputDevice"},
                {"MobileAudio", "getCapabilities"}, {"RecordingStorage", "takeStartNotice"}};
        for (String[] call : calls) {
            JSONObject answer = web.call(call[0], call[1], new JSONObject());
            assertFalse(answer.toString(), answer.has("timeout")
                    || "UNIMPLEMENTED".equals(answer.optJSONObject("reject") == null ? null : answer.getJSONObject("reject").opt("code")));
        }
        // An unknown plugin name gets UNIMPLEMENTED, the code the loop rules out.
        assertEquals("UNIMPLEMENTED", web.call("Nope", "x", new JSONObject()).getJSONObject("reject").getString("code"));
    }

    /**
     * Makes the shadow report a WebView package with this version name, which the trampoline reads
     * to decide whether to ask for Bluetooth.
     */
    private static void webViewVersion(String versionName) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void trampolineAsksForBluetoothOnWebView96To103AndForwardsOnce() {
        // Versions 95 and 104 lie outside 96 to 103, so nothing is requested and the activity
        // finishes after starting MainActivity.
        for (String version : new String[] {"95.0.4638.74", "104.0.5112.97"}) {
            webViewVersion(version);
            AudioStartupActivity other = Robolectric.buildActivity(AudioStartupActivity.class, launcher(app)).setup().get();
            assertNull(shadowOf(other).getLastRequestedPermission());
            assertTrue(other.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        }
        // Version 100 lies inside the range, so startup requests the permission with code 8426.
        webViewVersion("100.0.4896.0");

        ActivityController<AudioStartupActivity> startup =
                Robolectric.buildActivity(AudioStartupActivity.class, launcher(app)).setup();
        AudioStartupActivity activity = startup.get();
        assertEquals(8426, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A new intent while the request is pending is only kept.
        startup.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/deep")));
        assertFalse(activity.isFinishing());

        // A denied result still marks the permission handled, finishes the activity and forwards
        // the kept deep link; the loop keeps the last started intent that has a component.
        activity.onRequestPermissionsResult(8426, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(AudioStartupActivity.bluetoothPermissionHandled);
        assertTrue(activity.isFinishing());
        Intent forwarded = null;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
            if (started.getComponent() != null) {
                forwarded = started;
            }
        }
        assertEquals("https://localhost/deep", forwarded.getDataString());

        // Recreated while the dialog was open, it waits for the result instead of asking again.
        Bundle saved = new Bundle();
        // This saved flag marks a request already in flight, so setup neither requests the
        // permission nor forwards.
        saved.putBoolean("audio.permissionPending", true);
        ActivityController<AudioStartupActivity> restored =
                Robolectric.buildActivity(AudioStartupActivity.class, launcher(app)).setup(saved);
        assertNull(shadowOf(restored.get()).getNextStartedActivity());
        assertNull(shadowOf(restored.get()).getLastRequestedPermission());
    }

    /**
     * Reads the solid colour painted on a spacer view; fails if its background is not a
     * ColorDrawable.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void appearanceFollowsTheModeThePreferenceAndTheNightSetting() throws Exception {
        WebLayer web = WebLayer.start();
        MainActivity activity = web.activity;
        assertEquals(0xffebebeb, color(activity.statusBarSpacer));

        // Dark mode paints both spacers 0xff212121, makes the status bar icons light-on-dark and
        // stores the choice under velnenor.appearance; light mode brings back 0xffebebeb.
        JSONObject dark = web.call("VelneNorCap", "setAppearance", new JSONObject().put("mode", "dark"));
        assertTrue(dark.has("resolve"));
        assertEquals(0xff212121, color(activity.statusBarSpacer));
        assertEquals(0xff212121, color(activity.navBarSpacer));
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
        assertEquals("dark", activity.getPreferences(0).getString("velnenor.appearance", null));

        web.call("VelneNorCap", "setAppearance", new JSONObject().put("mode", "light"));
        assertEquals(0xffebebeb, color(activity.statusBarSpacer));
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        // An unknown mode is rejected with this message.
        JSONObject invalid = web.call("VelneNorCap", "setAppearance", new JSONObject().put("mode", "sepia"));
        assertEquals("Invalid appearance mode", invalid.getJSONObject("reject").getString("message"));

        // system follows the night setting: light now, dark after web.night(true) and light again
        // after web.night(false).
        web.call("VelneNorCap", "setAppearance", new JSONObject().put("mode", "system"));
        assertEquals(0xffebebeb, color(activity.statusBarSpacer));
        web.night(true);
        assertEquals(0xff212121, color(activity.statusBarSpacer));
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightNavigationBars());
        web.night(false);
        assertEquals(0xffebebeb, color(activity.navBarSpacer));
    }

    @Test
    public void insetsSizeTheSpacersAndKeepTheWebViewClearOfBarsAndKeyboard() {
        WebLayer web = WebLayer.start();
        WebView webView = web.bridge.getWebView();
        // System bars and cutout take 60 at the top and 40 at the bottom, and the keyboard takes
        // 300 at the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                        Insets.of(0, 60, 0, 40))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        // The insets come back consumed; the spacers take 60 and 40, and the WebView's margins are
        // 60 at the top and 300 at the bottom, the keyboard height rather than 340.
        WindowInsetsCompat result = ViewCompat.dispatchApplyWindowInsets(webView, insets);
        assertTrue(result.isConsumed());
        assertEquals(60, web.activity.statusBarSpacer.getLayoutParams().height);
        assertEquals(40, web.activity.navBarSpacer.getLayoutParams().height);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(60, margins.topMargin);
        assertEquals(300, margins.bottomMargin);
    }

    @Test
    public void pictureInPictureOverlayButtonsAndEntry() throws Exception {
        WebLayer web = WebLayer.start();
        MainActivity activity = web.activity;
        // Before any sync, enterPictureInPicture resolves entered false.
        JSONObject notAllowed = web.call("VelneNorCap", "enterPictureInPicture", new JSONObject());
        assertFalse(notAllowed.getJSONObject("resolve").getBoolean("entered"));

        // Mode target shows targetText; both texts arrive padded and are shown trimmed, and the
        // requested 10 sp is shown at 12 sp.
        JSONObject sync = web.call("VelneNorCap", "syncPictureInPictureState", new JSONObject()
                .put("autoEnterEnabled", true).put("translationActive", true).put("textDisplayMode", "target")
                .put("fontSizeSp", 10).put("timestampText", " 00:12 ").put("sourceText", "hola")
                .put("targetText", " hello "));
        assertTrue(sync.getJSONObject("resolve").getBoolean("supported"));
        // Idling lets the UI update run before the views are read.
        web.idle(10);
        assertEquals("00:12", activity.titleView.getText().toString());
        assertEquals("hello", activity.contentView.getText().toString());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, activity.getResources().getDisplayMetrics()),
                activity.contentView.getTextSize(), 0.01);
        assertEquals(View.GONE, activity.messageView.getVisibility());
        assertEquals(View.GONE, activity.dialogOverlay.getVisibility());

        // Outside picture-in-picture the buttons do nothing.
        activity.closeButton.performClick();
        assertFalse(activity.isFinishing());

        // After the sync, entering succeeds and shows the dialog overlay; a resume lifecycle step
        // hides it again.
        JSONObject entered = web.call("VelneNorCap", "enterPictureInPicture", new JSONObject());
        assertTrue(entered.getJSONObject("resolve").getBoolean("entered"));
        web.idle(10);
        assertEquals(View.VISIBLE, activity.dialogOverlay.getVisibility());
        web.lifecycle("resume");
        assertEquals(View.GONE, activity.dialogOverlay.getVisibility());
        web.call("VelneNorCap", "enterPictureInPicture", new JSONObject());
        web.idle(10);
        // Inside picture-in-picture the menu button starts an intent with these three flags, and
        // close finishes the activity.
        activity.menuButton.performClick();
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                front.getFlags());
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppEntersPictureInPictureOnlyWhenAllowed() throws Exception {
        WebLayer web = WebLayer.start();
        // With no sync, leaving the app stays out of picture-in-picture; a second WebLayer synced
        // with auto entry and active translation enters it.
        web.lifecycle("leave");
        assertFalse(web.activity.isInPictureInPictureMode());

        WebLayer allowed = WebLayer.start();
        allowed.call("VelneNorCap", "syncPictureInPictureState", new JSONObject()
                .put("autoEnterEnabled", true).put("translationActive", true));
        allowed.lifecycle("leave");
        assertTrue(allowed.activity.isInPictureInPictureMode());
    }

    @Test
    public void deepLinksAreLogged() {
        WebLayer web = WebLayer.start();
        // Clears earlier log lines so only those from the new deep-link intent are compared.
        ShadowLog.clear();
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velnenor://open/path?x=1")));
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            logged.append(item.msg).append('\n');
        }
        // The URL, then its scheme, host, path and query, each logged as its own line under the
        // MainActivity tag.
        assertEquals("===== Received Deep Link =====\nURL: velnenor://open/path?x=1\nScheme: velnenor\n"
                + "Host: open\nPath: /path\nQuery: x=1\n", logged.toString());
    }

    @Test
    public void networkMonitoringReportsTheDefaultNetwork() throws Exception {
        WebLayer web = WebLayer.start();
        // The first event after starting reports the current network as connected with initial
        // true.
        assertTrue(web.call("VelneNorCap", "startNetworkMonitoring", new JSONObject()).has("resolve"));
        web.idle(10);
        JSONObject first = web.events.get(0).getJSONObject("data");
        assertTrue(first.getBoolean("connected") && first.getBoolean("initial"));
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Takes the registered callback so it can be fed network events directly.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        // The same network again, and the loss of a network that is not the default, say nothing.
        callback.onAvailable(manager.getActiveNetwork());
        callback.onLost(ShadowNetwork.newInstance(2));
        // Losing the default network adds the second event, with connected and initial both false;
        // regaining it adds a third.
        web.network(false);
        assertEquals(2, web.events.size());
        JSONObject lost = web.events.get(1).getJSONObject("data");
        assertFalse(lost.getBoolean("connected") || lost.getBoolean("initial"));
        web.network(true);
        assertTrue(web.events.get(2).getJSONObject("data").getBoolean("connected"));

        // After stopping, another network change adds no event, so the count stays at 3.
        web.call("VelneNorCap", "stopNetworkMonitoring", new JSONObject());
        web.network(false);
        assertEquals(3, web.events.size());
    }

    @Test
    public void shareAndCopyGoThroughTheFileProvider() throws Exception {
        WebLayer web = WebLayer.start();
        // Base64 of a short text, used both as file data and as image data.
        String data = Base64.encodeToString("report".getBytes(), Base64.NO_WRAP);
        JSONObject shared = web.call("VelneNorCap", "shareFile", new JSONObject()
                .put("base64Data", data).put("filename", "a/b?.csv").put("mimeType", "text/csv"));
        assertTrue(shared.getJSONObject("resolve").getBoolean("shared"));
        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // a/b?.csv becomes b_.csv: the part before the slash is dropped and ? becomes _, under
        // shared_exports in the file provider.
        assertEquals("content://com.transyncai.app.fileprovider/shared_exports/b_.csv", stream.toString());
        assertEquals("Missing file data", web.call("VelneNorCap", "shareFile", new JSONObject())
                .getJSONObject("reject").getString("message"));

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // An empty text is still copied and lands on the clipboard as an empty string.
        assertTrue(web.call("VelneNorCap", "copyText", new JSONObject().put("text", ""))
                .getJSONObject("resolve").getBoolean("copied"));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(web.call("VelneNorCap", "copyImage", new JSONObject().put("base64Data", data))
                .getJSONObject("resolve").getBoolean("copied"));
        // The image goes to the clipboard as a file provider URI under clipboard_images.
        assertEquals("content://com.transyncai.app.fileprovider/clipboard_images/export",
                clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
    }

    @Test
    public void constantAnswers() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject capabilities = web.call("VelneNorCap", "getNativeCapabilities", new JSONObject()).getJSONObject("resolve");
        // The capabilities object has exactly 25 keys, and getLocale reports the country US.
        assertEquals(25, capabilities.length());
        assertEquals("US", web.call("VelneNorCap", "getLocale", new JSONObject()).getJSONObject("resolve").getString("locale"));
    }
}
