/*
 * Streams the PCM after a 44-byte WAV header through the platform FLAC encoder into a FLAC file
 * with a STREAMINFO block and a seek table, then decodes that file back to check it. One loop
 * alternates between feeding input buffers and draining output buffers. A config buffer or format
 * change supplies STREAMINFO, which must arrive before the first frame so the header can be
 * written. Seek points are patched in place as frames cross each 160000-sample step. Afterwards
 * the sample count and the input MD5 are patched into STREAMINFO, and decoding through FlacSink
 * must reproduce both.
 */
package app.events

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import app.audio.FlacSink
import app.media.FlacDecoder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Encodes a recording's 16 kHz mono WAV to FLAC and verifies the result.
 */
object FlacEncoder {
    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encodeWavToFlac(rawWav: File, flacDestination: File, cancelled: AtomicBoolean?) {
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC)
        val pcmMd5 = MessageDigest.getInstance("MD5")
        try {
            RandomAccessFile(rawWav, "r").use { raw ->
                RandomAccessFile(flacDestination, "rw").use { out ->
                    val dataBytes = raw.length() - 44
                    // Rejects empty data, odd lengths (a half 16-bit sample) and data past the
                    // upper bound.
                    if (dataBytes <= 0 || dataBytes % 2 != 0L || dataBytes > 4294967258L) {
                        throw IOException("recording_wav_invalid")
                    }
                    raw.seek(44)
                    out.setLength(0)
                    val format = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_FLAC,
                        16000,
                        1
                    )
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    format.setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 5)
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    encoder.start()
                    val info = MediaCodec.BufferInfo()
                    val input = ByteArray(65536)
                    var lastProgressNanos = System.nanoTime()
                    // one seek point per 160000 samples, plus one
                    val flacSeekPointCount = ((dataBytes / 2 + 159999L) / 160000L).toInt() + 1
                    // The count above rounds up: 640000 data bytes are 320000 samples, giving
                    // (320000 + 159999) / 160000 = 2 points, plus one, so 3. sourceOffset counts
                    // PCM bytes already queued.
                    var sourceOffset = 0L
                    var inputEnded = false
                    var outputEnded = false
                    var headerWritten = false
                    var indexedFrames = 0
                    var nextIndexSample = 0L
                    var firstFrameFilePos = 0L
                    var streamInfoParams: ByteArray? = null
                    while (!outputEnded) {
                        if (cancelled!!.get() || Thread.currentThread().isInterrupted) throw IOException(
                            "recording_cancelled"
                        )
                        if (!inputEnded) {
                            // The 10 ms timeout keeps the loop cycling, so output draining,
                            // cancellation and the stall check still run while no input buffer is
                            // free.
                            val inputId = encoder.dequeueInputBuffer(10_000)
                            if (inputId >= 0) {
                                val buffer = encoder.getInputBuffer(inputId)
                                    ?: throw IOException("recording_codec_input")
                                buffer.clear()
                                var limit = minOf(
                                    minOf(buffer.remaining(), input.size).toLong(),
                                    dataBytes - sourceOffset)
                                // Rounds down to an even count so each buffer holds whole samples;
                                // for example, 65535 becomes 65534.
                                limit = limit and -2
                                if (limit > 0) {
                                    raw.readFully(input, 0, limit.toInt())
                                    buffer.put(input, 0, limit.toInt())
                                    pcmMd5.update(input, 0, limit.toInt())
                                }
                                val nextOffset = sourceOffset + limit
                                // The end-of-stream flag rides on the buffer carrying the last
                                // bytes.
                                inputEnded = nextOffset == dataBytes
                                encoder.queueInputBuffer(
                                    inputId,
                                    0,
                                    limit.toInt(),
                                    sourceOffset * 1_000_000 / 32_000,
                                    if (inputEnded) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                                lastProgressNanos = System.nanoTime()
                                sourceOffset = nextOffset
                            }
                        }
                        val outputId = encoder.dequeueOutputBuffer(info, 10_000)
                        // STREAMINFO may come from csd-0 on a format change or from a codec-config
                        // buffer below; either sets streamInfoParams.
                        if (outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            encoder.outputFormat.getByteBuffer("csd-0")?.let {
                                streamInfoParams = FlacDecoder.readStreamInfo(it)
                            }
                        } else if (outputId >= 0) {
                            try {
                                val output = encoder.getOutputBuffer(outputId)
                                    ?: throw IOException("recording_codec_output")
                                output.position(info.offset)
                                output.limit(info.offset + info.size)
                                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                    if (info.size > 0) streamInfoParams =
                                        FlacDecoder.readStreamInfo(output)
                                } else if (info.size > 0) {
                                    // The header is written only at the first audio frame, once
                                    // STREAMINFO is known; a frame before it fails.
                                    if (!headerWritten) {
                                        val params = streamInfoParams
                                            ?: throw IOException("recording_flac_config_missing")
                                        // "fLaC" marker, then the STREAMINFO block
                                        out.writeInt(0x664C6143)
                                        // Block header of type 0 (STREAMINFO), not last, with a
                                        // 24-bit length of 34.
                                        out.writeInt(34)
                                        out.write(params)
                                        // last metadata block: SEEKTABLE with placeholder points
                                        out.writeInt(0x83000000.toInt() or (flacSeekPointCount * 18))
                                        repeat(flacSeekPointCount) {
                                            out.writeLong(-1)
                                            out.writeLong(0)
                                            out.writeShort(0)
                                        }
                                        // Seek-point offsets are measured from here, the first
                                        // frame's position.
                                        firstFrameFilePos = out.filePointer
                                        headerWritten = true
                                    }
                                    val frame = ByteArray(info.size)
                                    output.get(frame)
                                    val params = streamInfoParams!!
                                    // Bytes 2 and 3 of the stream info are read big-endian and
                                    // passed to parseFrameHeader with the frame.
                                    val bits = params[2].toInt() and 0xFF shl 8 or
                                            (params[3].toInt() and 0xFF)
                                    val frameInfo = FlacDecoder.parseFrameHeader(bits, frame)
                                    // A point is recorded for the first frame whose starting
                                    // sample reaches the next 160000-sample step, until all points
                                    // are used.
                                    if (frameInfo[0] >= nextIndexSample &&
                                        indexedFrames < flacSeekPointCount) {
                                        val pointer = out.filePointer
                                        // The second point, for example, lands at 46 + 18 = 64.
                                        out.seek(FLAC_FILE_HEADER_BYTES +
                                                indexedFrames * SEEK_POINT_BYTES)
                                        out.writeLong(frameInfo[0])
                                        out.writeLong(pointer - firstFrameFilePos)
                                        out.writeShort(frameInfo[1].toInt())
                                        // Returns to the end so the frame is appended after the
                                        // patched point.
                                        out.seek(pointer)
                                        nextIndexSample = frameInfo[0] + 160000L
                                        indexedFrames++
                                    }
                                    out.write(frame)
                                }
                                outputEnded = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                                lastProgressNanos = System.nanoTime()
                            } finally {
                                // Every dequeued output buffer goes back to the codec, including
                                // when an exception is thrown.
                                encoder.releaseOutputBuffer(outputId, false)
                            }
                        }
                        // Fails when 30 s pass with no input queued and no output drained.
                        if (System.nanoTime() - lastProgressNanos > 30_000_000_000L) {
                            throw IOException("recording_codec_timeout")
                        }
                    }
                    // Requires that a header was written and that every PCM byte was queued.
                    if (!headerWritten || sourceOffset != dataBytes) throw IOException("recording_flac_empty")
                    val digest = pcmMd5.digest()
                    // Offset 18 is the 4-byte marker, the 4-byte block header and 10 bytes into
                    // STREAMINFO; the 64-bit field packs 20 bits of rate, channels minus one (0),
                    // bits per sample minus one (15) and a 36-bit sample count, such as 320000 for
                    // 640000 bytes.
                    out.seek(18)
                    // STREAMINFO: 16000 Hz, mono, 16 bits per sample, total sample count
                    out.writeLong(
                        16000L shl 44 or (15L shl 36) or
                                (dataBytes / 2))
                    // Offset 26 follows that 8-byte field and holds the 16-byte MD5 of the PCM.
                    out.seek(26)
                    out.write(digest)
                    // The file is forced to storage before it is decoded for verification.
                    out.fd.sync()

                    val verificationMd5 = MessageDigest.getInstance("MD5")
                    // A one-element array lets FlacSink accumulate the decoded byte count.
                    val verificationFrames = longArrayOf(0L)
                    FlacDecoder.decodeToPcm(
                        flacDestination,
                        cancelled,
                        FlacSink(dataBytes, verificationMd5, verificationFrames))
                    // FlacSink already fails on surplus PCM; this catches shortfalls and content
                    // differences.
                    if (verificationFrames[0] != dataBytes ||
                        !digest.contentEquals(verificationMd5.digest())) {
                        throw IOException("recording_pcm_mismatch")
                    }
                }
            }
        } finally {
            try {
                // A failure from stop, such as on a codec that never started, is swallowed so
                // release always runs.
                encoder.stop()
            } catch (_: RuntimeException) {
            }
            encoder.release()
        }
    }

    /**
     * 4-byte marker, 4 + 34 bytes of STREAMINFO and the 4-byte seek table header: where the first
     * seek point starts.
     */
    private val FLAC_FILE_HEADER_BYTES = 46L
    private val SEEK_POINT_BYTES = 18L
}
