package chat.dens.shell

import android.content.Context
import android.content.pm.ApplicationInfo
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Where the engine lives, where it executes from, and how it's seen. */
object Dens {
    const val WEBVIEW_FLOOR = 111

    /** The engine refused to serve the shell. */
    const val EXIT_REFUSED = 78

    private const val MAIN = "main"
    /** The size past which a log rolls over to its `.1` file: 256 KiB. */
    private const val LOG_LIMIT = 256 * 1024L

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Whether this is a debuggable build. */
    fun debuggable(ctx: Context): Boolean = ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    // The main instance's directory.
    private fun root(ctx: Context) = File(ctx.filesDir, "dens/$MAIN")

    private fun control(ctx: Context) = File(root(ctx), "control")

    /** Where the sealed data key lives. */
    fun wrappedKey(ctx: Context) = File(control(ctx), "datakey.keystore")

    fun state(ctx: Context) = File(control(ctx), "state.json")

    /** Where the engine listens for the UI. */
    fun socket(ctx: Context) = File(root(ctx), "run/control.sock")

    fun updateDir(ctx: Context) = File(root(ctx), "update")

    /** The control directory, made owner-only along with its parents. */
    fun controlDir(ctx: Context): File {
        // mkdir makes one level only, so each parent is made first.
        privateDir(File(ctx.filesDir, "dens"))
        privateDir(root(ctx))
        return privateDir(control(ctx))
    }

    /** The shell's own files. */
    private fun shellDir(ctx: Context) = privateDir(File(ctx.filesDir, "shell"))

    private fun output(ctx: Context) = File(shellDir(ctx), "dens.out")

    /** Makes [dir] if need be, owner-only. */
    private fun privateDir(dir: File): File {
        // The mode is set only on a directory made here; one that already exists keeps its mode.
        if (!dir.isDirectory) {
            // A false from mkdir is fine if the directory now exists.
            if (!dir.mkdir() && !dir.isDirectory) throw IOException("couldn't make $dir")
            Os.chmod(dir.path, OsConstants.S_IRWXU)
        }
        return dir
    }

    /** The engine's binary, shipped as a native library. */
    fun binary(ctx: Context): String = File(ctx.applicationInfo.nativeLibraryDir, "libdens.so").path

    /** The engine's environment. */
    fun env(ctx: Context): Map<String, String> {
        val internal =
            mapOf(
                "HOME" to ctx.filesDir.path,
                "XDG_DATA_HOME" to ctx.filesDir.path,
                "TMPDIR" to privateDir(File(ctx.cacheDir, "tmp")).path,
                "TZ" to TimeZone.getDefault().id,
            )
        return internal + developmentEnv(ctx) // development entries last, so they win
    }

    /**
     * `shell/env` in the app's own storage, `NAME=value` a line. Only a debuggable build reads it.
     */
    private fun developmentEnv(ctx: Context): Map<String, String> {
        val env = File(shellDir(ctx), "env")
        // A release build returns nothing even when the file exists.
        if (!debuggable(ctx) || !env.isFile) return emptyMap()
        return env
            .readLines()
            .mapNotNull { line ->
                val (name, value) = line.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                // Blank names are dropped; with duplicate names, the last one wins.
                name.trim().takeIf { it.isNotEmpty() }?.let { it to value.trim() }
            }
            .toMap()
    }

    /** Marks the start of a boot in `dens.out`, rolling it over when it grows too big. */
    @Synchronized
    fun freshOutput(ctx: Context): File =
        output(ctx).also {
            if (it.length() > LOG_LIMIT) it.renameTo(File(shellDir(ctx), "dens.out.1"))
            // This mark is what lastWords searches for.
            it.appendText("== Dens starts at ${stamp.format(Date())}\n")
        }

    /** The current boot's stderr, whichever way the boot went. */
    fun lastWords(ctx: Context): String =
        try {
            // A missing file throws FileNotFoundException, an IOException, so the answer is "".
            val lines = output(ctx).readLines()
            // With no mark, the whole file counts. The result is at most the last 5 non-blank
            // lines.
            val mark = lines.indexOfLast { it.startsWith("== Dens starts at ") }
            (if (mark < 0) lines else lines.subList(mark + 1, lines.size))
                .filter { it.isNotBlank() }
                .takeLast(5)
                .joinToString("\n")
        } catch (e: IOException) {
            ""
        }

    /** The shell's own log, kept across boots. */
    @Synchronized
    fun log(ctx: Context, msg: String) {
        // Goes to logcat first, so the message survives a failed file write.
        Log.i(TAG, msg)
        try {
            val file = File(shellDir(ctx), "shell.log")
            if (file.length() > LOG_LIMIT) file.renameTo(File(shellDir(ctx), "shell.log.1"))
            file.appendText("${stamp.format(Date())} $msg\n")
        } catch (e: IOException) {
            Log.w(TAG, "the shell's log: $e")
        }
    }

    /** The package's own icon, by name. */
    fun drawable(ctx: Context, name: String): Int =
        ctx.resources.getIdentifier(name, "drawable", ctx.resources.getResourcePackageName(ctx.applicationInfo.icon))

    private const val TAG = "Dens"
}
