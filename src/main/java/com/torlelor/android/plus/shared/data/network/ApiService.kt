/*
 * Builds one shared OkHttp client and a lazily created Retrofit implementation of BloombergApi on
 * top of it. initWithCache must run before bloombergApiClient is first read, because the lazy
 * block reads the lateinit client and would otherwise throw UninitializedPropertyAccessException.
 * After that first read, a later initWithCache call replaces client but not the Retrofit instance
 * already built with the earlier one.
 */
package com.torlelor.android.plus.shared.data.network

import android.content.Context
import android.util.Log

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiService {
    companion object {
        private lateinit var client: OkHttpClient
        /**
         * Added as a network interceptor, so BASIC logging of request and response lines covers
         * only calls that reach the server, not responses served from the cache.
         */
        private val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        fun initWithCache(applicationContext: Context) {
            val cacheDirectory = File(applicationContext.cacheDir, "http_cache")
            val cache = Cache(cacheDirectory, 50L * 1024 * 1024) // 50 MiB
            client = OkHttpClient.Builder()
                .cache(cache)
                .addNetworkInterceptor(loggingInterceptor)
                .connectTimeout(1L, TimeUnit.MINUTES)
                .readTimeout(1L, TimeUnit.MINUTES)
                .writeTimeout(1L, TimeUnit.MINUTES)
                .build()
        }
        /**
         * The base URL comes from the content.api.url system property when it is set, otherwise
         * from BASE_URL.
         */
        val bloombergApiClient: BloombergApi by lazy {
            Log.v("ApiService", "bloombergApiClient created")
            Retrofit.Builder()
                .baseUrl(System.getProperty("content.api.url", BASE_URL))
                .client(client)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(BloombergApi::class.java)
        }
    }
}
