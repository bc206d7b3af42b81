/*
 * Counts sessions in persistent storage, both globally and per version, and publishes the new
 * global count on each increment. Counting is wired in the constructor but only begins once
 * start() is called; after that, each session start reported by SessionStateOwner increments both
 * counters.
 */
package com.obnenor.gandalf.session

import com.obnenor.gandalf.core.GeneralStorage
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

internal class SessionCounter(
    private val storage: GeneralStorage
) {

    private var isStarted = false
    private val startSubject = PublishSubject.create<Boolean>()

    private val globalSessionChangeSubject: Subject<Int> = PublishSubject.create()

    init {
        init()
    }

    val globalCounter: Int
        get() = storage.globalSessionCounter

    val versionSpecificCounter: Int
        get() = storage.sessionsPerVersion

    private fun init() {
        // combineLatest emits only after both sources have emitted, and the session-start source
        // replays its latest value, so a session that began before start() is counted at start().
        Observables.combineLatest(SessionStateOwner.observeSessionStartChanges(), startSubject)
            .subscribe {
                increaseSession()
            }
    }

    fun start() {
        if (isStarted) return

        isStarted = true
        startSubject.onNext(true)
    }

    fun observeSessionChanged(): Observable<Int> = globalSessionChangeSubject

    private fun increaseSession() {
        if (!isStarted) return

        storage.globalSessionCounter++
        storage.sessionsPerVersion++
        globalSessionChangeSubject.onNext(storage.globalSessionCounter)
    }

}
