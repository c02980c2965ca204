/*
 * Delivers the outcome of a file chooser activity to a WebView ValueCallback. A failed result or a
 * missing intent yields null. Multiple selections are read from the intent's ClipData, and a
 * single result goes through WebChromeClient.FileChooserParams.parseResult.
 */
package app.webview;

import app.bridge.MessageListener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.Objects;

public final class FileChooserResult extends MessageListener {
  public final ValueCallback callback;

  public FileChooserResult(final ValueCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    // The callback is called exactly once on every path. An OK result whose intent has neither
    // ClipData nor data also delivers null.
    Uri[] value = null;
    if (resultCode != Activity.RESULT_OK || intent == null) {
      // Nothing selected.
    } else if (intent.getClipData() != null) {
      value = new Uri[intent.getClipData().getItemCount()];
      for (int index = 0; index < value.length; ++index) {
        Objects.toString(value[index] = intent.getClipData().getItemAt(index).getUri());
      }
    } else if (intent.getData() != null) {
      value = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
    }
    this.callback.onReceiveValue(value);
  }
}
