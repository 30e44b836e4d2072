/*
 * Draws the description of one onboarding page as centred text. AnimatedContent in
 * OnboardingScreen calls it with the page index it is showing.
 */
package unnamed

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One shared object implements the composable function type, so the content lambda can pass its
 * scope and the page straight through.
 */
internal object OnboardingPageDescription : @Composable (AnimatedContentScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        page: Int,
    ) {
        // The page index goes straight into onboardingPages, so it must stay between 0 and the
        // list size minus one. Anything outside that range throws IndexOutOfBoundsException.
        Text(
            text = onboardingPages[page].description,
            fontSize = 14.sp,
            color = AppColors.descriptionText,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
