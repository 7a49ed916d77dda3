package chat.dens.shell

import android.content.pm.PackageInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView

/**
 * The start: the app as a member opens it, with Robolectric as Android and the stand-in as Dens.
 * `mvn -q test -Dtest=Start -Dseconds=60` prints what the screen shows and each notification posted.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        val page = Robolectric.buildActivity(PageActivity::class.java).setup()
        val seconds = (System.getProperty("seconds") ?: "30").toInt()
        val end = System.currentTimeMillis() + seconds * 1000L
        var shown: String? = null
        val posted = mutableSetOf<String>()
        try {
            host.until(seconds + 10) {
                Host.shows(page.get()).takeIf { it != shown }?.let { shown = it; println("screen: $it") }
                for (note in host.notes.entries) if (posted.add(note.toString())) println("notification: ${note.value}")
                System.currentTimeMillis() > end
            }
        } finally {
            page.pause().stop().destroy()
            host.stop()
        }
    }
}
