/*
 * Turns each battery broadcast into a percentage and a charging flag on the service, then has the
 * service recompute whether the overlay shows.
 */
package mascot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.zalnodex.desktopmascot.MascotService

/** Battery updates: the percent into service.batteryPercent (-1 when unknown), and whether it charges. */
class BatteryReceiver(val service: MascotService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, level 45 with scale 50 gives 90; integer division floors the result, so a
        // level of 1 out of 3 gives 33.
        service.batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else -1
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging, so it never triggers the low-battery rule.
        service.charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        MascotService.refreshVisibility(service)
    }
}
