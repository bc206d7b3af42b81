/*
 * Gson helpers that read JSON strings: single-object parsing turns any exception into a logged
 * null, while list parsing lets Gson's exceptions through and turns a null result into an empty
 * list.
 */
package com.obnenor.gandalf.utils.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obnenor.gandalf.utils.Logger

/**
 * Returns null, and logs, when the JSON can't be parsed.
 */
fun <T> Gson.parseJsonString(json: String, classOf: Class<T>): T? =
    try {
        fromJson(json, classOf)
    } catch (e: Exception) {
        Logger.logError("Can't parse ${classOf.simpleName} from json string: $json", e)
        null
    }

fun <T> Gson.parseListFromJson(json: String, classOf: Class<T>): List<T> =
    fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, classOf).type) ?: emptyList()
