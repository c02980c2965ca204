package app.media

import app.io.RealBufferedSink
import app.io.RealBufferedSource
import app.io.RealSource
import app.io.SocketAsyncTimeout
import app.io.Source
import java.io.IOException
import java.net.Socket

fun Source.buffer(): RealBufferedSource
        = RealBufferedSource(this)

fun AssertionError.isGetsocknameError(): Boolean {
    // Both a non-null cause and this message text are required, so a bare assertion with the same
    // message does not match.
    return cause != null && message?.contains("getsockname failed") == true
}

/** Returns a sink that writes to `socket`.  */
@Throws(IOException::class)
fun Socket.sink2(): RealBufferedSink {
    // The same timeout object is passed to the inner and outer sinks.
    val timeout: SocketAsyncTimeout = SocketAsyncTimeout(this)
    val sink: RealBufferedSink = RealBufferedSink(this.getOutputStream(), timeout)
    // The outer sink applies the socket timeout around the stream sink.
    return RealBufferedSink(timeout, sink)
}

/** Returns a source that reads from `socket`.  */
@Throws(IOException::class)
fun Socket.source2(): RealSource {
    // Reads use one shared timeout instance, the same way writes do in sink2.
    val timeout: SocketAsyncTimeout = SocketAsyncTimeout(this)
    val source: RealSource = RealSource(this.getInputStream(), timeout)
    // The outer source applies the socket timeout around the stream source.
    return RealSource(timeout, source)
}
