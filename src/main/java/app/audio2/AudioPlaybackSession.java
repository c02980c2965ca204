package app.audio2;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.t_2;

import app.audio.TaskRunnable;
import app.player.AudioPlayerHolder;
import app.work.dispatch.DispatchRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one streaming AudioTrack plus playback state; every field below is read and written under
 * lock, except closed and foreground.
 */
public final class AudioPlaybackSession implements AutoCloseable
{
	public final String playbackId;
	public final DecodedBuffer config;
	public final AtomicBoolean closed = new AtomicBoolean();
	public final Object lock = new Object();
	public final Thread thread;
	public final AudioPlayerHolder host;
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

	public AudioPlaybackSession(String playbackId, DecodedBuffer decoded, boolean createVoiceCall, AudioDeviceInfo routedDevice, float trackVolume, float playbackSpeed, AudioPlayerHolder owner)
	{
		this.playbackId = playbackId;
		config = decoded;
		host = owner;
		voiceCall = createVoiceCall;
		// The track exists before device, volume and speed are applied, so a failure in those
		// steps must release it before rethrowing.
		track = createTrack(createVoiceCall);
		try
		{
			selectDevice(routedDevice);
			applyVolumeAndSpeed(trackVolume, playbackSpeed);
			track.play();
		}
		catch (RuntimeException error)
		{
			track.release();
			throw error;
		}
		// The thread is only created here; the constructor never starts it.
		thread = new Thread(new TaskRunnable(4, this), "MobileAudioPlayback");
	}

	public AudioTrack createTrack(boolean createdVoiceCall)
	{
		trackId = null;
		final int channelMask = config.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		final int minimumBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
		if (minimumBufferSize <= 0)
			throw new IllegalStateException("native_audio_playback_failed");
		final AudioAttributes.Builder attributeBuilder = new AudioAttributes.Builder().setUsage(createdVoiceCall ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
		final AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(config.sampleRate).setChannelMask(channelMask).build();
		// Stream buffer is at least four minimum buffers or a quarter second of 16-bit PCM; e.g.
		// 48000 Hz stereo gives 48000 bytes, 12000 frames.
		final AudioTrack created = new AudioTrack.Builder().setAudioAttributes(attributeBuilder.build()).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(minimumBufferSize * 4, config.sampleRate * config.channelCount / 2)).build();
		if (created.getState() != AudioTrack.STATE_INITIALIZED)
		{
			created.release();
			throw new IllegalStateException("native_audio_playback_failed");
		}
		// Routing callbacks arrive on the main looper, not on the playback thread.
		created.addOnRoutingChangedListener(new RoutingChangeListener(this, created), new Handler(Looper.getMainLooper()));
		return created;
	}

	@Override
	public void close()
	{
		finish("cancelled", null);
	}

	public void pause()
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

	public void resume()
	{
		synchronized (lock)
		{
			if (closed.get() || !paused || !autoResume)
				return;
			// applyVolumeAndSpeed skips playback params while paused, so the current speed is
			// reapplied before playing.
			track.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1.0f));
			track.play();
			paused = false;
			lock.notifyAll();
			emitState("playing", null);
		}
	}

	public void switchDevice(AudioDeviceInfo routedDevice, boolean replay)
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
				selectDevice(routedDevice);
				applyVolumeAndSpeed(volume, speed);
				if (replay)
					resume();
			}
			catch (RuntimeException error)
			{
				// A failed rebuild ends the session as failed before the error propagates.
				finish("failed", "native_audio_playback_failed");
				throw error;
			}
		}
	}

	public AudioDeviceInfo getRoutedDevice()
	{
		synchronized (lock)
		{
			// Returns null while paused, even though the track still has a route.
			if (closed.get() || paused)
				return null;
			return track.getRoutedDevice();
		}
	}

	public double getPositionSeconds()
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
			lastPositionSeconds = Math.min(config.getDurationSeconds(), (double) frames / config.sampleRate);
			return lastPositionSeconds;
		}
	}

	public void setActive(boolean enabled)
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

	public void applyVolumeAndSpeed(float nextVolume, float nextSpeed)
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

	public void selectDevice(AudioDeviceInfo device)
	{
		synchronized (lock)
		{
			if (closed.get())
				return;
			if (!track.setPreferredDevice(device))
				throw new IllegalStateException("native_audio_select_failed");
		}
	}

	public void emitState(String state, String errorCode)
	{
		final t_2 object = new t_2();
		object.h("playbackId", playbackId);
		object.h("state", state);
		object.f("positionSeconds", getPositionSeconds());
		object.f("durationSeconds", config.getDurationSeconds());
		if (errorCode != null)
			object.h("errorCode", errorCode);
		final AudioPlayerHolder holder = host;
		final MobileAudioSession session = (MobileAudioSession) holder.session;
		session.sendEvent("playback", object);
		// Terminal states are also posted to the audio handler after the event is sent.
		switch (object.c("state", ""))
		{
			case "completed", "cancelled", "failed":
				session.audioHandler.post(new DispatchRunnable(holder, state, object, (String) holder.key, 4));
		}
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
}
