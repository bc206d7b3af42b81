package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class InterstitialCampaign : Campaign()

class SubscriptionCampaign : Campaign()

class InAppCampaign : Campaign()

/**
 * Cross promotion and external campaigns; getType() tells them apart.
 */
class PromoCampaign : Campaign()

class BannerCampaign : Campaign()

class RewardedVideoCampaign : Campaign()

class NotificationCampaign : Campaign()

class BonusCampaign : Campaign()

/**
 * Several products at once; with an offer name it is a limited-time offer, completed when its
 * nested campaigns run out.
 */
class MixedCampaign : Campaign(), ILtoCampaign {
    @SerializedName("offer_name")
    override val offerName: String? = null
}
