/*
 * Methods exposed to page JavaScript through WebView's JavascriptInterface, each delegating to a
 * BridgeRegistry. The message fetch and the mode setter first check the caller's generation with
 * isAllowed. When the generation is rejected, the fetch returns null and the setter does nothing.
 * exec passes the generation straight to the registry without checking it here.
 */
package app.webview;

import app.bridge.BridgeRegistry;

import android.webkit.JavascriptInterface;

public final class JavascriptBridge {
  public final BridgeRegistry bridge;

  public JavascriptBridge(final BridgeRegistry bridge) {
    this.bridge = bridge;
  }

  @JavascriptInterface
  public String exec(final int generation, final String service, final String action,  final String args, final String callbackId) throws IllegalAccessException {
    return bridge.exec(generation, service, action, args, callbackId);
  }

  @JavascriptInterface
  public String retrieveJsMessages(final int generation, final boolean fromOnlineEvent) throws IllegalAccessException {
    final BridgeRegistry bridge = this.bridge;
    if (!bridge.isAllowed(generation)) {
      return null;
    }
    return bridge.nativeToJs.retrieveMessages(fromOnlineEvent);
  }

  @JavascriptInterface
  public void setNativeToJsBridgeMode(final int generation, final int value) throws IllegalAccessException {
    final BridgeRegistry bridge = this.bridge;
    if (!bridge.isAllowed(generation)) {
      return;
    }
    bridge.nativeToJs.setMode(value);
  }
}
