/*
 * Hosts the Capacitor web app: it registers the native plugins before the bridge starts, then
 * layers native views over the content root. When the app targets SDK 35 or higher, the window
 * draws edge-to-edge. Two zero-height spacer views are then sized by applyWebViewInsets once the
 * WebView receives insets, and the WebView itself is inset to clear the bars and the keyboard. A
 * hidden full-screen overlay holding a card is built whenever the content root exists, and it is
 * refreshed through ShowDialogRunnable. applyTheme paints the window, spacers, WebView and bar
 * icons from themeMode, and it runs again on configuration changes while themeMode is "system".
 */
package com.velnenor.ai;

import dispatch.RecordingFileFilter;

import app.audio.PipButtonListener;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import dialogs.ShowDialogRunnable;

/**
 * Capacitor host activity. It builds edge-to-edge bar spacers and an in-window dialog overlay in
 * code, and offers picture-in-picture only while both autoEnterEnabled and translationActive are
 * true.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Read in onCreate from this activity's private preferences. applyTheme treats "dark" as dark
     * and "system" as following night mode, so any other value gets the light palette.
     */
    public String themeMode = "system";
    /**
     * Public flags that are not assigned anywhere in this class; enterPictureInPictureIfAllowed
     * and applyPictureInPictureParams both read them together.
     */
    public boolean autoEnterEnabled = false;
    public boolean translationActive = false;
    /**
     * Both spacers stay null when the target SDK is below 35 or the content root is missing, which
     * is why applyTheme and applyWebViewInsets null-check them.
     */
    public View statusBarSpacer;
    public View navBarSpacer;
    /**
     * The overlay views stay null until onCreate builds them, and that happens only when the
     * content root is found.
     */
    public FrameLayout dialogOverlay;
    public LinearLayout dialogCard;
    public LinearLayout headerRow;
    public FrameLayout menuButton;
    public TextView closeButton;
    public TextView titleView;
    public TextView messageView;
    public TextView contentView;
    public View divider;
    public String dialogMode = "mixed";
    public String titleText = "";
    public String messageText = "";
    public String contentText = "";
    public float textSizeSp = 16F;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, because the bridge is built there from
        // the plugins registered so far.
        registerPlugin(AlipayPlugin.class);
        registerPlugin(VelneNorCapPlugin.class);
        registerPlugin(PermissionPlugin.class);
        registerPlugin(GooglePlayIapPlugin.class);
        registerPlugin(AudioDevicePlugin.class);
        registerPlugin(MobileAudioPlugin.class);
        registerPlugin(RecordingStoragePlugin.class);
        super.onCreate(savedInstanceState);
        // A missing key falls back to "system", so the device night mode decides the palette.
        themeMode = getPreferences(MODE_PRIVATE).getString("velnenor.appearance", "system");

        // This checks the app's target SDK, not the device's runtime level. A null ApplicationInfo
        // yields 0, which skips the edge-to-edge block.
        int targetSdkVersion =
                getApplicationInfo() != null ? getApplicationInfo().targetSdkVersion : 0;
        if (targetSdkVersion >= 35) {
            setTheme(2131755014);
            // Letting content draw behind the bars is what makes the spacers and the WebView
            // insets below necessary.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // Spacers drawn behind the status and navigation bars in edge-to-edge mode
            FrameLayout rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                statusBarSpacer = new View(this);
                // The height starts at 0 and is set to the top inset by applyWebViewInsets; TOP
                // gravity pins it to the root's top edge.
                FrameLayout.LayoutParams statusParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                statusParams.gravity = Gravity.TOP;
                statusBarSpacer.setLayoutParams(statusParams);
                // This grey matches the light palette in applyTheme, which repaints it at the end
                // of onCreate.
                statusBarSpacer.setBackgroundColor(Color.parseColor("#ebebeb"));
                rootView.addView(statusBarSpacer);

                navBarSpacer = new View(this);
                FrameLayout.LayoutParams navParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                // Pinned to the bottom edge, and later sized to the bottom system-bar inset.
                navParams.gravity = Gravity.BOTTOM;
                navBarSpacer.setLayoutParams(navParams);
                navBarSpacer.setBackgroundColor(Color.parseColor("#ebebeb"));
                rootView.addView(navBarSpacer);
            }

            // With no bridge or WebView, no listener is attached and no insets are requested.
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(webView, this::applyWebViewInsets);
                // Requesting a dispatch now sizes the spacers and WebView right away, instead of
                // waiting for the next insets change.
                ViewCompat.requestApplyInsets(webView);
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Transparent bars let the spacers drawn behind them act as the bar background.
            getWindow().setStatusBarColor(0);
            getWindow().setNavigationBarColor(0);

            // The controller picks its implementation by the device's runtime SDK (35+, 30–34,
            // older), separately from the targetSdkVersion check above.
            WindowInsetsControllerCompat windowInsetsControllerCompat =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // These dark icons suit the light default; applyTheme, called at the end of onCreate,
            // sets them for the chosen palette.
            windowInsetsControllerCompat.setAppearanceLightStatusBars(true);
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(true);
        }

        // This lookup runs at every SDK level, so the overlay exists even without edge-to-edge.
        FrameLayout rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            dialogOverlay = new FrameLayout(this);
            // The overlay starts hidden. Once shown, being clickable lets it take touches that
            // would otherwise reach the WebView beneath it.
            dialogOverlay.setVisibility(View.GONE);
            dialogOverlay.setClickable(true);
            dialogOverlay.setFocusable(true);
            dialogOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            dialogCard = new LinearLayout(this);
            dialogCard.setOrientation(LinearLayout.VERTICAL);
            dialogCard.setGravity(Gravity.TOP);
            int padH = dp(18);
            int padV = dp(14);
            dialogCard.setPadding(padH, padV, padH, padV);

            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(Color.parseColor("#050505"));
            cardBg.setCornerRadius(dp(22));
            dialogCard.setBackground(cardBg);

            // The card is a fixed 200dp tall whatever the text length, centred with 30dp margins
            // on every side.
            FrameLayout.LayoutParams cardParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200));
            int margin = dp(30);
            cardParams.setMargins(margin, margin, margin, margin);
            cardParams.gravity = Gravity.CENTER;
            dialogCard.setLayoutParams(cardParams);

            headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            headerRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            closeButton = new TextView(this);
            closeButton.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(28)));
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setText("×");
            closeButton.setTextColor(Color.WHITE);
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);

            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setShape(GradientDrawable.RECTANGLE);
            btnBg.setCornerRadius(dp(14));
            // Eight-digit colors are AARRGGBB, so this fill is a mostly opaque dark grey and the
            // stroke is a translucent white.
            btnBg.setColor(Color.parseColor("#EB141414"));
            btnBg.setStroke(dp(1), Color.parseColor("#47FFFFFF"));
            closeButton.setBackground(btnBg);

            // The close and menu buttons share one listener class, constructed here with 0 and
            // below with 1.
            closeButton.setOnClickListener(new PipButtonListener(this, 0));
            headerRow.addView(closeButton);

            titleView = new TextView(this);
            titleView.setTextColor(Color.parseColor("#C7FFFFFF"));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
            titleView.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            titleView.setGravity(Gravity.CENTER);
            // Zero width with weight 1 lets the title take all the space left between the two 38dp
            // buttons.
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            titleView.setLayoutParams(titleParams);
            // Only the close button is in the row so far, so index 1 appends, and the menu button
            // added later lands at index 2.
            headerRow.addView(titleView, 1);

            menuButton = new FrameLayout(this);
            menuButton.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(28)));

            GradientDrawable menuBg = new GradientDrawable();
            menuBg.setShape(GradientDrawable.RECTANGLE);
            menuBg.setCornerRadius(dp(14));
            menuBg.setColor(Color.parseColor("#EB141414"));
            menuBg.setStroke(dp(1), Color.parseColor("#47FFFFFF"));
            menuButton.setBackground(menuBg);

            // Two 10x8dp outlined rectangles, centred and shifted by -3/-2dp and +3/+2dp, overlap
            // diagonally to form the button's icon.
            View bar1 = new View(this);
            FrameLayout.LayoutParams bar1Params =
                    new FrameLayout.LayoutParams(dp(10), dp(8));
            bar1Params.gravity = Gravity.CENTER;
            bar1Params.leftMargin = dp(-3);
            bar1Params.topMargin = dp(-2);
            GradientDrawable bar1Bg = new GradientDrawable();
            bar1Bg.setColor(Color.TRANSPARENT);
            bar1Bg.setCornerRadius(dp(2));
            bar1Bg.setStroke(dp(1), Color.WHITE);
            bar1.setBackground(bar1Bg);
            menuButton.addView(bar1, bar1Params);

            View bar2 = new View(this);
            FrameLayout.LayoutParams bar2Params =
                    new FrameLayout.LayoutParams(dp(10), dp(8));
            bar2Params.gravity = Gravity.CENTER;
            bar2Params.leftMargin = dp(3);
            bar2Params.topMargin = dp(2);
            GradientDrawable bar2Bg = new GradientDrawable();
            bar2Bg.setColor(Color.TRANSPARENT);
            bar2Bg.setCornerRadius(dp(2));
            bar2Bg.setStroke(dp(1), Color.WHITE);
            bar2.setBackground(bar2Bg);
            menuButton.addView(bar2, bar2Params);

            menuButton.setOnClickListener(new PipButtonListener(this, 1));
            headerRow.addView(menuButton);

            messageView = new TextView(this);
            messageView.setTextColor(Color.parseColor("#d2d2d2"));
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
            messageView.setMaxLines(4);
            messageView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            messageView.setLineSpacing(0F, 1.15F);

            divider = new View(this);
            LinearLayout.LayoutParams dividerParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            dividerParams.topMargin = dp(8);
            dividerParams.bottomMargin = dp(8);
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundColor(Color.parseColor("#1f1f1f"));

            contentView = new TextView(this);
            contentView.setTextColor(Color.WHITE);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
            contentView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            contentView.setMaxLines(5);
            contentView.setLineSpacing(0F, 1.15F);

            // Children stack top to bottom in the order they are added: header, 14dp gap, message,
            // divider, content.
            dialogCard.addView(headerRow);

            int spacerH = dp(14);
            View spacer = new View(this);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerH));
            dialogCard.addView(spacer);

            dialogCard.addView(messageView);
            dialogCard.addView(divider);
            dialogCard.addView(contentView);
            dialogOverlay.addView(dialogCard);

            // As the last child of the content root, the overlay draws above everything added
            // earlier, including the spacers.
            rootView.addView(dialogOverlay);

            // onCreate already runs on the UI thread, so runOnUiThread executes this at once
            // rather than queuing it.
            runOnUiThread(new ShowDialogRunnable(1, this));
        }
        // Runs at every SDK level, after the spacers exist, so they pick up the themed color too.
        applyTheme();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Only VIEW intents that carry a data URI are logged.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Log.i("MainActivity", "===== Received Deep Link =====");
            Log.i("MainActivity", "URL: " + data.toString());
            Log.i("MainActivity", "Scheme: " + data.getScheme());
            Log.i("MainActivity", "Host: " + data.getHost());
            Log.i("MainActivity", "Path: " + data.getPath());
            Log.i("MainActivity", "Query: " + data.getQuery());
        }

        // Called after logging for every intent, so the bridge still processes each one.
        super.onNewIntent(intent);
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The user-leave hint comes when the user moves the app to the background, for example
        // with Home; the boolean result is ignored.
        enterPictureInPictureIfAllowed();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
            Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        runOnUiThread(new RecordingFileFilter(this, isInPictureInPictureMode, 1));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only "system" follows the device night mode, so explicit choices need no refresh on
        // uiMode changes.
        if ("system".equals(themeMode)) {
            applyTheme();
        }
    }

    public final void applyTheme() {
        // && binds tighter than ||, so "dark" is always dark. "system" is dark only when the
        // night bits of uiMode say UI_MODE_NIGHT_YES.
        boolean isDark =
                "dark".equals(themeMode) || "system".equals(themeMode)
                        && (getResources()
                                        .getConfiguration().uiMode
                                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // One value paints the window, the spacers and the WebView, so no seam shows between them.
        int bgColor = Color.parseColor(isDark ? "#212121" : "#ebebeb");
        getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));

        if (statusBarSpacer != null) {
            statusBarSpacer.setBackgroundColor(bgColor);
        }
        if (navBarSpacer != null) {
            navBarSpacer.setBackgroundColor(bgColor);
        }

        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) {
            webView.setBackgroundColor(bgColor);
        }

        // Below target 35 the bars take the color directly. At 35 and above they stay transparent
        // from onCreate, and the spacers show the color instead.
        if (getApplicationInfo().targetSdkVersion < 35) {
            getWindow().setStatusBarColor(bgColor);
            getWindow().setNavigationBarColor(bgColor);
        }

        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A light appearance means dark icons, hence the inversion: the dark palette gets light
        // icons.
        insetsController.setAppearanceLightStatusBars(!isDark);
        insetsController.setAppearanceLightNavigationBars(!isDark);
    }

    /**
     * Returns true only when the system accepts entry. It returns false when a flag is off, when
     * the device lacks the feature, when the activity is already in picture-in-picture, or when
     * building or entering throws.
     */
    public final boolean enterPictureInPictureIfAllowed() {
        if (autoEnterEnabled && translationActive
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            if (!isInPictureInPictureMode()) {
                try {
                    PictureInPictureParams.Builder builder =
                            new PictureInPictureParams.Builder()
                                    .setAspectRatio(new Rational(16, 9));
                    // setAutoEnterEnabled exists only from API 31; on older devices this explicit
                    // call is the only way in.
                    if (Build.VERSION.SDK_INT >= 31) {
                        builder.setAutoEnterEnabled(true);
                    }
                    return enterPictureInPictureMode(builder.build());
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to enter picture in picture", e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Sizes the spacers to the system bars and keeps the WebView clear of the bars and the
     * keyboard: as margins when its layout params support them, else as padding.
     */
    public final WindowInsetsCompat applyWebViewInsets(View view, WindowInsetsCompat insets) {
        // Combining the types yields, per side, the larger of the bar and cutout insets, so
        // content also avoids a display cutout.
        Insets systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

        // The spacer views follow the top and bottom insets; they are re-laid out only on change.
        if (statusBarSpacer != null && statusBarSpacer.getLayoutParams() != null
                && statusBarSpacer.getLayoutParams().height != systemBars.top) {
            ViewGroup.LayoutParams lp = statusBarSpacer.getLayoutParams();
            lp.height = systemBars.top;
            statusBarSpacer.setLayoutParams(lp);
        }
        if (navBarSpacer != null && navBarSpacer.getLayoutParams() != null
                && navBarSpacer.getLayoutParams().height != systemBars.bottom) {
            ViewGroup.LayoutParams lp = navBarSpacer.getLayoutParams();
            lp.height = systemBars.bottom;
            navBarSpacer.setLayoutParams(lp);
        }

        // The bottom inset is the larger of the bar and keyboard values, so content clears both.
        int paddingBottom = Math.max(systemBars.bottom, ime.bottom);
        // Margins shrink the WebView's frame. Padding is the fallback for params without margins:
        // it keeps the frame and insets its content.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.leftMargin = systemBars.left;
            lp.topMargin = systemBars.top;
            lp.rightMargin = systemBars.right;
            // Example: a 48px navigation bar with a 900px keyboard gives 900. With the keyboard
            // hidden, ime.bottom is 0 and the bar's 48 is used.
            lp.bottomMargin = paddingBottom;
            view.setLayoutParams(lp);
        } else {
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, paddingBottom);
        }
        // Consuming the insets stops them from being dispatched further into the WebView's view
        // tree, so they are not applied twice.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Refreshes the overlay from the synced texts and hands the current picture-in-picture
     * parameters to the system. Runs on the UI thread.
     */
    public void applyPictureInPictureParams() {
        // Runs directly rather than being posted, so the overlay refresh finishes before the
        // params update.
        new ShowDialogRunnable(1, this).run();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return;
        }
        try {
            PictureInPictureParams.Builder builder =
                    new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
            if (Build.VERSION.SDK_INT >= 31) {
                // Unlike enterPictureInPictureIfAllowed, this can set auto-enter to false, which
                // clears it once either flag turns off.
                builder.setAutoEnterEnabled(autoEnterEnabled && translationActive);
            }
            setPictureInPictureParams(builder.build());
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to update picture in picture params", e);
        }
    }

    /**
     * Converts dp to pixels by display density, with Math.round rounding halves up: at density
     * 2.75, dp(18) = round(49.5) = 50 and dp(-3) = round(-8.25) = -8.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
