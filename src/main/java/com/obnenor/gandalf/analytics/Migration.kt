/*
 * Moves events from the older AnalyticsStorage into the per-type handlers. Loading runs on the io
 * scheduler; on the main thread, each handler then receives the events stored under its type key.
 */
package com.obnenor.gandalf.analytics

import android.content.Context

import com.obnenor.gandalf.analytics.events.EventModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

internal class Migration(
    private val context: Context,
    private val eventHandlers: HashMap<EventType, EventHandler<out EventModel>>
) {
    private val storage by lazy { AnalyticsStorage(context) }

    fun migrate() {
        Single.fromCallable { storage.loadUnsentEvent() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { eventsMapping ->
                eventHandlers.forEach { entry ->
                    val events = eventsMapping.eventsByModel(entry.key.key)
                    // Types with no stored events are skipped.
                    if (events.isNullOrEmpty()) {
                        return@forEach
                    }
                    // The map holds handlers of unknown event type, so a cast is needed; if it
                    // fails, that handler is skipped.
                    @Suppress("UNCHECKED_CAST")
                    (entry.value as? EventHandler<EventModel>)?.handleEvents(events)
                }
                // Runs after every handler has been served, so events under keys that match no
                // handler are cleared too.
                storage.reset()
            }
    }
}
