/*
 * Value-less push stream: setValue reaches only current observers, and hide() keeps the subject
 * itself from being exposed.
 */
package com.obnenor.gandalf.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReactiveProperty<T : Any> {
    private val subject = PublishSubject.create<T>()

    fun setValue(value: T) {
        subject.onNext(value)
    }

    fun observe(): Observable<T> = subject.hide()
}
