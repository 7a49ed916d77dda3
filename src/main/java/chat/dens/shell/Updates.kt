package chat.dens.shell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File

/** The app's updates, which Dens fetches into its update directory. */
object Updates {
    private const val CHANNEL = "updates"

    // An id of its own: the service's notification is 1.
    private const val NOTIFICATION = 3

    /** Tells the member that [version] is ready. */
    fun offer(ctx: Context, version: String, apk: String) {
        val note = Notes.builder(ctx, CHANNEL, "Updates")
            .setContentTitle("Dens $version is ready")
            .setContentText("Open Dens to install it")
            .build()
        Notes.manager(ctx).notify(NOTIFICATION, note)
        Dens.log(ctx, "updates: offered $version ($apk)")
    }

    /** Installs [apk] from the update directory; Android asks the member to confirm. */
    fun install(ctx: Context, version: String, apk: String) {
        // This runs on the stream's reader, which an exception would end, so failures are logged.
        try {
            File(Dens.updateDir(ctx), apk).inputStream().use { input ->
                val installer = ctx.packageManager.packageInstaller
                val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(id).use { session ->
                    session.openWrite(apk, 0, -1).use { input.copyTo(it) }
                    // The status comes back to the page, which starts the confirmation it asks for.
                    val status = Intent(ctx, PageActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    val back = PendingIntent.getActivity(ctx, id, status, PendingIntent.FLAG_MUTABLE)
                    session.commit(back.intentSender)
                }
            }
            Dens.log(ctx, "updates: installing $version")
        } catch (e: Exception) {
            Dens.log(ctx, "updates: couldn't install $version: $e")
        }
    }

    /** Takes the offer away. */
    fun forget(ctx: Context) {
        Notes.manager(ctx).cancel(NOTIFICATION)
        Dens.log(ctx, "updates: no offer stands")
    }
}
