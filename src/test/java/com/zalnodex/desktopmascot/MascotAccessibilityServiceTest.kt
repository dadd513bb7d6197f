/*
 * Tests the accessibility service's rule that the overlay shows only while the home screen or this
 * app is in front. Setup stores default settings, starts the mascot service, registers a fake
 * launcher as the home activity and connects the accessibility service. Each test then sends
 * window events that name only a package.
 */
package com.zalnodex.desktopmascot

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import mascot.MascotConfig
import mascot.MascotWindow
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MascotAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var mascot: ServiceController<MascotService>
    private lateinit var window: MascotWindow
    private lateinit var controller: ServiceController<MascotAccessibilityService>
    private lateinit var service: MascotAccessibilityService

    @Before
    fun connect() {
        storeConfig(app, MascotConfig())
        mascot = startMascotService()
        window = mascot.get().overlay
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(app.packageManager).addResolveInfoForIntent(home,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = LAUNCHER } })
        controller = Robolectric.buildService(MascotAccessibilityService::class.java).create()
        service = controller.get()
        // The service is connected by hand because building it does not connect it to anything.
        service.onServiceConnected()
    }

    @After
    fun stop() {
        mascot.destroy()
    }

    private fun event(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    @Test
    fun showsOverlayOnHomeScreenAndOwnAppOnly() {
        event("com.example.mail")
        assertFalse(overlayShown(window))
        event(LAUNCHER)
        assertTrue(overlayShown(window))
        // After a foreign app has been in front, this app's own package makes the overlay show
        // again.
        event("com.example.mail")
        event(app.packageName)
        assertTrue(overlayShown(window))
    }

    @Test
    fun blankPackageFallsBackToActiveWindow() {
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { packageName = "com.example.mail" })
        // A blank package name makes the service read the package from the active window's root, a
        // foreign app here, so the overlay stays hidden.
        event(" ")
        assertFalse(overlayShown(window))
    }

    @Test
    fun homeSeenBeforeServiceStartsIsAppliedOnceItRunsAndDestroyHides() {
        event("com.example.mail")
        mascot.destroy()
        // Home is reported while no mascot service runs, and after a restart the overlay must
        // still show.
        event(LAUNCHER)
        mascot = startMascotService()
        window = mascot.get().overlay
        event(app.packageName)
        assertFalse(mascot.get().suppressed)
        assertTrue(overlayShown(window))
        // Destroying the accessibility service hides the overlay of the mascot that is still
        // running.
        controller.destroy()
        assertFalse(overlayShown(window))
    }

    companion object {
        const val LAUNCHER = "com.example.launcher"
    }
}
