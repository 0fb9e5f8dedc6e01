package com.galvavia.androidcctv.recording

import android.media.MediaRecorder
import android.util.Size
import com.galvavia.androidcctv.app
import com.galvavia.androidcctv.idleMain
import com.galvavia.androidcctv.initApp
import com.galvavia.androidcctv.jpeg
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val events = mutableListOf<String>()
    private val recordings get() = File(app.getExternalFilesDir(null), "recordings")

    @Before
    fun setUp() = initApp()

    private fun recordingManager(motionDetection: Boolean) = RecordingManager(app).apply {
        setCallback(object : RecordingManager.RecordingStateCallback {
            override fun onRecordingStateChanged(isRecording: Boolean, reason: String) { events += "state $isRecording" }
            override fun onMotionDetected(level: Float) { events += "motion" }
            override fun onRecordingFileCreated(filePath: String) { events += "file $filePath" }
            override fun onRecordingError(error: String) { events += "error $error" }
        })
        val config = CameraConfig()
        initialize(config.copy(videoSettings = config.videoSettings.copy(recordVideo = true, motionDetection = motionDetection)))
    }

    @Test
    fun continuousRecordingSavesFramesAndMetadataInASessionFolder() {
        val manager = recordingManager(motionDetection = false)
        manager.startRecording()
        val frame = jpeg(64, 48)
        repeat(30) { manager.processFrame(frame) }
        val session = File(events.first { it.startsWith("file ") }.removePrefix("file "))
        assertEquals(recordings, session.parentFile)
        // The two frames are written in parallel, so both are awaited.
        assertTrue(waitUntil { listOf("frame_000000.jpg", "frame_000001.jpg").all { File(session, it).length() == frame.size.toLong() } })
        manager.stopRecording()
        assertEquals("state false", events.last())
        assertEquals(listOf("frame_000000.jpg", "frame_000001.jpg", "metadata.txt"), session.list()!!.sorted())
        assertTrue(File(session, "frame_000000.jpg").readBytes().contentEquals(frame))
        assertTrue(File(session, "metadata.txt").readText().contains("Frames Captured: 2"))
    }

    @Test
    fun afterAConfigurationChangeFramesAreStillSaved() {
        val manager = recordingManager(motionDetection = false)
        val config = CameraConfig()
        manager.updateConfiguration(config.copy(videoSettings = config.videoSettings.copy(recordVideo = true, fps = 30)))
        manager.startRecording()
        repeat(15) { manager.processFrame(jpeg(64, 48)) }
        val session = File(events.last { it.startsWith("file ") }.removePrefix("file "))
        assertTrue(waitUntil { File(session, "frame_000000.jpg").exists() })
        manager.cleanup()
    }

    @Test
    fun motionRecordingStartsOnChangingFramesOnly() {
        val manager = recordingManager(motionDetection = true)
        manager.startRecording()
        val still = jpeg(640, 360)
        repeat(6) { manager.processFrame(still); idleMain() }
        assertTrue(events.none { it.startsWith("file ") || it == "motion" })

        repeat(6) { manager.processFrame(jpeg(640, 360, blockX = if (it % 2 == 0) 400 else 0)); idleMain() }
        assertTrue(waitUntil { events.any { it.startsWith("file ") } })
        assertTrue(events.indexOf("motion") < events.indexOfFirst { it.startsWith("file ") })
        manager.cleanup()
    }

    @Test
    fun motionStartsNoRecordingBeforeStartOrAfterStop() {
        val manager = recordingManager(motionDetection = true)
        fun changingFrames() = repeat(6) { manager.processFrame(jpeg(640, 360, blockX = if (it % 2 == 0) 400 else 0)); idleMain() }
        changingFrames()
        manager.startRecording()
        manager.stopRecording()
        changingFrames()
        assertTrue(events.none { it.startsWith("file ") || it == "motion" })
        manager.cleanup()
    }

    @Test
    fun videoRecorderWritesMp4UnderRecordingsAndRotatesAtMaxDuration() {
        val recorder = VideoRecorder(app)
        recorder.setCallback(object : VideoRecorder.RecordingCallback {
            override fun onRecordingStarted(filePath: String) { events += "started $filePath" }
            override fun onRecordingStopped(filePath: String, durationMs: Long) { events += "stopped $filePath" }
            override fun onRecordingError(error: String) { events += "error $error" }
            override fun onFileRotated(oldFile: String, newFile: String) { events += "rotated" }
        })
        recorder.configure(Size(640, 480), 15, maxMinutesPerFile = 1)
        assertTrue(recorder.startRecording())
        val file = File(events.single().removePrefix("started "))
        assertEquals(recordings, file.parentFile)
        assertTrue(file.name.endsWith(".mp4"))

        val mediaRecorder = ReflectionHelpers.getField<MediaRecorder>(recorder, "mediaRecorder")
        shadowOf(mediaRecorder).infoListener.onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertEquals("stopped $file", events[1])
        assertTrue(events[2].startsWith("started ") && events[2].endsWith(".mp4"))
        assertEquals("rotated", events[3])
        assertTrue(recorder.isRecording())

        recorder.stopRecording()
        assertTrue(events.last().startsWith("stopped "))
        assertTrue(!recorder.isRecording())
    }
}
