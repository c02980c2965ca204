/*
 * Captures mono 16-bit microphone audio on a dedicated reader thread, resamples it to a requested
 * rate, and emits numbered base64 PCM frames through Events, while optionally filling a separate
 * 24 kHz clone buffer that endClone returns as WAV. The constructor opens the recorder and
 * registers routing and silencing callbacks on the main looper. start launches the reader; attach
 * and detach bind a capture id and converter; acknowledge frees outstanding sequence numbers.
 * Mutable capture and clone state is shared with the reader under lock, and running is the stop
 * signal checked by the loop and callbacks. close stops the recorder, waits for the reader, then
 * releases converters, AEC and the recorder.
 */
package com.velnenor.ai.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Owns audio capture, AEC, PCM conversion, and clone recording. */
public final class MobileAudioCapture implements AutoCloseable {
  /**
   * emit and failed run on the reader thread, and emit also runs on a caller's thread via
   * invalidateClone; routeChanged and silenced run on the main looper.
   */
  public interface Events {
    void emit(String eventName, JSObject payload);

    void failed(MobileAudioCapture capture);

    void routeChanged(MobileAudioCapture capture);

    void silenced(MobileAudioCapture capture);
  }

  private final int audioSource;
  /**
   * Emitted frames that can await acknowledge at once; while this many are pending, new frames are
   * dropped.
   */
  private static final int MAX_OUTSTANDING = 4;
  /**
   * How long drops may continue before the reader fails with native_audio_bridge_overrun.
   */
  private static final long OVERRUN_AFTER_MS = 2_000L;
  private static final long CLONE_EVENT_INTERVAL_MS = 100L;
  // One minute of 24 kHz mono 16-bit PCM.
  private static final int CLONE_PCM_LIMIT = 2_880_000;
  private final Events events;
  private final AudioRecord recorder;
  private final int sourceRate;
  private final AcousticEchoCanceler aec;
  private final Object lock = new Object();
  private final AtomicBoolean running = new AtomicBoolean();
  private Thread reader;
  private String captureId;
  private int outputRate;
  /**
   * Next sequence to assign; it also advances for dropped frames, so consumers see gaps.
   */
  private long sequence;
  private PcmConverter converter;
  private PcmFrames frames;
  /**
   * Sequences emitted but not yet acknowledged; cleared by attach, detach and close.
   */
  private final Set<Long> outstanding = new HashSet<>();
  private long dropped;
  /**
   * Elapsed-realtime time when the current run of drops began, or 0 when frames are flowing.
   */
  private long blockedSince;
  /** Clone progress events are only emitted while the app is in the foreground. */
  private volatile boolean appForeground = true;

  private String cloneId;
  private PcmConverter cloneConverter;
  private ByteArrayOutputStream clonePcm;
  /**
   * Set on a route change or read failure; endClone then throws instead of returning audio.
   */
  private boolean cloneFailed;
  private long lastCloneEvent;

  // Diagnostics, cumulative over the lifetime of this capture.
  private volatile long reads;
  private long diagnosticNonSilent;
  /**
   * Stays -1 until the first frame is emitted.
   */
  private long diagnosticLastFrameAt = -1;
  private volatile String diagnosticReadFailure = "none";
  private volatile int diagnosticReadResult;

  private AudioManager.AudioRecordingCallback recordingCallback;

  /**
   * @param events called from the reader thread and the main looper
   */
  public MobileAudioCapture(Events events) {
    this(events, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
  }

  /**
   * Opens the recorder with the given AudioSource, trying 48 kHz, 44.1 kHz and 16 kHz in turn.
   */
  public MobileAudioCapture(Events events, int audioSource) {
    this.events = events;
    this.audioSource = audioSource;
    // Rates are tried in order and the first recorder that initializes is kept.
    int[] rates = {48_000, 44_100, 16_000};
    AudioRecord opened = null;
    for (int rate : rates) {
      int minimum = AudioRecord.getMinBufferSize(
        rate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      );
      // A non-positive minimum marks unsupported parameters, so that rate is skipped.
      if (minimum <= 0) continue;
      try {
        opened = new AudioRecord.Builder()
          .setAudioSource(audioSource)
          .setAudioFormat(new AudioFormat.Builder()
            .setSampleRate(rate)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build())
          .setBufferSizeInBytes(Math.max(minimum * 2, rate / 5 * 2))
          .build();
        if (opened.getState() == AudioRecord.STATE_INITIALIZED) break;
      } catch (IllegalArgumentException | UnsupportedOperationException error) {
        // Unsupported configuration; try the next rate.
      }
      // An uninitialized recorder is released before the next attempt so its native resources are
      // not held.
      if (opened != null) opened.release();
      opened = null;
    }
    if (opened == null) throw new IllegalStateException("native_audio_capture_failed");
    recorder = opened;
    sourceRate = recorder.getSampleRate();
    // AEC is bound to this recorder's session and stays null when the platform offers none.
    aec = AcousticEchoCanceler.isAvailable() ? AcousticEchoCanceler.create(recorder.getAudioSessionId()) : null;
    if (aec != null) aec.setEnabled(true);
    Handler handler = new Handler(Looper.getMainLooper());
    recorder.addOnRoutingChangedListener(changed -> events.routeChanged(this), handler);
    if (Build.VERSION.SDK_INT >= 29) {
      recordingCallback = new AudioManager.AudioRecordingCallback() {
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
          // Callbacks arriving while not running are ignored.
          if (!running.get()) return;
          AudioRecordingConfiguration active = recorder.getActiveRecordingConfiguration();
          if (active != null && active.isClientSilenced()) events.silenced(MobileAudioCapture.this);
        }
      };
      // The executor reposts each callback onto the main handler, so silenced runs on the main
      // looper.
      recorder.registerAudioRecordingCallback(command -> handler.post(command), recordingCallback);
    }
  }

  public int audioSource() {
    return audioSource;
  }

  public boolean aecEnabled() {
    return aec != null && aec.getEnabled();
  }

  public AudioDeviceInfo actualDevice() {
    // A routed device is reported only while running; otherwise null, which the clone logic treats
    // as a route loss.
    return running.get() ? recorder.getRoutedDevice() : null;
  }

  public long reads() {
    return reads;
  }

  public long nextSequence() {
    synchronized (lock) {
      return sequence;
    }
  }

  /**
   * The lock gives a consistent snapshot of sequence, outstanding and counters that the reader
   * updates.
   */
  public JSObject diagnostics() {
    synchronized (lock) {
      return new JSObject()
        .put("capture_reads", reads)
        .put("capture_sequence", sequence)
        .put("outstanding_frames", outstanding.size())
        .put("dropped_frames", dropped)
        .put("read_failure", diagnosticReadFailure)
        .put("non_silent", diagnosticNonSilent)
        .put("last_frame_at", diagnosticLastFrameAt)
        .put("read_result", diagnosticReadResult)
        .put("capture_audio_source", audioSource)
        .put("capture_sample_rate", sourceRate)
        .put("aec_enabled", aecEnabled());
    }
  }

  public boolean active() {
    return running.get();
  }

  public void prefer(AudioDeviceInfo device) {
    // A rejected selection is reported instead of silently keeping the previous route.
    if (!recorder.setPreferredDevice(device)) throw new IllegalStateException("native_audio_select_failed");
  }

  /**
   * No-op while running; if recording does not start it throws and running stays false.
   */
  public void start() {
    if (running.get()) return;
    recorder.startRecording();
    if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      throw new IllegalStateException("native_audio_capture_failed");
    }
    running.set(true);
    reader = new Thread(this::readLoop, "MobileAudioCapture");
    reader.start();
  }

  public void attach(String id, int targetRate) throws Exception {
    attach(id, targetRate, 0);
  }

  /**
   * Replaces any converter, restarts numbering at start and clears outstanding, so
   * acknowledgements for earlier frames no longer match.
   */
  public void attach(String id, int targetRate, long start) throws Exception {
    synchronized (lock) {
      if (targetRate != 16_000 && targetRate != 24_000) {
        throw new IllegalArgumentException("native_audio_format_invalid");
      }
      if (converter != null) converter.close();
      converter = new PcmConverter(sourceRate, targetRate, 1);
      captureId = id;
      outputRate = targetRate;
      sequence = start;
      blockedSince = 0;
      frames = new PcmFrames();
      outstanding.clear();
    }
  }

  public void detach(String id) {
    synchronized (lock) {
      // "*" detaches whatever capture is bound; any other id that is not current is ignored.
      if (!"*".equals(id) && !id.equals(captureId)) return;
      captureId = null;
      outstanding.clear();
      if (converter != null) converter.close();
      converter = null;
    }
  }

  public void acknowledge(String id, long acknowledged) {
    synchronized (lock) {
      // Acknowledgements carrying an older capture id are ignored.
      if (id.equals(captureId)) outstanding.remove(acknowledged);
    }
  }

  public void beginClone(String id) throws Exception {
    synchronized (lock) {
      // Only one clone can run at a time.
      if (cloneId != null) throw new IllegalStateException("native_audio_clone_busy");
      // The clone is always resampled to 24 kHz mono, independent of the rate given to attach.
      cloneConverter = new PcmConverter(sourceRate, 24_000, 1);
      clonePcm = new ByteArrayOutputStream();
      cloneFailed = false;
      cloneId = id;
      lastCloneEvent = 0;
      AudioDeviceInfo device = actualDevice();
      // The clone is bound to the device routed when it starts; a route change interrupts it.
      cloneDeviceId = device == null ? null : device.getId();
    }
  }

  /**
   * Null when no device was routed at beginClone; the reader then adopts the first device it sees.
   */
  private Integer cloneDeviceId;

  public boolean hasClone() {
    synchronized (lock) {
      return cloneId != null;
    }
  }

  public boolean hasCapture() {
    synchronized (lock) {
      return captureId != null;
    }
  }

  public void invalidateClone() {
    synchronized (lock) {
      // Returns early when there is no clone or it already failed, so the failed event is emitted
      // at most once.
      if (cloneId == null || cloneFailed) return;
      cloneFailed = true;
      events.emit(
        "clone",
        new JSObject().put("cloneId", cloneId).put("state", "failed").put("errorCode", "native_audio_clone_interrupted")
      );
    }
  }

  public JSObject endClone(String id, boolean cancel) {
    synchronized (lock) {
      // A mismatched id returns an empty object and leaves the current clone running.
      if (cloneId == null || !cloneId.equals(id)) return new JSObject();
      try {
        if (cancel) return new JSObject();
        if (cloneFailed) throw new IllegalStateException("native_audio_clone_interrupted");
        // Flushes the converter's remaining output into the buffer before the bytes are read.
        cloneConverter.finish(this::appendClone);
        byte[] pcm = clonePcm.toByteArray();
        byte[] wav = new PcmAudio(pcm, 24_000, 1).wav();
        // 24 kHz 16-bit mono is 48,000 bytes per second, so a full 2,880,000-byte buffer reports
        // 60.0 seconds.
        return new JSObject()
          .put("wavBase64", Base64.encodeToString(wav, Base64.NO_WRAP))
          .put("durationSeconds", pcm.length / 48_000.0);
      } finally {
        // Runs on every path, including cancel and the interrupted throw, so a new clone can begin
        // afterwards.
        cloneConverter.close();
        cloneConverter = null;
        cloneId = null;
        clonePcm = null;
      }
    }
  }

  public void foreground(boolean value) {
    appForeground = value;
  }

  private void appendClone(byte[] pcm) {
    // Audio past the limit is discarded: with 100 bytes left, a 960-byte chunk writes only 100.
    int remaining = CLONE_PCM_LIMIT - clonePcm.size();
    if (remaining > 0) clonePcm.write(pcm, 0, Math.min(pcm.length, remaining));
  }

  private void readLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    // 1024 samples per read, about 21 ms at 48 kHz.
    short[] input = new short[1024];
    // Tracks the step in progress so a failure can be attributed to read or convert.
    String stage = "read";
    try {
      while (running.get()) {
        stage = "read";
        int samples = recorder.read(input, 0, input.length, AudioRecord.READ_BLOCKING);
        // Stored before the checks so diagnostics show error codes returned by read.
        diagnosticReadResult = samples;
        // close clears running and stops the recorder, which can end a blocking read; the loop
        // then exits without reporting failure.
        if (!running.get()) return;
        // Zero or a negative error code ends the loop as a capture failure.
        if (samples <= 0) throw new IllegalStateException("native_audio_capture_failed");
        reads += 1;
        synchronized (lock) {
          // Rechecked under lock so this iteration cannot race close's release of the converters.
          if (!running.get()) return;
          stage = "convert";
          // The converter feeds frames, which calls emitFrame for each completed frame; an overrun
          // thrown there ends the loop.
          if (converter != null) converter.push(input, samples, frame -> frames.push(frame, this::emitFrame));
          if (cloneConverter != null && !cloneFailed) {
            AudioDeviceInfo device = actualDevice();
            // The clone fails if no device is routed or the routed device id differs from the one
            // bound at start; capture frames for this read were already pushed.
            if (device == null || cloneDeviceId != null && cloneDeviceId != device.getId()) {
              invalidateClone();
              continue;
            }
            cloneDeviceId = device.getId();
            cloneConverter.push(input, samples, this::appendClone);
            long now = SystemClock.elapsedRealtime();
            // Progress events go out at most every 100 ms, and only in the foreground.
            if (appForeground && now - lastCloneEvent >= CLONE_EVENT_INTERVAL_MS) {
              lastCloneEvent = now;
              events.emit(
                "clone",
                new JSObject()
                  .put("cloneId", cloneId)
                  .put("state", "recording")
                  .put("durationSeconds", clonePcm.size() / 48_000.0)
                  .put("level", shortLevel(input, samples))
              );
            }
          }
        }
      }
    } catch (Exception error) {
      // An overrun is recorded as bridge_overrun; any other error records the stage that was
      // running.
      diagnosticReadFailure = "native_audio_bridge_overrun".equals(error.getMessage()) ? "bridge_overrun" : stage;
      // getAndSet reports failure once and not after close already cleared running.
      if (running.getAndSet(false)) {
        invalidateClone();
        events.failed(this);
      }
    }
  }

  private void emitFrame(byte[] pcm) {
    // The sequence is consumed before the drop check, so dropped frames leave gaps in numbering.
    long value = sequence;
    sequence += 1;
    if (outstanding.size() >= MAX_OUTSTANDING) {
      dropped += 1;
      long now = SystemClock.elapsedRealtime();
      if (blockedSince == 0) blockedSince = now;
      // With drops starting at t=1000 ms, a drop at t=3001 ms gives 2001 > 2000 and fails the
      // capture.
      if (now - blockedSince > OVERRUN_AFTER_MS) throw new IllegalStateException("native_audio_bridge_overrun");
      return;
    }
    // A frame that gets through ends the blocked run.
    blockedSince = 0;
    double level = PcmFrames.level(pcm);
    if (level > 0.0) diagnosticNonSilent += 1;
    diagnosticLastFrameAt = SystemClock.elapsedRealtime();
    outstanding.add(value);
    events.emit(
      "capture",
      new JSObject()
        .put("captureId", captureId)
        .put("sequence", value)
        .put("capturedAt", System.currentTimeMillis())
        .put("sampleRate", outputRate)
        .put("channels", 1)
        .put("pcmBase64", Base64.encodeToString(pcm, Base64.NO_WRAP))
        .put("level", level)
    );
  }

  private static double shortLevel(short[] samples, int count) {
    int maximum = 0;
    for (int index = 0; index < count; index++) maximum = Math.max(maximum, Math.abs(samples[index]));
    // Peak absolute sample as a percentage of full scale: a peak of 16384 gives 50.0; -32768
    // becomes 32768 as an int and gives 100.0.
    return maximum / 32_768.0 * 100.0;
  }

  @Override
  public void close() {
    // Cleared first so the loop and callbacks stop acting before resources are released.
    running.set(false);
    // stop throws IllegalStateException on a recorder that is not initialized; that is ignored
    // here.
    try { recorder.stop(); } catch (IllegalStateException ignored) {}
    // The join is skipped when close runs on the reader thread itself, since a thread cannot wait
    // for itself.
    if (reader != null && reader != Thread.currentThread()) {
      try { reader.join(1_500); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
      // If the reader is still alive this throws before converters, AEC or recorder are released.
      if (reader.isAlive()) throw new IllegalStateException("native_audio_capture_stop_timeout");
    }
    synchronized (lock) {
      if (converter != null) converter.close();
      converter = null;
      captureId = null;
      if (cloneConverter != null) cloneConverter.close();
      cloneConverter = null;
      cloneId = null;
      clonePcm = null;
      outstanding.clear();
    }
    if (aec != null) aec.release();
    if (Build.VERSION.SDK_INT >= 29 && recordingCallback != null) {
      recorder.unregisterAudioRecordingCallback(recordingCallback);
    }
    recorder.release();
  }

  /** Maps device input type to AudioSource. */
  static int sourceForInputType(int inputType) {
    // Headset, Bluetooth SCO, USB and BLE headset inputs use VOICE_RECOGNITION; every other type,
    // including the built-in microphone, uses VOICE_COMMUNICATION.
    switch (inputType) {
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
      default:
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }
  }
}
