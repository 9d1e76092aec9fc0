/*
 * Directions reply with map links and an optional route; every field is nullable.
 */
package com.zaldefen.delivery.network

data class DirectionsResponse(
    val ok: Boolean?,
    val apiReady: Boolean?,
    val mapsUrl: String?,
    val directionsUrl: String?,
    val embedUrl: String?,
    val route: DirectionsRouteDto?,
    val error: String?
)
