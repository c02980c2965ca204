package com.velnenor.ai.audio;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one streaming AudioTrack plus playback state; every field below is read and written under
 * lock, except closed and foreground.
 */
public final class MobileAudioPlayback implements AutoCloseable
{
	/** Receives the playback's state events and the routing changes of its current track. */
	public interface Events
	{
		void emit(JSObject event);

		void routeChanged();
	}


	public final String playbackId;
	public final PcmAudio audio;
	public final AtomicBoolean closed = new AtomicBoolean();
	public final Object lock = new Object();
	public final Thread thread;
	public final Events events;
	public boolean voiceCall;
	public AudioTrack track;
	public float volume;
	public float speed;
	public int bufferedFrames;
	public long baseFrames;
	public long wrapCount;
	public long routeChangeCount;
	public long lastHeadPosition;
	public double lastPositionSeconds;
	public boolean paused;
	public volatile boolean foreground = true;
	public boolean reportEvents = true;
	public Integer trackId;
	public long progressIntervalMs = 50L;
	public boolean autoResume = true;

	public MobileAudioPlayback(String playbackId, PcmAudio decoded, boolean createVoiceCall, AudioDeviceInfo routedDevice, float trackVolume, float playbackSpeed, Events owner)
	{
		this.playbackId = playbackId;
		audio = decoded;
		events = owner;
		voiceCall = createVoiceCall;
		// The track exists before device, volume and speed are applied, so a failure in those
		// steps must release it before rethrowing.
		track = createTrack(createVoiceCall);
		try
		{
			prefer(routedDevice);
			options(trackVolume, playbackSpeed);
			track.play();
		}
		catch (RuntimeException error)
		{
			track.release();
			throw error;
		}
		// The thread is only created here; the constructor never starts it.
		thread = new Thread(this::runPlaybackLoop, "MobileAudioPlayback");
	}

	public AudioTrack createTrack(boolean createdVoiceCall)
	{
		trackId = null;
		final int channelMask = audio.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		final int minimumBufferSize = AudioTrack.getMinBufferSize(audio.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
		if (minimumBufferSize <= 0)
			throw new IllegalStateException("native_audio_playback_failed");
		final AudioAttributes.Builder attributeBuilder = new AudioAttributes.Builder().setUsage(createdVoiceCall ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
		final AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(audio.sampleRate).setChannelMask(channelMask).build();
		// Stream buffer is at least four minimum buffers or a quarter second of 16-bit PCM; e.g.
		// 48000 Hz stereo gives 48000 bytes, 12000 frames.
		final AudioTrack created = new AudioTrack.Builder().setAudioAttributes(attributeBuilder.build()).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(minimumBufferSize * 4, audio.sampleRate * audio.channels / 2)).build();
		if (created.getState() != AudioTrack.STATE_INITIALIZED)
		{
			created.release();
			throw new IllegalStateException("native_audio_playback_failed");
		}
		// Routing callbacks arrive on the main looper, not on the playback thread.
		created.addOnRoutingChangedListener(routed -> onRoutingChanged(created), new Handler(Looper.getMainLooper()));
		return created;
	}

	@Override
	public void close()
	{
		finish("cancelled", null);
	}

	/** Forwards a routing change of the current, still-open track to the events. */
	private void onRoutingChanged(AudioTrack listened)
	{
		synchronized (lock)
		{
			// Callbacks from a replaced track, such as one rebuilt in reconfigure, or from a
			// closed playback are ignored.
			if (closed.get() || track != listened)
				return;
		}
		// Called outside the lock, so the playback lock is not held while the engine handles it.
		events.routeChanged();
	}

	/**
	 * Records the device the current track is routed to. Returns true only when a track that had
	 * already been routed moves to another device, so a new track's first routing never replays.
	 */
	public boolean observeOutputChange()
	{
		synchronized (lock)
		{
			final AudioDeviceInfo routed = closed.get() ? null : track.getRoutedDevice();
			final Integer routedId = routed == null ? null : routed.getId();
			if (trackId == null)
			{
				trackId = routedId;
				return false;
			}
			final boolean changed = routedId != null && !routedId.equals(trackId);
			if (routedId != null)
				trackId = routedId;
			return changed;
		}
	}

	public void start()
	{
		thread.start();
	}

	/** Pauses at the caller's request; only an explicit resume plays again. */
	public void pause()
	{
		synchronized (lock)
		{
			autoResume = false;
			suspend();
		}
	}

	/** Resumes at the caller's request. */
	public void resume()
	{
		synchronized (lock)
		{
			autoResume = true;
			restore();
		}
	}

	/** Pauses for focus loss, background or a route change; restore plays again. */
	public void suspend()
	{
		synchronized (lock)
		{
			if (closed.get() || paused)
				return;
			track.pause();
			paused = true;
			emitState("paused", null);
		}
	}

	/** Plays again after suspend, unless the caller paused the playback. */
	public void restore()
	{
		synchronized (lock)
		{
			if (closed.get() || !paused || !autoResume)
				return;
			// options skips playback params while paused, so the current speed is
			// reapplied before playing.
			track.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1.0f));
			track.play();
			paused = false;
			lock.notifyAll();
			emitState("playing", null);
		}
	}

	/** Rebuilds the track on the given device and, if asked, replays from the start. */
	public void restartForRoute(AudioDeviceInfo routedDevice, boolean replay)
	{
		synchronized (lock)
		{
			if (closed.get())
				return;
			// A new track's head starts at zero, so every position counter is reset and
			// routeChangeCount records the switch.
			track.pause();
			track.flush();
			track.release();
			bufferedFrames = 0;
			baseFrames = 0;
			lastHeadPosition = 0;
			wrapCount = 0;
			lastPositionSeconds = 0.0;
			routeChangeCount++;
			// Marking paused lets resume() pass its paused check when replay is requested.
			paused = true;
			try
			{
				track = createTrack(voiceCall);
				prefer(routedDevice);
				options(volume, speed);
				if (replay)
					restore();
			}
			catch (RuntimeException error)
			{
				// A failed rebuild ends the session as failed before the error propagates.
				finish("failed", "native_audio_playback_failed");
				throw error;
			}
		}
	}

	/**
	 * Moves the playback to another usage (voice call for duplex) or, when the usage stays, only
	 * to another device. A rebuilt track resumes at the current position.
	 */
	public void reconfigure(boolean duplex, AudioDeviceInfo outputDevice)
	{
		synchronized (lock)
		{
			if (closed.get())
				return;
			// A track already built for the right usage only needs rerouting.
			if (voiceCall == duplex)
			{
				prefer(outputDevice);
				return;
			}
			// Resume frame is the playback position clamped to the data length. Example:
			// 192000 bytes of 16-bit stereo is 48000 frames, and 0.5 s at 48000 Hz gives
			// 24000.
			long frames = Math.min(
					audio.bytes.length / (audio.channels * 2),
					(long) (position() * audio.sampleRate));
			track.pause();
			track.flush();
			track.release();
			baseFrames = frames;
			// The new track's head position starts at zero, so wrap tracking restarts with it.
			lastHeadPosition = 0L;
			wrapCount = 0L;
			bufferedFrames = (int) frames * audio.channels * 2;
			try
			{
				track = createTrack(duplex);
				voiceCall = duplex;
				prefer(outputDevice);
				options(volume, speed);
				if (!paused)
					track.play();
			}
			catch (RuntimeException e)
			{
				// A playback that cannot be rebuilt is finished as failed, and the error still
				// aborts configuration.
				finish("failed", "native_audio_playback_failed");
				throw e;
			}
		}
	}

	public boolean isPlaying()
	{
		synchronized (lock)
		{
			return !closed.get() && !paused;
		}
	}

	public void progressEvents(boolean enabled)
	{
		synchronized (lock)
		{
			reportEvents = enabled;
		}
	}

	public void progressInterval(long intervalMs)
	{
		synchronized (lock)
		{
			progressIntervalMs = intervalMs;
		}
	}

	public AudioDeviceInfo actualDevice()
	{
		synchronized (lock)
		{
			// Returns null while paused, even though the track still has a route.
			if (closed.get() || paused)
				return null;
			return track.getRoutedDevice();
		}
	}

	private double position()
	{
		synchronized (lock)
		{
			if (track.getState() != AudioTrack.STATE_INITIALIZED)
				return lastPositionSeconds;
			// The playback head is a 32-bit counter; count its wrap-arounds.
			final long head = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
			if (head < lastHeadPosition)
				wrapCount++;
			lastHeadPosition = head;
			// Example: baseFrames 0, one wrap, head 100 gives 4294967396 frames.
			final long frames = baseFrames + head + (wrapCount << 32);
			// Clamped so the reported position never exceeds the decoded duration.
			lastPositionSeconds = Math.min(audio.duration(), (double) frames / audio.sampleRate);
			return lastPositionSeconds;
		}
	}

	public void foreground(boolean enabled)
	{
		synchronized (lock)
		{
			// Emits only on a background-to-foreground transition.
			final boolean activated = enabled && !foreground;
			foreground = enabled;
			if (activated && reportEvents && !closed.get())
				emitState(paused ? "paused" : "playing", null);
		}
	}

	public void options(float nextVolume, float nextSpeed)
	{
		// Volume must be within 0 to 1 and speed within 0.25 to 4, both finite; this check runs
		// even when closed.
		if (!Float.isFinite(nextVolume) || nextVolume < 0.0f || nextVolume > 1.0f || !Float.isFinite(nextSpeed) || nextSpeed < 0.25 || nextSpeed > 4.0f)
			throw new IllegalArgumentException("native_audio_playback_options_invalid");
		synchronized (lock)
		{
			if (closed.get())
				return;
			volume = nextVolume;
			speed = nextSpeed;
			track.setVolume(volume);
			if (!paused)
				track.setPlaybackParams(new PlaybackParams().setSpeed(nextSpeed).setPitch(1.0f));
		}
	}

	public void prefer(AudioDeviceInfo device)
	{
		synchronized (lock)
		{
			if (closed.get())
				return;
			if (!track.setPreferredDevice(device))
				throw new IllegalStateException("native_audio_select_failed");
		}
	}

	private void emitState(String state, String errorCode)
	{
		final JSObject object = new JSObject();
		object.put("playbackId", playbackId);
		object.put("state", state);
		object.put("positionSeconds", position());
		object.put("durationSeconds", audio.duration());
		if (errorCode != null)
			object.put("errorCode", errorCode);
		// The engine removes players that reach a terminal state.
		events.emit(object);
	}

	public void finish(String state, String errorCode)
	{
		synchronized (lock)
		{
			// Only the first caller gets past here, so the final state is emitted once.
			if (!closed.compareAndSet(false, true))
				return;
			// Emitted before pause and flush so the reported position reflects the head at finish.
			emitState(state, errorCode);
			if (track.getState() == AudioTrack.STATE_INITIALIZED)
			{
				track.pause();
				track.flush();
			}
			// Wakes any thread waiting on lock so it can see closed.
			lock.notifyAll();
		}
	}

	/**
	 * Streams the PCM into the track on the playback thread until it completes, fails, stalls or
	 * is closed. The track is released on every exit path.
	 */
	private void runPlaybackLoop()
	{
		long lastAdvanceMs = SystemClock.elapsedRealtime();
		long routeEpoch = routeChangeCount;
		long lastProgressMs = 0L;
		double maxPositionSeconds = 0.0;
		try
		{
			while (!closed.get())
			{
				synchronized (lock)
				{
					if (paused)
					{
						lock.wait(100L);
						lastAdvanceMs = SystemClock.elapsedRealtime();
						continue;
					}
					if (closed.get())
						break;
					// After a route change the position may start over, so the stall clock and
					// the maximum position are both reset.
					if (routeEpoch != routeChangeCount)
					{
						lastAdvanceMs = SystemClock.elapsedRealtime();
						routeEpoch = routeChangeCount;
						maxPositionSeconds = 0.0;
					}
					final byte[] pcm = audio.bytes;
					if (bufferedFrames < pcm.length)
					{
						// At most 8192 bytes per non-blocking write keeps the lock held only
						// briefly; written may be 0 when the track buffer is full.
						final int written = track.write(pcm, bufferedFrames, Math.min(8192, pcm.length - bufferedFrames), AudioTrack.WRITE_NON_BLOCKING);
						// A negative result is an error code, and the RuntimeException catch below
						// turns it into finish("failed").
						if (written < 0)
							throw new IllegalStateException("native_audio_playback_failed");
						bufferedFrames += written;
					}
					final long now = SystemClock.elapsedRealtime();
					final double pos = position();
					if (pos > maxPositionSeconds)
					{
						lastAdvanceMs = now;
						maxPositionSeconds = pos;
					}
					// Completes only when all PCM has been queued and playback has reached the
					// full duration.
					if (bufferedFrames == pcm.length && pos >= audio.duration())
					{
						finish("completed", null);
						break;
					}
					// If the position has not advanced for more than 8000 ms, playback is
					// reported as stalled.
					if (now - lastAdvanceMs > 8000L)
						throw new IllegalStateException("native_audio_playback_stalled");
					// The first pass always emits; later passes emit only if reportEvents and
					// foreground are set and the interval has elapsed.
					if (lastProgressMs == 0L || reportEvents && foreground && now - lastProgressMs >= progressIntervalMs)
					{
						emitState("playing", null);
						lastProgressMs = now;
					}
				}
				Thread.sleep(10L);
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; finish is not called on this path.
			Thread.currentThread().interrupt();
		}
		catch (RuntimeException e)
		{
			finish("failed", "native_audio_playback_failed");
		}
		finally
		{
			// Holding the lock keeps other lock holders from using the track while it is released.
			synchronized (lock)
			{
				track.release();
			}
		}
	}
}
