package com.obnenor.gandalf.core

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The context's features: the loaded ones, or the default config's before the first load.
 */
class Features internal constructor(private val defaultFeatures: Map<String, Any>) {
    private var features: Map<String, Any>? = null
    private val updateSubject = PublishSubject.create<Unit>()

    /**
     * Emits when loaded features differ from the ones held before.
     */
    fun observeUpdate(): Observable<Unit> = updateSubject

    fun getAllFeatures(): Map<String, Any> = features ?: defaultFeatures

    fun getAllDefaultFeatures(): Map<String, Any> = defaultFeatures

    internal fun update(loaded: Map<String, Any>?) {
        val previous = getAllFeatures()
        features = loaded
        if (getAllFeatures() != previous) updateSubject.onNext(Unit)
    }
}
