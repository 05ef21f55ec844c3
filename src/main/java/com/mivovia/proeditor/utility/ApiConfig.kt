package com.mivovia.proeditor.utility

import android.os.Handler
import android.os.Looper

import retrofit2.Retrofit

/**
 * The service's address is the system property "proeditor.api.url", this machine by default.
 * Callbacks run on the main thread, as the editor's view changes need, also where Retrofit does
 * not see a Dalvik VM.
 */
class ApiConfig {
    /**
     * A new Retrofit is built on every call, so the address property is read afresh each time and
     * a test can point it at its own server. Retrofit requires the base URL to end in "/".
     */
    fun instance(): ApiInterface {
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(System.getProperty("proeditor.api.url", "http://127.0.0.1:8080/"))
            .callbackExecutor { mainThread.post(it) }
            .build()
            .create(ApiInterface::class.java)
    }
}
