package chat.dens.shell

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotesTest : HostTest() {
    @Test
    fun postsAndDismissesDensNotificationsAndTellsWhetherTheyAreAllowed() {
        val page = Robolectric.buildActivity(PageActivity::class.java).setup().get()
        host.until { DensService.page != null }
        host.event("notify", JSONObject("""{"key": "a", "title": "Ana", "body": "Hi"}"""))
        host.event("notify", JSONObject("""{"key": "b", "title": "Bo", "body": "Yo"}"""))
        host.until { host.notes - "1" == mapOf("a" to "Ana: Hi", "b" to "Bo: Yo") }
        host.event("unnotify", JSONObject("""{"keys": ["a"]}"""))
        host.until { host.notes - "1" == mapOf("b" to "Bo: Yo") }

        // Turned off: the page asks when Dens wants to notify, and the answer is told to Dens.
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        host.event("notifying", JSONObject("""{"on": true}"""))
        host.until { shadowOf(page).lastRequestedPermission != null }
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        host.until { !host.told().getJSONObject("notifies").getBoolean("on") }
    }
}
