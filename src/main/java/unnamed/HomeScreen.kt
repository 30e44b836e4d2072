/*
 * Draws a VPN client's home screen in Jetpack Compose. HomeScreen collects the view model's flows
 * into State holders and hands them, with the navigation callbacks, to HomeScreenContent, which
 * draws the private composables below through the show* wrappers. A connect tap goes through
 * connectClickAction, which either toggles the tunnel directly or opens the system VPN consent
 * screen through an activity-result launcher whose callback connects. The remaining helpers
 * animate colours, labels and progress between VpnStatus values, paint a sine-wave backdrop whose
 * strength follows session traffic, and format byte counts in binary units.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import cc.syvono.loude.core.billing.QuotaState
import cc.syvono.loude.ui.viewmodels.HomeViewModel
import cc.syvono.loude.ui.viewmodels.VpnStatus

import java.util.Locale

@Composable
fun HomeScreen(onNavigateToServers: () -> Unit, onNavigateToSettings: () -> Unit, onNavigateToPremium: () -> Unit, viewModel: HomeViewModel = hiltViewModel()) {
    // Each collectAsState subscribes only while this screen is in composition; the State objects
    // themselves, not their values, are passed on, so a value is read only where its .value is
    // accessed.
    val vpnStatus = viewModel.vpnStatus.collectAsState()
    val isConnected = viewModel.isConnected.collectAsState()
    val sessionTime = viewModel.sessionTimeSeconds.collectAsState()
    val traffic = viewModel.trafficStats.collectAsState()
    val quota = viewModel.quotaState.collectAsState()
    val ping = viewModel.pingMs.collectAsState()
    val error = viewModel.errorMessage.collectAsState()
    val selectedServer = viewModel.selectedServerName.collectAsState()
    val anns = viewModel.announcements.collectAsState()
    val ctx = LocalContext.current
    // The cast needs the composition's context to be an Activity itself; a wrapping context makes
    // it throw ClassCastException.
    val activity = ctx as Activity

    // The launcher is registered during composition and kept across recompositions; any result
    // other than RESULT_OK, such as the user declining or pressing back, leaves the tunnel down
    // without calling the view model.
    val vpnPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.connectVpn()
    }

    // The Unit key means this runs each time this screen enters composition, as when it shows
    // again after the servers screen, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadAnnouncements()
        viewModel.checkForServerChange()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = AppColors.background) {
        // HomeScreenContent is called with every state holder, and the trailing () invokes what it
        // returns at once, so the content draws inside this Surface.
        HomeScreenContent(
            onServersClick = onNavigateToServers,
            isConnected = isConnected,
            viewModel = viewModel,
            activity = activity,
            context = ctx,
            vpnConsentLauncher = vpnPermLauncher,
            onPremiumClick = onNavigateToPremium,
            onMenuClick = onNavigateToSettings,
            announcements = anns,
            vpnStatus = vpnStatus,
            connectedDuration = sessionTime,
            selectedServerName = selectedServer,
            trafficStats = traffic,
            pingMs = ping,
            quotaState = quota,
            errorMessage = error,
        )()
    }
}

/**
 * The main button's click. Connected, it disconnects. Otherwise prepare returns null when this app
 * already holds VPN consent, so it connects at once; else the system consent screen is launched,
 * and the launcher callback connects only on RESULT_OK.
 */
fun connectClickAction(viewModel: HomeViewModel, activity: Activity, context: Context, vpnConsentLauncher: VpnConsentLauncher, isConnected: State<Boolean>): () -> Unit = {
    if (isConnected.value) {
        viewModel.disconnectVpn()
    } else {
        val intent = VpnService.prepare(context)
        if (intent != null) vpnConsentLauncher.launch(intent) else viewModel.connectVpn()
    }
}

// HomeScreenContent draws the parts below under these names.
@Composable internal fun showStatusText(status: VpnStatus) = StatusText(status)
@Composable internal fun showConnectionTimer(connectedDurationSeconds: Long, isConnected: Boolean) = ConnectionTimer(connectedDurationSeconds, isConnected)
@Composable internal fun showServerSelectButton(serverName: String, isConnected: Boolean, onClick: () -> Unit) = ServerSelectButton(serverName, isConnected, onClick)
@Composable internal fun showConnectButton(status: VpnStatus, onClick: () -> Unit) = ConnectButton(status, onClick)
/**
 * The session byte count is widened to Double here because the wave math in FluidWaveBackground
 * works in floating point.
 */
@Composable internal fun showStatsRow(uploadSpeed: String, downloadSpeed: String, pingValue: String, isConnected: Boolean, totalSessionBytes: Long) = StatsRow(uploadSpeed, downloadSpeed, pingValue, isConnected, totalSessionBytes.toDouble())
@Composable internal fun showTrafficBar(quotaState: QuotaState) = TrafficBar(quotaState)

@Composable
private fun ConnectionTimer(seconds: Long, active: Boolean) {
    // Splits seconds into fields, e.g. 3725 gives h = 1, m = 125 / 60 = 2, s = 5, so "01:02:05";
    // %02d is a minimum width, so 100 hours or more prints three hour digits, and this format call
    // uses the device's default locale.
    val h = seconds/3600; val m = (seconds%3600)/60; val s = seconds%60; val txt = "%02d:%02d:%02d".format(h,m,s)
    val c by animateColorAsState(if (active) Color.White else AppColors.textSecondary, tween(300), label="timer_color")
    // While inactive the text is fixed at zeros whatever seconds holds, and its colour fades
    // between white and the secondary colour over 300 ms.
    Text(text=if(!active) "00:00:00" else txt, color=c, fontSize=28.sp, fontWeight=FontWeight.Medium, fontFamily= FontFamily.Monospace)
}

@Composable
private fun FluidWaveBackground(totalBytes: Double, modifier: Modifier = Modifier) {
    // Wave strength grows with the session's bytes and saturates at 5,000,000. For example,
    // 2,500,000 bytes give p = 0.5, and the wave alpha is 0.15 × 0.5 = 0.075. Zero traffic gives a
    // fully transparent wave.
    val p = (totalBytes/5_000_000).coerceIn(0.0,1.0)
    // ph climbs linearly from 0 to 100 over 100,000 ms, one unit per second, then restarts at 0;
    // drawWave multiplies it by speed to get the sine time term.
    val t = rememberInfiniteTransition(label="wave"); val ph by t.animateFloat(0f,100f, infiniteRepeatable(tween(100_000, easing=LinearEasing), RepeatMode.Restart), label="wave_time")
    val ac = AppColors.accent
    // Arguments give speed 1, 1.5 cycles across the width, amplitude of 20% of the height, phase
    // 0.7 and a baseline at half height; alpha is 0.15 scaled by the traffic ratio.
    Canvas(modifier=modifier) { drawWave(size.width, size.height, ph, 1f, 1.5f, size.height*0.2f, 0.7f, 0.5f, ac, 0.15f*p.toFloat()) }
}

@Composable
private fun StatusText(status: VpnStatus) {
    // The when covers all four VpnStatus values, so adding a status forces a new label here.
    val txt=when(status){ VpnStatus.CONNECTED->"ПОДКЛЮЧЕНО"; VpnStatus.CONNECTING->"ПОДКЛЮЧЕНИЕ..."; VpnStatus.DISCONNECTING->"ОТКЛЮЧЕНИЕ..."; VpnStatus.DISCONNECTED->"НЕ ПОДКЛЮЧЕНО" }
    val c by animateColorAsState(when(status){ VpnStatus.CONNECTED->AppColors.accent; VpnStatus.CONNECTING,VpnStatus.DISCONNECTING->AppColors.warning; VpnStatus.DISCONNECTED->AppColors.textSecondary }, tween(200), label="status_color")
    // The crossfade is keyed on the label string, so a status change fades the old text out and
    // the new one in over 300 ms.
    Crossfade(targetState=txt, animationSpec=tween(300), label="status_crossfade") { t -> Text(t, color=c, fontSize=12.sp, fontWeight=FontWeight.Medium) }
}

@Composable
private fun ConnectButton(status: VpnStatus, onClick: () -> Unit) {
    val isConnected = status==VpnStatus.CONNECTED; val isTransitioning = status==VpnStatus.CONNECTING||status==VpnStatus.DISCONNECTING
    // Connected and transitioning states share the accent border and the 1.5 width; only the
    // disconnected state falls back to the plain border colour and width 1.
    val bc by animateColorAsState(if(isConnected) AppColors.accent else if(isTransitioning) AppColors.accent else AppColors.border, tween(300), label="btn_border")
    val bw by animateFloatAsState(if(isConnected) 1.5f else if(isTransitioning) 1.5f else 1f, tween(300), label="btn_border_w")
    // Only a connected button gets accent text; every other state, including the transitions, uses
    // white.
    val tc by animateColorAsState(if(isConnected) AppColors.accent else Color.White, tween(300), label="btn_text")
    val label=when(status){ VpnStatus.CONNECTED->"ОТКЛЮЧИТЬ"; VpnStatus.CONNECTING->"ПОДКЛЮЧЕНИЕ..."; VpnStatus.DISCONNECTING->"ОТКЛЮЧЕНИЕ..."; VpnStatus.DISCONNECTED->"ПОДКЛЮЧИТЬ" }
    val rt = rememberInfiniteTransition(label="trim"); val tp by rt.animateFloat(0f,1f, infiniteRepeatable(tween(1500, easing=LinearEasing), RepeatMode.Restart), label="trim_progress")
    // While connecting or disconnecting, the border is dimmed and two arcs are drawn over the
    // content. One is a faint full ring and the other is a 108° segment (30% of 360°) that starts
    // at the left and makes one turn every 1500 ms. drawArc fills the Box bounds, so the arcs
    // trace an inscribed ellipse, not the rounded border. Clicks are disabled in these states,
    // and the view model ignores a toggle during them too.
    Box(modifier=Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.card).then(if(!isTransitioning) Modifier.border(bw.dp, bc, RoundedCornerShape(12.dp)) else Modifier.border(1.dp, bc.copy(alpha=0.25f), RoundedCornerShape(12.dp)).drawWithContent { drawContent(); drawArc(AppColors.accent.copy(alpha=0.08f), startAngle=180f+tp*360f, sweepAngle=360f, useCenter=false, style=Stroke(width=1.5f, cap= StrokeCap.Round)); drawArc(AppColors.accent, startAngle=180f+tp*360f, sweepAngle=360f*0.3f, useCenter=false, style=Stroke(width=1.5f, cap= StrokeCap.Round)) }).clickable(enabled=!isTransitioning, onClick=onClick), contentAlignment= Alignment.Center) {
        Crossfade(targetState=label, animationSpec=tween(300), label="btn_text_cf") { t -> Text(t, color=tc, fontSize=14.sp, fontWeight=FontWeight.Medium) }
    }
}

@Composable
private fun ServerSelectButton(serverName: String, selected: Boolean, onClick: () -> Unit) {
    // The selected flag comes from isConnected through showServerSelectButton, so the accent
    // border and text mark a live tunnel, not a chosen server.
    val bc by animateColorAsState(if(selected) AppColors.accent else AppColors.border, tween(300), label="server_border")
    val tc by animateColorAsState(if(selected) AppColors.accent else Color.White, tween(300), label="server_text")
    // clip comes before background and clickable, so both the fill and the touch ripple keep the
    // 12 dp rounded corners; padding comes after clickable, so the ripple covers the whole box.
    Box(modifier=Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.card).border(1.dp, bc, RoundedCornerShape(12.dp)).clickable(onClick=onClick).padding(horizontal=Spacing.horizontal), contentAlignment= Alignment.CenterStart) {
        Row(Modifier.fillMaxWidth(), verticalAlignment= Alignment.CenterVertically, horizontalArrangement= Arrangement.Start) {
            Text("⚡", fontSize=20.sp); Spacer(Modifier.width(Spacing.gap))
            Text(serverName, color=tc, fontSize=12.sp, fontWeight= FontWeight.Medium, letterSpacing=1.sp)
            // The weighted spacer takes all leftover width, pushing the arrow icon to the end
            // edge.
            Spacer(Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription=null, modifier=Modifier.size(18.dp), tint=if(selected) AppColors.accent else AppColors.textSecondary)
        }
    }
}

@Composable
private fun StatsRow(uploadSpeed: String, downloadSpeed: String, pingValue: String, fluidEnabled: Boolean, totalBytes: Double) {
    // fluidEnabled gets isConnected from showStatsRow; while it is true the border takes a faint
    // accent tint and the cell values turn white.
    Box(modifier=Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AppColors.card).border(1.dp, if(fluidEnabled) AppColors.accent.copy(alpha=0.25f) else AppColors.border, RoundedCornerShape(12.dp)), contentAlignment= Alignment.TopStart) {
        // Box stacks children in order, so the wave drawn first sits behind the stats row in the
        // bottom 40 dp of the card.
        if(fluidEnabled) FluidWaveBackground(totalBytes=totalBytes, modifier=Modifier.fillMaxWidth().height(40.dp).align(Alignment.BottomCenter))
        Row(Modifier.fillMaxWidth().padding(vertical=14.dp), verticalAlignment= Alignment.CenterVertically, horizontalArrangement= Arrangement.SpaceEvenly) {
            StatCell("↑ ИСХОД", uploadSpeed, fluidEnabled)
            StatDivider(); StatCell("↓ ВХОД", downloadSpeed, fluidEnabled)
            StatDivider(); StatCell("ПИНГ", pingValue, fluidEnabled, isLast=true)
        }
    }
}

@Composable
private fun StatCell(lbl: String, value: String, highlighted: Boolean, isLast: Boolean = false) {
    // A fixed 76 dp width keeps the three cells the same size, so SpaceEvenly does not shift them
    // as values change length.
    Column(Modifier.width(76.dp), horizontalAlignment= Alignment.CenterHorizontally, verticalArrangement= Arrangement.Top) {
        Text(lbl, color=AppColors.textSecondary, fontSize=10.sp, fontWeight=FontWeight.Medium, letterSpacing=1.sp)
        Spacer(Modifier.height(4.dp))
        // Each new value string fades in while the previous one fades out; an unchanged string
        // does not animate.
        AnimatedContent(targetState=value, transitionSpec={ fadeIn() togetherWith fadeOut() }, label="stat_value") { t ->
            Text(t, color=if(highlighted) Color.White else AppColors.textSecondary, fontSize=if(isLast) 16.sp else 14.sp, fontWeight=FontWeight.Medium, fontFamily= FontFamily.Monospace, textAlign= TextAlign.Center)
        }
    }
}
@Composable private fun StatDivider() { Spacer(Modifier.width(1.dp).height(28.dp).background(AppColors.border)) }

@Composable
private fun TrafficBar(quotaState: QuotaState) {
    // A limit at or above Long.MAX_VALUE / 2 counts as unlimited, the same threshold formatBytes
    // uses to print ∞.
    val ub=quotaState.usedBytes; val lim=quotaState.limitBytes; val unlimited=lim>= Long.MAX_VALUE/2
    Column(Modifier.fillMaxWidth(), verticalArrangement= Arrangement.Top) {
        Row(Modifier.fillMaxWidth(), verticalAlignment= Alignment.Top, horizontalArrangement= Arrangement.SpaceBetween) {
            Text("СЕГОДНЯ", color=AppColors.textSecondary, fontSize=10.sp, fontWeight=FontWeight.Medium, letterSpacing=1.5.sp)
            Spacer(Modifier.width(8.dp))
        }
        Spacer(Modifier.height(Spacing.barGap))
        // Unlimited quotas show only an accent badge, with no bar and no used/limit text.
        if(unlimited) { Row(Modifier.fillMaxWidth(), verticalAlignment= Alignment.Top, horizontalArrangement= Arrangement.Start) { Text("БЕЗЛИМИТНО", color=AppColors.accent, fontSize=12.sp, fontWeight=FontWeight.Medium, fontFamily= FontFamily.Monospace, letterSpacing=1.sp, modifier=Modifier.clip(RoundedCornerShape(4.dp)).background(AppColors.accent.copy(0.12f)).padding(horizontal=8.dp, vertical=3.dp)) } }
        else { val frac=if(lim>0) (ub.toFloat()/lim).coerceIn(0f,1f) else 0f; val p by animateFloatAsState(frac, spring(dampingRatio=0.8f, stiffness=200f), label="traffic_progress")
            // Width never drops below 0.5%, so an empty quota still shows a sliver; the colour
            // tests the target frac, not the animated p, so above 0.9 (e.g. 0.95) it turns to the
            // error colour at once while the bar is still moving.
            Box(Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(1.dp)).background(AppColors.card), contentAlignment= Alignment.TopStart) { Box(Modifier.fillMaxHeight().fillMaxWidth(maxOf(0.005f, p)).background(if(frac>0.9f) AppColors.error else AppColors.accent)) }
            // Both sides go through formatBytes, e.g. 524,288,000 of 1,610,612,736 bytes reads
            // "500 MB / 1.5 GB".
            Spacer(Modifier.height(6.dp)); Text("${formatBytes(ub)} / ${formatBytes(lim)}", color=AppColors.textSecondary, fontSize=12.sp, fontWeight=FontWeight.Medium, fontFamily= FontFamily.Monospace)
        }
    }
}

/**
 * Builds a closed shape from the bottom-left corner, along a wave, down to the bottom-right
 * corner; y is baseY plus amplitude times (y1 + 0.3 × y2), so it strays at most 1.3 amplitudes
 * from the baseline, which with the call above spans 0.24 to 0.76 of the height.
 */
private fun DrawScope.drawWave(width: Float, height: Float, time: Float, speed: Float, frequency: Float, amplitude: Float, phase: Float, baseline: Float, color: Color, alpha: Float) {
    val baseY=height*baseline; val path=Path()
    path.moveTo(0f, height); var x=0f
    // The second sine has 1.7 times the spatial frequency and 0.8 times the time rate of the
    // first, so their sum changes shape as it moves; x steps by 2 px, and the final lineTo reaches
    // the exact right edge when width is not a multiple of 2.
    while(x<=width) { val nx=x/width*frequency; val t=time*speed; val y1=kotlin.math.sin(nx*kotlin.math.PI*2 + t + phase).toFloat(); val y2=kotlin.math.sin(t*0.8 + nx*1.7*kotlin.math.PI*2 + phase + 0.5).toFloat(); path.lineTo(x, (y2*0.3f+y1)*amplitude + baseY); x+=2f }
    path.lineTo(width, height); path.close()
    // The gradient runs transparent at the top to the tinted colour at the bottom over the full
    // height, so the wave fades out upward.
    drawPath(path, brush= Brush.verticalGradient(listOf(Color.Transparent, color.copy(alpha=alpha)), startY=0f, endY=height))
}

/**
 * Uses binary units: 1,610,612,736 bytes is 1536 MB, which is 1024 or more and so prints "1.5 GB",
 * while 0 prints "0 MB"; Locale.US keeps the decimal point a dot.
 */
private fun formatBytes(bytes: Long): String { if(bytes>= Long.MAX_VALUE/2) return "∞"; val mb=bytes/1_048_576.0; return if(mb>=1024) "%.1f GB".format(Locale.US, mb/1024) else "%.0f MB".format(Locale.US, mb) }
/**
 * Under 1024 the raw integer is printed, negatives included; otherwise e.g. 1536 gives "1.5 KB/s"
 * and 2,097,152 gives "2.0 MB/s".
 */
internal fun formatSpeed(bps: Long): String { if(bps<1024) return "$bps B/s"; val k=bps/1024.0; if(k<1024) return "%.1f KB/s".format(Locale.US, k); return "%.1f MB/s".format(Locale.US, k/1024) }
