/*
 * Checks what happens right after launch: the application class comes from the manifest, and
 * MainActivity shows the login form, creates its three notification channels, and asks for
 * location and notification permissions unless they are already granted.
 */
package com.zaldefen.delivery

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 makes the panel rule the outer one, so the panel is up before the activity launches
     * and stays up until the activity finishes.
     */
    @get:Rule(order = 0)
    val panel = PanelRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsFromTheManifestOnTheLoginForm() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is MoodApplication)
        compose.onNodeWithText("Código motorizado").assertIsDisplayed()
        compose.onNodeWithText("PIN").assertIsDisplayed()
        compose.onNodeWithText("Entrar y activar GPS").assertIsDisplayed()
    }

    @Test
    fun startCreatesTheNotificationChannels() {
        val manager = compose.activity.getSystemService(NotificationManager::class.java)!!
        // Each triple is a channel id, its user-visible name and its importance, and all three
        // channels must exist as soon as the activity has started.
        listOf(
            Triple("location_tracking_channel", "Rastreo GPS de MOOD Delivery", NotificationManager.IMPORTANCE_LOW),
            Triple("chat_notifications_channel", "Mensajes de Chat", NotificationManager.IMPORTANCE_HIGH),
            Triple("route_assignments_channel", "Asignación de rutas", NotificationManager.IMPORTANCE_HIGH),
        ).forEach { (id, name, importance) ->
            val channel = manager.getNotificationChannel(id)
            assertEquals(name, channel.name)
            assertEquals(importance, channel.importance)
        }
    }

    @Test
    fun missingPermissionsAreAskedAndDeniedLocationShowsTheHint() {
        // Robolectric grants nothing by default, so launching the activity should already have
        // produced this request.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        val permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // Comparing lists also fixes the order in which the permissions are asked.
        assertEquals(permissions, asked.requestedPermissions.toList())
        val denied = IntArray(permissions.size) { PackageManager.PERMISSION_DENIED }
        // Answering as the system would, with every permission denied, must bring up the location
        // hint.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        compose.onNodeWithText("Se necesita ubicación para reportar GPS al panel").assertIsDisplayed()
    }

    @Test
    fun nothingIsAskedWhenAllIsGranted() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // The rule's own activity launched before the grant and has already asked, so a second
        // activity is built to see a start with everything granted.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
