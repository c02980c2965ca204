package com.velnenor.ai;

import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Stand-in for the phone's FLAC codec, which Robolectric lacks, used by the start and the tests:
 * the "audio/flac" MediaCodec encoder (16-bit PCM in, one FLAC frame with verbatim subframes out
 * per input buffer, STREAMINFO in the output format's csd-0), the decoder (FLAC frames with
 * verbatim or constant subframes back to 16-bit PCM), and a MediaExtractor that reads a FLAC file's
 * STREAMINFO and frames; other files go to Robolectric's own extractor. AudioHardware installs it.
 */
public final class FlacCodec {
    /** The size of an encoder input buffer, so each block holds 4096 mono samples. */
    private static final int INPUT_BYTES = 8192;

    private FlacCodec() {
    }

    static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_FLAC,
                new ShadowMediaCodec.CodecConfig(INPUT_BYTES, INPUT_BYTES + 64, new Encoder()));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_FLAC,
                new ShadowMediaCodec.CodecConfig(INPUT_BYTES + 64, INPUT_BYTES, FlacCodec::decode));
    }

    /** Encodes each input buffer as one frame, numbered from the start of the stream. */
    private static final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels;
        private long frameNumber;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            frameNumber = 0;
            int block = INPUT_BYTES / (2 * channels);
            ByteBuffer streamInfo = ByteBuffer.allocate(42);
            // "fLaC", then the last metadata block, STREAMINFO: block sizes, frame sizes unknown,
            // rate, channels and 16 bits a sample, then a total and an MD5 left for the writer.
            streamInfo.putInt(0x664C6143).putInt(0x80000000 | 34);
            streamInfo.putShort((short) block).putShort((short) block).put(new byte[6]);
            streamInfo.putLong((long) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) << 44 | (long) (channels - 1) << 41 | 15L << 36);
            streamInfo.put(new byte[16]).flip();
            format.setByteBuffer("csd-0", streamInfo);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int samples = in.remaining() / (2 * channels);
            if (samples == 0) {
                return;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xff);
            frame.write(0xf8);
            // Block size as 16 bits after the number, rate from STREAMINFO; independent channels, 16 bits.
            frame.write(7 << 4);
            frame.write((channels - 1) << 4 | 4 << 1);
            writeCodedNumber(frame, frameNumber++);
            frame.write((samples - 1) >> 8);
            frame.write((samples - 1) & 0xff);
            frame.write(crc8(frame.toByteArray()));
            ByteBuffer pcm = in.order(ByteOrder.LITTLE_ENDIAN);
            int start = pcm.position();
            for (int channel = 0; channel < channels; channel++) {
                // A verbatim subframe: every sample as it is, big-endian.
                frame.write(1 << 1);
                for (int i = 0; i < samples; i++) {
                    short sample = pcm.getShort(start + 2 * (i * channels + channel));
                    frame.write(sample >> 8);
                    frame.write(sample);
                }
            }
            int crc = crc16(frame.toByteArray());
            frame.write(crc >> 8);
            frame.write(crc);
            in.position(start + samples * 2 * channels);
            out.put(frame.toByteArray());
        }
    }

    /** FLAC's UTF-8 style number: one byte below 128, else a length prefix and 6 bits a byte. */
    private static void writeCodedNumber(ByteArrayOutputStream out, long value) {
        if (value < 0x80) {
            out.write((int) value);
            return;
        }
        int bytes = 2;
        while (value >= 1L << (5 * bytes + 1)) {
            bytes++;
        }
        out.write((0xff00 >> bytes) & 0xff | (int) (value >>> (6 * (bytes - 1))));
        for (int i = bytes - 2; i >= 0; i--) {
            out.write(0x80 | (int) (value >>> (6 * i)) & 0x3f);
        }
    }

    /** Decodes one frame to interleaved little-endian 16-bit PCM. */
    private static void decode(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) {
            return;
        }
        ByteBuffer frame = in.slice();
        int samples = readHeader(frame);
        int channelCode = (frame.get(3) & 0xff) >> 4;
        int sizeCode = (frame.get(3) >> 1) & 7;
        if (channelCode > 7 || (sizeCode != 0 && sizeCode != 4)) {
            throw new IllegalStateException("Only independent channels of 16-bit samples are decoded");
        }
        int channels = channelCode + 1;
        short[] pcm = new short[samples * channels];
        for (int channel = 0; channel < channels; channel++) {
            int type = (frame.get() >> 1) & 0x3f;
            if (type > 1) {
                throw new IllegalStateException("Only constant and verbatim subframes are decoded");
            }
            short constant = type == 0 ? frame.getShort() : 0;
            for (int i = 0; i < samples; i++) {
                pcm[i * channels + channel] = type == 0 ? constant : frame.getShort();
            }
        }
        in.position(in.position() + frame.position() + 2);
        ByteBuffer target = out.order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : pcm) {
            target.putShort(sample);
        }
    }

    /** Reads a frame's header from the buffer's start, leaving it after the header; returns the block's samples. */
    private static int readHeader(ByteBuffer frame) {
        if ((frame.get() & 0xff) != 0xff || (frame.get() & 0xfe) != 0xf8) {
            throw new IllegalStateException("Not a FLAC frame");
        }
        int blockCode = (frame.get(2) & 0xff) >> 4;
        int rateCode = frame.get(2) & 0x0f;
        frame.position(4);
        int first = frame.get() & 0xff;
        for (int bit = 0x40; (first & 0x80) != 0 && (first & bit) != 0; bit >>= 1) {
            frame.get();
        }
        int samples = blockCode == 1 ? 192 : blockCode <= 5 ? 576 << (blockCode - 2)
                : blockCode == 6 ? (frame.get() & 0xff) + 1
                : blockCode == 7 ? (frame.getShort() & 0xffff) + 1 : 256 << (blockCode - 8);
        frame.position(frame.position() + (rateCode == 12 ? 1 : rateCode >= 13 && rateCode <= 14 ? 2 : 0) + 1);
        return samples;
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            crc ^= value & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xff : crc << 1 & 0xff;
            }
        }
        return crc;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            crc ^= (value & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x8005) & 0xffff : crc << 1 & 0xffff;
            }
        }
        return crc;
    }

    /** A MediaExtractor that reads FLAC files frame by frame; other sources go to Robolectric's. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private MediaFormat format;
        private final List<byte[]> frames = new ArrayList<>();
        private final List<Long> frameSamples = new ArrayList<>();
        private int next;

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd) {
            // The descriptor is the caller's; it is read from where it stands and left open.
            byte[] data;
            try {
                data = new FileInputStream(fd).readAllBytes();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            ByteBuffer file = ByteBuffer.wrap(data);
            if (data.length < 42 || file.getInt(0) != 0x664C6143) {
                super.setDataSource(fd);
                return;
            }
            int rate = (int) (file.getLong(18) >>> 44);
            int channels = (int) (file.getLong(18) >>> 41 & 7) + 1;
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, rate, channels);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(data, 0, 42).slice());
            int position = 4;
            boolean last;
            do {
                last = (data[position] & 0x80) != 0;
                position += 4 + (file.getInt(position) & 0xffffff);
            } while (!last);
            // A frame starts at a sync code whose header checksum holds, and runs to the next one
            // after which its own checksum holds.
            long sample = 0;
            for (int start = position, end; start < data.length; start = end) {
                end = start + 6;
                while (end < data.length && !(frameStart(data, end) && crc16(Arrays.copyOfRange(data, start, end)) == 0)) {
                    end++;
                }
                byte[] frame = Arrays.copyOfRange(data, start, end);
                frames.add(frame);
                frameSamples.add(sample);
                sample += readHeader(ByteBuffer.wrap(frame));
            }
        }

        private static boolean frameStart(byte[] data, int at) {
            if (at + 6 > data.length || (data[at] & 0xff) != 0xff || (data[at + 1] & 0xfe) != 0xf8) {
                return false;
            }
            for (int length = 5; length <= 16 && at + length < data.length; length++) {
                if (crc8(Arrays.copyOfRange(data, at, at + length)) == (data[at + length] & 0xff)) {
                    return true;
                }
            }
            return false;
        }

        @Implementation
        @Override
        protected int getTrackCount() {
            return format != null ? 1 : super.getTrackCount();
        }

        @Implementation
        @Override
        protected MediaFormat getTrackFormat(int index) {
            return format != null ? format : super.getTrackFormat(index);
        }

        @Implementation
        @Override
        protected void selectTrack(int index) {
            if (format == null) {
                super.selectTrack(index);
            }
        }

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (format == null) {
                return super.readSampleData(buffer, offset);
            }
            if (next >= frames.size()) {
                return -1;
            }
            buffer.clear().position(offset);
            buffer.put(frames.get(next)).flip().position(offset);
            return frames.get(next).length;
        }

        /** The current frame's time; 0 for other sources, as Robolectric's extractor gives. */
        @Implementation
        protected long getSampleTime() {
            return format == null || next >= frames.size() ? (format == null ? 0 : -1)
                    : frameSamples.get(next) * 1_000_000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        @Implementation
        @Override
        protected boolean advance() {
            if (format == null) {
                return super.advance();
            }
            return ++next < frames.size();
        }
    }
}
