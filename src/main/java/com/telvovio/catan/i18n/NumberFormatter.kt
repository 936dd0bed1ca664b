/*
 * Rewrites the ASCII digits 0-9 as Persian digits when the locale's language is "fa", and returns
 * text for every other locale unchanged. formatInt only stringifies the value and delegates to
 * formatString.
 */
package com.telvovio.catan.i18n

import java.util.Locale

object NumberFormatter {
    private val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

    fun formatInt(value: Int, locale: Locale): String {
        return formatString(value.toString(), locale)
    }

    fun formatString(raw: String, locale: Locale): String {
        if (locale.language != "fa") return raw
        return buildString(raw.length) {
            raw.forEach { ch ->
                if (ch in '0'..'9') {
                    // ch - '0' gives the digit's index, so '7' picks the eighth entry.
                    append(persianDigits[ch - '0'])
                } else {
                    append(ch)
                }
            }
        }
    }
}
