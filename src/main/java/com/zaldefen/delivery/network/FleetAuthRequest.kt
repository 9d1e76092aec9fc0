/*
 * Login body pairing a fleet code with a PIN; both are required.
 */
package com.zaldefen.delivery.network

data class FleetAuthRequest(
    val code: String,
    val pin: String
)
