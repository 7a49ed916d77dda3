package chat.dens.shell

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Dens's own notifications, each under the key Dens gives it. */
object Notes {
    private const val CHANNEL = "dens"

    // Notifications are told apart by their key as the tag; the id is the same for all.
    private const val ID = 2

    fun manager(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    /** Posts `d`'s title and body under its key, replacing one posted under that key before. */
    fun post(ctx: Context, d: JSONObject) {
        val note = builder(ctx, CHANNEL, "Dens")
            .setContentTitle(d.optString("title"))
            .setContentText(d.optString("body"))
            .setAutoCancel(true)
            .build()
        manager(ctx).notify(d.optString("key"), ID, note)
    }

    /** A notification on a channel of its own that opens the page when tapped. */
    fun builder(ctx: Context, channel: String, name: String): Notification.Builder {
        manager(ctx).createNotificationChannel(NotificationChannel(channel, name, NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, PageActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(ctx, channel).setSmallIcon(Dens.drawable(ctx, "notification")).setContentIntent(open)
    }

    /** Dismisses the notification of each key. */
    fun cancel(ctx: Context, keys: List<String>) = keys.forEach { manager(ctx).cancel(it, ID) }

    /** Whether the member lets the app notify. */
    fun allowed(ctx: Context) = manager(ctx).areNotificationsEnabled()
}
