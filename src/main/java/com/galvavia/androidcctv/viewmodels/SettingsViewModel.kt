/*
 * Backs a settings screen by exposing, as LiveData, the stored CameraConfig, the resolutions to
 * offer and the result of the last save. The config is read from ConfigManager on construction and
 * read again after each successful save. supportedResolutions has no value until
 * loadSupportedResolutions is called with a Context, and that method falls back to a fixed list
 * instead of failing outward. saveConfiguration builds a whole new CameraConfig from the form
 * values, hands it to ConfigManager, then reports through saveSuccess, with errorMessage carrying
 * the text on failure.
 */
package com.galvavia.androidcctv.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.utils.CameraCapabilities
import com.galvavia.androidcctv.utils.Logger
import org.json.JSONArray
import kotlin.math.max

class SettingsViewModel : ViewModel() {

    companion object {
        private const val TAG = "SettingsViewModel"
    }

    private val _currentConfig = MutableLiveData<CameraConfig>()
    val currentConfig: LiveData<CameraConfig> = _currentConfig

    private val _supportedResolutions = MutableLiveData<List<String>>()
    val supportedResolutions: LiveData<List<String>> = _supportedResolutions

    /**
     * Holds true after a successful save and false after a failed save or a reset. It has no value
     * until one of those happens.
     */
    private val _saveSuccess = MutableLiveData<Boolean>()
    val saveSuccess: LiveData<Boolean> = _saveSuccess

    // Error feedback LiveData
    private val _errorMessage = MutableLiveData<String>()
    /**
     * Set only by a failed save; errors while loading resolutions are logged but not posted here.
     */
    val errorMessage: LiveData<String> = _errorMessage

    init {
        loadConfiguration()
    }

    fun loadConfiguration() {
        _currentConfig.value = ConfigManager.getConfig()
        Logger.info("Loaded configuration: ${_currentConfig.value?.getSummary()}")
    }

    /**
     * Asks CameraCapabilities for the device's capabilities and turns their supported resolutions
     * into strings. A null result and a thrown exception both end with the same four-entry default
     * list, so observers receive a list on every path.
     */
    fun loadSupportedResolutions(context: Context) {
        try {
            val cameraCapabilities = CameraCapabilities.loadCameraCapabilities(context, true)
            if (cameraCapabilities != null) {
                val resolutions = CameraCapabilities.getResolutionStrings(cameraCapabilities.supportedResolutions)
                _supportedResolutions.value = resolutions
                Logger.debug("Loaded ${resolutions.size} supported camera resolutions")
                Logger.debug("Brightness range: ${cameraCapabilities.brightnessMin} - ${cameraCapabilities.brightnessMax}")
                Logger.debug("FPS ranges: ${cameraCapabilities.availableFpsRanges.length()} available")
            } else {
                // Fallback to default resolutions
                Logger.error("Failed to load camera capabilities, using defaults")
                val defaultResolutions = listOf("640x480", "1280x720", "1920x1080", "3840x2160")
                _supportedResolutions.value = defaultResolutions
            }
        } catch (e: Exception) {
            Logger.error("Failed to load camera characteristics: ${e.message}", throwable = e)
            val defaultResolutions = listOf("640x480", "1280x720", "1920x1080", "3840x2160")
            _supportedResolutions.value = defaultResolutions
        }
    }


    fun saveConfiguration(
        selectedResolution: String,
        quality: Int,
        frameRate: Int,
        cameraIp: String,
        port: Int,
        authEnabled: Boolean,
        username: String,
        password: String,
        bufferSize: Int,
        timeout: Int,
        autoReconnect: Boolean,
        enableAudio: Boolean,
        rotation: Int,
        brightness : Int,
        brightnessMin : Int,
        brightnessMax : Int,
        motionDetection: Boolean,
        motionSensitivity: Int,
        recordVideoAndAudio: Boolean,
        recordMinutesPerFile: Int,
        scalingQualityPreset: String = "MEDIUM"
    ) {

        try {
            // With no loaded config the save is skipped silently, and neither saveSuccess nor
            // errorMessage changes.
            if (_currentConfig.value == null) return

            // Parse resolution string back to width/height
            val resolutionParts = selectedResolution.split("x")
            // The resolution must be "WIDTHxHEIGHT": "1280x720" gives width 1280 and height 720,
            // so maxDimension is 1280. A string without an "x" fails at index 1, and a non-numeric
            // part fails in toInt; both land in the catch below.
            val width = resolutionParts[0].toInt()
            val height = resolutionParts[1].toInt()
            // Becomes customMaxDimension in the new config, where image scaling is always switched
            // on.
            val maxDimension = max(width,height)

            // These capabilities are used only for the FPS ranges; if they come back null, an
            // empty JSONArray is stored.
            val cameraCapabilities = CameraCapabilities.loadCameraCapabilities(ConfigManager.getApplicationContext(),false)
            // The stored resolution list comes from ConfigManager, not from the
            // supportedResolutions LiveData shown to the user.
            val availableResolutions = ConfigManager.getSupportedCameraResolutions()

            // Create updated config
            val newConfig = CameraConfig(
                cameraSettings = CameraConfig.CameraSettings(
                    ip = cameraIp,
                    port = port,
                    authEnabled = authEnabled,
                    username = username,
                    password = password,
                    supportedResolutions = availableResolutions,
                    brightnessMin = brightnessMin,
                    brightnessMax = brightnessMax,
                    brightnessValue = brightness,
                    availableFpsRanges = cameraCapabilities?.availableFpsRanges ?: JSONArray()
                ),
                videoSettings = CameraConfig.VideoSettings(
                    resolution = selectedResolution,
                    fps = frameRate,
                    enableImageScaling = true,
                    scalingQualityPreset = scalingQualityPreset,
                    customMaxDimension = maxDimension,
                    quality = quality,
                    recordVideo = recordVideoAndAudio,
                    recordAudio = recordVideoAndAudio,
                    motionDetection = motionDetection,
                    motionSensitivity = motionSensitivity,
                    recordMinutesPerFile = recordMinutesPerFile
                ),
                streamSettings = CameraConfig.StreamSettings(
                    bufferSize = bufferSize,
                    timeout = timeout
                ),
                advancedSettings = CameraConfig.AdvancedSettings(
                    autoReconnect = autoReconnect,
                    enableAudio = enableAudio,
                    rotation = rotation
                )
            )

            // recordVideo and recordAudio in videoSettings both follow recordVideoAndAudio.
            // enableAudio only sets advancedSettings.enableAudio.
            ConfigManager.updateConfig(newConfig)
            // currentConfig is re-read from ConfigManager.getConfig() rather than set to newConfig.
            loadConfiguration()

            Logger.info("Configuration saved: ${newConfig.getSummary()}")
            // Posted only after updateConfig and the reload return without throwing. Values such
            // as quality, frameRate and rotation are passed through with no range checks in this
            // method.
            _saveSuccess.value = true


        } catch (e: Exception) {
            // Any failure from parsing, capability loading or the ConfigManager calls ends here.
            // The message embeds the exception's text, which prints as "null" when the exception
            // has none.
            Logger.error("Failed to save configuration: ${e.message}", throwable = e)
            _errorMessage.value = "Failed to save settings: ${e.message}"
            _saveSuccess.value = false
        }
    }

    /**
     * Sets saveSuccess to false, the same value a failed save posts, so observers cannot tell a
     * reset from a failure by value alone.
     */
    fun resetSaveSuccess() {
        _saveSuccess.value = false
    }

}
