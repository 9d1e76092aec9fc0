/*
 * Route summary giving distance and duration as numbers plus display text.
 */
package com.zaldefen.delivery.network

data class DirectionsRouteDto(
    val distanceMeters: Int?,
    val distanceText: String?,
    val durationSeconds: Int?,
    val durationText: String?,
    val overviewPolyline: String?
)
