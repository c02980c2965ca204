/*
 * Used with forEach over pending service requests keyed by id. It fails each request's future with
 * native_audio_service_cancelled, so no waiter is left pending when the map is cleared.
 */
package app.audio2;

import com.velnenor.ai.audio.MobileAudioService;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class ServiceCancelAction implements BiConsumer
{
	@Override
	public void accept(Object key, Object value)
	{
		final Long requestId = (Long) key;
		final CompletableFuture completable = (CompletableFuture) value;
		boolean serviceRunning = MobileAudioService.running;
		completable.completeExceptionally(new IllegalStateException("native_audio_service_cancelled"));
	}
}
