/*
 * Checks three plain helpers without any screen: phone normalisation before submitting, mapping
 * language tags to the two app languages, and which ADB setup actions a status calls for, along
 * with whether it counts as ready.
 */
package com.quavivia.tunnel.util

import com.quavivia.tunnel.util.AdbChecker.AdbAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilRulesTest {
    @Test
    fun phoneNumbersAreNormalisedOrRefused() {
        // Spaces and separators are dropped; a leading 86 gains "+", and a 00 prefix becomes "+",
        // e.g. "0044 20 7946 0958" gives "+442079460958".
        assertEquals("13800138000", PhoneNumberNormalizer.normalizeForSubmit(" 138-0013 (8000) "))
        assertEquals("+8613800138000", PhoneNumberNormalizer.normalizeForSubmit("8613800138000"))
        assertEquals("+442079460958", PhoneNumberNormalizer.normalizeForSubmit("0044 20 7946 0958"))
        // Each gives null: empty input, a five-digit number, a number starting 12, a +0 country
        // code and a bare 00.
        for (refused in listOf("", "12345", "12800138000", "+0123456789", "00")) {
            assertEquals(null, PhoneNumberNormalizer.normalizeForSubmit(refused))
        }
    }

    @Test
    fun languageCodesNormaliseToTheTwoShippedLanguages() {
        // Tags are trimmed and matched without regard to case, and a regional variant such as
        // zh-TW still maps to CHINESE; unknown or null input gives null.
        assertEquals(AppLanguage.CHINESE, AppLanguage.normalize(" zh-TW"))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.normalize("EN-us"))
        assertEquals(null, AppLanguage.normalize("fr"))
        assertEquals(null, AppLanguage.normalize(null))
    }

    @Test
    fun requiredAdbActionsFollowTheChecksInOrder() {
        // Only the developer, USB and port inputs vary; the fourth flag is true exactly when a
        // port is given, and the host is then 127.0.0.1.
        fun status(developer: Boolean, usb: Boolean, port: Int?) =
            AdbChecker.AdbStatus(developer, usb, false, port != null, false, port, port?.let { "127.0.0.1" })

        // With developer mode off it is the only action, though USB and port are missing too; once
        // it is on, USB debugging comes before the port step.
        assertEquals(listOf(AdbAction.ENABLE_DEVELOPER_MODE), status(false, false, null).getRequiredActions())
        assertEquals(listOf(AdbAction.ENABLE_USB_DEBUGGING, AdbAction.PREPARE_ADB_PORT), status(true, false, null).getRequiredActions())
        assertEquals(listOf(AdbAction.PREPARE_ADB_PORT), status(true, true, null).getRequiredActions())
        // Readiness needs the port to be ADB_PORT, so 5556 does not count.
        assertTrue(status(true, true, AdbChecker.ADB_PORT).isAdbReady)
        assertFalse(status(true, true, 5556).isAdbReady)
    }
}
