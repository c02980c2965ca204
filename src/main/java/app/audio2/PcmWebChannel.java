package app.audio2;

import app.media.FeatureChecker;
import app.work.dispatch.DispatchRunnable;
import app.audio.Dispatcher;
import app.audio.PluginResultConsumer;
import app.audio.TaskRunnable;
import webmessage.CallbackHandle;
import webbridge.WebViewBridge;
import com.getcapacitor.JSObject;

import android.os.Handler;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class PcmWebChannel implements AutoCloseable {
    public final Handler handler;
    public final PluginResultConsumer eventSink;
    public final boolean listenerSupported;
    /**
     * emitCapture reads this outside the lock that close holds while clearing it.
     */
    public volatile CallbackHandle callback;
    public JSObject pendingCapture;
    public String activeCaptureId;
    public final TaskRunnable stopTask = new TaskRunnable(5, this);

    public PcmWebChannel(WebView webView, Handler handler, PluginResultConsumer eventSink) {
        this.handler = handler;
        this.eventSink = eventSink;
        this.listenerSupported =
                FeatureChecker.isFeatureSupported("WEB_MESSAGE_LISTENER")
                        && FeatureChecker.isFeatureSupported("WEB_MESSAGE_ARRAY_BUFFER");
        if (!listenerSupported) {
            return;
        }
        WebViewBridge.addWebMessageListener(
                webView,
                "velnenorPcm",
                Collections.singleton("https://localhost"),
                new Dispatcher(2, this));
    }

    @Override
    public synchronized void close() {
        handler.removeCallbacks(stopTask);
        pendingCapture = null;
        activeCaptureId = null;
        callback = null;
    }

    public synchronized void flushPendingCapture() {
        handler.removeCallbacks(stopTask);
        JSObject pending = pendingCapture;
        if (pending == null) {
            return;
        }
        // Clearing before emitting sends each pending capture at most once, with no retry data.
        pendingCapture = null;
        emitCapture(pending, null);
    }

    public final void emitCapture(JSObject feed, JSObject retry) {
        // The callback is read once, so a later close does not change where this payload goes.
        CallbackHandle cb = callback;
        String id = feed.getString("captureId", null);
        // A missing captureId leaves id null, which throws NullPointerException here.
        byte[] idUtf8 = id.getBytes(StandardCharsets.UTF_8);
        byte[] pcm = android.util.Base64.decode(feed.getString("pcmBase64", null), android.util.Base64.NO_WRAP);
        byte[] level =
                retry == null ? new byte[0] : android.util.Base64.decode(retry.getString("pcmBase64", null), android.util.Base64.NO_WRAP);
        // Sequence and level come from retry when one is given, while capturedAt and sampleRate
        // always come from feed.
        JSObject levels = retry == null ? feed : retry;
        // Header is padded to a multiple of 8 bytes.
        int headerSize = (idUtf8.length + 47) & ~7;
        // The fixed fields take 40 bytes, so headerSize rounds 40 plus the id length up to a
        // multiple of 8: a 36-byte id gives 83 & ~7 = 80.
        ByteBuffer payload =
                ByteBuffer.allocate(headerSize + pcm.length + level.length).order(ByteOrder.LITTLE_ENDIAN);
        payload
                .putInt(0x50434D31) // "PCM1" in little-endian byte order
                .putLong(levels.optLong("sequence", -1))
                .putLong(feed.optLong("capturedAt", 0))
                .putInt(feed.optInt("sampleRate", 0))
                .putInt(1)
                .putDouble(levels.optDouble("level", 0))
                .putInt(idUtf8.length)
                .put(idUtf8);
        payload.position(headerSize);
        // The feed's samples follow the header, then any retry samples.
        payload.put(pcm).put(level);
        handler.post(
                new DispatchRunnable(
                        this,
                        cb,
                        id,
                        payload,
                        5));
    }

    public final synchronized void clearCaptureIfMatches(String captureId) {
        // "*" clears whatever capture is active; a null captureId throws NullPointerException.
        if ("*".equals(captureId) || captureId.equals(activeCaptureId)) {
            handler.removeCallbacks(stopTask);
            pendingCapture = null;
            activeCaptureId = null;
        }
    }
}
