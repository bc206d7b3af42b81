/*
 * Robolectric tests of the consent screen: GDPRFragment shows default or Builder-supplied texts,
 * accepting stores consent that fresh GDPR instances read back and fires a whenGranted listener
 * once, the More button opens WebViewActivity with the given URL, and that activity hides its
 * progress bar after a page loads and finishes on close or when started without a URL.
 */
package com.obnenor.core.gdpr

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.core.R
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.obnenor.core.gdpr.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GdprTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Hosts the fragment in a freshly set-up activity; commitNow attaches it synchronously so its
     * views can be queried right after.
     */
    private fun host(fragment: GDPRFragment): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The AppCompat theme is set before setup because AppCompatActivity needs a
        // Theme.AppCompat descendant when it creates its views.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fragmentShowsDefaultOrBuilderTexts() {
        val def = host(GDPRFragment.Builder().build())
        assertEquals(ctx.getString(R.string.gdpr_dialog_welcome), def.text(R.id.txtTitle))
        assertEquals(ctx.getString(R.string.gdpr_dialog_body), def.text(R.id.txtBody))
        assertEquals(ctx.getString(R.string.gdpr_dialog_accept), def.text(R.id.btnAccept))
        // Without setMoreUrl the More button stays hidden.
        assertEquals(View.GONE, def.findViewById<View>(R.id.btnMore).visibility)

        val custom = host(GDPRFragment.Builder().setTitle(android.R.string.ok)
            .setBody(android.R.string.cancel).setAcceptButtonText(android.R.string.yes).build())
        assertEquals(ctx.getString(android.R.string.ok), custom.text(R.id.txtTitle))
        assertEquals(ctx.getString(android.R.string.cancel), custom.text(R.id.txtBody))
        assertEquals(ctx.getString(android.R.string.yes), custom.text(R.id.btnAccept))
    }

    @Test
    fun acceptGrantsAndNotifiesOtherInstances() {
        var whenCount = 0
        // The listener is registered on one GDPR instance and every check uses another, so consent
        // and listeners are not tied to a single instance.
        GDPR(ctx).whenGranted { whenCount++ }
        assertFalse(GDPR(ctx).isGranted())

        val activity = host(GDPRFragment.Builder().build())
        activity.findViewById<View>(R.id.btnAccept).performClick()
        // Draining the main looper runs the posted listener callbacks before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(GDPR(ctx).isGranted())
        assertEquals(1, whenCount)
        var forRan = false
        // With consent already given, forGranted runs its block at once, without a looper pass.
        GDPR(ctx).forGranted { forRan = true }
        assertTrue(forRan)
        // Granting a second time must not fire the whenGranted listener again: the count stays at
        // 1.
        GDPR(ctx).grant()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, whenCount)
    }

    @Test
    fun moreOpensWebViewWithUrl() {
        val url = "https://example.com/privacy"
        val activity = host(GDPRFragment.Builder().setMoreUrl(url).build())
        val more = activity.findViewById<View>(R.id.btnMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        // nextStartedActivity returns the intent Robolectric recorded instead of launching the
        // activity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra(WebViewActivity.URL))
    }

    @Test
    fun webViewHidesProgressWhenLoadedAndCloses() {
        val intent = Intent(ctx, WebViewActivity::class.java).putExtra(WebViewActivity.URL, "https://example.com")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Robolectric's WebView loads no pages, so the page events are fired on its client by
        // hand.
        val client = shadowOf(webView).webViewClient
        val progress = activity.findViewById<View>(R.id.pbLoading)

        client.onPageStarted(webView, "https://example.com", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(webView, "https://example.com")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, progress.visibility)

        activity.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewWithoutUrlFinishes() {
        // Built with no intent extra, so there is no URL and the activity finishes during setup.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
