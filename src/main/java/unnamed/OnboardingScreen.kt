/*
 * Shows the onboarding pages and records that they were seen. The page index lives in composition
 * state. Each button press either moves to the next page or, on the last one, writes the seen flag
 * to shared preferences and calls onFinished. isOnboardingSeen reads the same flag, so the splash
 * can route past onboarding on later launches.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

data class OnboardingPage(val title: String, val description: String)

/**
 * The list's order is the page order. The dots, the last-page check and the indexing all follow
 * its size, so pages can be added or removed here alone.
 */
val onboardingPages = listOf(
    OnboardingPage("Свободный интернет", "Loude шифрует ваше соединение и открывает доступ к сайтам и сервисам, где бы вы ни были."),
    OnboardingPage("Быстрые серверы", "Выбирайте локацию сами или доверьте выбор нам: «Оптимальная локация» подключит к серверу с наименьшим пингом."),
    OnboardingPage("Бесплатно каждый день", "Ежедневный лимит трафика бесплатно. Приглашайте друзей, чтобы получить бонус, или перейдите на Premium без ограничений."),
)

/**
 * The reader and the writer share these names; changing either makes the stored flag invisible,
 * and onboarding shows again.
 */
private const val ONBOARDING_PREFS = "loude_onboarding"
private const val KEY_ONBOARDING_SEEN = "onboarding_seen"

/**
 * Defaults to false when the flag was never written, as on a first launch.
 */
fun isOnboardingSeen(context: Context): Boolean =
    context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ONBOARDING_SEEN, false)

/** Onboarding pages one after another; the last button marks them seen and finishes. */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    // This uses remember, not rememberSaveable, so the page starts again at 0 when the activity is
    // recreated.
    var page by remember { mutableIntStateOf(0) }
    // With three pages lastIndex is 2: taps move from 0 to 1 to 2, and the button on page 2
    // finishes.
    val isLast = page == onboardingPages.lastIndex
    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.background).padding(Dimens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Text(onboardingPages[page].title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(Dimens.itemSpacing))
        // The content gets shown, not page, so during the transition the outgoing and incoming
        // pages each draw their own text.
        AnimatedContent(targetState = page, label = "onboarding_page") { shown -> OnboardingPageDescription(this, shown) }
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            onboardingPages.indices.forEach { i ->
                Box(Modifier.size(8.dp).background(if (i == page) AppColors.accent else AppColors.border, CircleShape))
            }
        }
        Spacer(Modifier.height(Dimens.headerSpacing))
        LoudeButton(
            text = if (isLast) "НАЧАТЬ" else "ДАЛЕЕ",
            onClick = {
                if (isLast) {
                    // apply writes to disk in the background, but the in-memory value changes at
                    // once, so a read straight after already sees true.
                    context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ONBOARDING_SEEN, true).apply()
                    onFinished()
                } else {
                    // Only reached below the last page, so page never passes lastIndex and the
                    // indexing above stays in range.
                    page++
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
