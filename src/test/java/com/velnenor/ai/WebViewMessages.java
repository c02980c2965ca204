package com.velnenor.ai;

import android.webkit.WebView;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the part of the host's WebView that carries web messages, which Robolectric's
 * WebView lacks, used by the start and the tests: it reports the WEB_MESSAGE_LISTENER and
 * WEB_MESSAGE_ARRAY_BUFFER features and keeps the message listeners the app adds, so that the page
 * (played by WebLayer) can post to them. Registered in robolectric.properties.
 */
public final class WebViewMessages {
    /** The listeners the app added, by the name the page reaches them under. */
    static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new ConcurrentHashMap<>();

    private WebViewMessages() {
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                WebViewCompat.WebMessageListener listener) {
            LISTENERS.put(jsObjectName, listener);
        }

        @Resetter
        public static void reset() {
            LISTENERS.clear();
        }
    }
}
