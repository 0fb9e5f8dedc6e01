/*
 * Logger writes messages to Logcat and also appends rate-limited ones to a text file in the app's
 * files directory. Each level method tags its message with the caller's simple class name, method
 * and line, taken from the stack trace, then passes it to log(). log() applies ignore-tag
 * filtering and a single shared rate-limit timestamp. init must run first: it sets the file,
 * empties the ignore list and rotates an oversized file; before that, messages still reach Logcat
 * after a warning line, but nothing is written to the file. The JSON helpers pretty-print their
 * input and split it into chunks that go through the same log() path.
 */
package com.galvavia.androidcctv.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Logger {
    private const val LOG_FILE_NAME = "camera_stream_log.txt"
    /**
     * The size is checked only in init, so the file can grow past this limit during a single run.
     */
    private const val MAX_LOG_FILE_SIZE = 1024 * 1024 // 1MB

    enum class LogLevel(val priority: Int, val tag: String) {
        VERBOSE(Log.VERBOSE, "V"),
        DEBUG(Log.DEBUG, "D"),
        INFO(Log.INFO, "I"),
        WARN(Log.WARN, "W"),
        ERROR(Log.ERROR, "E")
    }

    var isInitialized = false
    /**
     * Reading this before init throws, which is why log() and logMultiLine() first check whether
     * it is initialized.
     */
    lateinit var ignoreTags: List<String>
    var logFile: File? = null
        private set
    private var context: Context? = null


    private fun getCallerInfo(): String {
        return Thread.currentThread().stackTrace
            .firstOrNull { element ->
                // Skip stack elements that belong to Logger or system-level calls
                val className = element.className
                !className.contains("Logger") &&
                        !className.startsWith("java.lang.Thread") &&
                        !className.startsWith("dalvik.system.VMStack")
            }
            ?.let { element ->
                // Strip the package from the class name
                val simpleClassName = element.className.substringAfterLast('.')
                "${simpleClassName}.${element.methodName}:${element.lineNumber}"
            } ?: "Unknown"
    }

    // Timestamp formatter
    @SuppressLint("ConstantLocale")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    // Time of the last rate-limited log
    private var lastLogTime = 0L

    /**
     * Initialize the logger with a context
     */
    fun init(context: Context) {
        this.context = context
        logFile = File(context.filesDir, LOG_FILE_NAME)
        isInitialized = true
        ignoreTags = emptyList()
        rotateLogFileIfNeeded()
        info("Logger initialized with ignored tags: $ignoreTags")
    }

    fun verbose(message: String, delay: Long = 0, throwable: Throwable? = null) {
        log(message, delay, LogLevel.VERBOSE, getCallerInfo(), throwable)
    }

    fun debug(message: String, delay: Long = 0, throwable: Throwable? = null) {
        log(message, delay, LogLevel.DEBUG, getCallerInfo(), throwable)
    }

    fun info(message: String, delay: Long = 0, throwable: Throwable? = null) {
        log(message, delay, LogLevel.INFO, getCallerInfo(), throwable)
    }

    fun warn(message: String, delay: Long = 0, throwable: Throwable? = null) {
        log(message, delay, LogLevel.WARN, getCallerInfo(), throwable)
    }

    fun error(message: String, delay: Long = 0, throwable: Throwable? = null) {
        log(message, delay, LogLevel.ERROR, getCallerInfo(), throwable)
    }

    private fun log(message: String, delay: Long, level: LogLevel, tag: String, throwable: Throwable?) {

        // Before init there is no filtering, and the message still goes on to Logcat after this
        // warning.
        if (!this::ignoreTags.isInitialized) {
            Log.e("Logger", "Please initialize the Logger object for better Logging and filtering.")
        } else {
            for (curtag in ignoreTags) {
                // This is a substring match, so the ignore tag "Foo" suppresses "Foo.bar:12".
                // Ignored errors still reach Logcat but skip the file and the rate limiting.
                if (tag.contains(curtag)){
                    if(level == LogLevel.ERROR){
                        Log.e(tag, message, throwable)
                    }
                    return
                }
            }
        }

        // Check for delay
        val now = System.currentTimeMillis()
        // Example: delay 5000, last write at 10000 ms, call at 12000 ms; 2000 < 5000, so the call
        // is dropped. A zero delay is never dropped.
        if (delay > 0 && now - lastLogTime < delay) {
            return // Skip logging due to rate limiting
        }

        // Log to Android Logcat
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, message, throwable)
            LogLevel.DEBUG -> Log.d(tag, message, throwable)
            LogLevel.INFO -> Log.i(tag, message, throwable)
            LogLevel.WARN -> Log.w(tag, message, throwable)
            LogLevel.ERROR -> Log.e(tag, message, throwable)
        }

        // Rate-limited messages are also written to the log file
        if (delay > 0) {
            logToFile(level, tag, message, throwable)
            lastLogTime = now
        }
    }

    private fun logToFile(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        try {
            // logFile is null before init, so nothing is written.
            val file = logFile ?: return

            val timestamp = dateFormat.format(Date())
            val logEntry = buildString {
                append("$timestamp ${level.tag}/$tag: $message")
                if (throwable != null) {
                    append("\n")
                    append(Log.getStackTraceString(throwable))
                }
                append("\n")
            }
            // Use synchronized block to prevent concurrent file access
            synchronized(this) {
                // The true flag opens the file for appending instead of overwriting it.
                FileWriter(file, true).use { writer ->
                    writer.write(logEntry)
                    writer.flush()
                }
            }
        } catch (e: IOException) {
            Log.e("Logger", "Failed to write to log file", e)
        }
    }

    private fun rotateLogFileIfNeeded() {
        val file = logFile ?: return

        // Only one backup is kept: the previous ".old" file is deleted before the current file is
        // renamed into its place.
        if (file.exists() && file.length() > MAX_LOG_FILE_SIZE) {
            try {
                val backupFile = File(file.parent, "$LOG_FILE_NAME.old")
                if (backupFile.exists()) {
                    backupFile.delete()
                }
                file.renameTo(backupFile)
                Log.i("Logger", "Log file rotated")
            } catch (e: Exception) {
                Log.e("Logger", "Failed to rotate log file", e)
            }
        }
    }

    fun clearLogs() {
        try {
            // The info call below has zero delay, so it goes only to Logcat and does not recreate
            // the file.
            logFile?.delete()
            info("Log file cleared")
        } catch (e: Exception) {
            error("Failed to clear log file", throwable = e)
        }
    }

    /**
     * toString(2) indents nested JSON by two spaces per level.
     */
    fun json(tag: String, jsonObject: JSONObject, message: String? = null, level: LogLevel = LogLevel.DEBUG) {
        try {
            val prettyJson = if (message.isNullOrBlank()) {
                jsonObject.toString(2)
            } else {
                "$message\n${jsonObject.toString(2)}"
            }
            logMultiLine(tag, "JSON:\n$prettyJson", level)
        } catch (e: Exception) {
            error("Failed to pretty-print JSON: ${e.message}", throwable = e)
        }
    }
    fun json(tag: String, jsonArray: JSONArray, message: String? = null, level: LogLevel = LogLevel.DEBUG) {
        try {
            val prettyJson = if (message.isNullOrBlank()) {
                jsonArray.toString(2)
            } else {
                "$message\n${jsonArray.toString(2)}"
            }
            logMultiLine(tag, "JSON:\n$prettyJson", level)
        } catch (e: Exception) {
            error("Failed to pretty-print JSON array: ${e.message}", throwable = e)
        }
    }
    /**
     * The caller tag is computed here because getCallerInfo skips frames from Logger.
     */
    fun json(jsonObject: JSONObject, message: String? = null, level: LogLevel = LogLevel.DEBUG) {
        json(getCallerInfo(), jsonObject, message, level)
    }
    fun json(jsonArray: JSONArray, message: String? = null, level: LogLevel = LogLevel.DEBUG) {
        json(getCallerInfo(), jsonArray, message, level)
    }



    private fun logMultiLine(tag: String, message: String, level: LogLevel) {
        // Messages are split into 4000-character chunks; for example, 9000 characters gives chunks
        // 0–4000, 4000–8000 and 8000–9000. Each chunk is logged with zero delay, so it goes to
        // Logcat only.
        val maxLogSize = 4000
        val messageLength = message.length

        // Unlike log(), nothing but the warning is printed before init.
        if (!this::ignoreTags.isInitialized) {
            Log.e("Logger", "Please initialize the Logger object for better Logging and filtering.")
        } else {
            for (i in 0 until messageLength step maxLogSize) {
                val end = minOf(i + maxLogSize, messageLength)
                val chunk = message.substring(i, end)
                // Use log() instead of straight Log.* so that ignore tags apply.
                log(chunk, 0, level, tag, null)
            }
        }
    }
}
