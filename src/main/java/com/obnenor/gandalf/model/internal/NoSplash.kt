/*
 * Splash variant for model type "no", holding only a timeout plus attributes.
 */
package com.obnenor.gandalf.model.internal

internal data class NoSplash(
    val timeout: Double,
    override val attributes: Map<String, Any>
): Splashscreen()
