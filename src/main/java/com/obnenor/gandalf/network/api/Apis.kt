/*
 * Retrofit interfaces for the SDK's three JSON-RPC endpoints; each call posts a JSONRPCPayload and
 * returns an RxJava Observable of the typed response. The token endpoint serves both a first
 * issue, with no header, and a reissue, which carries the current token in the Authorization
 * header. Every context and analytics call carries that header.
 */
package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.ContextResponse
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import com.obnenor.gandalf.network.model.TokenResponse
import com.obnenor.gandalf.network.model.VerifyPurchaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal const val AUTHORIZATION = "Authorization"

internal interface TokenApi {
    @POST("token")
    fun getToken(@Body payload: JSONRPCPayload): Observable<TokenResponse>

    @POST("token")
    fun reissueToken(@Header(AUTHORIZATION) authorization: String, @Body payload: JSONRPCPayload): Observable<TokenResponse>
}

internal interface ContextApi {
    @POST("context")
    fun getCampaignsContext(@Header(AUTHORIZATION) authorization: String, @Body payload: JSONRPCPayload): Observable<ContextResponse>
}

internal interface AnalyticsApi {
    @POST("analytics")
    fun store(@Header(AUTHORIZATION) authorization: String, @Body payload: JSONRPCPayload): Observable<StoreResponse>

    /**
     * Shares the analytics path with store; only the payload and the response type differ.
     */
    @POST("analytics")
    fun validatePurchase(@Header(AUTHORIZATION) authorization: String, @Body payload: JSONRPCPayload): Observable<VerifyPurchaseResponse>
}
