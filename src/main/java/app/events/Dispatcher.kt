package app.events

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.audio.FlacSink
import app.media.FlacDecoder
import app.recording.RecordingFileFilter
import app.sorting.RecordingComparator
import app.tasks.BackgroundTask
import B5.C3
import B5.D3_2
import B5.E3_2
import M1.h0_2
import Z3.E_2
import Z3.F_2
import Z3.G_2
import Z3.I_2
import Z3.J_2
import Z3.N_2
import Z3.x_2
import s4.H_2
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One object serves several callback interfaces; the constructor's type code picks which branch of
 * each method runs.
 */
class Dispatcher(@JvmField val type: Int) : s4.p_2, c6.l_2, M1.m_2, q.a_2 {
    /**
     * Returns a new empty collection for type codes 8 to 15, and delegates every other code to
     * c6.k.
     */
    override fun c(): Any {
        return when (type) {
            8 -> LinkedHashMap<Any, Any>()
            9 -> TreeMap<Any, Any>()
            10 -> ConcurrentHashMap<Any, Any>()
            11 -> ConcurrentSkipListMap<Any, Any>()
            12 -> ArrayList<Any?>()
            13 -> LinkedHashSet<Any?>()
            14 -> TreeSet<Any?>()
            15 -> ArrayDeque<Any?>()
            else -> c6.k(true)
        }
    }

    /**
     * Each branch acts only when z is true, except type 18, where z sets or clears the flag.
     */
    override fun d(z: Boolean) {
        when (type) {
            20 -> {
                if (z) {
                    synchronized(w4.a_2.b) {
                        if (N_2.c()) {
                            l6.a_2.s()
                        }
                        if (w4.a_2.c != null) {
                            Log.w("w4.a", "Already enabled!")
                        } else {
                            // The handler is installed once under the lock and receives the
                            // previous default handler, so both stay in the chain.
                            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                            val handler = w4.a_2(previousHandler)
                            w4.a_2.c = handler
                            Thread.setDefaultUncaughtExceptionHandler(handler)
                        }
                    }
                    // Pending reports are read and sent only when the CrashShield feature check
                    // passes.
                    if (s4.s_2.b(s4.q_2.CrashShield)) {
                        C3.a = true
                        if (N_2.c() && !H_2.B()) {
                            val reportDir = E3_2.b()
                            val reportFiles: Array<File> =
                                if (reportDir == null) arrayOf()
                                else reportDir.listFiles(RecordingFileFilter(6)) ?: arrayOf()
                            // All reports go out as one batch, so nothing is queued when no file
                            // yields valid data.
                            val requests = ArrayList<E_2>()
                            for (file in reportFiles) {
                                val instrumentData = D3_2.c(file)
                                if (instrumentData.a()) {
                                    val payload = JSONObject()
                                    try {
                                        payload.put("crash_shield", instrumentData.toString())
                                        val url = String.format("%s/instruments", x_2.b())
                                        requests.add(n6.b_2.A(null, url, payload, Z3.d_2(2, instrumentData)))
                                    } catch (e1: JSONException) {
                                        // a report that cannot be serialized is skipped
                                    }
                                }
                            }
                            if (!requests.isEmpty()) {
                                val batch = G_2(requests)
                                s4.i_2.i(batch)
                                F_2(batch).executeOnExecutor(x_2.c())
                            }
                        }
                        x4.a_2.b = true
                    }
                    s4.s_2.b(s4.q_2.ThreadCheck)
                }
                return
            }
            21 -> {
                if (z) {
                    if (N_2.c()) {
                        if (!H_2.B()) {
                            val reportDir = E3_2.b()
                            val listFilesSafely: Array<File> =
                                if (reportDir == null) arrayOf() else reportDir.listFiles(RecordingFileFilter(7))
                            // Only logs that have both a message and a timestamp are kept.
                            val crashLogs = ArrayList<y4.a_2>()
                            for (file in listFilesSafely) {
                                val crashLog = y4.a_2()
                                crashLog.a = file.name
                                val reportJson = E3_2.e(crashLog.a)
                                if (reportJson != null) {
                                    crashLog.c = reportJson.optLong("timestamp", 0L)
                                    crashLog.b =
                                        reportJson.optString("error_message", null)
                                }
                                if (crashLog.b != null && crashLog.c != null) {
                                    crashLogs.add(crashLog)
                                }
                            }
                            crashLogs.sortWith(RecordingComparator(10))
                            val jsonArray = JSONArray()
                            var i = 0
                            // At most 1000 logs are stored, taken from the start of the sorted
                            // list.
                            while (i < crashLogs.size && i < 1000) {
                                jsonArray.put(crashLogs[i])
                                i++
                            }
                            E3_2.f(
                                "error_reports",
                                jsonArray,
                                Z3.d_2(3, crashLogs))
                        }
                    }
                }
                return
            }
            0 -> {
                if (z) {
                    val behavior = J_2.APP_EVENTS
                    try {
                        val request = E_2(null, x_2.b() + "/cloudbridge_settings", null, I_2.GET, c4.c_2(0))
                        l6.a_2.p(behavior, "c4.d", " \n\nCreating Graph Request: \n=============\n%s\n\n ", request)
                        request.d()
                    } catch (e1: JSONException) {
                        l6.a_2.p(
                            behavior,
                            "c4.d",
                            " \n\nGraph Request Exception: \n=============\n%s\n\n ",
                            f7.c_2.b(e1))
                    }
                }
                return
            }
            1 -> {
                if (z) {
                    // Types 1 to 6 and 18 share one pattern: skip when x4.a_2.b reports the class,
                    // and pass any failure to x4.a_2.a instead of throwing.
                    if (!x4.a_2.b(h4.c_2::class.java)) {
                        try {
                            h4.c_2.c = true
                            h4.c_2.d = g4.a_2(x_2.a())
                            h4.c_2.e = "https://www." + x_2.q + "/privacy_sandbox/mobile/register/trigger"
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, h4.c_2::class.java)
                        }
                    }
                }
                return
            }
            2 -> {
                if (z) {
                    i4.b_2.a()
                }
                return
            }
            3 -> {
                if (z) {
                    if (!x4.a_2.b(j4.b_2::class.java)) {
                        try {
                            j4.b_2.a.set(true)
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, j4.b_2::class.java)
                        }
                    }
                }
                return
            }
            4 -> {
                if (z) {
                    if (!x4.a_2.b(p4.b_2::class.java)) {
                        try {
                            p4.b_2.b = true
                            p4.b_2.a.b()
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, p4.b_2::class.java)
                        }
                    }
                }
                return
            }
            5 -> {
                if (z) {
                    if (!x4.a_2.b(n4.e_2::class.java)) {
                        try {
                            H_2.M(BackgroundTask(11))
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, n4.e_2::class.java)
                        }
                    }
                }
                return
            }
            6 -> {
                if (z) {
                    if (!x4.a_2.b(f4.b_2::class.java)) {
                        try {
                            f4.b_2.b = true
                            f4.b_2.a.a()
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, f4.b_2::class.java)
                        }
                    }
                }
                return
            }
            18 -> {
                if (z) {
                    if (!x4.a_2.b(d4.d_2::class.java)) {
                        try {
                            d4.d_2.f.set(true)
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, d4.d_2::class.java)
                        }
                    }
                } else {
                    if (!x4.a_2.b(d4.d_2::class.java)) {
                        try {
                            d4.d_2.f.set(false)
                        } catch (e1: Throwable) {
                            x4.a_2.a(e1, d4.d_2::class.java)
                        }
                    }
                }
                return
            }
            else -> {
                if (z) {
                    // The lock and getAndSet together make the setup run at most once, however
                    // many callers arrive.
                    synchronized(v4.c_2::class.java) {
                        if (!x4.a_2.b(v4.c_2::class.java)) {
                            try {
                                if (!v4.c_2.a.getAndSet(true)) {
                                    if (N_2.c()) {
                                        v4.c_2.a()
                                    }
                                    if (!x4.a_2.b(v4.a_2::class.java)) {
                                        try {
                                            // Starts at once, then runs again 500 ms after each
                                            // run finishes.
                                            v4.a_2.b.scheduleWithFixedDelay(
                                                v4.a_2.d, 0L, 500L, TimeUnit.MILLISECONDS)
                                        } catch (e2: Throwable) {
                                            x4.a_2.a(e2, v4.a_2::class.java)
                                        }
                                    }
                                }
                            } catch (e1: Throwable) {
                                x4.a_2.a(e1, v4.c_2::class.java)
                            }
                        }
                    }
                }
                return
            }
        }
    }

    /**
     * Always returns null, whatever the input list holds.
     */
    override fun apply_2(o: Any?): Any? {
        val list = o as List<*>
        return null
    }

    /**
     * The view must be non-null and have MarginLayoutParams, or this throws.
     */
    override fun m(view: View?, insets: h0_2): h0_2 {
        val safeArea = insets.a.f(135)
        val layoutParams = view!!.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = safeArea.a
        layoutParams.bottomMargin = safeArea.d
        layoutParams.rightMargin = safeArea.c
        layoutParams.topMargin = safeArea.b
        view.layoutParams = layoutParams
        return h0_2.b
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun encodeWavToFlac(rawWav: File, flacDestination: File, cancelled: AtomicBoolean?) {
            // Encodes 16 kHz mono 16-bit PCM from a WAV file to FLAC, then decodes the result to
            // check it.
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC)
            val pcmMd5 = MessageDigest.getInstance("MD5")
            try {
                RandomAccessFile(rawWav, "r").use { raw ->
                    RandomAccessFile(flacDestination, "rw").use { out ->
                        val dataBytes = raw.length() - 44
                        // The data must be non-empty and a whole number of 2-byte samples.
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
                        var sourceOffset = 0L
                        var inputEnded = false
                        var outputEnded = false
                        var headerWritten = false
                        var indexedFrames = 0
                        var nextIndexSample = 0L
                        var indexSlotFilePos = 0L
                        var streamInfoParams: ByteArray? = null
                        while (!outputEnded) {
                            // cancelled must be non-null. Both cancellation and thread
                            // interruption abort the encode.
                            if (cancelled!!.get() || Thread.currentThread().isInterrupted) throw IOException(
                                "recording_cancelled"
                            )
                            if (!inputEnded) {
                                val inputId = encoder.dequeueInputBuffer(10_000)
                                if (inputId >= 0) {
                                    val buffer = encoder.getInputBuffer(inputId)
                                        ?: throw IOException("recording_codec_input")
                                    buffer.clear()
                                    var limit = minOf(
                                        minOf(buffer.remaining(), input.size).toLong(),
                                        dataBytes - sourceOffset)
                                    // Rounds down to an even byte count, so a sample is never
                                    // split across input buffers.
                                    limit = limit and -2
                                    if (limit > 0) {
                                        raw.readFully(input, 0, limit.toInt())
                                        buffer.put(input, 0, limit.toInt())
                                        pcmMd5.update(input, 0, limit.toInt())
                                    }
                                    val nextOffset = sourceOffset + limit
                                    // The last queued buffer carries end-of-stream, and it may be
                                    // empty.
                                    inputEnded = nextOffset == dataBytes
                                    encoder.queueInputBuffer(
                                        inputId,
                                        0,
                                        limit.toInt(),
                                        sourceOffset * 1_000_000 / 32_000,
                                        if (inputEnded) BUFFER_FLAG_END_OF_STREAM else 0)
                                    lastProgressNanos = System.nanoTime()
                                    sourceOffset = nextOffset
                                }
                            }
                            val outputId = encoder.dequeueOutputBuffer(info, 10_000)
                            if (outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // STREAMINFO may arrive either through a format change or through
                                // a codec-config buffer.
                                encoder.outputFormat.getByteBuffer("csd-0")?.let {
                                    streamInfoParams = FlacDecoder.readStreamInfo(it)
                                }
                            } else if (outputId >= 0) {
                                try {
                                    val output = encoder.getOutputBuffer(outputId)
                                        ?: throw IOException("recording_codec_output")
                                    output.position(info.offset)
                                    output.limit(info.offset + info.size)
                                    if (info.flags and BUFFER_FLAG_CODEC_CONFIG != 0) {
                                        // Codec-config buffers are never written as frames.
                                        if (info.size > 0) streamInfoParams =
                                            FlacDecoder.readStreamInfo(output)
                                    } else if (info.size > 0) {
                                        // The header is written before the first audio frame,
                                        // because the frames' offsets depend on where it ends.
                                        if (!headerWritten) {
                                            val params = streamInfoParams
                                                ?: throw IOException("recording_flac_config_missing")
                                            // "fLaC" marker, then the STREAMINFO block
                                            out.writeInt(0x664C6143)
                                            // STREAMINFO block header: type 0, not last, length
                                            // 34.
                                            out.writeInt(34)
                                            out.write(params)
                                            // last metadata block: SEEKTABLE with placeholder points
                                            out.writeInt(0x83000000.toInt() or (flacSeekPointCount * 18))
                                            repeat(flacSeekPointCount) {
                                                // A sample number of -1 marks a placeholder point.
                                                // Slots that are never filled stay as placeholders.
                                                out.writeLong(-1)
                                                out.writeLong(0)
                                                out.writeShort(0)
                                            }
                                            // Seek offsets count from here, the first byte after
                                            // the metadata.
                                            indexSlotFilePos = out.filePointer
                                            headerWritten = true
                                        }
                                        val frame = ByteArray(info.size)
                                        output.get(frame)
                                        val params = streamInfoParams!!
                                        // Big-endian 16-bit field at STREAMINFO offset 2, the
                                        // maximum block size.
                                        val bits = params[2].toInt() and 0xFF shl 8 or
                                                (params[3].toInt() and 0xFF)
                                        val frameInfo = FlacDecoder.parseFrameHeader(bits, frame)
                                        // Uses the first frame at or past each 160,000-sample
                                        // mark, with at most one point per slot.
                                        if (frameInfo[0] >= nextIndexSample &&
                                            indexedFrames < flacSeekPointCount) {
                                            val pointer = out.filePointer
                                            out.seek(FLAC_FILE_HEADER_BYTES +
                                                    indexedFrames * SEEK_POINT_BYTES)
                                            out.writeLong(frameInfo[0])
                                            // Writes the point's sample number, its offset from
                                            // the first frame, and its frame sample count, then
                                            // returns to the end of the file.
                                            out.writeLong(pointer - indexSlotFilePos)
                                            out.writeShort(frameInfo[1].toInt())
                                            out.seek(pointer)
                                            nextIndexSample = frameInfo[0] + 160000L
                                            indexedFrames++
                                        }
                                        out.write(frame)
                                    }
                                    outputEnded = info.flags and BUFFER_FLAG_END_OF_STREAM != 0
                                    lastProgressNanos = System.nanoTime()
                                } finally {
                                    // Releases the buffer even when a write throws, so the codec
                                    // does not stall.
                                    encoder.releaseOutputBuffer(outputId, false)
                                }
                            }
                            // Fails after 30 s without any input or output progress. Each step
                            // that makes progress resets the clock.
                            if (System.nanoTime() - lastProgressNanos > 30_000_000_000L) {
                                throw IOException("recording_codec_timeout")
                            }
                        }
                        // All input must have been consumed, and at least one frame must have been
                        // written.
                        if (!headerWritten || sourceOffset != dataBytes) throw IOException("recording_flac_empty")
                        val digest = pcmMd5.digest()
                        // File offset 18 is STREAMINFO offset 10, after the 4-byte marker and the
                        // 4-byte block header.
                        out.seek(18)
                        // STREAMINFO: 16000 Hz, mono, 16 bits per sample, total sample count
                        out.writeLong(
                            16000L shl 44 or (15L shl 36) or
                                    (dataBytes / 2))
                        // The 16-byte MD5 of the raw PCM goes at STREAMINFO offset 18.
                        out.seek(26)
                        out.write(digest)
                        // Flushes to disk before reading the file back to verify it.
                        out.fd.sync()

                        val verificationMd5 = MessageDigest.getInstance("MD5")
                        val verificationFrames = longArrayOf(0L)
                        FlacDecoder.decodeToPcm(
                            flacDestination,
                            cancelled,
                            FlacSink(dataBytes, verificationMd5, verificationFrames))
                        // The decoded byte count and MD5 must both match the source.
                        if (verificationFrames[0] != dataBytes ||
                            !digest.contentEquals(verificationMd5.digest())) {
                            throw IOException("recording_pcm_mismatch")
                        }
                    }
                }
            } finally {
                try {
                    // stop may throw if the codec never started, so that is ignored and release
                    // still runs.
                    encoder.stop()
                } catch (_: RuntimeException) {
                }
                encoder.release()
            }
        }

        /**
         * 4 bytes for the marker, 4 + 34 for STREAMINFO, and 4 for the SEEKTABLE header.
         */
        private val FLAC_FILE_HEADER_BYTES = 46L
        /**
         * Each point is an 8-byte sample number, an 8-byte offset and a 2-byte sample count.
         */
        private val SEEK_POINT_BYTES = 18L
        private val BUFFER_FLAG_CODEC_CONFIG = 2
        private val BUFFER_FLAG_END_OF_STREAM = 4
    }
}
