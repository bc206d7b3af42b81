package com.obnenor.gandalf.utils

import android.util.Log

/**
 * The SDK's log; Gandalf.isLoggingEnabled switches it on and off.
 */
object Logger {
    private const val TAG = "Gandalf"

    @Volatile
    var isEnabled: Boolean = true

    fun log(message: String) {
        if (isEnabled) Log.d(TAG, message)
    }

    fun logError(message: String, error: Throwable? = null) {
        if (isEnabled) Log.e(TAG, message, error)
    }
}
