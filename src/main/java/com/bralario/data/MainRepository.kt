package com.bralario.data

import com.bralario.core.BralaRioLog
import com.bralario.data.api.ApiPlaceHolder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainRepository() {

    /**
     * The system property bralario.api.url points the library at another gateway address.
     */
    val baseUrl = System.getProperty("bralario.api.url", "https://api.bralario.com/api/v1/")!!
    /**
     * Connect, read and write each allow up to 120 seconds.
     */
    private val timeOut = 120L
    private val timeUnit = TimeUnit.SECONDS

    /**
     * BODY level sends full request and response headers and bodies through BralaRioLog, so they
     * appear only when logging is enabled.
     */
    private val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            BralaRioLog.v(message)
        }
    }).setLevel(HttpLoggingInterceptor.Level.BODY)

    private val okHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(timeOut, timeUnit)
        readTimeout(timeOut, timeUnit)
        writeTimeout(timeOut, timeUnit)
        addInterceptor(interceptor)
    }.build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiPlaceHolder: ApiPlaceHolder = retrofit.create(ApiPlaceHolder::class.java)

}
