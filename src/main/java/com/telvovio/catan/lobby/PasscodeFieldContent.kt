/*
 * Defines two outlined passcode fields that both truncate input to 16 characters.
 * PasscodeFieldContent binds straight to a shared MutableState and writes the truncated text back
 * into it. PasscodeTextField leaves its value, error, enabled and masking choices to its caller,
 * which receives the already truncated text.
 */
package com.telvovio.catan.lobby

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.components.tabletopTextFieldColors

internal class PasscodeFieldContent(
    private val passcodeDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Because the displayed value is always read back from the state holder, the field never
        // shows more than 16 characters: pasting 20 characters keeps only the first 16, while
        // shorter input is stored unchanged.
        OutlinedTextField(
            value = passcodeDelegate.value,
            // Passcodes are capped at 16 characters.
            onValueChange = { passcodeDelegate.value = it.take(16) },
            label = { Text(stringResource(R.string.passcode)) },
            placeholder = { Text(stringResource(R.string.passcode_hint)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = tabletopTextFieldColors(),
        )
    }
}

/** The waiting room's new-passcode field; the dialog that holds it decides what is sent. */
@Composable
internal fun PasscodeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    enabled: Boolean,
    singleLine: Boolean,
    visualTransformation: VisualTransformation,
) {
    // The field always shows value, so every edit, typed or pasted, passes through the truncating
    // callback first.
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = value,
        // Passcodes are capped at 16 characters.
        onValueChange = { v: String -> onValueChange(v.take(16)) },
        label = { Text(stringResource(R.string.new_passcode)) },
        placeholder = { Text(stringResource(R.string.passcode_hint)) },
        isError = isError,
        enabled = enabled,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(12.dp),
        colors = tabletopTextFieldColors(),
    )
}
