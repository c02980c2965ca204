/*
 * Kind 0 reschedules the work as kind 1 on the session executor. Kind 1 decodes the bytes with
 * AudioCodec, passing an IsClosedCheck on the session, and reduces the 16-bit PCM to 128 peak
 * magnitudes between 0 and 1, returned with the duration. Any failure is rethrown as a
 * CompletionException so the future fails.
 */
package app.audio2;

import app.media.AudioCodec;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.json.JSONArray;

public final class PeaksTask implements Supplier {

  public final int kind;
  public final MobileAudioSession owner;
  public final byte[] audioBytes;

  public PeaksTask(MobileAudioSession owner, byte[] audioBytes, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.audioBytes = audioBytes;
  }

  @Override
  public Object get() {
    switch (kind) {
      case 0: {
        MobileAudioSession session = owner;
        return CompletableFuture.supplyAsync(new PeaksTask(session, audioBytes, 1), session.executor);
      }
      default: {
        byte[] encoded = audioBytes;
        MobileAudioSession session = owner;

        try {
          WavEncoder wav = AudioCodec.decode(encoded, new IsClosedCheck(session));
          JSONArray peaks = new JSArray();
          // Peak absolute amplitude of 16-bit little-endian samples per bucket.
          float[] buckets = new float[128];
          // An odd trailing byte is ignored; with no samples the loop never runs and all 128 peaks
          // stay 0, so the division below never sees zero.
          int sampleCount = wav.pcmData.length / 2;
          for (int index = 0; index < sampleCount; index++) {
            int low = wav.pcmData[index * 2] & 0xff;
            int high = wav.pcmData[index * 2 + 1] << 8;
            // The low byte is masked to 0..255 while the high byte keeps its sign from the shift,
            // which gives the signed little-endian sample.
            short pcm = (short) (high | low);
            // Maps each sample to a bucket proportionally, in long to avoid overflow; with 1000
            // samples, index 500 goes to 64 and index 999 to 127.
            int bucket = (int) ((long) index * buckets.length / sampleCount);
            // -32768 maps to exactly 1.0, so every peak lies between 0 and 1.
            buckets[bucket] = Math.max(buckets[bucket], Math.abs(pcm / 32_768f));
          }
          for (float value : buckets) {
            peaks.put(value);
          }
          JSObject result = new JSObject();
          result.put("durationSeconds", wav.getDurationSeconds());
          result.put("peaks", peaks);
          return result;
        } catch (Exception error) {
          throw new CompletionException(error);
        }
      }
    }
  }
}
