/*
 * Small pieces of the home screen: a type name for the VPN consent launcher, a callback object
 * that dismisses one announcement through HomeViewModel, and the header's menu icon. It also holds
 * LoudeButton, the accent-outlined button that onboarding uses too.
 */
package unnamed

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.syvono.loude.core.api.Announcement
import cc.syvono.loude.ui.viewmodels.HomeViewModel

/** The launcher of the system's VPN consent screen. */
typealias VpnConsentLauncher = ManagedActivityResultLauncher<Intent, ActivityResult>

/** Dismisses the announcement for good. */
class DismissAnnouncementAction(private val viewModel: HomeViewModel, private val announcement: Announcement) : () -> Unit {
    // Passes only the id of the announcement captured at construction, so a different announcement
    // needs a new action.
    override fun invoke() {
        viewModel.dismissAnnouncement(announcement.id)
    }
}

object HomeHeaderIcons {
    /** The menu icon of the home screen's header. */
    @Composable
    fun MenuIcon() {
        // The content description is what screen readers announce for the icon.
        Icon(Icons.Default.Menu, contentDescription = "Настройки", tint = Color.White)
    }
}

/** The app's accent button; while loading it shows a spinner and ignores clicks. */
@Composable
fun LoudeButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, isLoading: Boolean = false) {
    // The caller's modifier comes first, so its width or padding apply outside. A height the
    // caller sets wins over the 52.dp, because the outer size constraint is applied first.
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.accent.copy(alpha = 0.12f))
            .border(1.dp, AppColors.accent, RoundedCornerShape(12.dp))
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = AppColors.accent, strokeWidth = 2.dp)
        } else {
            Text(text, color = AppColors.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
        }
    }
}
