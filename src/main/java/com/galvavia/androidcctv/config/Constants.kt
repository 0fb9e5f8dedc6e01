/*
 * Collects the app's fixed settings as compile-time constants: server and camera defaults, config
 * categories, error codes, HTTP header names and values, MIME types and notification channel
 * details, plus one error enum.
 */
package com.galvavia.androidcctv.config

/**
 * Constants used throughout the application.
 * This object centralizes all constants to make them easily accessible.
 */
object Constants {
    // Default configuration settings
    const val DEFAULT_SERVER_PORT = 8080
    const val DEFAULT_JPEG_QUALITY = 80
    const val DEFAULT_FRAME_RATE = 15
    const val MAX_CLIENT_CONNECTIONS = 10
    const val DEFAULT_IMAGE_WIDTH = 1280
    const val DEFAULT_IMAGE_HEIGHT = 720
    const val DEFAULT_MOTION_SENSITIVITY = 50
    const val WEB_ASSETS_PATH = "web"
    const val THUMBNAIL_PATH = "thumbnail"
    const val BUILD_TYPE = "release"

    // How often to reload config (in milliseconds)
    const val CONFIG_RELOAD_INTERVAL_MS = 10000L // 10 seconds

    // Categories for loading specific config settings
    const val CONFIG_SETTINGS_ALL = 0
    /**
     * Category values start at 0 for all settings and then jump to 2, so code comparing categories
     * must use these exact numbers.
     */
    const val CONFIG_SETTINGS_CAMERA = 2
    const val CONFIG_SETTINGS_VIDEO = 3
    const val CONFIG_SETTINGS_STREAM = 4
    const val CONFIG_SETTINGS_ADVANCED = 5

    // Error codes
    const val ERROR_CAMERA_PERMISSION_NOT_GRANTED = 1
    /**
     * The codes are not consecutive: 3 and 7 to 9 are absent.
     */
    const val ERROR_CAMERA_NOT_AVAILABLE = 2
    const val ERROR_CAMERA_IN_USE = 4
    const val ERROR_CAMERA_DISCONNECTED = 5
    const val ERROR_CAMERA_NOT_RESPONDING = 6
    const val ERROR_UNKNOWN = 10

    // Server configuration constants
    const val CONNECTION_TIMEOUT_MS = 5000
    const val MAX_HTTP_SERVER_RETRIES = 5
    const val MAX_CAMERA_RETRIES = 3
    const val THUMBNAIL_FRAME_INTERVAL = 30

    // MIME types
    const val MIME_TYPE_MJPEG = "multipart/x-mixed-replace; boundary=frame"
    const val MIME_TYPE_JPEG = "image/jpeg"
    const val MIME_TYPE_HTML = "text/html"
    const val MIME_TYPE_CSS = "text/css"
    const val MIME_TYPE_JS = "application/javascript"
    const val MIME_TYPE_JSON = "application/json"
    const val MIME_TYPE_PNG = "image/png"

    // Header constants
    const val HEADER_CONTENT_TYPE = "Content-Type"
    const val HEADER_CONTENT_LENGTH = "Content-Length"
    const val HEADER_CACHE_CONTROL = "Cache-Control"
    const val HEADER_CONNECTION = "Connection"
    const val HEADER_PRAGMA = "Pragma"
    const val HEADER_EXPIRES = "Expires"

    // Header values
    const val CACHE_CONTROL_NO_CACHE = "no-cache, no-store, must-revalidate"
    const val PRAGMA_NO_CACHE = "no-cache"
    const val EXPIRES_IMMEDIATE = "0"
    const val CONNECTION_CLOSE = "close"

    // Notification channel constants
    const val NOTIFICATION_CHANNEL_ID = "camera_stream_channel"
    const val NOTIFICATION_CHANNEL_NAME = "Camera Stream Service"
    const val NOTIFICATION_CHANNEL_DESCRIPTION = "Shows camera streaming status"
    const val NOTIFICATION_ID = 1

    const val RESTART_DELAY_MS = 3000L          // 3 seconds delay for restart

    // Enum for typed error handling
    enum class CameraError(val code: Int, val message: String) {
        ERROR_CAMERA_PERMISSION_NOT_GRANTED(1, "Camera permission not granted"),
        ERROR_CAMERA_NOT_AVAILABLE(2, "Camera not available"),
        ERROR_CAMERA_IN_USE(4, "Camera is currently in use"),
        ERROR_CAMERA_DISCONNECTED(5, "Camera has been disconnected"),
        ERROR_CAMERA_NOT_RESPONDING(6, "Camera is not responding"),
        ERROR_UNKNOWN(10, "Unknown error")
    }
}
