/*
 * Routes captured PCM chunks by kind. Kind 0 appends chunks to the owner's clone buffer up to a
 * fixed cap. Kind 1 cuts chunks into fixed-size frames in the owner's meter, whose fill count
 * carries over between calls, and hands each full frame to a new kind 2 sink. Any other kind
 * measures a frame's peak level and sends it as a capture event, dropping frames while four are
 * outstanding.
 */
package app.audio2;

import pcm.PcmBuffer;
import app.recording.RecordingStore;
import com.getcapacitor.JSObject;

import android.os.SystemClock;

import java.util.Arrays;

public final class PcmChunkSink {
    public final int kind;
    public final AudioCapture owner;

    public PcmChunkSink(AudioCapture owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void deliver(byte[] chunk) {
        switch (this.kind) {
            case 0: {
                AudioCapture owner = this.owner;
                // The cap is 30 * 48000 * 2 = 2,880,000 bytes; a chunk that crosses it is cut
                // short, and once the cap is reached later chunks are discarded.
                int cloneCapacity = 30 * 48000 * 2 - owner.cloneBuffer.size();
                if (cloneCapacity > 0) {
                    owner.cloneBuffer.write(
                            chunk, 0, Math.min(chunk.length, cloneCapacity));
                    return;
                }
                return;
            }
            case 1: {
                AudioCapture owner = this.owner;
                // Acquires and releases the store's lock as a barrier.
                synchronized (
                        RecordingStore.getInstance(
                                ((MobileAudioSession) owner.host.target)
                                        .context)) {
                }
                PcmBuffer meter = owner.meter;
                PcmChunkSink frameSink = new PcmChunkSink(owner, 2);
                // An odd length would split a 16-bit sample, so it is rejected before any byte
                // reaches the frame.
                if ((chunk.length & 1) != 0) {
                    throw new IllegalArgumentException("native_audio_pcm_invalid");
                }
                // Fills fixed-size frames and forwards each one once it is full.
                int offset = 0;
                while (offset < chunk.length) {
                    byte[] frame = meter.frame;
                    // Example: a 960-byte frame holding 900 bytes and a 200-byte chunk copies 60
                    // bytes, emits the frame, then starts the next frame with the other 140.
                    int count = Math.min(chunk.length - offset, frame.length - meter.filled);
                    System.arraycopy(chunk, offset, frame, meter.filled, count);
                    offset += count;
                    meter.filled += count;
                    if (meter.filled == frame.length) {
                        // The frame array is refilled on the next pass, so a copy is handed on.
                        byte[] full = Arrays.copyOf(frame, meter.filled);
                        meter.filled = 0;
                        frameSink.deliver(full);
                    }
                }
                return;
            }
            default: {
                AudioCapture owner = this.owner;
                // The sequence advances even for dropped frames, so receivers see gaps where
                // frames were dropped.
                long sequence = owner.sequence;
                owner.sequence = sequence + 1;
                if (owner.outstandingFrames.size() >= 4) {
                    owner.droppedFrames++;
                    // capturedFrames holds the time of the first drop in a run; drops lasting over
                    // 2000 ms throw, and any accepted frame resets it to 0.
                    long now = SystemClock.elapsedRealtime();
                    if (owner.capturedFrames == 0) {
                        owner.capturedFrames = now;
                    }
                    if (now - owner.capturedFrames > 2000) {
                        throw new IllegalStateException("native_audio_bridge_overrun");
                    }
                    return;
                }

                owner.capturedFrames = 0;
                double level;
                if (chunk.length == 0) {
                    level = 0;
                } else {
                    int peak = 0;
                    // Reads little-endian signed samples; the level is the peak as a percentage of
                    // 32768, so a peak of 16384 gives 50.0.
                    for (int index = 0; index + 1 < chunk.length; index += 2) {
                        short sample =
                                (short) ((chunk[index] & 0xFF) | (chunk[index + 1] << 8));
                        peak = Math.max(peak, Math.abs(sample));
                    }
                    level = (peak / 32_768.0) * 100;
                }
                if (level > 0) {
                    owner.nonSilentCount++;
                }
                owner.lastFrameAt = SystemClock.elapsedRealtime();
                // Each added sequence counts toward the limit of four checked above.
                owner.outstandingFrames.add(sequence);
                JSObject feed = new JSObject();
                feed.put("captureId", owner.sessionId);
                feed.put("sequence", sequence);
                feed.put("capturedAt", System.currentTimeMillis());
                feed.put("sampleRate", owner.outputSampleRate);
                feed.put("channels", 1);
                feed.put(
                        "pcmBase64",
                        android.util.Base64.encodeToString(
                                chunk,
                                android.util.Base64.NO_WRAP));
                feed.put("level", level);
                MobileAudioSession session =
                        ((MobileAudioSession) owner.host.target);
                session.sendEvent("capture", feed);
            }
        }
    }
}
