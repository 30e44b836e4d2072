/*
 * Builds the settings screen from SettingsViewModel and draws its sections. SettingsScreen turns
 * four view model flows into Compose State objects and hands them, with the callbacks and the
 * current context, to SettingsScreenContent. It then invokes the result inside a full-screen
 * Column. The internal section composables take plain values or the view model and forward taps to
 * it. Those taps cover key edits and activation, copying the referral code, and opening the legal
 * pages through PremiumLinkAction.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cc.syvono.loude.core.billing.QuotaState
import cc.syvono.loude.ui.viewmodels.KeyActivationState
import cc.syvono.loude.ui.viewmodels.ReferralState
import cc.syvono.loude.ui.viewmodels.SettingsViewModel
import java.util.Locale

@Composable
fun SettingsScreen(onBack: () -> Unit, onBuyPremium: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    // The State objects are passed unread, so .value is read wherever SettingsScreenContent reads
    // it, and only that reading scope recomposes on a change.
    val content = SettingsScreenContent(
        onBack = onBack,
        context = LocalContext.current,
        onBuyPremium = onBuyPremium,
        viewModel = viewModel,
        isPremium = viewModel.isPremium.collectAsState(),
        quotaState = viewModel.quotaState.collectAsState(),
        referralState = viewModel.referral.collectAsState(),
        keyActivationState = viewModel.keyActivation.collectAsState(),
    )
    // The built content is drawn inside this Column's scope, on the screen background.
    Column(Modifier.fillMaxSize().background(AppColors.background)) { content() }
}

@Composable
internal fun SubscriptionStatusCard(isPremium: Boolean, quotaState: QuotaState) {
    // The border turns accent for premium users, matching the title colour below it.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(AppColors.cardBackground)
            .border(1.dp, if (isPremium) AppColors.accent else AppColors.cardBorder, RoundedCornerShape(16.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(if (isPremium) "PREMIUM" else "БЕСПЛАТНЫЙ ТАРИФ", color = if (isPremium) AppColors.accent else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Premium means an unlimited quota; limits at or above half of Long.MAX_VALUE read as unlimited.
        val quotaText = if (isPremium || quotaState.limitBytes >= Long.MAX_VALUE / 2) "Трафик без ограничений"
        else "Сегодня: ${megabytes(quotaState.usedBytes)} из ${megabytes(quotaState.limitBytes)} МБ"
        Text(quotaText, color = AppColors.textSecondary, fontSize = 13.sp)
    }
}

/**
 * Divides by 1,048,576 and rounds half up to a whole number: 52,428,800 bytes prints 50, and
 * 1,572,864 bytes (1.5) prints 2. Locale.US keeps the digits ASCII in any device locale.
 */
private fun megabytes(bytes: Long) = String.format(Locale.US, "%.0f", bytes / 1_048_576.0)

@Composable
internal fun SectionHeader(title: String) {
    Text(title, color = AppColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp)
}

/** The user's referral code (tap to copy), how many friends joined with it and the bonus earned. */
@Composable
internal fun ReferralSection(referralState: ReferralState, context: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val code = referralState.referralCode
        // While loading, or while the code is null, the loading text shows; the copy tap is
        // enabled only once a code exists.
        Text(
            text = if (referralState.isLoading || code == null) "Загрузка..." else code,
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.clickable(enabled = code != null) {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // Puts the code on the clipboard with the label referral_code, then confirms with
                // a short toast.
                clipboard.setPrimaryClip(ClipData.newPlainText("referral_code", code))
                Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
            },
        )
        // Count and bonus are printed exactly as the state holds them, without formatting.
        Text("Приглашено друзей: ${referralState.referralCount}", color = AppColors.textSecondary, fontSize = 13.sp)
        Text("Бонус: +${referralState.bonusMb} МБ в день", color = AppColors.textSecondary, fontSize = 13.sp)
    }
}

@Composable
internal fun UpgradeSection(onBuyPremium: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Безлимитный трафик и все серверы без ограничений.", color = AppColors.descriptionText, fontSize = 13.sp)
        LoudeButton(text = "ПОЛУЧИТЬ PREMIUM", onClick = onBuyPremium, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
internal fun KeyActivationSection(keyActivationState: KeyActivationState, viewModel: SettingsViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The field shows only the key stored in state; each edit goes to updateKey, so typed text
        // appears once the view model writes it back.
        OutlinedTextField(
            value = keyActivationState.key,
            onValueChange = viewModel::updateKey,
            label = { Text("Ключ активации") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = AppColors.accent,
                unfocusedBorderColor = AppColors.border,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        LoudeButton(text = "АКТИВИРОВАТЬ", onClick = viewModel::activateKey, modifier = Modifier.fillMaxWidth(), isLoading = keyActivationState.isLoading)
        // Message and error are independent: when both are set, both lines show, with the message
        // first.
        keyActivationState.message?.let { Text(it, color = AppColors.accent, fontSize = 13.sp) }
        keyActivationState.error?.let { Text(it, color = AppColors.error, fontSize = 13.sp) }
    }
}

@Composable
internal fun LegalSection(context: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Kind 0 opens the terms page and kind 1 the privacy page; a new action object is created
        // on each composition.
        Text("Условия использования", color = Color.White, fontSize = 14.sp, modifier = Modifier.clickable(onClick = PremiumLinkAction(context, 0)))
        Text("Политика конфиденциальности", color = Color.White, fontSize = 14.sp, modifier = Modifier.clickable(onClick = PremiumLinkAction(context, 1)))
    }
}

@Composable
internal fun AboutSection(viewModel: SettingsViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Version and build are read from the view model on every composition of this row.
        Text("Версия ${viewModel.getAppVersion()}", color = AppColors.textSecondary, fontSize = 13.sp)
        Text("Сборка ${viewModel.getAppBuild()}", color = AppColors.textSecondary, fontSize = 13.sp)
    }
}
