/*
 * Chrome client that copies the text of each page console message to the debug log under the tag
 * WebView. It then returns whatever the default handling returns, so logging does not change that
 * result.
 */
package app.webview2;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class LogChromeClient extends WebChromeClient
{
    @Override
    public final boolean onConsoleMessage(final ConsoleMessage consoleMessage)
    {
        Log.d("WebView", consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }
}
