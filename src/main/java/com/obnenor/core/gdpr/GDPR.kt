package com.obnenor.core.gdpr

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable

/**
 * The player's consent, kept in SharedPreferences: a grant made through any instance reaches the
 * status of every other.
 */
class GDPR(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Emits the current consent on subscription, then each change.
     */
    val status: Observable<Boolean> = Observable.create { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_GRANTED) emitter.onNext(isGranted())
        }
        // SharedPreferences holds its listeners weakly: keep this one until the subscription ends.
        listeners += listener
        prefs.registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            listeners -= listener
        }
        emitter.onNext(isGranted())
    }

    fun grant() {
        prefs.edit().putBoolean(KEY_GRANTED, true).apply()
    }

    fun isGranted(): Boolean = prefs.getBoolean(KEY_GRANTED, false)

    companion object {
        private const val PREFS_NAME = "core_gdpr"
        private const val KEY_GRANTED = "granted"
        private val listeners: MutableSet<SharedPreferences.OnSharedPreferenceChangeListener> =
            java.util.Collections.synchronizedSet(mutableSetOf())
    }
}
