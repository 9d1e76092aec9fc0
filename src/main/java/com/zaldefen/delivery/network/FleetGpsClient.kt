package com.zaldefen.delivery.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object FleetGpsClient {
    private val client = OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // BASIC logs the request line and response status only, so the X-Fleet-Token
                // header and bodies stay out of logs.
                level = HttpLoggingInterceptor.Level.BASIC
            }
        )
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * api, directionsApi and apiService share this one Retrofit instance, so all use the same
     * base URL and 15-second timeouts.
     */
    private val retrofit: Retrofit by lazy {
        // Retrofit requires the base URL to end in "/", so relative paths like
        // "api/fleet/location" resolve beneath it. The fleet.baseUrl system property points the
        // app at another panel.
        Retrofit.Builder()
            .baseUrl(System.getProperty("fleet.baseUrl") ?: "https://fleet.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: FleetGpsApi by lazy {
        retrofit.create(FleetGpsApi::class.java)
    }

    val directionsApi: DirectionsApi by lazy {
        retrofit.create(DirectionsApi::class.java)
    }

    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
