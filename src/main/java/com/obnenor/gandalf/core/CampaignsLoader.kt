/*
 * Loads the campaigns context: it fetches an authorization token, requests campaigns on the IO
 * scheduler and emits the result on the main thread to observers. A LOADING state drops repeated
 * load calls until the attempt finishes. An invalid-token error response reissues the token and
 * repeats the whole request while still LOADING, and any other failure returns to IDLE without
 * emitting anything.
 */
package com.obnenor.gandalf.core

import android.annotation.SuppressLint
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.isEmpty
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import okhttp3.ResponseBody
import retrofit2.HttpException

internal class CampaignsLoader(
    private val client: NetworkClient,
    private val authManager: AuthorizationManager,
    generalStorage: GeneralStorage,
    sessionCounter: SessionCounter,
    private val config: GandalfConfig
) {

    private val loadSubject: Subject<CampaignsContext> = PublishSubject.create()
    /**
     * Volatile because the state is written from network callbacks and read by load, so every
     * thread sees the latest value.
     */
    @Volatile
    private var state: State = State.IDLE

    /**
     * Read from storage once at construction; whatever value is set later is sent with every
     * campaign request.
     */
    var mediaSource: MediaSource = generalStorage.mediaSource

    init {
        // With an empty version-specific session counter, the used default campaign types are
        // cleared before any request sends them.
        if (sessionCounter.versionSpecificCounter.isEmpty()) {
            config.resetUsedDefaultCampaignTypes()
        }
    }

    fun observeContextLoaded(): Observable<CampaignsContext> = loadSubject

    fun load() {
        // Calls made while a load is in progress are dropped, not queued.
        if (state == State.LOADING) return

        Logger.log("Start context loading.")
        state = State.LOADING

        reloadCampaigns()
    }

    private fun reloadCampaigns() {
        authManager.fetchAuthorizationToken { result ->
            if (result.isSuccess) {
                requestCampaigns(result.getOrNull()!!)
            } else {
                Logger.logError("Failed to fetch authorization token.", result.exceptionOrNull())
                state = State.IDLE
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun requestCampaigns(token: String) {
        client.requestCampaigns(token, config.usedDefaultCampaignTypes, mediaSource)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // State returns to IDLE before emitting, so a subscriber can start another load
                // straight away.
                state = State.IDLE
                loadSubject.onNext(it)
            }, {
                // Only HTTP errors carry an error body worth parsing; other failures are logged
                // and end the load.
                if (it is HttpException) {
                    processErrorResponse(token, it.response()?.errorBody())
                } else {
                    Logger.logError("Failed to request context.", it)
                    state = State.IDLE
                }
            })
    }

    private fun processErrorResponse(token: String, response: ResponseBody?) {
        // A missing or unparsable body yields null and falls through to IDLE.
        val errorResponse = response?.let { Gson().parseJsonString(it.string(), ErrorResponse::class.java) }
        if (errorResponse != null && errorResponse.invalidTokenError) {
            authManager.shouldReissueToken(token)

            // reissue authorization token and make request again
            reloadCampaigns()
        } else {
            state = State.IDLE
        }
    }

    enum class State {
        IDLE, LOADING
    }
}
