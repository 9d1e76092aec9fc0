/*
 * Declares the fleet panel's HTTP calls as Retrofit suspend functions. Each returns a raw
 * Response, so callers check the status code and body themselves. Calls taking a token send it as
 * X-Fleet-Token, and Retrofit omits that header when the token is null.
 */
package com.zaldefen.delivery.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface FleetGpsApi {
    @POST("api/fleet/location")
    suspend fun postLocation(
        @Body body: FleetGpsRequest,
        @Header("X-Fleet-Token") fleetToken: String? = null,
    ): Response<FleetGpsResponse>

    @POST("api/fleet/auth")
    suspend fun login(@Body body: FleetAuthRequest): Response<FleetAuthResponse>

    /**
     * Acknowledgements POST to the same path that listAssignments reads with GET.
     */
    @POST("api/fleet/assignments")
    suspend fun ackAssignment(
        @Body body: AckRequest,
        @Header("X-Fleet-Token") fleetToken: String? = null,
    ): Response<FleetGpsResponse>

    @GET("api/fleet/assignments")
    suspend fun listAssignments(
        @Query("riderId") riderId: String,
        @Header("X-Fleet-Token") fleetToken: String? = null,
    ): Response<AssignmentsResponse>

    @GET("api/apk/config")
    suspend fun getApkConfig(@Query("company") company: String? = null): Response<ApkConfigResponse>
}
