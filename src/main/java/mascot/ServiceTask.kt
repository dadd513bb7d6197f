/*
 * A Runnable that re-reads the accessibility service's active window whenever a handler runs it.
 */
package mascot

import com.zalnodex.desktopmascot.MascotAccessibilityService

/** Posted by MascotAccessibilityService after it connects: checks the front window again. */
class ServiceTask(val service: MascotAccessibilityService, val kind: Int) : Runnable {
    override fun run() {
        service.updateFromActiveWindow()
    }
}
