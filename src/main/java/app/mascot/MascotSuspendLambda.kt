package app.mascot

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import com.zalnodex.desktopmascot.MainActivity
import com.zalnodex.desktopmascot.MascotService
import com.zalnodex.desktopmascot.R
import compat.NotificationApi29
import compat.NotificationApi36
import coroutines.Jobs
import coroutines.Scope
import flows.Collector
import flows.FlowOps
import java.util.concurrent.atomic.AtomicInteger
import mascot.DragTouchListener
import mascot.MascotConfig
import mascot.MascotState
import mascot.MascotWindow
import mascot.ServiceJob
import mascot.dataStore
import prefs.EditTask
import util.CoroutineSupport

/** Runs the given migrations against the store's init api. */
internal fun migrationsInitializer(migrations: List<*>): suspend (InitApi) -> Unit = { api ->
    CoroutineSupport.runMigrations(migrations, api)
}

/** Applies an update message depending on the store's current state. */
internal fun updateBlock(store: StoreImpl, update: UpdateMessage): suspend (Scope) -> Any? = {
    when (val state = store.state.current()) {
        is DataState -> store.writeGuard().run(WriteTask(store, update.callerContext, update.transform, null))
        is ReadFailure, is Uninitialized -> {
            // Only retry the read when the state is still the one the update was queued against.
            if (state !== update.lastState) {
                // A newer state means another caller already re-read the store, so that failure is
                // rethrown instead of reading again.
                throw (state as ReadFailure).error
            }
            // The store is loaded before the write, so the transform receives a read value.
            StoreImpl.readAndInit(store)
            store.writeGuard().run(WriteTask(store, update.callerContext, update.transform, null))
        }
        is FinalState -> throw state.error
        is InvalidState -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
    }
}

/** Runs the transform on the current value. */
internal fun transformBlock(transform: suspend (Any?) -> Any?, state: DataState): suspend (Scope) -> Any? = {
    transform(state.value)
}

/** Hands each queued update message to the store. */
internal fun updateConsumer(store: StoreImpl): suspend (UpdateMessage) -> Unit = { message ->
    StoreImpl.handleUpdate(store, message)
}

/** Consumes queued messages until none are left. */
internal fun actorLoop(actor: MessageActor): suspend (Scope) -> Unit = {
    val remaining = (actor.remaining as androidx.lifecycle.c0_2).c as AtomicInteger
    check(remaining.get() > 0)
    do {
        // Cancellation is checked before each receive, so a cancelled scope stops taking messages.
        Jobs.ensureActive(actor.scope.context())
        // The counter holds the number of pending messages; the loop ends when it drops to zero,
        // and the check above requires at least one.
        actor.consumer(actor.queue.receive())
    } while (remaining.decrementAndGet() != 0)
}

/** Forwards each value to the collector. */
internal fun emitTo(collector: Collector): suspend (Any?) -> Unit = { value ->
    collector.emit(value)
}

/** Loads the saved config, shows the overlay and moves the service to the foreground. */
internal suspend fun MascotService.startMascot() {
    // Suspends until the store yields its first value.
    val config = FlowOps.first(androidx.lifecycle.c0_2(9, (dataStore.c as StoreDelegate).data())) as MascotConfig
    MascotService.currentConfig = config
    overlay = MascotWindow(this)
    val overlayWindow = overlay
    // Adding an overlay-type view without the draw-over-apps permission fails, and adding it twice
    // is rejected by the window manager.
    if (!overlayWindow.attached && Settings.canDrawOverlays(overlayWindow.context)) {
        // 180×180 pixels; not focusable so key input reaches the app underneath, and no layout
        // limits so it can be dragged partly off screen.
        val params = WindowManager.LayoutParams(
            180,
            180,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        // With top-start gravity, x and y are pixel offsets from the top-left corner.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 100
        params.y = 250
        // The listener holds the same params instance that is passed to addView.
        overlayWindow.view.setOnTouchListener(DragTouchListener(overlayWindow, params))
        overlayWindow.params = params
        overlayWindow.windowManager.addView(overlayWindow.view, params)
        overlayWindow.attached = true
        overlayWindow.config = MascotService.currentConfig ?: MascotConfig()
        overlayWindow.setState(MascotState.SIT, System.currentTimeMillis())
        overlayWindow.handler.post(overlayWindow.frameRunnable)
    }
    // The flag records the registration, so teardown can tell whether to unregister.
    registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    receiverRegistered = true
    Jobs.launch(scope, null, ServiceJob(this, null, 2), 3)
    // FLAG_IMMUTABLE is required for pending intents on newer API levels; FLAG_UPDATE_CURRENT
    // keeps a single intent per request code.
    val activityIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val channelId = "mascot_running"
    val titleText = getString(R.string.notification_title)
    // Texts are cut to 5120 characters, the notification builder's character-sequence limit.
    val title: CharSequence = if (titleText.length > 5120) titleText.subSequence(0, 5120) else titleText
    val bodyText = getString(R.string.notification_text)
    val body: CharSequence = if (bodyText.length > 5120) bodyText.subSequence(0, 5120) else bodyText

    val bn = Notification.Builder(this@MascotService, channelId)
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
    bn.setRemoteInputHistory(null)
    bn.setBadgeIconType(0)
    bn.setSettingsText(null)
    bn.setShortcutId(null)
    bn.setTimeoutAfter(0L)
    bn.setGroupAlertBehavior(0)
    // Sound, lights and vibration come from the channel.
    if (!TextUtils.isEmpty(channelId)) {
        bn.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
    }
    if (Build.VERSION.SDK_INT >= 29) {
        NotificationApi29.applyDefaults(bn)
        NotificationApi29.applyMetadata(bn)
    }
    if (Build.VERSION.SDK_INT >= 36) {
        NotificationApi36.applyDefaults(bn)
    }
    val notification = bn.build()

    if (Build.VERSION.SDK_INT >= 34) {
        androidx.lifecycle.t_2.b(this, notification)
    } else {
        // The notification id must be non-zero.
        startForeground(1001, notification)
    }
}

/** Stores the settings and confirms it with a toast. */
internal suspend fun MainActivity.saveSettings(settings: MascotConfig) {
    repository.context.dataStore.d(EditTask(androidx.lifecycle.l_2(settings, null, 3), null, 1))
    // The toast is shown only after the edit call has returned.
    Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
}
