package com.telvovio.catan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.telvovio.catan.R

/**
 * The hand-drawn face has Latin glyphs only, so Persian text keeps the platform font, which
 * carries the Arabic script.
 */
fun gameUiFontFamily(isPersian: Boolean): FontFamily =
    if (isPersian) FontFamily.Default else FontFamily(Font(R.font.patrick_hand_regular))

/** Bold face for titles and the board's number tokens. */
fun gameDisplayFontFamily(isPersian: Boolean): FontFamily =
    if (isPersian) FontFamily.Default else FontFamily(Font(R.font.patrick_hand_bold, FontWeight.Bold))

/** Material type scale with the display face on display, headline and title styles, the UI face elsewhere. */
fun catanTypography(isPersian: Boolean): Typography {
    val display = gameDisplayFontFamily(isPersian)
    val ui = gameUiFontFamily(isPersian)
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = display),
        displayMedium = base.displayMedium.copy(fontFamily = display),
        displaySmall = base.displaySmall.copy(fontFamily = display),
        headlineLarge = base.headlineLarge.copy(fontFamily = display),
        headlineMedium = base.headlineMedium.copy(fontFamily = display),
        headlineSmall = base.headlineSmall.copy(fontFamily = display),
        titleLarge = base.titleLarge.copy(fontFamily = display),
        titleMedium = base.titleMedium.copy(fontFamily = display),
        titleSmall = base.titleSmall.copy(fontFamily = display),
        bodyLarge = base.bodyLarge.copy(fontFamily = ui),
        bodyMedium = base.bodyMedium.copy(fontFamily = ui),
        bodySmall = base.bodySmall.copy(fontFamily = ui),
        labelLarge = base.labelLarge.copy(fontFamily = ui),
        labelMedium = base.labelMedium.copy(fontFamily = ui),
        labelSmall = base.labelSmall.copy(fontFamily = ui),
    )
}
