/*
 * Keeps one stored auth token and obtains a new one from the network when none is stored or when a
 * reissue has been flagged. fetchAuthorizationToken either answers at once from storage or goes
 * through getNewToken, which queues the caller and starts a request or reissue only when none is
 * LOADING. Both network paths end in processTokenResponse on the main thread, which resets the
 * state and hands one outcome to the queued callbacks via onSuccess or onFailure. The constructor
 * drops the stored token when the session counter is empty or the configured language differs from
 * the stored one.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.TokenResponse
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.isEmpty
import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CopyOnWriteArrayList

import retrofit2.HttpException

internal class AuthorizationManager(
    private val client: NetworkClient,
    private val storage: GeneralStorage,
    val config: GandalfConfig,
    sessionCounter: SessionCounter
) {

    /**
     * Read from storage on each access, so resets and new tokens are seen at once; an empty string
     * means no token is held.
     */
    private val currentToken: String get() = storage.authToken

    /**
     * Cleared only in onSuccess, so after a failed reissue, later fetches keep taking the reissue
     * path.
     */
    private var shouldReissueToken: Boolean = false
    private var tokenRequestDisposable: Disposable? = null

    /**
     * Blocks a second request while one is in flight; it is set in getNewToken and cleared in
     * processTokenResponse.
     */
    @Volatile
    private var state: State = State.IDLE

    /**
     * Callbacks waiting on the pending request; each outcome goes to those queued before it, which
     * leave the list first, so one queued meanwhile waits for the next request's outcome.
     */
    private val callbacks = CopyOnWriteArrayList<(Result<String>) -> Unit>()

    init {
        if (sessionCounter.versionSpecificCounter.isEmpty()) {
            resetToken()
        }

        // The language is sent as the locale in the token request, so a changed language makes the
        // next fetch request a new token.
        if (storage.languageConfig.isEmpty() || storage.languageConfig != config.language) {
            storage.languageConfig = config.language
            resetToken()
        }
    }

    /**
     * With the flag set and a token stored, this reissues; with the flag set but storage empty, it
     * requests a fresh token; otherwise getToken decides.
     */
    fun fetchAuthorizationToken(callback: ((Result<String>) -> Unit)? = null) =
        when {
            shouldReissueToken -> getNewToken(callback, currentToken.isNotEmpty())
            else -> getToken(callback)
        }

    fun shouldReissueToken(token: String) {
        // Only the token still in storage can be flagged; for example, a caller holding "a" while
        // storage already has "b" clears the flag, and the next fetch simply returns "b".
        shouldReissueToken = token.isNotEmpty() && token == currentToken
    }

    fun resetToken() {
        Logger.log("Reset Token")
        storage.removeAuthToken()
    }

    /**
     * Skips the LOADING check and the callback queue, so waiting callers get this request's
     * outcome only if it is the one still subscribed.
     */
    fun resetTokenAndForceUpdate() {
        resetToken()
        requestToken()
    }

    private fun getToken(callback: ((Result<String>) -> Unit)?) {
        val token = currentToken
        // A stored token is delivered synchronously, with no request and no queueing.
        if (token.isNotEmpty()) {
            callback?.invoke(Result.success(token))
            return
        }

        getNewToken(callback, false)
    }

    private fun getNewToken(callback: ((Result<String>) -> Unit)?, reissue: Boolean) {
        // The callback is queued before the state check, so a caller arriving during LOADING gets
        // the outcome of the request already running.
        callback?.let(callbacks::add)

        if (state == State.LOADING) {
            return
        } else {
            state = State.LOADING
        }

        when {
            reissue -> reissueToken()
            else -> requestToken()
        }
    }

    private fun requestToken() {
        Logger.log("Request Token")
        // Disposing the earlier subscription means only the latest request reaches
        // processTokenResponse.
        tokenRequestDisposable?.dispose()
        tokenRequestDisposable = client
            .requestToken(config)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { token -> processTokenResponse(Result.success(token)) },
                { throwable ->
                    processTokenResponse(
                        result = Result.failure(throwable),
                        requestPayload = tokenRequestPayload(
                            config = config,
                            adjustId = storage.adjustId,
                            advertisingId = storage.advertisingId
                        )
                    )
                }
            )
    }

    private fun reissueToken() {
        // The current token is sent as the JWT header, so this path needs a non-empty stored
        // token.
        client
            .reissueToken(currentToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { token -> processTokenResponse(Result.success(token)) },
                { throwable -> processTokenResponse(Result.failure(throwable), tokenReissueRequestPayload()) }
            )
    }

    private fun processTokenResponse(
        result: Result<TokenResponse>,
        requestPayload: JSONRPCPayload? = null
    ) {
        // The state is reset before the callbacks run, so a callback that fetches again can start
        // a new request.
        state = State.IDLE

        when {
            result.isSuccess.not() -> {
                // Only an HttpException that carries an error body gets the detailed message; any
                // other failure is passed on unchanged.
                val e = result.exceptionOrNull() as? HttpException
                val errorBody = e?.response()?.errorBody()
                val error =
                    if (e != null && errorBody != null) {
                        val requestBody = Gson().toJson(requestPayload)
                        // The message combines the server's error body with the JSON of the
                        // request payload.
                        Exception("Error: ${errorBody.string()}. RequestBody: $requestBody")
                    } else {
                        result.exceptionOrNull() ?: IllegalStateException("Unknown error")
                    }
                onFailure(error)
            }
            else -> result.getOrThrow().token
                ?.let(::onSuccess)
                ?: onFailure(IllegalStateException("Illegal state: token is empty."))
        }
    }

    private fun onSuccess(token: String) {
        shouldReissueToken = false
        // Storage is written before the callbacks run, so a callback that calls fetch gets this
        // token synchronously.
        storage.authToken = token
        callbacks.toList().also(callbacks::removeAll).forEach { callback -> callback.invoke(Result.success(token)) }
    }

    private fun onFailure(error: Throwable) {
        callbacks.toList().also(callbacks::removeAll).forEach { callback -> callback.invoke(Result.failure(error)) }
    }

    enum class State { IDLE, LOADING }
}
