package com.telvovio.catan.lobby

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovio.catan.ui.components.tabletopTextFieldColors

internal class PasscodeFieldContent(
    private val newPasscode: MutableState<String>,
) {
    @Composable
    fun invoke() {
        // The field always shows newPasscode, so every edit, typed or pasted, passes through the
        // truncating callback first.
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = newPasscode.value,
            // Passcodes are capped at 16 characters.
            onValueChange = remember { { v: String -> newPasscode.value = v.take(16) } },
            label = { Text("New passcode") },
            placeholder = { Text("Up to 16 characters") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = tabletopTextFieldColors(),
        )
    }
}
