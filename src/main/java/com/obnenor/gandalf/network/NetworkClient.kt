/*
 * Exposes the backend calls as RxJava Observables built on one lazily created Retrofit instance.
 * Each call builds its JSON-RPC payload with the RequestsFactory functions and hands it to a
 * Retrofit API interface. Token, reissue and campaign calls retry on error, while store and
 * validatePurchase do not.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.network.api.AnalyticsApi
import com.obnenor.gandalf.network.api.ContextApi
import com.obnenor.gandalf.network.api.TokenApi
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import com.obnenor.gandalf.network.model.TokenResponse
import com.obnenor.gandalf.network.model.VerifyPurchaseResponse
import com.obnenor.gandalf.purchases.PurchaseRecord

import io.reactivex.Observable

internal class NetworkClient(private val storage: GeneralStorage) {

    /**
     * Built lazily, so the base URL is read from storage on first use rather than when this client
     * is constructed.
     */
    private val client by lazy {
        RestClientBuilder(storage).build()
    }

    private val tokenApi by lazy {
        client.create(TokenApi::class.java)
    }

    private val contextApi by lazy {
        client.create(ContextApi::class.java)
    }

    private val analyticsApi by lazy {
        client.create(AnalyticsApi::class.java)
    }

    /**
     * The payload is built at call time, so it carries the current adjustId and advertisingId from
     * storage.
     */
    fun requestToken(config: GandalfConfig): Observable<TokenResponse> =
        tokenApi.getToken(
            tokenRequestPayload(
                config = config,
                adjustId = storage.adjustId,
                advertisingId = storage.advertisingId
            )
        )
            .retry(RETRY_ATTEMPTS_NUMBER)

    /**
     * Like requestToken, an error is resubscribed up to three more times, so a failing call makes
     * up to four attempts before the subscriber sees the last error.
     */
    fun reissueToken(authToken: String): Observable<TokenResponse> =
        tokenApi.reissueToken(getAuthorizationHeader(authToken), tokenReissueRequestPayload())
            .retry(RETRY_ATTEMPTS_NUMBER)

    /**
     * The response is unwrapped to its context field.
     */
    fun requestCampaigns(authToken: String, campaignTypes: Set<String>, mediaSource: MediaSource): Observable<CampaignsContext> =
        contextApi.getCampaignsContext(
            getAuthorizationHeader(authToken),
            contextRequestPayload(disabledCampaignTypes = campaignTypes, source = mediaSource)
        ).retry(RETRY_ATTEMPTS_NUMBER).map { it.context }

    /**
     * The token is passed exactly as given, without the JWT prefix that getAuthorizationHeader
     * adds.
     */
    fun store(authToken: String, payload: JSONRPCPayload): Observable<StoreResponse> =
        analyticsApi.store(authToken, payload)

    fun validatePurchase(authToken: String, purchase: PurchaseRecord): Observable<VerifyPurchaseResponse> =
        analyticsApi.validatePurchase(authToken, purchaseRequestPayload(purchase))

    /**
     * For example, the token "abc" becomes "JWT abc".
     */
    private fun getAuthorizationHeader(token: String) = "JWT $token"

    companion object {
        const val RETRY_ATTEMPTS_NUMBER = 3L
    }
}
