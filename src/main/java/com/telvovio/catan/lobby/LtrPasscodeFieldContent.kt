/*
 * Shows the passcode field with the layout direction forced to left-to-right, so its text and
 * decorations lay out left-to-right even under a right-to-left locale.
 */
package com.telvovio.catan.lobby

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

internal class LtrPasscodeFieldContent(
    private val passcodeDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            // Only content composed inside this provider is affected, and the surrounding screen
            // keeps its own direction.
            PasscodeFieldContent(passcodeDelegate)()
        }
    }
}
