package com.telvovio.catan.i18n

/**
 * Supported in-app languages.
 *
 * [tag] is the BCP-47 language tag passed to [androidx.core.os.LocaleListCompat.forLanguageTags].
 */
enum class AppLanguage(val tag: String) {
    ENGLISH("en"),
    PERSIAN("fa");

    companion object {
        /**
         * Maps a locale tag back to a known language, defaulting to English.
         * Prefix match, so regional tags like "fa-IR" map to PERSIAN. Null or any other tag maps to
         * ENGLISH.
         */
        fun fromTag(tag: String?): AppLanguage =
            if (tag != null && tag.startsWith("fa")) PERSIAN else ENGLISH
    }
}
