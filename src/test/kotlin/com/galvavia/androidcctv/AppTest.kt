package com.galvavia.androidcctv

import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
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
    fun homeStopsTheStreamAndTheWebServerKeepsRunning() {
        launchApp()
        rule.tap("Start streaming")
        val service = Robolectric.buildService(CameraStreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(waitUntil { ServiceStatusManager.isStreaming() })

        rule.tap("Stop streaming")
        val stop = shadowOf(app).nextStartedService
        assertEquals(CameraStreamService.ACTION_STOP_STREAMING, stop?.action)
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(ServiceStatusManager.isStreaming())
        assertTrue(ServiceStatusManager.isServerRunning())
        service.destroy()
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

    @Test
    fun previewReopensTheCameraOnResumeAndReleasesItWhenLeft() {
        fun cameraThreads() = Thread.getAllStackTraces().keys.filter { it.name == "CameraBackground" && it.isAlive }
        val earlier = cameraThreads()
        val scenario = launchApp()
        rule.tap("Preview")
        shows("Preview: Camera Ready")
        // The preview's surface, which stays available while the app is in the background.
        scenario.onActivity { activity ->
            val views = mutableListOf<View>(activity.window.decorView)
            while (views.isNotEmpty()) {
                val view = views.removeAt(0)
                if (view is TextureView) view.setSurfaceTexture(SurfaceTexture(0))
                if (view is ViewGroup) (0 until view.childCount).forEach { views += view.getChildAt(it) }
            }
        }
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(waitUntil { rule.onAllNodes(hasText("Preview: Preview Active", substring = true)).fetchSemanticsNodes().isNotEmpty() })

        rule.tap("Home")
        shows("Click to refresh")
        assertEquals(earlier, cameraThreads())
    }
}
