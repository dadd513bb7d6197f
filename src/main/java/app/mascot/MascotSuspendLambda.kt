/*
 * Starts the mascot and saves its settings. The suspend lambda only forwards to startMascot, which
 * reads one stored config snapshot, keeps it in MascotService.currentConfig, adds the draggable
 * overlay window, registers the battery receiver, launches a ServiceJob and puts the service in
 * the foreground with an ongoing notification. The config must be stored before the window reads
 * it, and saveSettings writes a MascotConfig back through the same DataStore.
 */
package app.mascot

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import androidx.datastore.preferences.core.edit
import com.zalnodex.desktopmascot.MainActivity
import com.zalnodex.desktopmascot.MascotService
import com.zalnodex.desktopmascot.R
import compat.NotificationApi29
import compat.NotificationApi36
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mascot.DragTouchListener
import mascot.MascotConfig
import mascot.MascotState
import mascot.MascotWindow
import mascot.ServiceJob
import mascot.dataStore

/** Kind 7, launched by MascotService.onCreate, loads the config and shows the mascot. */
class MascotSuspendLambda(
    val service: MascotService,
    completion: Continuation<Unit>?,
    val kind: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * The given scope is ignored; all work runs in startMascot.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        service.startMascot()
    }
}

/** Loads the saved config, shows the overlay and moves the service to the foreground. */
internal suspend fun MascotService.startMascot() {
    // first() suspends until DataStore emits once and then stops collecting, so later edits do not
    // reach this config.
    val config = dataStore.data.map { MascotConfig.from(it) }.first()
    MascotService.currentConfig = config
    overlay = MascotWindow(this)
    val overlayWindow = overlay
    // Nothing is added while the window is already showing or overlay permission is missing, but
    // the receiver, job and foreground notification below are still set up.
    if (!overlayWindow.showing && Settings.canDrawOverlays(overlayWindow.context)) {
        // A 180 by 180 pixel overlay; not focusable, so key input stays with other apps, and it
        // may be placed past the screen edges.
        val params = WindowManager.LayoutParams(
            180,
            180,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        // With top-start gravity, x and y are offsets from the top-left corner, so the mascot
        // starts 100 px right and 250 px down.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 100
        params.y = 250
        // The listener and the window share this one params object, so drag changes act on the
        // same layout the window holds.
        overlayWindow.imageView.setOnTouchListener(DragTouchListener(overlayWindow, params))
        overlayWindow.layoutParams = params
        overlayWindow.windowManager.addView(overlayWindow.imageView, params)
        overlayWindow.showing = true
        // The window falls back to a default MascotConfig if no config is stored.
        overlayWindow.config = MascotService.currentConfig ?: MascotConfig()
        overlayWindow.setState(MascotState.SIT, System.currentTimeMillis())
        // Posting frameTicker starts the frame loop, after the state and its start time are set.
        overlayWindow.handler.post(overlayWindow.frameTicker)
    }
    registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    receiverRegistered = true
    scope.launch(block = ServiceJob(this, null, 2))
    // Tapping the notification opens MainActivity.
    val activityIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val channelId = "mascot_running"
    val titleText = getString(R.string.notification_title)
    // Text over 5120 characters is cut. For example, a 6000-character title keeps characters 0 to
    // 5119.
    val title: CharSequence = if (titleText.length > 5120) titleText.subSequence(0, 5120) else titleText
    val bodyText = getString(R.string.notification_text)
    val body: CharSequence = if (bodyText.length > 5120) bodyText.subSequence(0, 5120) else bodyText

    val bn = Notification.Builder(this, channelId)
    bn.setWhen(System.currentTimeMillis())
    bn.setSmallIcon(android.R.drawable.ic_menu_myplaces, 0)
    bn.setContent(null)
    bn.setTicker(null, null)
    bn.setVibrate(null)
    bn.setLights(0, 0, 0)
    bn.setOngoing(true)
    bn.setOnlyAlertOnce(false)
    bn.setAutoCancel(false)
    bn.setDefaults(0)
    bn.setContentTitle(title)
    bn.setContentText(body)
    bn.setContentInfo(null)
    bn.setContentIntent(activityIntent)
    bn.setDeleteIntent(null)
    bn.setFullScreenIntent(null, false)
    bn.setNumber(0)
    bn.setProgress(0, 0, false)
    bn.setLargeIcon(null as Icon?)
    bn.setSubText(null)
    bn.setUsesChronometer(false)
    bn.setPriority(0)
    bn.setShowWhen(true)
    bn.setLocalOnly(false)
    bn.setGroup(null)
    bn.setSortKey(null)
    bn.setGroupSummary(false)
    bn.setCategory(null)
    bn.setColor(0)
    bn.setVisibility(0)
    bn.setPublicVersion(null)
    bn.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT)
    bn.setExtras(null)
    bn.setRemoteInputHistory(null as Array<CharSequence>?)
    bn.setBadgeIconType(0)
    bn.setSettingsText(null)
    bn.setShortcutId(null)
    bn.setTimeoutAfter(0L)
    bn.setGroupAlertBehavior(0)
    // Sound, lights and vibration come from the channel.
    if (!TextUtils.isEmpty(channelId)) {
        bn.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
    }
    // On API 36 and later both helpers run, with the API 29 ones first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        NotificationApi29.applyDefaults(bn)
        NotificationApi29.applyMetadata(bn)
    }
    if (Build.VERSION.SDK_INT >= 36) {
        NotificationApi36.applyDefaults(bn)
    }
    val notification = bn.build()

    // Android 14 and later get the special-use foreground type. Both branches show the
    // notification under id 1001.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
        startForeground(1001, notification)
    }
}

/** Stores the settings and confirms it with a toast. */
internal suspend fun MainActivity.saveSettings(settings: MascotConfig) {
    // edit suspends until the write finishes, so the toast appears only after the settings are
    // stored. If the write throws, no toast is shown.
    repository.context.dataStore.edit { settings.writeTo(it) }
    Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
}
