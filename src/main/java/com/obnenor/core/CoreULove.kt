package com.obnenor.core

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Watches the application's activities: whether the app is in the foreground, and when a new
 * session starts.
 */
object CoreULove {
    private val foregroundManager = ForegroundManager()
    private val sessionTracker = SessionTracker()

    init {
        foregroundManager.observeIsInForegroundChanges().subscribe(sessionTracker::onForegroundChanged)
    }

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(foregroundManager)
        // An app whose activity started before init is in the foreground already.
        val state = ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState)
        if (state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            foregroundManager.onShownAtInit()
        }
    }

    fun getForegroundManager() = foregroundManager

    fun getSessionTracker() = sessionTracker
}

/**
 * In the foreground while at least one activity is started. One shown before init was never seen
 * to start: its stop removes nothing, and background follows when no started one is left.
 */
class ForegroundManager internal constructor() : Application.ActivityLifecycleCallbacks {
    private val startedActivities = mutableSetOf<Activity>()
    private val isInForeground = BehaviorSubject.create<Boolean>()

    fun observeIsInForegroundChanges(): Observable<Boolean> = isInForeground.distinctUntilChanged()

    internal fun onShownAtInit() {
        isInForeground.onNext(true)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities += activity
        isInForeground.onNext(true)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities -= activity
        if (startedActivities.isEmpty()) isInForeground.onNext(false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/**
 * A session starts on the first foreground, and again on a return to the foreground after a pause
 * longer than the interval.
 */
class SessionTracker internal constructor() {
    private var intervalMillis = DEFAULT_INTERVAL_MILLIS
    private var backgroundSince: Long? = null
    private var isStarted = false
    private val sessionStart = BehaviorSubject.create<Unit>()

    fun observeSessionStart(): Observable<Unit> = sessionStart

    fun setInterval(millis: Long) {
        intervalMillis = millis
    }

    internal fun onForegroundChanged(inForeground: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!inForeground) {
            backgroundSince = now
            return
        }
        val pause = backgroundSince?.let { now - it }
        if (!isStarted || (pause != null && pause > intervalMillis)) {
            isStarted = true
            sessionStart.onNext(Unit)
        }
        backgroundSince = null
    }

    companion object {
        const val DEFAULT_INTERVAL_MILLIS = 30 * 60 * 1000L
    }
}
