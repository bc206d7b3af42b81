/*
 * Checks how purchases go through server verification. A tracked in-app purchase is queued in a
 * file under the app's files directory and sent to verify_purchase. It stays queued until the stub
 * server reports it paid, while purchases the server refuses leave the queue and external ones are
 * only recorded. Each test starts its own stub server; the second limits it to an app other than
 * test-game, so every verification there is refused.
 */
package com.obnenor.gandalf

import android.app.Activity
import com.obnenor.gandalf.plugin.callbacks.OnInAppStatusChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnPurchasedProductsChangeCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The on-disk queue the tests read; its text is expected to hold the pending transaction ids
     * and to be exactly [] once nothing is left.
     */
    private val queue = File(application.filesDir, "purchases/purchase_records")

    @Test
    fun `an unpaid purchase stays queued and is sent again until the server says it is paid`() {
        val server = startStubServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = startManager(server)
        val changes = mutableListOf<String>()
        manager.setInAppStatusChangeCallback(object : OnInAppStatusChangeCallback {
            override fun onChange() { changes += "in-app" }
        })
        manager.setPurchasedProductsChangeCallback(object : OnPurchasedProductsChangeCallback {
            override fun onChange() { changes += "products" }
        })

        manager.trackInApp("gems_100", "0.99", "USD", "tx-1", "token-1")
        // Waits for the single verification request plus both the in-app status and the
        // purchased-products callbacks.
        awaitUntil("the purchase") { server.requests("verify_purchase").size == 1 && changes.size == 2 }
        assertTrue(manager.hasProcessedPurchase("gems_100"))
        assertFalse(manager.hasProcessedPurchase("no_ads"))
        // The stub answers is_valid false because tx-1 is not yet marked paid, so the record must
        // still be in the queue after the upload.
        awaitUntil("the answer") { logged("uploadRecord() : Success") }
        assertTrue(queue.readText().contains("tx-1"))

        server.markPaid("tx-1")
        // Sending the activity to the background is expected to resend the queued record; this
        // second verification finds tx-1 paid, giving two requests but still one inApps record.
        activity.pause().stop()
        awaitUntil("the paid purchase to leave the queue") { queue.readText() == "[]" }
        assertEquals(2, server.requests("verify_purchase").size)
        assertEquals(1, server.records("inApps").size)
        server.stop()
    }

    @Test
    fun `a purchase the server does not manage is dropped and external ones are only tracked`() {
        // managedApps leaves out test-game, so the stub answers every verify_purchase with
        // APP_NOT_MANAGED.
        val server = startStubServer(managedApps = setOf("another-game"))
        val manager = startManager(server)

        manager.trackSubscriptionActivation(false, "vip_month", "4.99", "USD", "tx-2", "token-2")
        awaitUntil("the refused purchase to leave the queue") {
            server.requests("verify_purchase").size == 1 && queue.readText() == "[]"
        }

        // None of these three calls is expected to reach verify_purchase, whose count stays at
        // one; they show up only as store records.
        manager.trackExternalInApp("no_ads", "1.99", "USD", "tx-3", "token-3")
        manager.trackExternalSubscriptionActivation(true, "vip_week", "0", "USD")
        manager.trackInApp("coins", "0.49", "USD")
        awaitUntil("the events") {
            server.records("inApps").size == 2 && server.records("TrialActivation").size == 1 &&
                server.records("PaidSubscriptionActivation").size == 1
        }
        assertEquals(1, server.requests("verify_purchase").size)
        assertTrue(manager.hasProcessedPurchase("no_ads"))
        server.stop()
    }
}
