/*
 * Reads the first camera's characteristics through the camera2 CameraManager and turns them into
 * JSON arrays of JPEG output resolutions and target frame-rate ranges, plus an exposure
 * compensation minimum and maximum. loadCameraCapabilities drives the path: it picks the camera,
 * runs the three private loaders on the same characteristics, packs the results into CameraInfo
 * and can pass them to ConfigManager. Each loader catches its own exceptions and falls back to
 * fixed defaults, so a failure inside one loader still yields a complete CameraInfo.
 * getResolutionStrings reads back the resolution objects in the shape those loaders build.
 */
package com.galvavia.androidcctv.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.galvavia.androidcctv.config.ConfigManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera Capabilities Detector
 * Queries device camera capabilities and updates ConfigManager with real values
 */
object CameraCapabilities {
    
    /**
     * Camera information data class - holds all camera capabilities
     */
    data class CameraInfo(
        val supportedResolutions: JSONArray,
        val brightnessMin: Int,
        val brightnessMax: Int,
        val availableFpsRanges: JSONArray
    )
    
    /**
     * Load camera capabilities from device and optionally update ConfigManager
     * @param context Application context
     * @param updateConfig Whether to update ConfigManager (default true)
     * @return CameraInfo with all detected capabilities
     */
    fun loadCameraCapabilities(context: Context, updateConfig: Boolean = true): CameraInfo? {
        /**
         * Any exception outside the loaders, such as from the camera service or
         * getCameraCharacteristics, is logged and turned into a null result instead of
         * propagating.
         */
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraManager.cameraIdList
            
            // With no camera ids there is nothing to query, so null is returned early and
            // ConfigManager is not called.
            if (cameraIds.isEmpty()) {
                Logger.error("No camera available on this device")
                return null
            }
            
            // Use the first available camera
            val cameraId = cameraIds.first()
            // Characteristics are fetched once and shared by all three loaders below.
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            
            // 1. Load supported resolutions
            val resolutions = loadSupportedResolutions(characteristics)
            
            // 2. Load brightness range
            val (brightnessMin, brightnessMax) = loadBrightnessRange(characteristics)
            
            // 3. Load FPS ranges
            val fpsRanges = loadFpsRanges(characteristics)
            
            // The loader results go into CameraInfo unchanged, whether they are real values or
            // defaults. The same JSONArray objects are also the ones passed to ConfigManager.
            val cameraInfo = CameraInfo(resolutions, brightnessMin, brightnessMax, fpsRanges)
            
            // Update ConfigManager if requested
            if (updateConfig) {
                // Passing updateConfig = false lets a caller read capabilities without calling
                // ConfigManager at all.
                ConfigManager.updateSupportedCameraSettings(
                    context,
                    resolutions,
                    brightnessMin,
                    brightnessMax,
                    fpsRanges
                )
                Logger.info("Camera capabilities loaded and ConfigManager updated")
            }
            
            cameraInfo
        } catch (e: Exception) {
            Logger.error("Failed to load camera capabilities: ${e.message}", throwable = e)
            null
        }
    }
    
    /**
     * Load supported resolutions from camera characteristics
     * Returns JSONArray with resolution objects
     */
    private fun loadSupportedResolutions(characteristics: CameraCharacteristics): JSONArray {
        val resolutionsArray = JSONArray()
        
        try {
            val streamConfigMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            )
            
            // Only JPEG output sizes are listed. A null stream configuration map or a null size
            // list both collapse to an empty array, which takes the default path below.
            val outputSizes = streamConfigMap?.getOutputSizes(android.graphics.ImageFormat.JPEG) ?: emptyArray()
            
            if (outputSizes.isEmpty()) {
                Logger.warn("No output sizes available, using defaults")
                return getDefaultResolutions()
            }
            
            // Convert sizes to resolution strings and objects
            var resolutionString = ""
            // Each size becomes an object such as {"resolution": "1920x1080", "width": 1920,
            // "height": 1080}, kept in the order the camera reports the sizes.
            for (size in outputSizes) {
                val resolution = "${size.width}x${size.height}"
                val resObj = JSONObject().apply {
                    put("resolution", resolution)
                    put("width", size.width)
                    put("height", size.height)
                }
                resolutionsArray.put(resObj)
                resolutionString += "$resolution, "
            }
            
            Logger.debug("Loaded ${resolutionsArray.length()} supported resolutions: $resolutionString")
            return resolutionsArray
        } catch (e: Exception) {
            Logger.error("Error loading resolutions: ${e.message}", throwable = e)
            // An error here discards any sizes already added and returns the full default list
            // instead.
            return getDefaultResolutions()
        }
    }
    
    /**
     * Load brightness compensation range from camera characteristics
     * Returns Pair<min, max>
     */
    private fun loadBrightnessRange(characteristics: CameraCharacteristics): Pair<Int, Int> {
        return try {
            // The range is in exposure compensation steps, not a brightness scale. For example, a
            // camera reporting -12..12 yields Pair(-12, 12).
            val range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            
            if (range != null) {
                val min = range.lower
                val max = range.upper
                Logger.debug("Brightness range: $min to $max")
                Pair(min, max)
            } else {
                Logger.warn("Brightness range not available, using defaults")
                // This is the same fallback pair the catch branch returns, so callers always
                // receive some range.
                Pair(-6, 6)
            }
        } catch (e: Exception) {
            Logger.error("Error loading brightness range: ${e.message}", throwable = e)
            Pair(-6, 6)
        }
    }
    
    /**
     * Load FPS ranges from camera characteristics
     * Returns JSONArray with FPS range objects
     */
    private fun loadFpsRanges(characteristics: CameraCharacteristics): JSONArray {
        val fpsRangesArray = JSONArray()
        
        return try {
            // Each element is a Range<Int> of frames per second. A 15..30 range, for example,
            // becomes {"lower": 15, "upper": 30}.
            val fpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            
            if (fpsRange != null) {
                Logger.debug("Supported FPS ranges: ${fpsRange.size}")
                for ((index, range) in fpsRange.withIndex()) {
                    val jsonFpsRange = JSONObject().apply {
                        put("lower", range.lower)
                        put("upper", range.upper)
                    }
                    fpsRangesArray.put(jsonFpsRange)
                    Logger.debug("FPS range $index: ${range.lower} - ${range.upper}")
                }
                // A non-null but empty list of ranges yields an empty array here, not the
                // defaults.
                fpsRangesArray
            } else {
                Logger.warn("FPS ranges not available, using defaults")
                getDefaultFpsRanges()
            }
        } catch (e: Exception) {
            Logger.error("Error loading FPS ranges: ${e.message}", throwable = e)
            // If an exception occurs part-way through the loop, the ranges already added are
            // dropped and a fresh default array is returned.
            getDefaultFpsRanges()
        }
    }
    
    /**
     * Get default resolutions as JSONArray (fallback if camera query fails)
     */
    private fun getDefaultResolutions(): JSONArray {
        // Fallback sizes use the same object shape as the camera-derived entries, so consumers
        // such as getResolutionStrings handle both alike.
        val resolutions = listOf(
            Pair(640, 480),
            Pair(1280, 720),
            Pair(1920, 1080),
            Pair(3840, 2160)
        )
        
        val array = JSONArray()
        for ((width, height) in resolutions) {
            val resObj = JSONObject().apply {
                put("resolution", "${width}x${height}")
                put("width", width)
                put("height", height)
            }
            array.put(resObj)
        }
        return array
    }
    
    /**
     * Get default FPS ranges as JSONArray (fallback if camera query fails)
     */
    private fun getDefaultFpsRanges(): JSONArray {
        // Fallback ranges use the same lower/upper keys as loadFpsRanges.
        val ranges = listOf(
            Pair(15, 15),
            Pair(15, 30),
            Pair(30, 30)
        )
        
        val array = JSONArray()
        for ((lower, upper) in ranges) {
            val rangeObj = JSONObject().apply {
                put("lower", lower)
                put("upper", upper)
            }
            array.put(rangeObj)
        }
        return array
    }
    
    /**
     * Get human-readable resolution strings from JSONArray
     */
    fun getResolutionStrings(resolutionsArray: JSONArray): List<String> {
        val resolutions = mutableListOf<String>()
        // Every element must be an object with a "resolution" string, as built by
        // loadSupportedResolutions and getDefaultResolutions. Otherwise org.json throws a
        // JSONException, which is not caught here.
        for (i in 0 until resolutionsArray.length()) {
            val resObj = resolutionsArray.getJSONObject(i)
            resolutions.add(resObj.getString("resolution"))
        }
        // The list keeps the input order, and an empty array gives an empty list.
        return resolutions
    }
}
