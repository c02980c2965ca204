/*
 * Cuts a byte stream of 16-bit PCM into fixed frames of 4096 bytes and carries the remainder over
 * to the next call.
 */
package com.velnenor.ai.audio;

import java.util.Arrays;

/** Reused accumulator making exactly 2048-sample PCM frames and its amplitude meter. */
public final class PcmFrames {
  public static final int SAMPLES = 2048;
  private final byte[] pending = new byte[SAMPLES * Short.BYTES];
  private int length;

  public void push(byte[] pcm, PcmConverter.Sink sink) {
    if ((pcm.length & 1) != 0) throw new IllegalArgumentException("native_audio_pcm_invalid");
    int offset = 0;
    while (offset < pcm.length) {
      int copied = Math.min(pcm.length - offset, pending.length - length);
      System.arraycopy(pcm, offset, pending, length, copied);
      offset += copied; length += copied;
      // Pushing 3000 and then 2000 bytes emits one 4096-byte frame and keeps 904 bytes pending.
      if (length == pending.length) { byte[] frame = Arrays.copyOf(pending, length); length = 0; sink.accept(frame); }
    }
  }

  public static double level(byte[] pcm) {
    if (pcm.length == 0) return 0;
    int max = 0;
    for (int i = 0; i + 1 < pcm.length; i += Short.BYTES) {
      // Samples are read low byte first, and the absolute peak is scaled so that 32768 maps to
      // 100.
      max = Math.max(max, Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8)));
    }
    return max / 32768.0 * 100.0;
  }
}
