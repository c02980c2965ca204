/*
 * Opens the owner session's URL when run, either inside a full-screen dialog WebView for mode 0 or
 * through a launch intent for any other mode. The dialog path enables JavaScript and DOM storage
 * and exposes a JsBridge built on the session under the name AndroidBridge. It hands navigation to
 * a DialogWebViewClient that holds the dialog, and sends console output to LogChromeClient.
 * Because it creates a Dialog and a WebView, run has to execute on the main thread.
 */
package app.webview2;

import browser.LaunchIntentBuilder;

import launch.LaunchIntent;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

public final class WebViewLauncher implements Runnable
{
    public final int mode;

    public final WebAuthSession owner;

    public WebViewLauncher(final WebAuthSession owner, final PluginCall call, final int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        switch (this.mode)
        {
            case 0 -> {
                    // Show the URL in a full-screen dialog WebView
                    final WebAuthSession owner = this.owner;
                    final String url = owner.url;
                    Dialog dialog = new Dialog(owner.activity);
                    dialog.requestWindowFeature(1);
                    dialog.setCancelable(true);
                    // Color 0 is fully transparent, so the window draws no background of its own
                    // behind the WebView.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    WebView webView = new WebView(owner.context);
                    webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    // With multiple windows unsupported, links that would open a new window load
                    // in this same WebView.
                    settings.setSupportMultipleWindows(false);
                    // The name AndroidBridge matches the object that the script injected by
                    // PolyfillWebViewClient posts its messages to.
                    webView.addJavascriptInterface(new JsBridge(owner), "AndroidBridge");
                    webView.setWebViewClient(new DialogWebViewClient(owner, dialog));
                    webView.setWebChromeClient(new LogChromeClient());
                    dialog.setContentView(webView);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    // Copying the current attributes first keeps the dialog's other window
                    // settings, so only width and height change.
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = -1;
                    layoutParams.height = -1;
                    dialog.getWindow().setAttributes(layoutParams);
                    // The dialog-aware client stays, so redirects complete the session and dismiss
                    // the dialog.
                    webView.loadUrl(url);
                    dialog.show();
                }

            default -> {
                    // Open the URL through the built launch intent
                    final WebAuthSession owner2 = this.owner;
                    String url2 = owner2.url;
                    // The built LaunchIntent supplies both the Intent and the activity options
                    // Bundle that are passed to startActivity below.
                    LaunchIntent options = new LaunchIntentBuilder(null).build();
                    Uri parse = Uri.parse(url2);
                    Intent intent = (Intent) options.intent;
                    intent.setData(parse);
                    // Uri.parse accepts any string without checking it; if no activity handles the
                    // intent, startActivity throws ActivityNotFoundException.
                    owner2.context.startActivity(intent, (Bundle) options.activityOptions);
                }
        }
    }
}
