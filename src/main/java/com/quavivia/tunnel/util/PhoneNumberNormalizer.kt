/*
 * Cleans a typed phone number for submission: it strips whitespace, hyphens and parentheses,
 * rewrites a leading 00 as +, and returns null unless the result is an 11-digit number beginning
 * 13 to 19, that number prefixed by 86, or a plus-prefixed E.164 number.
 */
package com.quavivia.tunnel.util

object PhoneNumberNormalizer {
    private val CHINA_PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
    private val CHINA_PHONE_WITH_COUNTRY_REGEX = Regex("^86(1[3-9]\\d{9})$")
    private val E164_PHONE_REGEX = Regex("^\\+[1-9]\\d{5,14}$")

    fun normalizeForSubmit(input: String): String? {
        val compact = input
            .trim()
            .replace(Regex("[\\s\\-()]+"), "")
        if (compact.isEmpty()) return null

        // The "00" international dialing prefix is rewritten as "+".
        val normalized = when {
            compact.startsWith("00") && compact.length > 2 -> "+${compact.substring(2)}"
            else -> compact
        }

        return when {
            CHINA_PHONE_REGEX.matches(normalized) -> normalized
            // 8613800000000 becomes +8613800000000.
            CHINA_PHONE_WITH_COUNTRY_REGEX.matches(normalized) -> "+$normalized"
            E164_PHONE_REGEX.matches(normalized) -> normalized
            else -> null
        }
    }
}
