/*
 * Request body pairing an id with an action that defaults to "ack".
 */
package com.zaldefen.delivery.network

data class AckRequest(
    val action: String = "ack",
    val id: String
)
