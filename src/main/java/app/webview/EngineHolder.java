/*
 * Immutable holder pairing a WebViewHost with a Cordova SystemWebViewEngine; it stores both
 * references and has no behaviour.
 */
package app.webview;

import org.apache.cordova.engine.SystemWebViewEngine;

public final class EngineHolder {
  public final WebViewHost host;
  public final SystemWebViewEngine webViewEngine;

  public EngineHolder(final WebViewHost host, final SystemWebViewEngine webViewEngine) {
    this.host = host;
    this.webViewEngine = webViewEngine;
  }
}
