/*
 * Collects the settings store for as long as its coroutine lives. Each emission, including the
 * first, becomes MascotService.currentConfig, is pushed to the overlay if one exists, and triggers
 * a visibility recompute.
 */
package mascot

import com.zalnodex.desktopmascot.MascotService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map

/** Kind 2, launched by startMascot: applies each stored config to the running service and overlay. */
class ServiceJob(
    val service: MascotService,
    completion: Continuation<Unit>?,
    val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        service.dataStore.data.map(MascotConfig::from).collect { config ->
            MascotService.currentConfig = config
            service.overlay?.config = config
            MascotService.refreshVisibility(service)
        }
    }
}
