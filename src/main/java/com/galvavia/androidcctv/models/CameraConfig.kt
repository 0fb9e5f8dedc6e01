/*
 * CameraConfig groups four settings sections and stores them as one JSON string in the
 * "camera_config" SharedPreferences file under the "config_json" key, the same pair that load
 * reads. save serializes through toJSONString, which turns each section into a JSON object by
 * reflecting over its member properties. load passes the stored string to fromJson, which rebuilds
 * each section through its primary constructor with callBy, so keys missing from the JSON take the
 * constructor defaults. A missing entry or any parse failure yields a default configuration
 * instead of an exception.
 */
package com.galvavia.androidcctv.models

import android.content.Context
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.utils.ImageScaler
import com.galvavia.androidcctv.utils.Logger
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera configuration data model
 */
data class CameraConfig(
    val cameraSettings : CameraSettings = CameraSettings(),
    val videoSettings: VideoSettings = VideoSettings(),
    val streamSettings: StreamSettings = StreamSettings(),
    val advancedSettings: AdvancedSettings = AdvancedSettings()
) {
    /**
     * Save the configuration to SharedPreferences
     */
    fun save(context: Context) {
        // Every exception is caught and logged here, so a caller cannot tell from this method
        // whether the save worked.
        try {
            val prefs = context.getSharedPreferences("camera_config", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            // Convert the configuration to JSON string
            val configJson = toJSONString()

            // Save to SharedPreferences
            editor.putString("config_json", configJson)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a disk write error is never reported.
            editor.apply()

            Logger.info("Configuration saved successfully")
        } catch (e: Exception) {
            Logger.error("Failed to save configuration: ${e.message}", throwable = e)
        }
    }

    /**
     * The section keys written here ("camera", "video", "stream", "advanced") must match the keys
     * fromJson reads, or the renamed section silently falls back to its defaults on load.
     */
    fun toJSONString(mode: Int = 0): String {
        val jsonObject = JSONObject()

        jsonObject.put("camera", dataClassToJson(cameraSettings))
        jsonObject.put("video", dataClassToJson(videoSettings))
        jsonObject.put("stream", dataClassToJson(streamSettings))
        jsonObject.put("advanced", dataClassToJson(advancedSettings))

        // Add timestamp and version info
        val metadata = JSONObject()
        // The metadata block is written for information only; fromJson never reads it, and the
        // timestamp makes two serializations of the same config differ.
        metadata.put("timestamp", System.currentTimeMillis())
        metadata.put("version", "1.0")
        jsonObject.put("metadata", metadata)

        return jsonObject.toString()
    }

    /**
     * Builds the same structure as toJSONString but returns the object itself, so any change to
     * the keys or metadata must be made in both methods.
     */
    fun toJSONObject(mode: Int = 0): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("camera", dataClassToJson(cameraSettings))
        jsonObject.put("video", dataClassToJson(videoSettings))
        jsonObject.put("stream", dataClassToJson(streamSettings))
        jsonObject.put("advanced", dataClassToJson(advancedSettings))

        // Add timestamp and version info
        val metadata = JSONObject()
        metadata.put("timestamp", System.currentTimeMillis())
        metadata.put("version", "1.0")
        jsonObject.put("metadata", metadata)

        return jsonObject
    }

    /**
     * Delegates to the companion's reflection-based serializer, which is private there and so
     * cannot be called from instances otherwise.
     */
    private fun <T : Any> dataClassToJson(obj: T): JSONObject {
        return Companion.dataClassToJson(obj)
    }

    /**
     * Get configuration summary
     */
    fun getSummary(): String {
        // fromJson also uses this string for its debug log. Rotation appears only when it is
        // nonzero; for example, rotation 90 adds ", Rotation: 90°".
        return buildString {
            append("Resolution: ${videoSettings.resolution}")
            append(", FPS: ${videoSettings.fps}")
            append(", Quality: ${videoSettings.quality}%")
            append(", Recording: ${videoSettings.recordVideo}")
            append(", Motion Detection: ${videoSettings.motionDetection}")
            append(", Format: ${streamSettings.format}")
            if (advancedSettings.rotation != 0) {
                append(", Rotation: ${advancedSettings.rotation}\u00b0")
            }
            append(", Brightness: ${cameraSettings.brightnessValue}")
        }
    }

    /**
     * ip and the brightness fields are vars, so the setters below change this instance in place.
     * That change affects equals and hashCode and is not stored until save is called. The
     * JSONArray fields are written as nested arrays and read back with optJSONArray.
     */
    data class CameraSettings(
        var ip: String = "0.0.0.0",
        val port: Int = Constants.DEFAULT_SERVER_PORT,
        val authEnabled: Boolean = false,
        val username: String = "",
        val password: String = "",
        val supportedResolutions: JSONArray = JSONArray(),
        var brightnessMin: Int= -6,
        var brightnessMax: Int = 6,
        var brightnessValue: Int = 0,
        val availableFpsRanges: JSONArray = JSONArray()
    ) {
        fun setIpAddress(ip: String) {
            this.ip = ip
        }
        fun setBrightnessValues(min: Int, max: Int, value: Int){
            brightnessMin = min
            brightnessMax = max
            brightnessValue = value
        }
    }

    /**
     * Every field has a default, so a stored JSON that lacks any of these keys still loads.
     */
    data class VideoSettings(
        val resolution: String = "1280x720",
        val customWidth: Int= Constants.DEFAULT_IMAGE_WIDTH,
        val customHeight: Int = Constants.DEFAULT_IMAGE_HEIGHT,
        val fps: Int = Constants.DEFAULT_FRAME_RATE,
        val enableImageScaling: Boolean = false,
        val scalingQualityPreset: String = "SUPERHIGH", // LOW,MEDIUM,HIGH,SUPERHIGH,CUSTOM
        val customMaxDimension:  Int = 4096, // if scalingQualityPreset = CUSTOM
        val quality: Int = 100,
        val recordVideo: Boolean = false,
        val recordAudio: Boolean = false,      // Audio recording
        val motionDetection: Boolean = false,  // motion detection
        val motionSensitivity: Int = Constants.DEFAULT_MOTION_SENSITIVITY,
        val recordMinutesPerFile: Int = 50         // record video minutes per file
    ) {
        /**
         * Convert string preset to ImageScaler.QualityPreset enum
         */
        fun getImageScalingPreset(): ImageScaler.QualityPreset {
            // Trimming and uppercasing accept input such as " high " as HIGH. Any unrecognized
            // text maps to MEDIUM, not to the SUPERHIGH field default.
            return when (scalingQualityPreset.trim().uppercase()) {
                "LOW" -> ImageScaler.QualityPreset.LOW
                "MEDIUM" -> ImageScaler.QualityPreset.MEDIUM
                "HIGH" -> ImageScaler.QualityPreset.HIGH
                "SUPERHIGH" -> ImageScaler.QualityPreset.SUPERHIGH
                "CUSTOM" -> ImageScaler.QualityPreset.CUSTOM
                else -> {
                    Logger.warn("Unknown scalingQualityPreset: '$scalingQualityPreset', defaulting to MEDIUM")
                    ImageScaler.QualityPreset.MEDIUM
                }
            }
        }
    }

    /**
     * Every field is a String, Int or Boolean, so each one goes through a typed branch of
     * jsonToDataClass on load.
     */
    data class StreamSettings(
        val format: String = "mjpeg",
        val bufferSize: Int = 3,
        val timeout: Int = 10,
        val recordingPriority: Boolean = false
    )

    data class AdvancedSettings(
        val autoReconnect: Boolean = true,
        val enableAudio: Boolean = false,
        val rotation: Int = 0
    )

    data class Brightness(
        var min: Int = -50,
        var max: Int = 50
    )

    data class fpsRange(
        var min: Int = 0,
        var max: Int = 0
    )


    companion object {
        /**
         * Load configuration from SharedPreferences
         */
        fun load(context: Context): CameraConfig {
            val prefs = context.getSharedPreferences("camera_config", Context.MODE_PRIVATE)
            val configJson = prefs.getString("config_json", null)

            // A null string means nothing was ever saved, which is the usual state on first run.
            return if (configJson != null) {
                try {
                    Logger.debug("Loading config from SharedPreferences")
                    fromJson(configJson)
                } catch (e: Exception) {
                    // Any failure, including a failed constructor call, discards every section and
                    // returns full defaults, even if only one section was bad.
                    Logger.error("Failed to parse saved config: ${e.message}", throwable = e)
                    getDefaultConfig()
                }
            } else {
                Logger.info("No saved config found, using defaults")
                getDefaultConfig()
            }
        }

        /**
         * Generic function to serialize any data class to JSON using Kotlin Reflection
         */
        private fun <T : Any> dataClassToJson(obj: T): JSONObject {
            // Each property value is put under the property's own name. That name must equal the
            // constructor parameter name, because jsonToDataClass matches keys by parameter name.
            val json = JSONObject()

            // Get all properties of the data class
            obj::class.memberProperties.forEach { prop ->
                @Suppress("UNCHECKED_CAST")
                val property = prop as KProperty1<T, Any?>
                val value = property.get(obj)
                if (value is JSONArray) {
                    json.put(property.name, value)
                } else if (value is JSONObject) {
                    json.put(property.name, value)
                } else {
                    json.put(property.name, value)
                }
            }

            return json
        }

        /**
         * Generic function to deserialize JSON to any data class using Kotlin Reflection
         */
        private fun <T : Any> jsonToDataClass(jsonObject: JSONObject, kClass: KClass<T>): T {
            // Get the primary constructor
            val constructor = kClass.primaryConstructor
                ?: throw IllegalArgumentException("${kClass.simpleName} must have a primary constructor")

            // Use callBy for constructors with default parameters
            val args = mutableMapOf<KParameter, Any?>()

            // Parameters are matched to JSON keys by name. A present key is read by the
            // parameter's declared class, and an absent key is left out of args so that callBy
            // uses the default.
            constructor.parameters.forEach { parameter ->
                val parameterName = parameter.name ?: return@forEach

                // Check if the parameter exists in JSON
                if (jsonObject.has(parameterName)) {
                    // Determine the value type based on parameter type
                    val value = when (parameter.type.classifier) {
                        // When a key is present but cannot be converted, these calls return the
                        // fallback and not the field default. For example, "fps": "abc" loads as 0
                        // rather than the default frame rate, and a numeric string such as "30" is
                        // converted to 30.
                        String::class -> jsonObject.optString(parameterName, "")
                        Int::class -> jsonObject.optInt(parameterName, 0)
                        Boolean::class -> jsonObject.optBoolean(parameterName, false)
                        JSONArray::class -> jsonObject.optJSONArray(parameterName) ?: JSONArray()
                        JSONObject::class -> jsonObject.optJSONObject(parameterName) ?: JSONObject()
                        else -> jsonObject.opt(parameterName)
                    }
                    // A value from the else branch is passed as whatever opt returns, so its
                    // runtime type must match the parameter or callBy throws.
                    args[parameter] = value
                } else {
                    // Parameter not in JSON
                    // If it has a default, don't pass anything (use default)
                    // If it's required, pass null
                    if (!parameter.isOptional) {
                        // Every parameter of the four settings classes has a default, so for them
                        // this branch is not reached. A required parameter with a non-null type
                        // would make callBy throw.
                        args[parameter] = null
                    }
                    // Otherwise, let callBy use the default value
                }
            }

            // Use callBy to handle default parameters
            return constructor.callBy(args)
        }

        /**
         * Parse configuration from JSON string using Kotlin Reflection
         */
        fun fromJson(jsonString: String): CameraConfig {
            // Malformed text makes this constructor throw JSONException, which load catches and
            // replaces with the default config.
            val jsonObject = JSONObject(jsonString)

            Logger.debug("Parsing JSON config using reflection")

            // Parse each nested section
            val cameraJson = jsonObject.optJSONObject("camera") ?: JSONObject()
            // A missing or non-object section becomes an empty object, so the whole section takes
            // its defaults. For example, JSON without "advanced" gives autoReconnect true and
            // rotation 0.
            val cameraSettings = jsonToDataClass(cameraJson, CameraSettings::class)

            val videoJson = jsonObject.optJSONObject("video") ?: JSONObject()
            val videoSettings = jsonToDataClass(videoJson, VideoSettings::class)

            val streamJson = jsonObject.optJSONObject("stream") ?: JSONObject()
            val streamSettings = jsonToDataClass(streamJson, StreamSettings::class)

            val advancedJson = jsonObject.optJSONObject("advanced") ?: JSONObject()
            val advancedSettings = jsonToDataClass(advancedJson, AdvancedSettings::class)

            val config = CameraConfig(
                cameraSettings = cameraSettings,
                videoSettings = videoSettings,
                streamSettings = streamSettings,
                advancedSettings = advancedSettings
            )

            // Building the summary here reads fields from every section except advanced, whose
            // rotation it reads only when nonzero.
            Logger.debug("Successfully parsed config: ${config.getSummary()}")
            return config
        }

        /**
         * Produces the same result as CameraConfig(): cameraSettings comes from its parameter
         * default, and the other three are passed explicitly with their own defaults.
         */
        private fun getDefaultConfig(): CameraConfig {
            return CameraConfig(
                videoSettings = VideoSettings(),
                streamSettings = StreamSettings(),
                advancedSettings = AdvancedSettings()
            )
        }

    }
}
