/*
 * Loads a badge image from a URL into an ImageView with Glide. If the load fails, it shows a
 * drawable decoded from an app asset file instead.
 */
package com.obnenor.gandalf.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.obnenor.gandalf.utils.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

internal class LtoBadgePresenter {
    companion object {

        fun presentBadgeImage(
            context: Context,
            imageView: ImageView,
            imageUrl: String?,
            placeholder: String?
        ) {
            // Failing to open or decode the asset is logged, and the fallback becomes null so the
            // error does not leave the method. A null placeholder name also gives null.
            val drawable = try {
                placeholder?.let {
                    context.assets.open(it).use {
                        Drawable.createFromStream(it, null)
                    }
                }
            } catch (e: Exception) {
                Logger.logError("Can't find placeholder image file: $placeholder",
                        e)
                null
            }

            // The signature keys cache entries by the URL string, and every null URL shares one
            // key. Full disk caching lets a repeated URL reuse cached data.
            Glide.with(context).asBitmap().load(imageUrl).error(drawable)
                    .signature(ObjectKey(imageUrl ?: "")).apply(
                            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    ).into(imageView)
        }
    }

}
