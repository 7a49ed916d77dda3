package chat.dens.shell

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdatesTest : HostTest() {
    @Test
    fun offersInstallsAndForgetsAnUpdate() {
        host.start()
        host.event("update", JSONObject("""{"version": "2.0", "apk": "dens-2.0.apk"}"""))
        host.until { host.notes["3"] == "Dens 2.0 is ready: Open Dens to install it" }

        // A file that isn't there is logged, and the reader goes on to the next event.
        host.event("install", JSONObject("""{"version": "2.0", "apk": "missing.apk"}"""))
        File(Dens.updateDir(host.app).apply { mkdirs() }, "dens-2.0.apk").writeText("an APK")
        host.event("install", JSONObject("""{"version": "2.0", "apk": "dens-2.0.apk"}"""))
        // The committed session sends its status back to the page.
        host.until { shadowOf(host.app).nextStartedActivity?.component?.className == PageActivity::class.java.name }
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)

        host.event("hello", JSONObject().put("page", DensService.page))
        host.until { "3" !in host.notes }
    }
}
