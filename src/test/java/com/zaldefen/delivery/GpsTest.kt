/*
 * Drives LocationService by hand: the home screen asks for the service, the test starts it through
 * Robolectric and pushes a GPS fix into its callback, then checks what the panel received. The
 * second test starts the service with a token but no logged-in rider and no permission. It expects
 * the service to stay in the foreground, post nothing and stop on request.
 */
package com.zaldefen.delivery

import android.Manifest
import android.content.Intent
import android.location.Location
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.zaldefen.delivery.network.FleetAuthRequest
import com.zaldefen.delivery.network.FleetGpsClient
import com.zaldefen.delivery.services.LocationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTest {
    @get:Rule(order = 0)
    val panel = PanelRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Android's part: runs the service for this intent. */
    private fun runService(intent: Intent) =
        Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()

    /** The device's part: hands a fix to the callback that the service registered. */
    private fun deliverFix(service: LocationService) {
        // This reads the private locationCallback field by name, so renaming that field in
        // LocationService breaks both tests.
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        val fix = Location("gps").apply {
            latitude = -0.18
            longitude = -78.47
            // At 10 m/s, the report should carry 36 km/h (10 × 3.6).
            speed = 10f
            bearing = 90f
        }
        (field.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
    }

    @Test
    fun homeScreenStartsTrackingAndEachFixIsReported() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.enter("MOTO-001", "1234")
        compose.waitForText("Disponible")
        // Tapping the availability chip switches it to busy and makes the app request the service,
        // whose intent is picked up below.
        compose.onNodeWithText("Disponible").performClick()

        val service = runService(shadowOf(compose.activity.application).nextStartedService)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("location_tracking_channel", notification.channelId)
        deliverFix(service)
        // The post does not happen on the test thread, so the test polls the panel's list for up
        // to 5 s.
        compose.waitUntil(5_000) { panel.panel.locations.isNotEmpty() }
        val report = panel.panel.locations[0]
        assertEquals("rider-1", report["riderId"].asString)
        assertEquals(-0.18, report["lat"].asDouble, 1e-9)
        assertEquals(-78.47, report["lng"].asDouble, 1e-9)
        assertEquals("Ana Torres", report["fullName"].asString)
        assertEquals("busy", report["status"].asString)
        assertEquals(36.0, report["speedKmh"].asDouble, 1e-3)
        assertEquals(90.0, report["heading"].asDouble, 1e-9)

        // Once Android destroys the stopped service, a fix still on its way is not posted.
        service.onDestroy()
        deliverFix(service)
        // Half a second of real time lets any late post reach the panel before the count is
        // checked.
        Thread.sleep(500)
        assertEquals(1, panel.panel.locations.size)
    }

    @Test
    fun withoutPermissionOrRiderItStaysForegroundPostsNothingAndStops() {
        // Logging in straight through the API yields a valid token while the rider id stays unset
        // in preferences.
        val token = runBlocking { FleetGpsClient.api.login(FleetAuthRequest("MOTO-001", "1234")).body()!!.token }
        // commit writes synchronously, so the service sees the token when it starts.
        compose.prefs.edit().putString("mood_fleet_token", token).commit()
        val service = runService(Intent(compose.activity, LocationService::class.java).setAction(LocationService.ACTION_START))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        deliverFix(service)
        Thread.sleep(500)
        assertTrue(panel.panel.locations.isEmpty())

        // A stop intent sent to the same instance with a new start id must end both the foreground
        // state and the service.
        service.onStartCommand(Intent(LocationService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
