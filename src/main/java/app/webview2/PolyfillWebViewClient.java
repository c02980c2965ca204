/*
 * WebView client that runs a script once each page finishes loading, defining
 * window.BroadcastChannel when the page has none. Messages posted through it go to the
 * AndroidBridge JavaScript interface as JSON holding the channel name and data. Its onmessage
 * handler is fed from window message events.
 */
package app.webview2;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PolyfillWebViewClient extends WebViewClient
{
    @Override
    public final void onPageFinished(final WebView view, final String url)
    {
        super.onPageFinished(view, url);
        // Injects a BroadcastChannel polyfill that forwards messages to the AndroidBridge interface
        final String polyfillScript = "javascript:if (!window.BroadcastChannel) {  window.BroadcastChannel = function(name) {    this.name = name;    this.onmessage = null;    this.postMessage = function(data) {      if (window.AndroidBridge) {        window.AndroidBridge.postMessage(JSON.stringify({channel: this.name, data: data}));      }    };    window.addEventListener('message', (event) => {      if (this.onmessage) {        this.onmessage({data: event.data});      }    });  };}console.log('Broadcast Channel polyfill loaded');";
        // Runs on every page finish, including reloads; the script's own guard keeps an existing
        // BroadcastChannel, and the null callback discards the evaluation result.
        view.evaluateJavascript(polyfillScript, null);
    }
}
