/*
 * Turns an in-memory audio asset into 16-bit PCM samples with their sample rate and channel count.
 * decode checks the cancel flag and a 16 MiB size limit, then tries parseWav, which walks the RIFF
 * chunks and returns null when the bytes are not a plain 16-bit PCM WAV. Only then are the bytes
 * fed through MediaExtractor into a MediaCodec decoder. That loop alternates queueing compressed
 * samples with draining PCM output, polls the cancel supplier on each pass, and gives up when ten
 * seconds pass with no progress. Once created, the extractor and codec are released in a finally
 * block.
 */
package app.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.audio2.ByteArrayDataSource;
import app.audio2.PcmAudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public abstract class AudioDecoder {
  /**
   * Ten seconds in nanoseconds. The clock restarts whenever input is queued, output is consumed or
   * the format changes, so it bounds a stall rather than the whole decode.
   */
  private static final long DECODE_PROGRESS_TIMEOUT_NANOS = 10_000_000_000L;

  /**
   * Throws CancellationException when cancelled reports true, both before any work and on each
   * decode pass. Each IOException message is a short code naming the failure.
   */
  public static PcmAudio decode(byte[] bytes, BooleanSupplier cancelled) throws IOException {
    if (cancelled.getAsBoolean()) {
      throw new CancellationException();
    }
    // Rejects empty input and anything over 16,777,216 bytes (16 MiB); exactly 16 MiB is still
    // accepted.
    if (bytes.length == 0 || bytes.length > 16777216) {
      throw new IOException("native_audio_asset_invalid");
    }
    // 16-bit PCM WAV data is used as is; everything else goes through MediaCodec.
    PcmAudio direct = parseWav(bytes);
    if (direct != null) {
      return direct;
    }

    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      extractor.setDataSource(new ByteArrayDataSource(bytes));
      MediaFormat selected = null;
      // Only the first track whose MIME type starts with audio/ is selected; any later audio
      // tracks are ignored.
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          extractor.selectTrack(i);
          selected = format;
          break;
        }
      }
      if (selected == null) throw new IOException("native_audio_format_invalid");
      codec = MediaCodec.createDecoderByType(selected.getString(MediaFormat.KEY_MIME));
      // Requests 16-bit PCM output. The encoding the codec reports is checked again below, because
      // only 16-bit samples are accepted.
      selected.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
      codec.configure(selected, null, null, 0);
      codec.start();

      // These start as the container's values and are replaced by the decoder's own values once it
      // reports an output format.
      int sampleRate = selected.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = selected.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      long lastProgressAt = System.nanoTime();
      while (true) {
        if (cancelled.getAsBoolean()) throw new CancellationException();
        if (System.nanoTime() - lastProgressAt > DECODE_PROGRESS_TIMEOUT_NANOS) {
          throw new IOException("native_audio_decode_timeout");
        }
        if (!inputDone) {
          // Waits at most 10 ms for a free input buffer; a negative index just means none was free
          // on this pass.
          int inputIndex = codec.dequeueInputBuffer(10000);
          if (inputIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inputIndex);
            if (input == null) throw new IOException("native_audio_decode_failed");
            ((Buffer) input).clear();
            int size = extractor.readSampleData(input, 0);
            // A negative size means the track is exhausted. The buffer is then queued with length
            // 0 and the end-of-stream flag so the decoder can flush its remaining output.
            inputDone = size < 0;
            codec.queueInputBuffer(
                inputIndex, 0, Math.max(size, 0),
                inputDone ? 0L : extractor.getSampleTime(),
                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // No advance after end of stream, since there is no next sample.
            if (!inputDone) extractor.advance();
            lastProgressAt = System.nanoTime();
          }
        }
        // Also waits up to 10 ms. Other negative status codes match neither branch, and the loop
        // simply repeats.
        int outputIndex = codec.dequeueOutputBuffer(info, 10000);
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat actual = codec.getOutputFormat();
          int actualRate = actual.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          int actualChannels = actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          // A rate or channel change after samples were collected would mix two layouts in one
          // buffer, so it fails. Before any output, the new values just replace the container's.
          if (output.size() > 0 && (actualRate != sampleRate || actualChannels != channels)) {
            throw new IOException("native_audio_format_changed");
          }
          // A format without a PCM encoding key is treated as 16-bit.
          int actualEncoding = actual.containsKey(MediaFormat.KEY_PCM_ENCODING)
              ? actual.getInteger(MediaFormat.KEY_PCM_ENCODING)
              : AudioFormat.ENCODING_PCM_16BIT;
          if (actualEncoding != AudioFormat.ENCODING_PCM_16BIT) {
            throw new IOException("native_audio_format_invalid");
          }
          sampleRate = actualRate;
          channels = actualChannels;
          lastProgressAt = System.nanoTime();
        } else if (outputIndex >= 0) {
          try {
            // Empty buffers and codec-config buffers hold no samples and are skipped, but they are
            // still released in the finally block.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              ByteBuffer data = codec.getOutputBuffer(outputIndex);
              // The cap is written as 64 MiB minus info.size so the sum cannot overflow int. For
              // example, with 67,100,000 bytes already collected, a 200,000-byte chunk exceeds
              // 66,908,864 and fails.
              if (data == null || output.size() > 67108864 - info.size) {
                throw new IOException("native_audio_asset_invalid");
              }
              ((Buffer) data).position(info.offset).limit(info.offset + info.size);
              byte[] chunk = new byte[info.size];
              data.get(chunk);
              output.write(chunk, 0, chunk.length);
            }
          } finally {
            // Each dequeued output buffer goes back to the codec, even when copying throws.
            codec.releaseOutputBuffer(outputIndex, false);
          }
          // End of stream is tested after the buffer's samples were copied, so the last chunk is
          // kept. This is the only normal exit from the loop.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            return new PcmAudio(output.toByteArray(), sampleRate, channels);
          }
          lastProgressAt = System.nanoTime();
        }
      }
    } finally {
      if (codec != null) {
        codec.release();
      }
      extractor.release();
    }
  }

  // Chunk ids are read as little-endian ints: "RIFF", "WAVE", "fmt " and "data".
  private static PcmAudio parseWav(byte[] bytes) throws IOException {
    // Null sends the bytes on to MediaCodec. That covers input too short for the RIFF header,
    // input without the RIFF/WAVE tags, and a fmt chunk that is not 16-bit PCM. A recognised WAV
    // that is malformed throws instead.
    if (bytes.length < 12) return null;
    ByteBuffer audio = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    if (audio.getInt(0) != 0x46464952 || audio.getInt(8) != 0x45564157) return null;
    int sampleRate = 0;
    int channels = 0;
    int dataOffset = -1;
    int dataSize = 0;
    long offset = 12L;
    // Scanning stops at the declared RIFF length plus its 8-byte header, clipped to the array. For
    // example, a declared size of 1000 in a 600-byte array gives end 600. Offsets are longs so
    // that adding an unsigned 32-bit size cannot overflow.
    long end = Math.min(8L + Integer.toUnsignedLong(audio.getInt(4)), bytes.length);
    while (offset + 8L <= end) {
      int position = (int) offset;
      int id = audio.getInt(position);
      long size = Integer.toUnsignedLong(audio.getInt(position + 4));
      long payload = offset + 8L;
      // A data chunk that overruns end is cut to the bytes present: declared 10,000 at offset 36
      // with end 1,036 becomes 992. Any other overrunning chunk throws.
      if (payload + size > end) {
        if (id == 0x61746164) {
          size = end - offset - 8L;
        } else {
          throw new IOException("native_audio_wav_truncated");
        }
      }
      if (id == 0x20746d66) {
        // Requires format tag 1 (PCM) at payload offset 0 and 16 bits per sample at payload offset
        // 14. The size check comes first so these reads stay inside the chunk.
        if (size < 16L || audio.getShort(position + 8) != 1 || audio.getShort(position + 22) != 16) {
          return null;
        }
        channels = audio.getShort(position + 10);
        sampleRate = audio.getInt(position + 12);
        // Block align must equal two bytes per channel; stereo needs 4.
        if (audio.getShort(position + 20) != channels * 2) {
          throw new IOException("native_audio_format_invalid");
        }
      } else if (id == 0x61746164) {
        // Same 64 MiB cap as decoded output, which also keeps the int cast below exact.
        if (size > 67108864L) throw new IOException("native_audio_asset_invalid");
        // If several data chunks appear, the last one found is used.
        dataOffset = position + 8;
        dataSize = (int) size;
      }
      // Chunks are padded to even length, so an odd size skips one extra byte. Size 7 at offset 12
      // moves the scan to 28.
      offset = payload + size + (size & 1L);
    }
    // Fails when no data chunk was seen, or when no fmt chunk set a nonzero rate.
    if (dataOffset < 0 || sampleRate == 0) throw new IOException("native_audio_format_invalid");
    byte[] pcm = new byte[dataSize];
    System.arraycopy(bytes, dataOffset, pcm, 0, dataSize);
    return new PcmAudio(pcm, sampleRate, channels);
  }
}
