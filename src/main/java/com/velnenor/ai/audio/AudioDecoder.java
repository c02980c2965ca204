/*
 * Decodes an in-memory audio byte array into 16-bit PCM with its sample rate and channel count.
 * decode first rejects empty or oversized input, then tries readWav, which parses a 16-bit integer
 * PCM WAV directly and returns null for anything else so the platform extractor and codec path
 * takes over. That path feeds the first audio track through a MediaCodec decoder in one polling
 * loop, which checks the cancellation supplier and a ten-second no-progress timeout on every pass
 * and caps the output at 64 MiB. Once created, the codec and extractor are released on every exit
 * from the try, including exceptions.
 */
package com.velnenor.ai.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class AudioDecoder {
  /**
   * Upper bound on input, 16 MiB; it also keeps every offset in readWav small enough to cast to
   * int.
   */
  public static final int MAX_ENCODED_BYTES = 16 * 1024 * 1024;
  /**
   * Cap on decoded PCM bytes, 64 MiB, applied both to a WAV data chunk and to the decoder's
   * accumulated output.
   */
  private static final int MAX_PCM_BYTES = 64 * 1024 * 1024;

  /**
   * Throws CancellationException whenever cancelled reports true, checked before any work and once
   * per loop pass, and IOException carrying a short code string for invalid, unsupported,
   * oversized or stalled input.
   */
  public static PcmAudio decode(byte[] encoded, BooleanSupplier cancelled) throws IOException {
    if (cancelled.getAsBoolean()) {
      throw new CancellationException();
    }
    if (encoded.length == 0 || encoded.length > MAX_ENCODED_BYTES) {
      throw new IOException("native_audio_asset_invalid");
    }
    // Null means the bytes are not RIFF/WAVE or not 16-bit integer PCM and must go through the
    // codec; a WAV that is structurally broken throws instead of falling back.
    PcmAudio wav = readWav(encoded);
    if (wav != null) {
      return wav;
    }

    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      // Reads are served straight from the array: with 100 bytes, readAt(90, buf, 0, 32) copies 10
      // bytes and returns 10, and any read at or past 100 returns -1 to signal end of data.
      extractor.setDataSource(new MediaDataSource() {
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
          if (position < 0) return -1;
          if (size == 0) return 0;
          if (position >= encoded.length) return -1;
          int count = (int) Math.min(size, encoded.length - position);
          System.arraycopy(encoded, (int) position, buffer, offset, count);
          return count;
        }

        @Override
        public long getSize() {
          return encoded.length;
        }

        @Override
        public void close() {}
      });
      MediaFormat format = null;
      // Only the first track whose MIME type starts with audio/ is selected; any other tracks are
      // ignored.
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat candidate = extractor.getTrackFormat(index);
        String mime = candidate.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          extractor.selectTrack(index);
          format = candidate;
          break;
        }
      }
      if (format == null) {
        throw new IOException("native_audio_format_invalid");
      }
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      // Asks the decoder for 16-bit PCM; the output-format branch below still verifies the
      // encoding the decoder actually reports.
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
      codec.configure(format, null, null, 0);
      codec.start();

      // These start from the container track and are replaced by an INFO_OUTPUT_FORMAT_CHANGED
      // event before output is kept.
      int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      ByteArrayOutputStream pcm = new ByteArrayOutputStream();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      // Base of the timeout, refreshed whenever an input buffer is queued, the output format
      // changes or an output buffer is handled.
      long nextProgress = System.nanoTime();
      while (true) {
        if (cancelled.getAsBoolean()) {
          throw new CancellationException();
        }
        // Give up if the codec makes no progress for ten seconds.
        long now = System.nanoTime();
        if (now - nextProgress > 10_000_000_000L) {
          throw new IOException("native_audio_decode_timeout");
        }
        if (!inputDone) {
          // Waits at most 10 ms, as the timeout is in microseconds, so the loop keeps rechecking
          // cancellation and the deadline.
          int input = codec.dequeueInputBuffer(10_000);
          if (input >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(input);
            if (buffer == null) {
              throw new IOException("native_audio_decode_failed");
            }
            ((Buffer) buffer).clear();
            int size = extractor.readSampleData(buffer, 0);
            // A negative size means the extractor has no more samples; an empty buffer flagged
            // END_OF_STREAM is then queued so the decoder drains and later flags end of stream on
            // its output.
            if (size < 0) {
              inputDone = true;
            }
            int actual = Math.max(size, 0);
            codec.queueInputBuffer(input, 0, actual, inputDone ? 0 : extractor.getSampleTime(),
                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (!inputDone) {
              extractor.advance();
            }
            nextProgress = System.nanoTime();
          }
        }
        int output = codec.dequeueOutputBuffer(info, 10_000);
        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat next = codec.getOutputFormat();
          int nextRate = next.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          int nextChannels = next.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          // A rate or channel change is tolerated only before any PCM is kept, because the result
          // carries a single rate and channel count.
          if (pcm.size() > 0 && (sampleRate != nextRate || channels != nextChannels)) {
            throw new IOException("native_audio_format_changed");
          }
          // A format without a PCM encoding key is taken as 16-bit.
          int encoding = next.containsKey(MediaFormat.KEY_PCM_ENCODING)
            ? next.getInteger(MediaFormat.KEY_PCM_ENCODING)
            : AudioFormat.ENCODING_PCM_16BIT;
          if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
            throw new IOException("native_audio_format_invalid");
          }
          sampleRate = nextRate;
          channels = nextChannels;
          nextProgress = System.nanoTime();
          continue;
        }
        if (output >= 0) {
          try {
            // Codec-config buffers carry setup data rather than samples and are skipped.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              ByteBuffer buffer = codec.getOutputBuffer(output);
              // Written as a subtraction so that pcm.size() plus info.size cannot overflow int
              // before the comparison.
              if (buffer == null || pcm.size() > MAX_PCM_BYTES - info.size) {
                throw new IOException("native_audio_asset_invalid");
              }
              ((Buffer) buffer).position(info.offset).limit(info.offset + info.size);
              byte[] bytes = new byte[info.size];
              buffer.get(bytes);
              pcm.write(bytes, 0, bytes.length);
            }
          } finally {
            // Releasing in finally returns the buffer to the codec even when the size check
            // throws.
            codec.releaseOutputBuffer(output, false);
          }
          // End of stream is checked after the buffer's samples are written, so the last buffer's
          // data is kept in the result.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            return new PcmAudio(pcm.toByteArray(), sampleRate, channels);
          }
          nextProgress = System.nanoTime();
        }
      }
    } finally {
      if (codec != null) {
        codec.release();
      }
      extractor.release();
    }
  }

  /**
   * Throws when the fmt chunk's block align is wrong, a chunk other than data runs past the end, a
   * data chunk exceeds the cap, or no fmt or no data chunk is found. Chunks may come in any order,
   * and a later data chunk replaces an earlier one.
   */
  static PcmAudio readWav(byte[] bytes) throws IOException {
    if (bytes.length < 12) return null;
    ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // "RIFF" .... "WAVE"
    if (data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) return null;
    // Chunks are read only within the declared RIFF size, clipped to the array, so bytes after the
    // RIFF body are ignored.
    long limit = Math.min(8 + Integer.toUnsignedLong(data.getInt(4)), bytes.length);
    int format = 0;
    int rate = 0;
    int bits = 0;
    int offset = -1;
    int length = 0;
    long cursor = 12;
    // Each chunk header is a four-byte id plus a four-byte unsigned little-endian size; in a
    // common 44-byte header, fmt sits at 12 with size 16, data follows at 12 + 8 + 16 = 36 and its
    // samples start at 44.
    while (cursor + 8 <= limit) {
      int id = data.getInt((int) cursor);
      long size = Integer.toUnsignedLong(data.getInt((int) cursor + 4));
      if (cursor + 8 + size > limit) {
        // Only a trailing "data" chunk may be cut short.
        if (id != 0x61746164) {
          throw new IOException("native_audio_wav_truncated");
        }
        // The data chunk is clipped to the bytes present, after which the cursor passes the limit
        // and the loop ends.
        size = limit - cursor - 8;
      }
      if (id == 0x20746d66) {
        // "fmt ": accept only 16-bit integer PCM.
        if (size < 16 || data.getShort((int) cursor + 8) != 1 || data.getShort((int) cursor + 22) != 16) return null;
        // In the WAV fmt body the channel count sits at offset 2, the sample rate at 4 and the
        // block align at 12; the check below requires block align to be twice the channel count,
        // as 16-bit samples need.
        format = data.getShort((int) cursor + 10);
        rate = data.getInt((int) cursor + 12);
        bits = data.getShort((int) cursor + 20);
        if (bits != format * 2) {
          throw new IOException("native_audio_format_invalid");
        }
      } else if (id == 0x61746164) {
        if (size > MAX_PCM_BYTES) {
          throw new IOException("native_audio_asset_invalid");
        }
        offset = (int) cursor + 8;
        length = (int) size;
      }
      // An odd-sized chunk is followed by one pad byte, so a 3-byte chunk advances the cursor by 8
      // + 3 + 1 = 12.
      cursor += 8 + size + (size & 1);
    }
    // offset stays -1 when no data chunk was seen, and rate stays 0 when no fmt chunk was seen or
    // it declared a zero rate.
    if (offset < 0 || rate == 0) {
      throw new IOException("native_audio_format_invalid");
    }
    byte[] pcm = new byte[length];
    System.arraycopy(bytes, offset, pcm, 0, length);
    // The value read into format, the channel count, fills the same argument that decode passes
    // channels to.
    return new PcmAudio(pcm, rate, format);
  }

  private AudioDecoder() {}
}
