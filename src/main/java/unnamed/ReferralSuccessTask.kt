/*
 * Shows a long toast on the given activity when invoked; the scope is unused, so the caller's
 * dispatcher has to be the main thread.
 */
package unnamed

import android.widget.Toast
import cc.syvono.loude.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Tells the user, on the main thread, that the referral code from the link was registered.
 */
class ReferralSuccessTask(
    val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, "Реферальный код принят! Бонусный трафик начислен.", Toast.LENGTH_LONG).show()
    }
}
