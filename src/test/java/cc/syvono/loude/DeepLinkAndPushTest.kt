package cc.syvono.loude

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.syvono.loude.core.api.DeviceIdentifier
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.notifications.LoudeFCMService
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStub

/** Links that open the app, and pushes delivered to the app's FCM service. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkAndPushTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = AppTestSupport.finish()

    private fun open(link: String) =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))

    private fun deliver(intent: Intent) =
        Robolectric.buildService(LoudeFCMService::class.java, intent).create().startCommand(0, 1)

    private fun push(vararg extras: Pair<String, String>) =
        deliver(Intent(FirebaseMessagingService.ACTION_RECEIVE).apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun activationLinkTurnsPremiumOnAndAnInvalidKeyChangesNothing() {
        open("loude://activate?key=NO-SUCH-KEY").use {
            AppTestSupport.waitUntil(what = "invalid key toast") { ShadowToast.showedToast("Ключ не найден") }
            assertFalse(PremiumManager.checkPremium(app))
            assertNull(LoudeUserManager.getSavedSubscriptionURL(app))
        }
        open("loude://activate?key=PREMIUM-2099-GOOD")
        AppTestSupport.waitUntil(what = "activated toast") { ShadowToast.showedToast("Ключ активирован! Премиум доступ подключён.") }
        assertTrue(PremiumManager.checkPremium(app))
        val user = BackendStub.users().single { it.premium() }
        assertEquals(BackendStub.subUrl(user.id()), LoudeUserManager.getSavedSubscriptionURL(app))
    }

    @Test
    fun referralLinkRegistersAnotherUsersCodeAndTellsTheUser() {
        open("loude://referral?code=FRIEND01")
        AppTestSupport.waitUntil(what = "referral toast") {
            ShadowToast.showedToast("Реферальный код принят! Бонусный трафик начислен.")
        }
        val friend = BackendStub.device("3f9a1c22-7b4e-4d10-9c6e-2a8b5d7e0f13")
        assertEquals(1 to 100, friend.referralCount to friend.bonusMb)
    }

    @Test
    fun eachPushWithABodyPostsItsOwnNotificationWithFallbackTitles() {
        push("gcm.n.e" to "1", "gcm.n.title" to "Новости", "gcm.n.body" to "Новые серверы")
        push("title" to "Акция", "message" to "Скидка 50%")
        push("body" to "Только текст")
        push("title" to "Без текста")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        }
        assertEquals(
            setOf("Новости" to "Новые серверы", "Акция" to "Скидка 50%", "Loude VPN" to "Только текст"),
            posted.toSet(),
        )
        assertEquals(3, posted.size)
    }

    @Test
    fun newTokenIsRegisteredWithTheBackend() {
        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1"))
        AppTestSupport.waitUntil(what = "token registration") { BackendStub.pushTokens().isNotEmpty() }
        assertEquals(listOf(BackendStub.PushToken("fcm-token-1", DeviceIdentifier.get(app))), BackendStub.pushTokens())
    }
}
