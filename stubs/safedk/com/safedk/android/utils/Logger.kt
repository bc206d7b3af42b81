// Stand-in for SafeDK's logger, which no served package holds: GandalfManager calls only d(String),
// and this writes the message to the Android log.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
