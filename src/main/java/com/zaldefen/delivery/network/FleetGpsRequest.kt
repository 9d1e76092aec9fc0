/*
 * Body of postLocation; status is sent as "available" unless the caller overrides it.
 */
package com.zaldefen.delivery.network

data class FleetGpsRequest(
    val riderId: String,
    val lat: Double,
    val lng: Double,
    val fullName: String? = null,
    val plate: String? = null,
    val status: String? = "available",
    val speedKmh: Double? = null,
    val heading: Double? = null,
)
