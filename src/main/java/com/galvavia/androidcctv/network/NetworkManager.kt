/*
 * Runs a small HTTP/1.1 server on a raw ServerSocket that serves a live MJPEG stream, a single
 * preview JPEG, static web assets and the camera configuration as JSON, and accepts configuration
 * updates by POST. startServer binds the port and starts one accept thread, which starts one
 * handler thread per LAN client; each handler reads the request line and headers, applies optional
 * Basic authentication, routes to a serve method and then closes the socket. Camera code pushes
 * JPEG bytes in through updateFrame and updatePreview, and stream handlers read them under
 * separate locks. The isRunning flag ties it together: the accept and stream loops keep going only
 * while it is true, and stopServer clears it before closing the sockets.
 */
package com.galvavia.androidcctv.network

import android.content.Context
import android.util.Base64
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.NetworkUtils
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every response is sent with "Connection: close", so each socket carries exactly one request and
 * is closed by handleClient's finally block.
 */
class NetworkManager(private val context: Context) {
    /**
     * Bound to the wildcard address, so it listens on every interface; getLocalIpAddress only
     * picks one address to report.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Read by the accept loop and every MJPEG loop as their stop condition, and cleared by
     * stopServer before any socket is closed.
     */
    private var isRunning = false
    /**
     * Latest full-size JPEG, written by updateFrame and read by every stream handler, always under
     * frameUpdateLock; only the reference is swapped, never the array contents.
     */
    private var currentFrame: ByteArray? = null
    /**
     * Latest thumbnail JPEG, guarded by its own lock so that preview requests and stream handlers
     * never wait on each other.
     */
    private var previewFrame: ByteArray? = null
    /**
     * Keyed by the remote socket address string, which includes the port, so several connections
     * from one host get separate entries; a concurrent map because handler threads remove
     * themselves while stopServer may be iterating.
     */
    private val clientConnections = ConcurrentHashMap<String, Socket>()
    private val frameUpdateLock = Any()
    private val previewFrameUpdateLock = Any()
    private var frameCount = 0
    /**
     * Optional listener; every call goes through a safe call, so nothing is reported while it is
     * null. It is invoked from the caller's thread, the accept thread and the client handler
     * threads.
     */
    private var callback: NetworkCallback? = null

    /**
     * Connection and server events reported to the owner of this manager; onServerStopped is
     * reported only when an open server socket was closed without error.
     */
    interface NetworkCallback {
        fun onClientConnected(clientAddress: String)
        fun onClientDisconnected(clientAddress: String)
        fun onServerStarted(port: Int, ipAddress: String)
        fun onServerStopped()
        fun onError(error: String)
    }

    fun setCallback(callback: NetworkCallback) {
        this.callback = callback
    }

    /**
     * Idempotent while a live, bound socket exists, and it then returns true even if a different
     * port was requested. Otherwise it discards any stale socket and rebinds. On any failure it
     * resets the state, reports the error and returns false.
     */
    fun startServer(port: Int = Constants.DEFAULT_SERVER_PORT): Boolean {
        return try {
            // Check if already running and socket is valid
            if (isRunning && serverSocket != null && !serverSocket!!.isClosed && serverSocket!!.isBound) {
                Logger.warn("Server is already running on port ${serverSocket!!.localPort}")
                return true
            }

            // Clean up old socket if it exists
            if (serverSocket != null) {
                try {
                    serverSocket?.close()
                } catch (e: Exception) {
                    Logger.warn("Error closing old socket: ${e.message}", throwable = e)
                }
                serverSocket = null
            }

            // The socket is created unbound so that reuseAddress can be set first, since that
            // option only takes effect if it is set before bind. This lets a restart rebind a port
            // still held by closing connections.
            serverSocket = ServerSocket()
            serverSocket?.reuseAddress = true  // Allow port reuse
            serverSocket?.bind(InetSocketAddress(port))
            // This must be set before the accept thread starts, or its while condition would be
            // false at once and the thread would exit.
            isRunning = true

            // Used only for the log line and the callback; the server is reachable on all
            // interfaces regardless.
            val ipAddress = getLocalIpAddress()
            Logger.info("HTTP server started on $ipAddress:$port")
            ServiceStatusManager.updateServerStatus(true)
            callback?.onServerStarted(port, ipAddress)

            // Start accepting connections in a separate thread
            thread(name = "HttpServerThread") {
                acceptConnections()
            }

            true
        } catch (e: Exception) {
            Logger.error("Failed to start HTTP server: ${e.message}", throwable = e)
            isRunning = false
            serverSocket = null
            ServiceStatusManager.updateServerStatus(false)
            callback?.onError("Failed to start server: ${e.message}")
            false
        }
    }

    /**
     * The early return applies only when both the flag is clear and no socket exists, so it still
     * cleans up a socket left behind with the flag false.
     */
    fun stopServer() {
        if (!isRunning && serverSocket == null) {
            Logger.warn("Server is not running")
            return
        }

        // Cleared first so that the SocketException raised in the blocked accept() by the close
        // below is treated as expected shutdown and is not logged as an error, and so stream loops
        // stop on their next pass.
        isRunning = false

        // Close all client connections
        clientConnections.values.forEach { socket ->
            try {
                // Closing a client socket makes any blocked read or write in its handler thread
                // throw, which ends that handler; its finally block then removes an entry that is
                // already gone.
                socket.close()
            } catch (e: Exception) {
                Logger.warn("Error closing client connection: ${e.message}", throwable = e)
            }
        }
        clientConnections.clear()

        // Close server socket
        serverSocket?.let { socket ->
            try {
                if (!socket.isClosed) {
                    socket.close()
                }
                Logger.info("HTTP server stopped")
                callback?.onServerStopped()
            } catch (e: Exception) {
                Logger.error("Error closing server socket: ${e.message}", throwable = e)
            }
        }
        serverSocket = null

        ServiceStatusManager.updateServerStatus(false)

        // Short pause after shutdown
        try {
            // The interrupted status is restored rather than swallowed, so a caller interrupted
            // during this pause still sees it.
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Called with each new JPEG from the camera side; a stream handler that runs slower than the
     * camera simply skips the frames that were replaced in between.
     */
    fun updateFrame(frameData: ByteArray) {
        synchronized(frameUpdateLock) {
            Logger.debug("Received ${frameData.size} bytes", 2000)
            currentFrame = frameData
        }
    }

    fun updatePreview(previewData: ByteArray) {
        synchronized(previewFrameUpdateLock) {
            previewFrame = previewData
        }
    }

    /**
     * Runs on the dedicated accept thread until the flag is cleared or the socket closes. Errors
     * on one accept are logged and the loop goes on to the next client.
     */
    private fun acceptConnections() {
        while (isRunning && serverSocket?.isClosed == false) {
            try {
                val clientSocket = serverSocket?.accept()
                if (clientSocket != null) {
                    val clientAddress = clientSocket.inetAddress

                    // Check if the connection is from a LAN device
                    if (NetworkUtils.isLocalLanAddress(clientAddress)) {
                        val clientAddressStr = clientSocket.remoteSocketAddress.toString()
                        clientConnections[clientAddressStr] = clientSocket

                        callback?.onClientConnected(clientAddressStr)

                        // Handle client in a separate thread
                        thread(name = "ClientHandler-$clientAddressStr") {
                            handleClient(clientSocket, clientAddressStr)
                        }
                    } else {
                        Logger.warn("Rejected non-LAN connection from ${clientAddress.hostAddress}")
                    }
                }
            } catch (e: SocketException) {
                if (isRunning) {
                    Logger.error("Socket error: ${e.message}", throwable = e)
                }
            } catch (e: Exception) {
                Logger.error("Error accepting client connection: ${e.message}", throwable = e)
            }
        }
    }

    /**
     * Each client gets exactly one request. Whatever path the method takes, including an early
     * return or an exception, the finally block closes the socket, unregisters it and reports the
     * disconnect.
     */
    private fun handleClient(socket: Socket, clientAddress: String) {
        try {
            // The timeout applies only to reads, so a silent client is dropped while its request
            // is being read, but a long MJPEG stream, which only writes, is not cut off by it.
            socket.soTimeout = Constants.CONNECTION_TIMEOUT_MS
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val writer = socket.getOutputStream()

            // Read HTTP request
            val requestLine = reader.readLine() ?: return
            Logger.debug("Request: $requestLine")

            // Read and parse HTTP headers
            val headers = mutableMapOf<String, String>()
            // Headers end at the blank line or at end of stream. Names are lowercased so lookups
            // such as "authorization" and "content-length" ignore case. A repeated header keeps
            // its last value, and lines without a colon, or starting with one, are ignored.
            while (true) {
                val headerLine = reader.readLine()
                if (headerLine.isNullOrEmpty()) {
                    break
                }
                // Parse header: "Name: Value"
                val colonIndex = headerLine.indexOf(':')
                if (colonIndex > 0) {
                    val headerName = headerLine.substring(0, colonIndex).trim().lowercase()
                    val headerValue = headerLine.substring(colonIndex + 1).trim()
                    headers[headerName] = headerValue
                }
            }

            // Authentication is checked before the request line is parsed, so when it is enabled
            // every route, static files included, needs valid credentials.
            val config = ConfigManager.getConfig()
            // Check if authentication is required
            if (config.cameraSettings.authEnabled) {
                // Check for Authorization header
                if (!isAuthenticated(headers, config.cameraSettings.username, config.cameraSettings.password)) {
                    serve401Unauthorized(writer)
                    return
                }
            }

            // A request line with fewer than two space-separated parts is dropped without any
            // response.
            val parts = requestLine.split(" ")
            if (parts.size < 2) {
                return
            }

            val method = parts[0]
            // For example "/stream?t=123" matches as "/stream".
            val path = parts[1].split("?")[0] // Remove query parameters for path matching

            // Route requests
            when {
                method == "GET" && path == "/" -> {
                    serveStaticAsset("/index.html", writer)
                }
                method == "GET" && path == "/stream" -> {
                    serveMjpegStream(writer)
                }
                method == "GET" && path == "/thumbnail" -> {
                    servePreview(writer)
                }
                method == "GET" && path == "/api/config" -> {
                    serveCurrentConfigurationJson(writer)
                }
                method == "POST" && path == "/api/config" -> {
                    // The same reader is passed on because it may already hold body bytes buffered
                    // while the headers were read; a fresh reader on the socket stream would miss
                    // them.
                    configUpdateFromWeb(reader, writer, headers)
                }


                method == "GET" && path.startsWith("/") -> {
                    serveStaticAsset(path, writer)
                }
                else -> {
                    serve404(writer)
                }
            }
        } catch (e: Exception) {
            Logger.error("Error handling client $clientAddress: ${e.message}", throwable = e)
        } finally {
            try {
                socket.close()
                clientConnections.remove(clientAddress)
                callback?.onClientDisconnected(clientAddress)
            } catch (e: Exception) {
                Logger.warn("Error closing client socket: ${e.message}", throwable = e)
            }
        }
    }

    /**
     * Validates HTTP Basic Authentication credentials.
     * @param headers HTTP headers from the client request
     * @param expectedUsername Expected username
     * @param expectedPassword Expected password
     * @return true if credentials match, false otherwise
     */
    private fun isAuthenticated(
        headers: Map<String, String>,
        expectedUsername: String?,
        expectedPassword: String?
    ): Boolean {
        // Returns false when the header is absent. When an expected value is null, no decoded
        // string can equal it, so access is denied.
        val authHeader = headers["authorization"] ?: return false

        // Check if it's Basic Auth
        if (!authHeader.startsWith("Basic ", ignoreCase = true)) {
            return false
        }

        return try {
            // Extract and decode Base64 credentials
            val encodedCredentials = authHeader.substring(6).trim()
            // Malformed Base64 throws, which the catch below turns into a failed check.
            val decodedBytes = Base64.decode(encodedCredentials, Base64.DEFAULT)
            val credentials = String(decodedBytes, Charsets.UTF_8)

            // Split username:password
            val parts = credentials.split(":", limit = 2)
            if (parts.size != 2) {
                return false
            }

            val username = parts[0]
            val password = parts[1]

            // Validate credentials
            username == expectedUsername && password == expectedPassword
        } catch (e: Exception) {
            Logger.warn("Failed to parse authentication header: ${e.message}", throwable = e)
            false
        }
    }

    /**
     * Sends a 401 Unauthorized response with WWW-Authenticate header.
     */
    private fun serve401Unauthorized(writer: OutputStream) {
        try {
            // The WWW-Authenticate header with the Basic scheme is what makes browsers show their
            // login prompt and retry with an Authorization header.
            val response = buildString {
                append("HTTP/1.1 401 Unauthorized\r\n")
                append("Content-Type: text/html\r\n")
                append("WWW-Authenticate: Basic realm=\"EasyCCTV\"\r\n")
                append("Connection: close\r\n")
                append("\r\n")
                append("<html><body><h1>401 Unauthorized</h1>")
                append("<p>Authentication required to access this resource.</p>")
                append("</body></html>")
            }
            writer.write(response.toByteArray())
            writer.flush()
            Logger.info("Served 401 Unauthorized - authentication required")
        } catch (e: Exception) {
            Logger.error("Error serving 401 response: ${e.message}", throwable = e)
        }
    }

    /**
     * Reads the whole asset into memory first so that Content-Length can be sent before the body.
     */
    private fun serveIndexPage(writer: OutputStream) {
        try {
            val inputStream = context.assets.open("web/index.html")
            val htmlContent = inputStream.readBytes()
            inputStream.close()

            val response = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: text/html\r\n")
                append("Content-Length: ${htmlContent.size}\r\n")
                append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                append("Pragma: no-cache\r\n")
                append("Expires: 0\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }

            writer.write(response.toByteArray())
            writer.write(htmlContent)
            writer.flush()

            Logger.debug("Served index.html (${htmlContent.size} bytes)")
        } catch (e: Exception) {
            Logger.error("Error serving index page: ${e.message}", throwable = e)
            serve404(writer)
        }
    }

    /**
     * Uses the multipart/x-mixed-replace format, where every part after the single header block
     * replaces the previous image in the browser. The boundary named in the header, "frame", must
     * match the "--frame" line written before each part.
     */
    private fun serveMjpegStream(writer: OutputStream) {
        try {
            // Send MJPEG stream headers
            val headers = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: multipart/x-mixed-replace; boundary=frame\r\n")
                append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                append("Pragma: no-cache\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }

            writer.write(headers.toByteArray())
            writer.flush()

            // The loop ends only when the server stops, the thread is interrupted, or a write
            // throws because the client went away; that last case is the usual exit, which is why
            // it is logged at debug level.
            while (isRunning && !Thread.currentThread().isInterrupted) {
                val frameData = synchronized(frameUpdateLock) { currentFrame }
                // Until the camera delivers a first frame, nothing is written and the loop only
                // sleeps. If the camera is slower than the configured rate, the same frame is sent
                // again.
                if (frameData != null) {
                    // Send frame with MJPEG boundary
                    val frameHeader = buildString {
                        append("--frame\r\n")
                        append("Content-Type: image/jpeg\r\n")
                        append("Content-Length: ${frameData.size}\r\n")
                        append("\r\n")
                    }

                    writer.write(frameHeader.toByteArray())
                    writer.write(frameData)
                    writer.write("\r\n".toByteArray())
                    writer.flush()
                }

                // Control frame rate
                val fps = ConfigManager.getConfig().videoSettings.fps
                // The rate is read again on every pass, so a configuration change affects streams
                // already open. For example fps 15 gives 1000.0 / 15 = 66.67, which truncates to a
                // 66 ms sleep.
                Thread.sleep((1000.0 / fps).toLong())
            }
        } catch (e: Exception) {
            Logger.debug("Client disconnected from MJPEG stream: ${e.message}", throwable = e)
        }
    }

    /**
     * Sends one snapshot of the preview. When no preview has arrived yet, it answers 404 instead
     * of an empty image.
     */
    private fun servePreview(writer: OutputStream) {
        try {
            val frameData = synchronized(previewFrameUpdateLock) { previewFrame }
            if (frameData != null) {
                val response = buildString {
                    append("HTTP/1.1 200 OK\r\n")
                    append("Content-Type: image/jpeg\r\n")
                    append("Content-Length: ${frameData.size}\r\n")
                    append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                    append("Connection: close\r\n")
                    append("\r\n")
                }

                writer.write(response.toByteArray())
                writer.write(frameData)
                writer.flush()

                Logger.debug("Served preview (${frameData.size} bytes)")
            } else {
                serve404(writer)
                Logger.error("Error serving preview frame is null.")
            }
        } catch (e: Exception) {
            Logger.error("Error serving  review: ${e.message}", throwable = e)
            serve404(writer)
        }
    }

    /**
     * The request path is appended to the "web" assets folder, for example "/js/app.js" becomes
     * "web/js/app.js". A missing asset raises FileNotFoundException and becomes a 404.
     */
    private fun serveStaticAsset(path: String, writer: OutputStream) {
        try {
            // For path "/css/style.css" we serve "web/css/style.css"
            val assetPath = "web$path"

            // Determine MIME type based on file extension
            val mimeType = getMimeType(path)
            Logger.debug("Serving static asset - Original path: $path, Asset path: $assetPath, MIME: $mimeType")

            val inputStream = context.assets.open(assetPath)
            val assetContent = inputStream.readBytes()
            inputStream.close()

            val response = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: $mimeType\r\n")
                append("Content-Length: ${assetContent.size}\r\n")
                append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                append("Pragma: no-cache\r\n")
                append("Expires: 0\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }

            writer.write(response.toByteArray())
            writer.write(assetContent)
            writer.flush()

            Logger.debug("Successfully served asset: $assetPath (${assetContent.size} bytes)")
        } catch (e: FileNotFoundException) {
            Logger.error("Asset file not found: $path")
            serve404(writer)
        } catch (e: Exception) {
            Logger.error("Error serving static asset $path: ${e.message}", throwable = e)
            serve404(writer)
        }
    }

    private fun serveCurrentConfigurationJson(writer: OutputStream) {
        try {
            // Work on a copy of the current configuration
            val currentConfig = ConfigManager.getConfig().copy()
            val currentConfStr = currentConfig.toJSONString()

            val validationError = ConfigManager.validateConfig(currentConfig)
            var response: JSONObject
            // When validation fails, "config" is an empty array rather than an object, so clients
            // must check "code" before reading fields from it. Both outcomes, and the exception
            // below, are sent with HTTP 200.
            if (validationError != ConfigManager.ConfigValidationResult.VALID) {
                response = JSONObject()
                response.put("config", JSONArray())
                response.put("message",  "Configuration is invalid!")
                response.put("code", validationError.code)

                Logger.debug("Sent invalid configuration to client. Error code: ${validationError.code}")
            } else {
                response = JSONObject()
                response.put("config", JSONObject(currentConfStr))
                response.put("message",  "Current configuration sent from server to client!")
                response.put("code", validationError.code)

                Logger.debug("Successfully sent configuration to client!")
            }

            serveJsonResponse(writer, response)
        } catch (e: Exception) {
            val errorJson = JSONObject().apply {
                put("config", JSONArray())
                put("message",  "Error sending configuration JSON to web, Unknown error. Exception: ${e.message}")
                put("code", ConfigManager.ConfigValidationResult.UNKNOWN_ERROR.code)
            }

            Logger.error("Error serving configuration JSON to web: ${e.message}", throwable = e)
            serveJsonResponse(writer, errorJson)
        }
    }

    /**
     * Content-Length is the UTF-8 byte count, not the string length, so non-ASCII text in messages
     * stays correctly framed. Every JSON reply, errors included, uses status 200.
     */
    private fun serveJsonResponse(writer: OutputStream, jsonObject: JSONObject) {
        try {
            val jsonString = jsonObject.toString()
            // For example "é" is one character but two bytes, so using the string length would cut
            // the body short.
            val contentBytes = jsonString.toByteArray(Charsets.UTF_8)

            val response = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: application/json\r\n")
                append("Content-Length: ${contentBytes.size}\r\n")
                append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }

            writer.write(response.toByteArray())
            writer.write(contentBytes)
            writer.flush()
        } catch (e: Exception) {
            Logger.error("Error serving JSON response: ${e.message}", throwable = e)
        }
    }

    private fun serve404(writer: OutputStream) {
        try {
            val content = "<html><body><h1>404 Not Found</h1><p>The requested resource was not found.</p></body></html>"

            val response = buildString {
                append("HTTP/1.1 404 Not Found\r\n")
                append("Content-Type: text/html\r\n")
                append("Content-Length: ${content.length}\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }

            writer.write(response.toByteArray())
            writer.write(content.toByteArray())
            writer.flush()
        } catch (e: Exception) {
            Logger.error("Error serving 404 response: ${e.message}", throwable = e)
        }
    }

    /**
     * Reads exactly Content-Length bytes of JSON from the buffered reader, builds a new
     * configuration from it and applies it. A missing header means an empty body. A non-numeric
     * header throws NumberFormatException. That error, a negative length and any parse or update
     * failure all become an error JSON reply.
     */
    private fun configUpdateFromWeb(reader: BufferedReader, writer: OutputStream, headers: Map<String, String>) {
        try {
            // Headers were already read by handleClient
            var contentLength = 0
            val contentLengthHeader = headers["content-length"]
            if (contentLengthHeader != null) {
                contentLength = contentLengthHeader.trim().toInt()
            }

            if (contentLength < 0) {
                throw IllegalArgumentException("Invalid Content-Length: $contentLength")
            }

            // Read the POST body (JSON)
            val body = StringBuilder()
            val chunk = CharArray(8192)
            var remaining = contentLength
            // Each read asks for at most the bytes still owed, which also bounds the characters
            // returned. End of stream stops the loop early with whatever has arrived.
            while (remaining > 0) {
                val count = reader.read(chunk, 0, minOf(chunk.size, remaining))
                if (count < 0) {
                    break
                }
                body.append(chunk, 0, count)
                // Content-Length counts bytes, and a non-ASCII character takes more than one.
                remaining = contentLength - body.toString().toByteArray(Charsets.UTF_8).size
            }
            val jsonBody = body.toString()

            // Update the configuration
            val newConfig = CameraConfig.fromJson(jsonBody)
            ConfigManager.updateConfig(newConfig)

            Logger.info("Received configuration update")

            // Send success response to Web Dashboard
            val responseJson = JSONObject().apply {
                put("status", "success")
                put("message", "Configuration updated")
            }
            serveJsonResponse(writer, responseJson)

        } catch (e: Exception) {
            Logger.error("Error handling config update: ${e.message}", throwable = e)
            val errorJson = JSONObject().apply {
                put("status", "error")
                put("message", e.message)
            }
            serveJsonResponse(writer, errorJson)
        }
    }

    /**
     * Matching ignores case, so "/LOGO.PNG" is served as image/png; any unlisted extension is sent
     * as text/plain.
     */
    private fun getMimeType(path: String): String {
        return when {
            path.endsWith(".html", ignoreCase = true) -> "text/html"
            path.endsWith(".css", ignoreCase = true) -> "text/css"
            path.endsWith(".js", ignoreCase = true) -> "application/javascript"
            path.endsWith(".json", ignoreCase = true) -> "application/json"
            path.endsWith(".png", ignoreCase = true) -> "image/png"
            path.endsWith(".jpg", ignoreCase = true) || path.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
            else -> "text/plain"
        }
    }

    /**
     * Returns the first IPv4 address found on a non-loopback interface that is up. Which one that
     * is depends on the order the system lists interfaces and addresses. It falls back to
     * "localhost" when there is none or the lookup fails.
     */
    private fun getLocalIpAddress(): String {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                if (!networkInterface.isLoopback && networkInterface.isUp) {
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            return address.hostAddress ?: "localhost"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("Error getting local IP address: ${e.message}", throwable = e)
        }
        return "localhost"
    }

    companion object {
        private const val TAG = "NetworkManager"
    }
}
