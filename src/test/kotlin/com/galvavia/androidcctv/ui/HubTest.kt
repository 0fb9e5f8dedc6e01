package com.galvavia.androidcctv.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galvavia.androidcctv.app
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.initApp
import com.galvavia.androidcctv.launchApp
import com.galvavia.androidcctv.models.HubConfig
import com.galvavia.androidcctv.tap
import com.galvavia.androidcctv.viewmodels.HubViewModel
import com.galvavia.androidcctv.waitUntil
import com.google.zxing.client.android.Intents
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun addingACameraListsAndSavesItAndDeleteRemovesIt() {
        launchApp()
        rule.tap("Hub")
        type("Camera name", "Front door")
        type("Camera URL", "http://user:pw@192.168.1.20:8081")
        rule.tap("Add")
        rule.onNode(hasText("Front door")).assertExists()
        for (cameras in listOf(ConfigManager.getAllCameras(), HubConfig.load(app).cameras)) {
            val camera = cameras.single()
            assertEquals(listOf("Front door", "192.168.1.20", "8081", "user", "pw", "true"),
                listOf(camera.name, camera.ip, camera.port, camera.username, camera.password, camera.authEnabled.toString()))
            assertTrue(camera.validateUrl())
        }
        rule.onNode(hasText("Camera URLs: [http://user:***@192.168.1.20:8081]", substring = true)).assertExists()
        ConfigManager.getAllCameras().single().run { getFullStreamUrl(); getFullThumbnailUrl() }

        rule.onNodeWithContentDescription("Menu of Front door").performClick()
        rule.tap("Delete")
        rule.onNode(hasText("Front door")).assertDoesNotExist()
        assertTrue(ConfigManager.getAllCameras().isEmpty())
        assertTrue(HubConfig.load(app).cameras.isEmpty())
        assertTrue(ShadowLog.getLogs().none { ":pw@" in it.msg })
    }

    @Test
    fun aScannedCodeFillsTheUrlField() {
        val scenario = launchApp()
        rule.tap("Hub")
        rule.tap("Scan QR")
        scenario.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intents.Scan.ACTION, scan.intent.action)
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "{\"url\":\"http://192.168.1.30:8080\"}"))
        }
        rule.onNode(hasSetTextAction() and hasText("http://192.168.1.30:8080")).assertExists()
    }

    @Test
    fun anInvalidUrlIsRefused() {
        launchApp()
        rule.tap("Hub")
        type("Camera URL", "ftp:cam")
        rule.tap("Add")
        rule.onNode(hasText("Invalid camera URL: ftp:cam")).assertExists()
        assertTrue(ConfigManager.getAllCameras().isEmpty())
    }

    @Test
    fun monitoringMarksCamerasOnlineOrOffline() {
        initApp()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        val closedPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            val template = HubConfig.ConnectedCamera()
            ConfigManager.addCamera(template.createNewCameraWithParsedUrl("answers", "http://u:secret@127.0.0.1:${server.address.port}"))
            ConfigManager.addCamera(template.copy(isOnline = true).createNewCameraWithParsedUrl("silent", "http://127.0.0.1:$closedPort"))
            HubViewModel().startMonitoringCameras()
            assertTrue(waitUntil {
                ConfigManager.getAllCameras().map { it.name to it.isOnline } == listOf("answers" to true, "silent" to false)
            })
            assertTrue(ShadowLog.getLogs().none { ":secret@" in it.msg })
        } finally {
            server.stop(0)
        }
    }
}
