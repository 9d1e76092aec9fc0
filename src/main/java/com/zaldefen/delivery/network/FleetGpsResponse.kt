/*
 * Reply shared by postLocation and ackAssignment; both fields may be null.
 */
package com.zaldefen.delivery.network

data class FleetGpsResponse(
    val ok: Boolean?,
    val error: String?,
)
