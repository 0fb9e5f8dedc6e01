/*
 * Checks that settings saved through SettingsViewModel, whether called directly or driven through
 * the Compose settings screen, land both in ConfigManager's in-memory config and in the config
 * that CameraConfig.load reads back, and that a malformed resolution stores nothing. Each test
 * starts the app afresh with initApp or launchApp. Tests needing a camera rely on
 * CameraDeviceStandIn, whose three AE fps ranges and lastRequest the assertions read. The last
 * test runs CameraStreamService under Robolectric and watches the repeating capture request change
 * after a save.
 */
package com.galvavia.androidcctv.ui

import android.hardware.camera2.CaptureRequest
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.galvavia.androidcctv.app
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.initApp
import com.galvavia.androidcctv.launchApp
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.service.CameraStreamService
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.stubs.CameraDeviceStandIn
import com.galvavia.androidcctv.tap
import com.galvavia.androidcctv.viewmodels.SettingsViewModel
import com.galvavia.androidcctv.waitUntil
import org.json.JSONArray
import org.json.JSONObject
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
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Fills every saveConfiguration argument with fixed values so a test varies only resolution,
     * quality or port; the expected config in savingStoresEveryValueUnderItsField mirrors these
     * values.
     */
    private fun SettingsViewModel.save(resolution: String = "1920x1080", quality: Int = 85, port: Int = 8181) = saveConfiguration(
        selectedResolution = resolution, quality = quality, frameRate = 30, cameraIp = "192.168.0.5", port = port,
        authEnabled = true, username = "admin", password = "secret", bufferSize = 5, timeout = 20,
        autoReconnect = false, enableAudio = true, rotation = 180, brightness = 2, brightnessMin = -8, brightnessMax = 8,
        motionDetection = true, motionSensitivity = 70, recordVideoAndAudio = true, recordMinutesPerFile = 15,
        scalingQualityPreset = "HIGH"
    )

    @Test
    fun savingStoresEveryValueUnderItsField() {
        initApp()
        CameraDeviceStandIn.install(app)
        val viewModel = SettingsViewModel()
        viewModel.save()
        assertEquals(true, viewModel.saveSuccess.value)
        // Both the cached config and the one reloaded from storage must match, so a save that only
        // updated memory would fail here.
        for (config in listOf(ConfigManager.getConfig(), CameraConfig.load(app))) {
            val expected = CameraConfig(
                CameraConfig.CameraSettings("192.168.0.5", 8181, true, "admin", "secret", JSONArray(), -8, 8, 2, JSONArray()),
                CameraConfig.VideoSettings("1920x1080", 1280, 720, 30, true, "HIGH", 1920, 85, true, true, true, 70, 15),
                CameraConfig.StreamSettings("mjpeg", 5, 20, false),
                CameraConfig.AdvancedSettings(false, true, 180)
            )
            // Video settings are compared as their JSON text, so only the fields that toJSONString
            // writes take part.
            assertEquals(JSONObject(expected.toJSONString()).getJSONObject("video").toString(),
                JSONObject(config.toJSONString()).getJSONObject("video").toString())
            assertEquals(expected.streamSettings, config.streamSettings)
            assertEquals(expected.advancedSettings, config.advancedSettings)
            assertEquals(expected.cameraSettings.copy(availableFpsRanges = config.cameraSettings.availableFpsRanges),
                config.cameraSettings)
            assertEquals(3, config.cameraSettings.availableFpsRanges.length())
        }
    }

    @Test
    fun aResolutionWithoutHeightIsRefused() {
        initApp()
        val viewModel = SettingsViewModel()
        // "1280" has no "x" and no height part.
        viewModel.save(resolution = "1280")
        assertEquals(false, viewModel.saveSuccess.value)
        assertTrue(viewModel.errorMessage.value!!.startsWith("Failed to save settings"))
        // The port reads 8080 rather than the 8181 this save would write, so the refused save
        // stored nothing.
        assertEquals(8080, ConfigManager.getConfig().cameraSettings.port)
    }

    @Test
    fun supportedCameraSettingsKeepTheFpsRanges() {
        initApp()
        val ranges = JSONArray().put(JSONObject().put("lower", 15).put("upper", 30))
        ConfigManager.updateSupportedCameraSettings(app, JSONArray().put(JSONObject().put("resolution", "640x480")), -4, 4, ranges)
        // Compared as JSON text, which checks both the contents and the order of the ranges.
        assertEquals(ranges.toString(), ConfigManager.getConfig().cameraSettings.availableFpsRanges.toString())
        assertEquals(ranges.toString(), CameraConfig.load(app).cameraSettings.availableFpsRanges.toString())
    }

    @Test
    fun theSettingsScreenSavesPortAndResolution() {
        launchApp()
        rule.tap("Settings")
        // The Port field may lie below the visible area, so it is scrolled into view before its
        // text is replaced.
        rule.onNode(hasSetTextAction() and hasText("Port")).apply { performScrollTo() }.performTextReplacement("8282")
        // The resolution control shows the current value, 1280x720, and tapping it opens the
        // choices.
        rule.tap("Resolution: 1280x720")
        rule.tap("1920x1080")
        rule.tap("Save")
        rule.onNode(hasText("Settings saved")).assertExists()
        for (config in listOf(ConfigManager.getConfig(), CameraConfig.load(app))) {
            assertEquals(8282, config.cameraSettings.port)
            assertEquals("1920x1080", config.videoSettings.resolution)
        }
    }

    @Test
    fun aSavedChangeRestartsTheStreamingCamera() {
        launchApp()
        // startCommand(0, 1) delivers ACTION_START_STREAMING the way a first start would.
        val service = Robolectric.buildService(CameraStreamService::class.java, Intent(CameraStreamService.ACTION_START_STREAMING))
            .create().startCommand(0, 1)
        try {
            assertTrue(waitUntil { ServiceStatusManager.isStreaming() && CameraDeviceStandIn.lastRequest != null })
            // JPEG_QUALITY is a Byte key, hence 100.toByte().
            assertEquals(100.toByte(), CameraDeviceStandIn.lastRequest!!.get(CaptureRequest.JPEG_QUALITY))
            // Passes the current port so the port stays the same while the JPEG quality changes.
            SettingsViewModel().save(quality = 60, port = ConfigManager.getConfig().cameraSettings.port)
            // Quality 60 can only appear in a new repeating request, so this shows the save
            // restarted the capture.
            assertTrue(waitUntil { CameraDeviceStandIn.lastRequest!!.get(CaptureRequest.JPEG_QUALITY) == 60.toByte() })
            assertTrue(ServiceStatusManager.isStreaming())
        } finally {
            // Destroyed in finally so the service's threads stop even when an assertion fails.
            service.destroy()
        }
        // Destroying the service also leaves the web server stopped.
        assertFalse(ServiceStatusManager.isServerRunning())
    }
}
