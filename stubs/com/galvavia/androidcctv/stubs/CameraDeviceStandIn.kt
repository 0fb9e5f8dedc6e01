/*
 * Stand-in for the phone's camera device under Robolectric (not part of the app).
 * Robolectric only shadows Camera2: its capture sessions make no frames and the images of an
 * ImageReader have no planes. This registers one back camera with JPEG sizes, an exposure
 * compensation range and AE fps ranges, and while a repeating request runs it posts frames into
 * the request's target surfaces. Each frame is a real JPEG of the reader's size at the request's
 * JPEG quality: either drawn here (a moving block on a gradient) or made from the JPEG files of
 * the folder named by the system property "frames". Registered as shadows in robolectric.properties.
 */
package com.galvavia.androidcctv.stubs

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Array as ReflectArray
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object CameraDeviceStandIn {
    /** HAL_PIXEL_FORMAT_BLOB: how a camera lists its JPEG sizes. */
    private const val FORMAT_BLOB = 0x21
    val JPEG_SIZES = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))
    val BRIGHTNESS_RANGE = Range(-8, 8)

    /** The last repeating request that a session ran. */
    @Volatile
    var lastRequest: CaptureRequest? = null

    private val frameNumber = AtomicInteger()

    /** The JPEG files of the folder named by the system property "frames", listed once. */
    private val frameFiles: List<File>? by lazy {
        System.getProperty("frames").orEmpty().takeIf { it.isNotBlank() }
            ?.let { dir -> File(dir).listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg") }?.sortedBy { it.name } }
    }

    /** Registers the camera "0" with the camera service. */
    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            JPEG_SIZES.forEach { addOutputSize(FORMAT_BLOB, it) }
        }.build()
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, BRIGHTNESS_RANGE)
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        shadow.set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            arrayOf(Range(15, 15), Range(15, 30), Range(30, 30))
        )
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        shadowOf(manager).addCamera("0", characteristics)
    }

    /** The next frame as JPEG bytes of the given size. */
    fun nextJpeg(width: Int, height: Int): ByteArray {
        val number = frameNumber.getAndIncrement()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val files = frameFiles
        if (!files.isNullOrEmpty()) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(ImageIO.read(files[number % files.size]), 0, 0, width, height, null)
        } else {
            for (y in 0 until height step 8) {
                g.color = Color(40, 60 + 120 * y / height, 90)
                g.fillRect(0, y, width, 8)
            }
            val block = height / 4
            g.color = Color(230, 200, 40)
            g.fillRect((number * block / 4) % (width - block), height / 2 - block / 2, block, block)
        }
        g.dispose()
        val quality = (lastRequest?.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 90).coerceIn(1, 100)
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = quality / 100f
            }
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }

    /** Runs a repeating request: a frame into each target surface at the request's frame rate. */
    class FramePump(request: CaptureRequest) {
        @Volatile
        private var running = true
        private val thread: Thread

        init {
            @Suppress("UNCHECKED_CAST")
            val targets = ReflectionHelpers.callInstanceMethod<Any>(request, "getTargets") as Collection<Surface>
            val fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper ?: 15
            thread = Thread({
                while (running) {
                    targets.forEach { surface ->
                        try {
                            surface.unlockCanvasAndPost(surface.lockCanvas(null))
                        } catch (e: Exception) {
                            // the reader was closed under a stopping session
                        }
                    }
                    try {
                        Thread.sleep(1000L / fps)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                }
            }, "CameraStandInFrames").apply { isDaemon = true; start() }
        }

        fun stop() {
            running = false
            thread.interrupt()
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class CaptureSessionShadow : ShadowCameraCaptureSessionImpl() {
        private var pump: FramePump? = null

        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            pump?.stop()
            lastRequest = request
            pump = FramePump(request)
            return super.setRepeatingRequest(request, listener, handler)
        }

        @Implementation
        protected fun stopRepeating() {
            pump?.stop()
            pump = null
        }

        @Implementation
        protected fun abortCaptures() {
            stopRepeating()
        }

        @Implementation
        override fun close() {
            stopRepeating()
            super.close()
        }
    }

    /** Gives each image that the app reads one plane holding the next JPEG frame. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class SurfaceImageShadow : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject
        private lateinit var realImage: Any

        @Implementation
        protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
            val image = realImage as Image
            val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", true, realImage.javaClass.classLoader)
            val constructor = planeClass.getDeclaredConstructor(realImage.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
            constructor.isAccessible = true
            val planes = ReflectArray.newInstance(planeClass, 1)
            ReflectArray.set(planes, 0, constructor.newInstance(realImage, 0, 0, ByteBuffer.wrap(nextJpeg(image.width, image.height))))
            return planes
        }
    }
}
