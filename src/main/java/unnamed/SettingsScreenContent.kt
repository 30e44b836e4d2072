/*
 * Renders the settings screen as a composable lambda: a top bar with a back button and a centred
 * title, then a scrolling column of sections. Each section reads the current value of a passed-in
 * State, so a change to any of those states recomposes this content. Premium status decides
 * whether the upgrade and key-activation sections appear, while the subscription card, referral,
 * legal and about sections are always shown. The view model goes only to the key-activation and
 * about sections, and the context only to the referral and legal sections.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.syvono.loude.core.billing.QuotaState
import cc.syvono.loude.ui.viewmodels.KeyActivationState
import cc.syvono.loude.ui.viewmodels.ReferralState
import cc.syvono.loude.ui.viewmodels.SettingsViewModel

/**
 * States are held as State objects rather than plain values, so reading .value inside invoke ties
 * recomposition of this content to each of them.
 */
internal class SettingsScreenContent(
    private val onBack: () -> Unit,
    private val context: Context,
    private val onBuyPremium: () -> Unit,
    private val viewModel: SettingsViewModel,
    private val isPremium: State<Boolean>,
    private val quotaState: State<QuotaState>,
    private val referralState: State<ReferralState>,
    private val keyActivationState: State<KeyActivationState>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // navigationBarsPadding keeps the content clear of the system navigation bar, and the
        // inner column adds a further 48 dp of bottom padding on top of that.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top navigation bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Text(text = "←", fontSize = 18.sp, color = Color.White)
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "Настройки",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                Spacer(modifier = Modifier.weight(1f))
                // This empty 48 dp box sits opposite the back button, and the two equal-weight
                // spacers centre the title only as far as the widths at the two ends match.
                Box(modifier = Modifier.size(48.dp))
            }

            // Scrollable content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // SUBSCRIPTION STATUS CARD
                SubscriptionStatusCard(isPremium = isPremium.value, quotaState = quotaState.value)

                // REFERRAL PROGRAM
                SectionHeader(title = "РЕФЕРАЛЬНАЯ ПРОГРАММА")
                ReferralSection(referralState = referralState.value, context = context)

                // UPGRADE (if NOT premium)
                if (!isPremium.value) {
                    // The header and its section share one condition, so a premium user sees
                    // neither of them, and this block and the next each re-read isPremium.value.
                    SectionHeader(title = "ОБНОВИТЬ ДО PREMIUM")
                    UpgradeSection(onBuyPremium = onBuyPremium)
                }

                // KEY ACTIVATION (if NOT premium)
                if (!isPremium.value) {
                    SectionHeader(title = "АКТИВАЦИЯ КЛЮЧА")
                    // This section gets both the current activation state and the view model, and
                    // About is the only other section that receives the view model.
                    KeyActivationSection(keyActivationState = keyActivationState.value, viewModel = viewModel)
                }

                // LEGAL INFORMATION
                SectionHeader(title = "ЮРИДИЧЕСКАЯ ИНФОРМАЦИЯ")
                LegalSection(context = context)

                // ABOUT THE APP
                SectionHeader(title = "О ПРИЛОЖЕНИИ")
                AboutSection(viewModel = viewModel)
            }
        }
    }
}
