package com.galvavia.androidcctv.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import androidx.core.content.ContextCompat
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.utils.ImageScaler
import com.galvavia.androidcctv.utils.Logger

/**
 * Captures JPEG frames from the first camera with Camera2 and hands them to the callback.
 * The settings are read from ConfigManager at each startCapture.
 */
class CameraManager(private val context: Context) {

    interface CameraCallback {
        fun onCameraOpened()
        fun onCameraClosed()
        fun onCameraError(error: String)
        fun onFrameAvailable(frameData: ByteArray)
        fun onThumbnailAvailable(thumbnailData: ByteArray)
    }

    private var callback: CameraCallback? = null

    var cameraDevice: CameraDevice? = null
        private set
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var frameCount = 0

    fun setCallback(callback: CameraCallback) {
        this.callback = callback
    }

    fun startCapture(): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            reportError(Constants.CameraError.ERROR_CAMERA_PERMISSION_NOT_GRANTED)
            return false
        }
        // A retry after an error starts from a clean state.
        releaseCamera()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        return try {
            val cameraId = manager.cameraIdList.firstOrNull()
            if (cameraId == null) {
                reportError(Constants.CameraError.ERROR_CAMERA_NOT_AVAILABLE)
                return false
            }
            val config = ConfigManager.getConfig()
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val size = chooseSize(characteristics, config.videoSettings.resolution)

            val thread = HandlerThread("CameraCaptureThread").apply { start() }
            val handler = Handler(thread.looper)
            backgroundThread = thread
            backgroundHandler = handler
            frameCount = 0

            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2)
            reader.setOnImageAvailableListener({ onImageAvailable(it, config) }, handler)
            imageReader = reader

            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    callback?.onCameraOpened()
                    createSession(camera, reader, characteristics, config)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDevice = null
                    reportError(Constants.CameraError.ERROR_CAMERA_DISCONNECTED)
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraDevice = null
                    reportError(
                        when (error) {
                            ERROR_CAMERA_IN_USE, ERROR_MAX_CAMERAS_IN_USE -> Constants.CameraError.ERROR_CAMERA_IN_USE
                            ERROR_CAMERA_DISABLED -> Constants.CameraError.ERROR_CAMERA_NOT_AVAILABLE
                            ERROR_CAMERA_DEVICE -> Constants.CameraError.ERROR_CAMERA_NOT_RESPONDING
                            else -> Constants.CameraError.ERROR_UNKNOWN
                        }
                    )
                }
            }, handler)
            Logger.info("Opening camera $cameraId at ${size.width}x${size.height}")
            true
        } catch (e: Exception) {
            Logger.error("Failed to open camera: ${e.message}", throwable = e)
            releaseCamera()
            reportError(Constants.CameraError.ERROR_CAMERA_NOT_AVAILABLE)
            false
        }
    }

    fun stopCapture() {
        releaseCamera()
        callback?.onCameraClosed()
        Logger.info("Camera capture stopped")
    }

    private fun releaseCamera() {
        try {
            captureSession?.stopRepeating()
        } catch (e: Exception) {
            Logger.warn("stopRepeating failed: ${e.message}")
        }
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        backgroundThread = null
        backgroundHandler = null
    }

    private fun createSession(camera: CameraDevice, reader: ImageReader, characteristics: CameraCharacteristics, config: CameraConfig) {
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(reader.surface)
            set(CaptureRequest.JPEG_QUALITY, config.videoSettings.quality.toByte())
            set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, config.cameraSettings.brightnessValue)
            set(CaptureRequest.JPEG_ORIENTATION, config.advancedSettings.rotation)
            chooseFpsRange(characteristics, config.videoSettings.fps)?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        }.build()

        camera.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session that finishes after stopCapture starts nothing.
                if (cameraDevice !== camera) return
                captureSession = session
                try {
                    session.setRepeatingRequest(request, null, backgroundHandler)
                    Logger.info("Camera capture started")
                } catch (e: Exception) {
                    Logger.error("Failed to start capture: ${e.message}", throwable = e)
                    reportError(Constants.CameraError.ERROR_CAMERA_NOT_RESPONDING)
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                reportError(Constants.CameraError.ERROR_UNKNOWN)
            }
        }, backgroundHandler)
    }

    private fun onImageAvailable(reader: ImageReader, config: CameraConfig) {
        val image = try {
            reader.acquireLatestImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        val bytes = try {
            val buffer = image.planes[0].buffer
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } finally {
            image.close()
        }

        val video = config.videoSettings
        val frame = if (video.enableImageScaling) {
            val preset = video.getImageScalingPreset()
            if (preset == ImageScaler.QualityPreset.CUSTOM) {
                ImageScaler.scaleImage(bytes, video.customMaxDimension, preset.compressionQuality)
            } else {
                ImageScaler.scaleImageWithPreset(bytes, preset)
            }
        } else {
            bytes
        }
        callback?.onFrameAvailable(frame)

        if (frameCount++ % Constants.THUMBNAIL_FRAME_INTERVAL == 0) {
            callback?.onThumbnailAvailable(ImageScaler.scaleImageWithPreset(frame, ImageScaler.QualityPreset.LOW))
        }
    }

    private fun reportError(error: Constants.CameraError) {
        Logger.error("Camera error ${error.code}: ${error.message}")
        callback?.onCameraError(error.message)
    }

    /**
     * The configured "WxH" if the camera lists it for JPEG, else the listed size nearest in area.
     */
    private fun chooseSize(characteristics: CameraCharacteristics, resolution: String): Size {
        val parts = resolution.lowercase().split("x")
        val wanted = Size(
            parts.getOrNull(0)?.trim()?.toIntOrNull() ?: Constants.DEFAULT_IMAGE_WIDTH,
            parts.getOrNull(1)?.trim()?.toIntOrNull() ?: Constants.DEFAULT_IMAGE_HEIGHT
        )
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()
        return sizes.firstOrNull { it == wanted }
            ?: sizes.minByOrNull { Math.abs(it.width.toLong() * it.height - wanted.width.toLong() * wanted.height) }
            ?: wanted
    }

    /**
     * The narrowest of the camera's AE target ranges that holds fps.
     */
    private fun chooseFpsRange(characteristics: CameraCharacteristics, fps: Int): Range<Int>? {
        return characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.filter { fps in it.lower..it.upper }
            ?.minByOrNull { it.upper - it.lower }
    }
}
