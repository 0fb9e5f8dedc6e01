/*
 * Holds the hub's cameras in an immutable data class and stores them in SharedPreferences as JSON.
 * Each ConnectedCamera turns a typed address into its ip, port, protocol and credential fields,
 * then rebuilds url from those fields. The stream, thumbnail and masked URLs are all derived from
 * that url. toJson serializes cameras by reflecting over their properties, and fromJson rebuilds
 * them by matching JSON keys to primary constructor parameters, so property names are the stored
 * keys. The add, remove and update methods return new HubConfig copies, and save must be called on
 * the copy that should be kept.
 */
package com.galvavia.androidcctv.models

import android.content.Context
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.NetworkUtils
import java.util.UUID
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * copy is shallow, so several HubConfig instances can share one camera object, and changes to that
 * camera's var fields show in all of them.
 */
data class HubConfig(
    val cameras: List<ConnectedCamera> = emptyList()
) {
    /**
     * The constructor parameter names are the JSON keys that toJson writes and fromJson reads, so
     * renaming one makes its saved value fall back to the default. The id and addedAt defaults are
     * evaluated for each instance, so a camera built without them gets a fresh UUID and the
     * current time.
     */
    data class ConnectedCamera(
        val id: String = UUID.randomUUID().toString(),
        val name: String ="new camera",
        var ip: String = "127.0.0.1",
        var url: String = "",
        var port: String = "8080",
        var protocol: String = "http",
        var isOnline: Boolean = false,
        var authEnabled: Boolean = false,
        var username: String = "",
        var password: String = "",
        val lastSeen: Long = 0L,
        val addedAt: Long = System.currentTimeMillis(),
        val streamPath: String = "/stream",
        val thumbnailPath: String = "/thumbnail"
    ) {
        /**
         * This function is used when the camera is added to the hub
         * it must return the camera object even when the url is invalid
         * use regex to parse the url and set the ip, port, username and password
         */
        fun createNewCameraWithParsedUrl(cameraName: String, inputUrl: String): ConnectedCamera {
            // Only the id and name are new; every other field, addedAt included, is taken from the
            // receiver before parsing overwrites the address fields.
            val id = UUID.randomUUID().toString()
            val camera = ConnectedCamera(
                id = id, name = cameraName, ip = this.ip, url = this.url, port = this.port,
                protocol = this.protocol, isOnline = this.isOnline,
                authEnabled = this.authEnabled, username = this.username, password = this.password,
                lastSeen = this.lastSeen, addedAt = this.addedAt, streamPath = this.streamPath,
                thumbnailPath = this.thumbnailPath
            )
            // parseCameraUrl mutates the new copy, not the receiver, and always returns it, so an
            // unparsable input still yields a camera with the fallback address.
            return camera.parseCameraUrl(inputUrl)
        }

        /**
         * Parse url and set authEnabled to true if username and password is provided.
         * Updates this camera's fields and returns the camera itself.
         */
        fun parseCameraUrl(inputUrl: String, logging: Boolean = true  ): ConnectedCamera {
            // Surrounding whitespace is dropped first, so an input made only of spaces counts as
            // empty.
            var workingUrl = inputUrl.trim()

            // Handle empty input
            if (workingUrl.isEmpty()) {
                // On empty input only the address fields are reset; username, password and
                // authEnabled keep their earlier values.
                this.ip = "127.0.0.1"
                this.port = "8080"
                this.protocol = "http"
                this.url = "http://127.0.0.1:8080"
                return this
            }

            // Determine protocol and remove from URL
            this.protocol = when {
                workingUrl.startsWith("https://", ignoreCase = true) -> {
                    workingUrl = workingUrl.substring(8)
                    "https"
                }
                workingUrl.startsWith("http://", ignoreCase = true) -> {
                    workingUrl = workingUrl.substring(7)
                    "http"
                }
                else -> "http"
            }

            // Optional credentials, host or IP, optional port and optional path
            val urlRegex = """^(?:([^:@]+):([^@]+)@)?([\w.-]+|\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3})(?::(\d+))?(?:/.*)?$""".toRegex()

            val matchResult = urlRegex.find(workingUrl)

            if (matchResult != null) {
                // Extract components
                this.username = matchResult.groups[1]?.value ?: ""
                this.password = matchResult.groups[2]?.value ?: ""
                // The host group is not optional in the pattern, so after a match ip always comes
                // from the input. port falls back to "8080" when no digits follow a colon after
                // the host.
                this.ip = matchResult.groups[3]?.value ?: "127.0.0.1"
                this.port = matchResult.groups[4]?.value ?: "8080"

                // Update authentication status
                this.authEnabled = this.username.isNotEmpty() && this.password.isNotEmpty()
            } else {
                // Fallback parsing
                if (logging) {
                    Logger.warn("Failed to parse URL: $inputUrl - using defaults")
                }
                // Input that does not match, such as one containing a space, resets the address
                // and credentials but keeps the protocol detected above.
                this.ip = "127.0.0.1"
                this.port = "8080"
                this.authEnabled = false
                this.username = ""
                this.password = ""
            }

            // Generate complete URL
            if (this.authEnabled) {
                this.url = "${this.protocol}://${this.username}:${this.password}@${this.ip}:${this.port}"

                if (logging ) {
                    Logger.debug("PARSED - Authentication enabled for camera $id with username: $username. Returning URL: ${this.protocol}://${this.username}:***@${this.ip}:${this.port}")
                }
                return this
            } else {
                this.url = "${this.protocol}://${this.ip}:${this.port}"

                if (logging) {
                    Logger.debug("PARSED - Authentication not enabled for camera $id. Returning URL: $url")
                }
                return this
            }
        }

        fun validateUrl(): Boolean {
            // Optional user:pass@ as parseCameraUrl writes it, then host, optional port and path.
            val urlRegex = """^https?://(?:[^:@/]+:[^@/]+@)?([\w.-]+)(:\d+)?(/.*)?$""".toRegex()
            val isValid = urlRegex.matches(url)
            // log an error if the URL is invalid
            if (!isValid) {
                Logger.error("Camera $id has invalid URL: ${maskedUrl()}")
            }else{
                Logger.debug("Camera $id URL has VALID URL: ${maskedUrl()}")
            }

            return isValid
        }

        fun getFullStreamUrl(): String {
            val fullUrl = "$url$streamPath"

            Logger.debug("Generating full stream URL for camera $id. fullUrl: ${maskedUrl()}$streamPath")

            return fullUrl
        }

        fun getWebInterfaceURL(): String {
            // Returns url unchanged, credentials included.
            val fullUrl = url

            Logger.debug("Generating web interface URL for camera $id. fullUrl: ${maskedUrl()}")

            return fullUrl
        }

        fun getFullThumbnailUrl(): String {
            // Uses the same concatenation as the stream URL, with thumbnailPath in place of
            // streamPath.
            val fullThumbnailUrl = "$url$thumbnailPath"
            Logger.debug("Generating full thumbnail URL for camera $id. fullThumbnailUrl: ${maskedUrl()}$thumbnailPath")

            return fullThumbnailUrl
        }

        /** url with the password shown as ***, for logs and the summary. */
        fun maskedUrl(): String = NetworkUtils.maskPassword(url, password)

        /**
         * Also requires authEnabled, so a camera that stores a username and password while
         * authEnabled is false reports no credentials.
         */
        fun hasCredentials(): Boolean {
            return authEnabled && username.isNotEmpty() && password.isNotEmpty()
        }
    }

    /**
     * Each camera becomes one object in the "cameras" array, with its property names as keys.
     */
    fun toJson(): String {
        val json = JSONObject().apply {
            put("cameras", JSONArray().apply {
                cameras.forEach { camera ->
                    put(dataClassToJson(camera))
                }
            })
        }
        // The output is indented by two spaces; fromJson reads it back because JSONObject ignores
        // whitespace.
        return json.toString(2)
    }

    // Converts any data class to JSON using its member properties
    @Throws(JSONException::class)
    private fun <T : Any> dataClassToJson(obj: T): JSONObject {
        val json = JSONObject()
        // Reflects over every member property of the runtime class, so a property declared in the
        // class body would be written too. fromJson reads only keys that match constructor
        // parameters.
        val properties = obj::class.memberProperties

        properties.forEach { prop ->
            @Suppress("UNCHECKED_CAST")
            val typedProp = prop as KProperty1<T, Any?>
            // The unchecked cast holds because prop was taken from obj's own class.
            val value = typedProp.get(obj)
            when (value) {
                is JSONArray -> json.put(prop.name, value)
                is JSONObject -> json.put(prop.name, value)
                else -> json.put(prop.name, value)
            }
        }

        return json
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load in the same process right after save sees the new value.
     */
    fun save(context: Context) {
        // The same name and key as load(), which reads the saved data back.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonString = toJson()
        prefs.edit()
            .putString(CONFIG_KEY, jsonString)
            .apply()

        Logger.info("Hub config saved: ${cameras.size} cameras")
        Logger.debug("Saved hub config JSON: ${jsonString.length} characters")
    }

    /**
     * Built from the current list; the listed URLs are the masked forms, and the same text is
     * logged.
     */
    fun getSummary(): String {
        val onlineCount = cameras.count { it.isOnline }
        val cameraIds = cameras.map { it.id }
        val cameraUrls = cameras.map { it.maskedUrl() }
        val summaryString = buildString {
            append("HubConfig Summary:\n")
            append("Total Cameras: ${cameras.size}\n")
            append("Online Cameras: $onlineCount\n")
            append("Camera IDs: $cameraIds\n")
            append("Camera URLs: $cameraUrls\n")
        }
        Logger.debug(summaryString)

        // Additional logging based on online status
        if (onlineCount == 0) {
            Logger.info("No cameras are currently online in the hub config")
        } else {
            Logger.info("$onlineCount cameras are currently online in the hub config")
        }
        return summaryString
    }

    companion object {

        /**
         * save and load both use PREFS_NAME and CONFIG_KEY, so changing either one leaves earlier
         * saved data unread.
         */
        private const val PREFS_NAME = "hub_config"
        private const val CONFIG_KEY = "hub_config_json"
        private const val TAG = "HubConfig"

        /**
         * Any failure while parsing the stored text yields an empty default config. Examples are
         * malformed JSON or an entry in "cameras" that is not an object. The stored text stays in
         * place until the next save overwrites it.
         */
        fun load(context: Context): HubConfig {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val configJson = prefs.getString(CONFIG_KEY, null)

            return if (configJson != null) {
                try {
                    Logger.debug("Loading hub config from SharedPreferences")
                    fromJson(configJson)
                } catch (e: Exception) {
                    Logger.error("Failed to parse saved hub config: ${e.message}", throwable = e)
                    getDefaultConfig()
                }
            } else {
                Logger.info("No saved hub config found, using defaults")
                getDefaultConfig()
            }
        }


        fun getDefaultConfig(): HubConfig {
            return HubConfig()
        }

        // ===============================
// Helper functions for HubConfig and ConnectedCamera
// ===============================

// Helper function to convert any data class to JSON
        @Throws(JSONException::class)
        private fun <T : Any> dataClassToJson(obj: T): JSONObject {
            val json = JSONObject()
            val properties = obj::class.memberProperties

            properties.forEach { prop ->
                @Suppress("UNCHECKED_CAST")
                val typedProp = prop as KProperty1<T, Any?>
                val value = typedProp.get(obj)
                when (value) {
                    is JSONArray -> json.put(prop.name, value)
                    is JSONObject -> json.put(prop.name, value)
                    else -> json.put(prop.name, value)
                }
            }

            return json
        }

// Helper function to convert JSON to any data class
        private fun <T : Any> jsonToDataClass(jsonObj: JSONObject, kClass: KClass<T>): T {
            // Find the primary constructor
            val constructor = kClass.primaryConstructor
                ?: throw IllegalArgumentException("${kClass.simpleName} must have a primary constructor")

            // Create a map of parameter names to values
            val args = mutableMapOf<KParameter, Any?>()

            // Fills arguments by parameter and leaves out optional parameters whose key is absent,
            // so Kotlin applies their defaults; for example, an entry without "id" gets a new
            // UUID.
            constructor.parameters.forEach { param ->
                if (param.name != null) {
                    when {
                        !jsonObj.has(param.name!!) -> {
                            // If the parameter is optional, skip it to use the default value
                            if (!param.isOptional) {
                                args[param] = null
                            }
                        }
                        // optString converts values that are not strings, so a port saved as the
                        // number 554 is read back as "554".
                        param.type.classifier == String::class -> {
                            args[param] = jsonObj.optString(param.name!!, "")
                        }
                        param.type.classifier == Int::class -> {
                            args[param] = jsonObj.optInt(param.name!!, 0)
                        }
                        param.type.classifier == Long::class -> {
                            args[param] = jsonObj.optLong(param.name!!, 0L)
                        }
                        param.type.classifier == Boolean::class -> {
                            args[param] = jsonObj.optBoolean(param.name!!, false)
                        }
                        param.type.classifier == JSONArray::class -> {
                            args[param] = jsonObj.optJSONArray(param.name!!) ?: JSONArray()
                        }
                        param.type.classifier == JSONObject::class -> {
                            args[param] = jsonObj.optJSONObject(param.name!!) ?: JSONObject()
                        }
                        else -> {
                            // Parameters of any other type receive the raw JSON value, which must
                            // already match the parameter type for callBy to accept it.
                            args[param] = jsonObj.opt(param.name!!)
                        }
                    }
                }
            }

            // Call the constructor with the arguments
            return constructor.callBy(args)
        }

        @Throws(JSONException::class)
        fun fromJson(jsonString: String): HubConfig {
            val json = JSONObject(jsonString)
            Logger.debug("Parsing JSON hub config using reflection")

            // A missing "cameras" key gives an empty camera list rather than an error.
            val camerasArray = json.optJSONArray("cameras") ?: JSONArray()
            val cameras = mutableListOf<ConnectedCamera>()

            for (i in 0 until camerasArray.length()) {
                // getJSONObject throws JSONException for an entry that is not an object; load
                // catches this and uses the default config.
                val cameraJson = camerasArray.getJSONObject(i)
                cameras.add(jsonToDataClass(cameraJson, ConnectedCamera::class))
            }

            return HubConfig(cameras)
        }


    }

    /**
     * Ids are not checked here, so adding a camera whose id already exists keeps both entries, and
     * removeCamera then drops both.
     */
    fun addCamera(camera: ConnectedCamera): HubConfig {
        return this.copy(cameras = cameras + camera)
    }

    fun removeCamera(cameraId: String): HubConfig {
        return this.copy(cameras = cameras.filter { it.id != cameraId })
    }

    /**
     * Every camera with a matching id is replaced. updatedCamera's own id is used as given, so the
     * entry can change id. An unknown id returns an equal copy.
     */
    fun updateCamera(cameraId: String, updatedCamera: ConnectedCamera): HubConfig {
        return this.copy(cameras = cameras.map { if (it.id == cameraId) updatedCamera else it })
    }

    fun getAllCameras(): List<ConnectedCamera> {
        Logger.debug("Retrieving all cameras from hub config")

        if (cameras.isEmpty()) {
            Logger.info("No cameras found in the hub config, returning an empty list")
        } else {
            Logger.info("Found ${cameras.size} cameras in the hub config: " + cameras.map { it.id })
        }
        return cameras
    }

    fun getCameraById(cameraId: String): ConnectedCamera? {
        Logger.debug("Retrieving camera by ID: $cameraId")

        if (cameras.isEmpty()) {
            Logger.warn("No cameras available in the hub config")
            return null
        } else {
            Logger.debug("Available cameras: ${cameras.map { it.id }}")
        }
        val retCamera = cameras.find { it.id == cameraId }
        if (retCamera == null) {
            Logger.warn("Camera with ID $cameraId not found")
        } else {
            // The logged copy has url replaced by the masked form and password replaced by "***";
            // the returned camera is not changed.
            Logger.debug("Camera found: ${retCamera.copy(url = retCamera.maskedUrl(), password = "***")}")
        }
        return retCamera
    }

    /**
     * lastSeen moves to the current time only when a camera is marked online, and marking it
     * offline keeps the earlier value. A camera set online at 1000 and then offline at 5000 keeps
     * lastSeen 1000. An unknown id leaves the list unchanged.
     */
    fun updateCameraStatus(cameraId: String, isOnline: Boolean): HubConfig {
        val currentTime = System.currentTimeMillis()
        return copy(
            cameras = cameras.map { camera ->
                if (camera.id == cameraId) {
                    camera.copy(
                        isOnline = isOnline,
                        lastSeen = if (isOnline) currentTime else camera.lastSeen
                    )
                } else {
                    camera
                }
            }
        )
    }

    fun getOnlineCameras(): List<ConnectedCamera> {
        Logger.debug("Retrieving online cameras from hub config")

        // Goes through getAllCameras, so it also emits that method's log lines; getOfflineCameras
        // filters the list directly.
        val onlineCams = getAllCameras().filter { it.isOnline }
        if (onlineCams.isEmpty()) {
            Logger.info("No online cameras found, returning an empty list")
        } else {
            Logger.info("Found ${onlineCams.size} online cameras found: " + onlineCams.map { it.id })
        }
        return onlineCams
    }

    fun getOfflineCameras(): List<ConnectedCamera> {
        Logger.debug("Retrieving offline cameras from hub config")

        val offlineCams = cameras.filter { !it.isOnline }
        if (offlineCams.isEmpty()) {
            Logger.info("No offline cameras found, returning an empty list")
        } else {
            Logger.info("Found ${offlineCams.size} offline cameras found: " + offlineCams.map { it.id })
        }
        return offlineCams
    }

}
