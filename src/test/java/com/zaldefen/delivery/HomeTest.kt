/*
 * Exercises the home screen after a rider logs in: assignment cards, company settings that hide
 * fields, poll errors, new-route notifications, the availability toggle, map navigation and
 * logout. The screen refreshes assignments on a timer, so the tests move the compose clock forward
 * instead of waiting. They then read preferences and the panel's stored data to see what the app
 * saved or sent.
 */
package com.zaldefen.delivery

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zaldefen.delivery.network.FleetGpsClient
import com.zaldefen.delivery.services.LocationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val panel = PanelRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The header counts the routes received, so waiting for it shows that the first poll after
     * login has finished.
     */
    private fun login(code: String, pin: String, routes: Int) {
        compose.enter(code, pin)
        compose.waitForText("GPS activo · $routes ruta(s)")
    }

    /**
     * These tests rely on one 8 s step of the compose clock to trigger the next assignment poll.
     */
    private fun nextPoll() = compose.mainClock.advanceTimeBy(8_000)

    @Test
    fun assignmentsShowAsCards() {
        login("MOTO-001", "1234", routes = 2)
        listOf(
            "Ana Torres", "Pizzería Roma", "ASSIGNED", "Luis Pérez", "Av. Amazonas 123, Quito",
            "Tel: 0991234567", "2x Pizza familiar", "Delivery: \$2.5", "Café Central", "PICKED_UP",
        ).forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // Each card has one Navegar button, so MOTO-001's two routes give two buttons.
        assertEquals(2, compose.countText("Navegar"))
        // No company code was entered, so no operations banner is shown.
        assertEquals(0, compose.countText("Aviso de operación"))
    }

    @Test
    fun companyConfigHidesPhoneAndFeeAndShowsItsBanner() {
        compose.onNodeWithText("Código de empresa").performTextInput("ACME")
        compose.waitForText("Acme Envíos")
        compose.onNodeWithText("Entrar a Acme").assertIsDisplayed()
        compose.enter("MOTO-001", "1234", button = "Entrar a Acme")
        compose.waitForText("GPS activo · 2 ruta(s)")
        compose.onNodeWithText("Aviso de operación").assertIsDisplayed()
        compose.onNodeWithText("Lluvia en la zona norte: conduce con cuidado").assertIsDisplayed()
        // The ACME config hides the phone and the delivery fee that a plain login shows on the
        // same cards.
        assertEquals(0, compose.countText("Tel: 0991234567"))
        assertEquals(0, compose.countText("Delivery: \$2.5"))
    }

    @Test
    fun emptyListThenHttpErrorThenNoPanel() {
        login("MOTO-002", "567890", routes = 0)
        compose.onNodeWithText("Sin pedidos por ahora. Espera la asignación desde el panel.").assertIsDisplayed()
        // The panel never issued this token, so the next poll fails with 401 while the header
        // keeps the last count.
        compose.prefs.edit().putString("mood_fleet_token", "stale").commit()
        nextPoll()
        compose.waitForText("Asignaciones HTTP 401")
        compose.onNodeWithText("GPS activo · 0 ruta(s)").assertIsDisplayed()
        // With the server gone, the following poll cannot connect, and the screen shows a
        // different message.
        panel.panel.stop()
        nextPoll()
        compose.waitForText("Sin conexión al panel")
    }

    @Test
    fun newAssignmentIsNotifiedOnceAndAcknowledged() {
        login("MOTO-001", "1234", routes = 2)
        nextPoll()
        val manager = compose.activity.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications
        // Only one notification is expected after the poll, even though the rider has two routes,
        // and afterwards the panel must list every route as acknowledged.
        assertEquals(1, posted.size)
        assertEquals("route_assignments_channel", posted[0].channelId)
        assertEquals("Nueva ruta asignada", shadowOf(posted[0]).contentTitle)
        assertEquals("Pizzería Roma → Av. Amazonas 123, Quito", shadowOf(posted[0]).contentText)
        val items = runBlocking {
            FleetGpsClient.api.listAssignments("rider-1", compose.prefs.getString("mood_fleet_token", null)).body()!!.items!!
        }
        assertTrue(items.all { it.notified == true })
    }

    @Test
    fun availabilityToggleIsStoredAndSurvivesRestart() {
        login("MOTO-001", "1234", routes = 2)
        compose.onNodeWithText("Disponible").performClick()
        compose.onNodeWithText("Ocupado").assertIsDisplayed()
        assertEquals("busy", compose.prefs.getString("mood_status", null))
        // Recreating the activity reloads the stored status, so the chip reads Ocupado and one tap
        // sets it back to available.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Ocupado").performClick()
        assertEquals("available", compose.prefs.getString("mood_status", null))
    }

    @Test
    fun navigateOpensTheAddressInMaps() {
        login("MOTO-001", "1234", routes = 2)
        compose.onAllNodesWithText("Navegar").onFirst().performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The address is percent-encoded with %20 for spaces and %2C for the comma, not with
        // form-style plus signs.
        assertEquals("geo:0,0?q=Av.%20Amazonas%20123%2C%20Quito", intent.dataString)
    }

    @Test
    fun logoutClearsTheSessionAndStopsGps() {
        login("MOTO-001", "1234", routes = 2)
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Código motorizado").assertIsDisplayed()
        assertNull(compose.prefs.getString("mood_rider_id", null))
        assertNull(compose.prefs.getString("mood_fleet_token", null))
        // Logout must have stopped LocationService through the application.
        val stopped = shadowOf(compose.activity.application).nextStoppedService
        assertEquals(LocationService::class.java.name, stopped.component!!.className)
    }
}
