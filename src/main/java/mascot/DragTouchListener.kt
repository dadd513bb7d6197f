/*
 * Drags the overlay by recording the window and finger positions on the shared MascotWindow when
 * the touch goes down, then placing the window at that start plus the finger's offset on each
 * move.
 */
package mascot

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/** Moves the overlay by the finger's travel since the touch went down. */
class DragTouchListener(val window: MascotWindow, val params: WindowManager.LayoutParams) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Both start points are stored on the window, so each move is measured from the
                // touch-down position and not from the previous move.
                window.initialX = params.x
                window.initialY = params.y
                window.touchStartX = event.rawX
                window.touchStartY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // For example, with the window at (100,250) and the finger down at (10,20), a move
                // to (40,70) places the window at (130,300).
                params.x = window.initialX + (event.rawX - window.touchStartX).toInt()
                params.y = window.initialY + (event.rawY - window.touchStartY).toInt()
                window.windowManager.updateViewLayout(v, params)
            }
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true
    }
}
