/*
 * Records camera frames as JPEG sessions, either continuously or only while motion is seen, and
 * reports what happens to one optional RecordingStateCallback. initialize reads the camera config
 * to pick a mode, then builds a JpegFrameRecorder and, in motion mode, a MotionDetector that
 * reports back to this class. startRecording and stopRecording start or pause that work, and
 * processFrame passes each incoming frame to the recorder while a session is active and to the
 * detector in motion mode. In motion mode, detected motion starts a session, and the end of motion
 * schedules a stop ten seconds later unless motion returns first. Start calls do nothing until
 * initialize has enabled recording, and cleanup sets the manager back to that disabled state.
 */
package com.galvavia.androidcctv.recording

import android.content.Context
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.MotionDetector
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The default scope runs on the main thread, and its SupervisorJob keeps one failing coroutine,
 * such as a delayed stop or a storage cleanup, from cancelling the others.
 */
class RecordingManager(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) : MotionDetector.MotionCallback {

    companion object {
        private const val TAG = "RecordingManager"
        /**
         * How long recording goes on after motion ends, so that short pauses do not split one
         * event into several sessions.
         */
        private const val MOTION_RECORDING_EXTENSION_MS = 10000L // 10 seconds
    }

    private var jpegRecorder: JpegFrameRecorder? = null
    private var motionDetector: MotionDetector? = null
    private var recordingMode = RecordingMode.CONTINUOUS
    private var isEnabled = false
    /**
     * Set on the first motion report and cleared when motion stops, so repeated reports act once
     * per motion event. The delayed stop job also reads it to tell whether motion came back.
     */
    private var isMotionDetected = false
    /**
     * The pending delayed stop, if any. It is cancelled when motion returns, on stop and on
     * cleanup.
     */
    private var motionRecordingJob: Job? = null

    private var stateCallback: RecordingStateCallback? = null

    interface RecordingStateCallback {
        fun onRecordingStateChanged(isRecording: Boolean, reason: String)
        fun onMotionDetected(level: Float)
        fun onRecordingFileCreated(filePath: String)
        fun onRecordingError(error: String)
    }

    enum class RecordingMode {
        CONTINUOUS,    // Always record
        MOTION_ONLY,   // Only record when motion detected
        DISABLED       // No recording
    }

    data class RecordingStats(
        val isRecording: Boolean,
        val currentDurationMs: Long,
        val totalFiles: Int,
        val totalSizeBytes: Long,
        val recordingMode: RecordingMode,
        val isMotionDetected: Boolean
    )

    fun setCallback(callback: RecordingStateCallback) {
        this.stateCallback = callback
    }

    /**
     * Calls cleanup first, so a second call replaces the recorder and detector. If the config
     * turns recording off, isEnabled stays false, so startRecording returns early.
     */
    fun initialize(config: CameraConfig) {
        cleanup() // Clean up any existing resources

        if (!config.videoSettings.recordVideo) {
            recordingMode = RecordingMode.DISABLED
            Logger.info("Recording disabled in configuration")
            return
        }

        // Set recording mode based on configuration
        recordingMode = if (config.videoSettings.motionDetection) {
            RecordingMode.MOTION_ONLY
        } else {
            RecordingMode.CONTINUOUS
        }

        // Initialize JPEG recorder. It and the motion detector get child scopes, since their
        // cleanup cancels the scope they are given and this manager's scope must outlive them.
        jpegRecorder = JpegFrameRecorder(context, childScope()).apply {
            setCallback(object : JpegFrameRecorder.RecordingCallback {
                override fun onRecordingStarted(sessionPath: String) {
                    Logger.info("JPEG recording started: $sessionPath")
                    stateCallback?.onRecordingFileCreated(sessionPath)
                    stateCallback?.onRecordingStateChanged(true, "Recording active")
                }

                override fun onRecordingStopped(sessionPath: String, frameCount: Int, durationMs: Long) {
                    // Integer division truncates, so 12500 ms is logged as 12s.
                    Logger.info("JPEG recording stopped: $frameCount frames in ${durationMs/1000}s")

                    // Clean up old recordings
                    scope.launch(Dispatchers.IO) {
                        this@RecordingManager.jpegRecorder?.cleanupOldRecordings(keepLastN = 20)
                    }
                }

                override fun onFrameSaved(frameNumber: Int) {
                }

                override fun onRecordingError(error: String) {
                    Logger.error("JPEG recording error: $error")
                    stateCallback?.onRecordingError(error)
                }
            })
        }

        // Initialize motion detector if needed. startRecording enables it and stopRecording
        // disables it, so motion starts no recording that the caller has not asked for.
        if (recordingMode == RecordingMode.MOTION_ONLY) {
            motionDetector = MotionDetector(
                sensitivity = config.videoSettings.motionSensitivity,
                scope = childScope()
            ).apply {
                setCallback(this@RecordingManager)
            }

            Logger.info("Initialized with motion detection (sensitivity: ${config.videoSettings.motionSensitivity})")
        }

        isEnabled = true
        Logger.info("RecordingManager initialized - Mode: $recordingMode")
    }

    /**
     * Each child's SupervisorJob has the manager's Job as parent. Cancelling a child stops only
     * that child, while cancelling the manager scope also cancels every child.
     */
    private fun childScope() = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    /**
     * Continuous mode starts a session now and reports it only if the recorder says it started.
     * Motion mode only turns on the detector and reports that nothing is recording yet.
     */
    fun startRecording() {
        if (!isEnabled || recordingMode == RecordingMode.DISABLED) {
            Logger.warn("Recording not enabled or disabled in config")
            return
        }

        when (recordingMode) {
            RecordingMode.CONTINUOUS -> {
                if (jpegRecorder?.startRecording() == true) {
                    stateCallback?.onRecordingStateChanged(true, "Continuous recording")
                }
            }

            RecordingMode.MOTION_ONLY -> {
                motionDetector?.enable()
                Logger.info("Waiting for motion to start recording")
                stateCallback?.onRecordingStateChanged(false, "Waiting for motion")
            }

            RecordingMode.DISABLED -> {
                // Do nothing
            }
        }
    }

    /**
     * Clears the motion flag so the next motion after a restart counts as a new event. It reports
     * a stop even when no session was running.
     */
    fun stopRecording() {
        motionRecordingJob?.cancel()
        motionRecordingJob = null
        motionDetector?.disable()
        isMotionDetected = false

        if (jpegRecorder?.isRecording == true) {
            jpegRecorder?.stopRecording()
        }

        stateCallback?.onRecordingStateChanged(false, "Recording stopped")
    }

    /**
     * Frames are dropped when no session is active, and in continuous mode they are never given to
     * the detector.
     */
    fun processFrame(frameData: ByteArray) {
        // Always process frame for recording if recording
        if (jpegRecorder?.isRecording == true) {
            jpegRecorder?.saveFrame(frameData)
        }

        // Process for motion detection if enabled
        if (recordingMode == RecordingMode.MOTION_ONLY && isEnabled) {
            motionDetector?.processFrame(frameData)
        }
    }

    /**
     * wasRecording is true only for an active session, so a motion-mode manager that is waiting
     * for motion is not restarted. If the new config turns recording off, isEnabled is false after
     * initialize and the restart is skipped.
     */
    fun updateConfiguration(config: CameraConfig) {
        val wasRecording = jpegRecorder?.isRecording ?: false

        // Stop current recording if active
        if (wasRecording) {
            stopRecording()
        }

        // Reinitialize with new config
        initialize(config)

        // Restart recording if it was active
        if (wasRecording && isEnabled) {
            startRecording()
        }
    }

    // MotionDetector.MotionCallback implementation
    override fun onMotionDetected(motionLevel: Float) {
        if (!isMotionDetected) {
            isMotionDetected = true
            Logger.info("Motion detected (level: $motionLevel)")

            stateCallback?.onMotionDetected(motionLevel)

            // Cancel any pending stop job
            motionRecordingJob?.cancel()

            // Start recording if not already recording
            if (jpegRecorder?.isRecording == false) {
                if (jpegRecorder?.startRecording() == true) {
                    stateCallback?.onRecordingStateChanged(true, "Motion detected")
                }
            }
        }
    }

    override fun onMotionStopped() {
        if (isMotionDetected) {
            isMotionDetected = false
            Logger.info("Motion stopped - will stop recording in ${MOTION_RECORDING_EXTENSION_MS / 1000}s")

            // Schedule recording to stop after extension
            motionRecordingJob?.cancel()
            // Example: motion stops at 0 s. If it returns at 4 s, onMotionDetected cancels this
            // job. If it does not return, the check at 10 s finds the flag still false and ends
            // the session.
            motionRecordingJob = scope.launch {
                delay(MOTION_RECORDING_EXTENSION_MS)

                // Check if motion hasn't started again
                if (jpegRecorder?.isRecording == true && !isMotionDetected) {
                    jpegRecorder?.stopRecording()
                    stateCallback?.onRecordingStateChanged(false, "No motion detected")
                    Logger.info("Recording stopped due to no motion")
                }
            }
        }
    }

    /**
     * Reports zeros and false for the recorder fields when no recorder exists. totalFiles counts
     * sessions, not single frames.
     */
    fun getRecordingStats(): RecordingStats {
        return RecordingStats(
            isRecording = jpegRecorder?.isRecording ?: false,
            currentDurationMs = jpegRecorder?.getRecordingDuration() ?: 0,
            totalFiles = jpegRecorder?.getRecordedSessions()?.size ?: 0,
            totalSizeBytes = jpegRecorder?.getTotalRecordingsSize() ?: 0L,
            recordingMode = recordingMode,
            isMotionDetected = isMotionDetected
        )
    }

    fun getRecordedSessions(): List<File> {
        return jpegRecorder?.getRecordedSessions() ?: emptyList()
    }

    /**
     * Leaves the manager scope running, so initialize can be called again afterward. The detector
     * and recorder are set to null, which makes later calls that go through them do nothing.
     */
    fun cleanup() {
        motionRecordingJob?.cancel()
        jpegRecorder?.stopRecording()
        jpegRecorder?.cleanup()
        motionDetector?.disable()
        motionDetector?.cleanup()

        jpegRecorder = null
        motionDetector = null
        isEnabled = false
        isMotionDetected = false
    }
}
