// A stand-in for the device: Robolectric's LocalSocket can't connect ("socket not created"), so
// this shadow gives Control a filesystem UNIX socket through Java's own UNIX-domain SocketChannel.
package chat.dens.shell.stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private lateinit var channel: SocketChannel
    private var timeout = 0

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        // A socket's path holds at most 107 bytes, so the connection goes through a short link to
        // the socket's directory.
        val socket = Path.of(endpoint.name)
        val link = Files.createSymbolicLink(Path.of("/tmp", "dens-" + UUID.randomUUID()), socket.toAbsolutePath().parent)
        try {
            channel = SocketChannel.open(StandardProtocolFamily.UNIX)
            channel.connect(UnixDomainSocketAddress.of(link.resolve(socket.fileName)))
        } finally {
            Files.delete(link)
        }
    }

    @Implementation
    fun setSoTimeout(ms: Int) {
        timeout = ms
    }

    // The channel's own read and write, so that a waiting read doesn't hold up a write.
    @Implementation
    fun getInputStream(): InputStream = object : InputStream() {
        override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A read that outlasts the timeout fails, as the device's would: by closing the channel.
            val late = if (timeout > 0) timer.schedule({ channel.close() }, timeout.toLong(), TimeUnit.MILLISECONDS) else null
            try {
                return channel.read(ByteBuffer.wrap(b, off, len))
            } finally {
                late?.cancel(false)
            }
        }
    }

    @Implementation
    fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val buffer = ByteBuffer.wrap(b, off, len)
            while (buffer.hasRemaining()) channel.write(buffer)
        }
    }

    @Implementation
    fun close() {
        if (this::channel.isInitialized) channel.close()
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    }
}
