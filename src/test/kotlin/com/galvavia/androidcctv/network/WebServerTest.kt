package com.galvavia.androidcctv.network

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import com.galvavia.androidcctv.app
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.configure
import com.galvavia.androidcctv.http
import com.galvavia.androidcctv.idleMain
import com.galvavia.androidcctv.initApp
import com.galvavia.androidcctv.jpeg
import com.galvavia.androidcctv.lanAddress
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.service.CameraStreamService
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.stubs.CameraDeviceStandIn
import com.galvavia.androidcctv.waitUntil
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The HTTP routes, over real sockets from this machine's LAN address, as CameraStreamService runs them. */
@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var controller: ServiceController<CameraStreamService>
    private val service get() = controller.get()

    @Before
    fun setUp() {
        initApp()
        configure { it.copy(cameraSettings = it.cameraSettings.copy(port = port)) }
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    private fun start(action: String) {
        controller = Robolectric.buildService(CameraStreamService::class.java, Intent(action)).create().startCommand(0, 1)
        assertTrue(waitUntil { ServiceStatusManager.isServerRunning() })
    }

    private fun streamPart(frameSize: Int) = http(port, "GET", "/stream", bodyLimit = frameSize + 100)

    @Test
    fun rootServesTheDashboard() {
        start(CameraStreamService.ACTION_START_WEBSERVER)
        val answer = http(port, "GET", "/")
        assertEquals(200, answer.status)
        assertEquals("text/html", answer.headers["content-type"])
        assertEquals(String(app.assets.open("web/index.html").readBytes()), answer.text)
        assertEquals(404, http(port, "GET", "/missing.css").status)
    }

    @Test
    fun streamSendsTheLastFrameAsAMultipartPart() {
        start(CameraStreamService.ACTION_START_WEBSERVER)
        val frame = jpeg(64, 48)
        service.onFrameAvailable(frame)
        val answer = streamPart(frame.size)
        assertEquals("multipart/x-mixed-replace; boundary=frame", answer.headers["content-type"])
        val head = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n"
        assertEquals(head, String(answer.body, 0, head.length))
        assertArrayEquals(frame, answer.body.copyOfRange(head.length, head.length + frame.size))
    }

    @Test
    fun thumbnailIsMissingUntilAPreviewFrameArrives() {
        start(CameraStreamService.ACTION_START_WEBSERVER)
        assertEquals(404, http(port, "GET", "/thumbnail").status)
        val thumbnail = jpeg(32, 24)
        service.onThumbnailAvailable(thumbnail)
        val answer = http(port, "GET", "/thumbnail")
        assertEquals("image/jpeg", answer.headers["content-type"])
        assertArrayEquals(thumbnail, answer.body)
    }

    @Test
    fun configIsInvalidUntilTheCameraResolutionsAreLoaded() {
        start(CameraStreamService.ACTION_START_WEBSERVER)
        val before = JSONObject(http(port, "GET", "/api/config").text)
        assertEquals("Configuration is invalid!", before.getString("message"))
        assertEquals(ConfigManager.ConfigValidationResult.NO_RESOLUTIONS.code, before.getInt("code"))

        ConfigManager.updateSupportedCameraSettings(app, JSONArray().put(JSONObject().put("resolution", "640x480")), -6, 6)
        val after = JSONObject(http(port, "GET", "/api/config").text)
        assertEquals(0, after.getInt("code"))
        assertEquals(port, after.getJSONObject("config").getJSONObject("camera").getInt("port"))
    }

    @Test
    fun postedConfigIsStoredSavedAndAnnounced() {
        start(CameraStreamService.ACTION_START_WEBSERVER)
        val announced = mutableListOf<CameraConfig>()
        val listener = ConfigManager.ConfigChangeListener { announced += it }
        ConfigManager.addConfigChangeListener(listener)
        try {
            val config = ConfigManager.getConfig()
            // A non-ASCII name makes the body's byte count larger than its character count.
            val posted = config.copy(cameraSettings = config.cameraSettings.copy(port = 9191, username = "Jürgen")).toJSONString()
            val answer = JSONObject(http(port, "POST", "/api/config", body = posted).text)
            assertEquals("success", answer.getString("status"))
        } finally {
            ConfigManager.removeConfigChangeListener(listener)
        }
        assertEquals(9191 to "Jürgen", ConfigManager.getConfig().cameraSettings.run { port to username })
        assertEquals(9191, CameraConfig.load(app).cameraSettings.port)
        assertEquals(listOf(9191), announced.map { it.cameraSettings.port })
    }

    @Test
    fun withAuthenticationOnlyTheRightCredentialsPass() {
        configure { it.copy(cameraSettings = it.cameraSettings.copy(authEnabled = true, username = "admin", password = "secret")) }
        start(CameraStreamService.ACTION_START_WEBSERVER)
        fun basic(credentials: String) = mapOf("Authorization" to "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP))
        assertEquals(401, http(port, "GET", "/").status)
        assertEquals(401, http(port, "GET", "/", headers = basic("admin:wrong")).status)
        assertEquals(200, http(port, "GET", "/", headers = basic("admin:secret")).status)
    }

    @Test
    fun aLoopbackClientGetsNoAnswer() {
        start(CameraStreamService.ACTION_START_WEBSERVER)
        Socket().use { socket ->
            socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000)
            socket.soTimeout = 1500
            socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".toByteArray())
            val answered = try { socket.getInputStream().read() >= 0 } catch (e: SocketTimeoutException) { false }
            assertFalse(answered)
        }
        assertEquals(200, http(port, "GET", "/").status)
    }

    @Test
    fun streamingServesTheCameraFramesAndTheNotificationStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraDeviceStandIn.install(app)
        // Recording reports its start after the service has set its streaming flag, so the
        // notification posted then is built while streaming.
        configure { it.copy(videoSettings = it.videoSettings.copy(recordVideo = true)) }
        start(CameraStreamService.ACTION_START_STREAMING)
        assertTrue(waitUntil { ServiceStatusManager.isStreaming() })

        val answer = streamPart(400_000)
        val frameStart = String(answer.body, 0, 200, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
        val frame = BitmapFactory.decodeByteArray(answer.body, frameStart, answer.body.size - frameStart)
        assertEquals(1280 to 720, frame.width to frame.height)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(waitUntil { notifications.getNotification(1)?.actions?.isNotEmpty() == true })
        val stop = notifications.getNotification(1).actions[0]
        assertEquals("Stop Streaming", stop.title)
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(ServiceStatusManager.isStreaming())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aStopWhileTheCameraRestartsAfterAConfigChangeLeavesItClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraDeviceStandIn.install(app)
        start(CameraStreamService.ACTION_START_STREAMING)
        assertTrue(waitUntil { ServiceStatusManager.serviceStatus.value.cameraState == ServiceStatusManager.CameraState.OPEN })
        val config = ConfigManager.getConfig()
        ConfigManager.updateConfig(config.copy(videoSettings = config.videoSettings.copy(fps = 30)))
        controller.withIntent(Intent(CameraStreamService.ACTION_STOP_STREAMING)).startCommand(0, 2)
        Thread.sleep(1000)
        idleMain()
        assertEquals(ServiceStatusManager.CameraState.CLOSED, ServiceStatusManager.serviceStatus.value.cameraState)
        assertTrue(ServiceStatusManager.isServerRunning())
    }
}
