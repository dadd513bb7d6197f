/*
 * Robolectric tests for the mascot service and its overlay window. Each test starts the service
 * from default settings, and the service is destroyed afterwards. They check the placement and
 * foreground notification at start-up, behavior without overlay permission, and the clearing of
 * statics on teardown. They also check the walk, driven by running FrameTicker by hand, along with
 * custom frame choice, dragging, the low-battery rule and settings that change while the service
 * runs.
 */
package com.zalnodex.desktopmascot

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import android.view.MotionEvent
import java.io.File
import mascot.MascotConfig
import mascot.MascotState
import mascot.MascotWindow
import mascot.ServiceState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MascotServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is nullable so a test that destroys the service itself can clear it, and stop() then
     * skips a second destroy.
     */
    private var controller: ServiceController<MascotService>? = null

    @Before
    fun resetSettings() {
        storeConfig(app, MascotConfig())
    }

    @After
    fun stop() {
        controller?.destroy()
    }

    private fun start(canDrawOverlays: Boolean = true): MascotWindow {
        controller = startMascotService(canDrawOverlays)
        return controller!!.get().overlay
    }

    /**
     * The shown frame is identified by the resource id that Robolectric records for the drawable.
     */
    private fun frameId(window: MascotWindow) = shadowOf(window.imageView.drawable).createdFromResId

    private fun battery(level: Int, status: Int) {
        // A scale of 100 makes the level equal to the percent.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status))
        // Idling the looper runs the receiver and anything it posts before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startAddsOverlayAndGoesForeground() {
        val window = start()
        assertTrue(overlayShown(window))
        val params = window.layoutParams!!
        // The default overlay is 180 by 180 pixels at (100,250).
        assertEquals(listOf(180, 180, 100, 250), listOf(params.width, params.height, params.x, params.y))
        val service = controller!!.get()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens the settings screen.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(ServiceState.running)
    }

    @Test
    fun withoutOverlayPermissionNoViewIsAddedButServiceIsForeground() {
        val window = start(canDrawOverlays = false)
        assertFalse(overlayShown(window))
        assertEquals(1001, shadowOf(controller!!.get()).lastForegroundNotificationId)
    }

    @Test
    fun destroyRemovesOverlayAndClearsStatics() {
        val window = start()
        controller!!.destroy()
        controller = null
        assertFalse(overlayShown(window))
        assertNull(MascotService.instance)
        assertNull(MascotService.currentConfig)
        assertFalse(ServiceState.running)
    }

    @Test
    fun walkMovesTowardTargetAndAlternatesFramesUntilTheStateEnds() {
        val window = start()
        val params = window.layoutParams!!
        window.setState(MascotState.WALK, System.currentTimeMillis())
        window.targetX = 600f
        // Setting the target by hand gives a straight horizontal path from (100,250) to (600,250).
        window.targetY = 250f
        val firstFrame = frameId(window)
        // With 100 ms elapsed, the step is at most 0.15 × 100 = 15 px, so x lands strictly between
        // the start and the target.
        window.lastUpdateTime = System.currentTimeMillis() - 100
        // A nextFrameTime of 0 has already passed, so this pass must change the frame.
        window.nextFrameTime = 0L
        window.frameTicker.run()
        assertTrue(params.x in 101..599)
        assertEquals(250, params.y)
        assertNotEquals(firstFrame, frameId(window))
        window.nextFrameTime = 0L
        window.frameTicker.run()
        // A second change brings back the first frame, which shows the walk alternates between two
        // frames.
        assertEquals(firstFrame, frameId(window))

        // With 60 s elapsed, the step far exceeds the remaining distance, so the window snaps onto
        // the target.
        window.lastUpdateTime = System.currentTimeMillis() - 60_000
        window.frameTicker.run()
        assertEquals(600 to 250, params.x to params.y)
        assertTrue(window.targetReached)

        // A SIT state started at time 0 has already expired, so the next pass must pick a new
        // state with fresh times.
        window.setState(MascotState.SIT, 0L)
        val before = System.currentTimeMillis()
        window.frameTicker.run()
        assertTrue(window.stateStartTime >= before)
        assertTrue(window.stateEndTime >= window.stateStartTime)
    }

    @Test
    fun customFramesAreShownOnlyWhenEveryStateHasItsFiles() {
        val window = start()
        for (state in listOf("sit", "walk_left", "walk_right", "rest")) {
            val file = File(app.filesDir, "custom_mascot/$state/a.png").apply { parentFile!!.mkdirs() }
            // Every state gets a real 4×4 PNG, so loading the frames can succeed.
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val frames = listOf("a.png")
        window.config = MascotConfig(customEnabled = true, sitFrames = frames, walkLeftFrames = frames,
            walkRightFrames = frames, restFrames = frames)
        window.setState(MascotState.SIT, System.currentTimeMillis())
        assertNotEquals(R.drawable.sit_01, frameId(window))
        // Removing one state's file leaves the set incomplete, so the bundled sit_01 is shown
        // again.
        File(app.filesDir, "custom_mascot/rest/a.png").delete()
        window.setState(MascotState.SIT, System.currentTimeMillis())
        assertEquals(R.drawable.sit_01, frameId(window))
    }

    @Test
    fun dragMovesOverlayByTheFingersTravel() {
        val window = start()
        // The finger moves from (10,20) to (40,70), a travel of (30,50), which added to (100,250)
        // gives (130,300).
        window.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        window.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40f, 70f, 0))
        assertEquals(130 to 300, window.layoutParams!!.x to window.layoutParams!!.y)
    }

    @Test
    fun lowBatteryHidesUnlessCharging() {
        val window = start()
        controller!!.get().suppressed = false // as when the accessibility service reports the home screen
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertFalse(overlayShown(window))
        battery(10, BatteryManager.BATTERY_STATUS_CHARGING)
        assertTrue(overlayShown(window))
        // 15 equals the default limit and a battery at or below the limit hides the overlay, while
        // 16 shows it.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertFalse(overlayShown(window))
        battery(16, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertTrue(overlayShown(window))
    }

    @Test
    fun settingsSavedWhileRunningApplyAtOnce() {
        val window = start()
        controller!!.get().suppressed = false
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertFalse(overlayShown(window))
        // With enabled false the low-battery rule does not apply, so the overlay shows even at 10
        // percent.
        val saved = MascotConfig(enabled = false, margin = 42)
        storeConfig(app, saved)
        // This waits until the store collector has applied the new config.
        idleUntil { MascotService.currentConfig == saved }
        assertEquals(saved, window.config)
        assertTrue(overlayShown(window))
    }
}
