package cc.syvono.loude

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import cc.syvono.loude.ui.navigation.LoudeNavGraph
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppUpdater
import unnamed.KeyActivationCoroutine
import unnamed.ReferralRegistrar

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var appUpdater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LoudeNavGraph() }
        // A recreated activity has saved state, so a link that came with the first launch is not
        // acted on again.
        if (savedInstanceState == null) handleDeepLink(intent)
        checkForUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /** loude://activate?key=… activates a key; loude://referral?code=… registers a referral code. */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "loude") return
        uri.getQueryParameter("key")?.takeIf { uri.host == "activate" && it.isNotBlank() }?.let { key ->
            lifecycleScope.launch(Dispatchers.IO) { KeyActivationCoroutine().activateDeepLink(this@MainActivity, key.trim()) }
        }
        uri.getQueryParameter("code")?.takeIf { uri.host == "referral" && it.isNotBlank() }?.let { code ->
            lifecycleScope.launch(Dispatchers.IO) { ReferralRegistrar(this@MainActivity, code.trim())(this) }
        }
    }

    private fun checkForUpdate() {
        lifecycleScope.launch {
            // A failed package lookup reports version 0.
            val versionCode = runCatching { packageManager.getPackageInfo(packageName, 0).longVersionCode }.getOrDefault(0L)
            // When there is no update, the screen is left untouched.
            val update = appUpdater.checkForUpdate(versionCode) ?: return@launch
            Toast.makeText(this@MainActivity, "Доступна новая версия ${update.latestVersionName}", Toast.LENGTH_LONG).show()
        }
    }
}
