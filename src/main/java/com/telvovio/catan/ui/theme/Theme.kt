/*
 * Wraps content in a Material 3 theme that pairs a fixed light colour scheme, mapped from
 * CatanColors, with typography picked by whether the device's first locale is Persian. The scheme
 * is built once per process, and the typography is rebuilt only when that Persian check changes.
 */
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
    primary = CatanColors.walnutMid,
    onPrimary = CatanColors.parchmentCream,
    primaryContainer = CatanColors.parchmentWarm,
    onPrimaryContainer = CatanColors.inkDark,
    secondary = CatanColors.brassGold,
    onSecondary = CatanColors.walnutDark,
    secondaryContainer = CatanColors.parchmentWarm,
    onSecondaryContainer = CatanColors.inkDark,
    tertiary = CatanColors.oceanMid,
    onTertiary = Color.White,
    background = CatanColors.parchmentCream,
    onBackground = CatanColors.inkDark,
    surface = CatanColors.parchmentWarm,
    onSurface = CatanColors.inkDark,
    surfaceVariant = CatanColors.parchmentWarm,
    onSurfaceVariant = CatanColors.inkMuted,
    error = CatanColors.crimsonAlert,
    outline = CatanColors.parchmentBorder
)

@Composable
fun CatanTheme(content: @Composable () -> Unit) {
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    // A null locale makes the safe call yield null, and Kotlin's nullable equals then returns
    // false, so the theme falls back to non-Persian typography; ignoreCase lets "FA" match too.
    val isPersian = locale?.language.equals("fa", ignoreCase = true)

    // Keyed on isPersian, so switching the locale from en to fa rebuilds the typography once,
    // while other recompositions reuse it.
    val typography = remember(isPersian) {
        catanTypography(isPersian)
    }

    MaterialTheme(
        colorScheme = LightScheme,
        typography = typography,
        content = content
    )
}
