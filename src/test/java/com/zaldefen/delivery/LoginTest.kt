/*
 * Covers the login screen: fetching and caching a company's app config, cleaning the typed code
 * and PIN, a successful rider login that fills preferences, and the errors for a wrong PIN and for
 * an unreachable panel.
 */
package com.zaldefen.delivery

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0)
    val panel = PanelRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun companyCodeFetchesItsConfigWhichIsCachedForTheNextStart() {
        compose.waitForText("OnDelivery") // the panel's defaults, asked for with no company
        assertEquals(0xFF0A0E1A.toInt(), compose.activity.window.statusBarColor) // dark
        // Spaces are dropped and letters upper-cased, so " ac me" becomes the ACME stored below.
        compose.onNodeWithText("Código de empresa").performTextInput(" ac me")
        compose.waitForText("Acme Envíos")
        compose.onNodeWithText("Entrar a Acme").assertIsDisplayed()
        compose.onNodeWithText("Tu código está en la oficina de Acme.").assertIsDisplayed()
        assertEquals(0xFFF4F7FB.toInt(), compose.activity.window.statusBarColor) // light, bad colour falls back
        assertEquals("ACME", compose.prefs.getString("apk_company_code", null))
        assertTrue(compose.prefs.getString("apk_remote_config_json", "")!!.contains("Acme Envíos"))

        // With the panel stopped, the recreated screen can get the company name only from the
        // cached config JSON.
        panel.panel.stop()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Acme Envíos").assertIsDisplayed()
    }

    @Test
    fun formCleansInputAndChecksCodeAndPin() {
        compose.onNodeWithText("Código de empresa").performTextInput(" ab c-1")
        compose.onNodeWithText("ABC-1").assertIsDisplayed()
        // A blank code is reported first, even though the PIN is also too short.
        compose.enter(" ", "12")
        compose.onNodeWithText("Ingresa tu código").assertIsDisplayed()
        // performTextInput appends, so the code field now holds " moto-1" and shows MOTO-1, while
        // the PIN stays "12", two digits short of four.
        compose.enter("moto-1", "")
        compose.onNodeWithText("MOTO-1").assertIsDisplayed()
        compose.onNodeWithText("El PIN debe tener al menos 4 dígitos").assertIsDisplayed()
    }

    @Test
    fun riderLogsInWithUpperCasedCodeAndDigitPin() {
        compose.enter(" moto-002", "56a7890123") // the PIN keeps its first six digits: 567890
        compose.waitForText("Bruno Díaz")
        assertEquals("rider-2", compose.prefs.getString("mood_rider_id", null))
        assertEquals("Bruno Díaz", compose.prefs.getString("mood_rider_name", null))
        // A fresh login starts the rider as available.
        assertEquals("available", compose.prefs.getString("mood_status", null))
        assertTrue(compose.prefs.getString("mood_fleet_token", null)!!.isNotBlank())
    }

    @Test
    fun wrongPinAndUnreachablePanelShowErrorsAndFreeTheButton() {
        compose.enter("MOTO-001", "9999")
        compose.waitForText("Código o PIN incorrectos (401)")
        panel.panel.stop()
        compose.onNodeWithText("Entrar y activar GPS").performClick()
        // Only part of the connection error text is checked, so it is matched as a substring.
        compose.waitForText("Failed to connect", substring = true)
        // The button is enabled again after a failure, so the rider can try again.
        compose.onNodeWithText("Entrar y activar GPS").assertIsEnabled()
        assertEquals(null, compose.prefs.getString("mood_rider_id", null))
    }
}

