/*
 * Queues purchases for server verification, saves the queue to a file, and retries uploads until
 * the server accepts or rejects each record. On construction it loads saved records on an IO
 * thread, and only then allows saving. A new purchase is appended, saved and sent at once. Sending
 * fetches an auth token and uploads every queued record, skipping any already in flight. While in
 * the foreground, a one-minute timer resends the queue. Going to the background stops the timer
 * and sends immediately.
 */
package com.obnenor.gandalf.purchases

import android.content.Context
import android.os.CountDownTimer

import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.VerifyPurchaseResponse
import com.obnenor.gandalf.network.model.appSupportError
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.network.model.success
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.HttpException

internal class PurchaseTracker(
    private val context: Context,
    private var client: NetworkClient,
    private val authManager: AuthorizationManager,
) {

    private val storage by lazy { PurchasesStorage(context) }
    private var syncTimer: CountDownTimer? = null

    /**
     * Records the server has not yet confirmed. This is the list written to disk.
     */
    private val unsentPurchases = CopyOnWriteArrayList<PurchaseRecord>()

    /**
     * Records with a request in flight, so a record sent again by the timer or by a new purchase
     * is not uploaded twice at once.
     */
    private val uploadingModels = CopyOnWriteArrayList<PurchaseRecord>()

    /**
     * Stays false until saved records are loaded. This blocks saves that would overwrite the file
     * with a partial queue.
     */
    private val isInitialized = AtomicBoolean()

    init {
        initWithStorage()
    }

    fun validatePurchase(purchase: PurchaseRecord) {
        unsentPurchases.add(purchase)
        // Before loading finishes this save is skipped. The purchase stays in memory and is
        // written by the next save that runs.
        saveRecords()
        sendRecords()
    }

    fun reset() {
        storage.reset()
        unsentPurchases.clear()
    }

    fun onForeground() {
        startSyncTimer()
    }

    fun onBackground() {
        cancelSyncTimer()
        // Sends immediately because the timer stops running once the app is in the background.
        sendRecords()
    }

    private fun initWithStorage() {
        // Loaded records are appended on the main thread, so purchases added earlier through
        // validatePurchase are kept.
        Single.fromCallable { storage.loadRecords() }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                unsentPurchases.addAll(it)
                isInitialized.set(true)
                sendRecords()
            })
    }

    private fun saveRecords() {
        if (!isInitialized.get()) {
            return
        }
        Single.fromCallable {
            storage.saveRecords(unsentPurchases)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    private fun sendRecords() {
        // An empty queue skips the token request entirely.
        if (unsentPurchases.isEmpty()) return

        authManager.fetchAuthorizationToken { result ->

            if (result.isSuccess) {
                // Every record uses the same token. uploadRecord drops records that already have a
                // request in flight.
                unsentPurchases.forEach { record ->
                    uploadRecord(result.getOrThrow(), record)
                }
            } else {
                Logger.logError("Failed to fetch authorization token.",
                    result.exceptionOrNull())
            }
        }
    }

    private fun uploadRecord(token: String, record: PurchaseRecord) {
        if (uploadingModels.contains(record)) {
            return
        }
        uploadingModels.add(record)

        client.validatePurchase(token, record).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: VerifyPurchaseResponse ->
                Logger.log("uploadRecord() : Success record=$record")
                uploadingModels.remove(record)
                // A response without success keeps the record queued for the timer or the next
                // background send.
                if (response.success) {
                    unsentPurchases.remove(record)
                    saveRecords()
                }
                // Each finished upload pushes the next timed resend a full minute out, but only if
                // a timer exists.
                restartSyncTimer()
            }) { error ->
                uploadingModels.remove(record)
                onError(record, token, error)
                restartSyncTimer()
            }
    }

    private fun onError(record: PurchaseRecord, token: String, error: Throwable) {
        // Errors other than HTTP errors only get logged, and the record stays queued for retry.
        if (error !is HttpException) {
            Logger.logError("Failed to track events.", error)
            return
        }

        val errorBody = error.response()?.errorBody()?.string()

        Logger.logError("Failed to validate purchase. Error: $errorBody. Record: $record")

        // An invalid token is reissued and the records are sent again
        errorBody
            ?.let { Gson().parseJsonString(it, ErrorResponse::class.java) }
            ?.takeIf { it.invalidTokenError }
            ?.let {
                // The rejected token is marked for reissue and the whole queue is sent again. The
                // return skips the app-support check below.
                authManager.shouldReissueToken(token = token)
                sendRecords()
                return
            }

        // An app-support error means this record is dropped from the queue and the file. Any other
        // HTTP error leaves it queued.
        errorBody
            ?.let { Gson().parseJsonString(it, ErrorResponse::class.java) }
            ?.takeIf { it.appSupportError }
            ?.let {
                Logger.log("Remove invalid purchase record for product=${record.productId}, since application doesn't managed.")
                unsentPurchases.remove(record)
                saveRecords()
            }

    }

    private fun startSyncTimer() {
        // The timer ticks every second but only onFinish acts. After one minute it sends, then
        // restarts itself.
        syncTimer = object : CountDownTimer(SYNC_TIME_MILLIS, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                sendRecords()
                restartSyncTimer()
            }
        }.also {
            it.start()
        }
    }

    private fun restartSyncTimer() {
        syncTimer?.let {
            it.cancel()
            // Cancelling and then starting begins the countdown again from the full minute.
            it.start()
        }
    }

    private fun cancelSyncTimer() {
        syncTimer?.cancel()
    }

    companion object {
        /**
         * 1000 × 60 = 60,000 ms, one minute between timed resends.
         */
        private const val SYNC_TIME_MILLIS = 1000 * 60L
    }

}
