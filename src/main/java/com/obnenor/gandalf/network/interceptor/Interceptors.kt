package com.obnenor.gandalf.network.interceptor

import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.utils.Logger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Logs each request's method, URL and body, and the response's code.
 */
internal class HttpLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body?.let { Buffer().also(it::writeTo).readUtf8() }
        Logger.log("--> ${request.method} ${request.url} $body")
        val response = chain.proceed(request)
        Logger.log("<-- ${response.code} ${request.url}")
        return response
    }
}

internal class RequestHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        )
}

/**
 * Retrofit keeps the base URL it was built with; this sends each request to the environment stored
 * now. Every endpoint is one path segment under the base URL.
 */
internal class BaseUrlInterceptor(private val storage: GeneralStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = storage.environment.url.toHttpUrl().newBuilder()
            .addPathSegment(request.url.pathSegments.last())
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
