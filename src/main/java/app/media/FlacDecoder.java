/*
 * Decodes a single-track FLAC file to 16-bit mono 16 kHz PCM and parses raw FLAC headers.
 * decodeToPcm feeds MediaExtractor samples into a MediaCodec decoder and passes the output to a
 * ChunkSink in chunks of at most 65536 bytes, checking the cancel flag and thread interrupt on
 * every pass. Each failure is an IOException carrying a short code string, and the extractor and
 * any created codec are released in finally. readStreamInfo and parseFrameHeader work on raw FLAC
 * bytes without the codec.
 */
package app.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.recording.ChunkSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FlacDecoder {
    public static void decodeToPcm(File file, AtomicBoolean cancelled, ChunkSink sink)
            throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (FileInputStream input = new FileInputStream(file)) {
            extractor.setDataSource(input.getFD());
            // Exactly one track is required, so track 0 can be used without searching.
            if (extractor.getTrackCount() != 1) throw new IOException("recording_flac_tracks_invalid");
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One copy buffer is reused for every chunk; the sink gets its length each call and
            // must copy any data it keeps.
            byte[] output = new byte[65536];
            long idleStartedAt = System.nanoTime();
            boolean inputEnded = false, outputEnded = false;
            while (!outputEnded) {
                if (cancelled.get() || Thread.currentThread().isInterrupted())
                    throw new IOException("recording_cancelled");
                if (!inputEnded) {
                    // Waits up to 10 ms for a free input buffer; a negative index simply retries
                    // on the next pass.
                    int inputIndex = codec.dequeueInputBuffer(10_000L);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inputIndex);
                        if (buffer == null) throw new IOException("recording_decoder_input");
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means input is used up; an empty buffer flagged
                        // END_OF_STREAM is then queued so the decoder can flush.
                        inputEnded = size < 0;
                        codec.queueInputBuffer(inputIndex, 0, Math.max(0, size), inputEnded ? 0L : extractor.getSampleTime(), inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputEnded) extractor.advance();
                        idleStartedAt = System.nanoTime();
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10_000L);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    // Any output other than 16 kHz mono fails; the PCM encoding is checked only
                    // when the format reports it.
                    if (outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) != 16_000 || outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1 || (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) && outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT))
                        throw new IOException("recording_decoded_format_invalid");
                } else if (outputIndex >= 0) {
                    // The buffer is handed back to the codec in finally, even if the sink throws.
                    try {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        if (outputBuffer == null) throw new IOException("recording_decoder_output");
                        // Limits reading to the valid region; offset 0 with size 100000 reaches
                        // the sink as chunks of 65536 and 34464 bytes.
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        while (outputBuffer.hasRemaining()) {
                            int length = Math.min(outputBuffer.remaining(), output.length);
                            outputBuffer.get(output, 0, length);
                            sink.accept(length, output);
                        }
                        outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        idleStartedAt = System.nanoTime();
                    } finally { codec.releaseOutputBuffer(outputIndex, false); }
                }
                // give up when neither input nor output has moved for 30 seconds
                if ((System.nanoTime() - idleStartedAt) > 30_000_000_000L)
                    throw new IOException("recording_decoder_timeout");
            }
        } finally { extractor.release(); if (codec != null) { try {codec.stop();}catch (RuntimeException ignored){} codec.release(); } }
    }
    /**
     * Returns the 34-byte STREAMINFO body from data laid out as a 4-byte marker, a 4-byte block
     * header and the body, so at least 42 bytes are needed; duplicate leaves the caller's position
     * untouched.
     */
    public static byte[] readStreamInfo(ByteBuffer csd) throws IOException {
        ByteBuffer buffer = csd.duplicate();
        // "fLaC" marker followed by the STREAMINFO block header and its 34 bytes
        if (buffer.remaining() < 42 || buffer.getInt() != 0x664C6143)
            throw new IOException("recording_flac_config_invalid");
        int header = buffer.getInt();
        // The masked-off top bit marks the last metadata block; what remains is the block type
        // above a 24-bit length, which equals 34 only for type 0 with length 34.
        if ((header & 0x7fffffff) != 34)
            throw new IOException("recording_flac_streaminfo_invalid");
        byte[] stream = new byte[34];
        buffer.get(stream);
        return stream;
    }
    public static long[] parseFrameHeader(int minBlockSize, byte[] buffer) throws IOException {
        // Bytes 0 and 1 must hold the frame sync code with the reserved bit clear; the low bit of
        // byte 1 is left free as the blocking-strategy flag.
        if (buffer.length < 6 || (buffer[0] & 0xff) != 0xff || (buffer[1] & 0xfe) != 0xf8)
            throw new IOException("recording_flac_frame_invalid");
        int position = 4;
        long coded = buffer[position++] & 0xff;
        long number;
        if (coded < 0x80) number = coded;
        else {
            // UTF-8 style coded number: the count of leading one bits gives its byte length
            int bytes = 0;
            int bit = 0x80;
            while ((coded & bit) != 0) {
                bytes++;
                bit >>= 1;
            }
            if (bytes < 2 || bytes > 7 || position + bytes - 1 > buffer.length)
                throw new IOException("recording_flac_frame_number");
            // Keeps the payload bits of the first byte. Example: 0xC3 0x81 has two leading ones,
            // so 0xC3 & 0x1f = 3 and the result is (3 << 6) | 1 = 193.
            number = coded & (0x7f >> bytes);
            for (int i = 1; i < bytes; i++) {
                int next = buffer[position++] & 0xff;
                if ((next & 0xc0) != 0x80) throw new IOException("recording_flac_frame_number");
                number = (number << 6) | (next & 0x3f);
            }
        }
        // The block-size code is the high nibble of byte 2; code 3 gives 576 << 1 = 1152 and code
        // 10 gives 256 << 2 = 1024, while codes 6 and 7 read a stored value minus one after the
        // coded number and fail if it lies past the buffer end.
        int blockCode = (buffer[2] & 0xff) >> 4, blockSize;
        if (blockCode == 1) blockSize = 192;
        else if (blockCode >= 2 && blockCode <= 5) blockSize = 576 << (blockCode - 2);
        else if (blockCode == 6 && position < buffer.length) blockSize = (buffer[position] & 0xff) + 1;
        else if (blockCode == 7 && position + 1 < buffer.length)
            blockSize = (((buffer[position] & 0xff) << 8) | (buffer[position + 1] & 0xff)) + 1;
        else if (blockCode >= 8) blockSize = 256 << (blockCode - 8);
        else throw new IOException("recording_flac_block_invalid");
        // fixed block size streams count frames, so the frame number is scaled to a sample index
        return new long[]{(buffer[1] & 1) == 1 ? number : number * minBlockSize, blockSize};
    }
}
