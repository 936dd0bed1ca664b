package com.telvovio.catan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Light color scheme built from CatanColors:
 * parchment surfaces, brass accents, and walnut tones.
 */
private val LightScheme = lightColorScheme(
    primary = CatanColors.WalnutMid,
    onPrimary = CatanColors.ParchmentCream,
    primaryContainer = CatanColors.ParchmentWarm,
    onPrimaryContainer = CatanColors.InkDark,
    secondary = CatanColors.BrassGold,
    onSecondary = CatanColors.WalnutDark,
    secondaryContainer = CatanColors.ParchmentWarm,
    onSecondaryContainer = CatanColors.InkDark,
    tertiary = CatanColors.OceanMid,
    onTertiary = Color.White,
    background = CatanColors.ParchmentCream,
    onBackground = CatanColors.InkDark,
    surface = CatanColors.ParchmentWarm,
    onSurface = CatanColors.InkDark,
    surfaceVariant = CatanColors.ParchmentWarm,
    onSurfaceVariant = CatanColors.InkMuted,
    error = CatanColors.CrimsonAlert,
    outline = CatanColors.ParchmentBorder
)

@Composable
fun CatanTheme(content: @Composable () -> Unit) {
    val configuration = LocalConfiguration.current
    // Only the first locale in the preference list picks the typography; later locales are
    // ignored.
    val locale = configuration.locales[0]
    // A null locale yields false through the nullable String equals, so the default typography is
    // used. Any region of fa matches, in any case.
    val isPersian = locale?.language.equals("fa", ignoreCase = true)

    // Keyed on isPersian, so the typography is rebuilt only when the language crosses between
    // Persian and non-Persian.
    val typography = remember(isPersian) {
        catanTypography(isPersian)
    }

    MaterialTheme(
        colorScheme = LightScheme,
        typography = typography,
        content = content
    )
}
