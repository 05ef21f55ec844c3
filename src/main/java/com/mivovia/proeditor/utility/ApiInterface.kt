package com.mivovia.proeditor.utility

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * The background-removal service: the image goes up as one multipart part, and the body that
 * comes back is the image without its background.
 */
interface ApiInterface {
    @Multipart
    @POST("removebg")
    fun upload(@Part image_file: MultipartBody.Part): Call<ResponseBody>
}
