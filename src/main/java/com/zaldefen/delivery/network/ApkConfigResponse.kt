/*
 * Remote-config reply in which only ok lacks a default, while scope and config default to null.
 */
package com.zaldefen.delivery.network

data class ApkConfigResponse(
    val ok: Boolean?,
    val scope: String? = null,
    val config: ApkRemoteConfigDto? = null
)
