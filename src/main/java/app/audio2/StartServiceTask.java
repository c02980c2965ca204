/*
 * Starts or stops MobileAudioService and settles the caller's future. Starting registers the
 * future in pendingRequests under a new request id, sends that id and the microphone flag in the
 * intent, and schedules a RequestTimeout after 4.5 seconds. Stopping fails every pending request,
 * empties the map, stops the service and completes the future with null.
 */
package app.audio2;

import android.content.Context;
import android.content.Intent;

import com.velnenor.ai.audio.MobileAudioService;

import app.service.RequestTimeout;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class StartServiceTask implements Runnable
{
	public final Context context;
	public final boolean start;
	public final CompletableFuture result;
	public final boolean microphone;

	public StartServiceTask(Context context, boolean start, CompletableFuture completable, boolean isMic)
	{
		this.context = context;
		this.start = start;
		result = completable;
		microphone = isMic;
	}

	@Override
	public void run()
	{
		boolean withMicrophone = microphone;
		boolean serviceRunning = MobileAudioService.running;
		Context serviceContext = context;
		final Intent intent = new Intent(serviceContext, MobileAudioService.class);
		ConcurrentHashMap pending = MobileAudioService.pendingRequests;
		CompletableFuture completable = result;
		if (start)
		{
			long requestId = MobileAudioService.requestCounter.incrementAndGet();
			pending.put(requestId, completable);
			try
			{
				serviceContext.startForegroundService(intent.putExtra("request", requestId).putExtra("microphone", withMicrophone));
			}
			catch (RuntimeException runtimeException)
			{
				// A start call that throws removes the entry and fails the future with that same
				// exception.
				pending.remove(Long.valueOf(requestId));
				completable.completeExceptionally(runtimeException);
			}
			// The timeout is posted whether or not the start call threw.
			MobileAudioService.handler.postDelayed(new RequestTimeout(requestId, 1), 4500L);
		}
		else
		{
			// Pending futures are failed before clear(), so none is dropped unfinished.
			pending.forEach(new ServiceCancelAction());
			pending.clear();
			serviceContext.stopService(intent);
			completable.complete(null);
		}
	}
}
