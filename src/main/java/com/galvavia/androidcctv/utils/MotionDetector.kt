/*
 * Detects motion in a stream of encoded camera frames by decoding each into a small bitmap and
 * counting sampled pixels whose colour changed since the previous frame. processFrame hands each
 * frame to a coroutine that, under a mutex, runs decodeAndScale and then compareFrames, and tests
 * the resulting percentage against a threshold derived from sensitivity. Counters of consecutive
 * motion and still frames debounce that result before the callback is invoked on the main thread.
 * Frames are ignored until enable is called, and after cleanup cancels the scope, later frames are
 * never processed.
 */
package com.galvavia.androidcctv.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.galvavia.androidcctv.config.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Lightweight motion detection using frame differencing
 */
class MotionDetector(
    private val sensitivity: Int = Constants.DEFAULT_MOTION_SENSITIVITY, // 0-100, higher = more sensitive
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
) {

    companion object {
        private const val TAG = "MotionDetector"
        /**
         * Larger frames are stretched to exactly this size regardless of their aspect ratio.
         */
        private const val DETECTION_WIDTH = 160
        private const val DETECTION_HEIGHT = 90
        /**
         * At 160x90 with every second pixel sampled, 3600 pixels are checked, so more than 100
         * changed pixels means about 2.8% must change before any level is reported.
         */
        private const val MIN_CHANGED_PIXELS = 100
    }

    interface MotionCallback {
        fun onMotionDetected(motionLevel: Float)
        fun onMotionStopped()
    }

    private var previousFrame: Bitmap? = null
    private var isEnabled = false
    private var callback: MotionCallback? = null

    // Motion detection state
    private var consecutiveMotionFrames = 0
    private var consecutiveStillFrames = 0
    private val motionThreshold = 3 // Frames with motion needed before reporting
    private val stillThreshold = 10 // Still frames needed before reporting a stop
    // Frames are compared one at a time, since each replaces and recycles the previous frame.
    private val frameMutex = Mutex()

    fun setCallback(callback: MotionCallback) {
        this.callback = callback
    }

    fun enable() {
        isEnabled = true
        Logger.info("Motion detection enabled with sensitivity $sensitivity")
    }

    fun disable() {
        isEnabled = false
        previousFrame?.recycle()
        previousFrame = null
        consecutiveMotionFrames = 0
        consecutiveStillFrames = 0
        Logger.info("Motion detection disabled")
    }
    /**
     * Process a new frame for motion detection
     */
    fun processFrame(frameData: ByteArray) {
        // Frames arriving while disabled are dropped without being decoded.
        if (!isEnabled) return

        // Each frame gets its own coroutine, but the mutex runs them one after another, so only
        // one comparison at a time touches previousFrame and the counters.
        scope.launch { frameMutex.withLock {
            try {
                val currentFrame = decodeAndScale(frameData)

                // The first frame after enabling or disabling only seeds the comparison.
                if (previousFrame == null) {
                    previousFrame = currentFrame
                    return@launch
                }

                val motionLevel = compareFrames(previousFrame!!, currentFrame)
                // Example: sensitivity 50 gives (100-50)/10 = 5.0, so more than 5% of sampled
                // pixels must change; sensitivity 100 gives 0.
                val threshold = (100 - sensitivity) / 10f // Convert sensitivity to threshold

                if (motionLevel > threshold) {
                    consecutiveMotionFrames++
                    consecutiveStillFrames = 0

                    // Once reached, onMotionDetected fires again on every further motion frame.
                    if (consecutiveMotionFrames >= motionThreshold) {
                        withContext(Dispatchers.Main) {
                            callback?.onMotionDetected(motionLevel)
                        }
                    }
                } else {
                    // The motion count survives still frames and is cleared only when
                    // onMotionStopped fires, which limits that callback to once per quiet spell.
                    consecutiveStillFrames++
                    if (consecutiveStillFrames >= stillThreshold && consecutiveMotionFrames > 0) {
                        consecutiveMotionFrames = 0
                        withContext(Dispatchers.Main) {
                            callback?.onMotionStopped()
                        }
                    }
                }

                // Keep current frame for next comparison
                previousFrame?.recycle()
                previousFrame = currentFrame

            } catch (e: Exception) {
                // A frame that fails to decode or compare is skipped and previousFrame stays as it
                // was.
                Logger.error("Error processing frame for motion detection: ${e.message}", throwable = e)
            }
        } }
    }

    /**
     * Decode the frame and scale it down to the detection size
     */
    private fun decodeAndScale(frameData: ByteArray): Bitmap {
        val options = BitmapFactory.Options().apply {
            // For example, a 1280x720 frame decodes at 320x180 before the final scaling.
            inSampleSize = 4 // Decode at a quarter of the resolution
            // getPixel still returns ARGB ints from this reduced format.
            inPreferredConfig = Bitmap.Config.RGB_565
        }

        val originalBitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.size, options)

        // Frames already within the detection size keep their decoded size, and a size mismatch
        // with the previous frame makes compareFrames report no motion.
        return if (originalBitmap.width > DETECTION_WIDTH || originalBitmap.height > DETECTION_HEIGHT) {
            val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, DETECTION_WIDTH, DETECTION_HEIGHT, false)
            originalBitmap.recycle()
            scaledBitmap
        } else {
            originalBitmap
        }
    }

    /**
     * Compare two frames and calculate motion level
     */
    private fun compareFrames(frame1: Bitmap, frame2: Bitmap): Float {
        // Mismatched sizes count as no motion rather than an error.
        if (frame1.width != frame2.width || frame1.height != frame2.height) {
            return 0f
        }

        var changedPixels = 0
        var totalDifference = 0
        val width = frame1.width
        val height = frame1.height
        val pixelSkip = 2 // Sample every second pixel in each direction

        for (y in 0 until height step pixelSkip) {
            for (x in 0 until width step pixelSkip) {
                val pixel1 = frame1.getPixel(x, y)
                val pixel2 = frame2.getPixel(x, y)

                val diff = pixelDifference(pixel1, pixel2)
                // The difference is a sum over three channels, from 0 to 765; each channel
                // shifting by 9 gives 27, which counts.
                if (diff > 25) { // Threshold for significant change
                    changedPixels++
                    totalDifference += diff
                }
            }
        }

        // For 160x90 this is 80 * 45 = 3600.
        val totalPixelsChecked = (width / pixelSkip) * (height / pixelSkip)
        val changePercentage = (changedPixels.toFloat() / totalPixelsChecked) * 100f

        // Example: 200 changed pixels give 5.56%, while 90 changed pixels give 0 even though that
        // is 2.5%.
        return if (changedPixels > MIN_CHANGED_PIXELS) changePercentage else 0f
    }

    /**
     * Calculate difference between two pixels
     */
    private fun pixelDifference(pixel1: Int, pixel2: Int): Int {
        // Alpha in the top byte is ignored.
        val r1 = (pixel1 shr 16) and 0xff
        val g1 = (pixel1 shr 8) and 0xff
        val b1 = pixel1 and 0xff

        val r2 = (pixel2 shr 16) and 0xff
        val g2 = (pixel2 shr 8) and 0xff
        val b2 = pixel2 and 0xff

        return kotlin.math.abs(r1 - r2) + kotlin.math.abs(g1 - g2) + kotlin.math.abs(b1 - b2)
    }

    /**
     * Check if motion detection is enabled
     */
    fun isEnabled(): Boolean = isEnabled

    /**
     * Cleanup resources
     */
    fun cleanup() {
        // Coroutines that are queued or running are cancelled, and the cancelled scope cannot
        // launch new ones.
        scope.cancel()
        previousFrame?.recycle()
        previousFrame = null
    }
}
