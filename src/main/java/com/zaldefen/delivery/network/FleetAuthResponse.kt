/*
 * Reply body of FleetGpsApi.login; every field is nullable, so callers must null-check.
 */
package com.zaldefen.delivery.network

data class FleetAuthResponse(
    val ok: Boolean?,
    val riderId: String?,
    val fullName: String?,
    val code: String?,
    val token: String?,
    val error: String?,
)
