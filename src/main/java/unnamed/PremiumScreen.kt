/*
 * Renders a scrollable premium upsell screen: a pulsing accent icon, a tag line and headline, a
 * card with five feature rows, two subscription cards and a text button that calls onBack.
 * PremiumScreen builds the layout and uses AppData.isYandexBilling to choose what each card's
 * click does. In one branch it calls BackHandler.openBilling with a raw price from
 * YandexBillingConfig. In the other it calls BackHandler.openGooglePlaySubscriptions with a
 * product id from BillingProductIds. SubscriptionButton is a private, stateless card that draws a
 * highlighted or plain variant from isPremium and forwards taps to its onClick. The only state
 * held here is the infinite transition driving the icon scale.
 */
package unnamed

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onBack is called only from the bottom TextButton. The subscription cards never call it, so after
 * a purchase action starts, the screen stays in place unless the caller leaves it.
 */
@Composable
fun PremiumScreen(onBack: () -> Unit) {
    // Read during composition because CompositionLocals are only available there. The onClick
    // lambdas run later, outside composition, so they capture this value for openBilling. Only the
    // isYandexBilling branch uses it.
    val context = LocalContext.current

    // The transition is remembered, so recomposition keeps the pulse running from its current
    // phase instead of restarting it. The label strings are for animation tooling only.
    val infiniteTransition = rememberInfiniteTransition(label = "diamond_pulse")
    // The scale runs from 0.95 to 1.05 over 800 ms, then reverses, so one full pulse takes 1600
    // ms. On the 72dp box, the drawn size swings between 68.4dp and 75.6dp. Because the value is a
    // delegated property, the graphicsLayer block reads it when the layer is drawn. Each frame
    // then updates only the layer and does not recompose the whole screen.
    val diamondScale by infiniteTransition.animateFloat(
        initialValue = 0.95f,
        targetValue  = 1.05f,
        animationSpec = infiniteRepeatable(
            animation  = tween(800, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse
        ),
        label = "diamond_scale"
    )

    Surface(modifier = Modifier.fillMaxSize(), color = AppColors.Background) {
        Box(modifier = Modifier.fillMaxSize().background(AppColors.Background)) {
            // verticalScroll comes before padding, so the 16dp side padding applies inside the
            // scrolled content. Every child, including the cards, is therefore inset from both
            // screen edges.
            Column(
                modifier             = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalAlignment  = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(60.dp))

                // ── Diamond icon ───────────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .graphicsLayer { scaleX = diamondScale; scaleY = diamondScale }
                        .clip(RoundedCornerShape(20.dp))
                        .background(AppColors.Accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The scale is applied in graphicsLayer before clip and background, so the
                    // rounded accent square and this icon pulse together as one layer. The null
                    // contentDescription marks the icon as decorative.
                    Icon(Icons.Filled.Diamond, null, modifier = Modifier.size(36.dp), tint = Color.Black)
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // RoundedCornerShape(50) means 50 percent corners, so the pill keeps fully
                    // round ends whatever the width of the translated text.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(AppColors.Accent.copy(alpha = 0.12f))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            appString(Strings.ITS_TIME_TO_GO_UP),
                            color      = AppColors.Accent,
                            fontSize   = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(Icons.Filled.TrendingUp, null, modifier = Modifier.size(14.dp), tint = AppColors.Accent)
                }

                Spacer(modifier = Modifier.height(16.dp))

                // A lineHeight of 34sp on 24sp text sets the spacing between lines when a long
                // translation wraps.
                Text(
                    text       = appString(Strings.UP_THE_BAR_TO_THE_MAXIMUM),
                    color      = Color.White,
                    fontSize   = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 34.sp,
                )

                Spacer(modifier = Modifier.height(32.dp))

                // clipRounded and the border share a 24dp radius, so the faint outline follows the
                // clipped edge. The order clip, background, border, padding keeps the 16dp padding
                // inside the outline.
                Column(
                    modifier              = Modifier.fillMaxWidth().clipRounded(24.dp).background(Color.White.copy(alpha = 0.02f)).border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(24.dp)).padding(16.dp),
                    verticalArrangement   = Arrangement.spacedBy(16.dp),
                ) {
                    // The list is rebuilt on each recomposition, and its order is the display
                    // order. Each Pair joins a localized title with its icon.
                    val feats = listOf(
                        Pair(appString(Strings.DEEP_SENTENCE_ANALYSIS), Icons.Filled.Analytics),
                        Pair(appString(Strings.DETAILED_ERROR_REPORTS), Icons.Filled.Description),
                        Pair(appString(Strings.SMART_TRAINING),        Icons.Filled.Psychology),
                        Pair(appString(Strings.PRONUNCIATION_PRACTICE), Icons.Filled.MicNone),
                        Pair(appString(Strings.LIVE_DIALOGS),            Icons.Filled.ChatBubbleOutline),
                    )
                    // Each Pair is destructured into title and icon. spacedBy(12.dp) puts a fixed
                    // 12dp gap between the icon and the text.
                    feats.forEach { (title, icon) ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(icon, null, modifier = Modifier.size(16.dp), tint = AppColors.Accent)
                            Text(title, color = Color.White, fontSize = 13.sp)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))
                // Both branches put the non-premium MID card first and the premium PRO card
                // second, 10dp apart. Only the shown price and the click action differ between
                // them.
                if (AppData.isYandexBilling) {
                    // The visible price comes from Strings.PRICE_MID, while the click passes
                    // YandexBillingConfig.PRICE_MID_RAW. The two values come from separate
                    // sources.
                    SubscriptionButton(
                        title       = appString(Strings.MID),
                        description = appString(Strings.PRICE_MID_DESC),
                        price       = appString(Strings.PRICE_MID),
                        isPremium   = false,
                        onClick     = { BackHandler.openBilling(context, mobilePrice = YandexBillingConfig.PRICE_MID_RAW) },
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    SubscriptionButton(
                        title       = appString(Strings.PRO),
                        description = appString(Strings.PRICE_PRO_DESC),
                        price       = appString(Strings.PRICE_PRO),
                        isPremium   = true,
                        onClick     = { BackHandler.openBilling(context, mobilePrice = YandexBillingConfig.PRICE_PRO_RAW) },
                    )
                } else {
                    // The price here is a fixed literal rather than an appString lookup. Unlike
                    // the other texts on this screen, it does not change with the app language. It
                    // is non-empty, so SubscriptionButton always shows its price line.
                    SubscriptionButton(
                        title       = appString(Strings.MID),
                        description = appString(Strings.PRICE_MID_DESC),
                        price       = "по цене Google Play",
                        isPremium   = false,
                        onClick     = { BackHandler.openGooglePlaySubscriptions(
                            productId = BillingProductIds.MID_SUBSCRIPTION,
                        ) },
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    SubscriptionButton(
                        title       = appString(Strings.PRO),
                        description = appString(Strings.PRICE_PRO_DESC),
                        price       = "по цене Google Play",
                        isPremium   = true,
                        onClick     = { BackHandler.openGooglePlaySubscriptions(
                            productId = BillingProductIds.PRO_SUBSCRIPTION,
                        ) },
                    )
                }

                // No spacer comes before this button, so only its 4dp top padding separates it
                // from the second card.
                TextButton(onClick = onBack, modifier = Modifier.padding(top = 4.dp)) {
                    Text(
                        appString(Strings.WRITE_LATER),
                        color      = Color.White.copy(alpha = 0.3f),
                        fontSize   = 14.sp,
                    )
                }

                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

/**
 * isPremium switches every visual difference between the cards. With true, the background is 5
 * percent white and the border is 1.5dp accent at 0.8 alpha; a black star sits on an accent circle
 * and the badge shows. With false, the background is 2 percent white and the border is 1dp white
 * at 0.08 alpha; a date icon sits on a faint white circle and there is no badge.
 */
@Composable
private fun SubscriptionButton(
    title: String,
    description: String,
    price: String,
    isPremium: Boolean,
    onClick: () -> Unit,
) {
    // Clipping comes before background, border and clickable, so the fill and the ripple stay
    // inside the 20dp rounded shape. clickable comes before padding, so the whole card, padding
    // included, is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clipRounded(20.dp)
            .background(Color.White.copy(alpha = if (isPremium) 0.05f else 0.02f))
            .border(
                if (isPremium) 1.5.dp else 1.dp,
                (if (isPremium) AppColors.Accent else Color.White).copy(alpha = if (isPremium) 0.8f else 0.08f),
                RoundedCornerShape(20.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (isPremium) AppColors.Accent else Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isPremium) Icons.Filled.Star else Icons.Filled.DateRange,
                null,
                modifier = Modifier.size(20.dp),
                tint     = if (isPremium) Color.Black else Color.White.copy(alpha = 0.8f),
            )
        }
        // weight(1f) gives the text column all width left after the 44dp icon, the 16dp arrow and
        // the two 16dp gaps. Long titles or descriptions then wrap instead of pushing the arrow
        // out of the card.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The badge appears only on the premium card. Its text is a hard-coded literal,
                // not an appString lookup.
                if (isPremium) {
                    Text(
                        "BEST VALUE \uD83D\uDD25",
                        modifier      = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(AppColors.Accent)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color         = Color.Black,
                        fontSize      = 10.sp,
                        fontWeight    = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
            // An empty description or price leaves out its line entirely. If both are empty, the
            // column shrinks to the title row alone.
            if (description.isNotEmpty()) {
                Text(description, color = AppColors.TextSecondary, fontSize = 11.sp)
            }
            if (price.isNotEmpty()) {
                Text(price, color = AppColors.TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The auto-mirrored chevron flips direction in right-to-left layouts. Its 0.2 alpha tint
        // keeps it a faint hint rather than a separate action.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            modifier = Modifier.size(16.dp),
            tint     = Color.White.copy(alpha = 0.2f),
        )
    }
}
