/*
 * Runs an action once consent is granted, at most once: whenGranted always waits for a true
 * status, while forGranted runs it at once if already granted.
 */
package com.obnenor.core.gdpr

import io.reactivex.rxkotlin.subscribeBy

fun GDPR.whenGranted(action: () -> Unit) {
    this.status
        .filter { it }
        .take(1)
        .subscribeBy (
            onNext = { action() }
        )
}

fun GDPR.forGranted(action: () -> Unit) {
    if (isGranted()) {
        action()
    } else {
        this.status
            .filter { it }
            .take(1)
            .subscribeBy (
                onNext = { action() }
            )
    }
}
