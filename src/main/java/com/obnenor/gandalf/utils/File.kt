/*
 * Fixed file names under which persisted data is stored.
 */
package com.obnenor.gandalf.utils

object File {
    const val lto = "lto"
    const val purchases = "purchase_records"
    const val context = "context"
    const val events: String = "analytics_events"
}
