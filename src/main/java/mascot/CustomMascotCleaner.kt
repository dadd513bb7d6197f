/*
 * Clears every stored DataStore preference and deletes the custom_mascot directory under the app's
 * files directory, while preferences exposes the DataStore contents as an unchanged flow.
 */
package mascot

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.zalnodex.desktopmascot.MainActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File

class CustomMascotCleaner(val activity: MainActivity) {
    val preferences: Flow<Preferences>
    init {
        val data = activity.dataStore.data
        preferences = data.map { settings -> settings }
    }

    suspend fun clearCustomMascots() {
        activity.dataStore.edit { settings -> settings.clear() }
        val file = File(activity.filesDir, "custom_mascot")
        // Bottom-up order deletes files before their directories, so each directory is empty when
        // removed.
        file.walkBottomUp().forEach { it.delete() }
    }
}
