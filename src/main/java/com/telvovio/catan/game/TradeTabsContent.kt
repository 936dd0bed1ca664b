package com.telvovio.catan.game

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// The two tabs of the trade sheet; selecting a tab stores its index in tabIndex.
internal fun tradeTabsContent(
    tabIndex: MutableIntState,
    firstTabContent: @Composable ColumnScope.() -> Unit,
    secondTabContent: @Composable ColumnScope.() -> Unit
): @Composable () -> Unit = {
    Tab(
        selected = tabIndex.intValue == 0,
        onClick = { tabIndex.intValue = 0 },
        content = firstTabContent
    )
    Tab(
        selected = tabIndex.intValue == 1,
        onClick = { tabIndex.intValue = 1 },
        content = secondTabContent
    )
}
