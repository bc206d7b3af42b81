/*
 * Splash variant for model type "popup", with a time, a timeout, a maximum waiting time, a forced
 * flag and attributes.
 */
package com.obnenor.gandalf.model.internal

internal data class PopupSplash(
    val time: Double,
    val timeout: Double,
    val maxWaitingTime: Double,
    val isForced: Boolean,
    override val attributes: Map<String, Any>
): Splashscreen()
