/*
 * Test helpers for Robolectric that read and replace the mascot config in DataStore, check whether
 * the mascot image is attached to the shadow window manager, and start the service. The service
 * starter waits through idleUntil, which drains the main looper and polls until a condition holds.
 */
package com.zalnodex.desktopmascot

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mascot.MascotConfig
import mascot.MascotWindow
import mascot.dataStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Runs the main looper until the condition holds; DataStore work finishes on other threads. */
fun idleUntil(condition: () -> Boolean) {
    // Tries at most 300 times with 10 ms sleeps, so it fails after roughly three seconds plus
    // looper time.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

fun storedConfig(context: Context): MascotConfig = runBlocking { MascotConfig.from(context.dataStore.data.first()) }

fun storeConfig(context: Context, config: MascotConfig) = runBlocking {
    // Clearing first removes keys that writeTo does not set, so the store holds only this config.
    context.dataStore.edit { it.clear(); config.writeTo(it) }
}

fun overlayShown(window: MascotWindow) =
    window.imageView in Shadow.extract<ShadowWindowManagerImpl>(window.windowManager).views

/** Creates and starts MascotService as Android does, and waits until it is in the foreground. */
fun startMascotService(canDrawOverlays: Boolean = true): ServiceController<MascotService> {
    ShadowSettings.setCanDrawOverlays(canDrawOverlays)
    // The start command passes no flags and start id 1.
    val controller = Robolectric.buildService(MascotService::class.java).create().startCommand(0, 1)
    idleUntil { shadowOf(controller.get()).lastForegroundNotification != null }
    return controller
}
