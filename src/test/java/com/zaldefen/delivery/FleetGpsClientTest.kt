/*
 * Calls the maps and account endpoints through FleetGpsClient against a local FleetPanel and
 * checks both the status codes and the decoded bodies.
 */
package com.zaldefen.delivery

import com.zaldefen.delivery.network.DirectionsRequest
import com.zaldefen.delivery.network.FleetGpsClient
import com.zaldefen.delivery.network.LoginRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FleetGpsClientTest {
    @get:Rule
    val panel = PanelRule()

    @Test
    fun mapsStatusAndDirectionsLinks() = runBlocking {
        val status = FleetGpsClient.directionsApi.status().body()!!
        assertEquals(false, status.apiReady)
        assertTrue(status.hint!!.isNotBlank())

        val withPoints = FleetGpsClient.directionsApi.directions(
            DirectionsRequest(tradeName = "Pizzería Roma", latitude = -0.2, longitude = -78.5, originLat = -0.1, originLng = -78.5, mode = "walking"),
        ).body()!!
        // The comma between the coordinates arrives percent-encoded as %2C, and the doubles keep
        // their plain form, so -0.2 stays -0.2.
        assertEquals("https://www.google.com/maps/search/?api=1&query=-0.2%2C-78.5", withPoints.mapsUrl)
        // The origin is part of the link here because both origin coordinates were sent.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=-0.2%2C-78.5&origin=-0.1%2C-78.5&travelmode=walking",
            withPoints.directionsUrl,
        )

        // A trade name made only of a space counts as blank and is refused with 400.
        val blank = FleetGpsClient.directionsApi.directions(DirectionsRequest(tradeName = " "))
        assertEquals(400, blank.code())
    }

    @Test
    fun accountLoginChecksTheCredentials() = runBlocking {
        val ok = FleetGpsClient.apiService.login(LoginRequest("ops@acme.test", "ruta-segura")).body()!!
        assertTrue(ok.token!!.isNotBlank())
        assertEquals("Operaciones Acme", ok.user!!.name)
        assertEquals("approved", ok.approvalStatus)

        // The right email with a wrong password gives 401, which the client reports as an
        // unsuccessful response instead of throwing.
        val wrong = FleetGpsClient.apiService.login(LoginRequest("ops@acme.test", "otra"))
        assertEquals(401, wrong.code())
        assertFalse(wrong.isSuccessful)
    }
}
