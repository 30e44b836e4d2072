/*
 * Renders ServersViewModel's state as a header and a lazy list of servers. Five StateFlows are
 * collected, and the list order comes from getSortedServers, which is recomputed only when servers
 * or pings change. The ping shown on each row comes from the view model's pings map, keyed by
 * server id, not from ServerItem.ping. Tapping a row selects that server and then calls onBack.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cc.syvono.loude.ui.viewmodels.ServersViewModel

/** The server list, best ping first; tapping a server selects it and goes back. */
@Composable
fun ServersScreen(onBack: () -> Unit, viewModel: ServersViewModel = hiltViewModel()) {
    val servers by viewModel.servers.collectAsState()
    val pings by viewModel.pings.collectAsState()
    val selectedId by viewModel.selectedServerId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshingPings.collectAsState()
    // Read so that the order follows every change of the list and the pings.
    val sorted = remember(servers, pings) { viewModel.getSortedServers() }

    Column(Modifier.fillMaxSize().background(AppColors.background).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", fontSize = 18.sp, color = Color.White) }
            Text("Серверы", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Disabled while a refresh runs, so repeated taps don't start overlapping ping checks.
            TextButton(onClick = viewModel::refreshPings, enabled = !isRefreshing) {
                Text(if (isRefreshing) "Проверка..." else "Обновить", color = AppColors.accent)
            }
        }
        // The loading line sits above the list rather than replacing it, so any list already held
        // stays visible.
        if (isLoading) {
            Text("Загрузка серверов...", color = AppColors.textSecondary, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each row tied to its server when the order changes; ids have to
            // be unique, since LazyColumn rejects a duplicate key.
            items(sorted, key = { it.id }) { server ->
                val selected = server.id == selectedId
                // Null while a server has no entry in pings.
                val ping = pings[server.id]
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AppColors.card)
                        .border(1.dp, if (selected) AppColors.accent else AppColors.border, RoundedCornerShape(12.dp))
                        .clickable {
                            // The selection call runs before onBack, so it is issued even though
                            // the screen is leaving.
                            viewModel.selectServer(server.id)
                            onBack()
                        }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(server.flag, fontSize = 20.sp)
                    Spacer(Modifier.width(12.dp))
                    // The selected row's title takes the accent colour, matching its border.
                    Text(server.title, color = if (selected) AppColors.accent else Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Missing, zero or negative pings show a dash; a ping of 87 shows "87 ms".
                    Text(if (ping != null && ping > 0) "$ping ms" else "—", color = AppColors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
