/*
 * Reply carrying rider assignments; every field is nullable, so callers must null-check.
 */
package com.zaldefen.delivery.network

data class AssignmentsResponse(
    val ok: Boolean?,
    val items: List<RiderAssignmentDto>?,
    val unread: Int? = 0,
    val error: String? = null
)
