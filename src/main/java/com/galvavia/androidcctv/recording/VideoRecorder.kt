/*
 * Records video fed through a surface into MP4 files in an app-specific "recordings" folder using
 * MediaRecorder, and lists, prunes and sizes those files. configure only stores settings in
 * fields, and startRecording reads them when it builds a recorder, so settings apply to the next
 * start. Once started, getSurface returns the recorder's input surface. When the per-file time
 * limit fires, the recorder is stopped and a fresh one started on a new file, and getSurface then
 * returns the new recorder's surface. Stops, errors and failed starts all end in cleanup, which
 * releases the recorder and clears the file.
 */
package com.galvavia.androidcctv.recording

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import android.view.Surface
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.utils.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoRecorder(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") private val cameraId: String = "0"
) {

    private var mediaRecorder: MediaRecorder? = null
    private var currentOutputFile: File? = null
    private var isRecording = false
    private var recordingStartTime = 0L

    private var videoSize: Size = Size(Constants.DEFAULT_IMAGE_WIDTH, Constants.DEFAULT_IMAGE_HEIGHT)
    private var frameRate: Int = DEFAULT_FRAME_RATE
    private var bitRate: Int = DEFAULT_BIT_RATE
    private var enableAudio: Boolean = false
    /**
     * 50 minutes in milliseconds, which is 3,000,000, the same as configure's default
     * maxMinutesPerFile.
     */
    private var maxDurationMs: Long = 50 * 60 * 1000L

    companion object {
        private const val TAG = "VideoRecorder"
        private const val DEFAULT_FRAME_RATE = 30
        private const val DEFAULT_BIT_RATE = 6_000_000
        private const val DEFAULT_AUDIO_SAMPLE_RATE = 44100
        private const val DEFAULT_AUDIO_BIT_RATE = 128000
        private const val VIDEO_MIME_TYPE = "video/avc"
        @Suppress("unused")
        private const val AUDIO_MIME_TYPE = "audio/mp4a-latm"
    }

    interface RecordingCallback {
        fun onRecordingStarted(filePath: String)
        fun onRecordingStopped(filePath: String, durationMs: Long)
        fun onRecordingError(error: String)
        fun onFileRotated(oldFile: String, newFile: String)
    }

    private var callback: RecordingCallback? = null

    fun setCallback(callback: RecordingCallback) {
        this.callback = callback
    }

    fun configure(
        resolution: Size,
        fps: Int,
        videoBitRate: Int = DEFAULT_BIT_RATE,
        recordAudio: Boolean = false,
        maxMinutesPerFile: Int = 50
    ) {
        this.videoSize = resolution
        this.frameRate = fps
        this.bitRate = videoBitRate
        this.enableAudio = recordAudio
        // The first multiply is done in Int and the second in Long, so 50 becomes 3000 and then
        // 3,000,000L.
        this.maxDurationMs = maxMinutesPerFile * 60 * 1000L
        // Integer division rounds down, so 6,000,000 logs as 6 but 2,500,000 logs as 2.
        Logger.info("Configured: ${resolution.width}x${resolution.height} @ ${fps}fps, bitrate: ${bitRate / 1_000_000}Mbps, audio: $recordAudio, max duration: ${maxMinutesPerFile}min")
    }

    /**
     * Returns true only if the recorder actually started. It returns false if a recording is
     * already running, or if any step threw after the error was reported and the recorder
     * released.
     */
    fun startRecording(): Boolean {
        if (isRecording) {
            Logger.warn("Recording is already in progress")
            return false
        }

        return try {
            currentOutputFile = createOutputFile()

            // The Context constructor exists from API 31 (S). Older devices use the deprecated
            // no-argument one.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            // Held at once, so that cleanup() releases it if prepare() or start() throws.
            mediaRecorder = recorder

            // MediaRecorder needs this order: sources, then output format, then encoders and
            // sizes, then prepare and start. Calling the setters out of order throws
            // IllegalStateException.
            recorder.apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                if (enableAudio) {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                }
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoEncodingBitRate(bitRate)
                setVideoFrameRate(frameRate)
                setVideoSize(videoSize.width, videoSize.height)

                if (enableAudio) {
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioEncodingBitRate(DEFAULT_AUDIO_BIT_RATE)
                    setAudioSamplingRate(DEFAULT_AUDIO_SAMPLE_RATE)
                }

                setOutputFile(currentOutputFile!!.absolutePath)
                setMaxDuration(maxDurationMs.toInt())

                // Reaching the limit set by setMaxDuration makes the recorder stop writing. This
                // listener then rotates to a new file.
                setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                            Logger.info("Max duration reached, rotating file")
                            rotateRecordingFile()
                        }
                    }
                }

                setOnErrorListener { _, what, extra ->
                    Logger.error("MediaRecorder error: what=$what, extra=$extra")
                    callback?.onRecordingError("Recording error: $what")
                    stopRecording()
                }

                prepare()
                start()
            }

            // These are set only after start() returns, so a throw above leaves isRecording false.
            isRecording = true
            recordingStartTime = System.currentTimeMillis()

            Logger.info("Recording started: ${currentOutputFile?.absolutePath}")
            callback?.onRecordingStarted(currentOutputFile?.absolutePath ?: "")
            true

        } catch (e: Exception) {
            Logger.error("Failed to start recording: ${e.message}", throwable = e)
            callback?.onRecordingError("Failed to start recording: ${e.message}")
            // Releases the half-built recorder and forgets the output file.
            cleanup()
            false
        }
    }

    fun stopRecording() {
        if (!isRecording) {
            return
        }

        try {
            mediaRecorder?.apply {
                stop()
                reset()
                release()
            }

            // Cleared before cleanup() in finally, so the released recorder is not released a
            // second time.
            mediaRecorder = null
            // This is wall-clock time since the current file started, not the length of the
            // encoded media.
            val duration = System.currentTimeMillis() - recordingStartTime
            val outputPath = currentOutputFile?.absolutePath ?: ""

            Logger.info("Recording stopped: $outputPath (duration: ${duration / 1000}s)")
            callback?.onRecordingStopped(outputPath, duration)

        } catch (e: Exception) {
            Logger.error("Error stopping recording: ${e.message}", throwable = e)
        } finally {
            // Runs even when stop() throws, which MediaRecorder does if no valid data was
            // recorded.
            isRecording = false
            cleanup()
        }
    }

    /**
     * Each rotation reports onRecordingStopped for the finished file, then onFileRotated if the
     * next file starts.
     */
    private fun rotateRecordingFile() {
        if (!isRecording) {
            return
        }

        try {
            val oldPath = currentOutputFile?.absolutePath ?: ""

            mediaRecorder?.apply {
                stop()
                reset()
                release()
            }

            // The finished segment is released, so a new recording may start
            mediaRecorder = null
            // Must be cleared, or startRecording would hit its already-recording check and return
            // false.
            isRecording = false

            val duration = System.currentTimeMillis() - recordingStartTime
            callback?.onRecordingStopped(oldPath, duration)

            // If the new start fails, startRecording has already reported the error and cleaned
            // up, so no rotation is reported.
            if (startRecording()) {
                callback?.onFileRotated(oldPath, currentOutputFile?.absolutePath ?: "")
            }

        } catch (e: Exception) {
            Logger.error("Error rotating recording file: ${e.message}", throwable = e)
            callback?.onRecordingError("File rotation error: ${e.message}")
            // This acts only if isRecording is still true, meaning the exception came from stop()
            // before the flag was cleared.
            stopRecording()
        }
    }

    /**
     * This is null unless a recording is running, because a failed start releases and clears
     * mediaRecorder.
     */
    fun getSurface(): Surface? {
        return mediaRecorder?.surface
    }

    fun isRecording(): Boolean = isRecording

    /**
     * Counts from the start of the current file, because each rotation resets recordingStartTime.
     */
    fun getRecordingDuration(): Long {
        return if (isRecording) {
            System.currentTimeMillis() - recordingStartTime
        } else {
            0L
        }
    }

    private fun createOutputFile(): File {
        val outputDir = File(context.getExternalFilesDir(null), "recordings")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }

        // Names have one-second resolution, so two files started within the same second get the
        // same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "CCTV_$timestamp.mp4"

        return File(outputDir, fileName)
    }

    fun getRecordedFiles(): List<File> {
        val outputDir = File(context.getExternalFilesDir(null), "recordings")
        if (!outputDir.exists()) {
            return emptyList()
        }

        // listFiles returns null if the folder can't be read, and that yields an empty list.
        // Otherwise the newest file comes first.
        return outputDir.listFiles()
            ?.filter { it.extension == "mp4" }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * The list is newest first, so drop removes from it the keepLastN newest files. With 13 files
     * and keepLastN of 10, the 3 oldest are deleted. A file that fails to delete is skipped
     * without a log.
     */
    fun cleanupOldRecordings(keepLastN: Int = 10) {
        val files = getRecordedFiles()

        if (files.size > keepLastN) {
            val filesToDelete = files.drop(keepLastN)
            filesToDelete.forEach { file ->
                if (file.delete()) {
                    Logger.info("Deleted old recording: ${file.name}")
                }
            }
        }
    }

    /**
     * The total is in bytes, and it is 0 when there are no recordings.
     */
    fun getTotalRecordingsSize(): Long {
        return getRecordedFiles().sumOf { it.length() }
    }

    /**
     * This leaves isRecording unchanged, so callers set that flag themselves.
     */
    private fun cleanup() {
        mediaRecorder?.release()
        mediaRecorder = null
        currentOutputFile = null
    }
}
