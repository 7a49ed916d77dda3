package chat.dens.shell

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import chat.dens.shell.stubs.AndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/** Plays Android's part for the tests and the start: the stand-ins in place, and the service run. */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    var service: ServiceController<DensService>? = null

    /** The notifications showing, by tag (or id): "title: text". */
    val notes get() = app.getSystemService(NotificationManager::class.java).activeNotifications.associate {
        (it.tag ?: "${it.id}") to "${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
            "${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    init {
        Security.addProvider(AndroidKeyStore())
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    /** Starts each service that the app asked to start, into the one service already running. */
    fun serve() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service
            if (running == null) service = Robolectric.buildService(DensService::class.java, intent).create().startCommand(0, 1)
            else running.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Runs the main looper and serves until [done] holds, for up to [seconds]. */
    fun until(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            serve()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "not so after $seconds s" }
            Thread.sleep(50)
        }
    }

    /** Starts the service and waits for Dens's hello. */
    fun start() {
        DensService.start(app)
        until { DensService.page != null }
    }

    /** Has the stand-in Dens say [t] with [d] on the shell's stream. */
    fun event(t: String, d: Any) = http("event", JSONObject().put("t", t).put("d", d).toString())

    /** What the shell last told the stand-in Dens, by type. */
    fun told() = JSONObject(http("told", null))

    private fun http(path: String, body: String?): String {
        val http = URL(DensService.page + path).openConnection() as HttpURLConnection
        if (body != null) {
            http.doOutput = true
            http.outputStream.use { it.write(body.toByteArray()) }
        }
        check(http.responseCode == 200) { "$path: ${http.responseCode}" }
        return http.inputStream.use { it.readBytes().decodeToString() }
    }

    /** Destroys the service, waits for its threads, and forgets what outlives a test. */
    fun stop() {
        val running = service?.destroy()?.get()
        service = null
        fun field(name: String) = DensService::class.java.getDeclaredField(name).apply { isAccessible = true }
        for (name in listOf("runner", "linker")) (field(name).get(running ?: break) as Thread?)?.join(5000)
        for ((name, value) in listOf("problem" to null, "page" to null, "notifying" to false, "calling" to false, "front" to false)) {
            field(name).set(null, value)
        }
        (field("watchers").get(null) as MutableSet<*>).clear()
        ShadowWebView.setCurrentWebViewPackage(null)
    }

    companion object {
        private fun frame(page: Activity) = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

        /** The WebView that shows Dens's page. */
        fun web(page: Activity) = frame(page).getChildAt(0) as WebView

        /** What [page] shows: the URL its WebView loaded, or its note's text. */
        fun shows(page: Activity): String? {
            val note = frame(page).getChildAt(1) as TextView
            return if (note.visibility == View.VISIBLE) note.text.toString() else shadowOf(web(page)).lastLoadedUrl
        }
    }
}

/** A Robolectric test with a host of its own, stopped after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected val host = Host()

    @After fun stop() = host.stop()
}
