package cc.syvono.loude.core.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cc.syvono.loude.AppTestSupport
import cc.syvono.loude.core.vpn.parser.SubscriptionParser
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.gson.JsonParser
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val base get() = BackendStub.start().baseUrl()

    @Before
    fun setUp() = AppTestSupport.reset()

    // App classes are not instrumented, so Robolectric's clock does not reach them: the cache is aged instead.
    private fun ageCache(minutes: Long) = SecureStorageManager.save(ctx, "endpoint_config_cache_ts",
        (System.currentTimeMillis() - Duration.ofMinutes(minutes).toMillis()).toString())

    @Test
    fun freshInstallProvisionsFreeUserAndLoadsItsServersFronted() = runBlocking {
        val url = LoudeUserManager.validateAndReprovisionIfNeeded(ctx)
        val user = BackendStub.users().single()
        assertEquals(BackendStub.subUrl(user.id()), url)
        assertFalse(user.premium())
        assertEquals("500", SecureStorageManager.load(ctx, "limit_base_mb"))
        assertEquals("100", SecureStorageManager.load(ctx, "limit_referral_bonus_mb"))
        assertEquals("0", SecureStorageManager.load(ctx, "traffic_referral_bonus_mb"))
        val provision = BackendStub.requests().single { it.path() == "/api/v1/provision/free" }
        assertEquals("android-standalone", provision.headers()["X-Platform"])
        assertTrue(provision.headers()["User-Agent"]!!.startsWith("Loude/"))
        assertTrue(provision.headers().containsKey("X-App-Version"))
        assertTrue(BackendStub.nonces().isNotEmpty())
        assertTrue(BackendStub.attestations().isEmpty())

        val servers = SubscriptionParser.parseSubscriptionToServers(RemnaWaveClient.fetchConfig(ctx, url))
        assertEquals(BackendStub.servers().size, servers.size)
        assertEquals(listOf("fronted /sub/${user.id()}"), BackendStub.routeLog().filter { it.contains("/sub/") })
    }

    @Test
    fun rejectedUrlIsReprovisionedOnceAndNetworkErrorKeepsIt() = runBlocking {
        val old = LoudeUserManager.validateAndReprovisionIfNeeded(ctx)
        BackendStub.forgetAllUsers()
        val fresh = LoudeUserManager.validateAndReprovisionIfNeeded(ctx)
        assertNotEquals(old, fresh)
        assertEquals(fresh, LoudeUserManager.getSavedSubscriptionURL(ctx))
        assertEquals(1, BackendStub.users().size)
        assertEquals(2, BackendStub.requests().count { it.path() == "/api/v1/provision/free" })

        val unreachable = "https://127.0.0.1:1/sub/offline"
        LoudeUserManager.saveActivatedSubscription(ctx, unreachable)
        assertEquals(unreachable, LoudeUserManager.validateAndReprovisionIfNeeded(ctx))
        assertEquals(unreachable, LoudeUserManager.getSavedSubscriptionURL(ctx))
        assertEquals(2, BackendStub.requests().count { it.path() == "/api/v1/provision/free" })
    }

    @Test
    fun directSubscriptionFromEndpointConfigSkipsProvisioning() = runBlocking {
        val direct = "$base/sub/direct-1"
        BackendStub.config.getAsJsonObject("services")
            .add("subscription_direct", JsonParser.parseString("""[{"url":"$direct","priority":1,"tier":1}]"""))
        assertEquals(direct, LoudeUserManager.validateAndReprovisionIfNeeded(ctx))
        assertEquals(direct, LoudeUserManager.getSavedSubscriptionURL(ctx))
        assertTrue(BackendStub.users().isEmpty())
    }

    @Test
    fun endpointConfigIsFetchedFrontedCachedAndFallsBackToEmergency() = runBlocking {
        val emergency = "$base/emergency"
        assertEquals(listOf(base, emergency), EndpointResolver.backendBaseCandidates(ctx))
        assertEquals(listOf("fronted /api/v1/endpoints"), BackendStub.routeLog())
        assertEquals(1, BackendStub.configFetches())

        ageCache(14)
        EndpointResolver.backendBaseCandidates(ctx)
        assertEquals(1, BackendStub.configFetches())
        ageCache(16)
        EndpointResolver.backendBaseCandidates(ctx)
        assertEquals(2, BackendStub.configFetches())

        BackendStub.failFronted = true
        BackendStub.config.getAsJsonObject("flags").addProperty("force_direct_for_all", true)
        assertTrue(EndpointResolver.shouldForceDirectForAll(ctx, true))
        assertEquals("emergency /api/v1/endpoints", BackendStub.routeLog().last())

        EndpointResolver.markBackendSuccess(ctx, emergency)
        assertEquals(listOf(emergency, base), EndpointResolver.backendBaseCandidates(ctx))
    }

    @Test
    fun keyActivationAnswersAndPremiumFollowsExpiry() = runBlocking {
        val good = KeyActivationClient.activateKey(ctx, "PREMIUM-2099-GOOD")
        assertTrue(good.valid)
        assertEquals("2099-12-31T23:59:59", good.expires)
        assertEquals(BackendStub.subUrl(BackendStub.users().single().id()), good.subUrl)

        val unknown = KeyActivationClient.activateKey(ctx, "NO-SUCH-KEY")
        assertFalse(unknown.valid)
        assertEquals("Ключ не найден", unknown.error)
        val expired = KeyActivationClient.activateKey(ctx, "PREMIUM-2020-OLD")
        assertFalse(expired.valid)
        assertEquals("Срок действия ключа истёк", expired.error)
        assertTrue(BackendStub.attestations().isEmpty())

        assertFalse(PremiumManager.checkPremium(ctx))
        PremiumManager.savePremiumExpiry(ctx, good.expires!!)
        assertTrue(PremiumManager.checkPremium(ctx))
        PremiumManager.savePremiumExpiry(ctx, "2020-01-01T00:00:00")
        assertFalse(PremiumManager.checkPremium(ctx))
    }

    @Test
    fun aGrantedIntegrityTokenGoesWithProvisioningAndKeyActivation() = runBlocking {
        IntegrityManagerFactory.grantTokens(true)
        LoudeUserManager.validateAndReprovisionIfNeeded(ctx)
        assertTrue(KeyActivationClient.activateKey(ctx, "PREMIUM-2099-GOOD").valid)
        val seen = BackendStub.attestations()
        assertEquals(listOf("/api/v1/provision/free", "/api/v1/keys/activate"), seen.map { it.path() })
        assertTrue(seen.all { it.nonceIssued() && !it.token().isNullOrBlank() })
    }

    @Test
    fun secureStorageFallsBackToPlainPrefsAndBackupsRecoverLostValues() {
        SecureStorageManager.save(ctx, "probe", "v1")
        assertEquals("v1", SecureStorageManager.load(ctx, "probe"))
        assertEquals("v1", ctx.getSharedPreferences("loude_secure_prefs_fallback", 0).getString("probe", null))

        PremiumManager.savePremiumExpiry(ctx, "2099-12-31T23:59:59")
        SecureStorageManager.delete(ctx, "key_expiry")
        assertTrue(PremiumManager.checkPremium(ctx))
        assertEquals("2099-12-31T23:59:59", SecureStorageManager.load(ctx, "key_expiry"))

        val url = "$base/sub/kept"
        LoudeUserManager.saveActivatedSubscription(ctx, url)
        SecureStorageManager.delete(ctx, "loude_subscription_url")
        assertEquals(url, LoudeUserManager.getSavedSubscriptionURL(ctx))
        assertEquals(url, SecureStorageManager.load(ctx, "loude_subscription_url"))
    }
}
