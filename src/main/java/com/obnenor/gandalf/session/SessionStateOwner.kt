/*
 * Process-wide bridge that relays foreground changes and session starts from CoreULove into
 * subjects, so callers can subscribe before or after init(app) runs. Both subjects replay their
 * latest value to new subscribers. The internal extensions attach callbacks to these streams:
 * onForeground and onBackground filter the boolean, and onSessionStart fires on each session
 * start.
 */
package com.obnenor.gandalf.session

import android.app.Application
import com.obnenor.core.CoreULove
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.atomic.AtomicBoolean

object SessionStateOwner {

    private val isInitialized = AtomicBoolean(false)

    private val startSessionChanges: Subject<Unit> = BehaviorSubject.create()

    private val foregroundStateChanges = BehaviorSubject.create<Boolean>()

    fun observeSessionStartChanges(): Observable<Unit> = startSessionChanges

    fun observeForegroundStateChanges(): Observable<Boolean> = foregroundStateChanges

    fun init(app: Application) {
        // getAndSet lets only the first call wire up the sources; later calls return at once, even
        // if they pass another Application.
        if (isInitialized.getAndSet(true)) return

        CoreULove.init(app)

        CoreULove.getForegroundManager().observeIsInForegroundChanges()
            .subscribe {
                foregroundStateChanges.onNext(it)
            }

        CoreULove.getSessionTracker().observeSessionStart()
            .subscribe {
                startSessionChanges.onNext(it)
            }
    }

    fun updateSessionInterval(millis: Long) {
        CoreULove.getSessionTracker().setInterval(millis)
    }
}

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
