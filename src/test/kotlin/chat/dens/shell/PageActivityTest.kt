package chat.dens.shell

import android.content.pm.PackageInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowWebView

class PageActivityTest : HostTest() {
    @Test
    fun showsDensPageOnceDensSaysHello() {
        val page = Robolectric.buildActivity(PageActivity::class.java).setup().get()
        assertEquals("Dens is starting…", Host.shows(page))
        host.until { DensService.page != null && Host.shows(page) == DensService.page }
    }

    @Test
    fun showsWhyDensCantRun() {
        // Dens's data was opened with another key, so the stand-in refuses this one.
        File(host.app.filesDir, "dens/main").mkdirs()
        File(host.app.filesDir, "dens/main/key.sha256").writeText("another key")
        val page = Robolectric.buildActivity(PageActivity::class.java).setup().get()
        host.until { Host.shows(page) == "Dens didn't start:\ndens: this isn't the key that my data was opened with" }
    }

    @Test
    fun saysWhenTheWebViewIsTooOld() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "110.0.5481.65" })
        val shown = Host.shows(Robolectric.buildActivity(PageActivity::class.java).setup().get())!!
        assertTrue(shown, "110.0.5481.65" in shown && "version 111" in shown)
    }
}
