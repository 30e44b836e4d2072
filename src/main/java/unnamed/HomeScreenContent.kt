/*
 * Draws the home screen as one vertical column, using state holders and callbacks passed in at
 * construction. From top to bottom it shows a header with a menu button, the first announcement as
 * a tappable banner, the VPN status and timer, a server selector, a connect button, traffic
 * figures, a quota bar, an optional premium button and a hint or error line. Each State is read
 * through .value inside invoke, so a change to any of them recomposes the screen. Clicks leave
 * through the callbacks, or through action objects built from the view model, activity, context
 * and consent launcher.
 */
package unnamed

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.syvono.loude.core.api.Announcement
import cc.syvono.loude.core.billing.QuotaState
import cc.syvono.loude.core.vpn.TrafficStats
import cc.syvono.loude.ui.viewmodels.HomeViewModel
import cc.syvono.loude.ui.viewmodels.VpnStatus

/**
 * Keeps no mutable fields of its own; every value shown comes from a passed-in State holder, and
 * every click goes through a callback or an action object built from the passed objects.
 */
class HomeScreenContent(
    private val onServersClick: () -> Unit,
    private val isConnected: State<Boolean>,
    private val viewModel: HomeViewModel,
    private val activity: Activity,
    private val context: Context,
    private val vpnConsentLauncher: VpnConsentLauncher,
    private val onPremiumClick: () -> Unit,
    private val onMenuClick: () -> Unit,
    private val announcements: State<List<Announcement>>,
    private val vpnStatus: State<VpnStatus>,
    private val connectedDuration: State<Long>,
    private val selectedServerName: State<String>,
    private val trafficStats: State<TrafficStats>,
    private val pingMs: State<Long>,
    private val quotaState: State<QuotaState>,
    private val errorMessage: State<String?>
) {
    /**
     * Declared as operator invoke so that a built instance is called like a composable function,
     * for example content() inside a parent composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = Dimens.screenPadding)
                .padding(top = Dimens.topPadding, bottom = Dimens.screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // SpaceBetween pushes the title to the left edge and the menu button to the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.headerSpacing),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "LOUDE",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 2.sp
                )
                IconButton(onClick = onMenuClick) {
                    HomeHeaderIcons.MenuIcon()
                }
            }

            // Only the head of the list is shown; an empty list gives null, and then no banner is
            // drawn.
            val firstAnnouncement = announcements.value.firstOrNull()
            if (firstAnnouncement != null) {
                // Type strings are matched exactly, so any other value, including a differently
                // cased "Critical", falls back to the info colour.
                val alertColor = when (firstAnnouncement.type) {
                    "critical" -> AppColors.error
                    "warning" -> AppColors.warning
                    else -> AppColors.info
                }
                // Remembered with viewModel and the announcement as keys, so recompositions reuse
                // one click object, and a new one is built only when the first announcement
                // changes.
                val onAnnouncementClick = remember(viewModel, firstAnnouncement) {
                    DismissAnnouncementAction(viewModel, firstAnnouncement)
                }
                // Clip comes before background and border, so the fill and the outline follow the
                // same 12 dp rounded corners. Padding comes after clickable, so the touch area
                // includes the padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AppColors.cardBackground)
                        .border(1.dp, AppColors.cardBorder, RoundedCornerShape(12.dp))
                        .clickable(
                            onClick = onAnnouncementClick
                        )
                        .padding(horizontal = Dimens.itemSpacing, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only "critical" gets the warning icon; a "warning" announcement shows the
                    // info icon tinted with the warning colour.
                    Icon(
                        imageVector = if (firstAnnouncement.type == "critical") Icons.Default.Warning else Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = alertColor
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = firstAnnouncement.title,
                            color = alertColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = firstAnnouncement.message,
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                    // The cross is plain text with no handler of its own; tapping it fires the
                    // click handler of the whole row.
                    Text(
                        text = "✕",
                        color = alertColor.copy(alpha = 0.4f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // This spacer and the one after the timer split the leftover height equally, which
            // keeps the status and the timer centred between the banner and the server button.
            Spacer(modifier = Modifier.weight(1f))

            // Status text follows vpnStatus, while the timer, server button and stats follow the
            // separate isConnected holder.
            showStatusText(status = vpnStatus.value)

            Spacer(modifier = Modifier.height(Dimens.itemSpacing))

            showConnectionTimer(
                connectedDurationSeconds = connectedDuration.value,
                isConnected = isConnected.value
            )

            Spacer(modifier = Modifier.weight(1f))

            showServerSelectButton(
                serverName = selectedServerName.value,
                isConnected = isConnected.value,
                onClick = onServersClick
            )

            Spacer(modifier = Modifier.height(Dimens.itemSpacing))

            showConnectButton(
                status = vpnStatus.value,
                onClick = remember(isConnected, viewModel, activity, context, vpnConsentLauncher) {
                    connectClickAction(
                        viewModel = viewModel,
                        activity = activity,
                        context = context,
                        vpnConsentLauncher = vpnConsentLauncher,
                        isConnected = isConnected
                    )
                }
            )

            Spacer(modifier = Modifier.height(Dimens.screenPadding))

            // Speeds and ping are shown only while connected, otherwise a dash. Ping also shows a
            // dash when it is not positive: 42 gives "42 ms", and 0 gives "—". The session byte
            // total is summed whether connected or not.
            showStatsRow(
                uploadSpeed = if (isConnected.value) formatSpeed(trafficStats.value.uplinkSpeed) else "—",
                downloadSpeed = if (isConnected.value) formatSpeed(trafficStats.value.downlinkSpeed) else "—",
                pingValue = if (isConnected.value) (if (pingMs.value > 0) "${pingMs.value} ms" else "—") else "—",
                isConnected = isConnected.value,
                totalSessionBytes = trafficStats.value.totalUplink + trafficStats.value.totalDownlink
            )

            Spacer(modifier = Modifier.height(Dimens.screenPadding))

            showTrafficBar(quotaState = quotaState.value)

            // The premium button appears only while limitBytes is below Long.MAX_VALUE / 2; a
            // limit at or above that threshold hides it.
            if (quotaState.value.limitBytes < Long.MAX_VALUE / 2) {
                Spacer(modifier = Modifier.height(Dimens.screenPadding))

                LoudeButton(
                    text = "ПОЛУЧИТЬ PREMIUM",
                    onClick = onPremiumClick,
                    modifier = Modifier.fillMaxWidth(),
                    isLoading = false
                )
            }

            // While connected this whole block is skipped, so a non-null errorMessage is not
            // displayed.
            if (!isConnected.value) {
                Spacer(modifier = Modifier.height(Dimens.itemSpacing))

                // Copied into a local so that the null check smart-casts it to String for the
                // error Text.
                val error = errorMessage.value
                if (error == null) {
                    Text(
                        text = "Нажмите для подключения",
                        color = AppColors.hint,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                } else {
                    Text(
                        text = error,
                        color = AppColors.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
