package com.telvovio.catan.lobby

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.ui.components.TabletopTopBar

internal class TopBarContent(
    private val table: TableDetail,
    private val viewModel: LobbyViewModel,
    private val onBackToBrowser: () -> Unit,
) {
    @Composable
    fun invoke() = run {
        // Keyed on both captured values, so the back handler is rebuilt only when either changes.
        val backToTables = remember(viewModel, onBackToBrowser) {
            {
                // The table is left before navigating back.
                viewModel.leaveTable()
                onBackToBrowser()
            }
        }
        TabletopTopBar(title = table.summary.name, onBack = backToTables)
    }
}
