/*
 * Robolectric tests for the settings screen. Each test starts from a stored config with enabled
 * off, a battery limit of 30 and a margin of 12. launch waits until the asynchronous load has
 * filled the fields before it returns. The tests cover saving edits that leave a field empty,
 * starting and stopping the service, cancelling and completing a frame pick, and clearing custom
 * frames.
 */
package com.zalnodex.desktopmascot

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.File
import mascot.MascotConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These values differ from the defaults, so a loaded field can be told apart from a default
     * one.
     */
    private val stored = MascotConfig(enabled = false, maxBatteryPercent = 30, margin = 12)

    @Before
    fun store() {
        storeConfig(app, stored)
    }

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The load is asynchronous, so this waits for 30, the stored value, rather than the
        // default of 15.
        idleUntil { text(activity, R.id.max_position) == "30" }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.requireViewById<EditText>(id).text.toString()

    private fun click(activity: Activity, id: Int) = activity.requireViewById<Button>(id).performClick()

    @Test
    fun showsStoredValuesAndSavesEditsKeepingEmptyFields() {
        val activity = launch()
        assertFalse(activity.requireViewById<CheckBox>(R.id.enabled).isChecked)
        assertEquals("12", text(activity, R.id.margin))
        activity.requireViewById<EditText>(R.id.margin).setText("40")
        // An emptied sit_max must fall back to the stored value, so the saved config equals stored
        // except for its margin.
        activity.requireViewById<EditText>(R.id.sit_max).setText("")
        click(activity, R.id.save)
        // This waits for a toast before reading the store back.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(stored.copy(margin = 40), storedConfig(app))
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
    }

    /** The app's start: the settings screen starts the mascot, which shows its overlay; Stop stops it. */
    @Test
    fun startStartsTheMascotAndStopStopsIt() {
        val activity = launch()
        click(activity, R.id.start)
        // Start only requests the service; Robolectric records the intent without creating the
        // service, so the test builds it from that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(MascotService::class.java.name, started.component!!.className)
        // Overlay permission must be granted before the service is created, or no view is added.
        ShadowSettings.setCanDrawOverlays(true)
        val mascot = Robolectric.buildService(MascotService::class.java, started).create().startCommand(0, 1)
        idleUntil { mascot.get().overlay?.showing == true }
        assertTrue(overlayShown(mascot.get().overlay))
        // The second click sees the running flag set by the service's onCreate, so it stops the
        // service.
        click(activity, R.id.start)
        assertEquals(MascotService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        mascot.destroy()
    }

    @Test
    fun pickedFramesAreCopiedAndStoredAndACancelledPickChangesNothing() {
        val activity = launch()
        val uris = listOf(Uri.parse("content://pictures/one.png"), Uri.parse("content://pictures/two.png"))
        // Each Uri's stream holds that Uri's own string, so a file's contents show which Uri was
        // copied into it.
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(it.toString().toByteArray())) }
        click(activity, R.id.pick_sit)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // A cancelled result with no data must not create the custom_mascot folder at all.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(File(activity.filesDir, "custom_mascot").exists())

        // Two Uris in the clip data stand for a pick of several images.
        val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        idleUntil { storedConfig(app).sitFrames == listOf("one.png", "two.png") }
        // two.png holds the second Uri's text, which shows each name stays paired with its
        // contents.
        assertEquals(uris[1].toString(), File(activity.filesDir, "custom_mascot/sit/two.png").readText())
        assertTrue(File(activity.filesDir, "custom_mascot/sit/one.png").exists())
    }

    @Test
    fun clearDeletesCustomFramesAndResetsSettings() {
        val activity = launch()
        File(activity.filesDir, "custom_mascot/sit").mkdirs()
        File(activity.filesDir, "custom_mascot/sit/a.png").writeText("a")
        click(activity, R.id.clear)
        // This waits until the field shows the default of 15 instead of the stored 30.
        idleUntil { text(activity, R.id.max_position) == MascotConfig().maxBatteryPercent.toString() }
        assertEquals(MascotConfig(), storedConfig(app))
        // Clear removes the whole custom_mascot folder, not just the files inside it.
        assertFalse(File(activity.filesDir, "custom_mascot").exists())
    }
}
