/*
 * Runs MainActivity under Robolectric, drives it with Compose test taps, and checks each screen
 * against the state BackendStub serves and the requests it records. Most tests enter through
 * launchHome, which marks onboarding as seen and returns once the connect button shows. The
 * helpers has and waitFor poll the merged semantics tree, waiting up to 30 seconds each. Connect
 * and disconnect also need runStartedService, which takes the service intent the app asked for and
 * runs LoudeVpnService itself. The last test skips the UI and checks ServersViewModel's
 * deduplication, selection and ordering directly.
 */
package cc.syvono.loude.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.syvono.loude.AppTestSupport
import cc.syvono.loude.MainActivity
import cc.syvono.loude.core.vpn.LoudeVpnService
import cc.syvono.loude.core.vpn.PingCache
import cc.syvono.loude.ui.viewmodels.ServersViewModel
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStub
import unnamed.onboardingPages

/**
 * Onboarding, announcements, the server list, and the screen side of subscription, connect and
 * traffic: the real MainActivity driven by taps.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * An empty compose rule launches no activity of its own. Each test starts MainActivity through
     * ActivityScenario, and the rule's node queries then search that activity's compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are the preferences where a chosen server's id lands under selected_server_id; both
     * selection tests read it back from here.
     */
    private val serverPrefs get() = app.getSharedPreferences("loude_server_prefs", 0)

    @Before
    fun setUp() = AppTestSupport.reset()

    /** A ping batch cut off by the end of a test would hold PingCache's lock into the next one. */
    @After
    fun tearDown() = AppTestSupport.finish()

    /**
     * fetchSemanticsNodes returns an empty list on zero matches instead of failing, so this works
     * as a polling condition. It matches whole text values only, since substring matching is off
     * by default.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws once 30 000 ms pass without the text, which fails the test with a timeout
     * rather than an assertion.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { has(text) }
    private fun waitGone(text: String) = compose.waitUntil(30_000) { !has(text) }
    /**
     * Gives every Text value of a node, or an empty list when it has none. On a clickable node of
     * the merged tree these are its children's texts in order; the server-list test relies on
     * server rows having exactly three, with the name at index 1 and the ping text at index 2.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun subFetches() = BackendStub.requests().count { it.path().startsWith("/sub/") }

    /**
     * commit returns only after the flag is written, so it is in place before launch. Without it
     * MainActivity would open on onboarding and the wait for ПОДКЛЮЧИТЬ would time out.
     */
    private fun launchHome(): ActivityScenario<MainActivity> {
        app.getSharedPreferences("loude_onboarding", 0).edit().putBoolean("onboarding_seen", true).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { waitFor("ПОДКЛЮЧИТЬ") }
    }

    /**
     * Robolectric only records the intents passed to startService and runs no service. This waits
     * for the next recorded intent, then creates LoudeVpnService and delivers that intent with
     * flags 0 and startId 1.
     */
    private fun runStartedService() {
        var intent: Intent? = null
        // nextStartedService removes the intent it returns, so the lambda keeps it the moment it
        // appears; a second poll would find the queue empty.
        AppTestSupport.waitUntil(what = "service start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        Robolectric.buildService(LoudeVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun onboardingShowsEveryPageThenHome() {
        // No onboarding_seen flag is written here, unlike launchHome, so the app is expected to
        // open on the first onboarding page.
        ActivityScenario.launch(MainActivity::class.java)
        // Each page is recognised by its description, then its title must also be present before
        // the button is pressed. Every page but the last shows ДАЛЕЕ and the last shows НАЧАТЬ, so
        // with three pages the taps are ДАЛЕЕ, ДАЛЕЕ, НАЧАТЬ.
        onboardingPages.forEachIndexed { i, page ->
            waitFor(page.description)
            compose.onNodeWithText(page.title).assertExists()
            compose.onNodeWithText(if (i == onboardingPages.lastIndex) "НАЧАТЬ" else "ДАЛЕЕ").performClick()
        }
        waitFor("ПОДКЛЮЧИТЬ")
        // The loop passes for any number of pages, so this check pins the count at three.
        assertEquals(3, onboardingPages.size)
    }

    @Test
    fun announcementShowsAndStaysDismissedAfterRelaunch() {
        // Adds announcement id 2 to the config BackendStub serves. It is added before launching,
        // so it is already in every config the app receives.
        BackendStub.config.getAsJsonArray("announcements").add(
            JsonParser.parseString("""{"id":2,"title":"Плановые работы","message":"Ночью","type":"warning"}"""))
        val first = launchHome()
        // The announcement already in the served config is shown first. Dismissing it with ✕ must
        // bring up the added one in its place.
        waitFor("Добро пожаловать")
        compose.onNodeWithText("Сервис работает в штатном режиме", substring = true).assertExists()
        compose.onNodeWithText("✕").performClick()
        waitFor("Плановые работы")
        assertFalse(has("Добро пожаловать"))
        // The relaunch checks that the dismissal survives the activity: the second launch must go
        // straight to the added announcement.
        first.close()

        launchHome()
        waitFor("Плановые работы")
        assertFalse(has("Добро пожаловать"))
    }

    @Test
    fun serversScreenListsPingsRefreshesAndSelectionReachesHome() {
        launchHome()
        // The home screen's location entry, which shows the automatic choice at this point, opens
        // the server list.
        compose.onNodeWithText("Оптимальная локация").performClick()
        waitFor("Netherlands, Амстердам")
        waitFor("Обновить")
        // Server rows are the clickable nodes whose merged texts number exactly three. Sorting
        // them by their top edge gives screen order.
        val rows = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { texts(it).size == 3 }.sortedBy { it.boundsInRoot.top }.map { texts(it) }
        // The automatic choice must sit first, above every server.
        assertEquals("Оптимальная локация", rows[0][1])
        assertTrue(rows.any { it[1] == "Germany, Франкфурт" })
        assertTrue(rows.first { it[1] == "Netherlands, Амстердам" }[2].matches(Regex("\\d+ ms")))
        // Turns each server row's ping text into a number, or null where the row shows no "N ms"
        // (such as —). For example [40, 85, null] passes the two checks below, because the leading
        // numbers ascend and every null comes after them. [85, 40, null] and [40, null, 85] both
        // fail.
        val ms = rows.drop(1).map { it[2].removeSuffix(" ms").toIntOrNull() }
        assertEquals(ms.filterNotNull().sorted(), ms.takeWhile { it != null })
        assertTrue(ms.dropWhile { it != null }.all { it == null })
        // New York must end up among the unpinged rows, so the list is scrolled until its row
        // exists and that row has to show the — placeholder.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("United States, Нью-Йорк"))
        compose.onNodeWithText("United States, Нью-Йорк").assertTextContains("—")

        // BackendStub's Amsterdam server counts its handshakes. A refresh is proven by that count
        // rising past the value read before the tap, not by anything on screen.
        val nl = BackendStub.servers().first { it.tag == "[NL] Amsterdam" }
        val handshakes = nl.handshakes.get()
        compose.onNodeWithText("Обновить").performClick()
        AppTestSupport.waitUntil(what = "refresh") { nl.handshakes.get() > handshakes }
        waitFor("Обновить")

        // Tapping a server must return to home, show that server's name there, and save its tag
        // "[NL] Amsterdam" rather than the shown name.
        compose.onNodeWithText("Netherlands, Амстердам").performClick()
        waitFor("ПОДКЛЮЧИТЬ")
        waitFor("Netherlands, Амстердам")
        assertEquals("[NL] Amsterdam", serverPrefs.getString("selected_server_id", null))
    }

    @Test
    fun connectAfterConsentThenDisconnect() {
        val scenario = launchHome()
        // Connect is tapped only after PingCache holds results and no ping round is still running.
        AppTestSupport.waitUntil(what = "pings") { PingCache.pings.value.isNotEmpty() && !PingCache.isRefreshing.value }
        compose.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // The tap is expected to start an activity for result, the consent screen. Robolectric
        // only records it, and the UI must not show ПОДКЛЮЧЕНИЕ... before an answer arrives.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertFalse(has("ПОДКЛЮЧЕНИЕ..."))
        // Delivering RESULT_OK to the activity is what lets the connect flow go on to show
        // ПОДКЛЮЧЕНИЕ... and start the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        waitFor("ПОДКЛЮЧЕНИЕ...")
        runStartedService()
        AppTestSupport.waitUntil(what = "tunnel") { LoudeVpnService.isRunning().value }
        // The main looper's clock is moved 2 seconds ahead, so work posted there with a delay of
        // up to 2 seconds runs before the labels are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("ПОДКЛЮЧЕНО")
        waitFor("ОТКЛЮЧИТЬ")

        compose.onNodeWithText("ОТКЛЮЧИТЬ").performClick()
        // Disconnecting also starts the service, so its recorded intent has to be delivered just
        // like the one for connect.
        runStartedService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("НЕ ПОДКЛЮЧЕНО")
        waitFor("ПОДКЛЮЧИТЬ")
        // The labels alone are not enough; the service's running flag must also be off.
        assertFalse(LoudeVpnService.isRunning().value)
    }

    @Test
    fun backendFailureShowsItsError() {
        // From here on every BackendStub request answers 503, and the home screen must show the
        // connection error text.
        BackendStub.failAll = true
        launchHome()
        waitFor("Ошибка подключения к серверу")
    }

    @Test
    fun serversViewModelDedupesSelectsAndSorts() {
        // The view model is built with no activity. The wait ends only once the server list is
        // loaded and a ping round has finished with results.
        val vm = ServersViewModel(app)
        AppTestSupport.waitUntil(what = "servers and pings") {
            !vm.isLoading.value && !vm.isRefreshingPings.value && vm.pings.value.isNotEmpty()
        }
        // The two Frankfurt entries must keep separate ids, the second one suffixed " (2)", and no
        // id may repeat.
        val ids = vm.servers.value.map { it.id }
        assertTrue(ids.containsAll(listOf("DE-Frankfurt", "DE-Frankfurt (2)")))
        assertEquals(ids.size, ids.toSet().size)

        // Each Frankfurt id has to select its own outbound, shown by that entry's credential
        // appearing in the selected JSON. The selection must also be saved under
        // selected_server_id.
        vm.selectServer("DE-Frankfurt (2)")
        assertTrue(vm.getSelectedOutboundJson()!!.contains("de2-secret-pass"))
        assertEquals("DE-Frankfurt (2)", serverPrefs.getString("selected_server_id", null))
        vm.selectServer("DE-Frankfurt")
        assertTrue(vm.getSelectedOutboundJson()!!.contains("9f3a7e52-1c6b-4e08-b2d4-7a8c5e1f0b93"))

        // With auto selected, the server picked is the one with the lowest positive ping; values
        // of 0 or below are skipped. The chosen entry is found in PingCache.servers by its
        // outbound JSON, and its tag then looks up its ping. For example, pings {A: 120, B: 45, C:
        // 0} pick B.
        vm.selectServer("auto")
        val pings = vm.pings.value
        val chosen = PingCache.servers.value.first { it.outboundJson == vm.getSelectedOutboundJson() }
        assertEquals(pings.values.filter { it > 0 }.min(), pings[chosen.tag])

        // The sorted order is auto first, then the pinged servers by ascending ping, then the
        // unpinged ones. Here the unpinged ones are exactly the second Frankfurt entry and New
        // York.
        val sorted = vm.getSortedServers().map { it.id }
        assertEquals("auto", sorted[0])
        val pinged = sorted.drop(1).takeWhile { it in pings }
        assertEquals(pinged.map { pings[it]!! }.sorted(), pinged.map { pings[it]!! })
        assertEquals(setOf("DE-Frankfurt (2)", "🇺🇸 US-NewYork"), sorted.drop(1 + pinged.size).toSet())
    }
}
