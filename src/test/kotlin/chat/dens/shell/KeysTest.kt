package chat.dens.shell

import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysTest : HostTest() {
    @Test
    fun densGetsTheSameKeyEachStartUntilTheKeystoreLosesIt() {
        host.start()
        host.stop()
        // The stand-in refuses any key but the one it first had.
        host.start()
        assertNull(DensService.problem)
        host.stop()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.run { aliases().toList().forEach(::deleteEntry) }
        DensService.start(host.app)
        host.until { DensService.problem != null }
        assertTrue(DensService.problem!!, DensService.problem!!.startsWith("Dens's key is gone"))
        val log = File(host.app.filesDir, "shell/shell.log").readLines()
        assertEquals(2, log.count { it.endsWith("service: Dens started") })
    }

    @Test
    fun aSealedKeyThatNoLongerOpensIsLost() {
        assertArrayEquals(Keys.dataKey(host.app), Keys.dataKey(host.app))
        val sealed = Dens.wrappedKey(host.app).readBytes()
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        Dens.wrappedKey(host.app).writeBytes(sealed)
        assertThrows(Keys.Lost::class.java) { Keys.dataKey(host.app) }
    }
}
