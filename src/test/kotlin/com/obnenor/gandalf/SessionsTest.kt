/*
 * Checks foreground tracking and session counting against Robolectric activity lifecycles. The
 * session interval is cut to 60 seconds, so idling the main looper's clock past it stands for a
 * long pause. The SDK keeps session state in singletons that outlive each test, so every test ends
 * by stopping the activities it started. The three cases differ in which activities are shown when
 * init runs, which decides whether stopping one of them counts as going to the background.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.os.Looper
import com.obnenor.gandalf.plugin.OnForegroundStateChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnSessionChangeCallback
import com.obnenor.gandalf.session.SessionStateOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionsTest {

    @Test
    fun `a return to the foreground after a long pause starts a new session`() {
        val server = startStubServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = startManager(server)
        val foreground = mutableListOf<Boolean>()
        val sessions = mutableListOf<Int>()
        manager.setForegroundStateChangeCallback(object : OnForegroundStateChangeCallback {
            override fun onChange(isInForeground: Boolean) { foreground += isInForeground }
        })
        manager.setSessionChangeCallback(object : OnSessionChangeCallback {
            override fun onChange(sessionNumber: Int) { sessions += sessionNumber }
        })
        // 60_000 ms: the 30-second pause below stays inside one session and the 2-minute pause
        // goes past it.
        SessionStateOwner.updateSessionInterval(60_000)

        activity.pause().stop()
        // Idling moves Robolectric's clock by 30 seconds, under the 60-second interval, so the
        // resume that follows is expected to keep the current session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        activity.restart().resume()
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        activity.restart().resume()

        awaitUntil("the new session") { sessions.isNotEmpty() }
        // Every stop and resume reports a foreground change, but only the resume after two minutes
        // fires the session callback, with session number 2.
        assertEquals(listOf(false, true, false, true), foreground)
        assertEquals(listOf(2), sessions)
        assertEquals(2, manager.getSessionNumber())
        // The SDK's singletons outlive the test: leave no activity counted as started.
        activity.pause().stop()
        server.stop()
    }

    @Test
    fun `the activity shown at init counts, so a screen opened over it is no background`() {
        val server = startStubServer()
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = startManager(server)
        val foreground = mutableListOf<Boolean>()
        manager.setForegroundStateChangeCallback(object : OnForegroundStateChangeCallback {
            override fun onChange(isInForeground: Boolean) { foreground += isInForeground }
        })
        SessionStateOwner.updateSessionInterval(60_000)
        val session = manager.getSessionNumber()

        // A second activity started over the game, standing for a consent screen, keeps one
        // activity counted as started while the game is stopped.
        val consent = Robolectric.buildActivity(Activity::class.java).setup()
        game.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // The overlay is paused before the game resumes and stopped only afterwards, so the
        // started count is never expected to reach zero, even across the two-minute gap.
        consent.pause()
        game.restart().resume()
        consent.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()

        // No false means no background report, and the unchanged session number shows the long gap
        // was not treated as a pause.
        assertFalse(false in foreground)
        assertEquals(session, manager.getSessionNumber())
        game.pause().stop()
        server.stop()
    }

    @Test
    fun `an init before any activity counts none, so the first activity's stop is background`() {
        val server = startStubServer()
        val manager = startManager(server)
        val foreground = mutableListOf<Boolean>()
        manager.setForegroundStateChangeCallback(object : OnForegroundStateChangeCallback {
            override fun onChange(isInForeground: Boolean) { foreground += isInForeground }
        })
        SessionStateOwner.updateSessionInterval(60_000)
        val session = manager.getSessionNumber()

        // The game activity is created only after init, so its stop is expected to be the first
        // background report and the 2-minute gap to start session + 1.
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        game.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        game.restart().resume()

        awaitUntil("the return to the foreground") { foreground.size == 2 && manager.getSessionNumber() > session }
        assertEquals(listOf(false, true), foreground)
        assertEquals(session + 1, manager.getSessionNumber())
        game.pause().stop()
        server.stop()
    }
}
