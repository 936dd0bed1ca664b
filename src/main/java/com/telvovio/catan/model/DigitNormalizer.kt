package com.telvovio.catan.model

/**
 * Maps Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits to ASCII ones, so a
 * passcode typed with either keyboard matches the same passcode typed with ASCII digits.
 */
object DigitNormalizer {
    /** Null or blank gives null (no passcode); characters other than digits are kept as they are. */
    fun normalizePasscode(passcode: String?): String? {
        if (passcode.isNullOrBlank()) return null
        return buildString {
            for (ch in passcode) {
                append(
                    when (ch) {
                        in '\u06F0'..'\u06F9' -> '0' + (ch - '\u06F0')
                        in '\u0660'..'\u0669' -> '0' + (ch - '\u0660')
                        else -> ch
                    }
                )
            }
        }
    }
}
