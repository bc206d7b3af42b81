/*
 * Directory names that group persisted files by feature.
 */
package com.obnenor.gandalf.utils

object Directory {
    const val campaigns = "campaigns"
    const val purchases = "purchases"
    const val analytics: String = "analytics"
}
