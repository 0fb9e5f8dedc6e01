/*
 * Stand-in for the Android host (not part of the app): runs the app under Robolectric as a phone
 * would, for the README's start command. It grants CAMERA and POST_NOTIFICATIONS, registers the
 * camera stand-in, launches MainNavigation, creates and starts a service that the app starts (and
 * destroys it when stopped), and stands for the QR scanner's camera. It prints the texts on
 * screen after each step and reads one step a line from stdin:
 *   <text>          tap the control showing <text> (or described so), else the first one with a line <text>
 *   <label>=<text>  type <text> into the field labelled <label>
 *   scan <text>     answer the open QR scanner with <text> as the code read; cancel: cancel it
 *   quit            (or end of input) stop
 * In between it runs the main looper and moves Compose's clock on with it, so the app's threads, its
 * web server and the screens' timers work.
 */
package com.galvavia.androidcctv.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.state.ToggleableState
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvavia.androidcctv.MainNavigation
import com.galvavia.androidcctv.stubs.CameraDeviceStandIn
import com.google.zxing.client.android.Intents
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var scanner: Intent? = null
    private lateinit var activity: Activity

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        CameraDeviceStandIn.install(app)
        val scenario = ActivityScenario.launch(MainNavigation::class.java)
        scenario.onActivity { activity = it }
        val input = LinkedBlockingQueue<String>()
        Thread({
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put(END)
        }, "stdin").apply { isDaemon = true; start() }

        runHost()
        showScreen()
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)
            runHost()
            if (line == null) continue
            if (line == END || line.trim() == "quit") break
            println("> $line")
            try {
                step(line.trim())
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            runHost()
            showScreen()
        }
        scenario.close()
        services.values.forEach { it.destroy() }
    }

    private fun step(line: String) {
        val pending = scanner
        when {
            pending != null && line.startsWith("scan ") -> {
                shadowOf(activity).receiveResult(pending, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, line.removePrefix("scan ")))
                scanner = null
            }
            pending != null && line == "cancel" -> {
                shadowOf(activity).receiveResult(pending, Activity.RESULT_CANCELED, null)
                scanner = null
            }
            line.contains('=') -> {
                val (label, text) = line.split('=', limit = 2)
                val field = rule.onNode(hasSetTextAction() and hasText(label.trim(), substring = true))
                try { field.performScrollTo() } catch (e: Throwable) { }
                field.performTextReplacement(text)
            }
            else -> {
                val whole = (hasText(line) or hasContentDescription(line)) and hasClickAction()
                val byLine = SemanticsMatcher("has the line \"$line\"") { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.any { line in it.text.lines() } == true
                } and hasClickAction()
                val matcher = listOf(whole, byLine).firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
                requireNotNull(matcher) { "no control shows \"$line\"" }
                val control = rule.onAllNodes(matcher)[0]
                try { control.performScrollTo() } catch (e: Throwable) { }
                control.performClick()
            }
        }
    }

    /** Runs the main looper for a moment, then hands on what the app asked of the system. */
    private fun runHost() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.mainClock.advanceTimeBy(100, ignoreFrameDuration = true)
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            println("[host] start ${intent.component!!.shortClassName} ${intent.action ?: ""}")
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            println("[host] stop ${intent.component!!.shortClassName}")
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            println("[host] ${it.value.get().javaClass.simpleName} stopped itself")
            services.remove(it.key)
            it.value.destroy()
        }
        val shadowActivity = shadowOf(activity)
        while (true) {
            val started = shadowActivity.nextStartedActivityForResult ?: break
            if (started.intent.action == Intents.Scan.ACTION || started.intent.component?.className?.contains("zxing") == true) {
                scanner = started.intent
                println("[host] QR scanner open: scan <text> or cancel")
            }
        }
        while (true) {
            val started = shadowActivity.nextStartedActivity ?: break
            println("[host] opened ${started.action} ${started.dataString ?: ""}")
        }
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    private fun showScreen() {
        println("---- screen ----")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { show(it) }
        println("----------------")
    }

    private fun show(node: SemanticsNode) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val editable = config.getOrNull(SemanticsProperties.EditableText)?.text
        val toggle = config.getOrNull(SemanticsProperties.ToggleableState)
        when {
            editable != null -> println("  [${editable}]")
            !texts.isNullOrBlank() -> println("  ${texts.replace("\n", "\n  ")}")
        }
        if (toggle != null) println("  (${if (toggle == ToggleableState.On) "on" else "off"})")
        node.children.forEach { show(it) }
    }

    companion object {
        private const val END = "\u0000end"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
