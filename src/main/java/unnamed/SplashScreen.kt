/*
 * Plays a timed splash animation and then calls onFinished. Two flags, flipped by one
 * LaunchedEffect timeline, drive state-based animations. showLogo drives the lock icon's scale,
 * alpha and rotation, and showText drives the wordmark's alpha and letter spacing. An infinite
 * transition pulses the glow behind the icon, independently of that timeline, for as long as the
 * screen is shown.
 */
package unnamed

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * If the splash leaves composition before 3300 ms, its LaunchedEffect is cancelled and onFinished
 * is not called.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // showLogo drives the logo's scale, alpha and rotation together, and showText drives both text
    // animations.
    var showLogo by remember { mutableStateOf(false) }
    var showText by remember { mutableStateOf(false) }

    // Grows the 64 dp icon from a drawn 32 dp to its full size.
    val logoScale by animateFloatAsState(
        targetValue = if (showLogo) 1f else 0.5f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 200f),
        label = "logo_scale"
    )
    // The logo is fully opaque at 1400 ms, 1200 ms after its reveal.
    val logoAlpha by animateFloatAsState(
        targetValue = if (showLogo) 1f else 0f,
        animationSpec = tween(1200),
        label = "logo_alpha"
    )
    // The logo starts edge-on at -90 degrees and turns to face the viewer. A damping ratio below 1
    // lets it swing slightly past 0 before settling, as the scale spring does past 1.
    val logoRotY by animateFloatAsState(
        targetValue = if (showLogo) 0f else -90f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 200f),
        label = "logo_rotY"
    )

    // Glow pulse animation
    val infiniteTransition = rememberInfiniteTransition(label = "glow")
    // With Reverse, each 2000 ms tween plays forward and then backward, so one full pulse from 0.8
    // to 1.2 and back takes 4000 ms.
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow_scale"
    )
    // Uses the same spec and transition as glowScale, so the glow is brightest when it is largest.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow_alpha"
    )


    // Both text animations run for 1800 ms on the FastOutSlowIn curve, which is also tween's
    // default, so fade and spacing finish together.
    val textAlpha by animateFloatAsState(
        targetValue = if (showText) 1f else 0f,
        animationSpec = tween(1800),
        label = "text_alpha"
    )
    // Letter spacing closes from 20 sp to 4 sp as the word appears.
    val textTracking by animateFloatAsState(
        targetValue = if (showText) 4f else 20f,
        animationSpec = tween(1800, easing = FastOutSlowInEasing),
        label = "text_tracking"
    )

    // Reveal the logo, then the text, then leave the splash screen
    LaunchedEffect(Unit) {
        // The timeline runs like this: the logo starts at 200 ms, the text at 1200 ms, and the
        // screen exits at 3300 ms. The text's 1800 ms animations end at 3000 ms, so the word stays
        // fully shown for 300 ms before onFinished.
        delay(200)
        showLogo = true
        delay(1000)
        showText = true
        delay(2100)
        // LaunchedEffect(Unit) starts only once, so this calls the onFinished captured at first
        // composition; a different lambda passed on a later recomposition is not the one called.
        onFinished()
    }

    // Fills the screen and centres the column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorObsidian),
        contentAlignment = Alignment.Center
    ) {
        // The -5 dp offset draws the whole group 5 dp above the exact centre without changing
        // layout.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier.offset(y = (-5).dp)
        ) {
            // Pulsing glow behind the icon
            Box(contentAlignment = Alignment.Center) {
                // Alpha swings between 0.075 and 0.15 (0.5 × 0.15 to 1 × 0.15), and scale takes
                // the 140 dp circle between 112 and 168 dp.
                Box(
                    modifier = Modifier
                        .size(140.dp)
                        .scale(glowScale)
                        .alpha(glowAlpha * 0.15f)
                        .blur(40.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(ColorAccent, Color.Transparent)
                            ),
                            shape = CircleShape
                        )
                )

                // Scale, alpha and rotation change only drawing, so the 64 dp slot, and the
                // position of the text below it, stay fixed while the icon animates.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Loude Shield",
                    tint = ColorAccent,
                    modifier = Modifier
                        .size(64.dp)
                        .scale(logoScale)
                        .alpha(logoAlpha)
                        .graphicsLayer { rotationY = logoRotY }
                )
            }

            // Leaves 20 dp between the icon box and the word; the box's size comes from the 140 dp
            // glow, not the 64 dp icon.
            Spacer(modifier = Modifier.height(20.dp))

            // The x offset is half the current spacing value, 10.dp at the start and 2.dp at the
            // end, so the word moves left by 8.dp as the spacing closes.
            Text(
                text = "LOUDE",
                color = Color.White,
                letterSpacing = textTracking.sp,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .alpha(textAlpha)
                    .offset(x = (textTracking / 2).dp)
            )
        }
    }
}
