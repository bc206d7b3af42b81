/*
 * Maps between the integer campaign types the game uses and the client's CampaignType. from(Int)
 * looks entries up by their stored number and throws on an unknown one; from(CampaignType)
 * searches for the entry whose getMapType gives that type.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * The campaign types as the game numbers them.
 */
enum class GDFCampaignType(private val value: Int) {
    /**
     * These numbers are what the game sends and receives, so changing one changes the meaning of
     * the game's values.
     */
    Interstitial(0),
    Subscription(1),
    InApp(2),
    CrossPromo(3),
    External(4),
    Banner(5),
    RewardedVideo(6),
    Notification(7),
    Bonus(8),
    Mixed(9);

    fun getValue(): Int = value

    companion object {
        @JvmStatic
        fun from(value: Int): GDFCampaignType =
            values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown campaign type: $value")

        /**
         * first throws when no entry maps to the type; only the ten types returned by getMapType
         * below can match.
         */
        @JvmStatic
        fun from(type: CampaignType): GDFCampaignType = values().first { it.getMapType() == type }
    }
}

/**
 * The client's campaign type for the game's.
 */
fun GDFCampaignType.getMapType(): CampaignType = when (this) {
    GDFCampaignType.Interstitial -> CampaignType.INTERSTITIAL
    GDFCampaignType.Subscription -> CampaignType.SUBSCRIPTION
    GDFCampaignType.InApp -> CampaignType.IN_APP
    GDFCampaignType.CrossPromo -> CampaignType.CROSS_PROMO
    GDFCampaignType.External -> CampaignType.EXTERNAL
    GDFCampaignType.Banner -> CampaignType.BANNER
    GDFCampaignType.RewardedVideo -> CampaignType.REWARDED_VIDEO
    GDFCampaignType.Notification -> CampaignType.NOTIFICATION
    GDFCampaignType.Bonus -> CampaignType.BONUS
    GDFCampaignType.Mixed -> CampaignType.MIXED
}
