@file:JvmName("SessionStateOwnerKt")

package com.obnenor.gandalf.session

/**
 * Foreground state is replayed on subscribe, so action may run immediately.
 */
internal fun SessionStateOwner.onForeground(action: () -> Unit) {
    observeForegroundStateChanges()
        .filter { it }
        .subscribe { action() }
}

internal fun SessionStateOwner.onBackground(action: () -> Unit) {
    observeForegroundStateChanges()
        .filter { !it }
        .subscribe { action() }
}

internal fun SessionStateOwner.onSessionStart(action: () -> Unit) {
    observeSessionStartChanges()
        .subscribe { action() }
}
