package com.obnenor.gandalf.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.obnenor.gandalf.model.internal.EventParam
import java.lang.reflect.Type

/**
 * A campaign of the context. Its class is chosen by its "type" (see CampaignJsonAdapter); the
 * kinds are in Campaigns.kt.
 */
@JsonAdapter(CampaignJsonAdapter::class)
abstract class Campaign : Cloneable {
    @SerializedName("name")
    val name: String = ""

    @SerializedName("type")
    private lateinit var campaignType: CampaignType

    /**
     * The event that asks for this campaign and the params it must match.
     */
    @SerializedName("trigger")
    val trigger: Trigger? = null

    @SerializedName("nested_campaigns")
    var nestedCampaigns: List<NestedCampaign>? = null
        internal set

    /**
     * What the game shows: texts, images, prices, as the server gives them.
     */
    @SerializedName("attributes")
    val attributes: Map<String, Any>? = null

    fun getType(): CampaignType = campaignType

    public override fun clone(): Campaign = super.clone() as Campaign
}

class Trigger(
    @SerializedName("event") val event: String,
    @SerializedName("params") val params: List<EventParam>?
)

data class NestedCampaign(
    @SerializedName("product_id") val productId: String,
    @SerializedName("product_type") val productType: ProductType?,
    /**
     * How many times the product may be used before the nested campaign is gone; once when absent.
     */
    @SerializedName("limit") val limit: Int?,
    /**
     * The promoted app, for cross promotion.
     */
    @SerializedName("application") val application: PromoApplication?
)

data class PromoApplication(@SerializedName("bundle_id") val bundleId: String)

/**
 * A campaign that belongs to a limited-time offer.
 */
interface ILtoCampaign {
    val offerName: String?
}

internal class CampaignJsonAdapter : JsonDeserializer<Campaign>, JsonSerializer<Campaign> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Campaign {
        val key = json.asJsonObject.get("type")?.takeIf { it.isJsonPrimitive }?.asString
        val type = CampaignType.fromKey(key) ?: throw JsonParseException("Unknown campaign type: $key")
        return context.deserialize(json, type.campaignClass)
    }

    override fun serialize(src: Campaign, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src, src.javaClass)
}

private val CampaignType.campaignClass: Class<out Campaign>
    get() = when (this) {
        CampaignType.INTERSTITIAL -> InterstitialCampaign::class.java
        CampaignType.SUBSCRIPTION -> SubscriptionCampaign::class.java
        CampaignType.IN_APP -> InAppCampaign::class.java
        CampaignType.CROSS_PROMO, CampaignType.EXTERNAL -> PromoCampaign::class.java
        CampaignType.BANNER -> BannerCampaign::class.java
        CampaignType.REWARDED_VIDEO -> RewardedVideoCampaign::class.java
        CampaignType.NOTIFICATION -> NotificationCampaign::class.java
        CampaignType.BONUS -> BonusCampaign::class.java
        CampaignType.MIXED -> MixedCampaign::class.java
    }
