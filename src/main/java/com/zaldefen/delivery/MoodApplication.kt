/*
 * Registers three notification channels each time the app process starts, before any activity or
 * service runs, so later notifications can be posted to them by ID. onCreate calls
 * createNotificationChannels, which builds each channel and hands it to the system
 * NotificationManager.
 */
package com.zaldefen.delivery

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Inicialización global cuando Android crea el proceso de la app.
 *
 * Aquí se registran los canales de notificación.
 */
class MoodApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Low importance keeps the persistent tracking notification silent.
        val trackingChannel = NotificationChannel(
            "location_tracking_channel",
            "Rastreo GPS de MOOD Delivery",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantiene la aplicación activa para reportar la ubicación al dashboard de MOOD."
        }

        // High importance lets chat alerts make a sound and appear as heads-up notifications.
        val chatChannel = NotificationChannel(
            "chat_notifications_channel",
            "Mensajes de Chat",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificaciones de nuevos pedidos y mensajes del radio."
        }

        val routesChannel = NotificationChannel(
            "route_assignments_channel",
            "Asignación de rutas",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Aviso cuando el panel asigna una orden al motorizado."
        }

        // Re-registering an existing channel ID updates only its name and description, so
        // importance changes here won't reach existing installs.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(trackingChannel)
        notificationManager.createNotificationChannel(chatChannel)
        notificationManager.createNotificationChannel(routesChannel)
    }
}
