/*
 * Sends PCM capture frames to the page as binary web messages when the WebView supports message
 * listeners with array buffers. The page first posts a bind message, which records its reply
 * proxy; start() with binary needs that binding and sets the active capture id. emit() holds one
 * frame and sends it together with the next consecutive frame, or alone after a delay on the main
 * handler. post() packs frames into one little-endian buffer with a header. Ack messages from the
 * bound proxy pass their sequences to the acknowledge callback.
 */
package com.velnenor.ai.audio;

import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class MobilePcmChannel implements AutoCloseable {
	/**
	 * Fixed header bytes: 4 + 8 + 8 + 4 + 4 + 8 + 4 = 40, before the capture id.
	 */
	private static final int HEADER_LENGTH = 40;
	/**
	 * Longest time a lone frame waits for a partner before it is sent alone.
	 */
	private static final int MAX_PENDING_MILLISECONDS = 160;
	private final Handler main;
	private final BiConsumer<String, Long> acknowledge;
	private final boolean supported;
	/**
	 * One shared instance so removeCallbacks can cancel the pending timer.
	 */
	private final Runnable flush = this::flushPending;
	private volatile JavaScriptReplyProxy reply;
	private String captureId;
	private JSObject pending;

	public MobilePcmChannel(WebView webView, Handler main, BiConsumer<String, Long> acknowledge) {
		this.main = main;
		this.acknowledge = acknowledge;
		supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
			&& WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);
		if (!supported) return;
		WebViewCompat.addWebMessageListener(webView, "velnenorPcm",
			Collections.singleton("https://localhost"), this::receive);
	}

	public boolean supported() {
		return supported;
	}

	private void receive(WebView ignored, WebMessageCompat message, Uri origin,
		boolean isMainFrame, JavaScriptReplyProxy proxy) {
		// Only main-frame messages from https localhost on the default port are handled.
		if (!isMainFrame || !"https".equals(origin.getScheme()) || !"localhost".equals(origin.getHost())
			|| (origin.getPort() != -1 && origin.getPort() != 443)) return;
		if (message.getType() != WebMessageCompat.TYPE_STRING) return;
		var data = message.getData();
		if (data == null || data.length() > 512) return;
		try {
			var value = new JSONObject(data);
			// A later bind replaces the proxy, and acks are accepted only from the latest one.
			if ("bind".equals(value.optString("kind"))) {
				reply = proxy;
				proxy.postMessage("bound");
				return;
			}
			if (!"ack".equals(value.optString("kind")) || proxy != reply) return;
			var id = value.optString("captureId");
			var sequences = value.optJSONArray("sequences");
			if (id.isEmpty() || id.length() > 256 || sequences == null || sequences.length() < 1 || sequences.length() > 2) return;
			var first = sequences.optLong(0, -1);
			// One or two sequences, the second being the first plus one: [7, 8] is acknowledged,
			// [7, 9] is dropped.
			if (first < 0 || sequences.length() == 2 && sequences.optLong(1, -1) != first + 1) return;
			for (var index = 0; index < sequences.length(); index++) acknowledge.accept(id, sequences.getLong(index));
		} catch (Exception ignoredInvalid) {
		}
	}

	public synchronized void start(String id, boolean binary) {
		reset();
		// Any held frame is dropped first; a non-binary start leaves captureId null, so emit()
		// returns false for every frame.
		if (binary && (!supported || reply == null)) throw new IllegalStateException("native_audio_binary_unavailable");
		captureId = binary ? id : null;
	}

	public synchronized void stop(String id) {
		// "*" stops whatever capture is active.
		if ("*".equals(id) || id.equals(captureId)) reset();
	}

	public synchronized boolean emit(JSObject frame) {
		if (captureId == null || !captureId.equals(frame.getString("captureId"))) return false;
		// A non-consecutive frame sends the held one alone first: with 4 held, frame 6 sends 4 and
		// then waits with 6.
		if (pending != null && pending.optLong("sequence", -1) + 1 != frame.optLong("sequence", -1)) flushPending();
		if (pending == null) {
			pending = frame;
			main.postDelayed(flush, MAX_PENDING_MILLISECONDS);
		} else {
			var first = pending;
			pending = null;
			main.removeCallbacks(flush);
			post(first, frame);
		}
		return true;
	}

	private synchronized void flushPending() {
		main.removeCallbacks(flush);
		var frame = pending;
		if (frame == null) return;
		pending = null;
		post(frame, null);
	}

	private void post(JSObject first, JSObject last) {
		var proxy = reply;
		var id = first.getString("captureId");
		var idBytes = id.getBytes(StandardCharsets.UTF_8);
		var firstPcm = Base64.decode(first.getString("pcmBase64"), Base64.NO_WRAP);
		var lastPcm = last == null ? new byte[0] : Base64.decode(last.getString("pcmBase64"), Base64.NO_WRAP);
		var latest = last == null ? first : last;
		// Fixed header plus capture id, padded to a multiple of 8 bytes before the PCM data.
		var headerLength = (HEADER_LENGTH + 7 + idBytes.length) & ~7;
		// With a 36-byte id the header is (40 + 7 + 36) & ~7 = 80 bytes, and both PCM payloads
		// follow it.
		var buffer = ByteBuffer.allocate(headerLength + firstPcm.length + lastPcm.length).order(ByteOrder.LITTLE_ENDIAN);
		// Sequence and level come from the latest frame; capture time and sample rate come from
		// the first.
		buffer.putInt(0x50434D31).putLong(latest.optLong("sequence", -1)).putLong(first.optLong("capturedAt", 0))
			.putInt(first.optInt("sampleRate", 0)).putInt(1).putDouble(latest.optDouble("level", 0d))
			.putInt(idBytes.length).put(idBytes);
		buffer.position(headerLength);
		buffer.put(firstPcm).put(lastPcm);
		// Delivery runs on the main handler and is dropped if the page rebound or the capture
		// changed in the meantime.
		main.post(() -> {
			synchronized (this) {
				if (reply != proxy || !id.equals(captureId)) return;
				proxy.postMessage(buffer.array());
			}
		});
	}

	/**
	 * Called with the lock held; cancels the timer so no stale frame is flushed later.
	 */
	private void reset() {
		main.removeCallbacks(flush);
		pending = null;
		captureId = null;
	}

	@Override
	public synchronized void close() {
		reset();
		reply = null;
	}
}
