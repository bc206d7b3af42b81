/*
 * Splash variant for model type "loader", holding a minimum and a maximum time plus attributes.
 */
package com.obnenor.gandalf.model.internal

internal data class LoaderSplash(
    val minTime: Double,
    val maxTime: Double,
    override val attributes: Map<String, Any>
): Splashscreen()
