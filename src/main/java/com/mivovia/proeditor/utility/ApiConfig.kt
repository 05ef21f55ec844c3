package com.mivovia.proeditor.utility

import retrofit2.Retrofit

/**
 * The service's address is the system property "proeditor.api.url", this machine by default.
 */
class ApiConfig {
    fun instance(): ApiInterface {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("proeditor.api.url", "http://127.0.0.1:8080/"))
            .build()
            .create(ApiInterface::class.java)
    }
}
