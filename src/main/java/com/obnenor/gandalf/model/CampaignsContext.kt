package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * What the server's getContext answers, and the form of the SDK's defaultConfig.
 */
class CampaignsContext(
    @SerializedName("campaigns") val campaigns: List<Campaign>?,
    @SerializedName("offers") val offers: List<LtoOffer>?,
    @SerializedName("features") val features: Map<String, Any>?,
    @SerializedName("content") val content: List<Content>?,
    @SerializedName("products") val products: List<Product>?,
    @SerializedName("limits") val limits: Map<String, Int>?
)

data class Product(
    @SerializedName("product_id") val productId: String,
    @SerializedName("type") val type: ProductType?
)

/**
 * date is in seconds since the epoch.
 */
data class Content(
    @SerializedName("group") val group: String,
    @SerializedName("key") val key: String,
    @SerializedName("tags") val tags: List<String>?,
    @SerializedName("date") val date: Long,
    @SerializedName("value") val value: Any?
)

/**
 * A limited-time offer, running from start to end (seconds since the epoch) until completed.
 */
data class LtoOffer(
    @SerializedName("name") val name: String,
    @SerializedName("start") val start: Long,
    @SerializedName("end") val end: Long,
    @SerializedName("completed") val completed: Boolean = false
) {
    fun isRunning(nowSeconds: Long) = !completed && nowSeconds in start until end
}

/**
 * A campaign handed to the game: the one it asked for with its nested campaigns narrowed, and the
 * original it was narrowed from.
 */
data class Impression(
    val event: String,
    val params: Map<String, Any?>?,
    val campaign: Campaign,
    val originalCampaign: Campaign,
    val timestamp: Long
)

data class AnalyticsConfiguration(val groupSize: Int, val syncIntervalInSeconds: Int)

data class SplashscreenContext(
    @SerializedName("time") val time: Double,
    @SerializedName("timeout") val timeout: Double,
    @SerializedName("max_time") val maxTime: Double,
    @SerializedName("is_forced") val isForced: Boolean,
    @SerializedName("min_time") val minTime: Double
)
