package com.galvavia.androidcctv.config

import android.content.Context
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.models.HubConfig
import com.galvavia.androidcctv.models.HubConfig.ConnectedCamera
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.NetworkUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton class for managing and accessing the centralized camera configuration.
 * Provides thread-safe access to configuration values via StateFlow.
 */
object ConfigManager {

    private const val TAG = "ConfigManager"

    /**
     * Set by initialize(); any save before that throws UninitializedPropertyAccessException.
     */
    private lateinit var applicationContext: Context

    private var oldConfig: CameraConfig = CameraConfig()

    private var oldHubConfig: HubConfig = HubConfig()

    /**
     * The numeric codes let callers pass a result on as a plain Int.
     */
    enum class ConfigValidationResult(val code: Int) {
        VALID(0),
        INVALID_IP(1),
        INVALID_PORT(2),
        NO_RESOLUTIONS(3),
        INVALID_BRIGHTNESS(4),
        UNKNOWN_ERROR(99)
    }

    // Store the current configuration as a StateFlow
    private val _currentConfig = MutableStateFlow(CameraConfig())

    // Make the configuration accessible to other components in a read-only fashion
    val currentConfig: StateFlow<CameraConfig> = _currentConfig.asStateFlow()

    // Hub configuration state management
    private val _hubConfig = MutableStateFlow(HubConfig())
    val hubConfig: StateFlow<HubConfig> = _hubConfig.asStateFlow()

    // Change listener interface
    fun interface ConfigChangeListener {
        fun onConfigChanged(config: CameraConfig)
    }

    fun interface HubConfigChangeListener {
        fun onHubConfigChanged(hubConfig: HubConfig)
    }

    // Registered listeners for config changes
    private val changeListeners = mutableSetOf<ConfigChangeListener>()
    private val hubConfigChangeListeners = mutableSetOf<HubConfigChangeListener>()

    /**
     * Register a listener for configuration changes
     */
    fun addConfigChangeListener(listener: ConfigChangeListener) {
        changeListeners.add(listener)
        Logger.debug("Config change listener added. Total listeners: ${changeListeners.size}")
    }

    /**
     * Remove a previously registered configuration change listener
     */
    fun removeConfigChangeListener(listener: ConfigChangeListener) {
        changeListeners.remove(listener)
        Logger.debug("Config change listener removed. Total listeners: ${changeListeners.size}")
    }

    fun addHubConfigChangeListener(listener: HubConfigChangeListener) {
        hubConfigChangeListeners.add(listener)
        Logger.debug("Hub config change listener added. Total listeners: ${hubConfigChangeListeners.size}")
    }

    fun removeHubConfigChangeListener(listener: HubConfigChangeListener) {
        hubConfigChangeListeners.remove(listener)
        Logger.debug("Hub config change listener removed. Total listeners: ${hubConfigChangeListeners.size}")
    }

    /**
     * Check the camera configuration for a missing IP and out-of-range values
     */
    fun validateConfig(config: CameraConfig = getConfig()): ConfigValidationResult {
        // Checks run in a fixed order and the first failure wins, so a config with several
        // problems reports only the earliest one.
        if (config.cameraSettings.ip.isBlank()) {
            if (NetworkUtils.isValidIpAddress(config.cameraSettings.ip)) {
                Logger.debug("Camera IP is valid: ${config.cameraSettings.ip}")
            } else {
                Logger.error("Camera IP is invalid: ${config.cameraSettings.ip}")
            }
            return ConfigValidationResult.INVALID_IP
        }

        // Port 0 and anything above 65535 are rejected.
        if (config.cameraSettings.port !in 1..65535) {
            return ConfigValidationResult.INVALID_PORT
        }

        // An empty resolutions array means the camera characteristics were not loaded yet.
        if (config.cameraSettings.supportedResolutions.length() == 0) {
            return ConfigValidationResult.NO_RESOLUTIONS
        }

        // VALID needs both limits non-zero and the value inside them, ends included. For example,
        // min 1, max 10 and value 10 pass, while max 0 fails whatever the value.
        if (config.cameraSettings.brightnessMax != 0 &&
            config.cameraSettings.brightnessMin != 0 &&
            config.cameraSettings.brightnessValue >= config.cameraSettings.brightnessMin &&
            config.cameraSettings.brightnessValue <= config.cameraSettings.brightnessMax
        ) {
            return ConfigValidationResult.VALID
        }
        return ConfigValidationResult.INVALID_BRIGHTNESS
    }

    /**
     * Initialize the config manager with application context
     */
    fun initialize(context: Context) {
        // Keeps the application context rather than the caller's, so this singleton does not hold
        // on to a short-lived context.
        applicationContext = context.applicationContext
        // Load saved configuration during initialization
        val config = CameraConfig.load(applicationContext)
        _currentConfig.value = config
        Logger.info("ConfigManager initialized with: ${config.getSummary()}")

        // Load hub configuration during initialization
        val hubConfig = HubConfig.load(applicationContext)
        _hubConfig.value = hubConfig
        Logger.info("HubConfig initialized with: ${hubConfig.getSummary()}")
    }


    /**
     * Compare two CameraConfig objects and return a JSONObject with the differences
     * @param oldConfig The previous configuration
     * @param newConfig The new configuration
     * @return A JSONObject containing only the settings that changed
     */

    fun getConfigDifferences(oldConfig: CameraConfig, newConfig: CameraConfig): JSONObject {
        // Only groups with at least one changed field appear. For example, a port change from 554
        // to 8554 gives {"cameraSettings":{"port":{"old":554,"new":8554}}}.
        val differences = JSONObject()

        // Compare each top-level category
        val cameraSettingsDiff =
            compareNestedSettings(oldConfig.cameraSettings, newConfig.cameraSettings, "cameraSettings")
        if (cameraSettingsDiff.length() > 0) {
            differences.put("cameraSettings", cameraSettingsDiff)
        }

        val videoSettingsDiff =
            compareNestedSettings(oldConfig.videoSettings, newConfig.videoSettings, "videoSettings")
        if (videoSettingsDiff.length() > 0) {
            differences.put("videoSettings", videoSettingsDiff)
        }

        val streamSettingsDiff =
            compareNestedSettings(oldConfig.streamSettings, newConfig.streamSettings, "streamSettings")
        if (streamSettingsDiff.length() > 0) {
            differences.put("streamSettings", streamSettingsDiff)
        }

        val advancedSettingsDiff =
            compareNestedSettings(oldConfig.advancedSettings, newConfig.advancedSettings, "advancedSettings")
        if (advancedSettingsDiff.length() > 0) {
            differences.put("advancedSettings", advancedSettingsDiff)
        }

        Logger.debug("Found ${differences.length()} setting groups with differences")
        return differences
    }

    /**
     * Compare objects of the same nested settings type using reflection
     */
    private fun <T : Any> compareNestedSettings(oldSettings: T, newSettings: T, settingsName: String): JSONObject {
        val differences = JSONObject()

        // Properties come from the runtime class of oldSettings, so both arguments are expected to
        // be the same concrete type.
        val kClass = oldSettings::class
        val properties = kClass.memberProperties

        for (member in properties) {
            @Suppress("UNCHECKED_CAST")
            val property = member as KProperty1<T, Any?>
            val oldValue = property.get(oldSettings)
            val newValue = property.get(newSettings)

            // Special handling for JSONArray and JSONObject
            val areEqual = when {
                // JSON containers are compared by content because their equals() does not compare
                // contents.
                oldValue is JSONArray && newValue is JSONArray -> compareJSONArrays(oldValue, newValue)
                oldValue is JSONObject && newValue is JSONObject -> compareJSONObjects(oldValue, newValue)
                else -> oldValue == newValue
            }

            if (!areEqual) {
                differences.put(
                    property.name, JSONObject().apply {
                        // org.json's put() with a null value removes the key, so a change from or
                        // to null shows only one of "old" and "new".
                        put("old", oldValue)
                        put("new", newValue)
                    })

                Logger.debug("${settingsName}.${property.name} changed: $oldValue -> $newValue")
            }
        }

        return differences
    }

    /**
     * Compare two JSONArray objects element by element
     */
    private fun compareJSONArrays(arr1: JSONArray, arr2: JSONArray): Boolean {
        // Different lengths end the comparison early; after that, elements must match in the same
        // order.
        if (arr1.length() != arr2.length()) {
            return false
        }

        for (i in 0 until arr1.length()) {
            val val1 = arr1.opt(i)
            val val2 = arr2.opt(i)

            // Recursively compare if they are JSONObjects or JSONArrays
            val areEqual = when {
                val1 is JSONObject && val2 is JSONObject -> compareJSONObjects(val1, val2)
                val1 is JSONArray && val2 is JSONArray -> compareJSONArrays(val1, val2)
                else -> val1 == val2
            }

            if (!areEqual) {
                return false
            }
        }
        return true
    }

    /**
     * Compare two JSONObject objects key by key
     */
    private fun compareJSONObjects(obj1: JSONObject, obj2: JSONObject): Boolean {
        // Equal sizes plus every key of obj1 being in obj2 means both objects have the same key
        // set.
        if (obj1.length() != obj2.length()) {
            return false
        }

        val keys1 = obj1.keys()
        while (keys1.hasNext()) {
            val key = keys1.next()
            if (!obj2.has(key)) {
                return false
            }

            val val1 = obj1.opt(key)
            val val2 = obj2.opt(key)

            // Recursively compare if they are JSONObjects or JSONArrays
            val areEqual = when {
                val1 is JSONObject && val2 is JSONObject -> compareJSONObjects(val1, val2)
                val1 is JSONArray && val2 is JSONArray -> compareJSONArrays(val1, val2)
                else -> val1 == val2
            }

            if (!areEqual) {
                return false
            }
        }
        return true
    }

    /**
     * Empty resolutions count as not loaded.
     */
    fun isCameraCharacteristicsLoaded(conf: CameraConfig = _currentConfig.value): Boolean {
        return conf.cameraSettings.supportedResolutions.length() > 0
    }

    fun getConfig(): CameraConfig {
        return _currentConfig.value
    }

    /**
     * Replaces the state only. Nothing is saved and no listener is called.
     */
    fun setConfig(curConfig: CameraConfig) {
        _currentConfig.value = curConfig
    }

    /**
     * Replace the configuration, save it and notify listeners if anything changed
     * @param newConfig New CameraConfig to be used
     */
    fun updateConfig(newConfig: CameraConfig) {
        // Snapshot of the state before the change; the diff below is taken against it.
        oldConfig = getConfig().copy()

        val differences = getConfigDifferences(oldConfig, newConfig)
        if (differences.length() > 0) {
            // Notify listeners of the new configuration
            for (listener in changeListeners) {
                try {
                    listener.onConfigChanged(newConfig)
                } catch (e: Exception) {
                    // A failing listener is logged and skipped so the rest are still notified and
                    // the new config is still stored.
                    Logger.error("Error notifying config change listener: ${e.message}", throwable = e)
                }
            }
            // A copy is stored, so the caller's instance and the StateFlow value are separate
            // objects at the top level.
            _currentConfig.value = newConfig.copy()
            // Save the updated configuration
            _currentConfig.value.save(applicationContext)

            val newdifferences = getConfigDifferences(oldConfig, newConfig)
            Logger.json(newdifferences, "Configuration updated. Differences in new config:")
            oldConfig = _currentConfig.value.copy()
        } else {
            Logger.debug("Configuration unchanged, no listeners notified.")
        }
    }

    fun getApplicationContext(): Context {
        return this.applicationContext
    }

    /**
     * Builds a new instance of the data class from the property values of 'other'.
     */
    private inline fun <reified T : Any> mergeDataClasses(current: T, other: T): T {
        val kClass = T::class
        val constructor = kClass.primaryConstructor
            ?: throw IllegalArgumentException("${T::class.simpleName} must have a primary constructor")

        // Create a map of parameter to value, skipping unnamed parameters
        val args = mutableMapOf<KParameter, Any?>()
        for (param in constructor.parameters) {
            val name = param.name ?: continue
            val prop = kClass.memberProperties.find { it.name == name }
            args[param] = prop?.get(other)
        }

        return constructor.callBy(args)
    }

    fun getSupportedCameraResolutions(): JSONArray {
        return currentConfig.value.cameraSettings.supportedResolutions
    }


    /**
     * fpsRanges defaults to an empty array, so callers that omit it clear the stored fps ranges.
     * The resolutions array is stored as passed, not copied.
     */
    fun updateSupportedCameraSettings(
        context: Context,
        resolutions: JSONArray,
        brightnessMin: Int,
        brightnessMax: Int,
        fpsRanges: JSONArray = JSONArray(),
    ) {
        val curConfig = getConfig()
        val updatedCameraSettings: CameraConfig.CameraSettings = curConfig.cameraSettings.copy(
            supportedResolutions = resolutions,
            brightnessMin = brightnessMin,
            brightnessMax = brightnessMax,
            availableFpsRanges = fpsRanges
        )

        val newConfig = curConfig.copy(cameraSettings = updatedCameraSettings)

        updateConfig(newConfig)
    }

    /**
     * Updates the supported resolutions for the current camera configuration and saves it.
     * Deep copies the JSONArray to avoid mutation issues.
     * @param resolutions JSONArray object containing the resolutions to set.
     */
    fun updateSupportedCameraSettings(
        context: Context,
        resolutions: JSONArray,
        minBrightness: Int,
        maxBrightness: Int
    ) {
        val curConfig = getConfig()

        val newConfig = curConfig.copy(
            cameraSettings = curConfig.cameraSettings.copy(
                supportedResolutions = JSONArray(resolutions.toString()),
                brightnessMin = minBrightness,
                brightnessMax = maxBrightness
            )
        )

        updateConfig(newConfig)
    }

    /**
     * Updates the supported resolutions for the current camera configuration and saves it.
     * Deep copies the JSONArray to avoid mutation issues.
     * @param resolutions JSONArray object containing the resolutions to set.
     */
    fun updateSupportedCameraSettings(
        context: Context,
        resolutions: JSONArray,
        brightness: CameraConfig.Brightness
    ) {
        val curConfig = getConfig()

        val newConfig = curConfig.copy(
            cameraSettings = curConfig.cameraSettings.copy(
                supportedResolutions = JSONArray(resolutions.toString()),
                brightnessMin = brightness.min,
                brightnessMax = brightness.max
            )
        )

        updateConfig(newConfig)
    }


    fun getSupportedCameraBrightness(): CameraConfig.Brightness {
        val minBright: Int = currentConfig.value.cameraSettings.brightnessMin
        val maxBright: Int = currentConfig.value.cameraSettings.brightnessMax

        // A maximum of 0 is treated as brightness limits not loaded yet; the values are still
        // returned.
        if (maxBright == 0) {
            Logger.error("Camera Brightness values have not been loaded!!!")
        }

        return CameraConfig.Brightness(minBright, maxBright)
    }

    /**
     * Get the current hub configuration
     */
    @JvmName("getHubConfigValue")
    fun getHubConfig(): HubConfig {
        return _hubConfig.value
    }

    /**
     * Update the entire hub configuration
     */
    fun updateHubConfig(newHubConfig: HubConfig) {
        val oldConfig = _hubConfig.value

        // Only update if values actually changed
        if (oldConfig == newHubConfig) {
            Logger.debug("Hub configuration unchanged, no listeners notified.")
            return
        }

        _hubConfig.value = newHubConfig
        // Saved before listeners run, so a listener that throws does not stop the change from
        // being stored.
        newHubConfig.save(applicationContext)

        // Notify all registered listeners
        hubConfigChangeListeners.forEach { listener ->
            try {
                listener.onHubConfigChanged(newHubConfig)
            } catch (e: Exception) {
                Logger.error("Error notifying hub config change listener: ${e.message}", throwable = e)
            }
        }

        Logger.info("Hub configuration updated: ${newHubConfig.getSummary()}")
    }

    /**
     * Add a new camera to the hub
     */
    fun addCamera(camera: ConnectedCamera) {
        val currentConfig = _hubConfig.value
        val updatedConfig = currentConfig.addCamera(camera)
        updateHubConfig(updatedConfig)

        Logger.info("Camera added: ${camera.name} (${camera.maskedUrl()})")
    }

    /**
     * Remove a camera from the hub by ID
     */
    fun removeCamera(cameraId: String) {
        val currentConfig = _hubConfig.value
        // Looked up before removal so the log line can still show the camera's name.
        val camera = currentConfig.getCameraById(cameraId)
        val updatedConfig = currentConfig.removeCamera(cameraId)
        updateHubConfig(updatedConfig)

        Logger.info("Camera removed: ${camera?.name ?: cameraId}")
    }

    /**
     * Update a camera in the hub
     */
    fun updateCamera(cameraId: String, updatedCamera: ConnectedCamera) {
        val currentConfig = _hubConfig.value
        val newConfig = currentConfig.updateCamera(cameraId, updatedCamera)
        updateHubConfig(newConfig)

        Logger.debug("Camera updated: ${updatedCamera.name}")
    }

    /**
     * Get camera by ID
     */
    fun getCameraById(cameraId: String): ConnectedCamera? {
        return _hubConfig.value.getCameraById(cameraId)
    }

    /**
     * Only the StateFlow is updated. The status is not saved and hub listeners are not called, so
     * it is runtime state only. An unknown id leaves the camera list unchanged.
     */
    fun updateCameraStatus(cameraId: String, isOnline: Boolean) {
        val currentConfig = _hubConfig.value
        val updatedCameras = currentConfig.cameras.map { camera ->
            if (camera.id == cameraId) {
                Logger.info("Camera ${camera.name} is now ${if (isOnline) "online" else "offline"}")
                camera.copy(isOnline = isOnline)
            } else {
                camera
            }
        }
        Logger.debug("Camera status updated for ID: $cameraId to isOnline=$isOnline")
        _hubConfig.value = currentConfig.copy(cameras = updatedCameras)
    }

    /**
     * Get all cameras in the hub
     */
    fun getAllCameras(): List<ConnectedCamera> {
        return _hubConfig.value.cameras
    }

    /**
     * Get online cameras only
     */
    fun getOnlineCameras(): List<ConnectedCamera> {
        return _hubConfig.value.getOnlineCameras()
    }

    /**
     * Get offline cameras only
     */
    fun getOfflineCameras(): List<ConnectedCamera> {
        return _hubConfig.value.getOfflineCameras()
    }

    /**
     * Get camera count
     */
    fun getCameraCount(): Int {
        return _hubConfig.value.cameras.size
    }

    /**
     * Get online camera count
     */
    fun getOnlineCameraCount(): Int {
        return _hubConfig.value.getOnlineCameras().size
    }

    /**
     * Clear all cameras from hub
     */
    fun clearAllCameras() {
        // Replaces the whole hub config with defaults, so any hub setting besides the camera list
        // is reset as well.
        val emptyConfig = HubConfig()
        updateHubConfig(emptyConfig)

        Logger.info("All cameras cleared from hub")
    }
}
