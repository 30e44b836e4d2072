package cc.syvono.loude

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cc.syvono.loude.core.security.IntegrityGuard
import cc.syvono.loude.ui.viewmodels.HomeViewModel
import cc.syvono.loude.ui.viewmodels.ServersViewModel
import cc.syvono.loude.ui.viewmodels.SettingsViewModel
import com.google.gson.JsonPrimitive
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import unnamed.AppUpdaterImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStub

/** The app's own start and its update check, through the real LoudeApp, MainActivity and Hilt components. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = AppTestSupport.finish()

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun firstLaunchShowsOnboardingThenHomeAndARelaunchGoesStraightHome() {
        BackendStub.update.add("latest_version_code", JsonPrimitive(999))
        BackendStub.update.add("latest_version_name", JsonPrimitive("9.9.9"))
        val first = ActivityScenario.launch(MainActivity::class.java)
        waitForText("ДАЛЕЕ")
        compose.onNodeWithText("ДАЛЕЕ").performClick()
        compose.onNodeWithText("ДАЛЕЕ").performClick()
        compose.onNodeWithText("НАЧАТЬ").performClick()
        waitForText("ПОДКЛЮЧИТЬ")
        // Home loaded the stand-in's servers for a newly provisioned free user.
        AppTestSupport.waitUntil(what = "subscription fetch") { BackendStub.requests().any { it.path().startsWith("/sub/") } }
        assertEquals(1, BackendStub.users().size)
        // The injected updater reached the backend and the user was told.
        AppTestSupport.waitUntil(what = "update toast") { ShadowToast.getTextOfLatestToast()?.contains("9.9.9") == true }
        // The app's start warmed up attestation.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("loude_attestation_prefs", Context.MODE_PRIVATE)
        AppTestSupport.waitUntil(what = "attestation warmup") { prefs.getBoolean("warmup_done", false) }
        first.close()

        ActivityScenario.launch(MainActivity::class.java)
        waitForText("ПОДКЛЮЧИТЬ")
        assertTrue(compose.onAllNodesWithText("ДАЛЕЕ").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun hiltComponentsBuildEveryViewModelAndInjectTheUpdater() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            assertTrue(activity.appUpdater is AppUpdaterImpl)
            // A build not signed with the release certificate is not intact.
            assertFalse(IntegrityGuard.INSTANCE.isIntact(activity))
            // The default factory could build these view models by itself: make it fail, so only
            // the view model component's map can answer.
            val notHilt = object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T = throw AssertionError("not built by Hilt: $modelClass")
            }
            val provider = ViewModelProvider(activity, HiltViewModelFactory.createInternal(activity, notHilt))
            listOf(HomeViewModel::class.java, ServersViewModel::class.java, SettingsViewModel::class.java).forEach { type ->
                assertTrue(type.isInstance(provider[type]))
            }
        }
    }
}
