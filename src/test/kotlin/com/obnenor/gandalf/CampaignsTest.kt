/*
 * Robolectric tests of campaign selection against the stub server's config: an event gets a
 * campaign only when its params and the game data match, using an offer's products narrows a mixed
 * campaign until its limited-time offer completes, installing a promoted app removes it from a
 * cross-promo campaign, and campaign types served by the default config are sent as a blacklist in
 * the context request.
 */
package com.obnenor.gandalf

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnCampaignUpdateCallback
import com.obnenor.gandalf.plugin.OnConfigLoadedCallback
import com.obnenor.gandalf.plugin.OnLtoCompleteCallback
import com.obnenor.gandalf.plugin.OnLtoUpdateCallback
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CampaignsTest {
    private val server = startStubServer()
    private val application = RuntimeEnvironment.getApplication()
    private val mixed = GDFCampaignType.Mixed.getValue()

    @After
    fun stopServer() = server.stop()

    /**
     * Product ids of the campaign answering the event; the test fails with an exception when no
     * campaign answers.
     */
    private fun GandalfManager.products(event: String) = provideCampaignFor(event)!!.products.map { it.productId }

    /**
     * Records the type of each update to the named campaign, in the order it arrives.
     */
    private fun GandalfManager.collectUpdates(campaignName: String) = mutableListOf<Int>().also { updates ->
        subscribeCampaignUpdates(campaignName, object : OnCampaignUpdateCallback {
            override fun onUpdate(campaignType: Int, campaignName: String) { updates += campaignType }
        })
    }

    @Test
    fun `a campaign answers its event when its params and the game data match`() {
        val manager = startManager(server)

        val campaign = manager.provideCampaignFor("level_end", """{"level": "5"}""")
        assertEquals("level_end_interstitial", campaign?.name)
        assertEquals(GDFCampaignType.Interstitial.getValue(), campaign?.type)
        // The same event with level "2" doesn't meet the campaign's params, so nothing is served.
        assertNull(manager.provideCampaignFor("level_end", """{"level": "2"}"""))
        assertNull(manager.provideCampaignFor("no_such_event"))
        assertEquals("level_end_interstitial", manager.getCurrentInterstitialCampaign()?.name)
        assertNotNull(manager.getLastImpression(GDFCampaignType.Interstitial.getValue(), "level_end_interstitial", "level_end"))
        // A numeric level passes the params check just as the string "5" did; a non-numeric "x"
        // fails it.
        assertTrue(manager.isCampaignAvailable("level_end_interstitial", "level_end", """{"level": 3}"""))
        assertFalse(manager.isCampaignAvailable("level_end_interstitial", "level_end", """{"level": "x"}"""))

        // out_of_coins needs a game mode; once it is set to arcade, the rewarded campaign answers.
        assertNull(manager.provideCampaignFor("out_of_coins"))
        manager.setGameMode("arcade")
        assertEquals("rewarded_coins", manager.provideCampaignFor("out_of_coins")?.name)
        assertNotNull(manager.getCurrentRewardedCampaign(GDFCampaignType.RewardedVideo.getValue()))
        assertEquals("menu_banner", manager.provideCampaignFor("main_menu_banner", """{"is_vip": "false"}""")?.name)

        // A silent request still returns the campaign but records no impression, so
        // getLastImpression stays null.
        assertEquals("welcome_back", manager.provideCampaignFor("app_open", silent = true)?.name)
        assertNull(manager.getLastImpression(GDFCampaignType.Notification.getValue(), "welcome_back", "app_open"))
    }

    @Test
    fun `used products narrow a subscribed offer until it completes`() {
        val manager = startManager(server)
        val completed = mutableListOf<String>()
        val offers = mutableListOf<String>()
        manager.setLtoCompleteCallback(object : OnLtoCompleteCallback {
            override fun onComplete(offerJson: String) { completed += offerJson }
        })
        manager.setLtoUpdateCallback(object : OnLtoUpdateCallback {
            override fun onUpdate(offersJson: String) { offers += offersJson }
        })
        val updates = manager.collectUpdates("spring_sale_bundle")
        assertTrue(manager.getActiveLtoOffers().contains("spring_sale"))
        assertEquals(listOf("gems_100", "free_chest"), manager.products("shop_open"))

        // A click, then two reward grants: the first grant triggers no update, the second sends
        // one Mixed update and drops gems_100 from the products.
        manager.trackProductClick(mixed, "gems_100")
        manager.trackRewardGranted("gems_100")
        assertTrue(updates.isEmpty())
        manager.trackRewardGranted("gems_100")
        assertEquals(listOf(mixed), updates)
        assertEquals(listOf("free_chest"), manager.getCurrentMixedCampaign(mixed)!!.products.map { it.productId })

        manager.trackProductClick(mixed, "free_chest")
        manager.trackFreeBonusGranted("free_chest")
        // Using the last product completes the offer: the complete callback receives it, the
        // update callback receives an empty array, and shop_open no longer has a campaign.
        awaitUntil("the offer to complete") { completed.size == 1 && offers.isNotEmpty() }
        assertTrue(completed.single().contains("spring_sale"))
        assertEquals("[]", offers.last())
        assertEquals("[]", manager.getActiveLtoOffers())
        assertNull(manager.provideCampaignFor("shop_open"))
    }

    @Test
    fun `an installed promoted app drops out of the campaign`() {
        val manager = startManager(server)
        val updates = manager.collectUpdates("cross_promo_puzzle")
        assertEquals(listOf("puzzle_install", "words_install"), manager.products("main_menu"))

        manager.trackProductClick(GDFCampaignType.CrossPromo.getValue(), "puzzle_install")
        // The app is both listed by the package manager and announced by the ADDED broadcast
        // before the update is awaited.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.puzzle" })
        application.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle")))

        awaitUntil("the update") { updates.isNotEmpty() }
        val current = manager.getCurrentCrossPromoCampaign(GDFCampaignType.CrossPromo.getValue())
        assertEquals(listOf("words_install"), current!!.products.map { it.productId })
    }

    @Test
    fun `a campaign type served from the default config is left out of the context request`() {
        // Initialized with a default config before setup, so the rate campaign is served from it
        // before any context arrives.
        val manager = GandalfManager()
        var loaded = false
        manager.init(application, "test-game",
            """{"campaigns": [{"name": "offline_rate", "type": "external", "trigger": {"event": "rate"}}]}""")
        manager.environment = Environment(server.url)
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() { loaded = true }
        })

        assertEquals("offline_rate", manager.provideCampaignFor("rate")?.name)
        // setup starts the context request; the config-loaded callback sets loaded once the
        // context is applied.
        manager.setup()
        awaitUntil("the context") { loaded }

        // The external type served by the default config is the only blacklist entry; after the
        // context loads, the default campaign is gone and the server's level_end campaign answers.
        assertEquals("external", server.requests("getContext").single()["campaignTypeBlacklist"].asJsonArray.single().asString)
        assertNull(manager.provideCampaignFor("rate"))
        assertNotNull(manager.provideCampaignFor("level_end", """{"level": "3"}"""))
    }
}
