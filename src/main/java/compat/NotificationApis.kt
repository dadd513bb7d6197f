/*
 * Wraps Notification.Builder setters that need newer platform levels, grouped by the API level
 * each group requires, so that a caller can apply a group only on a device at that level or above.
 */
package compat

import android.app.Notification

/** Notification builder defaults for API 29 and up. */
object NotificationApi29 {
    fun applyDefaults(builder: Notification.Builder) {
        builder.setAllowSystemGeneratedContextualActions(true)
    }

    fun applyMetadata(builder: Notification.Builder) {
        builder.setBubbleMetadata(null)
    }
}

/** Notification builder defaults for API 36 and up; the build compiles against SDK 35, so only its calls. */
object NotificationApi36 {
    fun applyDefaults(builder: Notification.Builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFAULT)
    }
}
