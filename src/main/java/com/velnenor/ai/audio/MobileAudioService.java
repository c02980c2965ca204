/*
 * Ties each foreground start to a future through a numeric request id. update runs on the
 * main-thread handler, stores the future under a fresh id and sends that id in the start intent.
 * onStartCommand takes the future back out by id, then completes it after startForeground or fails
 * it. A delayed check fails the future if it is still stored, and a stop fails every stored one.
 * diagnosticActive is set once the service is in the foreground and cleared on destroy.
 */
package com.velnenor.ai.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Foreground service that keeps audio alive while the app is in the background. update starts it
 * (with microphone use for duplex) or stops it; a start completes once the service is in the
 * foreground, fails if the system refuses it, and times out after 4.5 s.
 */
public final class MobileAudioService extends Service {
    private static final String CHANNEL_ID = "mobile_audio";
    private static final int NOTIFICATION_ID = 4101;
    private static final long START_TIMEOUT_MS = 4500L;

    public static volatile boolean diagnosticActive;
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts still waiting for onStartCommand, keyed by request id; whoever removes an entry first
     * settles its future, so each future is completed once.
     */
    static final ConcurrentHashMap<Long, CompletableFuture<Void>> pendingRequests = new ConcurrentHashMap<>();
    static final AtomicLong requestCounter = new AtomicLong();

    /** Starts the service in the foreground when background is allowed, else stops it. */
    public static CompletableFuture<Void> update(Context context, boolean background, boolean microphone) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The future returns at once, and all map changes and service calls run in order on the
        // main looper.
        handler.post(() -> {
            Intent intent = new Intent(context, MobileAudioService.class);
            if (background) {
                // Ids start at 1, so the -1 that onStartCommand uses for a missing extra never
                // matches a stored future.
                long requestId = requestCounter.incrementAndGet();
                pendingRequests.put(requestId, result);
                try {
                    context.startForegroundService(intent.putExtra("request", requestId).putExtra("microphone", microphone));
                } catch (RuntimeException error) {
                    pendingRequests.remove(requestId);
                    result.completeExceptionally(error);
                }
                // Also posted when the start threw; the entry is already removed then, so the
                // timeout does nothing.
                handler.postDelayed(() -> {
                    CompletableFuture<Void> pending = pendingRequests.remove(requestId);
                    if (pending != null) {
                        pending.completeExceptionally(new IllegalStateException("native_audio_service_timeout"));
                    }
                }, START_TIMEOUT_MS);
            } else {
                // Fails every start still pending, so no caller waits on a service that is being
                // stopped.
                pendingRequests.forEach((requestId, pending) ->
                    pending.completeExceptionally(new IllegalStateException("native_audio_service_cancelled")));
                pendingRequests.clear();
                context.stopService(intent);
                result.complete(null);
            }
        });
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields id -1, which removes nothing, and selects playback without the
        // microphone.
        long requestId = intent == null ? -1L : intent.getLongExtra("request", -1L);
        boolean microphone = intent != null && intent.getBooleanExtra("microphone", false);
        CompletableFuture<Void> pending = pendingRequests.remove(requestId);
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Audio is active")
                .setOngoing(true)
                .build();
            // Duplex audio needs the microphone type alongside playback; output alone needs only
            // playback.
            int type = microphone
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
            diagnosticActive = true;
            if (pending != null) pending.complete(null);
        } catch (RuntimeException error) {
            if (pending != null) pending.completeExceptionally(error);
            // A service that could not reach the foreground stops itself after failing its
            // caller's future.
            stopSelf();
        }
        // The system does not recreate the service after killing it, so only another update starts
        // it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        diagnosticActive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
