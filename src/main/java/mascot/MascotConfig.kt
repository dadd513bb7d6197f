/*
 * Defines the settings record and its round trip through the Preferences DataStore named
 * "settings". writeTo stores every field under its own key, and from rebuilds a config, falling
 * back to the default for each missing key. Each frame-name list is stored as one string using
 * ProfileInstallerCallback.joinWithPipe and read back with splitEncodedList, which RulesTest shows
 * turns null into an empty list.
 */
package mascot

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import profileinstaller.ProfileInstallerCallback

/** The app's one settings store. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The mascot's settings. Durations are in seconds; maxBatteryPercent is the battery percent at or
 * below which the mascot leaves when enabled; the frame lists name files under custom_mascot/<state>/.
 */
data class MascotConfig(
    @JvmField val enabled: Boolean = true,
    @JvmField val maxBatteryPercent: Int = 15,
    val margin: Int = 20,
    val sitMin: Int = 5,
    val sitMax: Int = 15,
    val walkMin: Int = 3,
    val walkMax: Int = 8,
    val altMin: Int = 3,
    val altMax: Int = 8,
    val restMin: Int = 10,
    val restMax: Int = 30,
    val customEnabled: Boolean = false,
    val sitFrames: List<String> = emptyList(),
    val walkLeftFrames: List<String> = emptyList(),
    val walkRightFrames: List<String> = emptyList(),
    val restFrames: List<String> = emptyList()
) {
    // Every field is written, so a saved config fully replaces the stored one, and an empty frame
    // list is still written as a string.
    fun writeTo(preferences: MutablePreferences) {
        preferences[ENABLED] = enabled
        // The key is named max_position but holds maxBatteryPercent, and the settings screen's
        // field id uses the same name.
        preferences[MAX_POSITION] = maxBatteryPercent
        preferences[MARGIN] = margin
        preferences[SIT_MIN] = sitMin
        preferences[SIT_MAX] = sitMax
        preferences[WALK_MIN] = walkMin
        preferences[WALK_MAX] = walkMax
        preferences[ALT_MIN] = altMin
        preferences[ALT_MAX] = altMax
        preferences[REST_MIN] = restMin
        preferences[REST_MAX] = restMax
        preferences[CUSTOM_ENABLED] = customEnabled
        // Names are joined into one string because a string-set key would lose the frames' order.
        preferences[SIT_FRAMES] = ProfileInstallerCallback.joinWithPipe(sitFrames)
        preferences[WALK_LEFT_FRAMES] = ProfileInstallerCallback.joinWithPipe(walkLeftFrames)
        preferences[WALK_RIGHT_FRAMES] = ProfileInstallerCallback.joinWithPipe(walkRightFrames)
        preferences[REST_FRAMES] = ProfileInstallerCallback.joinWithPipe(restFrames)
    }

    companion object {
        val ENABLED = booleanPreferencesKey("enabled")
        /**
         * Key strings must stay stable: renaming one makes existing stored values read back as
         * defaults.
         */
        val MAX_POSITION = intPreferencesKey("max_position")
        val MARGIN = intPreferencesKey("margin")
        val SIT_MIN = intPreferencesKey("sit_min")
        val SIT_MAX = intPreferencesKey("sit_max")
        val WALK_MIN = intPreferencesKey("walk_min")
        val WALK_MAX = intPreferencesKey("walk_max")
        val ALT_MIN = intPreferencesKey("alt_min")
        val ALT_MAX = intPreferencesKey("alt_max")
        val REST_MIN = intPreferencesKey("rest_min")
        val REST_MAX = intPreferencesKey("rest_max")
        val CUSTOM_ENABLED = booleanPreferencesKey("custom_enabled")
        val SIT_FRAMES = stringPreferencesKey("sit_frames")
        val WALK_LEFT_FRAMES = stringPreferencesKey("walk_left_frames")
        val WALK_RIGHT_FRAMES = stringPreferencesKey("walk_right_frames")
        val REST_FRAMES = stringPreferencesKey("rest_frames")

        /** Missing keys keep their defaults. */
        fun from(preferences: Preferences): MascotConfig {
            // A fresh default instance supplies every fallback, so the defaults are defined only
            // in the constructor.
            val defaults = MascotConfig()
            // The arguments are positional and must follow the constructor's parameter order
            // exactly, or values land in the wrong fields of the same type; splitEncodedList
            // receives null for a missing key.
            return MascotConfig(
                preferences[ENABLED] ?: defaults.enabled,
                preferences[MAX_POSITION] ?: defaults.maxBatteryPercent,
                preferences[MARGIN] ?: defaults.margin,
                preferences[SIT_MIN] ?: defaults.sitMin,
                preferences[SIT_MAX] ?: defaults.sitMax,
                preferences[WALK_MIN] ?: defaults.walkMin,
                preferences[WALK_MAX] ?: defaults.walkMax,
                preferences[ALT_MIN] ?: defaults.altMin,
                preferences[ALT_MAX] ?: defaults.altMax,
                preferences[REST_MIN] ?: defaults.restMin,
                preferences[REST_MAX] ?: defaults.restMax,
                preferences[CUSTOM_ENABLED] ?: defaults.customEnabled,
                ProfileInstallerCallback.splitEncodedList(preferences[SIT_FRAMES]),
                ProfileInstallerCallback.splitEncodedList(preferences[WALK_LEFT_FRAMES]),
                ProfileInstallerCallback.splitEncodedList(preferences[WALK_RIGHT_FRAMES]),
                ProfileInstallerCallback.splitEncodedList(preferences[REST_FRAMES])
            )
        }
    }
}
