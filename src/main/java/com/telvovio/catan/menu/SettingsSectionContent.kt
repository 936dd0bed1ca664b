package com.telvovio.catan.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.i18n.AppLanguage
import com.telvovio.catan.i18n.LocaleManager
import com.telvovio.catan.ui.components.TabletopOptionCard
import com.telvovio.catan.ui.components.tabletopTextFieldColors
import com.telvovio.catan.ui.theme.CatanColors

// Content of the settings section card: language choice and display name field.
@Composable
private fun ColumnScope.SettingsSectionContent(
    displayName: MutableState<String>,
    selectedLang: MutableState<AppLanguage>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.language),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards take weight 1f, so they split the row width equally after the 10dp gap.
            TabletopOptionCard(
                title = stringResource(R.string.language_english),
                icon = Icons.Default.Language,
                selected = selectedLang.value == AppLanguage.ENGLISH,
                onClick = {
                    selectedLang.value = AppLanguage.ENGLISH
                    LocaleManager.applyLanguage(AppLanguage.ENGLISH)
                },
                modifier = Modifier.weight(1f),
            )
            TabletopOptionCard(
                title = stringResource(R.string.language_persian),
                icon = Icons.Default.Language,
                selected = selectedLang.value == AppLanguage.PERSIAN,
                onClick = {
                    selectedLang.value = AppLanguage.PERSIAN
                    LocaleManager.applyLanguage(AppLanguage.PERSIAN)
                },
                modifier = Modifier.weight(1f),
            )
        }
    }

    // This field sits outside the inner Column, so it is a direct child of the caller's column and
    // gets the caller's spacing, not the 6dp gap.
    OutlinedTextField(
        value = displayName.value,
        // Display names are capped at 24 characters.
        onValueChange = { displayName.value = it.take(24) },
        label = { Text(stringResource(R.string.display_name)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = tabletopTextFieldColors(),
    )
}
