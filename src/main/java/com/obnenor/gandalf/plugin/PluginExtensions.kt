package com.obnenor.gandalf.plugin

import android.app.Application
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obnenor.gandalf.utils.Logger

/**
 * Reads a JSON object whose values are strings, numbers or booleans into strings; null, logged,
 * when it can't be read.
 */
internal fun Gson.parseMapFromString(json: String): Map<String, String>? =
    try {
        fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
    } catch (e: Exception) {
        Logger.logError("Can't parse map from json string: $json", e)
        null
    }

internal fun Any.getJsonString(): String = Gson().toJson(this)

/**
 * One of Configuration.ORIENTATION_*.
 */
internal fun getCurrentOrientation(application: Application): Int =
    application.resources.configuration.orientation
