package com.galvavia.androidcctv.utils

import android.util.Base64
import com.galvavia.androidcctv.config.Constants
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URL

/**
 * Network utilities for CCTV connections
 */
object NetworkUtils {

    private const val TAG = "NetworkUtils"

    /**
     * Checks if a given IP address is in the local network range
     */
    fun isLocalAddress(ip: String): Boolean {
        return ip.startsWith("192.168.") ||
               ip.startsWith("10.") ||
               ip.matches(Regex("172\\.(1[6-9]|2[0-9]|3[0-1])\\..*")) ||
               ip == "127.0.0.1" ||
               ip == "::1"
    }

    /**
     * Checks if the address is a site-local or link-local LAN address.
     * Loopback addresses and addresses starting with "10." are rejected.
     */
    fun isLocalLanAddress(address: InetAddress): Boolean {
        // Order matters: the "10." and loopback rejections run before the site-local check, so a
        // 10.x address returns false even though it is site-local.
        return when {
            address.hostAddress?.startsWith("10.") == true -> false
            address.isLoopbackAddress -> false
            address.isSiteLocalAddress -> true
            address.isLinkLocalAddress -> true
            else -> false
        }
    }

    /**
     * Checks if the IP address has a valid format (IPv4)
     */
    fun isValidIpAddress(address: InetAddress): Boolean {
        // A null host address counts as invalid. IPv6 text never splits into four dot-separated
        // parts, so this accepts only IPv4.
        val ip = address.hostAddress ?: return false
        return isValidIpAddress(ip)
    }

    /**
     * Checks if the connection URL is valid format
     */
    fun isValidConnectionUrl(url: String): Boolean {
        val urlRegex = Regex("^https?://([\\w.-]+)(:\\d+)?(/.*)?$")
        return urlRegex.matches(url)
    }

    /**
     * Checks if the IP address has a valid format (IPv4)
     */
    fun isValidIpAddress(ip: String): Boolean {
        return try {
            val parts = ip.split(".")
            if (parts.size != 4) return false
            parts.all { it.toIntOrNull()?.let { num -> num in 0..255 } == true }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Gets local device IP address for hotspot mode
     */
    fun getLocalIpAddress(): String {
        // Returns the first qualifying address in enumeration order. When nothing qualifies or
        // enumeration throws, the result is the host name "localhost", not a numeric IP.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()

                // Skip loopback and down interfaces
                if (networkInterface.isLoopback || !networkInterface.isUp) {
                    continue
                }

                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()

                    // Skip IPv6 addresses, we only want IPv4
                    if (isLocalLanAddress(address) && isValidIpAddress(address) && address is Inet4Address) {
                        val ipAddress = address.hostAddress ?: continue

                        Logger.debug("Found local IP address: $ipAddress")
                        return ipAddress
                    }
                }
            }

            // If no suitable address found, use localhost as fallback
            val fallbackIp = "localhost"
            Logger.debug("Using fallback IP address: $fallbackIp")
            return fallbackIp

        } catch (e: Exception) {
            Logger.error("Error getting local IP address: ${e.message}", throwable = e)

            // In case of error, return a default value
            val defaultIp = "localhost"
            Logger.warn("Could not determine local IP address, using $defaultIp")
            return defaultIp
        }
    }

    /**
     * Checks if a port is available
     */
    fun isPortAvailable(port: Int): Boolean {
        return try {
            // Binding succeeds only if the port is free. use closes the socket at once, so the
            // port is released again and another process may take it before the caller binds.
            ServerSocket(port).use {
                Logger.debug("Port $port is available")
                true
            }
        } catch (e: Exception) {
            Logger.debug("Port $port is not available: ${e.message}", throwable = e)
            false
        }
    }

    /**
     * Finds an available port starting from a base port
     */
    fun findAvailablePort(startPort: Int = Constants.DEFAULT_SERVER_PORT, maxTries: Int = 10): Int {
        // With the defaults this probes 8080 through 8089, stopping at the first free port.
        for (i in 0 until maxTries) {
            val port = startPort + i
            if (isPortAvailable(port)) {
                Logger.info("Found available port: $port")
                return port
            }
        }

        // Just return the start port as a fallback
        Logger.warn("Could not find available port starting from $startPort")
        // This value is returned whether or not the port is free, so callers cannot tell a
        // fallback from a success.
        return startPort
    }

    /**
     * Checks if the URL is reachable with optional basic authentication
     */
    fun isUrlReachable(url: String, timeoutMs: Int = Constants.CONNECTION_TIMEOUT_MS, username: String? = null, password: String? = null): Boolean {
        var connection: HttpURLConnection? = null
        // The url may carry user:password@, which the log lines show masked.
        val loggedUrl = maskPassword(url, password)
        return try {
            Logger.debug("Checking if URL is reachable: $loggedUrl" + if (username != null) " (with auth)" else "")
            val u = URL(url)
            // For a URL whose connection is not HTTP the cast yields null, every later call is
            // skipped, responseCode stays null and the result is false.
            connection = u.openConnection() as? HttpURLConnection

            connection?.apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                doInput = true
                requestMethod = "GET"
                setRequestProperty("User-Agent", "EasyCCTV/1.0")
            }

            // Add Basic Auth header if credentials provided
            if (username != null && password != null && username.isNotEmpty()) {
                val credentials = "$username:$password"
                // NO_WRAP keeps the encoded value on one line, as an HTTP header value requires.
                val encodedCredentials = Base64.encodeToString(
                    credentials.toByteArray(),
                    Base64.NO_WRAP
                )
                connection?.setRequestProperty("Authorization", "Basic $encodedCredentials")
                Logger.debug("Added Basic Authentication header for user: $username")
            }

            connection?.connect()

            val responseCode = connection?.responseCode
            // Any answer that is a success, a redirect or a 404 means the host responded, so it
            // counts as reachable. A null code is false.
            val isSuccess = responseCode in 200..399 || responseCode == 404 // 404 also counts as reachable

            if (isSuccess) {
                Logger.debug("URL $loggedUrl is reachable (HTTP $responseCode)")
            } else {
                Logger.warn("URL $loggedUrl responded with HTTP $responseCode")
            }

            isSuccess
        } catch (e: Exception) {
            Logger.debug("URL $loggedUrl is not reachable: ${e.javaClass.simpleName}: ${e.message}")
            false
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            connection?.disconnect()
        }
    }

    /**
     * url with its user:password@ part shown as user:***@, for logs and summaries.
     */
    fun maskPassword(url: String, password: String?): String =
        if (password.isNullOrEmpty()) url else url.replace(":$password@", ":***@")

    /**
     * Gets network interface information for debugging
     */
    fun getNetworkInterfaceInfo(): String {
        val info = StringBuilder()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            info.append("Network Interfaces:\n")

            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                info.append("- ${networkInterface.name} (${networkInterface.displayName})\n")
                info.append("  Up: ${networkInterface.isUp}, Loopback: ${networkInterface.isLoopback}\n")

                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    info.append("  Address: ${address.hostAddress} (${address.javaClass.simpleName})\n")
                }
                info.append("\n")
            }
        } catch (e: Exception) {
            info.append("Error getting network interface info: ${e.message}")
        }
        return info.toString()
    }
}
