/*
 * Turns a loose language code into one of two supported tags and applies it app-wide through
 * AppCompatDelegate; a null or unsupported code sets the empty locale list.
 */
package com.quavivia.tunnel.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLanguage {
    const val ENGLISH = "en"
    const val CHINESE = "zh-CN"

    fun apply(languageCode: String?) {
        val normalizedLanguage = normalize(languageCode)
        val locales = when (normalizedLanguage) {
            ENGLISH, CHINESE -> LocaleListCompat.forLanguageTags(normalizedLanguage)
            else -> LocaleListCompat.getEmptyLocaleList()
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /**
     * Prefix match after trim and lowercase: "ZH-tw" gives zh-CN, " en-GB" gives en, and null or
     * "fr" gives null.
     */
    fun normalize(languageCode: String?): String? = when {
        languageCode
            ?.trim()
            ?.lowercase()
            ?.startsWith("zh") == true -> CHINESE

        languageCode
            ?.trim()
            ?.lowercase()
            ?.startsWith("en") == true -> ENGLISH

        else -> null
    }
}
