package com.telvovio.catan.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.telvovio.catan.R

// The bundled hand-drawn font has no Persian glyphs, so Persian falls back to the default family.

/** Font of the number tokens on the board. */
fun gameDisplayFontFamily(isPersian: Boolean): FontFamily =
    if (isPersian) FontFamily.Default else FontFamily(Font(R.font.patrick_hand_bold, FontWeight.Bold))

/** Font of the harbor ratios and payout pills on the board. */
fun gameUiFontFamily(isPersian: Boolean): FontFamily =
    if (isPersian) FontFamily.Default
    else FontFamily(Font(R.font.patrick_hand_regular, FontWeight.Normal), Font(R.font.patrick_hand_bold, FontWeight.Bold))
