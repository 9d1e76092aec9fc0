/*
 * Starts the rider app by loading a cached remote configuration from shared preferences and
 * refreshing it from the fleet server whenever the company code changes. That configuration themes
 * the whole UI. Inside the themed surface, the app requests location permissions, plus
 * notification permission on Android 13 and up, for whichever of them are not yet granted. It then
 * shows the login screen while no rider id is stored and the home screen otherwise. Login and
 * logout write to the preferences file named by LocationService.PREFS_NAME, so the stored rider id
 * decides which screen appears after a restart.
 */
package com.zaldefen.delivery

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.zaldefen.delivery.network.ApkRemoteConfigDto
import com.zaldefen.delivery.network.FleetAuthRequest
import com.zaldefen.delivery.network.FleetGpsClient
import com.zaldefen.delivery.services.LocationService
import com.zaldefen.delivery.ui.RiderLoginScreen
import com.zaldefen.delivery.ui.RiderHomeScreen
import com.zaldefen.delivery.ui.theme.MoodDeliveryTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(LocationService.PREFS_NAME, MODE_PRIVATE)
        val gson = Gson()
        // A missing cached JSON, or one that fails to parse, falls back to a default
        // ApkRemoteConfigDto, so the theme has a config before any network reply arrives.
        val cachedConfig = runCatching {
            prefs.getString("apk_remote_config_json", null)?.let { raw ->
                gson.fromJson(raw, ApkRemoteConfigDto::class.java)
            }
        }.getOrNull() ?: ApkRemoteConfigDto()
        setContent {
            // Seeded from preferences on each onCreate, and a blank string stands for no company
            // code.
            var companyCode by remember { mutableStateOf(prefs.getString("apk_company_code", "") ?: "") }
            var apkConfig by remember { mutableStateOf(cachedConfig) }
            // This effect restarts, cancelling the previous run, each time companyCode changes.
            // Every keystroke in the login field updates companyCode through onCompanyCodeChanged,
            // so the 250 ms delay means only a code left unchanged for 250 ms reaches the server.
            // A blank code skips the delay and sends null.
            LaunchedEffect(companyCode) {
                if (companyCode.isNotBlank()) {
                    delay(250)
                }
                // Network or parsing failures are swallowed here, leaving the cached or default
                // config in use.
                runCatching {
                    val res = FleetGpsClient.api.getApkConfig(companyCode.takeIf { it.isNotBlank() })
                    val cfg = res.body()?.config
                    // Only a successful response that carries a config replaces the state and the
                    // cache, so the next launch starts from the newest config received.
                    if (res.isSuccessful && cfg != null) {
                        apkConfig = cfg
                        prefs.edit().putString("apk_remote_config_json", gson.toJson(cfg)).apply()
                    }
                }
            }

            MoodDeliveryTheme(apkConfig) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Read from preferences on each onCreate, so a rider who logged in earlier
                    // goes straight to the home screen.
                    var riderId by remember { mutableStateOf(prefs.getString(LocationService.KEY_RIDER_ID, null)) }
                    var fullName by remember { mutableStateOf(prefs.getString(LocationService.KEY_RIDER_NAME, "") ?: "") }
                    var permissionHint by remember { mutableStateOf<String?>(null) }
                    var loginBusy by remember { mutableStateOf(false) }
                    var loginError by remember { mutableStateOf<String?>(null) }

                    val scope = rememberCoroutineScope()

                    val permissionLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) { grants ->
                        val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
                        // Only the fine-location grant decides the hint; denying coarse location
                        // or notifications alone leaves it cleared.
                        permissionHint = if (fine) null else "Se necesita ubicación para reportar GPS al panel"
                    }

                    // Keyed on Unit, so it runs once when this content first composes. The filter
                    // requests only ungranted permissions, and no dialog appears when all are
                    // granted.
                    LaunchedEffect(Unit) {
                        val needed = buildList {
                            add(Manifest.permission.ACCESS_FINE_LOCATION)
                            add(Manifest.permission.ACCESS_COARSE_LOCATION)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                add(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }.filter { ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED }
                        if (needed.isNotEmpty()) {
                            permissionLauncher.launch(needed.toTypedArray())
                        }
                    }

                    if (riderId.isNullOrBlank()) {
                        RiderLoginScreen(
                            config = apkConfig,
                            initialCompanyCode = companyCode,
                            onCompanyCodeChanged = {
                                companyCode = it
                                prefs.edit().putString("apk_company_code", it).apply()
                            },
                            busy = loginBusy,
                            error = loginError ?: permissionHint,
                            onEnter = { code, pin ->
                                loginBusy = true
                                loginError = null
                                scope.launch {
                                    try {
                                        val res = FleetGpsClient.api.login(
                                            FleetAuthRequest(code = code, pin = pin),
                                        )
                                        val body = res.body()
                                        // All four checks must pass. For example, HTTP 200 with ok
                                        // true but a blank token goes to the error branch and
                                        // shows body.error or "Código o PIN incorrectos (200)".
                                        if (res.isSuccessful && body?.ok == true && !body.riderId.isNullOrBlank() && !body.token.isNullOrBlank()) {
                                            // Each login stores the rider's status as "available"
                                            // together with the rider id, name and fleet token.
                                            prefs.edit()
                                                .putString(LocationService.KEY_RIDER_ID, body.riderId)
                                                .putString(LocationService.KEY_RIDER_NAME, body.fullName ?: "")
                                                .putString(LocationService.KEY_STATUS, "available")
                                                .putString(LocationService.KEY_FLEET_TOKEN, body.token)
                                                .apply()
                                            // Assigning riderId after the preferences write
                                            // recomposes this surface into RiderHomeScreen.
                                            riderId = body.riderId
                                            fullName = body.fullName ?: ""
                                        } else {
                                            loginError = body?.error ?: "Código o PIN incorrectos (${res.code()})"
                                        }
                                    } catch (e: Exception) {
                                        // Falls back to a fixed message when the exception carries
                                        // no localized message.
                                        loginError = e.localizedMessage ?: "Sin conexión al panel"
                                    } finally {
                                        // Re-enables the login screen after success, rejection or
                                        // exception alike.
                                        loginBusy = false
                                    }
                                }
                            },
                        )
                    } else {
                        // This branch is reached only when riderId is non-blank, so the !! holds.
                        // Logout removes only the rider id and token, leaving the name and status
                        // in preferences, and clearing riderId shows the login screen again.
                        RiderHomeScreen(
                            riderId = riderId!!,
                            fullName = fullName,
                            config = apkConfig,
                            onLogout = {
                                prefs.edit()
                                    .remove(LocationService.KEY_RIDER_ID)
                                    .remove(LocationService.KEY_FLEET_TOKEN)
                                    .apply()
                                riderId = null
                            },
                        )
                    }
                }
            }
        }
    }
}
