/*
 * Shows a configurable consent screen. Builder packs resource ids and strings into a Bundle,
 * onCreate reads them back over the defaults, and onViewCreated applies them to the inflated
 * layout. The more button opens WebViewActivity with the given URL and is hidden when no URL was
 * set. The accept button calls grant on a GDPR built from the button's context. A Lottie animation
 * loops forever, but only when an asset path was supplied.
 */
package com.obnenor.core.gdpr.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.obnenor.core.R
import com.obnenor.core.gdpr.GDPR

class GDPRFragment : Fragment() {
    //key for arguments
    enum class BundleKeys(val key: String) {
        /**
         * Builder writes and onCreate reads through these same enum keys, so the two sides always
         * use matching strings.
         */
        BACKGROUND("background"),
        TITLE("title"),
        CONTENT("content"),
        MORE_URL("more_url"),
        BTN_MORE("more_btn"),
        BTN_MORE_COLOR("more_btn_color"),
        BTN_ACCEPT("accept_btn"),
        BTN_ACCEPT_COLOR("accept_btn_color"),
        LOTTIE("lottie_path")
    }

    /**
     * Defaults for every screen setting; onCreate passes each as the getInt fallback, so a missing
     * key leaves the default in place.
     */
    private var backgroundResId = R.color.white
    private var titleResID = R.string.gdpr_dialog_welcome
    private var contentResId = R.string.gdpr_dialog_body
    /**
     * Null hides the more button; onCreate's getString returns null when the key is absent.
     */
    private var moreUrl : String? = null
    private var moreBtnTextResId = R.string.gdpr_dialog_more
    private var moreBtnColorResId = R.color.oliveButton
    private var acceptBtnTextResId = R.string.gdpr_dialog_accept
    private var acceptBtnColorResId = R.color.oliveButton
    private var lottiePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments is null when the fragment was made without Builder, and then all defaults
        // stay.
        arguments?.let {
            backgroundResId = it.getInt(BundleKeys.BACKGROUND.key, backgroundResId)
            titleResID = it.getInt(BundleKeys.TITLE.key, titleResID)
            contentResId = it.getInt(BundleKeys.CONTENT.key, contentResId)
            moreUrl = it.getString(BundleKeys.MORE_URL.key)
            moreBtnTextResId = it.getInt(BundleKeys.BTN_MORE.key, moreBtnTextResId)
            moreBtnColorResId = it.getInt(BundleKeys.BTN_MORE_COLOR.key, moreBtnColorResId)
            acceptBtnTextResId = it.getInt(BundleKeys.BTN_ACCEPT.key, acceptBtnTextResId)
            acceptBtnColorResId = it.getInt(BundleKeys.BTN_ACCEPT_COLOR.key, acceptBtnColorResId)
            lottiePath = it.getString(BundleKeys.LOTTIE.key, null)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment host attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_gdpr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are read in onCreate, which runs before this, so every field already holds its
        // final value here.
        requireView().findViewById<ConstraintLayout>(R.id.mainBg).setBackgroundResource(backgroundResId)
        requireView().findViewById<TextView>(R.id.txtTitle).text = getString(titleResID)
        requireView().findViewById<TextView>(R.id.txtBody).text = getString(contentResId)

        requireView().findViewById<Button>(R.id.btnMore).apply {
            text = getString(moreBtnTextResId)
            // The color id is resolved against the button's context; the text color takes the
            // resolved color int, not the id.
            setTextColor(ContextCompat.getColor(context, moreBtnColorResId))

            // With setMoreUrl("x") the button is shown and opens x; without it the run branch
            // hides the button.
            moreUrl?.let { url ->
                isVisible = true
                setOnClickListener {
                    // The extra key is the constant WebViewActivity reads; that activity finishes
                    // at once if the extra is missing.
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra(WebViewActivity.URL, url)
                    startActivity(intent)
                }
            } ?: run {
                isVisible = false
            }


        }

        requireView().findViewById<Button>(R.id.btnAccept).apply {
            text = getString(acceptBtnTextResId)
            setTextColor(ContextCompat.getColor(context, acceptBtnColorResId))
            setOnClickListener {
                // A new GDPR is built on each click; the fragment keeps no GDPR instance between
                // clicks.
                GDPR(context).grant()
            }
        }

        // Skipped entirely when no path was given, so the animation view keeps its layout state.
        lottiePath?.let {
            requireView().findViewById<LottieAnimationView>(R.id.lottieAnimation)?.apply {
                setAnimation(it)
                playAnimation()
                // INFINITE makes the animation loop after playAnimation starts it.
                repeatCount = LottieDrawable.INFINITE
            }
        }

    }

    /**
     * Each setter stores one key in args and returns this for chaining; keys never set fall back
     * to the fragment defaults.
     */
    class Builder {
        private val args = Bundle()

        fun setBackground(resId: Int): Builder {
            args.putInt(BundleKeys.BACKGROUND.key, resId)
            return this
        }

        fun setTitle(resId: Int): Builder {
            args.putInt(BundleKeys.TITLE.key,resId)
            return this
        }

        fun setBody(resId: Int): Builder {
            args.putInt(BundleKeys.CONTENT.key, resId)
            return this
        }

        fun setMoreUrl(url: String): Builder {
            args.putString(BundleKeys.MORE_URL.key, url)
            return this
        }

        fun setMoreButtonText(resId: Int): Builder {
            args.putInt(BundleKeys.BTN_MORE.key,resId)
            return this
        }

        fun setMoreButtonTextColor(resId: Int): Builder {
            args.putInt(BundleKeys.BTN_MORE_COLOR.key,resId)
            return this
        }

        fun setAcceptButtonText(resId: Int): Builder {
            args.putInt(BundleKeys.BTN_ACCEPT.key,  resId)
            return this
        }

        fun setAcceptButtonTextColor(resId: Int): Builder {
            args.putInt(BundleKeys.BTN_ACCEPT_COLOR.key, resId)
            return this
        }

        fun setLottieAssetsPath(path: String): Builder {
            args.putString(BundleKeys.LOTTIE.key, path)
            return this
        }

        fun build(): GDPRFragment {
            val instance = GDPRFragment()
            // The fragment receives the Builder's own args Bundle, set before the fragment is
            // added, so its onCreate can read it.
            instance.arguments = args
            return instance
        }
    }

    companion object
}
