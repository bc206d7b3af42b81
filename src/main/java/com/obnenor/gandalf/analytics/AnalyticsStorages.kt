package com.obnenor.gandalf.analytics

import android.content.Context
import com.google.gson.JsonObject
import com.obnenor.gandalf.analytics.events.EventModel
import com.obnenor.gandalf.analytics.events.eventClass
import com.obnenor.gandalf.utils.Directory
import com.obnenor.gandalf.utils.File
import com.obnenor.gandalf.utils.FileStorage

/**
 * The unsent events of one type, in their own file.
 */
internal class AnalyticsEventStorage<T : EventModel>(context: Context, type: EventType) :
    FileStorage(context, Directory.analytics, type.key) {

    fun loadEvents(classOf: Class<T>): List<T> = loadList(classOf).orEmpty()
}

/**
 * The legacy store: one file holding the unsent events of every type, as a JSON object from each
 * type's key to its events. Migration empties it into the handlers.
 */
internal class AnalyticsStorage(context: Context) : FileStorage(context, Directory.analytics, File.events) {

    fun loadUnsentEvent() = UnsentEvents(loadObject(JsonObject::class.java) ?: JsonObject())

    inner class UnsentEvents(private val json: JsonObject) {
        fun eventsByModel(key: String): List<EventModel>? {
            val classOf = EventType.values().firstOrNull { it.key == key }?.eventClass ?: return null
            return json.getAsJsonArray(key)?.map { gson.fromJson(it, classOf) }
        }
    }
}
