/*
 * Plays the game's side of the SDK under Robolectric against a stub server. It initialises
 * GandalfManager with a default config and registers a change callback for each status. It then
 * calls setup(), waits for the context, and works through campaigns, a limited-time offer,
 * content, analytics, a validated purchase, a reload after a locale change and the consent screen,
 * printing what each call returns. The `loaded` counter is the only state shared with the
 * callbacks: each wait checks it for an exact count. idle() runs between steps so that work queued
 * on the main looper finishes before the next step reads results.
 */
package example

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.core.R
import com.obnenor.core.gdpr.GDPR
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.obnenor.gandalf.awaitUntil
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnCampaignUpdateCallback
import com.obnenor.gandalf.plugin.OnConfigLoadedCallback
import com.obnenor.gandalf.plugin.OnLtoCompleteCallback
import com.obnenor.gandalf.plugin.OnLtoUpdateCallback
import com.obnenor.gandalf.plugin.callbacks.OnAuthorizationStatusChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnInAppStatusChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnPurchasedProductsChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnReferrerChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnSubscriptionStatusChangeCallback
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import java.io.File

/**
 * The game's part, played under Robolectric against the stub server:
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {

    @Test
    fun play() {
        // The server's answers come from the JSON file. The server runs until stop() at the end of
        // the test.
        val server = StubServer(File("stubs/server/context.json")).start()
        val application = RuntimeEnvironment.getApplication()
        val gandalf = GandalfManager.getInstance()
        // Only the config-loaded callback increments this counter. The waits expect 1 after
        // setup() and 2 after update(), so every extra load would break the second wait's count.
        var loaded = 0

        // The third argument is a context in the server's JSON form. Its features are what
        // getAllDefaultFeatures() prints further down.
        gandalf.init(application, "example-game", """{"features": {"new_shop": false}}""")
        // The environment and all callbacks are set before setup(), so the first load already goes
        // to the stub server and is counted.
        gandalf.environment = Environment(server.url)
        gandalf.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() { loaded++; println("config loaded") }
        })
        gandalf.setSubscriptionStatusChangeCallback(object : OnSubscriptionStatusChangeCallback {
            override fun onChange() = println("subscription status changed: ${gandalf.subscriptionStatus}")
        })
        gandalf.setInAppStatusChangeCallback(object : OnInAppStatusChangeCallback {
            override fun onChange() = println("in-app status changed")
        })
        gandalf.setAuthorizationStatusChangeCallback(object : OnAuthorizationStatusChangeCallback {
            override fun onChange() = println("authorization status changed: ${gandalf.authorizationStatus}")
        })
        gandalf.setReferrerChangeCallback(object : OnReferrerChangeCallback {
            override fun onChange() = println("referrer changed: ${gandalf.referrerId}")
        })
        gandalf.setPurchasedProductsChangeCallback(object : OnPurchasedProductsChangeCallback {
            override fun onChange() = println("purchased products changed")
        })
        gandalf.setLtoUpdateCallback(object : OnLtoUpdateCallback {
            override fun onUpdate(offersJson: String) = println("offers: $offersJson")
        })
        gandalf.setLtoCompleteCallback(object : OnLtoCompleteCallback {
            override fun onComplete(offerJson: String) = println("offer complete: $offerJson")
        })
        // Printed before setup(), so this shows only what the default config supplies.
        println("default features: ${gandalf.getAllDefaultFeatures()}")
        gandalf.setup()
        // Waits for exactly one load. The print that follows then reads the client id, session
        // number and sync time from that loaded context.
        awaitUntil("the context") { loaded == 1 }
        println("token requests: ${server.requests("getToken").size}, client id: ${gandalf.getClientId()}, " +
                "session: ${gandalf.getSessionNumber()}, synced at: ${gandalf.getContextSyncTime()}")

        // These values, together with the game mode, become game data that campaign triggers match
        // against. For example, a trigger param named subscription_status sees "TRIAL".
        gandalf.subscriptionStatus = SubscriptionState.TRIAL
        gandalf.authorizationStatus = AuthorizationStatus.AUTHORIZED
        gandalf.referrerId = "friend-42"
        gandalf.setGameMode("classic")
        // Runs the tasks queued on the main looper before the campaign queries.
        idle()

        // Campaigns: one that matches, one that doesn't
        println("level_end, level 5: ${gandalf.provideCampaignFor("level_end", """{"level": "5"}""")?.let(::json)}")
        // Level 1 is meant to miss the campaign's trigger. A miss returns null, so the result is
        // printed as it is rather than through json.
        println("level_end, level 1: ${gandalf.provideCampaignFor("level_end", """{"level": "1"}""")}")
        // No params are passed here, so the match can rest only on game data such as the "classic"
        // game mode set above.
        println("out_of_coins in classic mode: ${gandalf.provideCampaignFor("out_of_coins")?.let(::json)}")
        println("current interstitial: ${gandalf.getCurrentInterstitialCampaign()?.let(::json)}")

        // A limited-time offer: the bundle shrinks as its products are used, then the offer completes
        val mixed = GDFCampaignType.Mixed.getValue()
        // On each update, the callback reads the current mixed campaign for the type it is given
        // and prints it as JSON.
        gandalf.subscribeCampaignUpdates("spring_sale_bundle", object : OnCampaignUpdateCallback {
            override fun onUpdate(campaignType: Int, campaignName: String) =
                println("updated: ${json(gandalf.getCurrentMixedCampaign(campaignType)!!)}")
        })
        // Printed before any product is used, to give the starting state of the offers.
        println("active offers: ${gandalf.getActiveLtoOffers()}")
        println("shop_open: ${gandalf.provideCampaignFor("shop_open")?.let(::json)}")
        // Each click is recorded against the mixed campaign type. Each grant marks its product as
        // used, which is what makes the bundle shrink.
        gandalf.trackProductClick(mixed, "free_chest")
        gandalf.trackFreeBonusGranted("free_chest")
        gandalf.trackProductClick(mixed, "gems_100")
        gandalf.trackRewardGranted("gems_100")
        // gems_100 is granted a second time on purpose.
        gandalf.trackRewardGranted("gems_100")
        // Lets the queued campaign-update and offer callbacks run before the next reads.
        idle()

        println("features: ${gandalf.getAllFeatures()}")
        // The tags arrive as a JSON array string. Only content carrying every listed tag is
        // returned.
        println("news: ${gandalf.getContentList("news", "banner", """["spring"]""")}")
        // Of the news banners, the one with the greatest date is returned, or null if there is
        // none.
        println("latest news: ${gandalf.getLatestContent("news", "banner")?.let(::json)}")
        println("in-apps: ${gandalf.getInAppProducts()}, subscriptions: ${gandalf.getSubscriptionProducts()}")
        println("limits: ${json(gandalf.getLimits())}")

        // Analytics and a purchase the server validates
        gandalf.trackCustomEvent("level_start", """{"level": "6"}""")
        // The click is reported under the name of the last interstitial campaign that was
        // requested.
        gandalf.trackClick(GDFCampaignType.Interstitial.getValue())
        // A transaction id and a purchase token are both given, so besides the in-app event the
        // purchase is also sent for server validation.
        gandalf.trackInApp("gems_100", "0.99", "USD", "tx-1", "purchase-token-1")
        // Both results reach the stub server asynchronously, so the test waits for a recorded
        // click and a verify_purchase request.
        awaitUntil("the events and the purchase") {
            server.records("Click").isNotEmpty() && server.requests("verify_purchase").isNotEmpty()
        }
        println("server got: ${server.records("inApps").size} in-app, ${server.records("Click").size} click, " +
                "${server.requests("verify_purchase").size} purchase to verify; processed gems_100: " +
                "${gandalf.hasProcessedPurchase("gems_100")}")

        // A locale change drops the token: the next load fetches a new one
        application.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        // Delivers the locale broadcast to its receivers.
        idle()
        // update() starts a second load. That load must fetch a new token, so the token request
        // count printed below is expected to be higher than the first one.
        gandalf.update()
        awaitUntil("the context again") { loaded == 2 }
        println("token requests after a locale change: ${server.requests("getToken").size}")

        // The consent screen in the game's activity
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // AppCompatActivity needs an AppCompat theme, so the theme is set before setup() creates
        // the views.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        // Drives the activity through create, start and resume.
        controller.setup()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, GDPRFragment.Builder().setMoreUrl("https://example.com/privacy").build())
            .commitNow()
        // The started activity is not launched; Robolectric records it, and nextStartedActivity
        // reads it back.
        controller.get().findViewById<Button>(R.id.btnMore).performClick()
        println("More opens: ${shadowOf(controller.get()).nextStartedActivity}")
        controller.get().findViewById<Button>(R.id.btnAccept).performClick()
        // Copies the stored consent into the SDK's own setting after Accept.
        gandalf.isGdprGranted = GDPR(application).isGranted()
        idle()
        // A fresh GDPR instance reads the same SharedPreferences, so it shows the grant made
        // through the fragment.
        println("consent given: ${GDPR(application).isGranted()}")
        server.stop()
    }

    /**
     * Runs every task currently queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates a new Gson for each call and serialises the value with the defaults.
     */
    private fun json(value: Any) = com.google.gson.Gson().toJson(value)
}
