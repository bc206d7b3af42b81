package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The campaign's "type" in the context JSON; the key is also what the context request's blacklist
 * names.
 */
enum class CampaignType(val key: String) {
    @SerializedName("interstitial") INTERSTITIAL("interstitial"),
    @SerializedName("subscription") SUBSCRIPTION("subscription"),
    @SerializedName("inapp") IN_APP("inapp"),
    @SerializedName("cross_promo") CROSS_PROMO("cross_promo"),
    @SerializedName("external") EXTERNAL("external"),
    @SerializedName("banner") BANNER("banner"),
    @SerializedName("rewarded_video") REWARDED_VIDEO("rewarded_video"),
    @SerializedName("notification") NOTIFICATION("notification"),
    @SerializedName("bonus") BONUS("bonus"),
    @SerializedName("mixed") MIXED("mixed");

    companion object {
        fun fromKey(key: String?): CampaignType? = values().firstOrNull { it.key == key }
    }
}
