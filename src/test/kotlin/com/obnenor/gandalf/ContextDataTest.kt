/*
 * Checks that data read from a loaded context reflects the stub server's context file: features,
 * content entries, in-app and subscription products, and limits. It also checks that the default
 * config takes over after reset. One manager is started per test against a server that is stopped
 * after each test. A counter fed by the features-update callback lets the test wait on the main
 * looper after each reset and update before reading again.
 */
package com.obnenor.gandalf

import com.google.gson.Gson
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContextDataTest {
    private val server = startStubServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun `features, content, products and limits come from the loaded context`() {
        val manager = startManager(server, defaultConfig = """{"features": {"new_shop": false}}""")
        var featureUpdates = 0
        manager.setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
            override fun onUpdate() { featureUpdates++ }
        })

        // The loaded context is expected to override the default new_shop false, and max_lives is
        // expected back in its double form 5.0.
        assertEquals("""{"new_shop":true,"max_lives":5.0,"theme":"spring"}""", manager.getAllFeatures())
        assertEquals("""{"new_shop":false}""", manager.getAllDefaultFeatures())
        // reset() is expected to drop the loaded context, leaving only the defaults, and to fire
        // the features callback exactly once.
        manager.reset()
        awaitUntil("the features update") { featureUpdates == 1 }
        assertEquals("""{"new_shop":false}""", manager.getAllFeatures())

        manager.update()
        awaitUntil("the features update") { featureUpdates == 2 }
        assertEquals(2, Gson().fromJson(manager.getContentList("news", "banner"), List::class.java).size)
        // With the JSON array given as a third argument, only one of the two banner entries is
        // expected back.
        assertEquals(1, Gson().fromJson(manager.getContentList("news", "banner", """["spring"]"""), List::class.java).size)
        assertEquals(mapOf("title" to "Summer event"), manager.getEarliestContent("news", "banner")?.value)
        assertEquals(mapOf("title" to "Spring is here"), manager.getLatestContent("news", "banner")?.value)

        assertEquals("""[{"productId":"gems_100","type":"consumable_product_id"},""" +
                """{"productId":"no_ads","type":"non_consumable_product_id"}]""", manager.getInAppProducts())
        assertEquals("""[{"productId":"vip_month","type":"subscription_product_id"}]""", manager.getSubscriptionProducts())
        assertEquals(3, manager.getLimits().limits["interstitials_per_session"])
    }
}
