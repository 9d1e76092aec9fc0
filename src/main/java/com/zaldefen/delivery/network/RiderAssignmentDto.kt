package com.zaldefen.delivery.network

/**
 * One route the panel assigned to the rider; all but the id may be missing.
 */
data class RiderAssignmentDto(
    val id: String,
    val notified: Boolean? = null,
    val allyName: String? = null,
    val status: String? = null,
    val customerName: String? = null,
    val customerAddress: String? = null,
    val customerPhone: String? = null,
    val comanda: String? = null,
    val deliveryFee: Double? = null,
)
