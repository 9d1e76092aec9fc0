/*
 * Body for a directions request; only tradeName is required, and mode is "driving" unless set.
 */
package com.zaldefen.delivery.network

data class DirectionsRequest(
    val allyId: String? = null,
    val tradeName: String,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val zone: String? = null,
    val originLat: Double? = null,
    val originLng: Double? = null,
    val mode: String = "driving"
)
