package chat.dens.shell

import android.Manifest
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

class DensServiceTest : HostTest() {
    private val files get() = host.app.filesDir

    @Test
    fun restartsDensAndReportsQuickStops() {
        // A Dens that notes what it was first given, and stops at once.
        val bin = Files.createTempDirectory("dens").toFile()
        File(bin, "libdens.so").apply {
            writeText("#!/bin/sh\ncd \"\$HOME\"\n[ -e env ] || { env > env; wc -c > key; }\necho 'dens: gave up'\nexit 1\n")
            setExecutable(true)
        }
        host.app.applicationInfo.nativeLibraryDir = bin.path
        host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        File(files, "shell").mkdirs()
        File(files, "shell/env").writeText("DENS_LOG=debug\n")
        val began = System.currentTimeMillis()
        // Each start cuts the backoff's 2 s and 4 s waits short.
        host.until(5) { DensService.start(host.app); DensService.problem != null }
        assertTrue(System.currentTimeMillis() - began < 5_000)
        assertEquals("Dens keeps stopping, and the app keeps starting it again:\ndens: gave up", DensService.problem)
        val env = File(files, "env").readLines()
        assertTrue(env.toString(), "HOME=$files" in env && "DENS_LOG=debug" in env && env.any { it.startsWith("TZ=") })
        assertEquals("32", File(files, "key").readText().trim())
    }

    @Test
    fun aReleaseBuildIgnoresShellEnv() {
        File(files, "shell").mkdirs()
        File(files, "shell/env").writeText("DENS_LOG=debug\n")
        assertNull(Dens.env(host.app)["DENS_LOG"])
    }

    @Test
    fun talksWithDensOverTheControlSocket() {
        // Told before any stream is open, so told again once Dens says hello.
        DensService.inFront(true)
        host.start()
        host.until { host.told().let { it.has("notifies") && it.optJSONObject("front")?.getBoolean("on") == true } }
        assertEquals("stand-in", Control.call(host.app, "status").getString("version"))
        assertEquals("unknown op: nope", assertThrows(Control.Refused::class.java) { Control.call(host.app, "nope") }.message)
        host.event("hello", JSONObject().put("page", "http://example.com/"))
        host.until { DensService.page == null }
    }

    @Test
    fun aCallFollowsTheHeadsetAndTheMember() {
        val am = host.app.getSystemService(AudioManager::class.java)
        val audio = shadowOf(am)
        val (speaker, earpiece, headset) =
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_WIRED_HEADSET)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        for (device in listOf(speaker, earpiece, headset)) audio.addAvailableCommunicationDevice(device, true)
        val page = Robolectric.buildActivity(PageActivity::class.java).setup().get()
        host.until { DensService.page != null }

        // The page takes the microphone: the member is asked, then the call begins.
        val granted = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(DensService.page)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() {}
        }
        Host.web(page).webChromeClient!!.onPermissionRequest(request)
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        host.until { DensService.calling }
        val service = host.service!!.get()
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0)

        val config = audio.createActiveRecordingConfiguration(7, MediaRecorder.AudioSource.VOICE_COMMUNICATION, "page")
        audio.setActiveRecordingConfigurations(listOf(config), true)
        host.until { am.communicationDevice?.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
        assertEquals("Dens: In a call, on the headset", host.notes["1"])
        val loud = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(1)
            .actions.single { it.title == "Loudspeaker" }
        host.service!!.withIntent(shadowOf(loud.actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice?.type)

        // A headset that comes takes the call once it has settled; one that goes leaves it to the best left.
        val looper = shadowOf(Looper.getMainLooper())
        audio.removeAvailableCommunicationDevice(headset, true)
        audio.addAvailableCommunicationDevice(headset, true)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.communicationDevice?.type)
        audio.callOnCommunicationDeviceChangedListeners(headset)
        audio.removeAvailableCommunicationDevice(headset, true)
        audio.callOnCommunicationDeviceChangedListeners(earpiece)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice?.type)

        audio.setActiveRecordingConfigurations(emptyList(), true)
        looper.idleFor(Duration.ofSeconds(9))
        assertTrue(DensService.calling)
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(DensService.calling)
        assertNull(am.communicationDevice)
        assertEquals(0, service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    @Test
    fun logsRollOverAndLastWordsReadTheCurrentBoot() {
        val shell = File(files, "shell").apply { mkdirs() }
        val big = "x".repeat(256 * 1024 + 1)
        File(shell, "shell.log").writeText(big)
        File(shell, "dens.out").writeText(big)
        Dens.log(host.app, "service: one")
        Dens.freshOutput(host.app).appendText("dens: first boot\n")
        Dens.freshOutput(host.app).appendText("dens: second boot\n")
        assertEquals(big, File(shell, "shell.log.1").readText())
        assertEquals(big, File(shell, "dens.out.1").readText())
        assertTrue(File(shell, "shell.log").readText().endsWith(" service: one\n"))
        assertEquals("dens: second boot", Dens.lastWords(host.app))
    }
}
