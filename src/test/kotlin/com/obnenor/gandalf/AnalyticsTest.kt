/*
 * Robolectric tests of analytics delivery against a stub server: impressions go in groups of ten
 * while clicks go at once, leaving the foreground sends what is queued, events tracked while the
 * server is down stay on disk and are sent later, the upload timer follows the foreground, and the
 * legacy single-file store is migrated.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.os.Looper
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * A fresh stub server for each test; stopServer shuts it down after each one.
     */
    private val server = startStubServer()
    private val application = RuntimeEnvironment.getApplication()
    private val banner = GDFCampaignType.Banner.getValue()

    @After
    fun stopServer() = server.stop()

    @Test
    fun `impressions wait for a group of ten, clicks go at once, going to background sends the rest`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = startManager(server)

        // Nine impressions are one short of a group of ten, so only the click may reach the
        // server.
        repeat(9) { manager.trackImpression(banner) }
        manager.trackClick(banner)
        manager.trackAdsImpression(banner, 0, """{"id": "ad-1", "network": "applovin"}""")
        awaitUntil("the click") { server.records("Click").size == 1 }
        assertEquals(0, server.records("Impression").size)

        manager.trackImpression(banner)
        // The tenth impression completes the group; the log line confirms that all ten were sent
        // together.
        awaitUntil("ten impressions sent") { logged("Succeded modelType=IMPRESSION count=10") }

        manager.trackProductsImpression(banner, """["gems_100"]""")
        // Stopping the only activity sends the app to the background, which sends the eleventh
        // impression, with its products, and the ads impression: 10 + 1 = 11.
        activity.pause().stop()
        awaitUntil("the rest") { server.records("Impression").size == 11 && server.records("ApplovinAdsImpression").size == 1 }
        assertEquals("gems_100", server.records("Impression").last()["products"].asJsonArray.single().asString)
    }

    @Test
    fun `events tracked while the server is down stay on disk and are sent when it is back`() {
        val manager = startManager(server)
        // Stopped after startup so the click's upload fails and the event stays on disk.
        server.stop()

        manager.trackAdsClick(banner)
        // Events are stored under analytics, in one file per kind named after that kind.
        val stored = File(application.filesDir, "analytics/AdsClick")
        // A sync is skipped while one is in flight: the failed upload must end before the server is back.
        awaitUntil("the event on disk, its upload failed") {
            stored.readText().contains("banner") && logged("Failed modelType=ADS_CLICK")
        }

        server.start()
        // The config reset is what prompts a new upload of the stored event here.
        manager.resetAnalyticsConfig()
        awaitUntil("the stored event") { server.records("AdsClick").size == 1 }

        // A group of 2 with a 60 s timer: the two clicks fill one group and go in a single store
        // request.
        manager.tweakAnalyticsConfig(2, 60)
        manager.trackAdsClick(banner)
        manager.trackAdsClick(banner)
        awaitUntil("a group of two") { server.records("AdsClick").size == 3 }
        assertEquals(2, server.requests("store").last()["objects"].asJsonArray.size())
    }

    @Test
    fun `the timer that a config change starts in the background is replaced at the return to the foreground`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = startManager(server)
        activity.pause().stop()
        manager.tweakAnalyticsConfig(10, 60)
        // Timeline: background change at 0 s, return at 30 s, first impression at 30 s, second at
        // 75 s, idle until 95 s. A timer from 0 s would fire at 60 s with one impression; the
        // foreground's timer from 30 s fires at 90 s with both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        activity.restart().resume()

        manager.trackImpression(banner)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        manager.trackImpression(banner)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))

        // Both go when the foreground's 60 s timer ends; the background's one would send the first alone.
        awaitUntil("both impressions") { server.records("Impression").size == 2 }
        activity.pause().stop()
    }

    @Test
    fun `the legacy store is migrated to the server`() {
        val legacy = File(application.filesDir, "analytics/analytics_events")
        legacy.parentFile!!.mkdirs()
        // The legacy file keys its events by kind; the Unknown kind must not keep the Click from
        // being migrated.
        legacy.writeText("""{"Click": [{"campaign_type": "banner", "timestamp": 1}], "Unknown": [{}]}""")

        startManager(server)

        awaitUntil("the migrated click") { server.records("Click").size == 1 }
        // After migration the legacy file is either deleted or left empty.
        assertTrue(!legacy.exists() || legacy.readText().isEmpty())
    }
}
