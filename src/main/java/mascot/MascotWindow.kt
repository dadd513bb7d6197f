/*
 * Drives a mascot image as a small state machine: each MascotState lasts a random number of
 * seconds drawn from MascotConfig ranges, and setState resets the animation and picks the next
 * image. Walking picks a random on-screen target and turns the mascot towards it. Images come
 * first from user files under custom_mascot/<state>/ in the files directory, then from drawables
 * named after the state, then from one fallback drawable. frameIndex, facing and state are shared
 * by these methods, so updateTarget must run before a walk frame is chosen.
 */
package mascot

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import com.zalnodex.desktopmascot.R
import java.io.File
import kotlin.random.Random

class MascotWindow(val context: Context) {
    @JvmField val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @JvmField val handler = Handler(Looper.getMainLooper())
    val random: Random = Random
    @JvmField val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(4, 4, 4, 4)
        contentDescription = this.context.getString(R.string.mascot_content_description)
    }
    /**
     * Null until set elsewhere; updateTarget then measures facing from x = 0.
     */
    @JvmField var layoutParams: WindowManager.LayoutParams? = null
    var targetX = 0f
    var targetY = 0f
    var velocity = 0f
    var lastDirection = 0
    var facing = 1
    @JvmField var isHidden = false
    var targetReached = false
    var state: MascotState = MascotState.SIT
    @JvmField var stateStartTime = 0L
    var stateEndTime = 0L
    @JvmField var lastUpdateTime = 0L
    @JvmField var nextFrameTime = 0L
    var frameIndex = 0
    var config = MascotConfig()
    @JvmField var showing = false
    var touchStartX = 0f
    var touchStartY = 0f
    var initialX = 0
    var initialY = 0
    @JvmField val frameTicker = FrameTicker(this)

    /**
     * Keeps a 180 px box plus margin inside the screen; with width 1080 and margin 20, maxX is 880
     * and targetX falls in 20..880. On a screen narrower than the box plus two margins, maxX is
     * clamped to margin so nextInt still gets a non-empty range.
     */
    fun updateTarget() {
        val width: Int
        val height: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            width = bounds.width()
            height = bounds.height()
        } else {
            val metrics = context.resources.displayMetrics
            width = metrics.widthPixels
            height = metrics.heightPixels
        }

        val sizePx = 180
        val margin = config.margin.coerceAtLeast(0)
        val maxX = (width - sizePx - margin).coerceAtLeast(margin)
        val maxY = (height - sizePx - margin).coerceAtLeast(margin)
        targetX = random.nextInt(margin, maxX + 1).toFloat()
        targetY = random.nextInt(margin, maxY + 1).toFloat()

        // Face towards the new target unless it is practically at the current position
        val dx = targetX - (layoutParams?.x ?: 0)
        if (kotlin.math.abs(dx) >= 1f) {
            val newFacing = if (dx < 0) -1 else 1
            if (newFacing != facing) {
                facing = newFacing
                // Restarts the animation so the new direction's sequence begins at its first
                // frame.
                frameIndex = 0
            }
        }
    }

    /**
     * Duration becomes an absolute end time: sitMin 3 and sitMax 5 at now = 10000 give
     * stateEndTime 13000 to 15000. For WALK, updateTarget runs first because it sets facing, which
     * selects the walk_left or walk_right frames.
     */
    fun setState(newState: MascotState, now: Long) {
        state = newState
        frameIndex = 0
        velocity = 0f
        targetReached = false
        // Durations in the config are in seconds
        val durationSeconds = when (newState) {
            MascotState.SIT -> randomInRange(config.sitMin, config.sitMax)
            MascotState.WALK -> randomInRange(config.walkMin, config.walkMax)
            MascotState.ALT -> randomInRange(config.altMin, config.altMax)
            MascotState.REST -> randomInRange(config.restMin, config.restMax)
        }
        stateEndTime = durationSeconds * 1000L + now
        stateStartTime = now
        if (newState == MascotState.WALK) {
            updateTarget()
            nextWalkFrame()
            return
        }
        showIdleFrame()
    }

    /**
     * Custom files win when hasCustomFrames passes; otherwise drawables for the state are cycled,
     * and the fallback drawable is shown when none exist. ALT reuses the sit frames.
     */
    fun nextWalkFrame() {
        if (hasCustomFrames()) {
            val customState = when (state) {
                MascotState.SIT -> "sit"
                MascotState.WALK -> if (facing < 0) "walk_left" else "walk_right"
                MascotState.ALT -> "sit"
                MascotState.REST -> "rest"
            }
            if (showFrame(frameIndex, customState)) {
                val count = listFrames(customState).size
                // count is at least one here, since showFrame only returns true for a non-empty
                // list.
                frameIndex = (frameIndex + 1) % count
                return
            }
        }
        val stateLabel = when (state) {
            MascotState.SIT -> "sit"
            MascotState.WALK -> if (facing < 0) "walk_left" else "walk_right"
            MascotState.ALT -> "sit"
            MascotState.REST -> "rest"
        }
        val frames = loadFrameIds(stateLabel)
        if (frames.isEmpty()) {
            resolveDrawable("mascot_fallback")?.let { imageView.setImageResource(it) }
            return
        }
        if (state == MascotState.WALK) {
            // lastDirection is only updated on this drawable path, so a turn restarts the drawable
            // walk cycle at frame 0.
            if (lastDirection != facing) {
                frameIndex = 0
                lastDirection = facing
            }
        }
        // The modulo guards against a frameIndex left over from a longer list, such as the custom
        // frames.
        imageView.setImageResource(frames[frameIndex % frames.size])
        frameIndex = (frameIndex + 1) % frames.size
    }

    /**
     * WALK leaves the current image alone. Custom idle frames always show the first file, while
     * drawable idle frames pick a random one each call.
     */
    fun showIdleFrame() {
        val stateLabel = when (state) {
            MascotState.SIT -> "sit"
            MascotState.ALT -> "sit"
            MascotState.REST -> "rest"
            MascotState.WALK -> return
        }
        if (hasCustomFrames()) {
            if (showFrame(0, stateLabel)) {
                return
            }
        }
        val frames = loadFrameIds(stateLabel)
        if (frames.isNotEmpty()) {
            val index = random.nextInt(frames.size)
            imageView.setImageResource(frames[index])
            return
        }
        resolveDrawable("mascot_fallback")?.let { imageView.setImageResource(it) }
    }

    fun showFrame(index: Int, stateLabel: String): Boolean {
        val frames = listFrames(stateLabel)
        if (frames.isEmpty()) return false
        // mod keeps the index in range and non-negative: with three files, 7 maps to 1 and -1 to
        // 2.
        val safeIndex = index.mod(frames.size)
        val file = frames[safeIndex]
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return false
        imageView.setImageBitmap(bitmap)
        return true
    }

    // Custom frames are used only when enabled and every configured file of every state decodes
    fun hasCustomFrames(): Boolean {
        if (!config.customEnabled) return false
        val entries = listOf(
            "sit" to config.sitFrames,
            "walk_left" to config.walkLeftFrames,
            "walk_right" to config.walkRightFrames,
            "rest" to config.restFrames
        )
        for ((stateLabel, frames) in entries) {
            val names = frames
            // One empty state list disables custom frames for every state.
            if (names.isNullOrEmpty()) {
                return false
            }
            for (filename in names) {
                val file = frameFile(filename, stateLabel)
                if (!file.exists() || file.length() <= 0L) {
                    return false
                }
                if (BitmapFactory.decodeFile(file.absolutePath) == null) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * This directory lies inside the one CustomMascotCleaner deletes recursively.
     */
    fun frameFile(filename: String, stateLabel: String): File {
        return File(context.filesDir, "custom_mascot/$stateLabel/$filename")
    }

    fun listFrames(stateLabel: String): List<File> {
        val rawNames = when (stateLabel) {
            "sit" -> config.sitFrames
            "walk_left" -> config.walkLeftFrames
            "walk_right" -> config.walkRightFrames
            "rest" -> config.restFrames
            else -> emptyList()
        }
        // Keeps config order but drops missing or empty files, so frame indexes count only the
        // surviving files; an unknown label yields an empty list.
        return rawNames.map { filename -> frameFile(filename, stateLabel) }.filter { file ->
            file.exists() && file.length() > 0L
        }
    }

    // Looks up drawables named like "sit_01" or "sit_1"
    fun loadFrameIds(stateLabel: String): List<Int> {
        val base = "${stateLabel}_"
        val entries = mutableListOf<Pair<Int, Int>>()
        // Scans indexes 1 through 20; for i = 3 it tries sit_03 before sit_3.
        for (i in MIN_FRAME_INDEX until MAX_FRAME_INDEX) {
            val suffix = i.toString().padStart(2, '0')
            val id = resolveDrawable("$base$suffix") ?: resolveDrawable("$base$i")
            if (id != null) {
                entries.add(i to id)
            }
        }
        // Zero or one entry needs no sorting.
        if (entries.size <= 1) {
            return entries.map { it.second }
        }
        return entries.sortedWith(FrameOrderComparator()).map { it.second }
    }

    fun resolveDrawable(name: String): Int? {
        val id = context.resources.getIdentifier(
            name,
            "drawable",
            context.packageName
        )
        // getIdentifier returns 0 for an unknown name, turned into null here.
        return if (id != 0) id else null
    }

    fun randomInRange(min: Int, max: Int): Int {
        // Reversed bounds are swapped and negatives raised to 0: 5 and 2 give 2..5 inclusive,
        // while -3 and -1 both become 0.
        val safeMin = kotlin.math.min(min, max).coerceAtLeast(0)
        val safeMax = kotlin.math.max(min, max).coerceAtLeast(safeMin)
        if (safeMin == safeMax) return safeMin
        return random.nextInt(safeMin, safeMax + 1)
    }
    companion object {
        private const val MIN_FRAME_INDEX = 1
        /**
         * Exclusive upper bound of the drawable scan.
         */
        private const val MAX_FRAME_INDEX = 21

    }
}
