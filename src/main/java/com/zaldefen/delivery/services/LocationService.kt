/*
 * Runs a foreground service that streams the rider's GPS position to the fleet backend.
 * ACTION_START stores the rider id, shows a persistent notification and subscribes to fused
 * location updates. Each fix becomes a FleetGpsRequest that is posted on an IO coroutine. Rider
 * id, name, plate, status and token are read from the PREFS_NAME preferences on every fix, so
 * changes made elsewhere apply from the next post. ACTION_STOP or onDestroy unsubscribes the
 * callback and cancels the coroutine scope.
 */
package com.zaldefen.delivery.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.zaldefen.delivery.network.FleetGpsClient
import com.zaldefen.delivery.network.FleetGpsRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LocationService : Service() {

    companion object {
        private const val TAG = "LocationService"
        const val PREFS_NAME = "mood_fleet_gps"
        const val ACTION_START = "ACTION_START_LOCATION_SERVICE"
        const val ACTION_STOP = "ACTION_STOP_LOCATION_SERVICE"
        const val EXTRA_RIDER_ID = "extra_rider_id"
        
        const val KEY_RIDER_ID = "mood_rider_id"
        const val KEY_RIDER_NAME = "mood_rider_name"
        const val KEY_PLATE = "mood_plate"
        const val KEY_STATUS = "mood_status"
        const val KEY_FLEET_TOKEN = "mood_fleet_token"
    }

    /**
     * SupervisorJob keeps one failed post from cancelling the others; cancelling the scope drops
     * any posts still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }

    /**
     * Called on the main looper passed at requestLocationUpdates, so the network call is moved
     * onto the IO scope.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // Fixes that arrive before any rider id has been stored are dropped rather than
            // posted.
            val riderId = currentRiderId() ?: return
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            scope.launch {
                try {
                    // Speed is converted from m/s to km/h, so 5 m/s is sent as 18.0; a fix without
                    // speed or bearing sends null for that field.
                    val body = FleetGpsRequest(
                        riderId = riderId,
                        lat = loc.latitude,
                        lng = loc.longitude,
                        fullName = prefs.getString(KEY_RIDER_NAME, null),
                        plate = prefs.getString(KEY_PLATE, null),
                        status = prefs.getString(KEY_STATUS, "available") ?: "available",
                        speedKmh = if (loc.hasSpeed()) (loc.speed * 3.6) else null,
                        heading = if (loc.hasBearing()) loc.bearing.toDouble() else null
                    )
                    // The token is read fresh for each post and may be null.
                    val token = prefs.getString(KEY_FLEET_TOKEN, null)
                    val res = FleetGpsClient.api.postLocation(body, token)
                    // A non-2xx response is only logged, so that fix is lost with no retry.
                    if (!res.isSuccessful) {
                        Log.w(TAG, "GPS ingest HTTP ${res.code()}")
                    }
                } catch (e: Exception) {
                    // Any exception is logged and swallowed, so later fixes are still posted.
                    Log.e(TAG, "GPS ingest falló: ${e.message}")
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a START_STICKY restart the intent is null, which matches neither branch, so
        // tracking does not resume on its own.
        when (intent?.action) {
            ACTION_START -> {
                val riderId = intent.getStringExtra(EXTRA_RIDER_ID)
                // Without the extra, the previously stored rider id is kept.
                if (riderId != null) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_RIDER_ID, riderId).apply()
                }
                startTracking()
            }
            ACTION_STOP -> stopTracking()
        }
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun startTracking() {
        Log.d(TAG, "Iniciando servicio de rastreo GPS...")
        
        // Notificación persistente para el servicio en primer plano
        val channelId = "location_tracking_channel"
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("OnDelivery")
            .setContentText("Transmitiendo ubicación en vivo al panel...")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

        // The service goes to the foreground before the permission check, so the notification
        // shows even when no updates are requested.
        startForeground(1, notification)

        // Without fine location permission the service stays in the foreground but receives no
        // fixes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Sin permiso ACCESS_FINE_LOCATION")
            return
        }

        // Asks for a fix about every 8 s, never faster than every 5 s, and only after moving at
        // least 8 m.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 8_000L)
            .setMinUpdateIntervalMillis(5_000L)
            .setMinUpdateDistanceMeters(8f)
            .build()

        fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    private fun stopTracking() {
        Log.d(TAG, "Deteniendo servicio de rastreo GPS...")
        fused.removeLocationUpdates(locationCallback)
        scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // stopService() from the home screen ends here without ACTION_STOP, so the callback and the
    // scope are released here too.
    override fun onDestroy() {
        fused.removeLocationUpdates(locationCallback)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Read on every fix instead of cached, so an ACTION_START with a new id takes effect
     * immediately.
     */
    private fun currentRiderId(): String? =
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_RIDER_ID, null)
}
