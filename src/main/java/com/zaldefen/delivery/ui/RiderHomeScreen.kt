/*
 * Shows a delivery rider's home screen and keeps it in sync with the fleet panel. While the screen
 * is composed it runs the location foreground service for this rider and polls the fleet API for
 * the rider's assignments on an interval. The polling loop writes Compose state (assignments,
 * statusLine, lastError) that the layout reads. Each new unnotified assignment raises a local
 * notification and sends an acknowledgement. The screen and LocationService share one
 * SharedPreferences file: the fleet token is read from it and the availability toggle is written
 * to it, while the remote config sets the corner radius, the poll interval and which fields and
 * buttons appear.
 */
package com.zaldefen.delivery.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zaldefen.delivery.network.AckRequest
import com.zaldefen.delivery.network.ApkRemoteConfigDto
import com.zaldefen.delivery.network.FleetGpsClient
import com.zaldefen.delivery.network.RiderAssignmentDto
import com.zaldefen.delivery.services.LocationService
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Entry screen for a logged-in rider; onLogout is only invoked from the bottom button, and leaving
 * composition stops the location service through the DisposableEffect below.
 */
@Composable
fun RiderHomeScreen(
    riderId: String,
    fullName: String,
    config: ApkRemoteConfigDto = ApkRemoteConfigDto(),
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so every recomposition and the polling loop use the same preferences file that
    // LocationService's key constants address.
    val prefs = remember { context.getSharedPreferences(LocationService.PREFS_NAME, Context.MODE_PRIVATE) }
    var assignments by remember { mutableStateOf<List<RiderAssignmentDto>>(emptyList()) }
    var statusLine by remember { mutableStateOf("Conectando…") }
    var lastError by remember { mutableStateOf<String?>(null) }
    // Read from preferences only on first composition; a missing or null value counts as
    // "available".
    var riderStatus by remember { mutableStateOf(prefs.getString(LocationService.KEY_STATUS, "available") ?: "available") }
    // A plain set rather than state, so adding ids never triggers recomposition; it is discarded
    // when the screen leaves composition, so dedup only holds while the screen stays composed.
    val seenIds = remember { mutableSetOf<String>() }
    // The configured radius is clamped, e.g. 4 becomes 8 dp and 40 becomes 28 dp, and is shared by
    // cards and buttons.
    val cardShape = RoundedCornerShape(config.buttonRadius.coerceIn(8, 28).dp)

    // Keyed on riderId: a new id disposes the old effect, stopping the service, and then starts it
    // again with the new id, so tracking runs only while this screen is composed.
    DisposableEffect(riderId) {
        val intent = Intent(context, LocationService::class.java).apply {
            action = LocationService.ACTION_START
            putExtra(LocationService.EXTRA_RIDER_ID, riderId)
        }
        ContextCompat.startForegroundService(context, intent)
        onDispose {
            context.stopService(Intent(context, LocationService::class.java))
        }
    }

    // Restarts the whole loop when the rider or the configured poll interval changes; it is
    // cancelled when the screen leaves composition.
    LaunchedEffect(riderId, config.pollAssignmentsSeconds) {
        // Seconds are clamped to 5–30 and converted to ms, e.g. 2 gives 5000 and 60 gives 30000.
        val pollMs = config.pollAssignmentsSeconds.coerceIn(5, 30) * 1000L
        while (isActive) {
            // Re-read every cycle so a token stored later is picked up; null is passed through
            // when none is stored.
            val fleetToken = prefs.getString(LocationService.KEY_FLEET_TOKEN, null)
            try {
                val assignmentsResponse = FleetGpsClient.api.listAssignments(riderId, fleetToken)
                if (assignmentsResponse.isSuccessful) {
                    // A null body yields an empty list, which clears the shown routes and reports
                    // 0 routes.
                    val items = assignmentsResponse.body()?.items.orEmpty()
                    assignments = items
                    statusLine = "GPS activo · ${items.size} ruta(s)"
                    lastError = null

                    // Detectar nuevas asignaciones y mostrar notificación
                    items.forEach { item ->
                        if (item.notified == false && item.id !in seenIds) {
                            // Marked seen before notifying and acking, so a failed ack does not
                            // cause a repeat notification in this composition.
                            seenIds.add(item.id)
                            notifyNewAssignment(context, item)
                            // Ack failures are swallowed and not retried for this id while it
                            // stays in seenIds.
                            runCatching {
                                FleetGpsClient.api.ackAssignment(
                                    AckRequest(id = item.id),
                                    fleetToken,
                                )
                            }
                        }
                    }
                } else {
                    // On a non-2xx reply the list and statusLine keep their previous values; only
                    // the error line changes.
                    lastError = "Asignaciones HTTP ${assignmentsResponse.code()}"
                }
            } catch (e: Exception) {
                // Network or parsing exceptions land here; the previous list stays on screen.
                lastError = e.localizedMessage ?: "Error de red"
                statusLine = "Sin conexión al panel"
            }
            // The wait starts after the request finishes, so the real period is pollMs plus
            // request time.
            delay(pollMs)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank full name falls back to showing the rider id.
                Text(if (fullName.isBlank()) riderId else fullName, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("${config.appName} · ID: $riderId", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f), fontSize = 13.sp)
            }
            if (config.showOnlineToggle) {
                // The toggle only updates local state and preferences; no network call is made
                // from here.
                val isAvail = riderStatus == "available"
                Button(
                    onClick = {
                        val next = if (isAvail) "busy" else "available"
                        riderStatus = next
                        prefs.edit().putString(LocationService.KEY_STATUS, next).apply()
                    },
                    shape = cardShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isAvail) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Text(if (isAvail) "Disponible" else "Ocupado", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(statusLine, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        lastError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        if (config.bannerMessage.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = cardShape,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f)),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Aviso de operación", fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text(config.bannerMessage, fontSize = 13.sp, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("Rutas asignadas", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            // Placeholder row shown only when the last successful poll returned no items.
            if (assignments.isEmpty()) {
                item { Text("Sin pedidos por ahora. Espera la asignación desde el panel.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 13.sp) }
            }
            // Keys are assignment ids, which LazyColumn requires to be unique within one list.
            items(assignments, key = { it.id }) { item ->
                AssignmentCard(item, config, cardShape) { address ->
                    // Abrir la dirección en la app de mapas
                    val uri = Uri.parse("geo:0,0?q=" + Uri.encode(address))
                    // The geo URI with a query asks a maps app to search the encoded address;
                    // NEW_TASK is added because the context may not be an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), shape = cardShape) { Text("Cerrar sesión") }
    }
}

/**
 * Renders one assignment, using placeholder labels for missing names and hiding phone, fee and
 * navigation according to the config flags.
 */
@Composable
private fun AssignmentCard(
    item: RiderAssignmentDto,
    config: ApkRemoteConfigDto,
    shape: RoundedCornerShape,
    onOpenMaps: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Both null and blank ally names show "Aliado".
                Text(item.allyName?.ifBlank { null } ?: "Aliado", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A missing status is shown as "ASSIGNED".
                Text((item.status ?: "assigned").uppercase(), fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Text(item.customerName?.ifBlank { null } ?: "Cliente", fontSize = 14.sp)
            item.customerAddress?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)) }
            if (config.showCustomerPhone) {
                item.customerPhone?.takeIf { it.isNotBlank() }?.let { Text("Tel: $it", fontSize = 13.sp) }
            }
            // The spacer is emitted only together with a non-blank comanda.
            item.comanda?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(4.dp)); Text(it, fontSize = 12.sp) }
            if (config.showDeliveryFee && item.deliveryFee != null) {
                // The escaped dollar prints literally and the fee uses its default string form,
                // e.g. 3.5 shows "Delivery: $3.5".
                Text("Delivery: \$${item.deliveryFee}", fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Medium)
            }
            // The button needs both the flag and a non-blank address, so orEmpty below never
            // actually supplies an empty string.
            if (config.showNavigationButton && !item.customerAddress.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Button(onClick = { onOpenMaps(item.customerAddress.orEmpty()) }, modifier = Modifier.fillMaxWidth(), shape = shape) { Text("Navegar") }
            }
        }
    }
}

/**
 * Posts a high-priority, auto-cancelling notification naming the ally and the destination.
 */
private fun notifyNewAssignment(context: Context, item: RiderAssignmentDto) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val body = buildString {
        append(item.allyName?.ifBlank { null } ?: "Aliado")
        append(" → ")
        // Prefers a non-blank address, then the customer name; a blank name is not filtered, so a
        // blank address with name "" gives "Aliado → ".
        append(item.customerAddress?.ifBlank { null } ?: item.customerName ?: "Cliente")
    }
    // On Android 8.0+ a notification is only shown if a channel with this id has been created.
    val notification = NotificationCompat.Builder(context, "route_assignments_channel")
        .setSmallIcon(android.R.drawable.ic_dialog_map)
        .setContentTitle("Nueva ruta asignada")
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .build()
    // Using the id's hash means a repeat for the same assignment replaces its notification; two
    // different ids with equal hashes would also replace each other.
    manager.notify(item.id.hashCode(), notification)
}
