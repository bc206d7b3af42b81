/*
 * Builds the Retrofit instance used by NetworkClient, with the base URL taken from the storage's
 * environment, an RxJava2 call adapter and a Gson converter. An OkHttp client with three
 * interceptors and timeouts in seconds, each defaulting to 35, sits underneath.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.network.interceptor.BaseUrlInterceptor
import com.obnenor.gandalf.network.interceptor.HttpLogInterceptor
import com.obnenor.gandalf.network.interceptor.RequestHeaderInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class RestClientBuilder(
    private val storage: GeneralStorage,
    private var connectTimeout: Long = 35,
    private var readTimeout: Long = 35,
    private var writeTimeout: Long = 35
) {

    /**
     * Each call creates a new OkHttpClient, because okHttpClient is a getter rather than a stored
     * value.
     */
    fun build(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(storage.environment.url)
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * OkHttp runs interceptors in the order they are added, so logging comes first for each
     * request, then the header and base URL interceptors.
     */
    private val okHttpClient: OkHttpClient
        get() = OkHttpClient.Builder()
            .addInterceptor(HttpLogInterceptor())
            .addInterceptor(RequestHeaderInterceptor())
            .addInterceptor(BaseUrlInterceptor(storage))
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build()
}
