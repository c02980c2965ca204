/*
 * Opens a mono 16-bit AudioRecord at the first of 48000, 44100 or 16000 Hz that initializes, turns
 * on echo cancellation where the device offers it, and registers routing and recording callbacks
 * on the main looper. A caller stream and an optional clone recording each get their own resampler
 * from the hardware rate to their output rate, and their state is guarded by lock. startCapture
 * starts the stream and a capture thread. close stops the stream, waits up to 1.5 s for that
 * thread, clears session and clone state, and then releases the echo canceler, the callback and
 * the recorder in that order. stats reports the counters and flags kept in the fields.
 */
package app.audio2;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.audio.TaskRunnable;
import app.binding.SessionBinding;
import app.dsp.PcmBuffer;
import app.recording.RecordingStore;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one AudioRecord instance together with its caller session, clone and
 * diagnostics state.
 */
public final class AudioCapture implements AutoCloseable {

  public final SessionBinding host;
  /**
   * Chosen in the constructor and never replaced; sampleRate is its actual rate, which is the
   * input rate of both resamplers.
   */
  public final AudioRecord audioRecord;
  public final AcousticEchoCanceler echoCanceler;
  public final int sampleRate;
  public final int audioSource;

  /**
   * Serializes all stop, caller, encoder, clone, and pending-frame transitions.
   */
  public final Object lock = new Object();
  /**
   * Set only after startRecording reports RECORDSTATE_RECORDING, and cleared first in close;
   * routedDevice returns null while it is false.
   */
  public final AtomicBoolean recording = new AtomicBoolean();
  public volatile boolean running = true;
  public Thread captureThread;

  public String sessionId;
  public PcmResampler encoder;
  public PcmBuffer meter;
  public int outputSampleRate;
  public long sequence;
  public long capturedFrames;
  public long droppedFrames;
  /**
   * Emptied by every startSession and by close; only its size is reported, as outstanding_frames.
   */
  public final HashSet<Long> outstandingFrames = new HashSet<>();
  /**
   * Set once per clone by interruptClone and reset only by startClone; while it is set,
   * finishClone fails with native_audio_clone_interrupted.
   */
  public boolean cloneInterrupted;
  public String cloneId;
  public PcmResampler cloneEncoder;
  public ByteArrayOutputStream cloneBuffer;
  /**
   * Id of the input routed when the clone started, or null if the recorder was not recording then.
   */
  public Integer routedDeviceId;
  public RecordingSilenceCallback recordingCallback;
  public long nonSilentCount;
  public volatile long readCount;
  public volatile int readResult;
  public volatile String readFailure = "none";
  public long lastFrameAt = -1;

  public AudioCapture(SessionBinding host, int audioSource) {
    this.host = host;
    this.audioSource = audioSource;
    AudioRecord candidate = null;
    /*
     * Request hardware-friendly rates; the resampler converts to the
     * session rate.
     */
    for (int desiredRate : new int[] { 48_000, 44_100, 16_000 }) {
      int min = AudioRecord.getMinBufferSize(desiredRate, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      // getMinBufferSize returns a negative error code when the rate and format are unsupported,
      // so that rate is skipped.
      if (min <= 0) {
        continue;
      }
      AudioRecord next;
      try {
        // The buffer is the larger of twice the minimum and about 200 ms; at 48000 Hz that is
        // 48000 / 5 * 2 = 19200 bytes, or 9600 16-bit samples.
        next = new AudioRecord.Builder()
            .setAudioSource(audioSource)
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(desiredRate)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(Math.max(min * 2, desiredRate / 5 * 2))
            .build();
      } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
        // Try the next common rate.
        continue;
      }
      // The builder can return a recorder that failed to initialize; every rejected instance is
      // released below so no native recorder is left open.
      try {
        if (next.getState() == AudioRecord.STATE_INITIALIZED) {
          candidate = next;
          break;
        }
      } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
        // Released below.
      }
      next.release();
    }
    // Reached when none of the three rates produced an initialized recorder.
    if (candidate == null) {
      throw new IllegalStateException("native_audio_capture_failed");
    }
    audioRecord = candidate;
    sampleRate = audioRecord.getSampleRate();

    // create can return null, so the canceler is enabled only when one was made, and stats then
    // reports aec_enabled as false.
    AcousticEchoCanceler echo = AcousticEchoCanceler.isAvailable()
        ? AcousticEchoCanceler.create(audioRecord.getAudioSessionId())
        : null;
    echoCanceler = echo;
    if (echoCanceler != null) {
      echoCanceler.setEnabled(true);
    }
    Handler mainHandler = new Handler(Looper.getMainLooper());
    audioRecord.addOnRoutingChangedListener(new RoutingChangeListener2(this, host), mainHandler);
    // registerAudioRecordingCallback needs API 29; close unregisters under the same check.
    if (Build.VERSION.SDK_INT >= 29) {
      recordingCallback = new RecordingSilenceCallback(this, host);
      audioRecord.registerAudioRecordingCallback(new DispatchExecutor(0, mainHandler), recordingCallback);
    }
  }

  /**
   * Does nothing without an active clone; otherwise it sends a single "clone" event with state
   * failed, and later calls return early until startClone resets the flag.
   */
  public final void interruptClone() {
    synchronized (lock) {
      // Reports an interrupted clone only once.
      if (cloneId == null || cloneInterrupted) {
        return;
      }
      cloneInterrupted = true;
      SessionBinding binding = host;
      JSObject event = new JSObject();
      event.put("cloneId", cloneId);
      event.put("state", "failed");
      event.put("errorCode", "native_audio_clone_interrupted");
      ((MobileAudioSession) binding.session).sendEvent("clone", event);
    }
  }

  public final AudioDeviceInfo routedDevice() {
    // The routed device is only queried while recording; otherwise null is returned.
    return recording.get() ? audioRecord.getRoutedDevice() : null;
  }

  /**
   * Built under lock so sequence, outstanding and dropped counts come from one consistent moment.
   */
  public final JSObject stats() {
    synchronized (lock) {
      JSObject result = new JSObject();
      result.put("capture_reads", readCount);
      result.put("capture_sequence", sequence);
      result.put("outstanding_frames", outstandingFrames.size());
      result.put("dropped_frames", droppedFrames);
      result.put("read_failure", readFailure);
      result.put("non_silent", nonSilentCount);
      result.put("last_frame_at", lastFrameAt);
      result.put("read_result", readResult);
      result.put("capture_audio_source", audioSource);
      result.put("capture_sample_rate", sampleRate);
      result.put("aec_enabled", echoCanceler != null && echoCanceler.getEnabled());
      return result;
    }
  }

  /** Establishes one JS caller stream before capture can issue frames. */
  public final void startSession(int targetRate, long startSequence, String newSessionId) {
    synchronized (lock) {
      // Only 16 kHz and 24 kHz caller streams are accepted; any other rate throws before any state
      // changes.
      if (targetRate != 16_000 && targetRate != 24_000) {
        throw new IllegalArgumentException("native_audio_format_invalid");
      }
      // A previous session's resampler is closed before it is replaced, so a restart does not
      // leave it open.
      if (encoder != null) {
        encoder.close();
      }
      encoder = new PcmResampler(sampleRate, targetRate);
      sessionId = newSessionId;
      outputSampleRate = targetRate;
      RecordingStore store = RecordingStore.getInstance(((MobileAudioSession) host.session).context);
      // Registers this capture as the store's sink under the store's monitor and wakes its worker;
      // a failure to wake is ignored.
      synchronized (store) {
        store.sink = this;
        try {
          store.worker.wake();
        } catch (RuntimeException ignored) {
          // Best effort.
        }
      }
      // Numbering continues from the caller's value, and the frame count, meter and outstanding
      // set start fresh for each session.
      sequence = startSequence;
      capturedFrames = 0;
      meter = new PcmBuffer();
      outstandingFrames.clear();
    }
  }

  /**
   * Only one clone at a time; it is always resampled to 24 kHz whatever the session rate is.
   */
  public final void startClone(String nextCloneId) {
    synchronized (lock) {
      if (cloneId != null) {
        throw new IllegalStateException("native_audio_clone_busy");
      }
      cloneEncoder = new PcmResampler(sampleRate, 24_000);
      cloneBuffer = new ByteArrayOutputStream();
      cloneInterrupted = false;
      cloneId = nextCloneId;
      cloneFrameCount = 0;
      AudioDeviceInfo selectedDevice = routedDevice();
      routedDeviceId = selectedDevice == null ? null : Integer.valueOf(selectedDevice.getId());
    }
  }

  public final JSObject finishClone(String requestedId, boolean cancel) {
    synchronized (lock) {
      // An unknown or stale id returns an empty object without touching the active clone, because
      // this return comes before the clearing finally block.
      if (cloneId == null || !cloneId.equals(requestedId)) {
        return new JSObject();
      }
      try {
        if (cancel) {
          return new JSObject();
        }
        if (cloneInterrupted) {
          throw new IllegalStateException("native_audio_clone_interrupted");
        }
        // Pushes the resampler's remaining output through a PcmChunkSink before the buffer is
        // read.
        cloneEncoder.flush(new PcmChunkSink(this, 0));
        byte[] pcm = cloneBuffer.toByteArray();
        JSObject result = new JSObject();
        // The WAV is Base64 without line breaks; the duration below follows as bytes / 48000, so a
        // 120000-byte buffer gives 2.5 seconds.
        result.put("wavBase64", Base64.encodeToString(new WavEncoder(pcm, 24_000, 1).toWavBytes(), Base64.NO_WRAP));
        // 24 kHz mono 16-bit PCM is 48000 bytes per second.
        result.put("durationSeconds", pcm.length / 48000.0);
        return result;
      } finally {
        // Runs for cancel, interruption, failure and success alike, so a new clone can start
        // afterwards.
        cloneEncoder.close();
        cloneEncoder = null;
        cloneId = null;
        cloneBuffer = null;
      }
    }
  }

  public final boolean hasSession() {
    synchronized (lock) {
      return sessionId != null;
    }
  }

  public final boolean isCloning() {
    synchronized (lock) {
      return cloneId != null;
    }
  }

  public final void startCapture() {
    // A second call while recording is a no-op.
    if (recording.get()) {
      return;
    }
    audioRecord.startRecording();
    // startRecording can return without the recorder actually recording, for example when the
    // input is busy, so the state is checked.
    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      throw new IllegalStateException("native_audio_capture_failed");
    }
    recording.set(true);
    // The flag is set before the thread starts, so the new thread sees it as true from its first
    // read.
    captureThread = new Thread(new TaskRunnable(2, this), "MobileAudioCapture");
    captureThread.start();
  }

  /**
   * Stops the stream, waits for the capture thread, then releases the
   * session, clone and AudioRecord resources.
   */
  @Override
  public void close() {
    recording.set(false);
    try {
      // stop throws IllegalStateException on a recorder that is not initialized; that is ignored
      // so teardown still proceeds.
      audioRecord.stop();
    } catch (IllegalStateException ignored) {
      // Release still follows.
    }
    Thread thread = captureThread;
    // Joining is skipped when close runs on the capture thread itself, which could never finish
    // joining itself.
    if (thread != null && thread != Thread.currentThread()) {
      try {
        // If the thread is still alive after 1500 ms, close throws before any state is cleared or
        // anything is released.
        thread.join(1500);
      } catch (InterruptedException error) {
        // Restores the interrupt flag; the isAlive check below still decides whether to throw.
        Thread.currentThread().interrupt();
      }
      if (thread.isAlive()) {
        throw new IllegalStateException("native_audio_capture_stop_timeout");
      }
    }
    synchronized (lock) {
      host.detach(this);
      if (encoder != null) {
        encoder.close();
      }
      encoder = null;
      sessionId = null;
      if (cloneEncoder != null) {
        cloneEncoder.close();
      }
      cloneEncoder = null;
      cloneId = null;
      cloneBuffer = null;
      outstandingFrames.clear();
    }
    if (echoCanceler != null) {
      echoCanceler.release();
    }
    // Mirrors the registration condition in the constructor.
    if (Build.VERSION.SDK_INT >= 29 && recordingCallback != null) {
      audioRecord.unregisterAudioRecordingCallback(recordingCallback);
    }
    audioRecord.release();
  }

  /**
   * Reset to zero by startClone.
   */
  public long cloneFrameCount;
}
