/*
 * Draws the info strip at the top of a waiting room from the table snapshot and callbacks passed
 * to the constructor. The start side shows the table header, a locked badge when the table has a
 * passcode, and the turn timer. The end side holds a button that copies the table code, plus a
 * passcode button that only the host sees. Copying writes the code to the clipboard and then shows
 * a snackbar from the given coroutine scope. The passcode button does nothing itself: it only
 * invokes the caller's callback.
 */
package com.telvovio.catan.lobby

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because the class implements a composable function type, an instance can be invoked anywhere a
 * composable lambda is expected. Every value it draws is fixed when it is built, so showing newer
 * table data needs a new instance.
 */
internal class WaitingRoomInfoBar(
    private val table: TableDetail,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val codeCopiedMsg: String,
    private val isHost: Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val onOpenPasscodeDialog: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With SpaceBetween, the info column sits at the start edge and the button row at the end
        // edge, and any spare width goes between them.
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // The header is always laid out left-to-right, whatever the app's locale.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    WaitingRoomScreenHeader(table)
                }
                // When the table has no passcode, the badge row is not emitted at all, so spacedBy
                // leaves no gap for it.
                if (table.summary.hasPasscode) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Default.Lock, null, Modifier.size(14.dp), tint = CatanColors.brassGold)
                        Text(stringResource(R.string.locked_table_badge), style = MaterialTheme.typography.labelSmall, color = CatanColors.parchmentCream)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Default.Timer, null, Modifier.size(14.dp), tint = CatanColors.brassGold)
                    // The timer shows normalizedTurnTimerSeconds() rather than a raw config field.
                    // GameTextFormatter.num formats that number with the context before it is
                    // placed into the string resource.
                    Text(stringResource(R.string.timer_seconds, GameTextFormatter.num(context, table.summary.config.normalizedTurnTimerSeconds())), style = MaterialTheme.typography.labelSmall, color = CatanColors.parchmentCream)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The callback is rebuilt only when the clipboard, table, scope or message key
                // changes. If the table changes, the new table code is copied instead of the one
                // from an earlier composition.
                val onCopy: () -> Unit = remember(clipboard, table, scope, codeCopiedMsg) {
                    {
                        clipboard.setText(AnnotatedString(table.summary.tableCode))
                        // showSnackbar suspends until the snackbar goes away, so it runs in a
                        // coroutine on the given scope instead of blocking the click handler.
                        scope.launch { snackbarHostState.showSnackbar(codeCopiedMsg) }
                    }
                }
                OutlinedButton(
                    onClick = onCopy,
                    border = BorderStroke(1.dp, CatanColors.brassGold),
                    content = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
                )
                // Only the host gets the passcode button; other players see the copy button alone.
                if (isHost) {
                    // The button only asks for the dialog. The caller decides when it opens and
                    // closes.
                    OutlinedButton(
                        onClick = onOpenPasscodeDialog,
                        border = BorderStroke(1.dp, CatanColors.brassGold),
                        content = { Icon(Icons.Default.Lock, contentDescription = null) },
                    )
                }
            }
        }
    }
}
