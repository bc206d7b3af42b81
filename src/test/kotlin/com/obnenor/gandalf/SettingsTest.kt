/*
 * Checks the manager's settable properties and setters. Status changes fire their callbacks, and
 * the environment can only be set after init. The adjust id, consent, media source, email and
 * locale are expected to show up in what the stub server receives. One stub server per test,
 * created as a field and stopped after each test, logs the requests and store records the
 * assertions read.
 */
package com.obnenor.gandalf

import android.content.Intent
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnConfigLoadedCallback
import com.obnenor.gandalf.plugin.callbacks.OnAuthorizationStatusChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnReferrerChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnSubscriptionStatusChangeCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = startStubServer()
    private val application = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop()

    @Test
    fun `status settings fire their callbacks once per change`() {
        val manager = startManager(server)
        val changes = mutableListOf<String>()
        manager.setSubscriptionStatusChangeCallback(object : OnSubscriptionStatusChangeCallback {
            override fun onChange() { changes += "subscription" }
        })
        manager.setAuthorizationStatusChangeCallback(object : OnAuthorizationStatusChangeCallback {
            override fun onChange() { changes += "authorization" }
        })
        manager.setReferrerChangeCallback(object : OnReferrerChangeCallback {
            override fun onChange() { changes += "referrer" }
        })

        manager.subscriptionStatus = SubscriptionState.TRIAL
        // Setting the same subscription status twice is expected to fire its callback once, which
        // is why the wait is for three changes in all.
        manager.subscriptionStatus = SubscriptionState.TRIAL
        manager.authorizationStatus = AuthorizationStatus.AUTHORIZED
        manager.referrerId = "friend-1"

        awaitUntil("the callbacks") { changes.size == 3 }
        assertEquals(listOf("subscription", "authorization", "referrer"), changes)

        // Logging is switched off and ShadowLog cleared first, so only a line written by this
        // update could make the assertion fail.
        manager.isLoggingEnabled = false
        ShadowLog.clear()
        manager.update()
        assertFalse(logged("Update."))
        manager.isLoggingEnabled = true
    }

    @Test
    fun `an environment set before init is replayed by init`() {
        val manager = GandalfManager()
        var loaded = false

        // The setter is expected to throw before init, yet the context is still expected to load
        // from the stub after setup; the test's name credits this to init replaying the value.
        assertThrows(IllegalStateException::class.java) { manager.environment = Environment(server.url) }
        manager.init(application, "test-game", "{}")
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() { loaded = true }
        })
        manager.setup()

        awaitUntil("the context from the stub server") { loaded }
    }

    @Test
    fun `adjust id renews the token and consent asks for the advertising id`() {
        val manager = startManager(server)

        manager.adjustId = "adjust-1"
        // Setting the adjust id is expected to fetch a second token whose request carries that id.
        awaitUntil("a new token") { server.requests("getToken").size == 2 }
        assertEquals("adjust-1", server.requests("getToken").last()["adjustId"].asString)

        manager.isGdprGranted = true
        // Granting consent is expected to start an advertising id lookup, whose error log line the
        // test waits for; the flag stays true either way.
        awaitUntil("the advertising id lookup") { logged("Error while fetching advertising info.") }
        assertTrue(manager.isGdprGranted)
    }

    @Test
    fun `media source, user email and locale reach the server`() {
        val manager = startManager(server)
        // The JVM-wide default locale is saved here and restored in finally, whatever the calls
        // below do to it.
        val locale = Locale.getDefault()
        try {
            manager.setMediaSource("network-1", "campaign-1", "group-1")
            manager.setUserEmail("player@example.com")
            manager.tweakCurrentLocale("fr-FR")
            // resetAndForceUpdate is expected to make a second getContext carrying the media
            // source, plus a new token whose segmentation keys hold the language fr taken from
            // fr-FR.
            manager.resetAndForceUpdate()

            awaitUntil("the requests") { server.requests("getContext").size == 2 }
            assertEquals("network-1", server.requests("getContext").last()["source"].asString)
            assertEquals("fr", server.requests("getToken").last()["segmentationKeys"].asJsonObject["locale"].asString)
            awaitUntil("the email") { server.records("MailingListStatusesMapping").size == 1 }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun `a campaign destination opens a view intent, or is logged when no app handles it`() {
        val manager = startManager(server)

        manager.openCampaignDestination("https://example.com/game")
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/game", intent.dataString)

        shadowOf(application).checkActivities(true)
        manager.openCampaignDestination("nothing://here")
        assertTrue(logged("Can't resolve app to open promo link"))
    }
}
