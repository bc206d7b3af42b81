/*
 * Shows the page named by the URL extra, with a close button and a progress bar visible while the
 * page loads. GDPRWebViewClient emits false at page start and true at page finish. onCreate
 * observes that stream on the main thread to toggle the bar, and onDestroy disposes the
 * subscription. Without the extra the activity finishes at once.
 */
package com.obnenor.core.gdpr.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.obnenor.core.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.PublishSubject

class WebViewActivity : AppCompatActivity() {

    inner class GDPRWebViewClient : WebViewClient() {
        /**
         * A PublishSubject delivers only to current subscribers, so onCreate subscribes before
         * loadUrl to catch the first start.
         */
        val loadStatus = PublishSubject.create<Boolean>()

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loadStatus.onNext(false)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            loadStatus.onNext(true)
        }
    }

    private val disposables = CompositeDisposable()

    companion object {
        const val URL = "url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        intent.getStringExtra(URL)?.let {

            //webview client to watch loading status
            val gdprWebViewClient = GDPRWebViewClient()
            // true means loaded and hides the bar; false shows it.
            disposables += gdprWebViewClient.loadStatus
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { status ->
                    findViewById<ProgressBar>(R.id.pbLoading).isVisible = status.not()
                }

            findViewById<WebView>(R.id.webView).apply {
                webViewClient = gdprWebViewClient
                settings.javaScriptEnabled = true
                loadUrl(it)
            }
        } ?: run { finish() }

        findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        // Disposed before super so no late load event touches views of a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }
}
