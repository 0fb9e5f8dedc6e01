package com.galvavia.androidcctv.camera

import android.Manifest
import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.camera2.CaptureRequest
import android.util.Range
import com.galvavia.androidcctv.app
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.configure
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.initApp
import com.galvavia.androidcctv.stubs.CameraDeviceStandIn
import com.galvavia.androidcctv.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraManagerTest {
    private val events = CopyOnWriteArrayList<String>()
    private val frames = CopyOnWriteArrayList<ByteArray>()
    private val thumbnails = CopyOnWriteArrayList<ByteArray>()
    private lateinit var camera: CameraManager

    @Before
    fun setUp() {
        initApp()
        CameraDeviceStandIn.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        camera = CameraManager(app).apply {
            setCallback(object : CameraManager.CameraCallback {
                override fun onCameraOpened() { events += "opened" }
                override fun onCameraClosed() { events += "closed" }
                override fun onCameraError(error: String) { events += "error: $error" }
                override fun onFrameAvailable(frameData: ByteArray) { frames += frameData }
                override fun onThumbnailAvailable(thumbnailData: ByteArray) { thumbnails += thumbnailData }
            })
        }
    }

    @After
    fun tearDown() = camera.stopCapture()

    private fun width(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width

    @Test
    fun framesOfTheConfiguredResolutionAndAThumbnailArrive() {
        configure { it.copy(videoSettings = it.videoSettings.copy(resolution = "640x480")) }
        assertTrue(camera.startCapture())
        assertTrue(waitUntil { frames.size >= 3 && thumbnails.isNotEmpty() })
        assertEquals("opened", events.first())
        val frame = BitmapFactory.decodeByteArray(frames[0], 0, frames[0].size)
        assertEquals(640 to 480, frame.width to frame.height)
        assertTrue(width(thumbnails[0]) <= 640)

        camera.stopCapture()
        assertEquals("closed", events.last())
        assertNull(camera.cameraDevice)
    }

    @Test
    fun brightnessRotationQualityAndFpsReachTheCaptureRequest() {
        configure {
            it.copy(
                cameraSettings = it.cameraSettings.copy(brightnessValue = 3),
                videoSettings = it.videoSettings.copy(quality = 70, fps = 30),
                advancedSettings = it.advancedSettings.copy(rotation = 90)
            )
        }
        assertTrue(camera.startCapture())
        assertTrue(waitUntil { frames.isNotEmpty() })
        val request = CameraDeviceStandIn.lastRequest!!
        assertEquals(3, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        assertEquals(90, request.get(CaptureRequest.JPEG_ORIENTATION))
        assertEquals(70.toByte(), request.get(CaptureRequest.JPEG_QUALITY))
        assertEquals(Range(30, 30), request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
    }

    @Test
    fun scalingPresetLowShrinksFullHdTo480Wide() {
        configure {
            it.copy(videoSettings = it.videoSettings.copy(resolution = "1920x1080", enableImageScaling = true, scalingQualityPreset = "LOW"))
        }
        assertTrue(camera.startCapture())
        assertTrue(waitUntil { frames.isNotEmpty() })
        assertEquals(480, width(frames[0]))
    }

    @Test
    fun withoutPermissionCaptureDoesNotStart() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertFalse(camera.startCapture())
        assertEquals(listOf("error: ${Constants.CameraError.ERROR_CAMERA_PERMISSION_NOT_GRANTED.message}"), events)
    }

    @Test
    fun aDisconnectIsReportedAsAnError() {
        assertTrue(camera.startCapture())
        assertTrue(waitUntil { camera.cameraDevice != null })
        val system = app.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        shadowOf(system).triggerDisconnect()
        assertTrue(waitUntil { events.any { it.startsWith("error") } })
        assertEquals("error: ${Constants.CameraError.ERROR_CAMERA_DISCONNECTED.message}", events.last())
    }
}
