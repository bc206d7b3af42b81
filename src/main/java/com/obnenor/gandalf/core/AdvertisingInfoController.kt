/*
 * Looks up the device advertising identifier once GDPR consent exists, stores it, and resets the
 * auth token when the stored value changes. setup fetches at once if consent is already granted,
 * otherwise on the first true value from the consent stream. The lookup runs on the IO scheduler
 * and the result is handled on the main thread.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.utils.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class AdvertisingInfoController(
        private val context : Context,
        private val prefs: GeneralStorage,
        private val authManager: AuthorizationManager
) {
    fun setup() {
        if (prefs.isGdprGranted) {
            fetchAdvertisingInfo()
        } else {
            whenGdprGranted { fetchAdvertisingInfo() }
        }
    }

    private fun fetchAdvertisingInfo() {
        Logger.log("Fetch Advertising Info")
        getAdvertisingInfo(context)
                .subscribe(
                        { info -> handleAdvertisingInfoResult(info) },
                        { e -> Logger.logError("Error while fetching advertising info.", e) }
                )
    }

    private fun getAdvertisingInfo(context: Context) : Single<AdvertisingIdClient.Info> {
        return Single
                .create<AdvertisingIdClient.Info> { emitter ->
                    try {
                        // This is a blocking lookup, which is why the Single subscribes on the IO
                        // scheduler, and any exception it throws reaches onError.
                        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                        emitter.onSuccess(info)
                    } catch (e : Exception) {
                        emitter.onError(e)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun handleAdvertisingInfoResult(info: AdvertisingIdClient.Info) {
        // A device with limited ad tracking is stored as null instead of its id.
        val adId = if(!info.isLimitAdTrackingEnabled) info.id else null
        Logger.log("Handle ads result: $info")
        // Only a changed value, including a change to or from null, forces the token reset, so a
        // repeated fetch with the same id does nothing.
        if (prefs.advertisingId != adId) {
            prefs.advertisingId = adId
            authManager.resetTokenAndForceUpdate()
        }
    }

    /**
     * Keeps only true consent values and takes one, so action runs at most once for each call.
     */
    private fun whenGdprGranted(action: () -> Unit) {
        prefs.gdprStatus.observe()
                .filter { it }
                .take(1)
                .subscribeBy(
                        onNext = {
                            action()
                        }
                )
    }

}
