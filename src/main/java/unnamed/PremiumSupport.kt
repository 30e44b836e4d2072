/*
 * Gathers the premium screen's resource ids, prices, product ids and the code that acts on a
 * purchase or a link tap. BackHandler takes one of two routes. It can open Google Play's
 * subscription page for a product id through its app context. It can also send a price to
 * YandexBilling and, once the payment is made, activate the purchase with the backend on an IO
 * thread and store what comes back. appContext has to be assigned before
 * openGooglePlaySubscriptions runs, because reading an unset lateinit property throws.
 * PremiumLinkAction opens the legal pages, and the small UI helpers shape the plan cards.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.syvono.loude.R
import cc.syvono.loude.core.api.KeyActivationClient
import cc.syvono.loude.core.api.LoudeAPIConfig
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.billing.TrafficQuotaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import standin.billing.YandexBilling

/** The premium screen's texts, as string resources. */
object Strings {
    /**
     * Each value is an Int resource id, not the text itself; appString or stringResource turns it
     * into the string for the current locale.
     */
    val ITS_TIME_TO_GO_UP = R.string.its_time_to_go_up
    val UP_THE_BAR_TO_THE_MAXIMUM = R.string.up_the_bar_to_the_maximum
    val DEEP_SENTENCE_ANALYSIS = R.string.deep_sentence_analysis
    val DETAILED_ERROR_REPORTS = R.string.detailed_error_reports
    val SMART_TRAINING = R.string.smart_training
    val PRONUNCIATION_PRACTICE = R.string.pronunciation_practice
    val LIVE_DIALOGS = R.string.live_dialogs
    val MID = R.string.plan_mid
    val PRICE_MID_DESC = R.string.price_mid_desc
    val PRICE_MID = R.string.price_mid
    val PRO = R.string.plan_pro
    val PRICE_PRO_DESC = R.string.price_pro_desc
    val PRICE_PRO = R.string.price_pro
    val WRITE_LATER = R.string.write_later
}

/**
 * Must be called from a composable, as stringResource reads the composition's resources.
 */
@Composable
fun appString(id: Int): String = stringResource(id)

object AppData {
    /** Store builds that sell through Yandex billing set this; the Google Play build leaves it false. */
    @Volatile
    var isYandexBilling: Boolean = false
}

/**
 * Raw prices passed to openBilling. PRICE_PRO_RAW is also how openBilling tells the yearly product
 * from the monthly one, so a caller must pass this exact constant for the pro plan.
 */
object YandexBillingConfig {
    const val PRICE_MID_RAW = 299.0
    const val PRICE_PRO_RAW = 1990.0
}

/**
 * openBilling maps the pro price to PRO_SUBSCRIPTION and every other price to MID_SUBSCRIPTION.
 */
object BillingProductIds {
    const val MID_SUBSCRIPTION = "loude_premium_month"
    const val PRO_SUBSCRIPTION = "loude_premium_year"
}

fun Modifier.clipRounded(radius: Dp): Modifier = clip(RoundedCornerShape(radius))

/** Where a purchase goes: Google Play's subscription page, or Yandex billing and then the backend. */
object BackHandler {
    private const val TAG = "Billing"
    // Runs purchase callbacks on the main thread, where the toasts are shown; SupervisorJob keeps
    // one failed launch from cancelling the scope for later purchases.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The application context, set when the app starts; store pages open from it. */
    @Volatile
    lateinit var appContext: Context

    fun openGooglePlaySubscriptions(productId: String) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
            .buildUpon()
            .appendQueryParameter("sku", productId)
            .appendQueryParameter("package", appContext.packageName)
            .build()
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        appContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Hands the price to Yandex billing. A paid purchase is activated with the backend, and the
     * subscription and expiry it returns are saved as a key activation saves them.
     */
    fun openBilling(context: Context, mobilePrice: Double) {
        // Exact Double comparison: 1990.0 selects the yearly product, while 299.0 or any other
        // amount selects the monthly one.
        val productId = if (mobilePrice == YandexBillingConfig.PRICE_PRO_RAW) BillingProductIds.PRO_SUBSCRIPTION else BillingProductIds.MID_SUBSCRIPTION
        YandexBilling.startPayment(context, productId, mobilePrice) { result ->
            scope.launch {
                val transactionId = result.transactionId
                // An unpaid result, or a paid one without a transaction id, ends here with a toast
                // and no backend call.
                if (!result.paid || transactionId == null) {
                    Toast.makeText(context, "Оплата не завершена", Toast.LENGTH_LONG).show()
                    return@launch
                }
                val message = try {
                    // The network call runs on Dispatchers.IO and the coroutine resumes on Main
                    // afterwards, so the saves and the final toast run on the main thread.
                    val response = withContext(Dispatchers.IO) { KeyActivationClient.activateStorePurchase(context, productId, transactionId) }
                    if (response.success) {
                        // Each field is saved only when present, so a success that lacks subUrl or
                        // expires leaves that stored value as it was; the quota status is
                        // refreshed either way.
                        response.subUrl?.let { LoudeUserManager.saveActivatedSubscription(context, it) }
                        response.expires?.let { PremiumManager.savePremiumExpiry(context, it) }
                        TrafficQuotaManager.refreshPremiumStatus(context)
                        "Premium активирован!"
                    } else {
                        response.error ?: "Не удалось активировать покупку"
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Store purchase activation failed", e)
                    // Any thrown exception is logged, and its message, or the fallback text,
                    // becomes the toast, so a network failure ends in a toast rather than a failed
                    // coroutine.
                    e.message ?: "Не удалось активировать покупку"
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** The legal pages, on the backend's site: kind 0 the terms, any other the privacy policy. */
class PremiumLinkAction(private val context: Context, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val page = if (kind == 0) "terms" else "privacy"
        val uri = Uri.parse("${LoudeAPIConfig.INSTANCE.backendBaseURL}/$page")
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The plan and restore buttons of PremiumScreenContent's design: they take no purchase (PremiumScreen does). */
class PremiumAction(private val kind: Int) : () -> Unit {
    override fun invoke() {
    }
}

/** A block of composable UI. */
interface UiNodeBlock {
    @Composable
    fun invoke()
}

object Utils {
    /** Clips to corners of the given radius in dp. */
    fun shaped(modifier: Modifier, radiusDp: Int): Modifier = modifier.clip(RoundedCornerShape(radiusDp.dp))
}

object PremiumSingletons {
    /**
     * Built once when PremiumSingletons is first used, so every caller gets the same lambda
     * instance for the close icon.
     */
    val iconButtonContent: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
    }
}

object PremiumPlanCards {
    /** A plan card of PremiumScreenContent's design. */
    @Composable
    fun showGooglePlaySubscriptionButton(title: String, subtitle: String, highlighted: Boolean, onClick: () -> Unit) {
        // A highlighted card uses the accent at 12% alpha with an accent border; other cards get
        // white at 4% with a 10% white border. Clipping comes first so the background stays inside
        // the rounded corners, and clickable comes before padding so the padded area is tappable
        // too.
        Column(
            Modifier.fillMaxWidth().clipRounded(16.dp)
                .background(if (highlighted) AppColors.accent.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.04f))
                .border(1.dp, if (highlighted) AppColors.accent else Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                .clickable(onClick = onClick)
                .padding(16.dp),
        ) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = AppColors.textSecondary, fontSize = 12.sp)
        }
    }
}
