/*
 * Resamples mono 16-bit PCM from one rate to another with a Sonic audio processor and hands each
 * converted chunk to a caller's Sink as a byte array. Each push packs the samples into a
 * native-order direct buffer, queues it, and drains whatever output is ready. When the processor
 * reports itself inactive, the bytes pass straight through unchanged. Callers push any number of
 * times and then call finish once, which flushes the remaining tail; a push after finish or close
 * throws.
 */
package com.velnenor.ai.audio;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PcmConverter implements AutoCloseable {
  public interface Sink { void accept(byte[] pcm); }
  private final SonicAudioProcessor processor = new SonicAudioProcessor();
  private final boolean active;
  private boolean ended;

  public PcmConverter(int inputSampleRate, int outputSampleRate, int channelCount)
      throws AudioProcessor.UnhandledAudioFormatException {
    if (inputSampleRate <= 0 || outputSampleRate <= 0 || channelCount != 1) {
      throw new IllegalArgumentException("native_audio_format_invalid");
    }
    processor.setOutputSampleRateHz(outputSampleRate);
    processor.configure(new AudioProcessor.AudioFormat(inputSampleRate, channelCount, C.ENCODING_PCM_16BIT));
    // The flush applies the configured format, so isActive on the next line reflects the requested
    // conversion.
    processor.flush();
    active = processor.isActive();
  }

  public void push(short[] source, int samples, Sink sink) {
    if (ended || samples < 0 || samples > source.length) throw new IllegalStateException("native_audio_pcm_invalid");
    // Two bytes per sample, so 480 samples give a 960-byte buffer.
    var input = ByteBuffer.allocateDirect(samples * Short.BYTES).order(ByteOrder.nativeOrder());
    for (int i = 0; i < samples; i++) input.putShort(source[i]);
    ((Buffer) input).flip();
    if (!active) { copy(input, sink); return; }
    while (input.hasRemaining()) {
      int before = input.position();
      processor.queueInput(input);
      drain(sink);
      // If the processor accepted no bytes even after its output was drained, the loop would spin
      // forever, so this throws instead.
      if (input.position() == before) throw new IllegalStateException("native_audio_converter_stalled");
    }
  }

  public void finish(Sink sink) {
    if (ended) return;
    ended = true;
    if (!active) return;
    processor.queueEndOfStream();
    while (!processor.isEnded()) {
      // The loop waits for the processor to report ended and throws if a drain yields nothing
      // before that.
      if (!drain(sink) && !processor.isEnded()) throw new IllegalStateException("native_audio_converter_stalled");
    }
  }

  private boolean drain(Sink sink) {
    boolean copied = false;
    while (true) {
      var output = processor.getOutput();
      // An empty output buffer means nothing is pending, and the result tells finish whether this
      // pass forwarded any bytes.
      if (!output.hasRemaining()) return copied;
      copy(output, sink);
      copied = true;
    }
  }

  private static void copy(ByteBuffer source, Sink sink) {
    var out = new byte[source.remaining()];
    source.get(out);
    sink.accept(out);
  }

  @Override public void close() { ended = true; processor.reset(); }
}
