/*
 * Wraps the client's Campaign models in objects the game reads. GDFCampaign.from picks the wrapper
 * class matching the campaign's runtime class, and the base constructor computes name, numeric
 * type, products and attributes once, when the wrapper is built. Each subclass has a private
 * constructor and a static from, so wrappers are made only through these factories.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.BonusCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MixedCampaign
import com.obnenor.gandalf.model.NestedCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.Product
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

/**
 * A campaign as the game reads it: its GDFCampaignType value, its products (the nested campaigns
 * still active) and its attributes.
 */
open class GDFCampaign internal constructor(campaign: Campaign) {
    val name: String = campaign.name
    /**
     * GDFCampaignType.from throws if the campaign's type has no game mapping, so building a
     * wrapper fails instead of yielding an unknown number.
     */
    val type: Int = GDFCampaignType.from(campaign.getType()).getValue()
    /**
     * Products come only from the nested campaigns; a campaign without them gets an empty list,
     * never null.
     */
    val products: List<GDFCampaignProduct> = campaign.nestedCampaigns.orEmpty().map { GDFCampaignProduct.from(it) }
    /**
     * Null attributes become an empty map, so the game never has to check for null.
     */
    val attributes: Map<String, Any> = campaign.attributes.orEmpty()

    companion object {
        // Dispatches on the runtime class; the first matching branch wins, which matters only if
        // one campaign class extends another. Any other Campaign gets a plain GDFCampaign.
        @JvmStatic
        fun from(campaign: Campaign): GDFCampaign = when (campaign) {
            is InterstitialCampaign -> GDFInterstitialCampaign.from(campaign)
            is SubscriptionCampaign -> GDFSubscriptionCampaign.from(campaign)
            is InAppCampaign -> GDFInAppCampaign.from(campaign)
            is PromoCampaign -> GDFPromoCampaign.from(campaign)
            is BannerCampaign -> GDFBannerCampaign.from(campaign)
            is RewardedVideoCampaign -> GDFRewardedVideoCampaign.from(campaign)
            is NotificationCampaign -> GDFNotificationCampaign.from(campaign)
            is BonusCampaign -> GDFBonusCampaign.from(campaign)
            is MixedCampaign -> GDFMixedCampaign.from(campaign)
            else -> GDFCampaign(campaign)
        }
    }
}

/**
 * limit and bundleId stay null for products built from a Product; only the NestedCampaign factory
 * fills them.
 */
class GDFCampaignProduct(
    val productId: String,
    val type: ProductType?,
    val limit: Int? = null,
    val bundleId: String? = null
) {
    companion object {
        @JvmStatic
        fun from(product: Product) = GDFCampaignProduct(product.productId, product.type)

        /**
         * bundleId is null when the nested campaign has no application.
         */
        @JvmStatic
        fun from(nested: NestedCampaign) =
            GDFCampaignProduct(nested.productId, nested.productType, nested.limit, nested.application?.bundleId)
    }
}

/**
 * The type-specific wrappers add only their own static factory to the base; GDFMixedCampaign is
 * the one with an extra field.
 */
class GDFInterstitialCampaign private constructor(campaign: InterstitialCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: InterstitialCampaign) = GDFInterstitialCampaign(campaign)
    }
}

class GDFSubscriptionCampaign private constructor(campaign: SubscriptionCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: SubscriptionCampaign) = GDFSubscriptionCampaign(campaign)
    }
}

class GDFInAppCampaign private constructor(campaign: InAppCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: InAppCampaign) = GDFInAppCampaign(campaign)
    }
}

class GDFPromoCampaign private constructor(campaign: PromoCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: PromoCampaign) = GDFPromoCampaign(campaign)
    }
}

class GDFBannerCampaign private constructor(campaign: BannerCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: BannerCampaign) = GDFBannerCampaign(campaign)
    }
}

class GDFRewardedVideoCampaign private constructor(campaign: RewardedVideoCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: RewardedVideoCampaign) = GDFRewardedVideoCampaign(campaign)
    }
}

class GDFNotificationCampaign private constructor(campaign: NotificationCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: NotificationCampaign) = GDFNotificationCampaign(campaign)
    }
}

class GDFBonusCampaign private constructor(campaign: BonusCampaign) : GDFCampaign(campaign) {
    companion object {
        @JvmStatic
        fun from(campaign: BonusCampaign) = GDFBonusCampaign(campaign)
    }
}

class GDFMixedCampaign private constructor(campaign: MixedCampaign) : GDFCampaign(campaign) {
    /**
     * Only mixed campaigns expose offerName, and it may be null.
     */
    val offerName: String? = campaign.offerName

    companion object {
        @JvmStatic
        fun from(campaign: MixedCampaign) = GDFMixedCampaign(campaign)
    }
}
