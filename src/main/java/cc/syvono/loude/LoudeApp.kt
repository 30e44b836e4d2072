/*
 * Sets up the application after injection: stores it in BackHandler, initialises IntegrityGuard
 * and starts attestation warmup in the background.
 */
package cc.syvono.loude

import android.app.Application
import cc.syvono.loude.core.security.AttestationManager
import cc.syvono.loude.core.security.IntegrityGuard
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.BackHandler

@HiltAndroidApp(Application::class)
class LoudeApp : Hilt_LoudeApp() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and IO keeps warmup off the
     * main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        // This runs Hilt injection first.
        super.onCreate()
        BackHandler.appContext = this
        IntegrityGuard.INSTANCE.initialize(this)
        appScope.launch { AttestationManager.warmup(this@LoudeApp) }
    }
}
