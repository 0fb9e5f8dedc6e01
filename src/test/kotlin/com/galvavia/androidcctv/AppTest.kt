package com.galvavia.androidcctv

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.service.CameraStreamService
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.utils.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onNode(hasText(text, substring = true)).assertExists()

    @Test
    fun resourceIdsNameTheirResources() {
        val resources = app.resources
        assertEquals("Android CCTV", app.getString(R.string.app_name))
        assertEquals("mipmap/ic_launcher", resources.getResourceTypeName(R.mipmap.ic_launcher) + "/" + resources.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("drawable/qr_code_scanner_24px", resources.getResourceTypeName(R.drawable.qr_code_scanner_24px) + "/" + resources.getResourceEntryName(R.drawable.qr_code_scanner_24px))
        assertEquals(R.style.Theme_Camstream, app.applicationInfo.theme)
    }

    @Test
    fun eachDestinationOpensItsScreen() {
        launchApp()
        shows("Start web server")
        rule.tap("Hub")
        shows("Add camera")
        rule.tap("Preview")
        shows("Server: Stopped")
        rule.tap("Settings")
        shows("Scaling preset")
        rule.tap("Home")
        shows("Click to refresh")
    }

    @Test
    fun homeStartsAndStopsTheWebServer() {
        launchApp()
        rule.tap("Start web server")
        val start = shadowOf(app).nextStartedService
        assertEquals(CameraStreamService.ACTION_START_WEBSERVER, start.action)
        val service = Robolectric.buildService(CameraStreamService::class.java, start).create().startCommand(0, 1)
        val port = ConfigManager.getConfig().cameraSettings.port
        assertTrue(waitUntil { ServiceStatusManager.isServerRunning() })
        assertFalse(NetworkUtils.isPortAvailable(port))

        rule.tap("Stop web server")
        assertEquals(CameraStreamService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(ServiceStatusManager.isServerRunning())
        assertTrue(NetworkUtils.isPortAvailable(port))
    }

    @Test
    fun previewOverlayShowsTheServiceStatus() {
        launchApp()
        ServiceStatusManager.updateStreamingStatus(true)
        ServiceStatusManager.updateServerStatus(true)
        ServiceStatusManager.updateConnectedClients(2)
        ServiceStatusManager.updateError("Camera is not responding")
        rule.tap("Preview")
        shows("Streaming: Active")
        shows("Server: Running")
        shows("Clients: 2")
        shows("Camera is not responding")
    }
}
