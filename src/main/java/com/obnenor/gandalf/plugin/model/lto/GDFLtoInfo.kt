package com.obnenor.gandalf.plugin.model.lto

import com.obnenor.gandalf.model.LtoOffer

/**
 * A running or completed limited-time offer; start and end in seconds since the epoch.
 */
class GDFLtoInfo(val name: String, val start: Long, val end: Long, val completed: Boolean) {
    companion object {
        @JvmStatic
        fun from(offer: LtoOffer) = GDFLtoInfo(offer.name, offer.start, offer.end, offer.completed)
    }
}
