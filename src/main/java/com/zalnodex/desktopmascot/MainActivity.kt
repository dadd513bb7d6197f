/*
 * The settings screen loads the stored config once on create and fills two checkboxes and ten
 * number fields from it. Save writes back an edited copy in which empty or non-numeric fields keep
 * the loaded value. Start and Stop are one button that toggles MascotService according to
 * ServiceState.running. Each of the four pick buttons opens the document picker with its list
 * index as the request code, and onActivityResult copies the chosen images into a folder for that
 * state and saves their names. Clear deletes custom frames and shows the defaults. All coroutine
 * work runs in one main-thread scope that onDestroy cancels.
 */
package com.zalnodex.desktopmascot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.mascot.saveSettings
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mascot.CustomMascotCleaner
import mascot.MascotConfig
import mascot.MascotRepository
import mascot.ServiceState

/** The settings screen: edits and saves the mascot's settings, starts and stops it, picks custom frames. */
class MainActivity : Activity() {
    val repository = MascotRepository(this)
    /**
     * MainScope dispatches on the main thread, so coroutines launched here may touch views
     * directly, as show() does.
     */
    val scope = MainScope()
    /** The stored settings; a field left empty keeps its value from here. */
    var config = MascotConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The views are read into a copy of config at click time, so fields with no view, such as
        // the frame lists, carry over unchanged.
        view<Button>(R.id.save).setOnClickListener { save(edited()) }
        view<Button>(R.id.start).setOnClickListener { toggleService() }
        // The position in PICK_BUTTONS becomes the request code, and onActivityResult uses it to
        // index FRAME_STATES, so the two lists must keep the same order.
        PICK_BUTTONS.forEachIndexed { requestCode, id ->
            view<Button>(id).setOnClickListener { pick(requestCode) }
        }
        view<Button>(R.id.clear).setOnClickListener {
            // Files and stored settings are cleared first, then MascotConfig() is shown, so config
            // and the fields match the reset store.
            scope.launch {
                CustomMascotCleaner(this@MainActivity).clearCustomMascots()
                show(MascotConfig())
            }
        }
        // Only the first emitted value is read, so later store changes, including this screen's
        // own saves, do not refresh the fields.
        scope.launch { show(CustomMascotCleaner(this@MainActivity).preferences.map(MascotConfig::from).first()) }
    }

    override fun onResume() {
        super.onResume()
        // The flag is read again on every resume because the service may have started or stopped
        // while this screen was in the background.
        showRunning(ServiceState.running)
    }

    override fun onDestroy() {
        // Cancelling also stops any load or save still running in the scope.
        scope.cancel()
        super.onDestroy()
    }

    private fun show(stored: MascotConfig) {
        // Replacing config here means later edits and frame picks build on what is on screen.
        config = stored
        view<CheckBox>(R.id.enabled).isChecked = stored.enabled
        view<CheckBox>(R.id.custom_enabled).isChecked = stored.customEnabled
        // The order of these values must match NUMBER_FIELDS, because the i-th value goes into the
        // i-th field id.
        listOf(stored.maxBatteryPercent, stored.margin, stored.sitMin, stored.sitMax, stored.walkMin,
            stored.walkMax, stored.altMin, stored.altMax, stored.restMin, stored.restMax)
            .forEachIndexed { i, value -> view<EditText>(NUMBER_FIELDS[i]).setText(value.toString()) }
    }

    /**
     * The !! makes a missing id fail at once with a NullPointerException instead of returning
     * null.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    /**
     * For example, "  25 " gives 25, while "" or "abc" give back the stored value, so clearing a
     * field never writes 0.
     */
    private fun number(id: Int, stored: Int): Int =
        view<EditText>(id).text.toString().trim().toIntOrNull() ?: stored

    private fun edited() = config.copy(
        enabled = view<CheckBox>(R.id.enabled).isChecked,
        customEnabled = view<CheckBox>(R.id.custom_enabled).isChecked,
        maxBatteryPercent = number(R.id.max_position, config.maxBatteryPercent),
        margin = number(R.id.margin, config.margin),
        sitMin = number(R.id.sit_min, config.sitMin),
        sitMax = number(R.id.sit_max, config.sitMax),
        walkMin = number(R.id.walk_min, config.walkMin),
        walkMax = number(R.id.walk_max, config.walkMax),
        altMin = number(R.id.alt_min, config.altMin),
        altMax = number(R.id.alt_max, config.altMax),
        restMin = number(R.id.rest_min, config.restMin),
        restMax = number(R.id.rest_max, config.restMax)
    )

    /**
     * config is updated at once, so a pick made before the write finishes still copies these
     * values.
     */
    private fun save(settings: MascotConfig) {
        config = settings
        scope.launch { saveSettings(settings) }
    }

    private fun toggleService() {
        val intent = Intent(this, MascotService::class.java)
        // The decision comes from the service's own flag, not from the button's current label.
        val start = !ServiceState.running
        if (start) startForegroundService(intent) else stopService(intent)
        // The label is set to the intended state at once, without waiting for the service to be
        // created.
        showRunning(start)
    }

    private fun showRunning(running: Boolean) {
        view<Button>(R.id.start).setText(if (running) R.string.stop else R.string.start)
    }

    private fun pick(requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // EXTRA_ALLOW_MULTIPLE lets the user pick several frames in one go, and they may come back
        // as clip data.
        startActivityForResult(intent, requestCode)
    }

    /** Copies the picked images to files/custom_mascot/<state>/ and stores their names for that state. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An unknown request code returns without touching any files.
        val state = FRAME_STATES.getOrNull(requestCode) ?: return
        val uris = MascotService.defaultHandler.extractUris(data, resultCode)
        // A cancelled or empty pick returns before the folder is deleted, so the existing frames
        // survive.
        if (uris.isEmpty()) return
        val dir = File(filesDir, "custom_mascot/$state")
        // The old frames for this state are removed, so the folder holds only the new set.
        dir.deleteRecursively()
        dir.mkdirs()
        val names = uris.mapIndexed { i, uri ->
            val name = (uri.lastPathSegment ?: "frame_$i").substringAfterLast('/')
            contentResolver.openInputStream(uri)?.use { input ->
                File(dir, name).outputStream().use { input.copyTo(it) }
            }
            name
        }
        // Any state other than the first three maps to restFrames, and only "rest" can reach that
        // branch because FRAME_STATES has four entries.
        save(when (state) {
            "sit" -> config.copy(sitFrames = names)
            "walk_left" -> config.copy(walkLeftFrames = names)
            "walk_right" -> config.copy(walkRightFrames = names)
            else -> config.copy(restFrames = names)
        })
    }

    companion object {
        /**
         * These ids are in the same order as the values listed in show().
         */
        val NUMBER_FIELDS = listOf(R.id.max_position, R.id.margin, R.id.sit_min, R.id.sit_max, R.id.walk_min,
            R.id.walk_max, R.id.alt_min, R.id.alt_max, R.id.rest_min, R.id.rest_max)
        /** Request codes are indexes into both lists. */
        val FRAME_STATES = listOf("sit", "walk_left", "walk_right", "rest")
        val PICK_BUTTONS = listOf(R.id.pick_sit, R.id.pick_walk_left, R.id.pick_walk_right, R.id.pick_rest)
    }
}
