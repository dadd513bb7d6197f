/*
 * A process-wide flag that the settings screen reads to choose its Start or Stop label.
 */
package mascot

/** Whether MascotService is running: set in its onCreate, cleared in its onDestroy. */
object ServiceState {
    @JvmField
    var running = false
}
