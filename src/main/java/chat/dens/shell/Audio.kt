package chat.dens.shell

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Where the shell's sound plays. */
object Audio {

    /** What to reach for by itself, best first. */
    private val policy = listOf(Route.HEADSET, Route.BLUETOOTH, Route.LOUDSPEAKER)

    /**
     * Looked up on every call, so each helper sees the devices present at that moment.
     */
    private fun am(ctx: Context) = ctx.getSystemService(AudioManager::class.java)

    /** The route a device maps to, if it's one of ours. */
    fun routeOf(d: AudioDeviceInfo?) = d?.let { Route.entries.firstOrNull { r -> it.type in r.types } }

    /** The routes listening devices can take right now. */
    fun available(ctx: Context) =
        am(ctx).availableCommunicationDevices.mapNotNull { routeOf(it) }.toSet()

    /** The route that's actually on. */
    fun current(ctx: Context) = routeOf(am(ctx).communicationDevice)

    /** The route to reach for by itself — the best we have. */
    fun choose(ctx: Context) = available(ctx).let { set -> policy.firstOrNull { it in set } }

    /** Move sound to [route] if [available]; [false] when nothing listens there. */
    fun set(ctx: Context, route: Route): Boolean =
        am(ctx).let { m ->
            m.availableCommunicationDevices.firstOrNull { it.type in route.types }
                ?.let { m.setCommunicationDevice(it) } ?: false
        }

    /** Let the system put sound where it belongs again. */
    fun clear(ctx: Context) = am(ctx).clearCommunicationDevice()

    /** Somewhere sound can play. */
    enum class Route(val label: String, val where: String, val headset: Boolean, val types: Set<Int>) {
        // EARPIECE is not in policy, so choose never picks it; only set reaches it. No device type
        // is in two sets, so routeOf's result doesn't depend on the order here.
        LOUDSPEAKER("Loudspeaker", "on the loudspeaker", false, setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)),
        EARPIECE("Earpiece", "on the earpiece", false, setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)),
        BLUETOOTH(
            "Bluetooth", "on Bluetooth", true,
            setOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_HEARING_AID,
            ),
        ),
        HEADSET(
            "Headset", "on the headset", true,
            setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET),
        ),
    }
}
