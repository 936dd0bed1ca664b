package com.telvovio.catan.lobby

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.ui.components.TabletopTopBar

@Composable
internal fun WaitingRoomTopBar(table: TableDetail, viewModel: LobbyViewModel, onBackToBrowser: () -> Unit) {
    // Keyed on both captured values, so the back handler is rebuilt only when either changes.
    val backToTables = remember(viewModel, onBackToBrowser) {
        {
            // The table is left before navigating back.
            viewModel.leaveTable()
            onBackToBrowser()
        }
    }
    // The system back leaves the table the same way, or the seat and its socket would stay.
    BackHandler(onBack = backToTables)
    TabletopTopBar(title = table.summary.name, onBack = backToTables)
}
