package mascot

import android.content.Context

/** Holds the Context whose dataStore the settings screen saves to. */
class MascotRepository(val context: Context)
