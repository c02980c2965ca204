/*
 * Holds 16-bit PCM bytes with rate and channel count, checked on construction, and derives
 * duration, a coarse peak envelope and a WAV file image.
 */
package com.velnenor.ai.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PcmAudio {
	public final byte[] bytes;
	public final int sampleRate;
	public final int channels;

	public PcmAudio(byte[] bytes, int sampleRate, int channels) {
		// Example: stereo data needs a length that is a multiple of 4 bytes.
		if (sampleRate < 8000 || sampleRate > 192000 || channels < 1 || channels > 2
			|| bytes.length == 0 || bytes.length % (channels * 2) != 0) throw new IllegalArgumentException("native_audio_format_invalid");
		this.bytes = bytes;
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	public double duration() {
		// 96000 bytes of mono 48000 Hz audio give 1.0 second.
		return (double) bytes.length / (sampleRate * channels * 2);
	}

	public float[] peaks(int count) {
		var values = new float[count];
		var frames = bytes.length / 2;
		for (var frame = 0; frame < frames; frame++) {
			var value = (short) ((bytes[frame * 2] & 255) | (bytes[frame * 2 + 1] << 8));
			// Samples of all channels share buckets proportionally: 1000 samples into 100 buckets
			// put 10 in each.
			var index = (int) (((long) frame * count) / frames);
			values[index] = Math.max(values[index], Math.abs(value / 32768f));
		}
		return values;
	}

	public byte[] wav() {
		// Adds a 44-byte header ahead of the samples.
		var buffer = ByteBuffer.allocate(bytes.length + 44).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0x46464952).putInt(bytes.length + 36).putInt(0x45564157);
		buffer.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
		buffer.putInt(sampleRate).putInt(sampleRate * channels * 2);
		buffer.putShort((short) (channels * 2)).putShort((short) 16);
		buffer.putInt(0x61746164).putInt(bytes.length).put(bytes);
		return buffer.array();
	}
}
