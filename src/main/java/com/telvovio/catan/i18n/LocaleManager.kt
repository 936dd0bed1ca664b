package com.telvovio.catan.i18n

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Applies the in-app language using the AndroidX Per-App Language API.
 *
 * [currentLanguage] reads back the locale that was actually applied.
 */
object LocaleManager {

    /** Applies [language] as the app's active language. */
    fun applyLanguage(language: AppLanguage) {
        val locales = LocaleListCompat.forLanguageTags(language.tag)
        // AppCompat recreates running activities to apply the new locales. currentLanguage reads
        // them back, and an empty list maps to English.
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /** The language currently applied to the app, mapped onto a known [AppLanguage]. */
    fun currentLanguage(): AppLanguage =
        AppLanguage.fromTag(AppCompatDelegate.getApplicationLocales().toLanguageTags())
}
