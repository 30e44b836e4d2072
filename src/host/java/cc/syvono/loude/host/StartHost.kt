/*
 * Drives the app under Robolectric from standard input. main runs HostSession as a JUnit test; its
 * single test starts BackendStub, launches MainActivity and reads commands until end of input or
 * quit. Every UI command is followed by settle, which advances the looper and Compose clocks, runs
 * services the app started and reports activities it opened. It is then followed by show, which
 * prints the screen's texts and saves a numbered PNG. Pushes and tokens are delivered to a fresh
 * LoudeFCMService, and traffic goes through PhoneTraffic into the running VPN session.
 */
package cc.syvono.loude.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.syvono.loude.MainActivity
import cc.syvono.loude.core.notifications.LoudeFCMService
import com.google.firebase.messaging.FirebaseMessagingService
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standin.backend.BackendStub

/**
 * The app's start here: Robolectric is the phone. It launches the real LoudeApp and MainActivity
 * with the stand-in backend running, then takes commands from standard input (one a line) and
 * does what a phone's screen, touch and system would. See README.md for the commands.
 */
object StartHost {
    @JvmStatic
    fun main(args: Array<String>) {
        // The test runs in this process and its failures are printed as traces. The exit code is 0
        // only when it passed, and exitProcess ends the JVM even if other threads remain.
        val result = JUnitCore.runClasses(HostSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics lets view.draw produce real pixels for the screenshots. The qualifier fixes a
 * 400 by 800 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class HostSession {
    /**
     * The rule is empty because ActivityScenario launches the activity by hand; the rule only
     * finds nodes and drives the frame clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds one controller per service class, kept across starts so that a second start reaches
     * the same instance, as on a phone.
     */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Numbers the PNG files in the order they were taken.
     */
    private var shot = 0
    /**
     * Counts how many BackendStub requests have already been printed.
     */
    private var requestsShown = 0

    @Test
    fun session() {
        BackendStub.start()
        launch(Intent(app, MainActivity::class.java))
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            // End of input ends the session the same way quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            // Splits at the first whitespace only: "tap Sign in" gives command "tap" and argument
            // "Sign in". A bare word gets an empty argument.
            val (cmd, arg) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A failing command, such as no matching node or a non-numeric traffic size, prints
            // only the first line of its message, and the loop reads on. Catching Throwable also
            // covers the assertion errors the Compose finders throw.
            try {
                when (cmd) {
                    "show" -> show(cmd)
                    "tap" -> { compose.onAllNodes(hasText(arg, substring = true) or hasContentDescription(arg, substring = true)).onFirst().performClick(); settle(1); show("tap") }
                    "type" -> { compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(arg); settle(1); show("type") }
                    "back" -> { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle(1); show("back") }
                    "wait" -> { settle(arg.toIntOrNull() ?: 1); show("wait") }
                    "consent" -> consent()
                    "link" -> { scenario.close(); launch(Intent(Intent.ACTION_VIEW, Uri.parse(arg), app, MainActivity::class.java)) }
                    "relaunch" -> { scenario.close(); launch(Intent(app, MainActivity::class.java)) }
                    "push" -> push(arg)
                    "token" -> deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", arg))
                    "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                        println("  [${it.extras.getCharSequence("android.title")}] ${it.extras.getCharSequence("android.text")}")
                    }
                    "traffic" -> traffic(arg.toInt())
                    "backend" -> backend()
                    "toasts" -> println("  ${ShadowToast.shownToastCount()} shown, latest: ${ShadowToast.getTextOfLatestToast()}")
                    "quit", "exit" -> break
                    else -> println("commands: show, tap TEXT, type TEXT, back, wait SECONDS, consent, link URI, relaunch, push title=.. body=.. data.KEY=.., token TOKEN, traffic KB, backend, notifications, toasts, quit")
                }
            } catch (e: Throwable) {
                println("  ! ${e.message?.lineSequence()?.first()}")
            }
        }
        scenario.close()
    }

    private fun launch(intent: Intent) {
        scenario = ActivityScenario.launch(intent)
        // Startup gets four seconds of looper, frame-clock and wall time before the first screen
        // is printed.
        settle(4)
        show("launch")
    }

    /** Lets the app run for some seconds, doing the system's part: started services run, opened pages are reported. */
    private fun settle(seconds: Int) {
        // Each second is ten 100 ms steps: settle(3) is 30 steps, about three seconds of looper,
        // frame and real time, with started services run at each step.
        repeat(seconds * 10) {
            // The phone's clocks follow real time: the main looper's and the Compose frame clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            runStartedServices()
            // The real sleep gives threads outside the looper, such as IO coroutines and the core,
            // wall time to progress.
            Thread.sleep(100)
        }
        compose.waitForIdle()
        // Robolectric only records the activities the app starts. They are drained and printed
        // here; a view intent, for example, shows its action and URI.
        var opened = shadowOf(app).nextStartedActivity
        while (opened != null) {
            println("  system opened: ${opened.action} ${opened.dataString ?: opened.component?.className}")
            opened = shadowOf(app).nextStartedActivity
        }
    }

    private fun runStartedServices() {
        // Drains every service start the app has made since the last step.
        var intent = shadowOf(app).nextStartedService
        while (intent != null) {
            // As on a phone, a service that has stopped itself is destroyed, and the next start creates a new one.
            services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            // This needs an explicit intent. One without a component throws, and the session loop
            // reports it.
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
            // Every start delivers onStartCommand with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1)
            intent = shadowOf(app).nextStartedService
        }
    }

    /** The user accepts the system's VPN consent screen. */
    private fun consent() {
        // From here on, VpnService.prepare reports consent as given, so later starts skip the
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // Answers the pending activity result request with RESULT_OK and the request's own
            // intent.
            if (request != null) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            else println("  no consent screen is open")
        }
        settle(3)
        show("consent")
    }

    /** The phone's traffic: KB kilobytes through the running session and back, then the app runs on. */
    private fun traffic(kb: Int) {
        // Kilobytes are multiplied by 1024, so traffic 64 sends 65536 bytes. A failed send is
        // printed, and the app still settles so it can react to the closed tunnel.
        runCatching { PhoneTraffic.send(kb * 1024) }.onFailure { println("  ! tunnel: ${it.message ?: "closed"}") }
        settle(3)
        show("traffic")
    }

    /** The requests the stand-in backend received since the last call, with their attestation headers. */
    private fun backend() {
        // requests() holds every request since start. Only those past requestsShown are printed,
        // and then the counter catches up, so each call lists only new ones.
        val requests = BackendStub.requests()
        requests.drop(requestsShown).forEach { r ->
            val attest = listOf("X-Attest-Nonce", "X-Attest-Token").mapNotNull { h -> r.headers()[h]?.let { " $h=$it" } }
            println("  ${r.route()} ${r.method()} ${r.path()}${attest.joinToString("")}")
        }
        requestsShown = requests.size
    }

    /** A push message: title= and body= are its notification part, data.KEY= its data. */
    private fun push(arg: String) {
        val intent = Intent(FirebaseMessagingService.ACTION_RECEIVE)
        // Values may be quoted to hold spaces, and the lazy key stops at the first '=', so a=b=c
        // gives key a and value b=c. For example, title="Hi there" data.url=x gives gcm.n.title
        // "Hi there", gcm.n.e "1" and extra url "x". Other keys are ignored.
        Regex("(\\S+?)=(\"[^\"]*\"|\\S+)").findAll(arg).forEach { m ->
            val key = m.groupValues[1]
            val value = m.groupValues[2].trim('"')
            when {
                key == "title" || key == "body" -> intent.putExtra("gcm.n.$key", value).putExtra("gcm.n.e", "1")
                key.startsWith("data.") -> intent.putExtra(key.removePrefix("data."), value)
            }
        }
        deliver(intent)
    }

    private fun deliver(intent: Intent) {
        // Each message gets a new service instance, which is created, started once and destroyed;
        // then the app settles for a second.
        Robolectric.buildService(LoudeFCMService::class.java, intent).create().startCommand(0, 1).destroy()
        settle(1)
    }

    /** Prints the text of the current screen's nodes and writes a PNG of it. */
    private fun show(label: String) {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // For each node, the first of text, editable text (marked [field]) or content
            // description (in parentheses) wins.
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[field] $it" }
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { "(${it.joinToString()})" }
            if (!texts.isNullOrBlank()) lines += texts
            node.children.forEach(::walk)
        }
        // Every root, dialogs and popups included, is walked on the unmerged tree, so nested texts
        // print separately.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        // shot is incremented first, so the first file is target/screens/01-launch.png.
        val file = File("target/screens/%02d-%s.png".format(++shot, label)).apply { parentFile.mkdirs() }
        // Drawing happens on the activity's thread through onActivity. PNG is lossless, so quality
        // 100 has no effect.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("--- screen (${file.path}) ---")
        lines.forEach { println("  $it") }
    }
}
