/*
 * Login reply carrying token, user and approvalStatus; any field may be null.
 */
package com.zaldefen.delivery.network

data class LoginResponse(
    val token: String?,
    val user: UserDto?,
    val error: String?,
    val approvalStatus: String?,
)
