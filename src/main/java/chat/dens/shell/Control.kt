package chat.dens.shell

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import org.json.JSONObject

/** Talks to the engine over its control socket. */
object Control {
    // The read timeout of a live conversation.
    private const val IDLE_MS = 45_000

    // Keepalive interval, well inside the idle timeout.
    private const val PING_MS = 15_000L

    /** Dial the engine. */
    private fun connect(ctx: Context, timeout: Int): Connection {
        val socket = LocalSocket()
        // If connecting fails, the socket is closed before the error goes on, so no descriptor is
        // left open.
        return try {
            socket.connect(LocalSocketAddress(Dens.socket(ctx).path, LocalSocketAddress.Namespace.FILESYSTEM))
            // Bounds every read, so a silent engine fails the reader instead of hanging it.
            socket.soTimeout = timeout
            Connection(socket, socket.inputStream.bufferedReader())
        } catch (e: IOException) {
            socket.close()
            throw e
        }
    }

    /** Ask, and take the answer. Throws on a closed connection, a timeout, or a refusal. */
    private fun Connection.request(op: String): JSONObject {
        // One JSON object per line; the newline ends the request.
        socket.outputStream.write((JSONObject().put("op", op).toString() + "\n").toByteArray())
        val reply = JSONObject(reader.readLine() ?: throw IOException("Dens closed the connection"))
        // A reply without `ok` counts as a refusal too.
        if (!reply.optBoolean("ok")) throw Refused(reply.optString("error", "refused"))
        return reply.optJSONObject("result") ?: JSONObject()
    }

    /** The engine's word, one round trip deep. */
    fun call(ctx: Context, op: String): JSONObject {
        val c = connect(ctx, 30_000)
        // `use` closes the socket whether the request returns or throws.
        return c.socket.use { c.request(op) }
    }

    /** A live conversation with the engine, as the shell. */
    fun open(ctx: Context): Stream {
        val c = connect(ctx, IDLE_MS)
        // A failed `shell` handshake closes the socket here, since no Stream will own it.
        try {
            c.request("shell")
        } catch (e: Exception) {
            c.socket.close()
            throw e
        }
        return Stream(c)
    }

    class Connection(val socket: LocalSocket, val reader: BufferedReader)

    class Refused(message: String) : IOException(message)

    class Stream(private val c: Connection) : Closeable {
        /** The next reply, keepalives skipped. `null` once the connection ends. */
        fun next(): JSONObject? {
            while (true) {
                val line =
                    try {
                        c.reader.readLine()
                    } catch (e: IOException) {
                        null
                    } ?: return null
                // A line that isn't JSON throws out of next.
                val msg = JSONObject(line)
                if (msg.optString("t") != "ping") return msg
            }
        }

        /**
         * The pinger and callers write the same stream; this keeps their lines from interleaving.
         */
        @Synchronized
        fun send(type: String, data: JSONObject? = null) {
            val m = JSONObject().put("t", type)
            if (data != null) m.put("d", data)
            c.socket.outputStream.write((m.toString() + "\n").toByteArray())
        }

        // Its own keepalive.
        private val pinger =
            Thread {
                    try {
                        while (true) {
                            Thread.sleep(PING_MS)
                            send("ping")
                        }
                    } catch (_: InterruptedException) {
                    } catch (_: IOException) {
                        // A failed keepalive write closes the stream, after which next returns
                        // null.
                        close()
                    }
                }
                .apply {
                    // A daemon thread doesn't keep the process alive.
                    isDaemon = true
                    start()
                }

        override fun close() {
            // Interrupting wakes the sleep; closing the socket also unblocks a reader waiting in
            // next.
            pinger.interrupt()
            try {
                c.socket.close()
            } catch (e: IOException) {
            }
        }
    }
}
