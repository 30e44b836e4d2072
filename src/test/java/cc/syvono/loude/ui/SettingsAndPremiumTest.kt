/*
 * Checks the settings and premium screens of MainActivity under Robolectric against what
 * BackendStub holds, serves and records. setUp marks onboarding as seen, so every launch opens on
 * the home screen; openSettings and openPremium then navigate by content description and tapped
 * texts. Links the app opens are read back as recorded ACTION_VIEW intents. Results are checked in
 * BackendStub's users and keys, SecureStorageManager, PremiumManager and TrafficQuotaManager. One
 * test drives SettingsViewModel alone to check the referral fallback and how key activation
 * handles blank and unknown keys.
 */
package cc.syvono.loude.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.syvono.loude.AppTestSupport
import cc.syvono.loude.MainActivity
import cc.syvono.loude.core.api.DeviceIdentifier
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.api.SecureStorageManager
import cc.syvono.loude.core.billing.TrafficQuotaManager
import cc.syvono.loude.ui.viewmodels.SettingsViewModel
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStub
import standin.billing.YandexBilling
import unnamed.AppData

/** Settings and premium, reached by tapping through the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndPremiumTest {
    /**
     * The empty rule launches nothing; each test starts MainActivity through ActivityScenario and
     * the rule queries that activity's compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application context is fetched once for each test instance, and JUnit builds a new
     * instance for every test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val deviceId get() = DeviceIdentifier.get(app)

    @Before
    fun setUp() {
        AppTestSupport.reset()
        // Every test here relies on this flag, so every launch skips onboarding; commit returns
        // only after the write.
        app.getSharedPreferences("loude_onboarding", Context.MODE_PRIVATE).edit().putBoolean("onboarding_seen", true).commit()
    }

    @After
    fun tearDown() = AppTestSupport.finish()

    /**
     * Returns false rather than failing on zero matches, so it can be polled by waitFor.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shown(text) }
    /**
     * performScrollTo brings the node into view before the click, so entries further down a
     * scrolling screen can still be tapped.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * onHome runs once the home screen is up and before Settings is opened. This lets a test
     * change BackendStub's state after the app has started but before the settings screen loads
     * its data.
     */
    private fun openSettings(onHome: () -> Unit = {}) {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("ПОДКЛЮЧИТЬ")
        onHome()
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitFor("РЕФЕРАЛЬНАЯ ПРОГРАММА")
    }

    /**
     * Premium is reached from settings, and the Месяц plan label is what marks the plan list as
     * shown.
     */
    private fun openPremium() {
        openSettings()
        tap("ПОЛУЧИТЬ PREMIUM")
        waitFor("Месяц")
    }

    /**
     * Takes the next activity the app started, removing it from Robolectric's record, and requires
     * it to be a VIEW intent.
     */
    private fun nextView(): Intent = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }

    @Test
    fun settingsShowFreeQuotaBackendReferralVersionAndLegalPages() {
        // Sets the free daily limit in the limits object BackendStub returns with provisioning,
        // which gives the quota line "0 из 700 МБ".
        BackendStub.limits.addProperty("free_daily_limit_mb", 700)
        // The hook waits until the app has provisioned a free user, then replaces the entry for
        // this device. The new entry carries code FRIEND42, 3 referrals and 300 MB of bonus, which
        // BackendStub's referral GET then returns.
        openSettings {
            AppTestSupport.waitUntil(what = "free user") { BackendStub.users().isNotEmpty() }
            BackendStub.addDevice(deviceId, "FRIEND42").apply { referralCount = 3; bonusMb = 300 }
        }
        waitFor("FRIEND42")
        // These texts are fixed here, so a change in the app's version or build number also fails
        // this check.
        for (text in listOf("БЕСПЛАТНЫЙ ТАРИФ", "Сегодня: 0 из 700 МБ", "Приглашено друзей: 3", "Бонус: +300 МБ в день", "Версия 1.1.1", "Сборка 11"))
            assertTrue(text, shown(text))
        tap("Условия использования")
        // Both legal pages must open at BackendStub's base URL plus a path. start() returns the
        // running instance, so it does not start a second server here.
        assertEquals("${BackendStub.start().baseUrl()}/terms", nextView().dataString)
        tap("Политика конфиденциальности")
        assertEquals("${BackendStub.start().baseUrl()}/privacy", nextView().dataString)
    }

    @Test
    fun validKeyEnteredInSettingsTurnsPremiumOn() {
        openSettings()
        // The key is typed with spaces around it, and it must still be accepted. BackendStub trims
        // and upper-cases a key before looking it up.
        compose.onNodeWithText("Ключ активации").performScrollTo().performTextInput(" PREMIUM-2099-GOOD ")
        tap("АКТИВИРОВАТЬ")
        waitFor("PREMIUM")
        // Once premium is on, the free-tier texts and the whole key activation block must
        // disappear.
        for (gone in listOf("БЕСПЛАТНЫЙ ТАРИФ", "ПОЛУЧИТЬ PREMIUM", "АКТИВАЦИЯ КЛЮЧА", "АКТИВИРОВАТЬ")) assertFalse(gone, shown(gone))
        assertTrue(shown("Трафик без ограничений"))
        // BackendStub records the sending device id as the key's user and creates one premium
        // user. The app must save that user's /sub/ URL as its subscription.
        assertEquals(deviceId, BackendStub.keyUsedBy("PREMIUM-2099-GOOD"))
        val user = BackendStub.users().single { it.premium() }
        assertEquals(BackendStub.subUrl(user.id()), LoudeUserManager.getSavedSubscriptionURL(app))
        // The stored expiry is the key's expiry from BackendStub's data, in yyyy-MM-dd'T'HH:mm:ss
        // form. Premium must also raise the traffic quota to Long.MAX_VALUE bytes.
        assertEquals("2099-12-31T23:59:59", SecureStorageManager.load(app, "key_expiry"))
        assertTrue(PremiumManager.checkPremium(app))
        assertEquals(Long.MAX_VALUE, TrafficQuotaManager.quotaFlow.value.limitBytes)
    }

    @Test
    fun blankKeyIsIgnoredWrongKeyShowsServerErrorAndReferralFallsBackToLocalCode() {
        // A device holding FRIEND42 exists, but every request fails, so the view model must fall
        // back to a code derived from the device id. The derivation drops hyphens, keeps the first
        // 8 characters and upper-cases them, so 1a2b-3c4d-5e6f gives 1A2B3C4D.
        BackendStub.addDevice(deviceId, "FRIEND42")
        BackendStub.failAll = true
        val vm = SettingsViewModel(app)
        AppTestSupport.waitUntil(what = "referral") { !vm.referral.value.isLoading }
        assertEquals(deviceId.replace("-", "").take(8).uppercase(), vm.referral.value.referralCode)
        // Requests succeed again for the key checks below.
        BackendStub.failAll = false

        // Counts the activation requests BackendStub has received, so the checks below can show
        // that the blank key sent none.
        val activations = { BackendStub.requests().count { it.path().endsWith("/keys/activate") } }
        // A blank key must return at once: isLoading is already false right after the call, and
        // later only one activation request is counted, the one for the unknown key.
        vm.updateKey("   ")
        vm.activateKey()
        assertFalse(vm.keyActivation.value.isLoading)
        // BackendStub answers an unknown key with 200, valid false and the error "Ключ не найден".
        // The view model must show that message, keep the typed key, stay non-premium and store no
        // expiry.
        vm.updateKey("PREMIUM-0000-NONE")
        vm.activateKey()
        AppTestSupport.waitUntil(what = "activation error") { vm.keyActivation.value.error != null }
        assertEquals("Ключ не найден", vm.keyActivation.value.error)
        assertEquals(1, activations())
        assertEquals("PREMIUM-0000-NONE", vm.keyActivation.value.key)
        assertFalse(vm.isPremium.value)
        assertNull(SecureStorageManager.load(app, "key_expiry"))
    }

    @Test
    fun googlePlayPlansOpenTheStoreSubscriptionPageAndBackReturns() {
        openPremium()
        assertTrue(shown("Год"))
        // Each plan must open the store's subscriptions page, not a purchase flow. The URI without
        // its query must equal that page, with the plan's sku and the app's package as query
        // parameters.
        for ((plan, sku) in listOf("Месяц" to "loude_premium_month", "Год" to "loude_premium_year")) {
            tap(plan)
            val uri = nextView().data!!
            assertEquals("https://play.google.com/store/account/subscriptions", uri.buildUpon().clearQuery().build().toString())
            assertEquals(sku, uri.getQueryParameter("sku"))
            assertEquals(app.packageName, uri.getQueryParameter("package"))
        }
        // The decline button must lead back to settings, and the plan list must then be gone.
        tap("Может быть, позже")
        waitFor("РЕФЕРАЛЬНАЯ ПРОГРАММА")
        assertFalse(shown("Месяц"))
    }

    @Test
    fun yandexBillingAnswersUnpaidUntilATestPaysThenTheBackendActivatesPremium() {
        // The flag is set before launching, so the premium screen is built for this billing path
        // with the ruble prices checked next.
        AppData.isYandexBilling = true
        openPremium()
        assertTrue(shown("299 ₽ в месяц") && shown("1990 ₽ в год"))
        // The first purchase is left unpaid. The app must show "Оплата не завершена" after passing
        // 299 and the month product to the billing client, stay non-premium and never call store
        // activation.
        tap("Месяц")
        AppTestSupport.waitUntil(what = "unpaid toast") { ShadowToast.getTextOfLatestToast() == "Оплата не завершена" }
        assertEquals(299.0, YandexBilling.lastAmount(), 0.0)
        assertEquals("loude_premium_month", YandexBilling.lastProductId())
        assertFalse(PremiumManager.checkPremium(app))
        assertTrue(BackendStub.requests().none { it.path().endsWith("/store/activate") })

        // payNextPurchase makes the next purchase succeed and gives its transaction id. That id is
        // registered with BackendStub as a paid year purchase, and BackendStub refuses it if the
        // app sends a different product id.
        BackendStub.registerPaidTransaction(YandexBilling.payNextPurchase(), "loude_premium_year")
        tap("Год")
        AppTestSupport.waitUntil(what = "activated toast") { ShadowToast.getTextOfLatestToast() == "Premium активирован!" }
        assertEquals(1990.0, YandexBilling.lastAmount(), 0.0)
        assertTrue(PremiumManager.checkPremium(app))
        val user = BackendStub.users().single { it.premium() }
        assertEquals(deviceId, user.deviceId())
        // BackendStub sets the expiry to now plus the product's months in UTC. The year plan must
        // land 12 months ahead, compared by date only, so the seconds between purchase and check
        // do not matter.
        assertEquals(LocalDate.now(ZoneOffset.UTC).plusMonths(12), LocalDateTime.parse(user.expires(), BackendStub.TS).toLocalDate())
        assertEquals(BackendStub.subUrl(user.id()), LoudeUserManager.getSavedSubscriptionURL(app))
    }
}
