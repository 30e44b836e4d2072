/*
 * Draws a full-screen premium subscription offer in Compose. A Box stacks two Columns: the top one
 * holds a handle bar, a close button, a scaled star and headline text, and the bottom one is a
 * sheet with a trial note, two plan cards, legal text and three links. The caller supplies all
 * state. onClick goes only to the close button, scale sizes the star on each composition, and
 * context goes to the link actions. Each click action is kept with remember, so one instance per
 * call site survives recompositions.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements UiNodeBlock, so the host renders the screen by calling invoke. The class keeps no
 * state of its own beyond its three constructor values.
 */
class PremiumScreenContent(
    val onClick: () -> Unit,
    val scale: androidx.compose.runtime.State<Float>,
    val context: Context
) : UiNodeBlock {
    /**
     * Reads scale.value during composition, which subscribes this scope to the State, so each
     * change to the scale recomposes invoke.
     */
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // navigationBarsPadding here insets both child Columns, so the bottom sheet never sits
        // under the system navigation bar.
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            // Fills the whole Box and ends in a weighted Spacer, so its content packs to the top
            // while the bottom Column is drawn over its lower part.
            Column(
                modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
            ) {
                // Padding comes before width and height, so the 12dp lies outside the 40 by 5dp
                // bar, and the slot is 17dp tall in all. The background is applied to whatever
                // modifier Utils.shaped returns.
                Box(
                    modifier = Utils.shaped(
                        androidx.compose.ui.Modifier
                            .padding(top = 12.dp)
                            .width(40.dp)
                            .height(5.dp),
                        3
                    ).background(Color.White.copy(alpha = 0.25f))
                )
                // With end padding and Arrangement.End, the close button sits 20dp in from the
                // right edge and 32dp below the handle bar.
                Row(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .padding(top = 32.dp, end = 20.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    // The close button runs the caller's onClick directly. Its icon comes from the
                    // shared PremiumSingletons.iconButtonContent rather than an inline lambda.
                    IconButton(
                        onClick = onClick,
                        modifier = androidx.compose.ui.Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(AppColors.card),
                        content = PremiumSingletons.iconButtonContent
                    )
                }
                Spacer(Modifier.height(20.dp))
                // Scale comes before shadow, so the shadow is drawn inside the scaled layer and
                // grows and shrinks with the star. For example, a scale of 1.1 draws the 140dp box
                // at 154dp.
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .size(140.dp)
                        .scale(scale.value)
                        .shadow(
                            elevation = 30.dp,
                            shape = CircleShape,
                            ambientColor = AppColors.accent.copy(alpha = 0.3f),
                            spotColor = AppColors.accent.copy(alpha = 0.3f)
                        ),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // A 100dp icon centered in the 140dp box leaves 20dp on each side for the
                    // shadow to show around it.
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = androidx.compose.ui.Modifier.size(100.dp),
                        tint = AppColors.accent
                    )
                }
                Spacer(Modifier.height(32.dp))
                Text(
                    text = "Открой всё",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Присоединяйся к Loude Premium и пользуйся интернетом без ограничений.",
                    modifier = androidx.compose.ui.Modifier.padding(
                        horizontal = 32.dp,
                        vertical = 0.dp
                    ),
                    color = AppColors.textSecondary,
                    fontSize = 14.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    lineHeight = 22.sp
                )
                // weight(1f) takes all height left in the filled Column, pinning the text above to
                // the top instead of centering it.
                Spacer(androidx.compose.ui.Modifier.weight(1f))
            }
            // Declared after the top Column, so it is drawn on top of it. Its 0.95 alpha
            // background lets a little of any overlapped content show through.
            Column(
                modifier = androidx.compose.ui.Modifier
                    .align(androidx.compose.ui.Alignment.BottomCenter)
                    .fillMaxWidth()
                    .clip(
                        RoundedCornerShape(
                            topStart = 32.dp,
                            topEnd = 32.dp
                        )
                    )
                    .background(
                        AppColors.cardBackground.copy(alpha = 0.95f)
                    )
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.15f),
                        shape = RoundedCornerShape(
                            topStart = 32.dp,
                            topEnd = 32.dp
                        )
                    )
                    .padding(
                        horizontal = 24.dp,
                        vertical = 24.dp
                    ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
            ) {
                Text(
                    text = "3 дня бесплатно — отмена в любой момент",
                    color = AppColors.accent,
                    fontSize = 12.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                )
                // remember with no key creates this PremiumAction once and passes the same object
                // to the card on every recomposition.
                val onYearlyClick = androidx.compose.runtime.remember {
                    PremiumAction(2)
                }
                // The boolean is true here and false for the monthly card. That is the only
                // argument that differs in kind between the two calls.
                PremiumPlanCards.showGooglePlaySubscriptionButton(
                    "Годовая подписка",
                    "12 месяцев, авто-продление",
                    true,
                    onYearlyClick
                )
                // Each plan card and the restore link gets its own remembered PremiumAction, all
                // built with the same argument 2.
                val onMonthlyClick = androidx.compose.runtime.remember {
                    PremiumAction(2)
                }
                PremiumPlanCards.showGooglePlaySubscriptionButton(
                    "Месячная подписка",
                    "1 месяц, авто-продление",
                    false,
                    onMonthlyClick
                )
                // The 8dp top padding adds to the parent's 12dp spacing, giving a 20dp gap above
                // the legal text.
                Column(
                    modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Оплата будет списана с вашего аккаунта Google Play при подтверждении покупки. Подписка продлевается автоматически, если не отменена за 24 часа до конца текущего периода.",
                        color = AppColors.textSecondary.copy(alpha = 0.6f),
                        fontSize = 9.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        lineHeight = 14.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        verticalAlignment = androidx.compose.ui.Alignment.Top,
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                            16.dp
                        )
                    ) {
                        // Keyed on context, so a new PremiumLinkAction is built if the context
                        // changes, and the action never keeps an outdated one.
                        val onTermsClick = androidx.compose.runtime.remember(context) {
                            PremiumLinkAction(context, 0)
                        }
                        Text(
                            text = "Условия",
                            modifier = androidx.compose.ui.Modifier.clickable(
                                onClick = onTermsClick
                            ),
                            color = AppColors.textSecondary,
                            fontSize = 11.sp
                        )
                        val onRestoreClick = androidx.compose.runtime.remember {
                            PremiumAction(2)
                        }
                        Text(
                            text = "Восстановить",
                            modifier = androidx.compose.ui.Modifier.clickable(
                                onClick = onRestoreClick
                            ),
                            color = AppColors.textSecondary,
                            fontSize = 11.sp
                        )
                        // Same keying as the terms link. Only the second argument differs, 1 here
                        // and 0 for the terms link.
                        val onPrivacyClick = androidx.compose.runtime.remember(context) {
                            PremiumLinkAction(context, 1)
                        }
                        Text(
                            text = "Конфиденциальность",
                            modifier = androidx.compose.ui.Modifier.clickable(
                                onClick = onPrivacyClick
                            ),
                            color = AppColors.textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
                // The parent's spacedBy adds 12dp before this spacer, so 12 + 16 + 24 of bottom
                // padding leaves 52dp under the link row.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
