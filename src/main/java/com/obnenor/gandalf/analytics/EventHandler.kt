/*
 * Buffers analytics events of one EventType in memory and on disk, and uploads them in batches
 * using an authorization token. Events loaded from storage at construction and events passed to
 * handleEvents join one list, which is written back to storage once the stored events have loaded.
 * performSync does nothing until start is called; it then fetches a token and posts a snapshot of
 * the list when forced or when the list reaches the group size. A successful response removes the
 * sent events and syncs again, and an invalid-token error requests a new token and retries.
 */
package com.obnenor.gandalf.analytics

import android.content.Context
import android.os.CountDownTimer

import com.obnenor.gandalf.analytics.events.EventModel
import com.obnenor.gandalf.model.AnalyticsConfiguration
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.storeRequestPayload
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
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

internal class EventHandler<T: EventModel>(
    private val classOf: Class<T>,
    private val context: Context,
    private var client: NetworkClient,
    private val authManager: AuthorizationManager,
    private val type: EventType
) {
    /**
     * Becomes true only after stored events have loaded, so storeUnsentEvents never saves a list
     * that lacks them.
     */
    private val isInitialized = AtomicBoolean()
    private val isStarted = AtomicBoolean()
    /**
     * Set when a batch is posted and cleared in both result callbacks, so at most one upload runs
     * at a time.
     */
    private val isSyncing = AtomicBoolean()
    private val eventsList = CopyOnWriteArrayList<T>()
    private val storage by lazy { AnalyticsEventStorage<T>(context, type) }
    private var syncTimer: CountDownTimer? = null
    private var config: AnalyticsConfiguration? = null

    /**
     * A config value wins over the per-type default: with no config, IMPRESSION events wait until
     * 10 are buffered unless the sync is forced.
     */
    private val groupMinSize: Int get() = config?.groupSize ?: type.groupSize
    /**
     * Null means no periodic timer is started.
     */
    private val maxSyncInterval: Int? get() = config?.syncIntervalInSeconds ?: type.syncInterval

    init {
        initWithStorage()
    }

    /**
     * Calling it again does nothing.
     */
    fun start() {
        if (isStarted.get()) return
        isStarted.set(true)
        performSync(true)
    }

    fun onForeground() {
        // The interval is in seconds, so 60 becomes a 60000 ms timer. A running one, such as one
        // started by a config change in the background, is replaced.
        syncTimer?.cancel()
        maxSyncInterval?.let { startSyncTimer(it * 1000L) }
    }

    /**
     * Stops the timed sync while in the background and forces out whatever is buffered.
     */
    fun onBackground() {
        syncTimer?.cancel()
        performSync(true)
    }

    /**
     * Events are saved before the sync, which is not forced, so it sends only once the list
     * reaches groupMinSize.
     */
    fun handleEvents(events: List<T>) {
        eventsList.addAll(events)
        storeUnsentEvents()
        performSync()
    }

    fun reset() {
        storage.reset()
    }

    fun setupAnalyticsConfig(config: AnalyticsConfiguration) {
        this.config = config
        onConfigChanged()
    }

    fun resetAnalyticsConfig() {
        this.config = null
        onConfigChanged()
    }

    /**
     * Syncs with the new group size, then replaces the timer; if the new interval is null, no
     * timer remains.
     */
    private fun onConfigChanged() {
        performSync()

        syncTimer?.cancel()
        syncTimer = null
        maxSyncInterval?.let { startSyncTimer(it * 1000L) }
    }

    /**
     * Only onFinish acts: it forces a sync and restarts the same timer, so syncs repeat every
     * timeMillis.
     */
    private fun startSyncTimer(timeMillis: Long) {
        syncTimer = object : CountDownTimer(timeMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) = Unit

            override fun onFinish() {
                performSync(true)
                restartTimer()
            }
        }.start()
    }

    /**
     * start on a CountDownTimer runs the full duration again, so each finished upload delays the
     * next timed sync by a whole interval. Nothing happens if no timer exists.
     */
    internal fun restartTimer() {
        syncTimer?.let {
            it.cancel()
            it.start()
        }
    }

    /**
     * Loading runs on the io scheduler and the result is handled on the main thread; stored events
     * are appended after any events that arrived earlier.
     */
    private fun initWithStorage() {
        Single.fromCallable { storage.loadEvents(classOf) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { events ->
                eventsList.addAll(events)
                isInitialized.set(true)
                performSync(true)
            }
    }

    internal fun performSync(force: Boolean = false) {
        // The token is fetched only when there is something to send.
        if (!isStarted.get() || eventsList.isEmpty()) return

        authManager.fetchAuthorizationToken { result ->
            result.fold(
                onSuccess = { token -> uploadEvents(token, force) },
                onFailure = { Logger.logError("Failed to fetch authorization token.", it) }
            )
        }
    }

    // Keeps unsent events within storage
    private fun storeUnsentEvents() {
        if (!isInitialized.get()) return
        Single.fromCallable { storage.save(eventsList) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Synchronized so that two token callbacks can't both pass the isSyncing check and post at
     * once.
     */
    @Synchronized
    private fun uploadEvents(token: String, force: Boolean) {
        if (eventsList.isEmpty() || isSyncing.get()) {
            return
        }

        // With a group size of 10 and 4 buffered events, nothing is sent unless forced; at 10 or
        // more, every buffered event goes in one batch.
        if (force || eventsList.size >= groupMinSize) {
            isSyncing.set(true)
            // toList takes a snapshot, so events added during the request wait for the next batch.
            postEvents(token, eventsList.toList(), force)
        }
    }

    private fun postEvents(token: String, objects: List<T>, force: Boolean) {
        val payload = storeRequestPayload(type.key, objects)
        client.store(token, payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Logger.log("postEvents() : Succeded modelType=$type count=${objects.size}")
                    // Cleared before onTrackSucceded so its follow-up performSync can post again.
                    isSyncing.set(false)
                    onTrackSucceded(it, objects)
                    restartTimer()
                },
                {
                    Logger.log("postEvents() : Failed modelType=$type count=${objects.size}")
                    isSyncing.set(false)
                    onTrackFailed(payload, token, it, force)
                    restartTimer()
                }
            )
    }

    private fun onTrackSucceded(response: StoreResponse, objects: List<T>) {
        if (response.success) {
            // Removes only the objects that were sent; events added during the request stay.
            eventsList.removeAll(objects)
            storeUnsentEvents()
            performSync()
        }
    }

    private fun onTrackFailed(payload: JSONRPCPayload, token: String, error: Throwable, force: Boolean) {
        // Non-HTTP errors are only logged, and the events stay buffered for a later sync.
        if (error !is HttpException) {
            Logger.logError("Failed to track events.", error)
            return
        }

        val errorString = error.response()?.errorBody()?.string()
        if (errorString != null) {
            val errorResponse = Gson().parseJsonString(errorString, ErrorResponse::class.java)
            // The rejected token is flagged for reissue and the sync is retried with the same
            // force flag.
            if (errorResponse?.invalidTokenError == true) {
                authManager.shouldReissueToken(token)
                performSync(force)
                return
            }
        }
        val errorMessage = "Failed to store events. Error: $errorString. Request payload: ${Gson().toJson(payload)}"
        Logger.logError(errorMessage)
    }
}

/**
 * These types batch by 10; every other type uploads as soon as one event is buffered.
 */
internal val EventType.groupSize: Int
    get() = when(this) {
        EventType.IMPRESSION,
        EventType.IRON_SOURCE_ADS_IMPRESSION,
        EventType.APPLOVIN_ADS_IMPRESSION,
        EventType.SESSION_EVENT -> 10
        else -> 1
    }

/**
 * Interval in seconds; types mapped to null get no timer.
 */
internal val EventType.syncInterval: Int?
    get() = when(this) {
        EventType.IMPRESSION -> 10
        EventType.IRON_SOURCE_ADS_IMPRESSION,
        EventType.APPLOVIN_ADS_IMPRESSION,
        EventType.SESSION_EVENT -> 60
        else -> null
    }
