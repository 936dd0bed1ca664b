package com.telvovio.catan.lobby

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.ui.components.TabletopFilterPill
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Implements the composable function type so it can be passed directly wherever a content slot
 * taking PaddingValues is expected. The MutableState holders are shared with each row, and either
 * this screen or a row can open the passcode prompt.
 */
class TableBrowserScreen34(
    private val state: State<LobbyUiState>,
    private val viewModel: LobbyViewModel,
    private val onEnteredWaitingRoom: () -> Unit,
    private val codeInput: MutableState<String>,
    private val passcodeTargetIdOrCode: MutableState<String>,
    private val passcodeTargetTitle: MutableState<String>,
    private val passcodeInput: MutableState<String>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = CatanColors.parchmentCream.copy(alpha = 0.96f),
                tonalElevation = 0.dp,
                shadowElevation = 6.dp,
                border = BorderStroke(1.5.dp, CatanColors.brassGold)
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(CatanColors.mustardYellow, CatanColors.mustardYellowLight)))
                        .padding(14.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = codeInput.value,
                            onValueChange = { codeInput.value = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp),
                            label = { Text(stringResource(R.string.table_id_label)) },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = CatanColors.walnutDark,
                                unfocusedTextColor = CatanColors.walnutDark,
                                focusedContainerColor = CatanColors.parchmentLight,
                                unfocusedContainerColor = CatanColors.parchmentLight,
                                focusedBorderColor = CatanColors.walnutDark,
                                unfocusedBorderColor = CatanColors.brassGold,
                                cursorColor = CatanColors.walnutDark,
                                focusedLabelColor = CatanColors.walnutDark,
                                unfocusedLabelColor = CatanColors.walnutDark
                            )
                        )
                        Button(
                            onClick = {
                                // Hand the typed code over to the passcode prompt.
                                passcodeTargetIdOrCode.value = codeInput.value.trim()
                                passcodeTargetTitle.value = codeInput.value.trim()
                                passcodeInput.value = ""
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = CatanColors.walnutDark,
                                contentColor = CatanColors.parchmentCream
                            )
                        ) {
                            Text(stringResource(R.string.join_by_id_button))
                        }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val openOnlyLabel = stringResource(R.string.filter_open_only)
                val openOnlySelected = state.value.openOnlyFilter
                // Remembered per viewModel and state holder, so the same lambda survives
                // recomposition. It reads state.value when clicked, so it always negates the
                // current flag rather than the one captured at composition.
                val openOnlyToggle = remember(viewModel, state) { { viewModel.toggleOpenOnly(!state.value.openOnlyFilter) } }
                TabletopFilterPill(
                    label = openOnlyLabel,
                    selected = openOnlySelected,
                    onClick = openOnlyToggle,
                    leadingIcon = Icons.Default.EventSeat
                )

                val noPwLabel = stringResource(R.string.filter_no_passcode)
                val noPwSelected = state.value.noPasscodeOnlyFilter
                val noPwToggle = remember(viewModel, state) { { viewModel.toggleNoPasscodeOnly(!state.value.noPasscodeOnlyFilter) } }
                TabletopFilterPill(
                    label = noPwLabel,
                    selected = noPwSelected,
                    onClick = noPwToggle,
                    leadingIcon = Icons.Default.LockOpen
                )

                val pl4Label = stringResource(R.string.players_4)
                val pl4Selected = state.value.playersFilter == 4
                // Tapping while 4 is selected clears the filter to null. Tapping while any other
                // count or null is set replaces it with 4, so this pill never stacks with another
                // player count.
                val pl4Toggle = remember(viewModel, state) { { viewModel.setPlayersFilter(if (state.value.playersFilter == 4) null else 4) } }
                TabletopFilterPill(
                    label = pl4Label,
                    selected = pl4Selected,
                    onClick = pl4Toggle,
                    leadingIcon = Icons.Default.Groups
                )
            }

            if (state.value.isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = CatanColors.brassGold,
                    trackColor = CatanColors.walnutDark.copy(alpha = 0.5f)
                )
            }

            // The empty view needs both conditions. While loading, an empty list falls to the else
            // branch and renders an empty LazyColumn under the progress bar, so the empty or
            // offline message never flashes before a load finishes.
            if (state.value.tables.isEmpty() && !state.value.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // A failed offline load and a successful empty load both leave tables empty.
                    // This flag alone decides between the retry card and the empty message.
                    if (state.value.lastLoadFailedOffline) {
                        // The bound reference is remembered per viewModel, so OfflineServerCard
                        // gets a stable onRetry across recompositions.
                        val refreshTables = remember(viewModel) { viewModel::refreshTables }
                        OfflineServerCard(onRetry = refreshTables)
                    } else {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp),
                            shape = RoundedCornerShape(18.dp),
                            color = CatanColors.parchmentCream.copy(alpha = 0.95f),
                            tonalElevation = 0.dp,
                            shadowElevation = 6.dp,
                            border = BorderStroke(1.5.dp, CatanColors.brassGold)
                        ) {
                            Text(
                                stringResource(R.string.lobby_empty),
                                modifier = Modifier.padding(20.dp),
                                textAlign = TextAlign.Center,
                                color = CatanColors.walnutDark,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(
                        items = state.value.tables,
                        key = { it.tableId }
                    ) { table ->
                        TableBrowserScreen34Item(
                            table = table,
                            viewModel = viewModel,
                            onEnteredWaitingRoom = onEnteredWaitingRoom,
                            passcodeTargetIdOrCode = passcodeTargetIdOrCode,
                            passcodeTargetTitle = passcodeTargetTitle,
                            passcodeInput = passcodeInput
                        )
                    }
                }
            }
        }
    }
}
