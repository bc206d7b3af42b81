package com.obnenor.gandalf.session

/**
 * A counter that was never increased.
 */
internal fun Int.isEmpty() = this == 0
