/*
 * Holds the app's design values as constants: colours in AppColors, with two top-level copies, and
 * spacing in Spacing and Dimens.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The app's colours. Some screens read them under other names; those names are the same colours. */
object AppColors {
    val background = Color(0xFF0B0E14)
    val accent = Color(0xFF3DDC97)
    val error = Color(0xFFFF5A5F)
    val warning = Color(0xFFFFB547)
    val info = Color(0xFF5AA9FF)
    val border = Color(0xFF2A303C)
    val card = Color(0xFF151A23)
    val cardBackground = Color(0xFF1A2030)
    val cardBorder = Color(0xFF30384A)
    val textSecondary = Color(0xFF8A93A6)
    val hint = Color(0xFF646C7E)
    val descriptionText = Color(0xFFB8C0D0)

    // On the JVM these getters would share the lower-case names' getter names.
    @get:JvmName("getBackgroundAlias")
    val Background get() = background
    @get:JvmName("getAccentAlias")
    val Accent get() = accent
    @get:JvmName("getTextSecondaryAlias")
    val TextSecondary get() = textSecondary
}

/**
 * Copied from AppColors when the file's top-level values are first initialised, so these equal
 * AppColors.background and AppColors.accent.
 */
val ColorObsidian = AppColors.background
val ColorAccent = AppColors.accent

object Spacing {
    /**
     * Spacing.horizontal and Dimens.screenPadding are both 24.dp but separate values; changing one
     * leaves the other as it is.
     */
    val horizontal = 24.dp
    val gap = 12.dp
    val barGap = 8.dp
}

object Dimens {
    val screenPadding = 24.dp
    val topPadding = 48.dp
    val headerSpacing = 24.dp
    val itemSpacing = 16.dp
}
