package com.zaldefen.delivery.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Estas son las llamadas HTTP que la app puede hacer al servidor de MOOD Delivery.
 *
 * Retrofit interpreta cada función anotada con @POST o @GET y la convierte en una petición HTTP.
 */
interface ApiService {

    /**
     * Inicio de sesión del motorizado.
     * Envía [LoginRequest] al servidor y recibe [LoginResponse].
     */
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>
}
