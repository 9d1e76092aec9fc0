/*
 * Email and password pair that apiService.login sends as the request body.
 */
package com.zaldefen.delivery.network

data class LoginRequest(
    val email: String,
    val password: String,
)
