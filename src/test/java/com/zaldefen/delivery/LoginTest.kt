package com.zaldefen.delivery

import android.content.Context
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

    private val prefs get() = compose.activity.getSharedPreferences("mood_fleet_gps", Context.MODE_PRIVATE)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithTextCount(text, substring) > 0
    }

    private fun login(code: String, pin: String) {
        compose.onNodeWithText("Código motorizado").performTextInput(code)
        compose.onNodeWithText("PIN").performTextInput(pin)
        compose.onNodeWithText("Entrar y activar GPS").performClick()
    }

    @Test
    fun companyCodeFetchesItsConfigWhichIsCachedForTheNextStart() {
        waitForText("OnDelivery") // the panel's defaults, asked for with no company
        compose.onNodeWithText("Código de empresa").performTextInput(" ac me")
        waitForText("Acme Envíos")
        compose.onNodeWithText("Entrar a Acme").assertIsDisplayed()
        compose.onNodeWithText("Tu código está en la oficina de Acme.").assertIsDisplayed()
        assertEquals("ACME", prefs.getString("apk_company_code", null))
        assertTrue(prefs.getString("apk_remote_config_json", "")!!.contains("Acme Envíos"))

        panel.panel.stop()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Acme Envíos").assertIsDisplayed()
    }

    @Test
    fun formCleansInputAndChecksCodeAndPin() {
        compose.onNodeWithText("Código de empresa").performTextInput(" ab c-1")
        compose.onNodeWithText("ABC-1").assertIsDisplayed()
        login(" ", "12")
        compose.onNodeWithText("Ingresa tu código").assertIsDisplayed()
        login("moto-1", "")
        compose.onNodeWithText("MOTO-1").assertIsDisplayed()
        compose.onNodeWithText("El PIN debe tener al menos 4 dígitos").assertIsDisplayed()
    }

    @Test
    fun riderLogsInWithUpperCasedCodeAndDigitPin() {
        login(" moto-002", "56a7890123") // the PIN keeps its first six digits: 567890
        waitForText("Bruno Díaz")
        assertEquals("rider-2", prefs.getString("mood_rider_id", null))
        assertEquals("Bruno Díaz", prefs.getString("mood_rider_name", null))
        assertEquals("available", prefs.getString("mood_status", null))
        assertTrue(prefs.getString("mood_fleet_token", null)!!.isNotBlank())
    }

    @Test
    fun wrongPinAndUnreachablePanelShowErrorsAndFreeTheButton() {
        login("MOTO-001", "9999")
        waitForText("Código o PIN incorrectos (401)")
        panel.panel.stop()
        compose.onNodeWithText("Entrar y activar GPS").performClick()
        waitForText("Failed to connect", substring = true)
        compose.onNodeWithText("Entrar y activar GPS").assertIsEnabled()
        assertEquals(null, prefs.getString("mood_rider_id", null))
    }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().size
