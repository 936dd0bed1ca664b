/*
 * Builds the create-table form inside a column: a table-name field, a passcode toggle that reveals
 * a passcode field, and a public-listing toggle. Each control reads from and writes straight into
 * the MutableState it is given, so the caller owns all form state and sees every edit at once. The
 * passcode toggle's state also decides whether the passcode field is shown.
 */
package com.telvovio.catan.lobby

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.components.TabletopToggleRow
import com.telvovio.catan.ui.components.tabletopTextFieldColors

@Composable
internal fun ColumnScope.CreateTableSectionContent(
    tableNameDelegate: MutableState<String>,
    usePasscodeDelegate: MutableState<Boolean>,
    passcodeDelegate: MutableState<String>,
    isListedDelegate: MutableState<Boolean>,
) {
    // Delegation gives a read-only view here; edits must go through tableNameDelegate.value.
    val tableName by tableNameDelegate
    val shape = RoundedCornerShape(12.dp)
    val colors = tabletopTextFieldColors()
    // The text is cut before it is stored, so a 40-character paste keeps only its first 36
    // characters and the field shows just those.
    OutlinedTextField(
        value = tableName,
        // Table names are capped at 36 characters.
        onValueChange = { tableNameDelegate.value = it.take(36) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.table_name)) },
        singleLine = true,
        shape = shape,
        colors = colors,
    )

    // This flag both drives the toggle and controls the AnimatedVisibility below.
    TabletopToggleRow(
        label = stringResource(R.string.require_passcode),
        icon = Icons.Default.Lock,
        checked = usePasscodeDelegate.value,
        onCheckedChange = { usePasscodeDelegate.value = it },
    )
    // Turning the toggle off only hides the field; passcodeDelegate keeps whatever text it already
    // holds.
    AnimatedVisibility(
        visible = usePasscodeDelegate.value,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // The call builds the passcode field from passcodeDelegate, and the trailing () invokes
        // the result inside the animated block.
        LtrPasscodeFieldContent(passcodeDelegate)()
    }

    // This flag is separate from the passcode flag, so a table can be listed with or without a
    // passcode.
    TabletopToggleRow(
        label = stringResource(R.string.public_listed_table),
        icon = Icons.Default.Visibility,
        checked = isListedDelegate.value,
        onCheckedChange = { isListedDelegate.value = it },
        description = stringResource(R.string.public_listed_desc),
    )
}
