/*
 * Activates a key received through a deep link and updates the stored premium state, next to
 * private suspend helpers that forward to their arguments. activateDeepLink sends the key to
 * KeyActivationClient and stops with a toast if the response is invalid. Otherwise it saves the
 * subscription URL and expiry when present, rechecks premium status, re-initializes
 * TrafficQuotaManager and toasts success. Toasts run on Dispatchers.Main; the other steps run on
 * the caller's dispatcher.
 */
package unnamed

import android.util.Log
import android.widget.Toast
import cc.syvono.loude.MainActivity
import cc.syvono.loude.core.api.KeyActivationClient
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.billing.TrafficQuotaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KeyActivationCoroutine {
    private suspend fun runSource(scope: qf0, source: SuspendableSource) {
        source.e(scope)
    }

    private suspend fun runSink(collector: bs, sink: SuspendableSink) {
        sink.i(collector)
    }

    private suspend fun runUploader(uploader: ProgressUploader) {
        // When uploader.a() is false nothing runs; otherwise d must leave progressHolder.b set, or
        // the call throws IllegalStateException.
        if (uploader.a()) {
            val progressHolder = ProgressHolder()
            val flowSource = ProgressFlowSource(uploader.e!!, true)
            val progressCallback = ProgressCallback(progressHolder, null)
            val flow = ProgressFlow(flowSource, progressCallback)
            uploader.d(flow)
            if (progressHolder.b) return
            throw IllegalStateException("You must collect the progress flow")
        }
    }

    private suspend fun runErrorHandler(collector: bs, handler: ErrorHandlerSource) {
        try {
            val result = handler.a.a()
            // A returned result can never be used, so it always ends in the error event
            if (result == null) throw NullPointerException()
            throw ClassCastException()
        } catch (e: Exception) {
            e.printStackTrace()
            collector.emit(ErrorEvent())
        }
    }

    internal suspend fun activateDeepLink(activity: MainActivity, key: String) {
        try {
            // 调用激活 API
            val response = KeyActivationClient.activateKey(activity, key)

            // On an invalid response nothing is saved and the quota is left untouched; the toast
            // shows the server error, or a fixed message when it is null.
            if (!response.valid) {
                Log.w("LoudeDeepLink", "Key invalid: ${response.error}")
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, response.error ?: "Недействительный ключ", Toast.LENGTH_LONG).show()
                }
                return
            }

            // 保存 sub_url
            response.subUrl?.let { subUrl ->
                LoudeUserManager.saveActivatedSubscription(activity, subUrl)
            }

            // 保存过期时间
            response.expires?.let { expiresAt ->
                PremiumManager.savePremiumExpiry(activity, expiresAt)
            }

            // 刷新用户类型
            val isPremium = PremiumManager.checkPremium(activity)
            // The premium flag is set before initialize is called.
            TrafficQuotaManager.run {
                setPremiumUser(isPremium)
                initialize(activity)
            }

            // 激活成功后，切换到主线程
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "Ключ активирован! Премиум доступ подключён.", Toast.LENGTH_LONG).show()
            }

            Log.i("LoudeDeepLink", "Key activated successfully via deep link")

        } catch (e: Exception) {
            // Failures after a save still end here, so a URL already stored stays stored while the
            // failure toast is shown.
            Log.e("LoudeDeepLink", "Deep link activation failed", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "Не удалось активировать ключ", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Passes the value to the collector unchanged, null included.
     */
    private suspend fun runEmitter(collector: bs, value: Any?) {
        collector.emit(value)
    }
}
