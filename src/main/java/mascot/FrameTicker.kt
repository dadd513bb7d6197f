/*
 * Runs on the window's handler every TICK_MS while the overlay is shown, and keeps all its timing,
 * speed and position state on MascotWindow. Each pass measures the time since the last pass and
 * picks a random new state once the current one expires or a walk reaches its target. During a
 * walk it also advances the position and changes the frame every FRAME_MS.
 */
package mascot

import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The animation loop: moves a walking mascot toward its target, starts the next state when the
 * current one ends, shows the next walk frame on time, and re-posts itself while the view is added.
 */
class FrameTicker(val window: MascotWindow) : Runnable {
    override fun run() {
        val now = System.currentTimeMillis()
        // The first pass after lastUpdateTime is 0 counts as zero elapsed time, so nothing moves.
        val dt = if (window.lastUpdateTime > 0L) now - window.lastUpdateTime else 0L
        window.lastUpdateTime = now
        if (now >= window.stateEndTime || (window.state == MascotState.WALK && window.targetReached)) {
            // The random pick may repeat the current state.
            window.setState(MascotState.entries.random(window.random), now)
            window.nextFrameTime = now + FRAME_MS
        }
        if (window.state == MascotState.WALK) {
            move(dt)
            if (now >= window.nextFrameTime) {
                window.nextWalkFrame()
                window.nextFrameTime = now + FRAME_MS
            }
        }
        if (window.showing) {
            // The pass stops re-posting once the view is no longer showing, so the loop ends until
            // something posts it again.
            window.handler.postDelayed(this, TICK_MS)
        }
    }

    private fun move(dt: Long) {
        val params = window.layoutParams ?: return
        // For example, starting from rest, 100 ms brings the speed to 0.05 px/ms, and the cap of
        // 0.15 px/ms is reached after 300 ms.
        window.velocity = (window.velocity + ACCELERATION * dt).coerceAtMost(TOP_SPEED)
        val dx = window.targetX - params.x
        val dy = window.targetY - params.y
        val distance = hypot(dx, dy)
        val step = window.velocity * dt
        // The window snaps to the target when this step would reach or pass it, so it never
        // overshoots and oscillates.
        if (distance <= step) {
            params.x = window.targetX.roundToInt()
            params.y = window.targetY.roundToInt()
            window.targetReached = true
        } else {
            // Each axis is rounded on its own, so an axis whose share of the step is under half a
            // pixel does not move on this pass.
            params.x += (dx / distance * step).roundToInt()
            params.y += (dy / distance * step).roundToInt()
        }
        window.windowManager.updateViewLayout(window.imageView, params)
    }

    companion object {
        const val TICK_MS = 33L
        const val FRAME_MS = 250L
        /** Pixels per millisecond. */
        const val TOP_SPEED = 0.15f
        const val ACCELERATION = 0.0005f
    }
}
