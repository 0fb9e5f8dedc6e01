package com.galvavia.androidcctv

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.utils.Logger
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Fresh app state as MainNavigation sets it up. */
fun initApp() {
    ServiceStatusManager.reset()
    ConfigManager.initialize(app)
    Logger.init(app)
}

/** Changes the current config in place (not saved, no listener called). */
fun configure(change: (com.galvavia.androidcctv.models.CameraConfig) -> com.galvavia.androidcctv.models.CameraConfig) =
    ConfigManager.setConfig(change(ConfigManager.getConfig()))

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits (running the main looper) until the condition holds, up to timeoutMs. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}

/** A JPEG of the given size with a white block from x = blockX (so that two frames can differ). */
fun jpeg(width: Int, height: Int, blockX: Int = 0): ByteArray {
    val pixels = IntArray(width * height) { i -> if (i % width in blockX until blockX + width / 3) Color.WHITE else Color.DKGRAY }
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** This machine's LAN address that test.sh sets up (the server refuses loopback clients). */
val lanAddress: InetAddress
    get() = InetAddress.getByName(System.getProperty("lan.address").takeUnless { it.isNullOrBlank() }
        ?: error("lan.address is not set: run the tests with test.sh"))

class HttpAnswer(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
    val text get() = String(body)
}

/** Sends one HTTP request from and to the LAN address and reads the answer (bodyLimit bytes at most). */
fun http(port: Int, method: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap(),
         from: InetAddress = lanAddress, bodyLimit: Int = Int.MAX_VALUE): HttpAnswer {
    Socket().use { socket ->
        socket.bind(InetSocketAddress(from, 0))
        socket.connect(InetSocketAddress(lanAddress, port), 5000)
        socket.soTimeout = 5000
        val request = buildString {
            append("$method $path HTTP/1.1\r\nHost: camera\r\n")
            headers.forEach { (k, v) -> append("$k: $v\r\n") }
            if (body != null) append("Content-Length: ${body.toByteArray().size}\r\n")
            append("\r\n")
            if (body != null) append(body)
        }
        socket.getOutputStream().write(request.toByteArray())
        val input = socket.getInputStream()
        val status = readLine(input).split(" ")[1].toInt()
        val answerHeaders = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (out.size() < bodyLimit) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        return HttpAnswer(status, answerHeaders, out.toByteArray())
    }
}

private fun readLine(input: InputStream): String {
    val line = ByteArrayOutputStream()
    while (true) {
        val c = input.read()
        if (c < 0 || c == '\n'.code) break
        if (c != '\r'.code) line.write(c)
    }
    return line.toString()
}

/** Launches the app as the start command does: permissions granted, the camera stand-in registered. */
fun launchApp(): androidx.test.core.app.ActivityScenario<MainNavigation> {
    ServiceStatusManager.reset()
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS)
    com.galvavia.androidcctv.stubs.CameraDeviceStandIn.install(app)
    return androidx.test.core.app.ActivityScenario.launch(MainNavigation::class.java)
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.tap(text: String) {
    val node = onNode(androidx.compose.ui.test.hasText(text) and androidx.compose.ui.test.hasClickAction())
    try { node.performScrollTo() } catch (e: AssertionError) { }
    node.performClick()
}
