/*
 * Holds a user's id, name and email; any may be null.
 */
package com.zaldefen.delivery.network

data class UserDto(
    val id: String?,
    val name: String?,
    val email: String?,
)
