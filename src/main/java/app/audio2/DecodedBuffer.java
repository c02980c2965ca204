/*
 * Wraps validated 16-bit PCM with its rate and channel count, and derives from it a duration and a
 * WAV file with a 44-byte header.
 */
package app.audio2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DecodedBuffer {
    public final byte[] pcmData;
    public final int sampleRate;
    public final int channelCount;

    public DecodedBuffer(byte[] pcmData, int sampleRate, int channelCount) {
        // Rejects rates outside 8000 to 192000, anything but one or two channels, empty data, or a
        // length that is not a whole number of 16-bit frames.
        if (sampleRate < 8000
                || sampleRate > 192000
                || channelCount < 1
                || channelCount > 2
                || pcmData.length == 0
                || pcmData.length % (channelCount * 2) != 0) {
            throw new IllegalArgumentException("native_audio_format_invalid");
        }
        this.pcmData = pcmData;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public final double getDurationSeconds() {
        // Bytes divided by bytes per second: 96000 bytes of 48000 Hz mono give 96000 / 96000 = 1.0
        // s.
        return pcmData.length / (sampleRate * channelCount * 2.0);
    }

    public final byte[] toWavBytes() {
        byte[] data = pcmData;
        ByteBuffer bytes = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus its first 8 bytes; the fmt fields are format 1
        // (PCM), channels, rate, byte rate, block align and 16 bits per sample.
        bytes.putInt(0x46464952) // RIFF
                .putInt(36 + data.length)
                .putInt(0x45564157) // WAVE
                .putInt(0x20746D66) // fmt 
                .putInt(16)
                .putShort((short) 1)
                .putShort((short) channelCount)
                .putInt(sampleRate)
                .putInt(sampleRate * channelCount * 2)
                .putShort((short) (channelCount * 2))
                .putShort((short) 16)
                .putInt(0x61746164) // data
                .putInt(data.length)
                .put(data);
        return bytes.array();
    }
}
