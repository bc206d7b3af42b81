/*
 * Sealed base for the splash variants, each of which exposes an attributes map. createFromModel
 * maps a SplashscreenModel's type string to PopupSplash, NoSplash or LoaderSplash, copying only
 * the context fields that variant uses. A null attributes map becomes empty, and an unrecognized
 * type gives null, which callers must handle.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.SplashscreenModel

internal sealed class Splashscreen {
    abstract val attributes: Map<String, Any>

    companion object {
        // context.maxTime becomes maxWaitingTime for a popup but maxTime for a loader.
        internal fun createFromModel(model: SplashscreenModel) : Splashscreen? {
            return when (model.type) {
                "popup" -> PopupSplash(
                    model.context.time,
                    model.context.timeout,
                    model.context.maxTime,
                    model.context.isForced,
                    model.attributes ?: mapOf()
                )
                "no" -> NoSplash(
                    model.context.timeout,
                    model.attributes ?: mapOf()
                )
                "loader" -> LoaderSplash(
                    model.context.minTime,
                    model.context.maxTime,
                    model.attributes ?: mapOf()
                )
                else -> null
            }
        }
    }
}
