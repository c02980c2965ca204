/*
 * Converts 16-bit PCM from a source rate to a target rate through a ResamplerCore held in a
 * ResampleState and delivers the results to a PcmChunkSink. The constructor configures the state
 * and stores state.a() in passthrough; when that flag is false, input bytes reach the sink
 * unchanged. processPcm feeds whole frames into the core and drains its output, flush pads the
 * core's input with zeros and drains the rest once, and close resets the state. After flush or
 * close, closed is set and processPcm throws.
 */
package app.audio2;

import resampling.AudioFormat2;
import resampling.EmptyBuffer;
import resampling.ResamplerCore;
import resampling.ResampleState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class PcmResampler implements AutoCloseable {
    public final boolean passthrough;
    public boolean closed;
    public final ResampleState state;

    public PcmResampler(int sourceSampleRate, int targetSampleRate) {
        // The state starts from empty buffers with b = -1 before the rates are checked, the same
        // reset that close performs.
        ResampleState buffer = new ResampleState();
        buffer.d = buffer.c = AudioFormat2.d;
        ByteBuffer empty = EmptyBuffer.a;
        buffer.g = empty;
        buffer.h = empty.asShortBuffer();
        buffer.i = empty;
        buffer.b = -1;
        this.state = buffer;

        // Both rates must be positive; a zero or negative rate throws before any core is built.
        if (sourceSampleRate <= 0 || targetSampleRate <= 0) {
            throw new IllegalArgumentException("native_audio_format_invalid");
        }
        if (targetSampleRate != -1 && targetSampleRate <= 0) {
            throw new IllegalArgumentException();
        }

        this.state.b = targetSampleRate;
        AudioFormat2 inputFormat =
                new AudioFormat2(sourceSampleRate, 1, 2);
        int outputSampleRate = this.state.b;
        if (outputSampleRate == -1) {
            outputSampleRate = sourceSampleRate;
        }
        this.state.c = inputFormat;
        this.state.d = new AudioFormat2(outputSampleRate, 1, 2);
        this.state.e = true;
        // Because e was just set to true, a true a() builds a fresh core from the source format's
        // a and b fields and the target format's a.
        if (this.state.a()) {
            AudioFormat2 sourceFormat = this.state.c;
            AudioFormat2 targetFormat = this.state.d;
            if (this.state.e) {
                this.state.f =
                        new ResamplerCore(
                                sourceFormat.a,
                                sourceFormat.b,
                                targetFormat.a);
            } else {
                ResamplerCore converter = this.state.f;
                if (converter != null) {
                    converter.i = 0;
                    converter.k = 0;
                    converter.m = 0;
                    converter.n = 0;
                    converter.o = 0;
                    converter.p = 0;
                    converter.q = 0;
                    converter.r = 0;
                    converter.s = 0;
                    converter.t = 0;
                    converter.u = 0;
                }
            }
        }
        this.state.i = empty;
        this.state.j = false;
        this.passthrough = this.state.a();
    }

    @Override
    public void close() {
        this.closed = true;
        ResampleState buffer = this.state;
        buffer.d = buffer.c = AudioFormat2.d;
        ByteBuffer empty = EmptyBuffer.a;
        buffer.g = empty;
        buffer.h = empty.asShortBuffer();
        buffer.i = empty;
        buffer.b = -1;
        buffer.e = false;
        buffer.f = null;
        buffer.j = false;
    }

    /**
     * Moves the frames counted in the core's k out of its array j into the reusable buffer g,
     * exposes g through i, then copies i into a new byte array for the sink; this repeats until a
     * pass hands over nothing, and it returns whether any bytes were delivered.
     */
    public final boolean drainOutput(PcmChunkSink consumer) {
        boolean produced = false;
        while (true) {
            ByteBuffer outputBuffer;
            ResampleState buffer = this.state;
            ResamplerCore converter = buffer.f;
            if (converter != null) {
                int maxOutputFrames = converter.k;
                if (maxOutputFrames < 0) {
                    throw new IllegalStateException();
                }
                int maxOutputBytes =
                        converter.b * maxOutputFrames * 2;
                if (maxOutputBytes > 0) {
                    // g is replaced by a larger native-order direct buffer only when it is too
                    // small; otherwise g and its short view h are cleared and reused.
                    if (buffer.g.capacity() < maxOutputBytes) {
                        ByteBuffer allocateDirect =
                                ByteBuffer.allocateDirect(maxOutputBytes);
                        ByteOrder byteOrder =
                                ByteOrder.nativeOrder();
                        allocateDirect.order(byteOrder);
                        buffer.g = allocateDirect;
                        buffer.h = buffer.g.asShortBuffer();
                    } else {
                        buffer.g.clear();
                        buffer.h.clear();
                    }
                    ShortBuffer outputShortBuffer = buffer.h;
                    if (converter.k < 0) {
                        throw new IllegalStateException();
                    }
                    int framesToWrite =
                            Math.min(
                                    outputShortBuffer.remaining() / converter.b,
                                    converter.k);
                    outputShortBuffer.put(
                            converter.j,
                            0,
                            framesToWrite * converter.b);
                    // The frames written are removed from the front of j by shifting the rest
                    // down, so the k frames left stay in order for the next pass.
                    converter.k -= framesToWrite;
                    short[] backlogBuffer = converter.j;
                    System.arraycopy(
                            backlogBuffer,
                            framesToWrite * converter.b,
                            backlogBuffer,
                            0,
                            converter.k * converter.b);
                    // Example: b of 1 and k of 480 give 960 bytes, so the sink receives a 960-byte
                    // chunk in native byte order.
                    buffer.g.limit(maxOutputBytes);
                    buffer.i = buffer.g;
                }
            }
            outputBuffer = buffer.i;
            // Clearing i after taking it makes the next pass return unless the core has new
            // frames, which ends the loop.
            buffer.i = EmptyBuffer.a;
            if (!outputBuffer.hasRemaining()) {
                return produced;
            }
            byte[] out = new byte[outputBuffer.remaining()];
            outputBuffer.get(out);
            consumer.deliver(out);
            produced = true;
        }
    }

    /**
     * Finishes conversion once: the first call sets closed and, when passthrough is true, pads the
     * core's input with zeros, runs it, trims its output to an estimate and drains until no frames
     * remain; later calls do nothing.
     */
    public final void flush(PcmChunkSink consumer) {
        if (!closed) {
            closed = true;
            // With the flag false, processPcm delivered all input directly, so no core holds
            // anything.
            if (!passthrough) {
                return;
            }
            ResampleState buffer = state;
            ResamplerCore converter = buffer.f;
            if (converter != null) {
                int baseFrames = converter.i;
                double ratio = converter.c * 1;
                // The estimate is k plus the buffered input divided by c, rounded: k 0, i 100, p
                // 0, u 0, m 0 and c 0.5 give 100 / 0.5 + 0.5 = 200.5, so 200 frames.
                int outputFrames =
                        converter.k
                                + (int)
                                        ((((double) (baseFrames - converter.p) / 1f)
                                                        + converter.p
                                                        + converter.u
                                                        + (double) converter.m)
                                                / ratio
                                                + 0.5);
                converter.u = 0;
                converter.h =
                        converter.c(
                                converter.h,
                                baseFrames,
                                baseFrames + converter.f * 2);
                // Writes f * 2 frames of zero samples after the i frames already held, then counts
                // them in i.
                for (int index = 0;
                        index < converter.f * 2 * converter.b;
                        index++) {
                    converter.h[index + baseFrames * converter.b] = 0;
                }
                converter.i += converter.f * 2;
                converter.f();
                // The zero padding must not add output beyond the estimate, so k is cut to it,
                // never below 0.
                if (converter.k > outputFrames) {
                    converter.k = Math.max(outputFrames, 0);
                }
                converter.i = 0;
                converter.p = 0;
                converter.m = 0;
            }
            // From here the loop drains until k is 0; a drain that delivers nothing while frames
            // are still pending throws native_audio_converter_stalled.
            buffer.j = true;
            while (true) {
                if (buffer.j) {
                    ResamplerCore pendingCore = buffer.f;
                    if (pendingCore == null) {
                        return;
                    }
                    int pendingFrames = pendingCore.k;
                    if (pendingFrames < 0) {
                        throw new IllegalStateException();
                    }
                    if (pendingFrames * pendingCore.b * 2 == 0) {
                        return;
                    }
                }
                if (!drainOutput(consumer)) {
                    if (buffer.j) {
                        ResamplerCore pendingCore = buffer.f;
                        if (pendingCore == null) {
                            // A missing core or zero pending frames re-enters the loop, and the
                            // check at its top then returns.
                            continue;
                        }
                        int pendingFrames = pendingCore.k;
                        if (pendingFrames < 0) {
                            throw new IllegalStateException();
                        }
                        if (pendingFrames * pendingCore.b * 2 == 0) {
                            continue;
                        }
                    }
                    throw new IllegalStateException(
                            "native_audio_converter_stalled");
                }
            }
        }
    }

    /**
     * Copies count samples into a native-order direct buffer of count * 2 bytes, so 480 samples
     * make 960 bytes, then delivers those bytes unchanged when passthrough is false or runs them
     * through the core when it is true.
     */
    public final void processPcm(short[] samples, int count, PcmChunkSink consumer) {
        int consumedBeforeStep;
        ByteBuffer inputBuffer;
        ResampleState buffer;
        // Throws after flush or close, and for a count that is negative or larger than the array.
        if (closed || count < 0 || count > samples.length) {
            throw new IllegalStateException("native_audio_pcm_invalid");
        }
        inputBuffer = ByteBuffer.allocateDirect(count * 2);
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        inputBuffer.order(byteOrder);
        for (int index = 0; index < count; index++) {
            inputBuffer.putShort(samples[index]);
        }
        inputBuffer.flip();
        if (!passthrough) {
            byte[] pass = new byte[inputBuffer.remaining()];
            inputBuffer.get(pass);
            consumer.deliver(pass);
            return;
        }
        while (inputBuffer.hasRemaining()) {
            consumedBeforeStep = inputBuffer.position();
            buffer = state;
            if (inputBuffer.hasRemaining()) {
                ResamplerCore convertFrame = buffer.f;
                ShortBuffer inputShortBuffer = inputBuffer.asShortBuffer();
                int remainingInputBytes = inputBuffer.remaining();
                // Only whole frames of b samples go to the core; they are copied into the array c
                // returns, starting at i * b.
                int inputFrames =
                        inputShortBuffer.remaining() / convertFrame.b;
                int remainingInputSamples =
                        inputFrames * convertFrame.b;
                convertFrame.h =
                        convertFrame.c(
                                convertFrame.h,
                                convertFrame.i,
                                inputFrames);
                inputShortBuffer.get(
                        convertFrame.h,
                        convertFrame.i * convertFrame.b,
                        remainingInputSamples);
                convertFrame.i += inputFrames;
                convertFrame.f();
                // The position moves to the limit after one step, so the loop body runs once for
                // each non-empty call.
                inputBuffer.position(
                        inputBuffer.position() + remainingInputBytes);
            }
            drainOutput(consumer);
            // An unchanged position would mean no input was taken, so it throws instead of looping
            // forever.
            if (inputBuffer.position() == consumedBeforeStep) {
                throw new IllegalStateException(
                        "native_audio_converter_stalled");
            }
        }
    }
}
