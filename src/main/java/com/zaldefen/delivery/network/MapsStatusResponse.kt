package com.zaldefen.delivery.network

/**
 * Maps status reply; each field is nullable, so check before use.
 */
data class MapsStatusResponse(
    val ok: Boolean?,
    val apiReady: Boolean?,
    val hint: String?,
)
