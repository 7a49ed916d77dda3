package chat.dens.shell

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// DensService keeps Dens running as `dens service run`: it hands Dens its data key over
// stdin, restarts it when it ends, and acts on what Dens says over its control stream.
class DensService : Service() {
    private var runner: Thread? = null
    private var linker: Thread? = null
    private val retry = LinkedBlockingQueue<Unit>()

    @Volatile private var stopping = false
    @Volatile private var process: Process? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(AudioManager::class.java).apply {
            registerAudioRecordingCallback(recordings, main)
            registerAudioDeviceCallback(devices, main)
            addOnCommunicationDeviceChangedListener(mainExecutor, moved)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            CALL -> {
                main.removeCallbacks(callEnds)
                // A call that never starts recording would otherwise never end, so its end is
                // scheduled now and cancelled by the first recording.
                if (getSystemService(AudioManager::class.java).activeRecordingConfigurations.isEmpty()) {
                    main.postDelayed(callEnds, CALL_ENDS_MS)
                }
                Dens.log(this, "service: the page has the microphone")
            }
            ROUTE -> {
                // An unknown or missing route name finds nothing and is ignored.
                val wanted = Audio.Route.entries.find { it.name == intent.getStringExtra(ROUTE) }
                // Outside a call the request is ignored. Either way it returns before
                // foreground(), so tapping an action never restarts the service's foreground
                // state.
                if (calling && wanted != null) {
                    chosen = wanted
                    route(wanted, "as the member asked")
                }
                return START_STICKY
            }
        }
        foreground()
        stopping = false
        if (runner?.isAlive != true) {
            // A fresh start forgets the last failure.
            problem = null
            changed()
            runner = Thread(::keepRunning, "dens").also { it.start() }
        } else {
            // Dens is already managed, so this only cuts short a backoff wait that may be under
            // way.
            retry.offer(Unit)
        }
        // One reader of Dens's control stream at a time.
        if (linker?.isAlive != true) {
            linker = Thread(::keepLinked, "dens-stream").also { it.start() }
        }
        return START_STICKY
    }

    // Posts the notification and enters the foreground, with the microphone's type during a call.
    private fun foreground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Connection", NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) }
        )
        val asked = if (calling) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        val types =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        try {
            startForeground(NOTIFICATION, notification(), types or asked)
        } catch (e: Exception) {
            // Try again without the microphone's type.
            Dens.log(
                this, "service: Android refused the foreground service" +
                    (if (asked != 0) " with the microphone's type" else "") + ": ${e.javaClass.simpleName}"
            )
            // With no microphone type asked for, the failed call was already the plain one, so
            // there is nothing left to retry.
            if (asked != 0) try {
                startForeground(NOTIFICATION, notification(), types)
            } catch (e2: Exception) {
                Dens.log(this, "service: Android refused the foreground service: ${e2.javaClass.simpleName}")
            }
        }
    }

    private fun notification(): Notification {
        val tap = Intent(this, PageActivity::class.java)
        val open = PendingIntent.getActivity(this, 0, tap, PendingIntent.FLAG_IMMUTABLE)
        val built = Notification.Builder(this, CHANNEL)
            .setSmallIcon(Dens.drawable(this, "notification"))
            .setGroup(CHANNEL)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentIntent(open)
            .setOngoing(true)
        if (!calling) return built.setContentText("Keeps your dens connected").build()
        val at = Audio.current(this)
        built.setContentText(if (at == null) "In a call" else "In a call, ${at.where}")
        // One action for each other output the call could move to.
        val available = Audio.available(this)
        for (route in Audio.Route.entries) {
            if (route == at || route !in available) continue
            // Its own request code, or Android gives every one of these the same intent.
            val reroute = Intent(this, DensService::class.java).setAction(ROUTE).putExtra(ROUTE, route.name)
            built.addAction(
                Notification.Action.Builder(
                    null, route.label,
                    PendingIntent.getService(this, 1 + route.ordinal, reroute, PendingIntent.FLAG_IMMUTABLE),
                ).build()
            )
        }
        return built.build()
    }

    private fun update() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification())
    }

    // Moves the call's audio to `to`, if a call is on.
    private fun route(to: Audio.Route?, why: String) {
        if (to == null || !calling) return
        val took = Audio.set(this, to)
        Dens.log(this, "audio: the call plays ${to.where} $why${if (took) "" else ", which Android refused"}")
        update()
    }

    // Audio routing state while a call runs.
    private var chosen: Audio.Route? = null       // asked for by the member
    private var on: Audio.Route? = null           // where Android says the call plays
    private var recorded = emptySet<Int>()

    // A recording session not seen before means the call has started, or the page records
    // again: route the call then.
    private val recordings = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            if (!calling) return
            main.removeCallbacks(callEnds)
            if (configs.isEmpty()) {
                // If nothing records again for a while, the call is over.
                main.postDelayed(callEnds, CALL_ENDS_MS)
            }
            // Session ids build up across the whole call, so a page recording again under a new id
            // reroutes, while repeats of a known id do nothing. With recorded {5} and configs {5,
            // 7}, 7 is fresh.
            val streams = configs.map { it.clientAudioSessionId }.toSet()
            val fresh = streams - recorded
            if (fresh.isNotEmpty()) {
                route(chosen ?: Audio.choose(this@DensService), if (recorded.isEmpty()) "as the call starts" else "as the page records again")
            }
            recorded += streams
        }
    }

    // Once a headset connected mid-call has settled, let the automatic choice route the call.
    private val headsetCame = Runnable {
        chosen = null
        route(Audio.choose(this@DensService), "as a headset connected")
    }

    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) {
            // Only headsets count, and only once the call has recorded. Several devices added
            // within SETTLE_MS lead to a single reroute.
            if (calling && recorded.isNotEmpty() && added.any { Audio.routeOf(it)?.headset == true }) {
                main.removeCallbacks(headsetCame)
                main.postDelayed(headsetCame, SETTLE_MS)
            }
        }
    }

    // Follows where Android plays the call; if a headset it played on has gone, reroute
    // once things have settled.
    private val moved = AudioManager.OnCommunicationDeviceChangedListener { device ->
        if (!calling) return@OnCommunicationDeviceChangedListener
        // The previous route is kept before it is overwritten, so the delayed check can tell
        // whether that headset is still there.
        val from = on; on = Audio.routeOf(device)
        Dens.log(this, "audio: Android plays the call ${on?.where ?: "where it would by itself"}")
        update()
        if (from != null && from.headset && on != from) main.postDelayed({
            // The call may have ended, or the headset come back, while the reroute waited.
            if (calling && from !in Audio.available(this)) {
                // The member's choice is dropped only when it named the headset that went.
                if (chosen == from) chosen = null
                route(chosen ?: Audio.choose(this), "as its headset went")
            }
        }, SETTLE_MS)
    }

    private val callEnds = Runnable {
        Dens.log(this, "service: the page stopped recording, so its call is over")
        // foreground() below sees calling as false, so the service stays in the foreground without
        // the microphone's type.
        calling = false
        recorded = emptySet()
        chosen = null
        on = null
        main.removeCallbacks(headsetCame)
        Audio.clear(this)
        foreground()
        changed()
    }

    private val main = Handler(Looper.getMainLooper())

    companion object {
        private const val CHANNEL = "service"
        private const val CALL = "call"
        private const val ROUTE = "route"
        private const val NOTIFICATION = 1
        private const val SETTLE_MS = 500L
        private const val CALL_ENDS_MS = 10_000L
        // This is written by the stream reader and read by the teller thread.
        @Volatile private var stream: Control.Stream? = null
        private val watchers = CopyOnWriteArraySet<() -> Unit>()
        // Sends to Dens one message at a time, off the caller's thread.
        private val teller = Executors.newSingleThreadExecutor()

        // Watchers hear of changes to the state below, on whatever thread changed it.
        fun watch(w: () -> Unit) = watchers.add(w)
        fun unwatch(w: () -> Unit) = watchers.remove(w)

        private fun changed() = watchers.forEach { it() }

        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("shell", Context.MODE_PRIVATE)

        fun start(ctx: Context) {
            // This flag is only set here, when the service is started.
            prefs(ctx).edit().putBoolean("running", true).apply()
            ctx.startForegroundService(Intent(ctx, DensService::class.java))
        }

        // Tell Dens whether the app is in front, and whether notifications are allowed.
        fun inFront(on: Boolean) {
            front = on
            tell("front", JSONObject().put("on", on))
        }
        fun tellAllowed(ctx: Context) = tell("notifies", JSONObject().put("on", Notes.allowed(ctx)))

        private fun tell(type: String, payload: JSONObject) {
            // With no open stream the message is dropped, and a failed send is ignored.
            teller.execute { try { stream?.send(type, payload) } catch (_: IOException) {} }
        }

        // Set by call(), cleared once the page has stopped recording for a while.
        @Volatile var calling = false
            private set

        @Volatile var problem: String? = null
            private set

        @Volatile var notifying = false
            private set

        @Volatile private var front = false

        val isFront get() = front

        // The page Dens serves, kept only if it's on localhost.
        @Volatile var page: String? = null
            private set

        // The page is taking the microphone: treat it as a call.
        fun call(ctx: Context) {
            // Watchers hear only when a call begins, not when call() is called again during one.
            if (!calling) { calling = true; changed() }
            ctx.startForegroundService(Intent(ctx, DensService::class.java).setAction(CALL))
        }

    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun keepRunning() {
        var wait = 2_000L
        var quick = 0
        while (!stopping) {
            val began = SystemClock.elapsedRealtime()
            var why = ""
            val exit = try { runOnce() } catch (lost: Keys.Lost) {
                fail(lost.message ?: "Dens's key is gone."); return
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                why = "${e.javaClass.simpleName}: ${e.message}"
                Dens.log(this, "service: couldn't start Dens: $why")
                -1
            }
            // Destroying the service kills the process, so this check keeps that exit from
            // counting as a failure or starting Dens again.
            if (stopping) return
            // Dens gave up starting; report its last words and stop retrying.
            if (exit == Dens.EXIT_REFUSED) {
                fail("Dens didn't start:\n${Dens.lastWords(this)}"); return
            }
            // A run over a minute resets the backoff; three quicker ones in a row are reported.
            if (SystemClock.elapsedRealtime() - began > 60_000) { quick = 0; wait = 2_000 }
            else if (++quick >= 3) {
                problem = "Dens keeps stopping, and the app keeps starting it again:\n" +
                    why.ifEmpty { Dens.lastWords(this) }
                changed()
            }
            Dens.log(this, "service: Dens ended (${exit(exit)}); starting it again in ${wait / 1000} s")
            // Wait out the backoff, or less if a start asks to retry.
            try { retry.clear(); retry.poll(wait, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { return }
            // The backoff doubles after each restart and caps at a minute: 2, 4, 8, 16, 32, then
            // 60 s.
            wait = (wait * 2).coerceAtMost(60_000)
        }
    }

    private fun runOnce(): Int {
        val dens = ProcessBuilder(Dens.binary(this), "service", "run")
            .directory(filesDir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(Dens.freshOutput(this)))
        dens.environment().putAll(Dens.env(this))
        val key = Keys.dataKey(this)
        val started = try {
            dens.start()
        } catch (e: IOException) {
            // The key is zeroed on every path, including when the process never starts.
            key.fill(0)
            throw e
        }
        process = started
        try {
            // Closing stdin after the key lets Dens see the end of its input.
            started.outputStream.use { it.write(key) }
        } catch (_: IOException) {
            // A failed write is ignored; the exit code tells how Dens ended.
        } finally {
            key.fill(0)
        }
        Dens.log(this, "service: Dens started")
        try {
            return started.waitFor()
        } finally {
            // Whatever way Dens ends, the process and its page are cleared before watchers hear.
            process = null
            page = null   // a stopped Dens serves no page
            changed()
        }
    }

    private fun fail(why: String) {
        Dens.log(this, "service: Dens doesn't run: ${why.lines().first()}")
        problem = why
        changed()
    }

    // While Dens runs, reads its control stream and acts on what it says.
    private fun keepLinked() {
        // The reader ends once the runner has ended. Until a process exists, it polls every 250
        // ms.
        while (!stopping && runner?.isAlive == true) {
            val linked = process?.let { try { Control.open(this) } catch (_: IOException) { null } }
            if (linked == null) {
                try { Thread.sleep(250) } catch (_: InterruptedException) { return }
                continue
            }
            stream = linked
            try {
                while (true) {
                    // A null event ends the stream. It is then closed and reopened while Dens
                    // still runs.
                    val event = linked.next() ?: break
                    val body = event.optJSONObject("d")
                    when (event.optString("t")) {
                        "notify" -> body?.let { note -> Notes.post(this, note) }
                        "notifying" -> { notifying = body?.optBoolean("on") == true; changed() }
                        // Dismisses notifications by their keys.
                        "unnotify" -> body?.optJSONArray("keys")?.let { keys ->
                            Notes.cancel(this, List(keys.length()) { keys.optString(it) })
                        }
                        // Dens is up: note its page, and tell it what it should know about the app.
                        "hello" -> {
                            // Any page not on localhost leaves page null.
                            page = body?.optString("page")?.takeIf { it.startsWith("http://localhost:") }
                            problem = null
                            Updates.forget(this)
                            Dens.log(this, "service: Dens ${body?.optString("version")} is up")
                            // Each new stream starts without the app's state, so the current front
                            // flag and notification permission are sent again.
                            inFront(front)
                            tellAllowed(this)
                            changed()
                        }
                        // An update Dens offers, and one it asks to install.
                        "update" -> body?.let { release ->
                            Updates.offer(this, release.optString("version"), release.optString("apk"))
                        }
                        "install" -> body?.let { release ->
                            Updates.install(this, release.optString("version"), release.optString("apk"))
                        }
                    }
                }
            } finally {
                linked.close()
                stream = null
            }
            Dens.log(this, "service: the stream with Dens closed")
        }
    }

    // Codes above 128 mean the process died of a signal.
    private fun exit(code: Int): String =
        if (code > 128) "signal ${code - 128}" else if (code < 0) "didn't start" else "exit $code"

    override fun onDestroy() {
        Dens.log(this, "service: stopping")
        // This is set first, so that keepRunning returns instead of restarting Dens after it is
        // killed below.
        stopping = true
        getSystemService(AudioManager::class.java).apply {
            unregisterAudioRecordingCallback(recordings)
            unregisterAudioDeviceCallback(devices)
            removeOnCommunicationDeviceChangedListener(moved)
        }
        // This drops any pending call end, headset reroute or delayed reroute before the callbacks
        // are gone.
        main.removeCallbacksAndMessages(null)
        stream?.close()
        // Killing the process makes waitFor return in the runner thread.
        process?.destroy()
        runner?.interrupt()
        linker?.interrupt()
        super.onDestroy()
    }
}
