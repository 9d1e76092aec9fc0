/*
 * Declares Retrofit suspend calls for maps status and directions, each returning a raw Response so
 * callers check HTTP success.
 */
package com.zaldefen.delivery.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

// Endpoints de mapas
interface DirectionsApi {
    @GET("api/maps/status")
    suspend fun status(): Response<MapsStatusResponse>

    @POST("api/maps/directions")
    suspend fun directions(@Body body: DirectionsRequest): Response<DirectionsResponse>
}
