/*
 * Records camera frames as separate JPEG files, one timestamped folder per session under a
 * "recordings" folder in the app's external files directory. startRecording creates the folder and
 * resets the counters. saveFrame keeps one call in fifteen, copies the bytes and queues the write
 * on the scope's IO dispatcher. stopRecording clears the flag, reports totals to the callback and
 * writes metadata.txt into the folder. The same "recordings" folder is listed newest first for
 * pruning, frame counting and size totals, and cleanup cancels the scope, after which queued and
 * later writes do not run.
 */
package com.galvavia.androidcctv.recording

import android.content.Context
import com.galvavia.androidcctv.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default scope uses a SupervisorJob, so one failed write coroutine does not cancel the scope
 * or the other writes queued on it.
 */
class JpegFrameRecorder(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {

    companion object {
        private const val TAG = "JpegFrameRecorder"
        private const val FRAMES_PER_SECOND = 2
    }

    private var currentSessionDir: File? = null
    /**
     * Counts frames handed to a write, raised before that write finishes, so stopRecording's total
     * can include writes still queued or later failing.
     */
    private var frameCount = 0
    private var recordingStartTime = 0L

    var isRecording = false
        private set

    // Frame skip counter to control capture rate
    private var frameSkipCounter = 0
    /**
     * Only the call that brings frameSkipCounter to this value saves a frame: calls 1 to 14 return
     * early, and call 15 resets the counter and saves, so a session's first saved frame is its
     * fifteenth call.
     */
    private val framesToSkip = 15

    private var callback: RecordingCallback? = null

    interface RecordingCallback {
        fun onRecordingStarted(sessionPath: String)
        fun onRecordingStopped(sessionPath: String, frameCount: Int, durationMs: Long)
        fun onRecordingError(error: String)
        fun onFrameSaved(frameNumber: Int)
    }

    fun setCallback(callback: RecordingCallback) {
        this.callback = callback
    }

    /**
     * Start recording session
     */
    fun startRecording(): Boolean {
        if (isRecording) {
            Logger.warn("JPEG recording is already in progress")
            return false
        }

        try {
            currentSessionDir = createSessionDirectory()

            if (currentSessionDir == null) {
                callback?.onRecordingError("Failed to create recording directory")
                return false
            }

            isRecording = true
            recordingStartTime = System.currentTimeMillis()
            frameCount = 0
            frameSkipCounter = 0

            Logger.info("JPEG recording started: ${currentSessionDir?.absolutePath}")
            callback?.onRecordingStarted(currentSessionDir?.absolutePath ?: "")

            return true

        } catch (e: Exception) {
            Logger.error("Failed to start JPEG recording: ${e.message}", throwable = e)
            callback?.onRecordingError("Failed to start recording: ${e.message}")
            return false
        }
    }

    /**
     * Save a frame as JPEG
     */
    fun saveFrame(frameData: ByteArray) {
        // Frames arriving before startRecording, after stopRecording or after cleanup are dropped
        // without touching the skip counter.
        if (!isRecording || currentSessionDir == null) return

        // Only every framesToSkip-th frame is saved
        frameSkipCounter++
        if (frameSkipCounter < framesToSkip) {
            return
        }
        frameSkipCounter = 0

        // Copy the frame data before writing it asynchronously
        val frameCopy = frameData.copyOf()
        // Post-increment, so the first saved frame gets number 0 and frameCount then equals the
        // number of frames queued.
        val frameNumber = frameCount++
        // The folder too, so a write still queued after a restart lands in its own session.
        val sessionDir = currentSessionDir

        scope.launch(Dispatchers.IO) {
            try {
                // The number is zero-padded to six digits, so frame 42 becomes frame_000042.jpg
                // and names sort in capture order up to 999999.
                val frameFile = File(sessionDir, "frame_%06d.jpg".format(frameNumber))

                FileOutputStream(frameFile).use { stream ->
                    stream.write(frameCopy)
                }

                // Reports on saved frames 0, 10, 20 and so on. onFrameSaved and a failed write's
                // onRecordingError are delivered on the main thread; the other callbacks run on
                // the caller's thread.
                if (frameNumber % 10 == 0) {
                    Logger.debug("Saved frame $frameNumber")
                    withContext(Dispatchers.Main) {
                        callback?.onFrameSaved(frameNumber)
                    }
                }

            } catch (e: Exception) {
                Logger.error("Error saving frame: ${e.message}", throwable = e)
                withContext(Dispatchers.Main) {
                    callback?.onRecordingError("Error saving frame: ${e.message}")
                }
            }
        }
    }

    /**
     * Stop recording
     */
    fun stopRecording() {
        if (!isRecording) return

        isRecording = false
        // Elapsed wall-clock milliseconds since startRecording. The log shows whole seconds, so
        // 2500 ms appears as 2s.
        val duration = System.currentTimeMillis() - recordingStartTime
        val sessionPath = currentSessionDir?.absolutePath ?: ""

        Logger.info("JPEG recording stopped: $sessionPath ($frameCount frames, ${duration / 1000}s)")
        callback?.onRecordingStopped(sessionPath, frameCount, duration)

        // Create metadata file
        createMetadataFile()
    }

    /**
     * Get recording duration
     */
    fun getRecordingDuration(): Long {
        return if (isRecording) {
            System.currentTimeMillis() - recordingStartTime
        } else {
            0L
        }
    }

    /**
     * Create session directory
     */
    private fun createSessionDirectory(): File? {
        return try {
            val recordingsDir = File(context.getExternalFilesDir(null), "recordings")
            if (!recordingsDir.exists()) {
                recordingsDir.mkdirs()
            }

            // The name has one-second resolution, so a second start within the same second finds
            // the folder already present, mkdirs returns false and startRecording fails.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val sessionDir = File(recordingsDir, "CCTV_$timestamp")

            if (sessionDir.mkdirs()) {
                sessionDir
            } else {
                Logger.error("Failed to create session directory: ${sessionDir.absolutePath}")
                null
            }
        } catch (e: Exception) {
            Logger.error("Error creating session directory: ${e.message}", throwable = e)
            null
        }
    }

    /**
     * Create metadata file for the recording session
     */
    private fun createMetadataFile() {
        try {
            val metadataFile = File(currentSessionDir, "metadata.txt")
            val duration = System.currentTimeMillis() - recordingStartTime

            // Duration is measured again here, slightly after the value sent to
            // onRecordingStopped. Average FPS divides frames by fractional seconds: 40 frames over
            // 20000 ms gives 2.0.
            val metadata = """
                Recording Session Metadata
                ==========================
                Start Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                Date(
                    recordingStartTime
                )
            )}
                Duration: ${duration / 1000}s
                Frames Captured: $frameCount
                Average FPS: ${frameCount / (duration / 1000f)}
                Format: JPEG
                Directory: ${currentSessionDir?.name}
            """.trimIndent()

            metadataFile.writeText(metadata)
            Logger.info("Metadata saved to ${metadataFile.absolutePath}")

        } catch (e: Exception) {
            Logger.error("Error saving metadata: ${e.message}", throwable = e)
        }
    }

    /**
     * Get list of recorded sessions
     */
    fun getRecordedSessions(): List<File> {
        val recordingsDir = File(context.getExternalFilesDir(null), "recordings")
        return if (recordingsDir.exists()) {
            // listFiles returns null when the folder cannot be read, which becomes an empty list.
            // Plain files are filtered out, and the newest modified folder comes first.
            recordingsDir.listFiles()
                ?.filter { it.isDirectory }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * Count the JPEG frames in a session
     */
    fun getSessionFrameCount(sessionDir: File): Int {
        // Matches the extension exactly, so metadata.txt is not counted. A folder that cannot be
        // listed counts as 0.
        return sessionDir.listFiles()?.count { it.extension == "jpg" } ?: 0
    }

    /**
     * Clean up old recordings
     */
    fun cleanupOldRecordings(keepLastN: Int = 10) {
        val sessions = getRecordedSessions()
        if (sessions.size > keepLastN) {
            // The list is newest first, so dropping the first keepLastN deletes only the older
            // ones. With 12 sessions and keepLastN 10, the two oldest are removed. A folder that
            // fails to delete is skipped without logging.
            sessions.drop(keepLastN).forEach { session ->
                if (session.deleteRecursively()) {
                    Logger.info("Deleted old session: ${session.name}")
                }
            }
        }
    }

    /**
     * Get total size of all recordings
     */
    fun getTotalRecordingsSize(): Long {
        // Walks each session folder recursively and sums the byte length of every file, including
        // metadata.txt.
        return getRecordedSessions().sumOf { dir ->
            dir.walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
        }
    }

    /**
     * Clean up resources
     */
    fun cleanup() {
        // Cancelling the scope stops queued frame writes. Because the scope can be supplied by the
        // caller, this also cancels any other work the caller runs in it.
        scope.cancel()
        isRecording = false
    }
}
